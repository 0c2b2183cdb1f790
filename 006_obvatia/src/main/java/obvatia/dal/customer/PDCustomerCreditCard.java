/*
 * Stores tokenized customer credit card records in CUSTOMERCREDITCARD, keyed by customer ID, and
 * reads a combined card-and-ACH payment view for a customer. The constructor fills the inherited
 * SQL strings; createOrStore binds their placeholders in order. readFromRS is the one
 * column-to-property mapping, and both getCollection and loadInfo call it starting at column 2.
 * getCollection drops expired cards by comparing the two-digit expiry year and month with today.
 * When the CREDITCARDGATEWAY setting is 2, actionsBeforeRemovePO copies the card into a history
 * record through PDCustomerCreditCardHist. updateOrCreateCustomerCreditCardDetails upserts a token
 * and an expiry parsed from a string.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.DTOCustomerPaymentInfo;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerCreditCardHist;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerCreditCard extends PersistenceDelegate<CustomerCreditCard> {

	/**
	 * Writes the history row in actionsBeforeRemovePO.
	 */
	private PDCustomerCreditCardHist pdCustomerCreditCardHist;
	/**
	 * Supplies the CREDITCARDGATEWAY setting that decides whether history is kept.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDCustomerCreditCard() {
		CREATE =
				" insert into CUSTOMERCREDITCARD " +
				" (CUSTOMER_ID, TOKEN, MASKEDCARDNUMBER, TOKENCREATEDATE, TOKENEXPIRYDATE, LENGTHSTRING1, LENGTHSTRING2, DATASTRING1, " +
						"DATASTRING2, ENCRYPTEDSTRING1, DEVICESERIALNUMBER, KSN, CARDEXPIRYMONTH, CARDEXPIRYYEAR, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( "	+ getParams(16) + " )"; // CREATE
		STORE =
				" update CUSTOMERCREDITCARD " +
				" set " +
				"TOKEN = ?, MASKEDCARDNUMBER = ?, TOKENCREATEDATE = ?, TOKENEXPIRYDATE = ?, LENGTHSTRING1 = ?, LENGTHSTRING2 = ?, " +
				"DATASTRING1 = ?, DATASTRING2 = ?, ENCRYPTEDSTRING1 = ?, DEVICESERIALNUMBER = ?, KSN = ?, CARDEXPIRYMONTH = ?, " +
				"CARDEXPIRYYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where CUSTOMER_ID = ? "; // STORE
		REMOVE = " delete from CUSTOMERCREDITCARD where CUSTOMER_ID = ? "; //$NON-NLS-1$
		// loadInfo reads only the first row, so if several rows share a customer ID, the one with
		// the latest TOKENEXPIRYDATE is loaded.
		LOAD =
				" select CUSTOMER_ID, TOKEN, MASKEDCARDNUMBER, TOKENCREATEDATE, TOKENEXPIRYDATE, LENGTHSTRING1, LENGTHSTRING2, DATASTRING1, " +
						"DATASTRING2, ENCRYPTEDSTRING1, DEVICESERIALNUMBER, KSN, CARDEXPIRYMONTH, CARDEXPIRYYEAR, SYSTEMUSER_ID, TIMESTAMP " +
				" from CUSTOMERCREDITCARD " +
				" where CUSTOMER_ID = ? " //$NON-NLS-1$
				+ "order by TOKENEXPIRYDATE desc"; //$NON-NLS-1$
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD where CUSTOMER_ID = ? for update "; //$NON-NLS-1$
	}
	/**
	 * Fetches all unexpired customer credit cards for the given selection criteria
	 * @return - an array list of customercreditcard objects.
	 */
	@Override
	public ArrayList<CustomerCreditCard> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerCreditCard> al = null;
		try {
			String sqlStatement =
					" select CUSTOMER_ID, TOKEN, MASKEDCARDNUMBER, TOKENCREATEDATE, TOKENEXPIRYDATE, LENGTHSTRING1, LENGTHSTRING2, DATASTRING1, " +
							"DATASTRING2, ENCRYPTEDSTRING1, DEVICESERIALNUMBER, KSN, CARDEXPIRYMONTH, CARDEXPIRYYEAR, " +
							"SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD  where 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat( ( " AND " + sqlWhere ) );
			}
			// Keeps a card if its year is after the current two-digit year, or if it is the same
			// year and its month is not yet past. AND binds tighter than OR, and the outer
			// parentheses keep the OR from escaping the criteria. For example, if today gives year
			// 25 and month 3, cards 03/25 and 01/26 stay and 02/25 is dropped. These values are
			// concatenated literals, not placeholders, so doBindVariables' parameter positions are
			// unaffected.
			sqlStatement = sqlStatement +
						   " and " + "(CARDEXPIRYYEAR > " + getCurrentYearNumberTwoDigits() + " or " +
						   "CARDEXPIRYYEAR = " + getCurrentYearNumberTwoDigits() + " and " +
						   "CARDEXPIRYMONTH >= " + ABSDateUtils.getMonthNumber(Date.valueOf(LocalDate.now())) + ")";
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				// Column 1 is read as the ID here; readFromRS continues from column 2.
				int index = 1;
				CustomerCreditCard customerCreditCard = new CustomerCreditCard();
				customerCreditCard.setID(rs.getLong(index++));
				readFromRS(rs, index, customerCreditCard);
				al.add(customerCreditCard);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If handle returns instead of throwing, the caller gets al as it stands: null, or the
			// rows read before the failure.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	/**
	 * @return - the current year as a two-digit number
	 */
	private static int getCurrentYearNumberTwoDigits() {
		// Subtracting 2000 gives the two-digit form CARDEXPIRYYEAR holds; if getYearNumber gives
		// 2025, this returns 25.
		return ABSDateUtils.getYearNumber(Date.valueOf(LocalDate.now())) - 2000;
	}
	/**
	 * load customerCreditCard data from SQL result set
	 * @param stmt
	 * @param customerCreditCard
	 * @throws SQLException
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCreditCard customerCreditCard) throws SQLException {
		ResultSet rs = null;
		int index = 1;
		try {
			stmt.setLong(index, customerCreditCard.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1 is the already-bound CUSTOMER_ID, so mapping starts at TOKEN.
			index = 2;
			readFromRS(rs, index, customerCreditCard);
		}
		finally {
			DbUtils.close(rs);
		}

	}
	/**
	 * @param rs
	 * @param index
	 * @param customerCreditCard
	 * @throws SQLException
	 */
	private void readFromRS(ResultSet rs, int index, CustomerCreditCard customerCreditCard) throws SQLException {
		// index must point at the TOKEN column. The fields are read in the select-list order
		// through TIMESTAMP. Only the local copy of index advances, so the caller's value is
		// unchanged.
		customerCreditCard.setToken(rs.getString(index++));
		customerCreditCard.setMaskedCardNumber(rs.getString(index++));
		customerCreditCard.setTokenCreateDate(rs.getDate(index++));
		customerCreditCard.setTokenExpiryDate(rs.getDate(index++));
		customerCreditCard.setLengthString1(rs.getInt(index++));
		customerCreditCard.setLengthString2(rs.getInt(index++));
		customerCreditCard.setDataString1(rs.getString(index++));
		customerCreditCard.setDataString2(rs.getString(index++));
		customerCreditCard.setEncryptedString1(rs.getString(index++));
		customerCreditCard.setDeviceSerialNumber(rs.getString(index++));
		customerCreditCard.setKsn(rs.getString(index++));
		customerCreditCard.setCardExpiryMonth(rs.getInt(index++));
		customerCreditCard.setCardExpiryYear(rs.getInt(index++));
		customerCreditCard.setSystemUserID(rs.getLong(index++));
		customerCreditCard.setTimestamp(rs.getTimestamp(index));
	}
	/**
	 * @param stmt
	 * @param customerCreditCard
	 * @param sysUserID
	 * @return - customer credit card id
	 * @throws SQLException
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerCreditCard customerCreditCard, long sysUserID) throws SQLException {
		return this.createOrStore(stmt, customerCreditCard, sysUserID, true);
	}
	/**
	 * @param stmt
	 * @param customerCreditCard
	 * @param sysUserID
	 * @throws SQLException
	 */
	@Override
	public void store(PreparedStatement stmt, CustomerCreditCard customerCreditCard, long sysUserID) throws SQLException {
		this.createOrStore(stmt, customerCreditCard, sysUserID, false);
	}
	/**
	 * @param stmt
	 * @param customerCreditCard
	 * @param sysUserID
	 * @param createOperation
	 * @return - customer credit card id
	 * @throws SQLException
	 */
	private long createOrStore(
			PreparedStatement stmt,
			CustomerCreditCard customerCreditCard,
			long sysUserID,
			boolean createOperation) throws SQLException {
		// The ID is captured up front and returned as is; the key is supplied by the caller, not
		// generated.
		long id = customerCreditCard.getID();
		int rows;
		int index = 1;
		// On create the ID fills slot 1 and the other 15 values follow (16 in all). On store the
		// 15 set values come first and the ID is bound last at slot 16, matching the STORE string.
		if (createOperation) stmt.setLong(index++, customerCreditCard.getID());
		stmt.setString(index++, customerCreditCard.getToken());
		stmt.setString(index++, customerCreditCard.getMaskedCardNumber());
		stmt.setDate(index++, customerCreditCard.getTokenCreateDate());
		stmt.setDate(index++, customerCreditCard.getTokenExpiryDate());
		stmt.setInt(index++, customerCreditCard.getLengthString1());
		stmt.setInt(index++, customerCreditCard.getLengthString2());
		stmt.setString(index++, customerCreditCard.getDataString1());
		stmt.setString(index++, customerCreditCard.getDataString2());
		stmt.setString(index++, customerCreditCard.getEncryptedString1());
		stmt.setString(index++, customerCreditCard.getDeviceSerialNumber());
		stmt.setString(index++, customerCreditCard.getKsn());
		stmt.setInt(index++, customerCreditCard.getCardExpiryMonth());
		stmt.setInt(index++, customerCreditCard.getCardExpiryYear());
		stmt.setLong(index++, sysUserID);
		// The row timestamp is always the current time, not the object's timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) stmt.setLong(index, customerCreditCard.getID());
		rows = stmt.executeUpdate();
		// Zero rows on store means no record exists for this customer ID.
		if (!createOperation && rows == 0){
			throw new SQLException("", "", 1403);
		}
		else {
			return id;
		}
	}
	/**
	 * @param id - customer id of the credit card record
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") != 2) {
			// History is kept only for this gateway
			return;
		}
		CustomerCreditCard customerCreditCard = new CustomerCreditCard(id);
		try {
			// If there is no card row for this ID, there is nothing to archive and removal goes
			// ahead without history.
			this.loadInfo(customerCreditCard, false);
		} catch (NoDataFoundException e) {
			return;
		}
		CustomerCreditCardHist customercreditcardhist = new CustomerCreditCardHist();
		customercreditcardhist.setCustomerID(customerCreditCard.getID());
		customercreditcardhist.setMaskedCardNumber(customerCreditCard.getMaskedCardNumber());
		customercreditcardhist.setCardExpiryMonth(customerCreditCard.getCardExpiryMonth());
		customercreditcardhist.setCardExpiryYear(customerCreditCard.getCardExpiryYear());
		// The history row gets today as the deleted date and the session user, not the user stored
		// on the card.
		customercreditcardhist.setDeletedDate(Date.valueOf(LocalDate.now()));
		customercreditcardhist.setSystemUserID(getSession().getSysUserProfile().getID());
		pdCustomerCreditCardHist.create(customercreditcardhist);
	}
	/**
	 * Maps a property name to its DB column
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only the exact string TOKENEXPIRYDATE is accepted; any other property, including a
		// different case, throws. A null property throws a NullPointerException from equals.
		if ( property.equals("TOKENEXPIRYDATE") ) {
			return "TOKENEXPIRYDATE";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
	/**
	 * GET Customer's Payment Info for payments
	 */
	public DTOCustomerPaymentInfo getCustomerPaymentInfo(long customerID)
														throws ServerArchipelException
	{

		Connection con=Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCustomerPaymentInfo paymentInfo = null;
		try
		{
			// Each half is a left join from one table, so a customer with only a card or only an
			// ACH record still gets a row, with the other side's columns null. When both exist,
			// both halves yield the same row and UNION collapses it to one. Only the first row is
			// read.
			String sqlStatement = "select CC.TOKEN,\n" +
					"       CC.CARDEXPIRYMONTH,\n" +
					"       CC.CARDEXPIRYYEAR,\n" +
					"       CACH.ACCOUNTNUMBER,\n" +
					"       CACH.ROUTINGNUMBER\n" +
					"  from CUSTOMERCREDITCARD CC\n" +
					"  left outer join CUSTOMERACH CACH\n" +
					"    on CC.CUSTOMER_ID = CACH.CUSTOMER_ID\n" +
					" where CC.CUSTOMER_ID = ?\n" +
					"union\n" +
					"select CC.TOKEN,\n" +
					"       CC.CARDEXPIRYMONTH,\n" +
					"       CC.CARDEXPIRYYEAR,\n" +
					"       CACH.ACCOUNTNUMBER,\n" +
					"       CACH.ROUTINGNUMBER\n" +
					"  from CUSTOMERACH CACH\n" +
					"  left outer join CUSTOMERCREDITCARD CC\n" +
					"    on CC.CUSTOMER_ID = CACH.CUSTOMER_ID\n" +
					" where CACH.CUSTOMER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index, customerID);

			rs = stmt.executeQuery();
			index = 1;
			if (!rs.next())
			{
				// Neither a card nor an ACH row exists for this customer.
				return null;
			}
			paymentInfo = new DTOCustomerPaymentInfo();
			paymentInfo.setToken(rs.getString(index++));
			// getInt returns 0 for SQL NULL, so an ACH-only customer gets expiry month and year 0
			// along with a null token.
			paymentInfo.setCardExpiryMonth(rs.getInt(index++));
			paymentInfo.setCardExpiryYear(rs.getInt(index++));
			paymentInfo.setAccountNumber(rs.getString(index++));
			paymentInfo.setRoutingNumber(rs.getString(index));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if handle returns instead of throwing; the caller then sees the same
			// null as for "no data".
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return paymentInfo;
	}

	/**
	 * Updates/Creates customer Credit Card details into CUSTOMERCREDITCARD table
	 */
	public void updateOrCreateCustomerCreditCardDetails(long customerID, String token, String expiry) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		// The characters at positions 2 and 3 are the year and the rest is the month; for example,
		// "202512" gives year 25 and month 12. The parsing happens before the try, so a short or
		// non-numeric string throws a runtime exception that is not routed to
		// ExceptionHandlerServer.
		int expiryYear = Integer.parseInt(expiry.substring(2, 4));
		int expiryMonth = Integer.parseInt(expiry.substring(4, expiry.length()));

		try
		{
			// Only the token, expiry, user and timestamp are written. On insert, masked number,
			// token dates, data strings and device fields are left unset, and on update they keep
			// their old values.
			sqlStatement = "merge into CUSTOMERCREDITCARD CCC\nusing (select ? as CUST_ID from DUAL) CC\n" +
					"on (CCC.CUSTOMER_ID = CC.CUST_ID)\nwhen matched then\n" +
					"  update\n" +
					"     set CCC.TOKEN\t\t\t\t\t\t\t\t\t= ?,\n" +
					"         CCC.CARDEXPIRYMONTH \t\t\t= ?,\n" +
					"         CCC.CARDEXPIRYYEAR  \t\t\t= ?,\n" +
					"         CCC.SYSTEMUSER_ID   \t\t\t= ?,\n" +
					"         CCC.TIMESTAMP      \t\t \t\t= ?\n" +
					"when not matched then\n" +
					"  insert\n" +
					"    (CCC.CUSTOMER_ID,\n" +
					"     CCC.TOKEN,\n" +
					"     CCC.CARDEXPIRYMONTH,\n" +
					"     CCC.CARDEXPIRYYEAR,\n" +
					"     CCC.SYSTEMUSER_ID,\n" +
					"     CCC.TIMESTAMP)\n" +
					"  values\n" +
					"    (?, ?, ?, ?, ?, ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setString(idx++, token);
			stmt.setInt(idx++, expiryMonth);
			stmt.setInt(idx++, expiryYear);
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The insert branch has its own six placeholders, so every value is bound again in the
			// insert column order.
			stmt.setLong(idx++, customerID);
			stmt.setString(idx++, token);
			stmt.setInt(idx++, expiryMonth);
			stmt.setInt(idx++, expiryYear);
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
}
