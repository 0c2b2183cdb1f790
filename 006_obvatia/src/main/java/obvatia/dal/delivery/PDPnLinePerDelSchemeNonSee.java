/*
 * Persists PnLinePerDelSchemeNonSee objects as child rows of a packing note line through
 * PDPOChild. The constructor hands the insert, update and delete texts to the parent class and
 * sets LOAD and REMOVE_ALL. loadAll returns every row of one line, and load refills one object by
 * key. create and store bind through bindRow, while reads go through readRow, and both walk
 * COLUMNS in order. getParentID and getErrorMessage supply the parent key and the error text to
 * PDPOChild.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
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

/**
 * Rows of PNLINEPERDELSCHEMENONSEE kept under their parent (PACKINGNOTELINE_ID): the share of a packing
 * note line per delivery scheme of a customer that does not use standard delivery entries.
 */
@Repository
public class PDPnLinePerDelSchemeNonSee extends PDPOChild<PnLinePerDelSchemeNonSee> {

	/**
	 * Shared by readRow, bindRow, LOAD and the loadAll select; the update text repeats the same
	 * order by hand.
	 */
	private static final String COLUMNS = "DELIVEREDQTY, DELIVERYSCHEME_ID, TOBEDELIVEREDQTY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDPnLinePerDelSchemeNonSee() {
		// The count 8 is the key, the parent key and six COLUMNS entries. create binds 1 and 2,
		// and bindRow fills 3 to 8.
		super("insert into PNLINEPERDELSCHEMENONSEE (PNLINEPERDELSCHEMENONSEE_ID, PACKINGNOTELINE_ID, " + COLUMNS + ") values (" + getParams(8) + ")",
				"update PNLINEPERDELSCHEMENONSEE set DELIVEREDQTY = ?, DELIVERYSCHEME_ID = ?, TOBEDELIVEREDQTY = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PNLINEPERDELSCHEMENONSEE_ID = ?",
				"delete from PNLINEPERDELSCHEMENONSEE where PNLINEPERDELSCHEMENONSEE_ID = ?");
		LOAD = "select " + COLUMNS + " from PNLINEPERDELSCHEMENONSEE where PNLINEPERDELSCHEMENONSEE_ID = ?";
		// Deleting by parent key removes all rows of one packing note line at once.
		REMOVE_ALL = "delete from PNLINEPERDELSCHEMENONSEE where PACKINGNOTELINE_ID = ?";
	}

	@Override
	public ArrayList<PnLinePerDelSchemeNonSee> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PnLinePerDelSchemeNonSee> list = new ArrayList<>();
		try {
			// Ordering by key keeps the result order the same between calls.
			stmt = con.prepareStatement("select PNLINEPERDELSCHEMENONSEE_ID, " + COLUMNS + " from PNLINEPERDELSCHEMENONSEE where PACKINGNOTELINE_ID = ? order by PNLINEPERDELSCHEMENONSEE_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key is column 1, so readRow starts at 2.
				PnLinePerDelSchemeNonSee obj = new PnLinePerDelSchemeNonSee(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer returns, the partial list is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void load(PnLinePerDelSchemeNonSee obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This method prepares LOAD itself, so it also closes the statement in the finally
			// block.
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403 before anything is read.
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
	int readRow(ResultSet rs, PnLinePerDelSchemeNonSee obj, int idx) throws SQLException {
		obj.setDeliveredQty(rs.getInt(idx++));
		// A NULL scheme reference reads as 0 and becomes a DeliveryScheme with id 0.
		obj.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
		obj.setToBeDeliveredQty(rs.getInt(idx++));
		// getDate returns a java.sql.Date, the same type bindRow writes with setDate.
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds six values from idx onward and returns the next index, for example 7 when starting at
	 * 1. The user id comes from sysUserID, and the timestamp is the current time.
	 */
	private int bindRow(PreparedStatement stmt, PnLinePerDelSchemeNonSee obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getDeliveredQty());
		// A missing delivery scheme binds SQL NULL typed NUMERIC.
		stmt.setObject(idx++, obj.getDeliveryScheme() != null ? (Object) obj.getDeliveryScheme().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getToBeDeliveredQty());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PnLinePerDelSchemeNonSee obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PNLINEPERDELSCHEMENONSEE");
		stmt.setLong(1, id);
		// The parent key is taken from the argument, not from obj.
		stmt.setLong(2, parentID);
		bindRow(stmt, obj, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PnLinePerDelSchemeNonSee obj, long sysUserID) throws Exception {
		// The update has no parent column, so parentID is unused and the row stays under its line.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 when no packing note line is set.
		return ((PnLinePerDelSchemeNonSee) po).getPackingNoteLine() != null ? ((PnLinePerDelSchemeNonSee) po).getPackingNoteLine().getID() : -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// The object's toString serves as the error text.
		return po.toString();
	}
}
