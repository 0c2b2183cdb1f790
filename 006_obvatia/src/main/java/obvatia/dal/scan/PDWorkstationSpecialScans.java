/*
 * Persists the special scans assigned to a workstation as child rows of WORKSTATIONSPECIALSCANS,
 * each tied to its parent through WORKSTATION_ID, and also reads the SPECIALSCAN catalogue. The
 * insert, update and delete SQL go to the PDPOChild constructor, while LOAD and REMOVE_ALL, which
 * clears all rows of one workstation, are set afterwards. readRow and bindRow share the column
 * order of COLUMNS. The catalogue queries all extend one base select and map their rows with
 * readSpecialScan through BillingSql.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.billing.BillingSql;

/**
 * Rows of WORKSTATIONSPECIALSCANS kept under their parent (WORKSTATION_ID).
 */
@Repository
public class PDWorkstationSpecialScans extends PDPOChild<WorkstationSpecialScans> {

	/**
	 * The order fixes the positions for readRow, bindRow and STORE; the key and parent columns are
	 * kept out of this list.
	 */
	private static final String COLUMNS = "SPECIALSCAN_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDWorkstationSpecialScans() {
		// Five placeholders: the row's own ID, WORKSTATION_ID and the three COLUMNS.
		super("insert into WORKSTATIONSPECIALSCANS (WORKSTATIONSPECIALSCANS_ID, WORKSTATION_ID, " + COLUMNS + ") values (" + getParams(5) + ")",
				"update WORKSTATIONSPECIALSCANS set SPECIALSCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONSPECIALSCANS_ID = ?",
				"delete from WORKSTATIONSPECIALSCANS where WORKSTATIONSPECIALSCANS_ID = ?");
		LOAD = "select " + COLUMNS + " from WORKSTATIONSPECIALSCANS where WORKSTATIONSPECIALSCANS_ID = ?";
		REMOVE_ALL = "delete from WORKSTATIONSPECIALSCANS where WORKSTATION_ID = ?";
	}

	@Override
	public ArrayList<WorkstationSpecialScans> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkstationSpecialScans> list = new ArrayList<>();
		try {
			// Rows come back in ID order, with the ID at column 1 and the fields from column 2.
			stmt = con.prepareStatement("select WORKSTATIONSPECIALSCANS_ID, " + COLUMNS + " from WORKSTATIONSPECIALSCANS where WORKSTATION_ID = ? order by WORKSTATIONSPECIALSCANS_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationSpecialScans obj = new WorkstationSpecialScans(rs.getLong(1));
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
	public void load(WorkstationSpecialScans obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Prepares LOAD itself and closes the statement in finally, together with the result
			// set.
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised as an SQLException with vendor code 1403 and then handed
				// to ExceptionHandlerServer like any other failure.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, WorkstationSpecialScans obj, int idx) throws SQLException {
		obj.setSpecialScan(new SpecialScan(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, WorkstationSpecialScans obj, long sysUserID, int idx) throws SQLException {
		// A null special scan is bound as a typed NUMERIC NULL.
		stmt.setObject(idx++, obj.getSpecialScan() != null ? (Object) obj.getSpecialScan().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The row always records the current time and the caller's user, not the values held by
		// the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationSpecialScans obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONSPECIALSCANS");
		stmt.setLong(1, id);
		// The parent key takes position 2, so the fields start at position 3.
		stmt.setLong(2, parentID);
		bindRow(stmt, obj, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationSpecialScans obj, long sysUserID) throws Exception {
		// STORE has no WORKSTATION_ID column, so parentID is not bound and an update never moves a
		// row to another workstation; the key lands at position 4.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((WorkstationSpecialScans) po).getWorkstation() != null ? ((WorkstationSpecialScans) po).getWorkstation().getID() : -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * Has no where clause, so callers append either a where or, as a comma join, a second table
	 * followed by its own where.
	 */
	private static final String SPECIAL_SCAN = "select S.SPECIALSCAN_ID, S.STAY_ID, S.TRANSACTIONTYPE_ID from SPECIALSCAN S";

	private static SpecialScan readSpecialScan(ResultSet rs) throws SQLException {
		// The column positions follow the select list of SPECIAL_SCAN: ID, stay, transaction type.
		SpecialScan scan = new SpecialScan(rs.getLong(1));
		scan.setStay(new Stay(rs.getLong(2)));
		scan.setTransactionType(new TransactionType(rs.getLong(3)));
		return scan;
	}

	/** All special scans a workstation can be set up with. */
	public ArrayList<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException {
		return BillingSql.list(SPECIAL_SCAN + " order by S.SPECIALSCAN_ID", PDWorkstationSpecialScans::readSpecialScan);
	}

	/** The special scans set up for the workstation. */
	public ArrayList<SpecialScan> getAllTransactionsForWorkstation(long workstationID) throws ServerArchipelException {
		// Appending a second table to SPECIAL_SCAN makes a join, filtered to the scans assigned to
		// workstationID.
		return BillingSql.list(SPECIAL_SCAN + ", WORKSTATIONSPECIALSCANS W where W.SPECIALSCAN_ID = S.SPECIALSCAN_ID and W.WORKSTATION_ID = ? order by S.SPECIALSCAN_ID",
				PDWorkstationSpecialScans::readSpecialScan, workstationID);
	}

	public SpecialScan getSpecialScan(long specialScanID) throws ServerArchipelException {
		// Uses the same row reader as the list queries, keyed on the scan's own ID.
		return BillingSql.first(SPECIAL_SCAN + " where S.SPECIALSCAN_ID = ?", PDWorkstationSpecialScans::readSpecialScan, specialScanID);
	}
}
