/*
 * Maps GeneralDiscountList objects to GENERALDISCOUNTLIST rows, which hold an active flag plus the
 * user and time of the last write. The constructor fills the inherited SQL strings, and create and
 * store bind their values through one bind helper. loadInfo and readDataIntoObject read a row back
 * in the same column order.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralDiscountList extends PersistenceDelegate<GeneralDiscountList> {

	public PDGeneralDiscountList() {
		TABLE_FIELDS = "GENERALDISCOUNTLIST_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?";
		CREATE = "insert into GENERALDISCOUNTLIST (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update GENERALDISCOUNTLIST set ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALDISCOUNTLIST_ID = ?";
		REMOVE = "delete from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralDiscountList obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID and is set on the object before the insert, so the
		// caller holds the ID the row was written with.
		long id = getTableNextID(Transaction.getConnection(), "GENERALDISCOUNTLIST");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralDiscountList obj, long sysUserID) throws Exception {
		// STORE names the key last, so bind fills placeholders 1 to 3 and returns 4, where the ID
		// goes. An update that touches no row raises an SQLException with vendor code 1403.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GeneralDiscountList obj, long sysUserID, int idx) throws SQLException {
		// Stored as Y or N; on reading, anything but Y, NULL included, becomes false.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralDiscountList obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralDiscountList obj, int idx) throws SQLException {
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
