/*
 * Keeps NOBUDGETCLIENT rows, each linking a client and department to a parent row through
 * PARENT_ID, as a child delegate of PDPOChild. The constructor passes the insert, update and
 * delete SQL to the base and sets the load and remove-all SQL. create and store get the parent ID
 * from the caller. The loads read only the FIELDS columns through readDataIntoObject, which load,
 * loadAll and getAllNoBudgetClient share.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.NoBudgetClient;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Clients whose deliveries are not charged to the budget of a client (parent PARENT_ID), per department.
 */
@Repository
public class PDNoBudgetClient extends PDPOChild<NoBudgetClient> {

	/**
	 * PARENT_ID is not among these columns, so no load reads the parent back. readDataIntoObject
	 * reads exactly these five columns, in this order.
	 */
	private static final String FIELDS = "NOBUDGETCLIENT_ID, CLIENT_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDNoBudgetClient() {
		// The insert has six placeholders, with PARENT_ID second; create fills it from its
		// parentID argument.
		super("insert into NOBUDGETCLIENT (NOBUDGETCLIENT_ID, PARENT_ID, CLIENT_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update NOBUDGETCLIENT set CLIENT_ID = ?, DEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOBUDGETCLIENT_ID = ?",
				"delete from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?");
		LOAD = "select " + FIELDS + " from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?";
		REMOVE_ALL = "delete from NOBUDGETCLIENT where PARENT_ID = ?";
		TABLENAME = "NOBUDGETCLIENT";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, NoBudgetClient obj, long sysUserID) throws Exception {
		// The new ID is returned to the caller and is not set on obj here.
		long id = getTableNextID(Transaction.getConnection(), "NOBUDGETCLIENT");
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getDepartment()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, NoBudgetClient obj, long sysUserID) throws Exception {
		// The update does not set PARENT_ID and parentID is not bound, so a stored row keeps the
		// parent it was created with.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getDepartment()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(NoBudgetClient obj) throws ServerArchipelException {
		// Runs on the transaction's connection. The statement is closed in finally whether loadRow
		// succeeds or not. Any exception, including the no-row SQLException, goes to
		// ExceptionHandlerServer.handle.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, NoBudgetClient obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<NoBudgetClient> loadAll(long parentID) throws ServerArchipelException {
		// Ordering by ID keeps the list order the same between calls.
		return BillingSql.list("select " + FIELDS + " from NOBUDGETCLIENT where PARENT_ID = ? order by NOBUDGETCLIENT_ID", rs -> {
			NoBudgetClient obj = new NoBudgetClient();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The object does not hold its parent; storeAll passes the parent ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Names the row by ID only, for example "NoBudgetClient 42".
		return "NoBudgetClient " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, NoBudgetClient obj, int idx) throws SQLException {
		// Five columns from idx on; 1 in gives 6 out.
		obj.setID(rs.getLong(idx++));
		obj.setClient(PDRowSupport.ref(rs, idx++, Client::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The no-budget clients of the parent client, of the client and of the department when given (> 0). */
	public ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
		// Each filter value is bound twice: once for "? <= 0", which turns the filter off for 0 or
		// negative values, and once for the comparison. Binding goes parent, client, department,
		// unlike the argument order. Example: clientID 0, parentID 7, departmentID 0 returns only
		// rows with PARENT_ID 7. All three at 0 return every row.
		return BillingSql.list("select " + FIELDS + " from NOBUDGETCLIENT where (? <= 0 or PARENT_ID = ?) and (? <= 0 or CLIENT_ID = ?)"
				+ " and (? <= 0 or DEPARTMENT_ID = ?) order by NOBUDGETCLIENT_ID", rs -> {
					NoBudgetClient client = new NoBudgetClient();
					readDataIntoObject(rs, client, 1);
					return client;
				}, parentID, parentID, clientID, clientID, departmentID, departmentID);
	}
}
