/*
 * Persists invoice jobs in INVOICEJOB and answers a few scheduling lookups for them. loadInfo
 * reads the row by ID and readDataIntoObject fills the job from column 2 on. create draws a new ID
 * with getTableNextID, puts it on the job and inserts, while store updates by ID and fails when no
 * row changed. loadDetails attaches the job's business units through PDInvoiceJobBusinessUnit, and
 * the remaining methods run single queries through BillingSql.
 */
package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceJob extends PersistenceDelegate<InvoiceJob> {

	public PDInvoiceJob() {
		TABLE_FIELDS = "INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, CLUSTER_ID, EXCLUDECUSTOMERSINCLUSTER, EMAILADDRESSSUMMARY, INVOICETYPE, INVOICEFREQUENCY_ID, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, SIMULATIONRUNFREQUENCY_ID, SIMULATIONRUNJOBDAY, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEJOB";
		TABLENAME_ID = "INVOICEJOB_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEJOB where INVOICEJOB_ID = ?";
		// Fifteen placeholders for the fifteen columns of TABLE_FIELDS; the two must change
		// together.
		CREATE = "insert into INVOICEJOB (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update INVOICEJOB set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, CLUSTER_ID = ?, EXCLUDECUSTOMERSINCLUSTER = ?, EMAILADDRESSSUMMARY = ?, INVOICETYPE = ?, INVOICEFREQUENCY_ID = ?, GENERATIONRUNFREQUENCY_ID = ?, GENERATIONRUNJOBDAY = ?, SIMULATIONRUNFREQUENCY_ID = ?, SIMULATIONRUNJOBDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOB_ID = ?";
		REMOVE = "delete from INVOICEJOB where INVOICEJOB_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOB where INVOICEJOB_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJob po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Raised when no INVOICEJOB row carries the job's ID.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJob po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJob po, int idx) throws SQLException {
		po.setCode(rs.getString(idx++));
		po.setDescription(rs.getString(idx++));
		// Flags are stored as "Y" or "N"; any other value, null included, reads as false.
		po.setActive("Y".equals(rs.getString(idx++)));
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing cluster from one with
		// ID 0; the three frequency links below follow the same pattern.
		long clusterID = rs.getLong(idx++);
		po.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
		po.setExcludeCustomersIncluster("Y".equals(rs.getString(idx++)));
		po.setEmailAddressSummary(rs.getString(idx++));
		// Invoice type and the two job days are primitives, so a NULL column reads as 0.
		po.setInvoiceType(rs.getInt(idx++));
		long invoiceFrequencyID = rs.getLong(idx++);
		po.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		long generationRunFrequencyID = rs.getLong(idx++);
		po.setGenerationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(generationRunFrequencyID));
		po.setGenerationRunJobDay(rs.getInt(idx++));
		long simulationRunFrequencyID = rs.getLong(idx++);
		po.setSimulationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(simulationRunFrequencyID));
		po.setSimulationRunJobDay(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceJob po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID comes from getTableNextID on the transaction's connection and is set on
			// the job before binding, so the caller sees it after create returns.
			id = getTableNextID(Transaction.getConnection(), "INVOICEJOB");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		if (po.getCluster() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCluster().getID());
		}
		stmt.setString(idx++, po.isExcludeCustomersIncluster() ? "Y" : "N");
		stmt.setString(idx++, po.getEmailAddressSummary());
		stmt.setInt(idx++, po.getInvoiceType());
		if (po.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceFrequency().getID());
		}
		if (po.getGenerationRunFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getGenerationRunFrequency().getID());
		}
		stmt.setInt(idx++, po.getGenerationRunJobDay());
		if (po.getSimulationRunFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSimulationRunFrequency().getID());
		}
		stmt.setInt(idx++, po.getSimulationRunJobDay());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP are always taken from the caller and the clock, never from
		// what the job object holds.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row is reported with the same vendor-coded SQLException as a
		// failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Translates property names used in SelectionCriteria into INVOICEJOB columns; any name
		// not listed, systemUserID and timestamp included, yields null.
		switch (property) {
		case "code":
			return "CODE";
		case "description":
			return "DESCRIPTION";
		case "active":
			return "ACTIVE";
		case "cluster":
			return "CLUSTER_ID";
		case "excludeCustomersIncluster":
			return "EXCLUDECUSTOMERSINCLUSTER";
		case "emailAddressSummary":
			return "EMAILADDRESSSUMMARY";
		case "invoiceType":
			return "INVOICETYPE";
		case "invoiceFrequency":
			return "INVOICEFREQUENCY_ID";
		case "generationRunFrequency":
			return "GENERATIONRUNFREQUENCY_ID";
		case "generationRunJobDay":
			return "GENERATIONRUNJOBDAY";
		case "simulationRunFrequency":
			return "SIMULATIONRUNFREQUENCY_ID";
		case "simulationRunJobDay":
			return "SIMULATIONRUNJOBDAY";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceJob po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceJob po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public void loadDetails(InvoiceJob invoiceJob) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// "invoiceJob" is the property PDInvoiceJobBusinessUnit maps to INVOICEJOB_ID, so this
		// selects the job's own business units; they come back in ID order with each BusinessUnit
		// loaded.
		sc.addCondition("invoiceJob", 1, Long.valueOf(invoiceJob.getID()), 9);
		invoiceJob.setAllInvoiceJobBusinessUnits(Main.getBean(PDInvoiceJobBusinessUnit.class).getCollection(sc));
	}

	/** @return the scheduled runs (status 1) due on or before the date, by priority */
	public ArrayList<InvoiceJobSchedule> getInvoiceJobScheduleForProcess(Date date) throws ServerArchipelException {
		// Each schedule gets only its ID and a bare InvoiceJob holding the job ID, so callers must
		// load the rest. Lower PRIORITY values come first, and ties go to the earlier processing
		// date.
		return BillingSql.list("select INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID from INVOICEJOBSCHEDULE where STATUS = 1 and PROCESSINGDATE <= ? "
				+ "order by PRIORITY, PROCESSINGDATE", rs -> {
					InvoiceJobSchedule schedule = new InvoiceJobSchedule(rs.getLong(1));
					schedule.setInvoiceJob(new InvoiceJob(rs.getLong(2)));
					return schedule;
				}, date);
	}

	/** @return an invoice frequency of the business unit's plant, -999 when the plant has none */
	public long getInvoiceFrequencyID(long businessUnitID) throws ServerArchipelException {
		// A plant may have several frequencies and min picks the lowest ID, for example 3 out of 3
		// and 7. The having clause makes a plant without any frequency give no row instead of one
		// row with a null minimum, so first yields null and -999 is returned.
		Long id = BillingSql.first("select min(P.INVOICEFREQUENCY_ID) from PLANTINVOICEFREQUENCY P join BUSINESSUNIT B on B.PLANT_ID = P.PLANT_ID "
				+ "where B.BUSINESSUNIT_ID = ? having count(*) > 0", rs -> rs.getLong(1), businessUnitID);
		return id == null ? -999 : id;
	}

	/** @return the invoice frequency of the cluster, 0 when it has none */
	public long getInvoiceFrequencyFromCluster(long clusterID) throws ServerArchipelException {
		return BillingSql.longValue("select INVOICEFREQUENCY_ID from CLUSTER where CLUSTER_ID = ?", clusterID);
	}
}
