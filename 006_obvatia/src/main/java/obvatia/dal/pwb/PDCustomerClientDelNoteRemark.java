/*
 * Keeps the remarks for a customer's client delivery notes, each tied to a customer and a start
 * date, as plain rows of one table. Statements built in the constructor feed the base
 * PersistenceDelegate. create, store and loadInfo bind or read in the column order of
 * TABLE_FIELDS. getCollection lists rows through SelectionCriteria, and one method deletes by
 * customer and start date.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Remarks printed on the client delivery notes of a customer from a start date.
 */
@Repository
public class PDCustomerClientDelNoteRemark extends PersistenceDelegate<CustomerClientDelNoteRemark> {

	public PDCustomerClientDelNoteRemark() {
		// This column order drives the insert, LOAD, getCollection and readDataIntoObject, so a
		// change here needs matching changes in create and readDataIntoObject.
		TABLE_FIELDS = "CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, STARTDATE, REMARK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CUSTOMERCLIENTDELNOTEREMARK (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
		STORE = "update CUSTOMERCLIENTDELNOTEREMARK set CUSTOMER_ID = ?, STARTDATE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
		REMOVE = "delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
		TABLENAME = "CUSTOMERCLIENTDELNOTEREMARK";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerClientDelNoteRemark obj, long sysUserID) throws Exception {
		// The ID is set on obj before binding, so the object and the returned value carry the same
		// new ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERCLIENTDELNOTEREMARK"));
		BillingSql.bind(stmt, obj.getID(), obj.getCustomerID(), obj.getStartDate(), obj.getRemark(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerClientDelNoteRemark obj, long sysUserID) throws Exception {
		// SET columns first, the ID last for the WHERE clause; an update of zero rows means the
		// remark no longer exists.
		BillingSql.bind(stmt, obj.getCustomerID(), obj.getStartDate(), obj.getRemark(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerClientDelNoteRemark obj) throws Exception {
		// Binds the row ID to the single placeholder and fails with vendor code 1403 when no row
		// matches.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerClientDelNoteRemark obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCustomerID(rs.getLong(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<CustomerClientDelNoteRemark> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object gives no WHERE clause, so every remark of every customer is
		// returned, ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<CustomerClientDelNoteRemark> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CUSTOMERCLIENTDELNOTEREMARK" + (where == null ? "" : " where " + where) + " order by CUSTOMERCLIENTDELNOTEREMARK_ID");
			// Bind variables are applied only when a WHERE clause was built, because without one
			// the statement has no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					CustomerClientDelNoteRemark obj = new CustomerClientDelNoteRemark();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Matches the start date exactly, so only the remark of that one date for the customer is
	 * removed.
	 */
	public void deleteCustomerClientDelNoteForOneCustomer(long customerID, Date startDate) throws ServerArchipelException {
		BillingSql.update("delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMER_ID = ? and STARTDATE = ?", customerID, startDate);
	}
}
