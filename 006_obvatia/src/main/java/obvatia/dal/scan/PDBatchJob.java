/*
 * Persists batch jobs in BATCHJOB and answers the scan module's questions about them: which open
 * job to reuse, which batch number comes next, and whether a job still has unfinished contents. As
 * in the other delegates, one COLUMNS constant fixes the order shared by the SQL, readRow and
 * bindRow. New IDs come from the table's ID source in create. Cleanup works on a plant taken from
 * the session's business unit, or else from the plant set with setPlantID.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import obvatia.util.ABSStringUtils;

@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> {

	/**
	 * readRow and bindRow walk these nine columns in exactly this order; keep all three in step.
	 */
	private static final String COLUMNS = "BATCHNUMBER, CREATIONDATE, PLANTDEPARTMENT_ID, STATUS, PLANT_ID, WORKSTATION_ID, BATCHJOBYEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJob() {
		// Ten placeholders: BATCHJOB_ID plus the nine COLUMNS.
		CREATE = "insert into BATCHJOB (BATCHJOB_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update BATCHJOB set BATCHNUMBER = ?, CREATIONDATE = ?, PLANTDEPARTMENT_ID = ?, STATUS = ?, PLANT_ID = ?, WORKSTATION_ID = ?, BATCHJOBYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHJOB_ID = ?";
		LOAD = "select " + COLUMNS + " from BATCHJOB where BATCHJOB_ID = ?";
		REMOVE = "delete from BATCHJOB where BATCHJOB_ID = ?";
	}

	@Override
	public ArrayList<BatchJob> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BatchJob> list = new ArrayList<>();
		try {
			// "0 = 0" lets the optional criteria always be appended with " and ".
			String sqlStatement = "select BATCHJOB_ID, " + COLUMNS + " from BATCHJOB where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by BATCHJOB_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so readRow starts at column 2 here and at 1 in loadInfo.
				BatchJob obj = new BatchJob(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Criteria properties map to columns. For example "plantDepartment.id" becomes
		// PLANTDEPARTMENT_ID, and "status" becomes STATUS.
		if ("id".equals(property)) {
			return "BATCHJOB_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJob obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row surfaces as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, BatchJob obj, int idx) throws SQLException {
		obj.setBatchNumber(rs.getLong(idx++));
		obj.setCreationDate(rs.getDate(idx++));
		// The plant department and plant are always set, with ID 0 when the column is NULL, since
		// getLong returns 0 for NULL. The workstation instead goes through PDRowSupport.ref.
		obj.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
		obj.setStatus(rs.getInt(idx++));
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setWorkstation(PDRowSupport.ref(rs, idx++, Workstation::new));
		obj.setYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, BatchJob obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getBatchNumber());
		stmt.setDate(idx++, obj.getCreationDate());
		// Missing plant department, plant or workstation are written as SQL NULL typed NUMERIC.
		stmt.setObject(idx++, obj.getPlantDepartment() != null ? (Object) obj.getPlantDepartment().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getPlant() != null ? (Object) obj.getPlant().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getYear());
		// The user and time written are the caller's and the clock's, not those held by the
		// object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception {
		// The new ID is returned, not set on the object; callers that need it must take the return
		// value.
		long id = getTableNextID(Transaction.getConnection(), "BATCHJOB");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception {
		// After nine columns bindRow returns 10, the placeholder of BATCHJOB_ID in STORE.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Plant used when there is no business unit in the session (scheduled processes); 0 when not set. */
	private long plantID;

	/**
	 * Used by processes without a session business unit; the value stays on this shared repository
	 * instance until set again.
	 */
	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	private long currentPlantID() {
		// With no session or no current business unit, the stored plantID is used, which is 0 when
		// never set.
		if (getSession() == null || getSession().getCurrentBusinessUnit() == null) {
			return plantID;
		}
		return getSession().getCurrentBusinessUnit().getPlant().getID();
	}

	/** Removes the batch jobs of the plant that are not closed (status 3) and hold no content. */
	public void cleanUpNotUsedAndNotClosedBatchJobs() throws ServerArchipelException {
		// Only jobs of the current plant are removed; those with any BATCHJOBCONTENT row stay,
		// whatever their status.
		BillingSql.update("delete from BATCHJOB where PLANT_ID = ? and STATUS <> 3 and not exists (select 1 from BATCHJOBCONTENT C where C.BATCHJOB_ID = BATCHJOB.BATCHJOB_ID)",
				currentPlantID());
	}

	/**
	 * The oldest batch job of the plant department that is not closed, for the workstation, or
	 * on plant level (no workstation) when workstationID is -1; null when there is none.
	 */
	public BatchJob getFirstFreeBatchJob(long plantDepartmentID, long workstationID) throws ServerArchipelException {
		// A workstationID above 0 filters by that workstation. Otherwise the condition "? = -1"
		// only holds for -1, so workstationID 0 or -2 finds nothing and yields null.
		return BillingSql.first("select BATCHJOB_ID, " + COLUMNS + " from BATCHJOB where PLANTDEPARTMENT_ID = ? and STATUS <> 3 and "
				+ (workstationID > 0 ? "WORKSTATION_ID = ?" : "WORKSTATION_ID is null and ? = -1") + " order by CREATIONDATE, BATCHJOB_ID", rs -> {
					BatchJob bj = new BatchJob(rs.getLong(1));
					readRow(rs, bj, 2);
					return bj;
				}, plantDepartmentID, workstationID);
	}

	/** The prefix followed by the next free four digit number of the plant's batch numbers with that prefix, e.g. 1207 then 12070001. */
	public long getNextFreeBatchNumber(int prefix, long plantID) throws ServerArchipelException {
		String start = String.valueOf(prefix);
		// The prefix match is on the number's text. The maximum is taken as a number and returned
		// as text so its suffix can be split off.
		String last = BillingSql.stringValue("select to_char(max(BATCHNUMBER)) from BATCHJOB where PLANT_ID = ? and to_char(BATCHNUMBER) like ?", plantID, start + "%");
		int next = 1;
		// Example: prefix 1207 with maximum 12070041 gives suffix "0041", so next is 42 and the
		// result is 12070042. With no match, or a non-digit suffix, next stays 1, giving 12070001.
		if (last != null && last.length() > start.length() && ABSStringUtils.containsJustDigits(last.substring(start.length()))) {
			next = Integer.parseInt(last.substring(start.length())) + 1;
		}
		return Long.parseLong(start + ABSStringUtils.LeftPad(String.valueOf(next), 4, '0'));
	}

	/** True when a content of the batch job is still new (1) or in progress (2). */
	public boolean hasBatchJobContentsNewOrInProgress(long batchJobID) throws ServerArchipelException {
		// Any content with status 1 or 2 makes this true; other statuses are ignored.
		return BillingSql.exists("select 1 from BATCHJOBCONTENT where BATCHJOB_ID = ? and STATUS in (1, 2)", batchJobID);
	}

	public ArrayList loadAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
		// Returns the getCollection result as a raw list.
		return getCollection(sc);
	}
}
