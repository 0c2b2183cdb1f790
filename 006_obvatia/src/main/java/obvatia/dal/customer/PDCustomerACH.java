/*
 * Stores and reads customer ACH bank details in the CUSTOMERACH table, keyed by customer ID. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO strings,
 * and loadInfo, create and store bind and read parameters in exactly the placeholder and column
 * order of those strings. getCollection, updateCustomerACHAccount and
 * updateOrCreateCustomerACHDetails instead take the connection from Transaction and prepare their
 * own SQL. Their failures are passed to ExceptionHandlerServer.handle rather than thrown straight
 * out.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerACH;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerACH extends PersistenceDelegate<CustomerACH> {

	public PDCustomerACH() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		// Keyed on CUSTOMER_ID, the same value loadInfo and createOrStore bind as the record ID.
		REMOVE = " delete from CUSTOMERACH where CUSTOMER_ID = ? "; //$NON-NLS-1$
		LOAD  = getSQLSelectOneRecord();
		// "for update" keeps the row locked until the surrounding transaction ends, and returns
		// who last changed it and when.
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERACH where CUSTOMER_ID = ? for update "; //$NON-NLS-1$
	}
	/**
	 * Fetches all customerachs for the given selection criteria
	 * @return - an array list of customerach objects.
	 */
	@Override
	public ArrayList<CustomerACH> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerACH> al = null;
		try {
			// The base query ends in "where 0 = 0" so an optional criteria clause can always be
			// appended with " AND ", whether or not one exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat( ( " AND " + sqlWhere ) );
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a clause was appended; without one the statement has
			// no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is a driver hint used only as the starting capacity; the list grows
			// as rows arrive.
			al = new ArrayList<>(rs.getFetchSize());
			int index;
			while (rs.next())
			{
				// The index restarts at 1 for each row and follows the column order of
				// getSQLSelectAll, with CUSTOMER_ID going into the constructor.
				index = 1;
				CustomerACH customerach = new CustomerACH(rs.getLong(index++));
				customerach.setToken(rs.getString(index++));
				customerach.setAccountNumber(rs.getString(index++));
				customerach.setRoutingNumber(rs.getString(index++));
				customerach.setCreatedDate(rs.getDate(index++));
				customerach.setSystemUserID(rs.getLong(index++));
				customerach.setTimestamp(rs.getTimestamp(index++));
				al.add(customerach);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, al is returned as it stands: null when the
			// failure came before the list was built, otherwise the rows read so far.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerACH customerach) throws SQLException{
		ResultSet rs = null;
		int index = 1;
		try {
			stmt.setLong(index, customerach.getID());
			rs = stmt.executeQuery();
			// No matching row raises the same SQLException code that createOrStore uses when an
			// update touches nothing.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1 is CUSTOMER_ID, already known from the bound ID, so reading starts at
			// column 2.
			index = 2;
			customerach.setToken(rs.getString(index++));
			customerach.setAccountNumber(rs.getString(index++));
			customerach.setRoutingNumber(rs.getString(index++));
			customerach.setCreatedDate(rs.getDate(index++));
			customerach.setSystemUserID(rs.getLong(index++));
			customerach.setTimestamp(rs.getTimestamp(index++));
		}
		finally {
			DbUtils.close(rs);
		}
	}
	/**
	 * On create the ID is bound first (slots 1 to 7: ID, token, account, routing, created date,
	 * user, timestamp). On store the six set values take slots 1 to 6 and the ID goes last at 7,
	 * matching getSQLUpdate. The sysUserID argument and the current time are written instead of
	 * the object's own user and timestamp.
	 */
	public long createOrStore(PreparedStatement stmt, CustomerACH customerach, long sysUserID, boolean createOperation) throws SQLException {
		int rows;
		int index = 1;
		if (createOperation) stmt.setLong(index++, customerach.getID());
		stmt.setString(index++, customerach.getToken());
		stmt.setString(index++, customerach.getAccountNumber());
		stmt.setString(index++, customerach.getRoutingNumber());
		stmt.setDate(index++, customerach.getCreatedDate());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) stmt.setLong(index, customerach.getID());
		rows = stmt.executeUpdate();
		// A store that updates no row means no record exists for this ID. A create returns the
		// caller-supplied ID unchanged.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		else {
			return customerach.getID();
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerACH customerach, long sysUserID) throws SQLException {
		return createOrStore(stmt, customerach, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, CustomerACH customerach, long sysUserID) throws SQLException {
		createOrStore(stmt, customerach, sysUserID, false);
	}
	
	/**
	 * Changes only account, routing, user and timestamp, leaving TOKEN and CREATEDDATE as they
	 * were. The update count is not checked, so an unknown customer ID changes nothing without an
	 * error.
	 */
	public void updateCustomerACHAccount(long customerID, String accountNumber, String routingNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con=Transaction.getConnection();
		try
		{
			String sqlStatement = "update CUSTOMERACH CACH\n" +
					"set " + 	"CACH.ACCOUNTNUMBER = ?, " +
								"CACH.ROUTINGNUMBER = ?, " +
								"CACH.SYSTEMUSER_ID = ?, " +
								"CACH.TIMESTAMP = ? " + 
								"\n" + 
								"where " + "CACH.CUSTOMER_ID" + " = ?" ; 
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setString(index++, accountNumber);
			stmt.setString(index++, routingNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, customerID);

			stmt.executeUpdate();
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Updates/Creates customer ACH details into CUSTOMERACH table
	 */
	public void updateOrCreateCustomerACHDetails(long customerID, String accountNumber, String routingNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			// The one-row DUAL source carries the customer ID. A matching row takes the update
			// branch (placeholders 2 to 6); otherwise the insert branch (placeholders 7 to 12)
			// runs. TOKEN is written by neither branch.
			sqlStatement = "merge into CUSTOMERACH CAH\nusing (select ? as CUST_ID from DUAL) C\non (CAH.CUSTOMER_ID = C.CUST_ID)\nwhen matched then\n" +
					"  update\n" +
					"     set CAH.ROUTINGNUMBER = ?,\n" +
					"         CAH.ACCOUNTNUMBER = ?,\n" +
					"         CAH.CREATEDDATE   = ?,\n" +
					"         CAH.SYSTEMUSER_ID = ?,\n" +
					"         CAH.TIMESTAMP     = ?\n" +
					"when not matched then\n" +
					"  insert\n" +
					"    (CAH.CUSTOMER_ID,\n" +
					"     CAH.ROUTINGNUMBER,\n" +
					"     CAH.ACCOUNTNUMBER,\n" +
					"     CAH.CREATEDDATE,\n" +
					"     CAH.SYSTEMUSER_ID,\n" +
					"     CAH.TIMESTAMP)\n" +
					"  values\n" +
					"    (?, ?, ?, ?, ?, ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setString(idx++, routingNumber);
			stmt.setString(idx++, accountNumber);
			// CREATEDDATE is set to the current time in the update branch as well, so an existing
			// record's created date is overwritten.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The insert values are separate placeholders, so ID, routing, account, dates and user
			// are bound a second time in the insert column order.
			stmt.setLong(idx++, customerID);
			stmt.setString(idx++, routingNumber);
			stmt.setString(idx++, accountNumber);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
			
			stmt.execute();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Column order here is the order getCollection reads.
	 */
	private static String getSQLSelectAll() {
		return
				" select CUSTOMER_ID, TOKEN, ACCOUNTNUMBER, ROUTINGNUMBER, CREATEDDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CUSTOMERACH " +
				" where 0 = 0 " ;
	}
	/**
	 * Same column list as getSQLSelectAll, so loadInfo can read it from column 2 onward.
	 */
	private static String getSQLSelectOneRecord() {
		return
				" select CUSTOMER_ID, TOKEN, ACCOUNTNUMBER, ROUTINGNUMBER, CREATEDDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CUSTOMERACH " +
				" where CUSTOMER_ID" + " = ? " ;
	}

	/**
	 * Column order matches what createOrStore binds when createOperation is true, with CUSTOMER_ID
	 * first.
	 */
	private static String getSQLInsert() {
		return
				" insert into CUSTOMERACH " +
				" (CUSTOMER_ID, TOKEN, ACCOUNTNUMBER, ROUTINGNUMBER, CREATEDDATE, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( "	+ getParams(7) + " )"; // CREATE
	}
	/**
	 * CUSTOMER_ID is the last placeholder, matching the final bind in createOrStore when
	 * createOperation is false.
	 */
	private static String getSQLUpdate() {
		return
				" update CUSTOMERACH " +
				" set  TOKEN = ?, ACCOUNTNUMBER = ?, ROUTINGNUMBER = ?, CREATEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where CUSTOMER_ID" + " = ? "; // STORE
	}
}
