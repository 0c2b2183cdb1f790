/*
 * Maps route transaction types to the ROUTETRANSACTIONTYPE table for the generic persistence base.
 * The constructor supplies the SQL texts, loadInfo and getCollection read rows through
 * readDataIntoObject, and create and store share one binding routine, createOrStore. Yes/no
 * columns are kept as "Y"/"N" text and read back as booleans. Every write stamps the system user
 * and the current time. A load by ID also fetches the description in the session's language.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransactionType extends PersistenceDelegate<RouteTransactionType> {

	/**
	 * The column order of TABLE_FIELDS, ID first, is the order every reader and binder below
	 * relies on; CREATE has six markers for its six columns, and STORE puts the ID marker last for
	 * its WHERE clause.
	 */
	public PDRouteTransactionType() {
		TABLE_FIELDS = "ROUTETRANSACTIONTYPE_ID, FACTORYDESCRIPTION, ALLOWMANUALAPPROVAL_YN, APPROVEMANUALLY_YN, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ROUTETRANSACTIONTYPE";
		TABLENAME_ID = "ROUTETRANSACTIONTYPE_ID";
		LOAD = "select " + TABLE_FIELDS + " from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
		CREATE = "insert into ROUTETRANSACTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update ROUTETRANSACTIONTYPE set FACTORYDESCRIPTION = ?, ALLOWMANUALAPPROVAL_YN = ?, APPROVEMANUALLY_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransactionType po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// code createOrStore raises when an update changes no row.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which po already holds, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteTransactionType po, int idx, boolean loadAll) throws SQLException {
		// Every column is always read, so loadAll has no effect for this type.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteTransactionType po, int idx) throws SQLException {
		po.setFactoryDescription(rs.getString(idx++));
		// Any value other than "Y", null included, reads as false.
		po.setAllowManualApproval_YN("Y".equals(rs.getString(idx++)));
		po.setApproveManually_YN("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, RouteTransactionType po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID comes from getTableNextID and is set on po before the insert runs, so po
			// holds it from this point on.
			id = getTableNextID(Transaction.getConnection(), "ROUTETRANSACTIONTYPE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Markers fill in TABLE_FIELDS order: on a store, description 1, allow flag 2, approve
		// flag 3, user 4, time 5, ID 6; on a create each moves up one behind the ID at 1.
		stmt.setString(idx++, po.getFactoryDescription());
		stmt.setString(idx++, po.isAllowManualApproval_YN() ? "Y" : "N");
		stmt.setString(idx++, po.isApproveManually_YN() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the server clock at binding time, not the timestamp po carries.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row fails with vendor code 1403; create returns the new ID,
		// while store leaves id at 0 and discards it.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three properties map to columns; any other property gives null.
		switch (property) {
		case "factoryDescription":
			return "FACTORYDESCRIPTION";
		case "allowManualApproval_YN":
			return "ALLOWMANUALAPPROVAL_YN";
		case "approveManually_YN":
			return "APPROVEMANUALLY_YN";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<RouteTransactionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria every type is listed; with criteria, the WHERE text from getSQLWhere
		// and the values from doBindVariables must describe the same markers.
		String sql = "select " + TABLE_FIELDS + " from ROUTETRANSACTIONTYPE" + (where == null ? "" : " where " + where) + " order by ROUTETRANSACTIONTYPE_ID";
		ArrayList<RouteTransactionType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteTransactionType po = new RouteTransactionType(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list holds only the rows read before
			// the error.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, RouteTransactionType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteTransactionType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Loads the type with its description in the session's language (factory description when none). */
	@Override
	public void loadInfo(RouteTransactionType po) throws ServerArchipelException {
		super.loadInfo(po);
		String description = BillingSql.stringValue("select DESCRIPTION from ROUTETRANSACTIONTYPE_DESC where ROUTETRANSACTIONTYPE_ID = ? and LANGUAGE_ID = ?",
				po.getID(), getSession().getCurrentLanguage().getID());
		// A language without a translation falls back to the factory description.
		po.setDescription(description != null ? description : po.getFactoryDescription());
	}
}
