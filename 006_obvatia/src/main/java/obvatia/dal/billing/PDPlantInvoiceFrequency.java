/*
 * Links plants to invoice frequencies per document type in PLANTINVOICEFREQUENCY and looks up a
 * plant's frequency for invoicing runs. The constructor sets the SQL strings for the
 * PersistenceDelegate base, whose loadInfo, create and store go through readDataIntoObject and
 * createOrStore in TABLE_FIELDS order. The two lookups share frequency, which takes the first
 * matching InvoiceFrequency ID and returns that frequency fully loaded, or null when nothing
 * matches.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> {

	public PDPlantInvoiceFrequency() {
		TABLE_FIELDS = "PLANTINVOICEFREQUENCY_ID, PLANT_ID, INVOICEFREQUENCY_ID, CORRECTIONDATE, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PLANTINVOICEFREQUENCY";
		TABLENAME_ID = "PLANTINVOICEFREQUENCY_ID";
		LOAD = "select " + TABLE_FIELDS + " from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
		CREATE = "insert into PLANTINVOICEFREQUENCY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update PLANTINVOICEFREQUENCY set PLANT_ID = ?, INVOICEFREQUENCY_ID = ?, CORRECTIONDATE = ?, DOCUMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTINVOICEFREQUENCY_ID = ?";
		REMOVE = "delete from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceFrequency po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceFrequency po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same six columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceFrequency po, int idx) throws SQLException {
		// Each nullable link is checked with wasNull right after its getLong, so NULL becomes a
		// null reference, not an ID of 0.
		long plantID = rs.getLong(idx++);
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long invoiceFrequencyID = rs.getLong(idx++);
		po.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		po.setCorrectionDate(rs.getDate(idx++));
		po.setDocumentType(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2 this reads six columns and returns 8.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create binds ID 1, plant 2, frequency 3, correction date 4, document type 5, user 6 and
		// timestamp 7; store drops the leading ID and binds it at 7 for the WHERE clause.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "PLANTINVOICEFREQUENCY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getPlant().getID());
		}
		if (po.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceFrequency().getID());
		}
		stmt.setDate(idx++, po.getCorrectionDate());
		stmt.setInt(idx++, po.getDocumentType());
		// User and timestamp come from the caller and the clock, not from po.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row fails with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names, the ID, user and timestamp among them, map to null.
		switch (property) {
		case "plant":
			return "PLANT_ID";
		case "invoiceFrequency":
			return "INVOICEFREQUENCY_ID";
		case "correctionDate":
			return "CORRECTIONDATE";
		case "documentType":
			return "DOCUMENTTYPE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private InvoiceFrequency frequency(String sql, Object... params) throws ServerArchipelException {
		// Only the first row's ID is used, so the query's order decides which frequency is
		// returned; no row gives null.
		Long id = BillingSql.first(sql, rs -> rs.getLong(1), params);
		if (id == null) {
			return null;
		}
		InvoiceFrequency frequency = new InvoiceFrequency(id);
		// genericLoadInfo fills the object built from the bare ID, so callers get the whole
		// frequency row.
		genericLoadInfo(frequency);
		return frequency;
	}

	/** @return the plant's invoice frequency with the lowest frequency number, or null */
	public InvoiceFrequency getSmallestInvoiceFrequencyForPlant(long plantID) throws ServerArchipelException {
		// Ascending INVOICEFREQUENCYNUMBER puts the lowest number first, and every document type
		// of the plant is considered.
		return frequency("select F.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY P join INVOICEFREQUENCY F on F.INVOICEFREQUENCY_ID = P.INVOICEFREQUENCY_ID "
				+ "where P.PLANT_ID = ? order by F.INVOICEFREQUENCYNUMBER", plantID);
	}

	/** @return the plant's monthly frequency (number 110) for that document type, or null */
	public InvoiceFrequency getMonthlyInvoiceFrequencyForStatementGenerationProcess(long plantID, int documentType) throws ServerArchipelException {
		return frequency("select F.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY P join INVOICEFREQUENCY F on F.INVOICEFREQUENCY_ID = P.INVOICEFREQUENCY_ID "
				+ "where P.PLANT_ID = ? and P.DOCUMENTTYPE = ? and F.INVOICEFREQUENCYNUMBER = 110", plantID, documentType);
	}
}
