/*
 * Persists the links between contracts and special charges in CONTRACTSPECIALCHARGE, and the
 * per-customer assignments of those links in CONTRACTSPECIALCHARGECUST. The constructor fills the
 * inherited SQL templates, and createOrStore binds values in the column order those templates use.
 * Read paths build each ContractSpecialCharge the same way: they take the key columns, load the
 * underlying special charge details, then overlay a price found for the contract or customer. The
 * two injected delegates supply the special charge details and the flag saying whether contract
 * customers remain for adding the charge.
 */
package obvatia.dal.contract;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 *  Contract Special Charge Persistence delegate
 *
 */
@Repository
public class PDContractSpecialCharge extends PersistenceDelegate<ContractSpecialCharge> {

	/**
	 * Deletes one link by its composite key of contract ID and special charge ID; the constructor
	 * installs it as the REMOVE template.
	 */
	private static final String SQL_DELETE = " delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? ";

	/**
	 * Fills the special charge details of a new ContractSpecialCharge in generateWithPrice before
	 * any price is applied.
	 */
	private PDSpecialCharge pdSpecialCharge;
	/**
	 * Asked, for every row a read returns, whether the contract still has customers the charge
	 * could be added to.
	 */
	private PDContractCustomer pdContractCustomer;

	/**
	 * default constructor
	 */
	public PDContractSpecialCharge() {
		// The templates must keep their placeholder order: INSERT takes four values, while UPDATE
		// takes the same four new values plus the old key in places five and six, exactly as
		// createOrStore binds them.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = SQL_DELETE;
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Appends a where clause and binds its values only when getSQLWhere returns one, so a null
	 * clause selects every link. If anything fails, the exception goes to
	 * ExceptionHandlerServer.handle, and the method returns whatever result holds, which is null
	 * when the failure happens before the list is created.
	 */
	@Override
	public ArrayList<ContractSpecialCharge> getCollection(
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractSpecialCharge> result = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if( sqlWhere != null ) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows to hold every
			// row.
			result = new ArrayList<>(rs.getFetchSize());

			while( rs.next() ) {
				int index = 1;
				// Java evaluates arguments left to right, so column 1 (CONTRACT_ID) becomes the
				// contract and column 2 (SPECIALCHARGE_ID) the charge; index then reaches 3 and 4
				// for SYSTEMUSER_ID and TIMESTAMP, matching getSQLSelectAll.
				ContractSpecialCharge contractSpecialCharge = generateWithPrice(rs.getLong(index++), rs.getLong(index++));
				contractSpecialCharge.setSystemUserID( rs.getLong(index++));
				contractSpecialCharge.setTimestamp( rs.getTimestamp(index++));
				// Runs one more query per row through pdContractCustomer, on top of the loads
				// inside generateWithPrice.
				setExistAvailableCustomers(contractSpecialCharge);
				result.add( contractSpecialCharge );
			}

		} catch( Exception e ) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Replaces each SpecialCharge of the list with a priced ContractSpecialCharge of the given contract.
	 */
	public List convertToContractSpecialCharge(List specialChargeList, long contractID) throws ServerArchipelException {

		// Replaces elements in place in the raw list, so every element must be a SpecialCharge. A
		// failing element is passed to the handler; if the handler returns, the loop moves on and
		// that element stays unchanged.
		for (int idx = 0; idx < specialChargeList.size(); idx++) {
			try {
				SpecialCharge specialCharge =  (SpecialCharge) specialChargeList.get(idx);
				ContractSpecialCharge csc = generateWithPrice(contractID, specialCharge.getID());
				csc.setSystemUserID(specialCharge.getSystemUserID());
				csc.setTimestamp(specialCharge.getTimestamp());
				// The caller's list itself is modified and returned, not a copy.
				specialChargeList.set(idx, csc);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return specialChargeList;
	}

	/**
	 * Create contract special charge.
	 *
	 * @param contractID
	 * @param specialChargeID
	 * @return
	 * @throws ServerArchipelException
	 */
	private ContractSpecialCharge generateWithPrice(long contractID, long specialChargeID) throws ServerArchipelException {
		// Sets the composite key first because loadInfo and findGeneralPrice both read it. The
		// price lookup must run after loadInfo so the contract price overrides the amounts that
		// were just loaded.
		ContractSpecialCharge contractSpecialCharge = new ContractSpecialCharge();
		contractSpecialCharge.setContractID(contractID);
		contractSpecialCharge.setID(specialChargeID);
		SpecialCharge specialCharge = contractSpecialCharge;
		pdSpecialCharge.loadInfo(specialCharge);
		findGeneralPrice(contractSpecialCharge, specialCharge);

		return contractSpecialCharge;
	}

	@Override
	public void loadInfo( PreparedStatement stmt, ContractSpecialCharge contractSpecialCharge) throws SQLException {
		// Binds the key as parameters 1 and 2, then keeps counting from 3, so it reads
		// SYSTEMUSER_ID from column 3 and TIMESTAMP from column 4 of the single-record select. The
		// caller owns stmt; only the result set is closed here.
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, contractSpecialCharge.getContractID());
			stmt.setLong(index++, contractSpecialCharge.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Raised with vendor code 1403 when no row matches the key, so callers can tell a
				// missing link from other SQL errors.
				throw new SQLException("", "", 1403);
			}
			contractSpecialCharge.setSystemUserID( rs.getLong(index++));
			contractSpecialCharge.setTimestamp	( rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void load(ContractSpecialCharge po) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// As in loadInfo, one counter serves both the binds (1, 2) and the column reads (3, 4).
		int index = 1;

		try {
			// obtaining a database connection
			conn = Transaction.getConnection();

			// create a prepared statement
			stmt = conn.prepareStatement(LOAD);

			// bind variables
			ContractSpecialCharge contractSpecialCharge = po;
			stmt.setLong(index++, contractSpecialCharge.getContractID());
			stmt.setLong(index++, contractSpecialCharge.getID());

			// retrieve data
			rs = stmt.executeQuery();

			// This throw is caught below and goes to ExceptionHandlerServer.handle, like any other
			// SQL error in this method.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			// set PO properties
			contractSpecialCharge.setSystemUserID( rs.getLong(index++));
			contractSpecialCharge.setTimestamp( rs.getTimestamp(index++));

			// load information
			SpecialCharge specialCharge = new SpecialCharge(contractSpecialCharge.getID());
			// Loads the charge separately, keyed only by its ID, and then copies its fields
			// across, so every contract link to the same charge starts from identical base values.
			genericLoadInfo(specialCharge);
			contractSpecialCharge.setCode(specialCharge.getCode());
			contractSpecialCharge.setFixedAmount(specialCharge.isFixedAmount());
			contractSpecialCharge.setFrequency(specialCharge.getFrequency());

			contractSpecialCharge.setAllDescriptions(specialCharge.getAllDescriptions());
			contractSpecialCharge.setStartDate(specialCharge.getStartDate());
			contractSpecialCharge.setNewPercentage(specialCharge.getNewPercentage());
			contractSpecialCharge.setNewAmount(specialCharge.getNewAmount());
			contractSpecialCharge.setOldAmount(specialCharge.getOldAmount());
			contractSpecialCharge.setHasMinim(specialCharge.isHasMinim());
			contractSpecialCharge.setMinimumAmount(specialCharge.getMinimumAmount());
			contractSpecialCharge.setHasMaxim(specialCharge.isHasMaxim());
			contractSpecialCharge.setMaximumAmount(specialCharge.getMaximumAmount());
			contractSpecialCharge.setEnableBillAssure(specialCharge.isEnableBillAssure());
			setExistAvailableCustomers(contractSpecialCharge);

			// Runs last so the contract's general price overrides the amounts and bounds copied
			// above.
			findGeneralPrice(contractSpecialCharge, specialCharge);
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close failures are handled in their own try, so they cannot replace an exception
			// that is already being handled.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Needs both the contract ID and the charge ID to be set before it is called.
	 */
	private void setExistAvailableCustomers(ContractSpecialCharge contractSpecialCharge)
			throws ServerArchipelException {
		contractSpecialCharge.setExistAvailableCustomers(
				pdContractCustomer.existAvailableContractCustomersForAddingSpecialCharge(contractSpecialCharge.getContractID(),contractSpecialCharge.getID() ));
	}

	/**
	 * Binds the values for an insert or an update and executes the statement.
	 *
	 * @param stmt
	 * @param contractSpecialCharge
	 * @param sysUserID
	 * @param createOperation true for an insert, false for an update
	 * @return
	 * @throws SQLException
	 */
	public long createOrStore( PreparedStatement stmt, ContractSpecialCharge contractSpecialCharge, long sysUserID, boolean createOperation) throws SQLException {
		// Insert binds places 1 to 4; update also binds the old key in 5 and 6. For contract 7 and
		// charge 3, an update binds 7, 3, user, now, 7, 3, which rewrites the key to itself. It
		// returns the charge ID, not a generated key.
		int index = 1;

		// bind variables
		stmt.setLong	( index++, contractSpecialCharge.getContractID());
		stmt.setLong	( index++, contractSpecialCharge.getID());
		stmt.setLong	( index++, sysUserID);
		// Stamps the server's current time, ignoring any timestamp already on the object.
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now()));

		if( !createOperation) {
			stmt.setLong	( index++, contractSpecialCharge.getContractID());
			// The last bind does not increment index, because nothing follows it.
			stmt.setLong	( index, contractSpecialCharge.getID());
		}
		// execute SQL and check if any record has been affected
		int rows = stmt.executeUpdate();
		// Only an update that changes no row is treated as missing; the row count of an insert is
		// not checked.
		if( !createOperation && rows == 0) {
			throw new SQLException( "", "", 1403);
		}
		return contractSpecialCharge.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ContractSpecialCharge contractSpecialCharge, long sysUserID)
			throws SQLException {
		// Delegates with createOperation true, so only parameters 1 to 4 are bound.
		return createOrStore(stmt, contractSpecialCharge, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractSpecialCharge contractSpecialCharge, long sysUserID) throws SQLException {
		// Delegates with createOperation false, so the key is bound a second time for the where
		// clause.
		createOrStore(stmt, contractSpecialCharge, sysUserID, false);
	}

	/**
	 * Store contractSpecialCharges for a contract id. Removes a ContractSpecialCharge if flag is Delete
	 * and creates one if flag is Insert.
	 *
	 * @param contractID
	 * @param specialCharges list of SpecialCharge
	 * @return List of all ContractSpecialCharge of the contract
	 * @throws ServerArchipelException
	 */
	public List storeContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
		// A null list touches no table and returns a new empty list, not the contract's current
		// links.
		if (specialCharges == null) {
			// nothing to do
			return new ArrayList<>();
		}

		try {
			for (SpecialCharge specialCharge : specialCharges) {
				// Flag 'D' removes the link together with its customer rows, flag 'I' inserts a
				// link carrying only its key, and any other flag leaves the entry untouched.
				if (specialCharge.getDbFlag() == 'D')  {
					removeContractSpecialChargeChilds( contractID, specialCharge.getID());
				}
				else if (specialCharge.getDbFlag() == 'I') {
					ContractSpecialCharge newContractSpecialCharge = new ContractSpecialCharge();
					newContractSpecialCharge.setContractID(contractID);
					newContractSpecialCharge.setID(specialCharge.getID());
					genericCreate(newContractSpecialCharge);
				}
			}
		} catch( Exception e ) {
			// The first failure ends the loop, so later entries are not applied. If the handler
			// returns, the links are still reloaded below.
			ExceptionHandlerServer.handle(e);
		}

		SelectionCriteria conditions = new SelectionCriteria();
		// The property name CONTRACT is the only one getDBColumnByProperty resolves, here to
		// csc.CONTRACT_ID.
		conditions.addConditionWithDeletePrevious("CONTRACT", 1, contractID, 9);

		List<ContractSpecialCharge> contractSpecialCharges = genericGetAll(conditions, ContractSpecialCharge.class);
		for (ContractSpecialCharge contractSpecialCharge : contractSpecialCharges) {
			// Each reloaded link runs the full load, which costs several queries per link.
			load(contractSpecialCharge);
		}

		return contractSpecialCharges;

	}

	/**
	 * Delete the child objects of Contract Special Charge.
	 *
	 * @param contractID of Contract object
	 * @param specialChargeID  of SpecialCharge object
	 * @throws ServerArchipelException
	 */
	public void removeContractSpecialChargeChilds(long contractID, long specialChargeID) throws ServerArchipelException {
		// Customer rows go first, then the link row, so no customer row is left pointing at a
		// removed link.
		removeRecords( "CONTRACTSPECIALCHARGECUST",
				new ArrayList( Arrays.asList("CONTRACT_ID" , "SPECIALCHARGE_ID")),
				new ArrayList( Arrays.asList( contractID , specialChargeID)));

		removeRecords( "CONTRACTSPECIALCHARGE",
				new ArrayList( Arrays.asList("CONTRACT_ID" , "SPECIALCHARGE_ID")),
				new ArrayList( Arrays.asList( contractID , specialChargeID)));
	}

	/**
	 * Find general contract special charge price.
	 *
	 * @param contractSpecialCharge
	 * @param specialCharge
	 * @throws ServerArchipelException
	 */
	private void findGeneralPrice(ContractSpecialCharge contractSpecialCharge, SpecialCharge specialCharge) throws ServerArchipelException {
		// Turns the contract ID into its CODE, because the general price lookup takes the code
		// rather than the ID.
		String contractCode = (String) HelperService.getObjectByCode("CONTRACT", "CODE", 1, new String[] {"CONTRACT_ID"}, new Object[] {contractSpecialCharge.getContractID()});

		GenericSpecialChargePrice price = Main.getBean(PricesPDHelper.class).getContractGeneralSpecialChargelPrice(contractCode, specialCharge, false);
		// When no price is found, the values loaded earlier stay as they are.
		if (price != null) {
			// A fixed-amount charge takes only the price. Otherwise the percentage and both bounds
			// are copied, and each has-flag is set to true when its bound differs from -999; the
			// flags are never set back to false here.
			if (contractSpecialCharge.isFixedAmount()) {
				contractSpecialCharge.setNewAmount(price.getPrice());
			} else {
				contractSpecialCharge.setNewPercentage(price.getPercentage());
				contractSpecialCharge.setMinimumAmount(price.getMinimumAmount());
				if (price.getMinimumAmount() != -999) {
					contractSpecialCharge.setHasMinim(true);
				}
				contractSpecialCharge.setMaximumAmount(price.getMaximumAmount());
				if (price.getMaximumAmount() != -999) {
					contractSpecialCharge.setHasMaxim(true);
				}
			}
		}
	}

	/**
	 * Create Contract Special Charge Customer
	 *
	 * @param contractSpecialCharge  not null
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public void createContractSpecialChargeCust(ContractSpecialCharge contractSpecialCharge, long customerID) throws ServerArchipelException {
		// Logs unique-constraint failures by default.
		createContractSpecialChargeCust(contractSpecialCharge, customerID, true);
	}

	/**
	 * Create Contract Special Charge Customer.
	 *
	 * @param contractSpecialCharge    not null
	 * @param customerID
	 * @param logUniqueConstrainedException  true if log exception is needed
	 * @throws ServerArchipelException
	 */
	public void createContractSpecialChargeCust(ContractSpecialCharge contractSpecialCharge, long customerID , boolean logUniqueConstrainedException) throws ServerArchipelException {
		// Runs two statements on the transaction's connection. It first deletes this customer's
		// row for this charge wherever the matching contract customer ended on or before today,
		// then inserts the new row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatementUpdate = null;

		// The flag applies only during this call; the finally block always restores it to true,
		// even after a failure.
		setLogUniqueConstrainedException(logUniqueConstrainedException);

		try {
			// at first delete all expired records
			sqlStatementUpdate =
					"delete from CONTRACTSPECIALCHARGECUST cscc " +
						"where exists (select 1 " +
							                    "from CONTRACTCUSTOMER cc " +
							                    "where cc.CONTRACT_ID = cscc.CONTRACT_ID " +
								                    "and cc.CUSTOMER_LINK_ID = cscc.CUSTOMER_ID " +
								                    "and cc.ENDDATE <= ? " +
							              ") " +
						          "and CUSTOMER_ID = ? " +
						          "and SPECIALCHARGE_ID = ? ";

			stmt = con.prepareStatement( sqlStatementUpdate);
			int idx = 1;
			stmt.setDate(idx++, Date.valueOf( LocalDate.now()));
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx, contractSpecialCharge.getID());
			stmt.executeUpdate();

			// Closes the delete statement before the variable is reused, because the finally block
			// closes only the statement that is current at that point.
			DbUtils.close(stmt);

			sqlStatementUpdate = "insert into CONTRACTSPECIALCHARGECUST (" +
					" CONTRACT_ID, SPECIALCHARGE_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) " +
					" values ( " + getParams(5) + ")";

			stmt = con.prepareStatement( sqlStatementUpdate);

			idx = 1;
			stmt.setLong(idx++, contractSpecialCharge.getContractID());
			stmt.setLong(idx++, contractSpecialCharge.getID());
			stmt.setLong(idx++, customerID);
			// The acting user comes from the session profile, not from the charge object.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch( SQLException e ) {
			// Every SQLException from the delete or the insert, not only duplicate-key errors,
			// goes to this handler.
			handleUniqueConstrainedExceptionLogging(e);
		} finally {
			// always reset the logging
			setLogUniqueConstrainedException(true);
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads informations about all associated contract special charges for given customer
	 *
	 * @param customerID contract customer id
	 * @return List of contract special charges
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	public List<ContractSpecialCharge> loadAllContractSpecialChargesForCustomer( long customerID) throws ServerArchipelException {
		// The description join has no language filter, so each SPECIALCHARGE_DESC row of a charge
		// yields its own list entry. Active price lists are fetched again for every row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			List<ContractSpecialCharge> contractSpecialCharges = new ArrayList<>();
			sqlStatement = "select CSC.SPECIALCHARGE_ID, " +
					       "       CSC.CONTRACT_ID, " +
					       "       C.CODE, " +
					       "       C.DESCRIPTION, " +
					       "       SC.CODE, " +
					       "       SCD.DESCRIPTION, " +
					       "       SC.FIXEDAMOUNT,  " +
					       " 			SC.NEWAMOUNT, " +
					       "       SC.OLDAMOUNT, " +
					       "       SC.NEWPERCENTAGE, " +
					       "       SC.OLDPERCENTAGE, " +
					       "       SC.MINIMUMAMOUNT, " +
					       "       SC.MAXIMUMAMOUNT, " +
					       "       SC.ENABLEBILLASSURE, " +
					       "       CSC.SYSTEMUSER_ID, " +
					       "       CSC.TIMESTAMP " +
					  "from CONTRACTSPECIALCHARGECUST CSC " +
					  "inner join SPECIALCHARGE SC " +
					     "on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID " +
					  "inner join SPECIALCHARGE_DESC SCD " +
					     "on SCD.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID " +
					  "inner join CONTRACT C " +
					     "on C.CONTRACT_ID = CSC.CONTRACT_ID " +
					  "where CSC.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			Date currentDate = Date.valueOf( LocalDate.now());

			while( rs.next()) {
				int index = 1;
				// Column 1 is SPECIALCHARGE_ID; columns 2 to 13 follow in select order and are
				// read below.
				ContractSpecialCharge specialCharge = new ContractSpecialCharge(rs.getLong(index++));

				Customer cust = new Customer(customerID);

				List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(cust, 10, currentDate, PriceListPerCustomer.class);

				specialCharge.setContractID( rs.getLong( index++));
				specialCharge.setContractCode( rs.getString( index++));
				specialCharge.setContractDesc( rs.getString( index++));
				specialCharge.setCode( rs.getString( index++));
				// The description is tagged with the session's current language, whatever language
				// the stored row has.
				specialCharge.addDescription( new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString( index++)));
				specialCharge.setFixedAmount( rs.getBoolean( index++));
				specialCharge.setNewAmount(rs.getDouble( index++));
				specialCharge.setOldAmount(rs.getDouble( index++));
				specialCharge.setNewPercentage( rs.getDouble( index++));
				specialCharge.setOldPercentage( rs.getDouble( index++));
				specialCharge.setMinimumAmount( rs.getDouble( index++));
				specialCharge.setMaximumAmount( rs.getDouble( index++));

				// A customer-specific price found from the active lists overrides the amounts read
				// from columns 8 to 13.
				GenericSpecialChargePrice price = pdPrices.findSpecialChargePrice(priceLists, specialCharge, cust, currentDate);
				if (price == null) {
					price = pdPrices.findSpecialChargePrice(priceLists, specialCharge, cust, currentDate);
				}
				if (price != null) {
					// Unlike findGeneralPrice, this branch never sets the hasMinim or hasMaxim
					// flags.
					if (specialCharge.isFixedAmount()) {
						specialCharge.setNewAmount(price.getPrice());
					} else {
						specialCharge.setNewPercentage(price.getPercentage());
						specialCharge.setMinimumAmount(price.getMinimumAmount());
						specialCharge.setMaximumAmount(price.getMaximumAmount());
					}
				}

				// Column 14 counts as true only when it equals "Y"; columns 15 and 16 follow. The
				// reads continue after the price step because the column counter is unaffected by
				// it.
				specialCharge.setEnableBillAssure( "Y".equals( rs.getString( index++)));
				specialCharge.setSystemUserID( rs.getLong( index++));
				specialCharge.setTimestamp( rs.getTimestamp( index++));
				contractSpecialCharges.add(specialCharge);
			}
			// On an SQL error the handler is called and, if it returns, an empty immutable list is
			// returned instead.
			return contractSpecialCharges;
		} catch( SQLException e ) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return Collections.emptyList();
	}

	/**
	 * Check if exists the SpecialCharge on any active contract customers.
	 *
	 * @param contractID  of Contract object
	 * @param specialChargeID  of SpecialCharge object
	 * @return true, if the SpecialCharge exists on any active contract customer
	 * @throws ServerArchipelException
	 */
	public boolean existSPChargeOnActiveContractCustomers(long contractID, long specialChargeID) throws ServerArchipelException {
		// A contract customer counts as active when STARTDATE <= today < ENDDATE. Oracle's rownum
		// = 1 keeps at most one joined row, so the count is 0 or 1, and the method returns true
		// only when it is 1.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
					"select count(*) " +
							"from CONTRACTSPECIALCHARGECUST CSCC\n" +
							"		join CUSTOMER CU\n" +
							"			on CSCC.CUSTOMER_ID = CU.CUSTOMER_ID\n" +
							"		join CUSTOMER_LINK CL\n" +
							"			on CL.CUSTOMER_ID = CU.CUSTOMER_ID\n" +
							"		join CONTRACTCUSTOMER CC\n" +
							"			on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\n" +
							"		where CC.STARTDATE <= ?\n" +
							"		and CC.ENDDATE > ?\n" +
							"		and CSCC.CONTRACT_ID = ?\n" +
							"		and CSCC.SPECIALCHARGE_ID = ?" +
							"		and rownum = 1";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			Date currentDate = Date.valueOf( LocalDate.now());

			// The same date is bound twice, once for each end of the active range.
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, specialChargeID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return rs.getInt(1) == 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

/**
 * The returned column carries the csc alias, which the select templates give the table. Any other
 * property throws IllegalArgumentException.
 */
@Override
public String getDBColumnByProperty(String property) {
	if( "CONTRACT".equals( property)) {
		return "csc.CONTRACT_ID";
	}
	throw new IllegalArgumentException( "Wrong column property" + property);
}

	/**
	 * getCollection reads these four columns by position, so their order must not change.
	 */
	private static String getSQLSelectAll() {
		return " select CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTSPECIALCHARGE csc ";
	}

	private static String getSQLSelectOneRecord() {
		// Serves as the LOAD template; both load and loadInfo bind the contract ID first.
		return " select CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTSPECIALCHARGE csc " +
				" where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? ";
	}

	/**
	 * The four columns match binds 1 to 4 in createOrStore.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTSPECIALCHARGE " +
					" (CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
					" values ( " +
				getParams(4) +
				" )";
	}

	/**
	 * The where key sits in places 5 and 6, after the four new values.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTSPECIALCHARGE " +
		" set  CONTRACT_ID = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? ";
	}

	/**
	 * Delete contract customer special charges
	 * @param contractID
	 * @param customerID
	 */
	public void removeContractCustomerSpecialCharges(long contractID, long customerID)
			throws ServerArchipelException {
		// Removes every charge assignment of the customer on this contract and leaves the
		// contract's link rows in place.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "delete from CONTRACTSPECIALCHARGECUST " +
					"                   where CONTRACT_ID = ? " +
					"                    and CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
