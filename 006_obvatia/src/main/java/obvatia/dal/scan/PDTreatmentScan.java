/*
 * Maps TreatmentScan objects to rows of TREATMENTSCAN and back, linking each one to a Scan and a
 * TreatmentType by ID. The constructor sets the four statements, and readRow and bindRow follow
 * their column order. create and store bind through bindRow, while loadInfo and both collection
 * queries read through readRow. getCollection lists matches by ID, and
 * getCollectionForMaintainTreatmentScan lists them by newest treatment date, with a cap on the row
 * count.
 */
package obvatia.dal.scan;

import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> {

	/**
	 * STORE, readRow and bindRow use this same order; with six columns plus the ID, CREATE needs
	 * seven placeholders.
	 */
	private static final String COLUMNS = "SCAN_ID, TREATMENTTYPE_ID, NOTES, TREATMENTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDTreatmentScan() {
		CREATE = "insert into TREATMENTSCAN (TREATMENTSCAN_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		// The ID is the seventh parameter: bindRow fills 1 to 6 and returns 7.
		STORE = "update TREATMENTSCAN set SCAN_ID = ?, TREATMENTTYPE_ID = ?, NOTES = ?, TREATMENTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCAN_ID = ?";
		LOAD = "select " + COLUMNS + " from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		REMOVE = "delete from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
	}

	@Override
	public ArrayList<TreatmentScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TreatmentScan> list = new ArrayList<>();
		try {
			// 0 = 0 is always true, so criteria can follow as " and ..." whether or not any exist.
			String sqlStatement = "select TREATMENTSCAN_ID, " + COLUMNS + " from TREATMENTSCAN where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by TREATMENTSCAN_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so readRow starts at 2.
				TreatmentScan obj = new TreatmentScan(rs.getLong(1));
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
		if ("id".equals(property)) {
			return "TREATMENTSCAN_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScan obj) throws Exception {
		ResultSet rs = null;
		try {
			// Reads one row by ID. A missing row raises SQLException with vendor code 1403. Only
			// rs is closed, because stmt is passed in by the caller.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, TreatmentScan obj, int idx) throws SQLException {
		// getLong gives 0 for a NULL SCAN_ID or TREATMENTTYPE_ID, so obj always gets a reference
		// object, carrying ID 0 when the column was empty.
		obj.setScan(new Scan(rs.getLong(idx++)));
		obj.setTreatmentType(new TreatmentType(rs.getLong(idx++)));
		obj.setNotes(rs.getString(idx++));
		obj.setTreatmentDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, TreatmentScan obj, long sysUserID, int idx) throws SQLException {
		// A missing Scan or TreatmentType binds SQL NULL typed NUMERIC; read back through readRow,
		// that NULL becomes a reference with ID 0.
		stmt.setObject(idx++, obj.getScan() != null ? (Object) obj.getScan().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getTreatmentType() != null ? (Object) obj.getTreatmentType().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getNotes());
		stmt.setDate(idx++, obj.getTreatmentDate());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is the moment of binding, not the value loaded into obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception {
		// The new ID is bound at 1, and bindRow then fills 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTSCAN");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No matching ID leaves zero rows updated, which is raised with the same 1403 code as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The treatment scans matching the criteria, newest first, at most maxNoOfRecords of them. */
	public ArrayList getCollectionForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TreatmentScan> list = new ArrayList<>();
		try {
			String sqlStatement = "select TREATMENTSCAN_ID, " + COLUMNS + " from TREATMENTSCAN where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Newest treatment date first; TREATMENTSCAN_ID desc breaks ties so scans on the same
			// date keep a fixed order.
			stmt = con.prepareStatement(sqlStatement + " order by TREATMENTDATE desc, TREATMENTSCAN_ID desc");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			// Caps the rows read; under JDBC 0 means no cap and a negative value makes the call
			// throw, which lands in the catch. Example: a cap of 100 with 250 matches returns the
			// 100 newest.
			stmt.setMaxRows(maxNoOfRecords);
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentScan obj = new TreatmentScan(rs.getLong(1));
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
}
