package obvatia.dal.contract;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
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
import obvatia.bl.ABSModules;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.util.ABSCollectionsUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.Iterator;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractCompliancyEmblemTemplateProcessing;
import obvatia.bl.contract.ContractCompliancyWearerFunctionProcessing;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerCashDelayCharge;
import obvatia.dto.DTOActiveDesc;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import java.util.stream.Collectors;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractDeliveryFrequencyCompliancy;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.dto.DTOCode;
import java.util.Collections;

/**
 * The type argument makes the inherited PDPOChild methods, and the overrides below, work on
 * ContractCustomer objects.
 */
@Repository
public class PDContractCustomer extends PDPOChild <ContractCustomer> {

	/**
	 * Supplies getCustomerMinimalInfo, which loadDetails uses to replace the id-only customer
	 * shell with a loaded customer.
	 */
	private PDCustomer pdCustomer;
	/**
	 * Loads contract info and answers isContractBranded; the branded result decides whether
	 * brand-joined SQL fragments are used when searching for customers to add products, wearer
	 * functions or emblem templates to.
	 */
	private PDContract pdContract;
	/**
	 * Returns, per customer id, whether the contract's special charges are matched;
	 * getCustomerContractCompliancyList turns that into the special-charge group flag and message.
	 */
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	/**
	 * Persists the gain/loss record after a store, and reads gain/loss columns from a shared
	 * result set in getAlInfoForActiveContractCustomersByContractID.
	 */
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	/**
	 * Answers whether the database is at least version 11.2, which selects listagg with ';' or
	 * stragg with ',' for the prep-charge price column.
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	/**
	 * Answers module checks (contract management, contract PO) and integer settings
	 * (SIMPLEINVOICEPO, BUDGETPROTECTIONGLPPERC) that change the SQL text and which columns are
	 * read.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Bulk-loads exchange charge prices by customer id for the customers flagged with
	 * CHARGEEXCHANGECHARGE in the compliancy list.
	 */
	private PDCustomerExchangeCharge pdCustomerExchangeCharge;
	/**
	 * Bulk-loads prep charge prices by customer id for the customers flagged with CHARGEPRECHARGES
	 * in the compliancy list.
	 */
	private PDCustomerPrepCharge pdCustomerPrepCharge;

	/**
	 * The insert names 14 columns with CONTRACTCUSTOMER_ID first, while the update sets 13 columns
	 * and puts CONTRACTCUSTOMER_ID last in its where clause. createOrStore relies on exactly this
	 * layout: it binds the id at position 1 when creating and at position 14 when storing. The
	 * column lists here and the bind order there therefore have to change together.
	 */
	public PDContractCustomer(){
		super("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,                               PURCHASEORDERNUMBER = ?, PURCHASEORDERVALUE = ?, EXPIRATIONDATE = ?, POSTARTDATE = ?, INSTALLDATE = ?,                             WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?                                                                                    where CONTRACTCUSTOMER_ID = ?",
				"delete from CONTRACTCUSTOMER where contractcustomer_id = ? ");
		// Loads one row by id, with the same 14 columns in the same order as the insert. A column
		// added to one statement also has to be added to the other and to the bind code.
		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL                                                                from CONTRACTCUSTOMER        where CONTRACTCUSTOMER_ID = ?";

		// Each entry lists one or more visible column indices of getDBColumnNameByIndex, followed
		// by the id column those columns depend on. For example, {10, 19, 20, "c2.customer_id"}
		// ties the master-account number and name columns to the joined master customer.
		// dynamicGetCollection reads extraColumns[0] to [8] as account manager, master account,
		// business unit, address, sales area, chain, invoice frequency, statement frequency and
		// payment terms, which is the entry order here.
		additionalColumnsByRowNum = new Object[][] {{6, "c.accountmanager_id"}, {10, 19, 20, "c2.customer_id"}, {12, 11, "bu.businessunit_id"}, {15, 13, 14, "addr.address_id"}, {23, "customer.salesarea_id"}, {26, "customer.chain_id"}, {28, "customer.invoicefrequency_id"}, {31, "cbi.statementfrequency_id"}, {36, "cbi.paymentterms_id"}};
	}

	/**
	 * Without the flag every link of the customer is returned, ended ones included.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		return loadAll(parentID, false);
	}

	/**
	 * parentID is matched against CC.CUSTOMER_LINK_ID, so the result is every contract link of one
	 * customer; with onlyShowActive, only links whose end date lies after today are kept. Each
	 * ContractCustomer also carries contract header data, contract type, price-list counts, brand,
	 * QM group, user groups and gain/loss details. If an exception occurs before the list is
	 * created, null is returned after the handler runs.
	 */
	public ArrayList loadAll(long parentID, boolean onlyShowActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// One date-only value from the server clock is bound to every date placeholder, so all
		// period checks in this query use the same day.
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			// The two correlated counts give, per row, how many price lists of the contract are
			// valid today and how many of those are also assigned to this customer through
			// PRICELISTPERCUSTOMER. Brand, QM group and gain/loss tables are outer-joined, so
			// links without them still appear and those columns read as null. The optional
			// end-date filter is appended last, which is why its placeholder is number 8.
			String sqlStmt = "select CC.CONTRACTCUSTOMER_ID, " +
					"       C.CONTRACT_ID, " +
					"       CC.CUSTOMER_LINK_ID, " +
					"       C.CODE, " +
					"       C.DESCRIPTION, " +
					"    		C.PURCHASEORDERTYPE, " +
					"       CC.STARTDATE, " +
					"       CC.ENDDATE, " +
					"       COALESCE(CUSTOMER.NAME, C.OWNER), " +
					"       COALESCE(CP.NAME, C.CONTACTPERSONNAME), " +
					"       CC.SYSTEMUSER_ID, " +
					"       CC.TIMESTAMP, " +
					"       C.SIGNDATE, " +
					"       C.STARTDATE, " +
					"       C.ENDDATE, " +
					"       C.TERMINATIONDATE, " +
					"       C.DURATION, " +
					"       C.TERMOFNOTICE, " +
					"       C.AUTEXTENSIONPERIOD, " +
					"       C.PURCHASEORDER, " +
					"       CT.CODE, " +
					"       CT.DESCRIPTION, " +
					"       (select count(CPL.CONTRACTPRICELIST_ID) " +
					"          from CONTRACTPRICELIST CPL " +
					"         where CPL.CONTRACT_ID = CC.CONTRACT_ID " +
					"           and CPL.STARTDATE <= ? " +
					"           and CPL.ENDDATE > ?), " +
					"       (select count(CPL.CONTRACTPRICELIST_ID) " +
					"          from CONTRACTPRICELIST CPL " +
					"         where CPL.CONTRACT_ID = CC.CONTRACT_ID " +
					"           and CPL.STARTDATE <= ? " +
					"           and CPL.ENDDATE > ? " +
					"           and CPL.GENERALPRICELIST_ID in " +
					"               (select PLC.GENERALPRICELIST_ID " +
					"                  from PRICELISTPERCUSTOMER PLC " +
					"                 where PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
					"                   and PLC.DATEACTIVE <= ? " +
					"                   and PLC.DATEINACTIVE > ?) " +
					"           and CC.CONTRACT_ID = C.CONTRACT_ID), " +
					"       CC.PURCHASEORDERNUMBER, " +
					"       CC.PURCHASEORDERVALUE, " +
					"       CC.EXPIRATIONDATE, " +
					"       CC.POSTARTDATE, " +
					"       C.CATEGORY, " +
					"       CC.INSTALLDATE, " +
					"       CC.WEARERQTYCONTROL, " +
					"       CC.CPLQTYCONTROL, " +
					"       CB.CODE, " +
					"       CB.DESCRIPTION, " +
					"       CQ.CODE, " +
					"       CQ.DESCRIPTION, " +
					"      CCGL.CONTRACTCUSTOMER_ID " +
					"  from CONTRACT C " +
					"  left outer join CUSTOMER " +
					"    on C.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " +
					"  left outer join CONTACTPERSON CP " +
					"    on C.CONTACTPERSON_ID = CP.CONTACTPERSON_ID, " +
					"  CONTRACTCUSTOMER CC " +
					"  left outer join CONTRACTCUSTOMERBRAND CCB " +
					"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
					"  left outer join CONTRACTBRAND CB " +
					"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
					"   left outer join CONTRACTCUSTOMERQMGROUP CCQ " +
					"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
					"  left outer join CONTRACTQMGROUP CQ " +
					"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID " +
					" left outer join CONTRACTCUSTOMERGAINLOSS CCGL " +
					"    on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID, " +
					"    CONTRACTTYPE CT " +
					" where C.CONTRACT_ID = CC.CONTRACT_ID " +
					"   and C.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID " +
					"   and CC.CUSTOMER_LINK_ID = ? " + (onlyShowActive ? " and CC.ENDDATE > ? " : "");

			// Placeholders follow the order of the question marks in the text. Positions 1 and 2
			// feed the first price-list count, and positions 3 to 6 feed the second count
			// (price-list period, then the customer's price-list period). Position 7 takes the
			// customer id and position 8 the optional active filter.
			stmt = con.prepareStatement(sqlStmt);
			stmt.setDate(1, currentDate);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			stmt.setDate(4, currentDate);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			stmt.setLong(7, parentID);
			if (onlyShowActive) {
				stmt.setDate(8, currentDate);
			}

			rs = stmt.executeQuery();

			al = new ArrayList();
			ContractCustomer contractCustomer = null;
			while (rs.next()) {
				// The id is read from column 1 directly and the running index is moved past it to
				// 2, so the reads below start at the contract id.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);

				long id1 = rs.getLong(index++);
				contractCustomer.setContractID(id1);

				contractCustomer.setCustomerID(rs.getLong(index++));
				// Only an id-holding Customer is attached here; names and details are not loaded
				// by this method.
				contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));

				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setPurchaseOrderType(rs.getInt(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				contractCustomer.setOwner(rs.getString(index++));
				// wasNull refers to the owner column just read. When the owner was SQL NULL, the
				// contact-person column is skipped. In both branches the index advances by one, so
				// the system user id is read from the right column.
				if (!rs.wasNull()) {
					contractCustomer.setContactPersonName(rs.getString(index++));
				} else {
					index++;
				}
				long sysUser_ID = rs.getLong(index++);
				contractCustomer.setSystemUserID(sysUser_ID);
				contractCustomer.setTimestamp(rs.getTimestamp(index++));
				contractCustomer.setSignDate(rs.getDate(index++));
				contractCustomer.setStartDate(rs.getDate(index++));
				contractCustomer.setEndDate(rs.getDate(index++));
				contractCustomer.setTerminationDate(rs.getDate(index++));
				contractCustomer.setDuration(rs.getShort(index++));
				contractCustomer.setTermOfNotice(rs.getShort(index++));
				contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
				contractCustomer.setPurchaseOrder(rs.getString(index++));
				contractCustomer.setContractType(new ContractType(id1));
				contractCustomer.getContractType().setCode(rs.getString(index++));
				contractCustomer.getContractType().setDescription(rs.getString(index++));

				// These two columns are the correlated counts from the select list: price lists
				// valid today for the contract, then those also assigned to the customer.
				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				// The purchase-order value is read with getInt, so a SQL NULL reads as 0.
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				// Only the exact string "Y" turns a flag on; "N", null or any other value reads as
				// false, matching how createOrStore writes "Y" or "N".
				contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));

				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));

				// User groups are fetched with a separate genericLoadAll call for each row, keyed
				// by the contract id, so a customer with many links causes one extra query per
				// link.
				contractCustomer.setContractUserGroup(genericLoadAll(contractCustomer.getContractID(), ContractUserGroup.class));

				// load gain/loss details
				long idx = rs.getLong(index++);
				// A non-null CCGL.CONTRACTCUSTOMER_ID means the outer join found a gain/loss row.
				// Only then is a ContractCustomerGainLoss created with that id and filled by
				// genericLoad.
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
				al.add(contractCustomer);
			}
		} catch (Exception e) {
			// Any SQL or loading failure goes to the handler. The list returned afterwards holds
			// the rows read before the failure, or is null when the failure came before the list
			// was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement; the connection from Transaction.getConnection
			// is not closed here.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing ContractCustomer from its own id. setDataIntoContractCustomer consumes the
	 * first 17 columns starting at index 1 and returns 18, which is where the gain/loss id column
	 * sits. The object passed in is changed in place and nothing is returned.
	 */
	@Override
	public void loadInfo(ContractCustomer po) throws ServerArchipelException {

		ContractCustomer contractCustomer = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			String sqlStatement = "select CC.CONTRACT_ID, " +
					"       CC.CUSTOMER_LINK_ID, " +
					"       CC.STARTDATE, " +
					"       CC.ENDDATE, " +
					"       CC.SYSTEMUSER_ID, " +
					"       CC.TIMESTAMP, " +
					"       CC.PURCHASEORDERNUMBER, " +
					"       CC.PURCHASEORDERVALUE, " +
					"       CC.EXPIRATIONDATE, " +
					"       CC.POSTARTDATE, " +
					"       CB.CODE, " +
					"       CB.DESCRIPTION, " +
					"       CQ.CODE, " +
					"       CQ.DESCRIPTION, " +
					"       CC.INSTALLDATE, " +
					"       CC.WEARERQTYCONTROL, " +
					"       CC.CPLQTYCONTROL, " +
					"      CCGL.CONTRACTCUSTOMER_ID " +
					"  from CONTRACTCUSTOMER CC " +
					"  left outer join CONTRACTCUSTOMERBRAND CCB " +
					"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
					"  left outer join CONTRACTBRAND CB " +
					"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
					"  left outer join CONTRACTCUSTOMERQMGROUP CCQ " +
					"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
					"  left outer join CONTRACTQMGROUP CQ " +
					"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID " +
					"  left outer join CONTRACTCUSTOMERGAINLOSS CCGL " +
					"    on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
					" where CC.CONTRACTCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractCustomer.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				index = setDataIntoContractCustomer(contractCustomer, rs, index);
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
			} else {
				// A missing row raises an SQLException with vendor code 1403 and empty message and
				// state. It is caught just below and passed to the handler like any other failure.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing has its own try, so a failure while closing is also handled instead of
			// escaping from the finally block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Reads 17 columns starting at index, in this order: contract id, customer id, start and end
	 * date, system user, timestamp, PO number, PO value, expiration date, PO start date, brand
	 * code and description, QM code and description, install date and the two quantity-control
	 * flags. It returns the index of the next unread column. loadInfo calls it with 1 and gets 18;
	 * getAlInfoForActiveContractCustomersByContractID calls it with 4 and gets 21. Both select
	 * lists must keep this column order.
	 */
	private int setDataIntoContractCustomer(ContractCustomer contractCustomer, ResultSet rs, int index) throws SQLException {
		long id2 = rs.getLong(index++);
		contractCustomer.setContractID(id2);
		// Both the contract id and an id-only Contract are set, so loadDetails can later load the
		// contract through getContract.
		contractCustomer.setContract(new Contract(id2));

		contractCustomer.setCustomerID(rs.getLong(index++));
		contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));

		contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
		contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
		contractCustomer.setSystemUserID(rs.getLong(index++));
		contractCustomer.setTimestamp(rs.getTimestamp(index++));
		contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
		contractCustomer.setPOValue(rs.getInt(index++));
		contractCustomer.setExpirationDate(rs.getDate(index++));
		contractCustomer.setPOStartDate(rs.getDate(index++));
		contractCustomer.setBrandCode(rs.getString(index++));
		contractCustomer.setBrandDescription(rs.getString(index++));
		contractCustomer.setQmCode(rs.getString(index++));
		contractCustomer.setQmDescription(rs.getString(index++));
		contractCustomer.setInstallDate(rs.getDate(index++));
		contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
		contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
		return index;
	}

	/**
	 * Completes an object after loading. The customer shell is swapped for
	 * pdCustomer.getCustomerMinimalInfo, and the contract, when set, is loaded with genericLoad. A
	 * null argument, or a null customer or contract, is skipped without error.
	 */
	@Override
	public void loadDetails(ContractCustomer po) throws ServerArchipelException {

		ContractCustomer con = po;
		if (con != null && con.getCustomer() != null) {
			con.setCustomer(pdCustomer.getCustomerMinimalInfo(con.getCustomer().getID()));
		}
		if (con != null && con.getContract() != null)
			genericLoad(con.getContract());
	}

	/**
	 * Shared by create and store, which pass in the CREATE or STORE statement built from the
	 * constructor strings. When creating, a new id is drawn, stored on the object and bound at
	 * position 1, so the 13 data values land at positions 2 to 14. When storing, the same 13
	 * values go to positions 1 to 13 and the id goes to 14 for the where clause. Returns the new
	 * id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer) po;
		if (createOperation) {
			try {
				// The next id comes from getTableNextID for CONTRACTCUSTOMER. A failure there is
				// rethrown as an SQLException carrying the localized msgFail_to_get_nextID text
				// and the original cause.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception e) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), e);
			}

			// The id is written back to the object before the insert runs, so the object holds it
			// even if executeUpdate fails afterwards.
			contractCustomer.setID(id);
			stmt.setLong(index++, contractCustomer.getID());
		}
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		// The system user comes from the caller and the timestamp from the server clock, not from
		// the object, so each create or store records who saved the row and when.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		// Booleans are stored as "Y" or "N", the values the loaders compare against.
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// For a store, zero updated rows means no row had that id. This is reported as an
		// SQLException with vendor code 1403, the same code loadInfo uses for a missing row. The
		// row count of a create is not checked here.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;

	}

	/**
	 * Delegates with createOperation true, so the id binding and the returned id come from
	 * createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);

	}

	/**
	 * The parent id is ignored; storing needs only the object's own id, which createOrStore binds
	 * in the where clause.
	 */
	@Override
	@Deprecated
	protected void store(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws Exception {
		store(stmt, po, sysUserID);
	}

	/**
	 * Delegates with createOperation false and drops the 0 that createOrStore returns.
	 */
	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Standalone insert that prepares CREATE itself on the transaction connection and binds the
	 * same 14 values as createOrStore. The result is -1 if a failure happens before the id lookup
	 * starts, and 0 if the lookup itself fails. Once an id is assigned, that id is returned, even
	 * when the insert that follows fails and is handled.
	 */
	@Override
	public long create(ContractCustomer po) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0L;
		long id = -1L;
		try {
			conn = Transaction.getConnection();
			// The system user id is fetched before the statement is prepared; if that fails, id is
			// still -1 when the method returns.
			sysUserID = getSysUserID();
			stmt = conn.prepareStatement(CREATE);
			ContractCustomer contractCustomer = po;

			// Resetting id to 0 marks that the id lookup has begun, so a failed lookup returns 0
			// rather than -1.
			id = 0L;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception e) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), e);
			}

			stmt.setLong(1, id);
			contractCustomer.setID(id);
			int index = 2;
			stmt.setLong(index++, contractCustomer.getContractID());
			stmt.setLong(index++, contractCustomer.getCustomerID());
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
			stmt.setInt(index++, contractCustomer.getPOValue());
			stmt.setDate(index++, contractCustomer.getExpirationDate());
			stmt.setDate(index++, contractCustomer.getPOStartDate());
			stmt.setDate(index++, contractCustomer.getInstallDate());
			stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
			stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
			// execute is used and its result is ignored; the insert's row count is not checked.
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed; this method opens no result set.
			DbUtils.close(stmt);
		}
		return id;
	}

	/**
	 * Hook override that saves the attached gain/loss record after the contract customer row.
	 */
	@Override
	protected void actionsAfterStore(ContractCustomer po) throws ServerArchipelException {
		storeContractCustomerGainLoss(po);
	}

	/**
	 * Does nothing when no gain/loss object is attached; otherwise
	 * pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss receives it.
	 */
	private void storeContractCustomerGainLoss(ContractCustomer contractCustomer) throws ServerArchipelException {

		if (contractCustomer.getContractCustomerGainLoss() != null)
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
	}

	/**
	 * The base query from getSQLSelectAll already ends with a where condition (the contract type
	 * join), so criteria text is appended with AND. Variables are bound only when there is
	 * criteria text, because otherwise the SQL has no placeholders. Only SQLException is caught
	 * here; after a handled failure the returned list may be null.
	 */
	@Override

	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();

			al = getArrayFromRS(rs);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
  
	/**
	 * Turns rows shaped by getSQLSelectAll into ContractCustomer objects, using a running index
	 * over 46 columns. When an optional part is absent, a fixed number of columns is skipped so
	 * every later read still hits its own column. After all rows are read, user groups are loaded
	 * in one call for the collected contract ids instead of once per row.
	 */
	private ArrayList<ContractCustomer> getArrayFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
        
	    long id;
	    // The driver's fetch size is used only as the initial list capacity; it does not limit how
	    // many rows are read.
	    ArrayList<ContractCustomer> al = new ArrayList<ContractCustomer>(rs.getFetchSize());
	    // A set, so each contract id is sent once to the bulk user-group load even when several
	    // links share a contract.
	    Set<Long> contractIds = new HashSet<Long>();
        while (rs.next()){
            int index = 1;
            ContractCustomer contractCustomer = new ContractCustomer(rs.getLong(index++));
            final long contractID  = rs.getLong(index++);
            contractCustomer.setContractID(contractID);
            contractIds.add(contractID);
            contractCustomer.setContract(new Contract(contractID));
            final long custID = rs.getLong(index++);
            contractCustomer.setCustomerID(custID );
            contractCustomer.setCustomer(new Customer(custID));
            contractCustomer.setCode(rs.getString(index++));
            contractCustomer.setDescription(rs.getString(index++));
            contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            contractCustomer.setOwner(rs.getString(index++));
            // As in loadAll, wasNull refers to the owner column (column 8). When the owner was
            // null, the contact-person column 9 is skipped, so the index still reaches the system
            // user id in column 10.
            if  (!rs.wasNull()){
                contractCustomer.setContactPersonName(rs.getString(index++));
            }else{
               ++index;
            }
            final long sysUser_ID = rs.getLong(index++);
            contractCustomer.setSystemUserID(sysUser_ID);
            contractCustomer.setTimestamp(rs.getTimestamp(index++));
            contractCustomer.setSignDate(rs.getDate(index++));
            contractCustomer.setStartDate(rs.getDate(index++));
            contractCustomer.setEndDate(rs.getDate(index++));
            contractCustomer.setTerminationDate(rs.getDate(index++));
            contractCustomer.setDuration(rs.getShort(index++));
            contractCustomer.setTermOfNotice(rs.getShort(index++));
            contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
            contractCustomer.setPurchaseOrder(rs.getString(index++));
            contractCustomer.setContractType(new ContractType(contractID));
            contractCustomer.getContractType().setCode(rs.getString(index++));
            contractCustomer.getContractType().setDescription(rs.getString(index++));
            // The skip counts in the else branches here and below (2, 3 and 6) equal the number of
            // columns the matching if branches read, which keeps the index aligned with the select
            // list either way.
            if (contractCustomer.getCustomer()!= null) {
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));
            } else {
                index+= 2;
            }
            // The account manager id in column 24 is read without advancing the index. When the id
            // is present, the index moves past it and the name in column 25 is read. When it is
            // null, both columns are skipped at once, so the next read is column 26 in both cases.
            id = rs.getLong(index);
            if(!rs.wasNull()) {
                contractCustomer.setAccountManager(new Employee(id));
                ++index;
                contractCustomer.getAccountManager().setName(rs.getString(index++));
            } else {
                contractCustomer.setAccountManager(null);
                index +=2;
            }
            
            if (contractCustomer.getCustomer()!= null) {
                //customer master account info
                contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
                contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                // Column 28, customer.masteraccount_id, is passed over; the master account is
                // identified by the customer number of the joined c2 row instead.
                ++index;
            } else {
                index += 3;
            }
            
            if (contractCustomer.getCustomer()!= null) {
                final long masterNumber = rs.getLong(index++);
                // A MasterAccount is attached only when the joined master customer number is not
                // null and the customer's use-master-account value is not 1. For example, a
                // customer with value 1 gets no master account even when a number is present.
                if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1) {
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
                    contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
                }
                // Business unit and visit address objects are created whether or not the outer
                // joins matched, so callers see objects with null fields rather than null
                // references.
                contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
                contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                contractCustomer.getCustomer().setVisitAddress(new Address());
                contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            } else {
                index += 6;
            }
            
            contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            contractCustomer.setPOValue(rs.getInt(index++));
            contractCustomer.setExpirationDate(rs.getDate(index++));
            contractCustomer.setPOStartDate(rs.getDate(index++));
            contractCustomer.setInstallDate(rs.getDate(index++));
            contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            // The gain/loss id is the last column, 46, so it is read without advancing the index.
            long idx = rs.getLong(index);
            if (!rs.wasNull()) {
            	contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
            	genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
            }
            al.add(contractCustomer);
        }
        // A single PDContractUserGroup.loadAllByContractIds call returns user groups in a map.
        // Each link then gets the list stored under its own id, or a new empty list when there is
        // no entry.
        if (!ABSCollectionsUtils.isEmpty(contractIds)) {
        	final Map<Long, List<ContractUserGroup>> contractUserGroupsByContractIds = PDContractUserGroup.loadAllByContractIds(contractIds);
        	al.stream().forEach(cc -> cc.setContractUserGroup(contractUserGroupsByContractIds.getOrDefault(cc.getID(), new ArrayList<ContractUserGroup>())));
        }
        
        return al;
    }

	/**
	 * Builds a column-selectable list for a dynamic grid. The from/where body, the 13 fixed
	 * columns and the key column go to persistenceDelegateHelper.prepareDynamicSql. Rows are read
	 * back in a fixed order: the fixed columns, then the extra id columns whose extraColumns flag
	 * is set, then each visible column whose columns flag is set, in ascending index of
	 * getDBColumnNameByIndex. For a count request the list holds a single Long.
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;

		try {
		    // The body starts at from so that the select list can be generated around it.
		    // customerbillinginfo is outer-joined, contracttype is joined through the where
		    // clause, and any criteria text is appended with AND.
		    String sqlStatement =   " from contract c   " +
		            				"join contractcustomer cc     " +
		            				"on c.contract_id = cc.contract_id   " +
		            				"left outer join customer     " + 
		            				"on cc.customer_link_id = customer.customer_id   " +
		            				"left outer join employee em     " +
		            				"on c.accountmanager_id = em.employee_id   " +
		            				"left outer join customer c2     " +
		            				"on customer.masteraccount_id = c2.customer_id   " +
		            				"left outer join businessunit bu     " + 
		            				"on customer.defaultbusinessunit_id = bu.businessunit_id   " +
		            				"left outer join address addr     " + 
		            				"on customer.visitaddress_id = addr.address_id " +
		            				"\t left outer join customerbillinginfo cbi     " +
		            				"on cbi.customer_id = customer.customer_id, contracttype ct  " + 
		            				"where c.contracttype_id = ct.contracttype_id ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			// The number of possible columns is the number of public fields declared on
			// IContractInUseByColumns, so adding a field there widens the flag array.
			int nrCols = IContractInUseByColumns.class.getFields().length;
			boolean[] columns = getVisibleColumns(sc, nrCols);
	        boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// These 13 columns are read first for every row, in exactly this order;
			// cbi.customer_id doubles as the billing-info id. Changing the list means changing the
			// reads at the top of the row loop.
			String fixedColumns = "cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
                    " cc.expirationdate, cc.installdate," +
                    "c.contract_id, c.code, c.description, cc.customer_link_id, "+
                    "            cbi.customer_id, customer.customernumber, customer.name";			

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id", this);

			stmt = con.prepareStatement(sqlToExecute);
			// When the criteria ask for a count, the first row's first column is returned alone as
			// a Long. If the count query returns no row, the loop below finds none and an empty
			// list is returned.
			boolean isCount = isCountSelect(sc);

            int index = 1;
            
            // Criteria values are bound from position 1, then doBindRowLoadVariables binds its own
            // values. The local index is advanced by the number of conditions used, but it is
            // reset to 1 before its next use in the row loop.
            if(sqlWhere != null){
                doBindVariables(index, stmt,sc);
                index = index + sc.getNoOfConditionsUsedToBindVariables();
            }

            doBindRowLoadVariables(stmt,sc);
           

			rs = stmt.executeQuery();
			al = new ArrayList();
			if (isCount && rs.next()) {
			    al.add(Long.valueOf(rs.getLong((1))));
			    return al;
			}
			ContractCustomer contractCustomer = null;
			while(rs.next()){
			    index = 1;
			    // Column 1 is the contract customer id. The PO fields follow with postartdate
			    // before expirationdate, as in the fixed column list.
			    contractCustomer = new ContractCustomer(rs.getLong(index++));
            	contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            	contractCustomer.setPOValue(rs.getInt(index++));
            	contractCustomer.setPOStartDate(rs.getDate(index++));
            	contractCustomer.setExpirationDate(rs.getDate(index++));
            	contractCustomer.setInstallDate(rs.getDate(index++));
            	
            	long id = rs.getLong(index++);
            	contractCustomer.setContractID(id);
            	contractCustomer.setContract(new Contract(id));
            	contractCustomer.setCode(rs.getString(index++));
            	contractCustomer.setDescription(rs.getString(index++));
            	
            	id = rs.getLong(index++);
            	contractCustomer.setCustomerID(id);
            	contractCustomer.setCustomer(new Customer(id));
            	// cbi.customer_id is not null only when the customer has a CUSTOMERBILLINGINFO
            	// row, and that id becomes the billing-info id. A null leaves billing info null,
            	// which decides below whether statement frequency, payment terms and several
            	// billing columns can be filled.
            	id = rs.getLong(index++);
            	if (!rs.wasNull()) {
            	    contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
            	} else {
            	    contractCustomer.getCustomer().setCustomerBillingInfo(null);
            	}
            	contractCustomer.getCustomer().setNumber(rs.getLong(index++));
            	contractCustomer.getCustomer().setName(rs.getString(index++));
            	
            	
            	//additional info for filtering but not displayed
            	if (extraColumns[0]) {
	            	// The account manager id is read only when its extra column was requested. A
	            	// null id clears the account manager, which makes the visible name column
	            	// below be skipped.
	            	id = rs.getLong(index++);
	            	if(!rs.wasNull()) {
	            	    contractCustomer.setAccountManager(new Employee(id));
	            	} else {
	            	    contractCustomer.setAccountManager(null);
	            	}
            	}
            	if (extraColumns[1]) {
	        		// The master account is built from c2.customer_id, the id that columns 10, 19
	        		// and 20 depend on, so those columns can fill its number and name later.
	        		contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
            	}
            	if (extraColumns[2]) {
	        		contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
            	}
            	if (extraColumns[3]) {
	        		contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
            	}
            	if (extraColumns[4]) {
	        		contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
            	}
            	if (extraColumns[5]) {
	        		contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
            	}
            	if (extraColumns[6]) {
	        		contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            	}
            	if (extraColumns[7]) {
            	    // With no billing info there is nothing to attach the statement frequency to,
            	    // so the column is skipped by advancing the index; payment terms below are
            	    // handled the same way.
            	    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
            	        contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
            	    } else {
            	        index++;
            	    }
            	}
            	if (extraColumns[8]) {
            	    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
            	        contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
            	    } else {
            	        index++;
            	    }
            	}
            	
            	//rest of the columns
            	if (columns[4]) {
            	    // Visible columns follow, each consuming one result column when its flag is
            	    // set. Indices 4 and 5 are the link's own start and end dates, cc.startdate
            	    // and cc.enddate.
            	    contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            	}
            	if (columns[5]) {
            	    contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            	}
            	if (columns[6]) {
            	    // The name needs the Employee created from extra column 0; without it the name
            	    // column is skipped so the next flagged column is read correctly.
            	    if(contractCustomer.getAccountManager() != null) {
                	    contractCustomer.getAccountManager().setName(rs.getString(index++));
            	    } else {
            	        index++;
            	    }
            	}
            	if (columns[7]) {
            	    contractCustomer.setSystemUserID(rs.getLong(index++));
            	}
            	if (columns[8]) {
            	    contractCustomer.setTimestamp(rs.getTimestamp(index++));
            	}
            	if (columns[9]) {
            	    contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
            	}
            	if (columns[10]) {
            	    // Columns 10 and 19 both map to c2.customernumber, so either flag writes the
            	    // same master account number. Both rely on the MasterAccount created from
            	    // extra column 1.
            	    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
            	}
            	if (columns[11]) {
            	    contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
            	}
            	if (columns[12]) {
            	    contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
            	}
            	if (columns[13]) {
            	    contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
            	}
            	if (columns[14]) {
            	    contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
            	}
            	if (columns[15]) {
            	    contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            	}
            	if (columns[19]) {
            	    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
            	}
            	if (columns[20]) {
            	    contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
            	}
            	if (columns[21]) {
            	    contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
            	}
            	if (columns[22]) {
            	    contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
            	}
            	if (columns[23]) {
            	    contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
            	}
            	if (columns[24]) {
            	    contractCustomer.getCustomer().setSicCode(rs.getString(index++));
            	}
            	if (columns[25]) {
            	    contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
            	}
            	if (columns[26]) {
            	    contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
            	}
            	
            	// Columns 27 to 42 are read only when the contract management module is present.
            	if (hasContractManagement()) {
					if (columns[27]) {
						Double price = 0.0;
						// Column 27 holds all current prep-charge prices of the customer joined
						// into one string, and only the first price is kept. The separator follows
						// the database version: ';' for listagg and ',' for stragg, as built in
						// getDBColumnNameByIndex. For example, "12.5;10" gives 12.5, a string
						// without a separator is parsed whole, and a null or blank string leaves
						// 0.0.
						String prices = rs.getString(index++);
	            	    if (prices != null && !"".equals(prices.trim())) {
	            	        int idx = -1;
	            	        // With listagg the prices are ordered by start date descending, so the
	            	        // first one belongs to the most recently started prep charge.
	            	        if(isOracle112Compatible()) {
	            	            idx = prices.indexOf(';');
	            	        } else {
	            	            idx = prices.indexOf(',');
	            	        }
	            	        if (idx > 0) {
	            	            price = Double.valueOf(prices.substring(0, idx));
	            	        } else {
	            	            price = Double.valueOf(prices);
	            	        }
	            	    } 
	            	    // The customer's prep-charge list is replaced by a one-element list
	            	    // carrying that first price, even when the price stayed 0.0.
	            	    contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
	            	    CustomerPrepCharge customerPrepCharge = new CustomerPrepCharge();
	            	    customerPrepCharge.setPrice(price);
                	    contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
					}
					if (columns[28]) {
						contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					}
					if (columns[29]) {
						contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
					}
					if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
						if (columns[30]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
						}
						if (columns[31]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
						}
						if (columns[32]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
						}
						if (columns[33]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
						}
					}
					if (columns[34]) {
					    // Columns 34 and 35 are the billing comments of type 1 and type 2 from
					    // getDBColumnNameByIndex. Each gets a new CustomerBillingComment keyed by
					    // the customer id, with only the description filled.
					    contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
					}
					if (columns[35]) {
						contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
					}
					if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
						if (columns[36]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
						}
						if (columns[37]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
						}
						if (columns[38]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
						}
						if (columns[39]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
						}
					}
					if (columns[41]) {
                        contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
                    }
                    if (columns[42]) {
                        contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                    }
            	}
            	al.add(contractCustomer);
			}
		}catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs,stmt);
		}
		return al;
	}

	/**
	 * Maps a visible column index to the SQL expression that produces it in dynamicGetCollection.
	 * Indices without a case, such as 1 to 3, 16 to 18, 40 and 43, return an empty string. Several
	 * entries are scalar subselects, so one value per row comes back without adding joins.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) {
		final String columnName;
		
		switch (index) {
			case 4:
		            columnName = "cc.startdate";
		            break;
			case 5:
		            columnName = "cc.enddate";
		            break;
		        case 6:
		            columnName = "em.name";
		            break;
		        case 7:
		            columnName = "cc.systemuser_id";
		            break;
		        case 8:
		            columnName = "cc.timestamp";
		            break;
		        case 9:
		            columnName = "customer.masteraccount"; // ToChange
		            break;
		        case 10:
		            // Both 10 and 19 give the master customer's number; c2 is the customer joined
		            // through customer.masteraccount_id.
		            columnName = "c2.customernumber";
		            break;
		        case 11:
		            columnName = "bu.description";
		            break;
		        case 12:
		            columnName = "bu.code";
		            break;
		        case 13:
		            columnName = "addr.street";
		            break;
		        case 14:
		            columnName = "addr.Zipcode";
		            break;
		        case 15:
		            columnName = "addr.City";
		            break;
		        case 19:
		            columnName = "c2.customernumber";
		            break;
		        case 20:
		            columnName = "c2.name";
		            break;
		        case 21:
		            columnName = "customer.dateactive";
		            break;
		        case 22:
		            columnName = "customer.dateinactive";
		            break;
		       case 23:
		            // Sales area and chain codes come from subselects; additionalColumnsByRowNum
		            // ties columns 23 and 26 to the salesarea_id and chain_id those subselects
		            // use.
		            columnName = "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
		            break;
		        case 24:
		            columnName = "customer.siccode";
		            break;
		        case 25:
		            columnName = "customer.legacycustomernumber";
		            break;
		        case 26:
		            columnName = "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
		            break;
				case 27:
		        	// Joins into one string the prices of the customer's prep charges that have
		        	// started by SYSDATE. It uses listagg with ';', ordered by start date
		        	// descending, when isOracle112Compatible is true, and stragg otherwise. The
		        	// separator must match the one dynamicGetCollection splits on.
		        	columnName = "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
		        	break;
				case 28:
		        	columnName = "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
		        	break;	
				case 29:
		        	columnName = "customer.minimuminvoiceamount";
		        	break;
				case 30:
		        	columnName = "cbi.sendstatement";
		        	break;
				case 31:
		        	columnName = "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
		        	break;
				case 32:
		        	columnName = "cbi.attachinvoicecopies";
		        	break;
				case 33:
		        	columnName = "cbi.statementpercustomer";
		        	break;
				case 34:
					// Type 1 and type 2 select the two billing comments, which are read into the
					// invoice comment and the statement comment respectively.
					columnName = "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
					break;
				case 35:
					columnName = "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
					break;
				case 36:
		        	columnName = "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
		        	break;
				case 37:
		        	columnName = "cbi.financechargedays";
		        	break;
				case 38:
		        	columnName = "cbi.financechargeputon";
		        	break;
				case 39:
		        	columnName = "cbi.sendstatementbyemail";
		        	break;
				case 41:
                    columnName = "customer.garmentinsurance";
                    break;
				case 42:
                    columnName = "customer.customgarmentcharge";
                    break;
			    case 44:
			        columnName = "cc.installdate";
			        break;
                default:
                    columnName = "";
		}
		return columnName;
	}

    /**
     * True when the CONTRACTMANAGEMENT module is active; only then does dynamicGetCollection read
     * columns 27 to 42.
     */
    public boolean hasContractManagement() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
    }

    /**
     * True when the CONTRACTPO module is active; getActiveContractCustomer then uses the query
     * that also joins contract purchase orders.
     */
    public boolean hasContractPO() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
    }
    
    /**
     * True when the database version is 11.2 or later, the condition for using listagg in column
     * 27.
     */
    protected boolean isOracle112Compatible() {
        return serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11, 2);
    }

/**
 * Finds the customer's contract link valid at dateActive, taking the one with the latest start
 * date. If none is valid, it falls back to the most recently started link that ended by that date
 * on a contract with an automatic extension period. The contract is loaded to copy its start, end
 * and code. The purchase order becomes "Multiple" when a second candidate row exists; otherwise it
 * is the link's PO number or the contract's. Returns null when nothing matches or on failure.
 */
public ContractCustomer getActiveContractCustomer(long customerID, Date dateActive) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractCustomer cc = null;
    String ccPurchaseOrderNumber = null;
    Contract c = null;
    try
    {
        String sqlStatement;
        // Without the CONTRACTPO module the simpler query is used. With it, the PO number can come
        // from contract purchase orders and only CATEGORY 3 contracts qualify.
        if (!hasContractPO())
            sqlStatement = getSqlStatementNoModule();
        else
            sqlStatement = getSqlStatementForContractPOModule();

        
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        // In the simpler query, positions 2 and 3 are the link's start and end checks. In the
        // CONTRACTPO query they are the CONTRACTPOCUSTOMER period checks, and positions 4 and 5
        // are the link's start and end. All of them are bound to dateActive.
        stmt.setDate(2, dateActive);
        stmt.setDate(3, dateActive);
        if (hasContractPO())
        {
            //extra date parameters for the contract PO customer period
            stmt.setDate(4, dateActive);
            stmt.setDate(5, dateActive);
        }
        
        rs = stmt.executeQuery();
        // Rows come ordered by start date descending, so the first row is the most recently
        // started valid link.
        if ((rs.next()))
        {
            int index = 1;
            cc = new ContractCustomer(rs.getLong(index++));
            long id = rs.getLong(index++);
            cc.setContractID(id);
            c = new Contract(id);
            // genericLoadInfo fills the Contract from its id. The start and end date, code and PO
            // type on the result are copied from the contract, not from the link row.
            genericLoadInfo(c);
            ccPurchaseOrderNumber = rs.getString(index++);
            cc.setExpirationDate(rs.getDate(index++));
            cc.setStartDate(c.getStartDate());
            cc.setEndDate(c.getEndDate());
            cc.setCode(c.getCode());
            cc.setPurchaseOrderType(c.getPurchaseOrderType());
            // Sales employee and account manager arrive as id and name pairs. A null sales
            // employee id skips its name column so the account manager id is read from the right
            // position. A null account manager needs no skip because its name is the last column.
            id = rs.getLong(index++);
            if (!rs.wasNull())
            {
                cc.setSalesEmployee(new Employee(id));
                cc.getSalesEmployee().setName(rs.getString(index++));
            }
            else
            {
                cc.setSalesEmployee(null);
                index++;    //skip the name column
            }
            id = rs.getLong(index++);
            if (!rs.wasNull())
            {
                cc.setAccountManager(new Employee(id));
                cc.getAccountManager().setName(rs.getString(index++));
            }
            else
                cc.setAccountManager(null);

        }
        else
        {
            // The first result set and statement are closed before the variables are reused for
            // the fallback query, leaving only the fallback's for the finally block.
            DbUtils.close(rs, stmt);
            //no active contract: fall back to the latest ended contract that extends automatically
            sqlStatement = " select CC.CONTRACTCUSTOMER_ID,\r\n" + 
            		"       CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER" + 
            		"  from CONTRACT C\r\n" + 
            		"  join CONTRACTCUSTOMER CC\r\n" + 
            		"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
            		" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
            		"   and CC.ENDDATE <= ?\r\n" + 
            		"   and C.AUTEXTENSIONPERIOD > 0\r\n" + 
            		" order by CC.STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, dateActive);
            rs = stmt.executeQuery();
            // The fallback reads only the link id, contract id and PO number; expiration date,
            // employees and PO type stay unset.
            if (rs.next())
            {
                int index = 1;
                cc = new ContractCustomer(rs.getLong(index++));
                long id = rs.getLong(index++);
                cc.setContractID(id);
                c = new Contract(id);
                genericLoadInfo(c);
                ccPurchaseOrderNumber = rs.getString(index++);
                cc.setStartDate(c.getStartDate());
                cc.setEndDate(c.getEndDate());
                cc.setCode(c.getCode());
            }
        }

        // rs is whichever result set ran last, primary or fallback, and still sits on the row just
        // read. A second row means more than one candidate link, and the PO is shown as
        // "Multiple". When neither query found a row, c is null and cc stays null.
        if (c != null)
        	if (rs.next())
        		cc.setPurchaseOrder("Multiple");
        	else
        		setPurchaseOrderForContractCustomer(cc, ccPurchaseOrderNumber, c.getPurchaseOrder());
        
    }
    catch (Exception e)
    {
        // On any failure, including one inside genericLoadInfo, the handler runs and null is
        // returned. The finally block still closes the last result set and statement.
        ExceptionHandlerServer.handle(e);
        return null;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return cc;
}

/**
 * Eight columns in the order read above: link id, contract id, link PO number and expiration date,
 * then sales employee id and name, then account manager id and name. Both employees are
 * outer-joined, so a contract without them still matches.
 */
private String getSqlStatementNoModule()
{
	return  " select CC.CONTRACTCUSTOMER_ID,"  + 
			"                CC.CONTRACT_ID, \t\t\t\t\t\t\t\t"  + 
			"CC.PURCHASEORDERNUMBER,"  + 
			"                CC.EXPIRATIONDATE,"  + 
			"                E1.EMPLOYEE_ID,"  + 
			"                E1.NAME,"  + 
			"                E2.EMPLOYEE_ID,"  + 
			"                E2.NAME"  + 
			"           from CONTRACT C"  + 
			"           join CONTRACTCUSTOMER CC"  + 
			"             on CC.CONTRACT_ID = C.CONTRACT_ID"  + 
			"           left outer join EMPLOYEE E1"  + 
			"             on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID"  + 
			"           left outer join EMPLOYEE E2"  + 
			"             on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID"  + 
			"          where CC.CUSTOMER_LINK_ID = ?"  + 
			"            and CC.STARTDATE <= ?"  + 
			"            and CC.ENDDATE > ?"  + 
			"          order by CC.STARTDATE desc";
}

/**
 * Same eight-column shape as the simpler query, but the third column is a CASE. It gives the
 * link's own PO number when the contract's PURCHASEORDERTYPE is 5, and otherwise the number from
 * the linked CONTRACTPURCHASEORDER. A CONTRACTPOCUSTOMER row must be valid at the date or have
 * both dates null. A link with no CONTRACTPOCUSTOMER row at all also passes, because the outer
 * join then yields null for both dates.
 */
private String getSqlStatementForContractPOModule()
{
	return "select CC.CONTRACTCUSTOMER_ID,\r\n" + 
			"       CC.CONTRACT_ID,\r\n" + 
			"       case\r\n" + 
			"         when C.PURCHASEORDERTYPE = 5 then\r\n" + 
			"          CC.PURCHASEORDERNUMBER\r\n" + 
			"         else\r\n" + 
			"          CPO.PURCHASEORDERNUMBER\r\n" + 
			"       end PURCHASEORDER,\r\n" + 
			"       CC.EXPIRATIONDATE,\r\n" + 
			"       E1.EMPLOYEE_ID,\r\n" + 
			"       E1.NAME,\r\n" + 
			"       E2.EMPLOYEE_ID,\r\n" + 
			"       E2.NAME\r\n" + 
			"  from CONTRACT C\r\n" + 
			"  join CONTRACTCUSTOMER CC\r\n" + 
			"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
			"  left outer join CONTRACTPOCUSTOMER CPC\r\n" + 
			"    on CPC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
			"  left outer join CONTRACTPURCHASEORDER CPO\r\n" + 
			"    on CPO.CONTRACTPURCHASEORDER_ID = CPC.CONTRACTPURCHASEORDER_ID\r\n" + 
			"  left outer join EMPLOYEE E1\r\n" + 
			"    on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID\r\n" + 
			"  left outer join EMPLOYEE E2\r\n" + 
			"    on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID\r\n" + 
			" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
			"   and ((CPC.STARTDATE <= ? and CPC.ENDDATE > ?) or\r\n" + 
			"       (CPC.STARTDATE is null and CPC.ENDDATE is null))\r\n" + 
			"   and CC.STARTDATE <= ?\r\n" + 
			"   and CC.ENDDATE > ?\r\n" + 
			"   and C.CATEGORY = 3\r\n" +
			" order by CC.STARTDATE desc";
}

/**
 * A value counts as absent when it is null or isBlank is true, so a PO number made only of spaces
 * falls back to the contract's purchase order.
 */
private void setPurchaseOrderForContractCustomer(ContractCustomer cc, String ccPurchaseOrderNumber, String contractPurchaseOrder)
{
	//de PO van de customer heeft prioriteit t.o.v. die van de contract
	if (ccPurchaseOrderNumber != null && !ccPurchaseOrderNumber.isBlank())
		cc.setPurchaseOrder(ccPurchaseOrderNumber);
	else
		cc.setPurchaseOrder(contractPurchaseOrder);
}

/**
 * Inserts only the entries whose timestamp is null, treating them as new links; entries that
 * already have a timestamp are left as they are, not updated. One CREATE statement is prepared
 * once and executed for each new entry, all with the single timestamp taken at the start.
 */
public void storeContractCustomer(long customerID, ArrayList contractCust ) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Iterator it;
    Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
    try
    {
        stmt = con.prepareStatement(CREATE);

        it = contractCust.iterator();
        while (it.hasNext())
        {
            ContractCustomer contractCustomer = (ContractCustomer) it.next();
            if (contractCustomer.getTimestamp() == null) //nieuw contract op customer
            {
                long id = 0;
                try {
                    // A failed id lookup closes the statement and rethrows as an SQLException with
                    // the localized message. The catch below hands it to the handler, and the
                    // remaining entries are not inserted.
                    id = getTableNextID(con, "CONTRACTCUSTOMER");
                } catch (Exception ex) {
                    DbUtils.close(stmt);
                    throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
                }
                contractCustomer.setID(id);

                stmt.setLong(1, contractCustomer.getID());
                stmt.setLong(2, contractCustomer.getContractID());
                stmt.setLong(3, contractCustomer.getCustomerID());
                stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
                stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
                // getSysUserID is called for every inserted entry, while the timestamp is the one
                // value taken before the loop.
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, sysDate);
                stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
                stmt.setInt(9, contractCustomer.getPOValue());
                stmt.setDate(10, contractCustomer.getExpirationDate());
                stmt.setDate(11, contractCustomer.getPOStartDate());
                stmt.setDate(12, contractCustomer.getInstallDate());
                stmt.setString(13, contractCustomer.isWearerQtyControl() ? "Y" : "N");
                stmt.setString(14, contractCustomer.isCplQtyControl() ? "Y" : "N");
                stmt.execute();
            }

        }
    }
    catch (SQLException sqle)
    {
        ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

/**
 * Select list for getCollection, read column by column by getArrayFromRS: 46 columns, ending with
 * the gain/loss link id. The text ends with the contract type join condition in the where clause,
 * which is why callers append criteria with AND. Inserting a column anywhere shifts every later
 * read in getArrayFromRS.
 */
private static String getSQLSelectAll()
{
    return  "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id,                                          \n" +
            "            \tc.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner),                    \n" +
            "            \tcoalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate,                   \n" +
            "            \tc.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,          \n" +
            "             c.purchaseorder, ct.code, ct.description,                                             \n" +
            "             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, \n" +
            "             customer.masteraccount, customer.masteraccount_id, c2.customernumber,                                 \n" +
            "             bu.description, bu.code,               \n" +
            "             addr.street, addr.Zipcode, addr.City,  \n" +
            "             cc.purchaseordernumber,                \n" +
            "             cc.purchaseordervalue,                 \n" +
            "             cc.expirationdate,                     \n" +
            "             cc.postartdate,                        \n" +
            "             cc.installdate,                        \n" +
            "             cc.wearerqtycontrol,                  \n" +
            "             cc.cplqtycontrol,               \t\t\t \n" +
            "             cb.code,                               \n" +
            "             cb.description,                         \n" +
            "             cq.code,                               \n" +
            "             cq.description,             ccgl.contractcustomer_id                \n" +
            "           from contract c                          \n" +
            "             join contractcustomer cc on c.contract_id = cc.contract_id                                       \n" +
            "             left outer join customer on cc.customer_link_id = customer.customer_id \t                         \n" +
            " \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id    \n" +
            "             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id                   \n" +
            " \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id    \n" +
            "             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID               \n" +
            "             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id                     \n" +
            "             left outer join employee em on c.accountmanager_id = em.employee_id                              \n" +
            "             left outer join customer c2 on customer.masteraccount_id = c2.customer_id                        \n" +
            "             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id          \n" +
            "             left outer join address addr on customer.visitaddress_id = addr.address_id " +
            "            left outer join contractcustomergainloss ccgl on ccgl.contractcustomer_id = cc.contractcustomer_id,  \n" +
            "           contracttype ct  \n" +
            "           where            \n" +
            "            \tc.contracttype_id = ct.contracttype_id ";


}

/**
 * Ends the customer's price lists that come from this contract, then sets the link's own end date,
 * both to getEndDateCustomerContract. Only price lists still active after that date are touched,
 * so a second call with the same date changes no price list. putEndDate true includes general
 * price lists with usage 0 or 1; false limits the update to usage 1.
 */
public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;
    try
    {
        sqlStatement = "update pricelistpercustomer " +
        "   set dateinactive = ?, systemuser_id = ?, timestamp =? where customer_id = ? and dateinactive > ? " +
        "  and exists (select cp.generalpricelist_id " +
        "                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
        "                     where cp.contract_id = cc.contract_id" +
        "                            and cc.contract_id = ?" +
        "                            and cc.customer_link_id = pricelistpercustomer.customer_id" +
        "                            and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id" +
        "                            and gpl.generalpricelist_id = cp.generalpricelist_id ";

        if (putEndDate)
            sqlStatement += "and (gpl.usage = 1 or gpl.usage = 0)";
        else
            sqlStatement += "and gpl.usage = 1 ";

        sqlStatement += " ) ";

        stmt = con.prepareStatement(sqlStatement);
        // Binding order: the new inactive date, user, timestamp, customer id, the same date again
        // for the still-active test, then the contract id used by the exists subquery.
        stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()) );
        stmt.setLong(4, contractCustomer.getCustomerID());
        stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(6, contractCustomer.getContractID());
        stmt.executeUpdate();
        // The first statement is closed before the variable is reused, so the finally block has
        // only the second one left to close.
        stmt.close();

        //also put enddate on contract customer
        sqlStatement = "update contractcustomer c " +
                " set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
                " where c.contractcustomer_id = ? ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()) );
        stmt.setLong(4, contractCustomer.getID());
        stmt.executeUpdate();
        stmt.close();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

/**
 * Loads collection of contracts which are active/inactive
 */
public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList contracts = null;
    try
    {
        // Lists contracts the customer custID is not yet linked to and that are either not
        // terminated or terminated after today. Results are ordered by code and optionally
        // filtered on description. select picks the extra filter: 1 and 3 require an active link
        // of linkedToCustID, 2 requires no link at all, and 2 and 3 also read from a narrower
        // inline view.
        String sqlStatement =
           "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";

        // For 2 and 3, the inline view is placed right before the word contract appended below, so
        // it is aliased contract and the rest of the query stays the same. The view keeps
        // contracts without a customer, or whose customer's masteraccount is not 2, and takes the
        // owner from the customer name when there is one. For other values the query reads the
        // contract table directly.
        if (select == 2 || select == 3) {    //contracts without a customer or whose customer has masteraccount <> 2
            sqlStatement += " ( select contract_id, " +
                            "      code, description, " +
                            "       coalesce(customer.Name, Contract.owner) owner, " +
                            "       startdate, enddate, terminationdate\n" +
                            "  from contract " +
                            "  left outer join customer on contract.customer_link_id = customer.customer_id" +
                            " where nvl(contract.customer_link_id, 0) = 0 " +
                            "    or (customer.customer_id is not null and customer.masteraccount <> 2) " +
                            "  )";
        }
        // A termination date equal to ABSDateUtils.getABSMaxDate counts as not terminated; any
        // other termination date must be after today. The not-exists part leaves out contracts
        // already linked to custID.
        sqlStatement +=
            "contract where (contract.terminationdate = ? or " +
            "       (contract.terminationdate != ? and contract.terminationdate > ?)) and " +
            "     not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id)  ";

        if (select == 1)    //active for the linked customer
        {
            sqlStatement += " " +
            "  and " +
            "      exists (select 1 from contractcustomer cc " +
            "             where cc.contract_id = contract.contract_id and " +
            "                   cc.customer_link_id = ? and " +
            "                   cc.enddate > sysdate) ";
        }
        else if (select == 2)   //not linked to any customer
           sqlStatement += "  and " +
           "       not exists (select 1 from contractcustomer cc " +
           "                  where cc.contract_id = contract.contract_id ) ";
        else
            sqlStatement += "" +
            "  and " +
            "      exists (select 1 from contractcustomer cc " +
            "             where cc.contract_id = contract.contract_id and " +
            "                   cc.customer_link_id = ? and " +
            "                   cc.enddate > sysdate) ";

        // Blank or null text turns the filter off. Otherwise the text is lower-cased and wrapped
        // in %, so it matches anywhere in the lower-cased description.
        boolean filterOnDescription = containsValue != null && (!"".equals(containsValue.trim()));
        if (filterOnDescription)
            sqlStatement += " and lower(contract.description) like ?";

        sqlStatement += " order by code  ";

        stmt = con.prepareStatement(sqlStatement);


        int index = 1;
        // The first two dates are the maximum ABS date for the termination test and the third is
        // today. custID is bound next, then linkedToCustID only for select 1 or 3, then the
        // description pattern.
        stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        stmt.setDate(index++, Date.valueOf(LocalDate.now()));
        stmt.setLong(index++, custID);
        if (select == 1)
        {
            stmt.setLong(index++, linkedToCustID);
        }
        else if (select == 3)
        {
            stmt.setLong(index++, linkedToCustID);
        }
        if (filterOnDescription)
        {
            stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
        }
        rs = stmt.executeQuery();

        // Each Contract carries only id, code, description, owner and the three dates.
        contracts = new ArrayList(rs.getFetchSize());
        while(rs.next())
        {
            int index1 = 1;
            long id = rs.getLong(index1++);
            Contract contract = new Contract(id);
            contract.setCode(rs.getString(index1++));
            contract.setDescription(rs.getString(index1++));
            contract.setOwner(rs.getString(index1++));
            contract.setStartDate(rs.getDate(index1++));
            contract.setEndDate(rs.getDate(index1++));
            contract.setTerminationDate(rs.getDate(index1++));

            contracts.add(contract);
        }
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return contracts;
}

/**
 * Looks up the CONTRACTCUSTOMER row of the contract and customer and fills in its ID and dates;
 * returns -1 when there is none.
 */
@Override
public long getUnique(ContractCustomer po) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    ContractCustomer contractCustomer = po;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        // Looks up the row by the contract and customer pair and copies its id, start and end
        // dates, system user, timestamp and install date onto the object. Only the first row is
        // used if there are several. A handled failure ends in the same -1 as a missing row.
        String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE"
                              + " from CONTRACTCUSTOMER where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";

        stmt = con.prepareStatement(sqlStatement);

        stmt.setLong(1, contractCustomer.getContractID());
        stmt.setLong(2, contractCustomer.getCustomerID());
        rs = stmt.executeQuery();
        if (!rs.next() )
        {
            return -1;
        }
        contractCustomer.setID(rs.getLong(1));
        contractCustomer.setStartDate(rs.getDate(2));
        contractCustomer.setEndDate(rs.getDate(3));
        contractCustomer.setSystemUserID(rs.getLong(4));
        contractCustomer.setTimestamp(rs.getTimestamp(5));
        contractCustomer.setInstallDate(rs.getDate(6));

        return contractCustomer.getID();

    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return -1;
}

/**
 * For a contract customer, the parent id reported is its own id.
 */
@Override
public long getParentID(PersistentObject po)
{
    ContractCustomer obj = (ContractCustomer) po;
    return obj.getID();
}

/**
 * Uses the object's toString as the error text.
 */
@Override
protected String getErrorMessage(PersistentObject po)
{
    ContractCustomer obj = (ContractCustomer) po;
    return obj.toString();
}

/**
 * Maps ContractCustomer property names from selection criteria to the aliased columns of
 * getSQLSelectAll: c for contract, cc for the link. Any other name is left to the base class.
 */
@Override
public String getDBColumnByProperty(String property)
{
    if (property.equals("code"))
        return "c.CODE";
    else if (property.equals("startDate"))
        return "cc.STARTDATE";
    else if (property.equals("endDate"))
        return "cc.ENDDATE";
    else if (property.equals("contract"))
        return "cc.CONTRACT_ID";
    else if (property.equals("customerID"))
        return "cc.CUSTOMER_LINK_ID";
    else if (property.equals("installDate"))
        return "cc.INSTALLDATE";
    else if (property.equals("wearerQtyControl"))
        return "cc.WEARERQTYCONTROL";
    else if (property.equals("cplQtyControl"))
        return "cc.CPLQTYCONTROL";
    else return super.getDBColumnByProperty(property);
}

public ArrayList<Contract> setContractsPerCustomerInactive (ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException
{
   //haal alle contracten op waarvan de CONTRACTCUSTOMER.ENDDATE > inactiveDate
   //zet die CONTRACTCUSTOMER.ENDDATE op de grootste van inactiveDate en CONTRACTCUSTOMER.STARTDATE
   //zet de return value contracttabel met onderliggende CONTRACTCUSTOMER_ID in de CONTRACT.CACHE

   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   PreparedStatement stmt2 = null;
   String sqlStatement;
   // One timestamp and one user id are taken before the loop, so every updated row records the
   // same values.
   Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
   long sysUserID = getSession().getSysUserProfile().getID();
   ResultSet rs = null;
   ArrayList<Contract> al = new ArrayList<>();
   try
   {
       sqlStatement = "  select  C.CONTRACT_ID," +
                      "        C.CODE,\r\n" +
                      "        C.DESCRIPTION,\r\n" +
                      "        C.STARTDATE,\r\n" +
                      "        C.SIGNDATE, \r\n" +
                      "        CC.CONTRACTCUSTOMER_ID \r\n" +
                      "   from CONTRACTCUSTOMER CC, CONTRACT C\r\n" + 
                      "  where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
                      "    and CC.CUSTOMER_LINK_ID = ? \r\n" + 
                      "    and CC.ENDDATE > ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setLong(1, customer.getID());
       stmt.setDate(2, inactiveDate);
       
       rs = stmt.executeQuery();
       while (rs.next())
       {
           int idx = 1;
           long contractId = rs.getLong(idx++);
           Contract contract = new Contract(contractId);
           
           contract.setCode(rs.getString(idx++));
           contract.setDescription(rs.getString(idx++));
           contract.setStartDate(rs.getDate(idx++));
           contract.setSignDate(rs.getDate(idx++));
           // The link id is the last column, so it is read without advancing.
           long contractCustomerId = rs.getLong(idx);
           // Only an id-holding ContractCustomer is cached on the contract; callers get the link
           // id, not its loaded data.
           contract.setCustomerContractCache(new ContractCustomer(contractCustomerId));
           
           al.add(contract);
           // greatest keeps the new end date from falling before the link's start. A link that
           // starts ten days after inactiveDate gets its own start date as end date, a zero-length
           // period instead of a reversed one.
           sqlStatement = "update CONTRACTCUSTOMER set ENDDATE = greatest(?, STARTDATE), SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
           // The update is prepared and closed for each row while the select's result set stays
           // open on the same connection.
           stmt2 = con.prepareStatement(sqlStatement);
           int paramIndex = 1;
           stmt2.setDate(paramIndex++, inactiveDate);
           stmt2.setLong(paramIndex++, sysUserID);
           stmt2.setTimestamp(paramIndex++, timeStamp);
           stmt2.setLong(paramIndex++, contractCustomerId);
           stmt2.execute();
           DbUtils.close(stmt2);
           // The progress bar advances once per updated link.
           proxyPL.incrementBar();
       }
   }
   catch (Exception ex)
   {
      ExceptionHandlerServer.handle(ex);
   }
   finally
   {
       DbUtils.close(rs, stmt);
       // stmt2 is closed again in case a failure happened between preparing and closing it inside
       // the loop.
       DbUtils.close(stmt2);
   }
   
   return al;
}

	/**
	 * Both remove overrides just call the base class, which works with the delete statement given
	 * in the constructor.
	 */
	@Override
	public void remove(ContractCustomer po) throws ServerArchipelException {
		super.remove(po);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
	}

	/**
	 * True when the customer has a link ending after today or any CONTRACTSPERCUSTOMER row. UNION
	 * ALL combines the two checks, so one returned row is enough. A handled failure leaves false.
	 */
	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean customerHasContracts = false;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = " select 1 from contractcustomer cc \n" + 
					                "  where cc.customer_link_id = ? and cc.enddate > ? \n" + 
					                "UNION ALL \n" +
					                " select 2 from contractspercustomer cpc\n"+
					                "  where cpc.customer_id =  ? ";
					                
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerHasContracts = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerHasContracts;
	}

	/**
	 * True when, today, some active customer linked to the contract has an active product-list
	 * line that CONTRACTPRODUCTPLPC does not tie to any product of this contract.
	 */
	public boolean hasNonContractProductsOnContract(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasNonContractProducts = false;
		try {
			String sqlStatement = "select 1 " +
					"				  from CONTRACTCUSTOMER CC " +
					"				  join PRODUCTLISTPERCUSTOMER PLPC  " +
					"				    on CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
					"				  join CUSTOMER C " +
					"				    on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
					"				 where CC.CONTRACT_ID = ? " +
					"				   and PLPC.DATEACTIVE <= ? " +
					"				   and PLPC.DATEINACTIVE > ? " + 
					"				   and C.DATEACTIVE <= ? " + 
					"				   and C.DATEINACTIVE > ? " + 
					"				   and CC.STARTDATE <= ? " +
					"				   and CC.ENDDATE > ? " +
					"				   and not exists " +
					"					 (select 1 " +
					"					    from CONTRACTPRODUCTPLPC PLPC1 " +
					"					    join CONTRACTPRODUCT CP " +
					"					      on CP.CONTRACTPRODUCT_ID = PLPC1.CONTRACTPRODUCT_ID " +
					"					   where PLPC1.PRODUCTLISTPERCUSTOMER_ID = " +
					"					         PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					"					     and CP.CONTRACT_ID = ? ) ";
			stmt = con.prepareStatement(sqlStatement);
			// The contract id is bound first and last, around six copies of today's date for the
			// product-list, customer and link periods.
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				hasNonContractProducts = true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasNonContractProducts;
	}
	/**
	 * Insert used when the parent is known: parentID is bound as CUSTOMER_LINK_ID in place of the
	 * object's customer id. Unlike createOrStore, it has no store variant and throws SQLException
	 * to the caller.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID)
			throws SQLException {
		long id = -1L;
		ContractCustomer contractCustomer = po;
		id = 0;
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(1, id);
		contractCustomer.setID(id);
		int index = 2;
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, parentID);
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		stmt.execute();
		return id;
	}

	/**
	 * Collects the distinct master account ids of all customers linked to the contract and returns
	 * true as soon as one differs from newOwnerMasterAccountID. A customer without a master
	 * account reads as 0, so ids {5, 0} with a new owner id of 5 give true. A contract with no
	 * linked customers gives false.
	 */
	public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasDiffMasterAccount = false;
		ArrayList<Long> customerContractIDs = new ArrayList<>();
		try {
			String sqlStatement = " select distinct c.masteraccount_id\n" + 
					  " from contractcustomer cc, customer c\n" + 
					  " where cc.customer_link_id = c.customer_id\n" + 
					  "   and cc.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				customerContractIDs.add(rs.getLong(1));
			}
			if (!customerContractIDs.isEmpty()) {
				for (long customerContractID : customerContractIDs) {
					if (customerContractID != newOwnerMasterAccountID) {
						hasDiffMasterAccount = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasDiffMasterAccount;
	}

	/**
	 * Writes the PO number, value, expiration and start dates and the link end date in one update;
	 * the number of rows updated is not checked.
	 */
	public void updatePO(ContractCustomer cc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = " update contractcustomer \n" + 
				                  "                set purchaseordernumber = ?,\n" + 
				                  "                    purchaseordervalue  = ?,\n" + 
				                  "                    expirationdate      = ?,\n" + 
				                  "                    postartdate         = ?,\n" + 
				                  "                    enddate             = ?,\n" + 
				                  "                    systemuser_id       = ?,\n" + 
				                  "                    timestamp           = ?\n" + 
				                  " where contractcustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, cc.getPurchaseOrderNumber());
			stmt.setInt(2, cc.getPOValue());
			stmt.setDate(3, cc.getExpirationDate());
			stmt.setDate(4, cc.getPOStartDate());
			stmt.setDate(5, cc.getEndDateCustomerContract());
			stmt.setLong(6, getSysUserID());
			stmt.setTimestamp(7, timestamp);
			stmt.setLong(8, cc.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}  
	}

	/**
	 * Sets only the link's end date, plus user and timestamp; the same update is the second half
	 * of putEndDateOnCustPriceLists.
	 */
	public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {		
			sqlStatement =
					"update contractcustomer c " +
					" set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
					" where c.contractcustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();	
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns links of the contract valid today, meaning start on or before today and end after
	 * it. With withLoad, each link is first filled by loadInfo, one extra query per row. The dates
	 * from this query are then set through setStartDate and setEndDate. A failure gives an empty
	 * list.
	 */
	public ArrayList<ContractCustomer> getActiveContractCustomersForContractID(long contractID, boolean withLoad) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = 
					"  	select cc.contractcustomer_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 
					"   and cc.startdate <= ? " + 
					"		 and cc.enddate > ? ";
					stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));;
				if (withLoad) {
					loadInfo(cc);
				}
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<ContractCustomer>();
	}

	/**
	 * Same active-today filter, but one query reads everything loadInfo would, plus gain/loss,
	 * salesperson, competitor and reason columns.
	 */
	public ArrayList<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, " +
				    "       CC.ENDDATE, CC.STARTDATE, CC.CONTRACT_ID, CC.CUSTOMER_LINK_ID, CC.STARTDATE, CC.ENDDATE, CC.SYSTEMUSER_ID, " + 
				    "       CC.TIMESTAMP, CC.PURCHASEORDERNUMBER, CC.PURCHASEORDERVALUE, CC.EXPIRATIONDATE, CC.POSTARTDATE, " + 
				    "       CB.CODE, CB.DESCRIPTION, " + 
				    "       CQ.CODE, CQ.DESCRIPTION, " +
				    "       CC.INSTALLDATE, CC.WEARERQTYCONTROL, CC.CPLQTYCONTROL, " + 
				    "       CCGL.CONTRACTCUSTOMER_ID, " + 
				    "      E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, " + 
				    "      E2.EMPLOYEE_ID, E2.EMPLOYEENUMBER, E2.NAME, " + 
				    "      GC.COMPETITOR_ID, GC.CODE, GC.NAME, " + 
				    "      GR.GAINLOSTREASON_ID, GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID",
				                                   "GAINLOSTREASON") + ", " + 
				    "       LC.COMPETITOR_ID, LC.CODE, LC.NAME, " + 
				    "      LR.GAINLOSTREASON_ID, LR.CODE, " +
				     getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID",
             "GAINLOSTREASON") + ", " +
				    "      CCGL.SYSTEMUSER_ID, CCGL.timestamp " + 
				    "  from CONTRACTCUSTOMER CC  " + 
				    "  left outer join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join CONTRACTBRAND CB on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID  " + 
				    "  left outer join CONTRACTCUSTOMERQMGROUP CCQ on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join CONTRACTQMGROUP CQ on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID  " + 
				    "  left outer join CONTRACTCUSTOMERGAINLOSS CCGL on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join EMPLOYEE E on E.EMPLOYEE_ID = CCGL.SALESEMPLOYEE_ID " + 
				    "      left outer join EMPLOYEE E2 on E2.EMPLOYEE_ID = CCGL.SALESEMPLOYEE2_ID " + 
				    "    left outer join GAINLOSTREASON GR on GR.GAINLOSTREASON_ID = CCGL.GAINREASON_ID  " + 
				    "  left outer join GAINLOSTREASON LR on LR.GAINLOSTREASON_ID = CCGL.LOSTREASON_ID  " + 
				    "  left outer join COMPETITOR GC on GC.COMPETITOR_ID = CCGL.GAINCOMPETITOR_ID  " + 
				    "  left outer join COMPETITOR LC on LC.COMPETITOR_ID = CCGL.LOSTCOMPETITOR_ID  " + 
				    "  where CC.CONTRACT_ID = ? " + 
				    "    and CC.STARTDATE <= ? " + 
				    "    and CC.ENDDATE > ?"; 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The two language placeholders come from the description subselects in the select
			// list, which appear in the text before the where clause, so they are bound first. The
			// contract id and two dates follow.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, contractID);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
			rs = stmt.executeQuery();
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));;
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				// The helper starts at column 4, after id, end and start date, and returns 21, the
				// gain/loss link id. readDataIntoObject then reads the employee, competitor and
				// reason columns from 22 onward.
				index = setDataIntoContractCustomer(cc, rs, index);
				// A gain/loss object is attached for every row here; when the outer join found
				// none, its id reads as 0.
				ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss(rs.getLong(index++));
				cc.setContractCustomerGainLoss(contractcustomergainloss); 
				pdContractCustomerGainLoss.readDataIntoObject(rs, index,contractcustomergainloss);
			
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<ContractCustomer>();
	}

	/**
	 * Get all active contractCustomers for a specific contract
	 */
	public ArrayList<ContractCustomer> getActiveContractCustomersWithInfoForContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = " select CC.CONTRACTCUSTOMER_ID, CC.ENDDATE, CC.STARTDATE \r\n" + 
					
			  "   from CONTRACTCUSTOMER CC \r\n" + 
			  "  where CC.CONTRACT_ID = ?  \r\n" + 
			  "    and CC.STARTDATE <= ?   \r\n" + 
			  "    and CC.ENDDATE > ?      \r\n";
			stmt = con.prepareStatement(sqlStatement);
			 stmt.setLong(1, contractID);
			 stmt.setDate(2, currentDate);
			 stmt.setDate(3, currentDate);
			 rs = stmt.executeQuery();
			 while (rs.next()) {
				 int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));;
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				// get info for gainloss
				cc.setContractCustomerGainLoss
						(new ContractCustomerGainLoss(cc.getID()));
				// For each link, a ContractCustomerGainLoss keyed by the link id is loaded with a
				// separate genericLoad call.
				genericLoad(cc.getContractCustomerGainLoss(), 
						     ContractCustomerGainLoss.class);
				contractCustomers.add(cc);
			 }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Get contract customers for a contract id that end after the given date
	 */
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		// The long argument is converted with ABSDateUtils.fromLongToDate, and links ending
		// strictly after that date qualify. On failure this method returns null, not an empty
		// list.
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate > ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	/**
	 * Get contract customers with endDate >= to the given endDate
	 * Cannot get contract customers whose endDate is the ABS maximum date
	 */
	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndSameEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate >= ? " +
					"    and cc.enddate != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			// Links whose end equals the ABS maximum date, the open-ended ones, are excluded. The
			// first date test includes links ending exactly on the given date.
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get all contract customers for a contract id that end on or after the given date
	 */
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		// Same as the end-date variant but with >=, so a link ending on the given date is
		// included; on failure it returns null.
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractTerminationDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

  /**
   * Extends links of the contract to newEndDate. The where clause touches only a link whose end
   * date is on or after the old contract end and whose customer's DATEINACTIVE is after sysdate.
   * Links that ended earlier, or that belong to inactive customers, keep their dates. A failure
   * stops the loop and is handled.
   */
  public void updateContractCustomersForExtendedContract(List<ContractCustomer> contractCustomers,
                                                         long contractEndDateLong,
                                                         long newEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
      sqlStatement = "\tupdate contractcustomer cc " +
                     " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                     "  where cc.contractcustomer_id = ? " +
                     " \tand cc.enddate >= ? " +
                     "   and exists (select 1\r\n" +
                     "          from CUSTOMER C\r\n" +
                     "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" +
                     "           and C.DATEINACTIVE > sysdate)";
      stmt = con.prepareStatement(sqlStatement);
      for (ContractCustomer cc: contractCustomers) {
        int index = 1;
        // The new end is newEndDate unless that lies before the link's start, in which case the
        // start date is used. A link starting after newEndDate therefore gets a zero-length period
        // rather than a reversed one.
        stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newEndDate, cc.getStartDate()) >= 0) ? newEndDate : cc.getStartDate());
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, cc.getID());
        // The old contract end is converted again for every row; it is the lower bound of the
        // end-date filter.
        stmt.setDate(index, ABSDateUtils.fromLongToDate(contractEndDateLong));
        stmt.executeUpdate();
      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Shortens links to the new termination date. Only links ending on or after that date are
   * updated, with the same start-date floor as the extension update and no customer-activity
   * check.
   */
  public void updateContractCustomersForTerminatedContract(ArrayList<ContractCustomer> contractCustomers, long newTerminationDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
      sqlStatement = "\tupdate contractcustomer cc " +
                     " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                     "  where cc.contractcustomer_id = ? " +
                     " \tand cc.enddate >= ? ";
      stmt = con.prepareStatement(sqlStatement);
      for (ContractCustomer cc: contractCustomers) {
        int index = 1;
        // If newTerminationDate lies before the link's start, the start date is written instead.
        stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0) ? newTerminationDate : cc.getStartDate());
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, cc.getID());
        // The new termination date is also the lower bound, so links already ending before it are
        // not moved later.
        stmt.setDate(index++, newTerminationDate);
        stmt.executeUpdate();
      }

    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }
  
  /**
   * Lists the contract's links with customer number and name. Customers are inner-joined, so a
   * link without a matching customer row is left out. With isShowOnlyActive, only links ending
   * after today are kept. Returns null on failure.
   */
  public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = " select cc.contractcustomer_id, "
                   + "cc.customer_link_id, "
                   + "c.customernumber, "
                   + "c.name, "
                   + "cc.startdate, "
                   + "cc.enddate, "
                   + "cc.systemuser_id, "
                   + "cc.timestamp "
                   + "  from contractcustomer cc, customer c "
                   + " where cc.contract_id = ? "
                   + "  and cc.customer_link_id = c.customer_id ";
      if (isShowOnlyActive)          
        sqlStatement += "  and cc.enddate > ? ";
                   
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractID);
      if (isShowOnlyActive)
        stmt.setDate(2, Date.valueOf(LocalDate.now()));
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        cc.setCustomerID(rs.getLong(index++));
        cc.setCustomer(new Customer(cc.getCustomerID()));
        cc.getCustomer().setNumber(rs.getLong(index++));
        cc.getCustomer().setName(rs.getString(index++));
        cc.setStartDate(rs.getDate(index++));
        cc.setEndDate(rs.getDate(index++));
        cc.setSystemUserID(rs.getLong(index++));
        cc.setTimestamp(rs.getTimestamp(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns links of the contract that cover the whole PO period, meaning start on or before
   * cpoStartDate and end on or after cpoEndDate. Brand and QM group details are included for a
   * combo box. Returns null on failure.
   */
  public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = " select cc.contractcustomer_id, "
                   + "cc.customer_link_id, "
                   + "c.customernumber, "
                   + "c.name, "
                   + "cc.contract_id, "
                   + "cc.startdate, "
                   + "cc.enddate, "
                   + "cc.systemuser_id, "
                   + "cc.timestamp, "
                   + "cb.code, "
                   + "cb.description, "
                   + "cq.code, "
                   + "cq.description "
                   + " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id" + "\n" +
                   "                            left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id" + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                   " left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id \n" +
                   "      \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID " +
                   ", customer c " +
                   "  where cc.contract_id = ? " +
                   " \t and cc.startdate <= ? " +
                   " \t and cc.enddate >= ? " +
                   " \t and cc.customer_link_id = c.customer_id "; 

                
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractID);
      stmt.setDate(2, ABSDateUtils.fromLongToDate(cpoStartDateLong));
      stmt.setDate(3, ABSDateUtils.fromLongToDate(cpoEndDateLong));
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        long customerID = rs.getLong(index++);
        cc.setCustomerID(customerID);
        cc.setCustomer(new Customer(customerID));
        cc.getCustomer().setNumber(rs.getLong(index++));
        cc.getCustomer().setName(rs.getString(index++));
        long cotractID = rs.getLong(index++);
        cc.setContractID(cotractID);
        cc.setContract(new Contract(cotractID));
        cc.setStartDateCustomerContract(rs.getDate(index++));
        cc.setEndDateCustomerContract(rs.getDate(index++));
        cc.setSystemUserID(rs.getLong(index++));
        cc.setTimestamp(rs.getTimestamp(index++));
        cc.setBrandCode(rs.getString(index++));
        cc.setBrandDescription(rs.getString(index++));
        cc.setQmCode(rs.getString(index++));
        cc.setQmDescription(rs.getString(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      // Any link of the customer that starts before cpoStartDate and ends after cpoEndDate makes
      // the result true; a link touching either boundary exactly does not count. A failure returns
      // false.
      sqlStatement = "\tselect cc2.* " +
                     " \tfrom contractcustomer cc2, contract c " +
                     "  where cc2.customer_link_id = ? " +
                     " \t and cc2.contract_id = c.contract_id " +
                     " \t and cc2.startdate < ? " +
                     " \t and cc2.enddate > ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoStartDateLong));
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoEndDateLong));
      rs = stmt.executeQuery();
      if (!rs.next())
        return false;
      return true;          
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  
  /**
   * Updates start, end, install date and PO number of one link by id, recording user and time. PO
   * value and expiration date are not written here, unlike in updatePO.
   */
  public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "\tupdate CONTRACTCUSTOMER CC           set CC.STARTDATE     = ?,              CC.ENDDATE       = ?,              CC.SYSTEMUSER_ID = ?,              CC.TIMESTAMP     = ?,              CC.INSTALLDATE   = ?,        \t\t\t\tCC.PURCHASEORDERNUMBER = ?   where CC.CONTRACTCUSTOMER_ID = ?  ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
      stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setDate(index++, contractCustomer.getInstallDate());
      stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
      stmt.setLong(index++, contractCustomer.getID());
      stmt.executeUpdate();
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Selects links of the price list's contract that started before the price list's end date and
   * are still running after it.
   */
  public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException {
     Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = "select cc.contractcustomer_id, " +
                     "       cc.customer_link_id, " +
                     "       cc.startdate, " + 
                     "       cc.enddate " +
                     "  from contractcustomer cc, contractpricelist cpl " +
                     " where cc.contract_id = cpl.contract_id " +
                     "   and cc.startdate < cpl.enddate " +
                     "   and cc.enddate > cpl.enddate " +
                     "   and cpl.contractpricelist_id = ? ";
                     
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractPriceListID);
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        cc.setCustomerID(rs.getLong(index++));
        cc.setStartDate(rs.getDate(index++));
        cc.setEndDate(rs.getDate(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Returns contracts of CATEGORY 3 or 1 on which the customer has a link containing the new start
   * or the new end date, boundaries included. contractID -1 excludes no contract; any other value
   * excludes that contract. On failure, the contracts read so far are returned.
   */
  public ArrayList<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    Date newStartDate = ABSDateUtils.fromLongToDate(ccStartDateLong);
    Date newEndDate = ABSDateUtils.fromLongToDate(ccEndDateLong);

    ArrayList<Contract> contracts = new ArrayList<Contract>(); 
    try {
      sqlStatement = "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate " +
                     "  from contractcustomer cc, contract c " +
                     " where cc.customer_link_id = ? " +
                     "   and cc.contract_id = c.contract_id " +
                     "   and c.category in (?, ?) " +
                     "   and ((cc.startdate <= ? and ? <= cc.enddate) or " +
                     "       (cc.startdate <= ? and ? <= cc.enddate) or " +
                     "\t\t\t\t(cc.startdate <= ? and ? <= cc.enddate))" +
                     ((contractID != -1) ? "\t\tand (cc.contract_id <> ?)" : "");

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      // The two category values are bound as parameters, followed by three start/end pairs in the
      // order the overlap tests appear in the text.
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 1);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newEndDate);
      stmt.setDate(index++, newEndDate);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newEndDate);
      if (contractID != -1)
        stmt.setLong(index++, contractID);
      rs = stmt.executeQuery();
      while(rs.next()) {
        index = 1;
        Contract contract = new Contract(rs.getLong(index++));
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          contract.setCustomer(new Customer(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          contract.setMasterAgreement(new MasterAgreement(id));
        }
        contract.setCode(rs.getString(index++));
        contract.setDescription(rs.getString(index++));
        contract.setStartDate(rs.getDate(index++));
        contract.setEndDate(rs.getDate(index++));
        contracts.add(contract);
      }
      return contracts;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return contracts;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
    
    /**
     * Checks for compliancy for all customers in the contract with the contract's
     * configuration.
     * @param contractID
     * @return Compliancy list of customers.
     * @throws ServerArchipelException
     */
    public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID)
            throws ServerArchipelException {
        // Builds one DTO per customer linked to the contract with an end date on or after today,
        // reading billing, charge and budget-protection settings. It then adds charge prices and
        // the special-charge, emblem-template and wearer-function checks. A failure in the main
        // query is handled, and the enrichment still runs on the rows already read.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOCustomerContractCompliancy> customerCompliancyList = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithPrepCharge = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithCashDelayCharge = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithExchangeCharge = new ArrayList<>();
        try {
            // The language id is passed as text to getCFsDescriptionSubSelect for the
            // invoice-frequency description, so it is not among the parameters bound below.
            long languageID = getSession().getCurrentLanguage().getID();
            String sqlStatement = "  \tselect CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, "
                    + "\t\t\t\t(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID),    "
                    + "\t\tCBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, "
                    + "\t\t\t\t(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), "
                    + "\t\t\t\tCBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, "
                    + "\t\t\t\t(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), "
                    + getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID)) + ", "
                    + "\t\t\t\tC.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, "
                    + "\t\t\t\tCC.SYSTEMUSER_ID, CC.TIMESTAMP, "
                    + "\t\t\tCBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, "
                    + "\t\t\tC.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, "
                    + "\t\t\tC.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, CEI.RAATEMPLATEHEADER_ID,"
                    + "\t\t (select MAATH.CODE from MAATEMPLATEHEADER MAATH where MAATH.MAATEMPLATEHEADER_ID = CEI.RAATEMPLATEHEADER_ID),  "
                    + "\t\tC.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING, "
                    + "\t\t\tCBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MATERIALLOSSPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTLOSSPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, CBP.GARMENTEMBLEM, "
                    + "     C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION, CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE, "
                    + "\t\t\tC.PAYMENTTYPE, CBI.GENERATEPAYMENT, CUSTCCCS.CREDITCARDCHARGESCHEDULE_ID, C.CHARGEPRECHARGES, C.CASHDELAYCHARGE, CEI.CHARGEEXCHANGECHARGE, CGC.NOEMBLEMCHARGE1STINVOICE, CGC.NOPREPCHARGE1STINVOICE, "
                    + "\t\t\tCGEN.NONGARMENTCHARGERESIDUALVALUE, CGEN.NONGARMENTCHARGELOSSCHARGE, "
                    + "\t\t\tCGC.CHARGERENTFORLOSS " + "   from CONTRACTCUSTOMER CC, CUSTOMER C "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ? "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ? "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERGARMENTCHARGES CGC on C.CUSTOMER_ID = CGC.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERGENERAL CGEN on C.CUSTOMER_ID = CGEN.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERCCCHARGESCHEDULE CUSTCCCS on CUSTCCCS.CUSTOMER_ID = C.CUSTOMER_ID     "
                    + "\twhere CC.CONTRACT_ID = ?  "
                    + "\t\t\tand CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CC.ENDDATE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // billing comment types: 1 for the invoice comment, 2 for the statement comment
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            // Each row becomes a DTO and, depending on its charge flags, is also added to the
            // prep, cash-delay and exchange lists.
            while (rs.next()) {
                readFromRSforCompliancy(rs, customerCompliancyList, custWithPrepCharge, custWithCashDelayCharge,
                        custWithExchangeCharge);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Prices are loaded once per charge type for all flagged customers. The DTO id is the
        // customer id, so the map is keyed by customer, and a customer not found in the map is
        // given null.
        if (!ABSCollectionsUtils.isEmpty(custWithPrepCharge)) {
            List<Long> custIds = custWithPrepCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            Map<Long, List<CustomerPrepCharge>> customerPrepChargeMap = pdCustomerPrepCharge
                    .loadAllByCustomerIds(custIds);
            custWithPrepCharge.stream()
                    .forEach(c -> c.setCustomerPrepChargePrices(customerPrepChargeMap.get(c.getID())));
        }
        if (!ABSCollectionsUtils.isEmpty(custWithCashDelayCharge)) {
            List<Long> custIds = custWithCashDelayCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            Map<Long, List<CustomerCashDelayCharge>> customerDelayChargeMap = PDCustomerCashDelayCharge
                    .loadAllByCustomerIds(custIds);
            custWithCashDelayCharge.stream()
                    .forEach(c -> c.setCustomerCashDelayChargePrices(customerDelayChargeMap.get(c.getID())));
        }
        if (!ABSCollectionsUtils.isEmpty(custWithExchangeCharge)) {
            List<Long> custIds = custWithExchangeCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            Map<Long, List<CustomerExchangeCharge>> customerDelayChargeMap = pdCustomerExchangeCharge
                    .loadAllByCustomerIds(custIds);
            custWithExchangeCharge.stream()
                    .forEach(c -> c.setCustomerExchangeChargePrices(customerDelayChargeMap.get(c.getID())));
        }
        // check for contract special charges
        List<Long> custIds = customerCompliancyList.stream().map(PersistentObject::getID).collect(Collectors.toList());
        // Every DTO starts as compliant for special charges with an empty message; only customers
        // present in the returned map are changed afterwards.
        initializeCompliantForSpecialCharges(customerCompliancyList);
        Map<Long, DTOActiveDesc> nonCompliantSpecialChargesMap = pdCustomerSpecialCharge
                .hasCustomerSpecialChargePrice(custIds, contractID);
        // A map entry whose isActive is true marks the customer as not compliant and carries the
        // description; an inactive entry marks the customer compliant.
        if(!nonCompliantSpecialChargesMap.isEmpty()) {
        	customerCompliancyList.stream().forEach(c -> {
                DTOActiveDesc nonCompliantSpecialCharges = nonCompliantSpecialChargesMap.get(c.getID());
                if(nonCompliantSpecialCharges != null) {
                	c.setSpecialChargeGroup(!nonCompliantSpecialCharges.isActive());
                	if(nonCompliantSpecialCharges.isActive()) {
                    	c.setNotCompliantSpecialCharges(nonCompliantSpecialCharges.getDescription());
                	}
                }
            });
        }
        
        // check for contract emblem templates
        ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main.getBean(ContractCompliancyEmblemTemplateProcessing.class);
        Map<Long, String> checkCompliancyStringByCustId = contractCompliancyEmblemTemplateProcessing.checkContractCompliancy(contractID, custIds);
        // When the check returns results, a customer not in the map is compliant with the marker
        // NOTSHOWINCOMPLIANCYTABLE. An empty string is compliant with empty info, and any other
        // string is non-compliant and shown as the info. An empty map marks every customer
        // compliant with the marker.
        if(!checkCompliancyStringByCustId.isEmpty()) {
        	customerCompliancyList.stream().forEach(c -> {
                String checkCompliancyString = checkCompliancyStringByCustId.get(c.getID());
                c.setEmblemTemplateGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoEmblemTemplate(checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        } else {
        	customerCompliancyList.stream().forEach(c -> {
        		c.setEmblemTemplateGroup(true);
                c.setNotCompliantInfoEmblemTemplate("NOTSHOWINCOMPLIANCYTABLE");
            });
        }
        
        // check for contract wearer functions
        ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main.getBean(ContractCompliancyWearerFunctionProcessing.class);
        Map<Long, String> checkContractCompliancyWearerByCustId = contractCompliancyWearerFunctionProcessing.checkContractCompliancy(contractID, custIds);
        // Wearer functions follow the same rules as emblem templates: absent or empty means
        // compliant, and any other text is the non-compliance info.
        if(!checkContractCompliancyWearerByCustId.isEmpty()) {
        	customerCompliancyList.stream().forEach(c -> {
                String checkCompliancyString = checkContractCompliancyWearerByCustId.get(c.getID());
                c.setWearerFunctionGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoWearerFunction(checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        } else {
        	customerCompliancyList.stream().forEach(c -> {
        		c.setWearerFunctionGroup(true);
                c.setNotCompliantInfoWearerFunction("NOTSHOWINCOMPLIANCYTABLE");
            });
        }
        return customerCompliancyList;
    }
    
    /**
     * Resets the special-charge result of every DTO to compliant with an empty message before the
     * real check is applied.
     */
    private void initializeCompliantForSpecialCharges(ArrayList<DTOCustomerContractCompliancy> customerCompliancyList) {
		customerCompliancyList.stream().forEach(c -> {
    		c.setSpecialChargeGroup(true);
            c.setNotCompliantSpecialCharges("");
        });
	}
	
	/**
	 * Reads one row of the compliancy query in strict column order. A nullable id that comes with
	 * companion columns is handled as a group: when the id is null, the companions are skipped so
	 * later reads stay aligned. That means one column for most ids, two for invoice frequency and
	 * five for the budget-protection flags. The three charge flags are not stored on the DTO; they
	 * decide which lists it joins.
	 */
	private static void readFromRSforCompliancy(ResultSet rs, ArrayList<DTOCustomerContractCompliancy> customerCompliancyList, List<DTOCustomerContractCompliancy> custWithPrepCharge, List<DTOCustomerContractCompliancy> custWithCashDelayCharge, List<DTOCustomerContractCompliancy> custWithExchangeCharge) throws SQLException {
		int index = 1;
		DTOCustomerContractCompliancy dtoCustomerCompliancy;
		long id;
		PaymentTerms pt;
		InvoiceFrequency sfr;
		CustomerBillingComment cbci;
		CustomerBillingComment cbcs;
		dtoCustomerCompliancy = new DTOCustomerContractCompliancy();
		
		// The DTO id is the customer id, CC.CUSTOMER_LINK_ID, which the bulk loaders and the other
		// checks use as the key.
		dtoCustomerCompliancy.setID(rs.getLong(index++));
		dtoCustomerCompliancy.setEndDateCustomerContract(rs.getDate(index++));
		dtoCustomerCompliancy.setStartDateCustomerContract(rs.getDate(index++));
		dtoCustomerCompliancy.setNumber(rs.getLong(index++));
		dtoCustomerCompliancy.setName(rs.getString(index++));
		dtoCustomerCompliancy.setSendStatementByEmail("Y".equals(rs.getString(index++)));
		// Payment terms: a non-null id reads the code from the next column; a null id skips the
		// code column.
		id= rs.getLong(index++); if(!rs.wasNull()) {pt = new PaymentTerms(id); pt.setCode(rs.getString(index++)); dtoCustomerCompliancy.setPaymentTerms(pt);} else {dtoCustomerCompliancy.setPaymentTerms(null); index++;}
		dtoCustomerCompliancy.setPutFinanceChargeOn(rs.getInt(index++));
		// wasNull keeps a missing send-statement value as null instead of the 0 that getInt
		// returns.
		int val=rs.getInt(index++); if(rs.wasNull()) dtoCustomerCompliancy.setSendStatement(null); else dtoCustomerCompliancy.setSendStatement(val);
		id= rs.getLong(index++); if(!rs.wasNull()) {sfr = new InvoiceFrequency(id); sfr.setInvoiceFrequencyNumber(rs.getInt(index++)); dtoCustomerCompliancy.setStatementFrequency(sfr);} else {dtoCustomerCompliancy.setStatementFrequency(null); index++;}
		dtoCustomerCompliancy.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setStatementPerCustomer("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setFinancialChargeDays(rs.getInt(index++));
		// Invoice frequency is a triple of id, number and description; with a null id both
		// companion columns are skipped.
		id= rs.getLong(index++); if(!rs.wasNull()) {InvoiceFrequency ifr = new InvoiceFrequency(id); ifr.setInvoiceFrequencyNumber(rs.getInt(index++)); ifr.setDescription(rs.getString(index++)); dtoCustomerCompliancy.setInvoiceFrequency(ifr);} else  {dtoCustomerCompliancy.setInvoiceFrequency(null);index++;index++;}
		dtoCustomerCompliancy.setMinimumInvoiceAmount(rs.getDouble(index++));
		// comment types: 1 = on invoice, 2 = on statement
		cbci = new CustomerBillingComment(dtoCustomerCompliancy.getID()); cbci.setStartDate(rs.getDate(index++)); cbci.setEndDate(rs.getDate(index++)); cbci.setDescription(rs.getString(index++)); cbci.setType(1); dtoCustomerCompliancy.setCommentOnInvoice(cbci);
		// The statement comment is built like the invoice comment, with type 2, whether or not a
		// CBCS row exists; existence is recorded separately below.
		cbcs = new CustomerBillingComment(dtoCustomerCompliancy.getID()); cbcs.setStartDate(rs.getDate(index++)); cbcs.setEndDate(rs.getDate(index++)); cbcs.setDescription(rs.getString(index++)); cbcs.setType(2); dtoCustomerCompliancy.setCommentOnStatement(cbcs);
		dtoCustomerCompliancy.setSystemUserID(rs.getLong(index++));
		dtoCustomerCompliancy.setTimestamp(rs.getTimestamp(index++));
		// The three id columns (billing info, invoice comment, statement comment) are read only to
		// learn, through wasNull, whether each outer-joined row exists.
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setCustomerBillingInfo(!rs.wasNull());
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setInvoiceCustomerBillingComment(!rs.wasNull());
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setStatementCustomerBillingComment(!rs.wasNull());
		dtoCustomerCompliancy.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
		id = rs.getLong(index++);
		// A name label layout is attached only for a non-null id.
		if(!rs.wasNull()) {LabelLayout nameLbl = new LabelLayout(id);dtoCustomerCompliancy.setNameLabelLayout(nameLbl);}
		else dtoCustomerCompliancy.setNameLabelLayout(null);
		dtoCustomerCompliancy.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
		// Pool-item loss charging is stored as an int, and only 1 counts as true.
		dtoCustomerCompliancy.setChargeLossForPoolItems(rs.getInt(index++)==1);
		dtoCustomerCompliancy.setChargeLossForUniquePoolDays(rs.getInt(index++));
		dtoCustomerCompliancy.setCustomerRelated(rs.getInt(index++));
		dtoCustomerCompliancy.setSoilCount("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setInternetOrdering("Y".equals(rs.getString(index++)));
		// RA access template: a non-null id reads its code from the next column; otherwise that
		// column is skipped.
		int maathID=rs.getInt(index++); if(!rs.wasNull()) {MAATemplateHeader maath = new MAATemplateHeader(maathID); maath.setCode(rs.getString(index++)); dtoCustomerCompliancy.setRAAccessTemplate(maath); } else {dtoCustomerCompliancy.setRAAccessTemplate(null);  index++;}
		dtoCustomerCompliancy.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setChargeRepairs(rs.getInt(index++));
		dtoCustomerCompliancy.setChargeRepairsCOG(rs.getInt(index++));
		dtoCustomerCompliancy.setVariableServices(rs.getInt(index++));
		dtoCustomerCompliancy.setChargeResidualValue("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setChargeLossCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
		// The four budget-protection percentages are read first. wasNull after the fourth,
		// GARMENTLOSSPERCENTAGE, decides what happens next. If it is not null, a
		// CustomerBudgetProtection is built from the four values and the next five Y/N columns; if
		// it is null, those five columns are skipped.
		double materialMaintenacePercentage = rs.getDouble(index++);
		double materialLossPercentage = rs.getDouble(index++);
		double mbyoPPercentage = rs.getDouble(index++);
		double garmentLossPercentage = rs.getDouble(index++);
		if(!rs.wasNull()) {CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection(); customerBudgetProtection.setMaterialMaintenancePercentage(materialMaintenacePercentage);customerBudgetProtection.setMaterialLossPercentage(materialLossPercentage); customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentEmblem("Y".equals(rs.getString(index++))); customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);customerBudgetProtection.setGarmentLossPercentage(garmentLossPercentage); dtoCustomerCompliancy.setCustomerBudgetProtection(customerBudgetProtection); }
		else index+=5;
		dtoCustomerCompliancy.setAutoSoilPercentage(rs.getDouble(index++));
		dtoCustomerCompliancy.setPoRequired(rs.getInt(index++));
		dtoCustomerCompliancy.setGarmentRentSpecification(rs.getInt(index++));
		dtoCustomerCompliancy.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setPaymentType(rs.getInt(index++));
		dtoCustomerCompliancy.setCreditCardPayment(rs.getInt(index++));
		long creditCardChargeScheduleID = rs.getLong(index++);
		// A null credit-card charge schedule stays null instead of becoming 0.
		dtoCustomerCompliancy.setCreditCardChargeSchedule(!rs.wasNull() ? creditCardChargeScheduleID : null);
		// A "Y" in CHARGEPRECHARGES, CASHDELAYCHARGE or CHARGEEXCHANGECHARGE puts the DTO on the
		// matching list for price loading; nothing is stored on the DTO for these flags.
		if("Y".equals(rs.getString(index++)))
			custWithPrepCharge.add(dtoCustomerCompliancy);
		
		if("Y".equals(rs.getString(index++)))
			custWithCashDelayCharge.add(dtoCustomerCompliancy);
		
		if("Y".equals(rs.getString(index++)))
			custWithExchangeCharge.add(dtoCustomerCompliancy);		
		dtoCustomerCompliancy.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNoPrepCharge1stInvoice("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNonGarmentChargeResidualValue("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNonGarmentChargeLossCharge("Y".equals(rs.getString(index++)));
		// CHARGERENTFORLOSS is the last column, so it is read without advancing.
		dtoCustomerCompliancy.setChargeRentForLoss("Y".equals(rs.getString(index)));
		customerCompliancyList.add(dtoCustomerCompliancy);
	}
	
	/**
	 * Returns one DTO per customer and link end date, flagged billing-compliant when every
	 * contract attribute of group 10 matches. For each joined row, the DECODE on CA.INTERNALNAME
	 * picks the comparison for that attribute. It scores 1 when the contract product value is null
	 * or equals the customer product-list value. SUM_CGA adds the scores and COUNT_CA counts the
	 * attribute rows, both multiplied by the number of product lines. Returns null on failure.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(final long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			// Attributes of other groups still join through CGA but leave CA null, because the
			// group number is part of the join condition; they add 0 to SUM_CGA and are not
			// counted in COUNT_CA. For billing method, the two values are compared directly, so a
			// null contract value matches only a null customer value.
			sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n" + 
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					"       sum(DECODE(CA.INTERNALNAME,\n" + 
					"                  'cmbBillingMethod',\n" + 
					"                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n" + 
					"                  'rbChangesPerWeek',\n" + 
					"                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n" + 
					"                  'cbChargeOveruse1',\n" + 
					"                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n" + 
					"                  'cbDelFreqRelatedPricing',\n" + 
					"                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n" + 
					"                  'cbChargeWashesOnlyCOG',\n" + 
					"                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n" + 
					"                  'btnGroupInvBillingType',\n" + 
					"                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n" + 
					"                  'rbMinTurnArround',\n" + 
					"                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n" + 
					"                  'cmbCalcRentEvery',\n" + 
					"                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n" + 
					"                  'cbChargeLossForPool',\n" + 
					"                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n" + 
					"                  'spAfterDays',\n" + 
					"                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS,1, 0),\n" + 
					"                  'rbPriceUsage',\n" + 
					"                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n" + 
					"                  'spAfterWeeks',\n" + 
					"                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n" + 
					"                  'cmbChargeRentNotReturned',\n" + 
					"                  DECODE(CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n" + 
					"                  'spAfterDeprecCharge',\n" + 
					"                  DECODE(CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n" + 
					"                  'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					"                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n" + 
					"                  'cbInvWashBasedOnSoil',\n" + 
					"                  DECODE(CPB.INVWASHBASEDONSOILCOUNT, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n" + 
					"                  'cmbChargeWashesFor4',\n" + 
					"                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n" + 
					"                  'cbReturnStockAllowed5',\n" + 
					"                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n" + 
					"                  'cmbSeasonType',\n" + 
					"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" + 
					"                  'cmbSeasonalRent',\n" + 
					"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT, 1, 0),\n" + 
					"                  'cbChargeRentInactive',\n" + 
					"                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n" + 
					"                  'cbrbSystematicReplacement',\n" + 
					"                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n" + 
					"                  'dfPercOfSoilCount',\n" + 
					"                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n" + 
					"                  'dfPercOfCircInv',\n" + 
					"                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n" + 
					"                  'dfPercOfBilledQty',\n" + 
					"                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n" + 
					"                  'cmbCalculateEvery',\n" + 
					"                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n" + 
					"                  'cbSRCChargeRent',\n" + 
					"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT,1, 0),\n" + 
					"                  'cbShowFOCInv',\n" + 
					"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" + 
					"                  'cbResetRvUponReissue',\n" + 
					"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" + 
					"                  'cbDeliverReplaceQty',\n" + 
					"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" + 
					"                 'cmbResidualValueScheme',\n" + 
					"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0),             0)) as SUM_CGA,        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE    from CONTRACTCUSTOMER CC   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,        CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" + 
					"  left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" + 
					"       PRODUCTLISTPERCUSTOMER    PLPC,\n" + 
					"       CONTRACTPRODUCTPLPC       CPLPC\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					"   and PLPC.DATEINACTIVE >= ?\n" + 
					"   and CC.ENDDATE >= ?    and CC.CONTRACT_ID = ?\n" + 
					" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number
			stmt.setInt(index++, 10);
			// The group number is bound first because it sits in the join condition, which comes
			// before the where clause in the text. Today's date then serves the product-list and
			// link end-date tests, and the contract id comes last.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int idx = 1;
				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				int sumCGA =rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// Compliant when every counted attribute row matched, or when the contract has no
				// attributes in the group. For example, 3 attributes over 2 product lines give
				// COUNT_CA 6. One mismatching line for one attribute gives SUM_CGA 5, and the
				// customer is not compliant.
				dto.setBillingGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				list.add(dto);
			}
			return list;
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

        /**
         * Logistics variant of the same scheme: it compares the order and delivery settings of
         * CONTRACTPRODUCTORDERDELIVERY with the product list for attribute group 12. Returns null
         * on failure.
         */
        public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
			try {

				String sqlStatement =
		" select CC.CUSTOMER_LINK_ID, \n" + 
		"         (select C.CUSTOMERNUMBER \n" + 
		"            from CUSTOMER C \n" + 
		"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
		"         (select C.NAME \n" + 
		"            from CUSTOMER C \n" + 
		"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
		"         sum(DECODE(CA.INTERNALNAME, \n" + 
		"                    'rbDelayedEvenExchange', \n" + 
		"                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n" + 
		"                    'cbDeeDeliveryFrequency', \n" + 
		"                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n" + 
		"                    'cbStraightEvenExchange', \n" + 
		"                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n" + 
		"                    'cbOrderViaWeb', \n" + 
		"                    DECODE(CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n" + 
		"                    'cmbSoilCountMethod', \n" + 
		"                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n" + 
		"                    'cbCleanCounted', \n" + 
		"                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n" + 
		"                    'cbCodeUniquely', \n" + 
		"                    DECODE(CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n" + 
		"                    'cbOnSiteInventoryCount', \n" + 
		"                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n" + 
		"                    'cbAutomaticSales', \n" + 
		"                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n" + 
		"                    'cbCustomerRelated', \n" + 
		"                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n" + 
		"                    'cbAutoReplAfterLifeTime', \n" + 
		"                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n" + 
		"                    'cmbAllowReturnToStock', \n" + 
		"                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n" + 
		"                    'cmbRaggedItemAction', \n" + 
		"                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n" +
                "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n" +
                "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n" +
		"               0)) as SUM_CGA," +
		"         count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE " +		
		"   from CONTRACTCUSTOMER CC" +
		"   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID" +
		"   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?," + 
		"        CONTRACTPRODUCT CP \n" + 
		"  left outer join CONTRACTPRODUCTORDERDELIVERY CPOL on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" + 
		"       PRODUCTLISTPERCUSTOMER PLPC," +
		"        CONTRACTPRODUCTPLPC CPLPC" +
		"    where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
		"     and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
		"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
		"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
		"     and PLPC.DATEINACTIVE >= ? \n" +
		"     and CC.ENDDATE >= ?" +
		"      and CC.CONTRACT_ID = ? \n" + 
		"   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE " +
		" \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Group 12 is bound first for the join condition, then two copies of today and the
				// contract id.
				stmt.setInt(index++, 12);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setLong(index, contractID);
				
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA = rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					dto.setLogisticsgGroup(sumCGA == countCA || countCA == 0);
					dto.setEndDateCustomerContract(rs.getDate(idx));  
					list.add(dto);
				}
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
				}
		
		}finally {DbUtils.close(rs, stmt);}
		
		return list;
	}

	/**
	 * Miscellaneous variant for attribute group 13, comparing CONTRACTPRODUCTMISCELLANEOUS with
	 * the product list. The remark is compared directly, so a null contract remark matches only a
	 * null customer remark.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException {
		// When SIMPLEINVOICEPO is 0, the purchase-order number and line attributes are part of the
		// DECODE list; otherwise their text is left out of the SQL.
		int ssSIMPLEINVOICPO = systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO");
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
			try {

				String sqlStatement =
		"  select CC.CUSTOMER_LINK_ID, \n" +
		"        (select C.CUSTOMERNUMBER \n" + 
		"           from CUSTOMER C \n" + 
		"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
		"        (select C.NAME \n" + 
		"           from CUSTOMER C \n" + 
		"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
		"        sum(DECODE(CA.INTERNALNAME, \n" + 
		"                   'txtCode', \n" + 
		"                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n" + 
		"                   'txtDescription', \n" + 
		"                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n" + 
		"                   'dfEANNumber', \n" + 
		"                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n" + 
		"                   'txtNANNumber', \n" + 
		"                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n" + 
		"                   'srfSalesPerson', \n" + 
		"                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n" + 
		"                   'srfSalesEmployee2', \n" + 
		"                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n" + 
		"                   'cbCommissionPayable', \n" + 
		"                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n" + 
				(ssSIMPLEINVOICPO == 0 
		? "                 'cmbPurchaseOrderNumber', \n" +
		"                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n" + 
		"                   'cmbPurchaseOrderLine', \n" + 
		"                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
		: " ") +
		"                   'cmbGainReason', \n" + 
		"                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n" + 
		"                   'cmbGainCompetitor', \n" + 
		"                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n" + 
		"                   'cmbLostReason', \n" + 
		"                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n" + 
		"                   'cmbLostCompetitor', \n" + 
		"                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n" + 
		"                   'txtRemark', \n" + 
		"                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n" + 
		"             0)) as SUM_CGA," +
		"        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE " +		
		"   from CONTRACTCUSTOMER CC" +
		"   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID" +
		"   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?," + 
		"        CONTRACTPRODUCT CP" + 
		"    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" + 
		"       PRODUCTLISTPERCUSTOMER PLPC," +
		"        CONTRACTPRODUCTPLPC CPLPC" +
		"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
		"    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
		"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
		"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
		"    and PLPC.DATEINACTIVE >= ? \n" +
		"    and CC.ENDDATE >= ?" +
		"     and CC.CONTRACT_ID = ? \n" + 
		"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE " +
		" \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 13);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setLong(index, contractID);
				
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA = rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					dto.setMiscellaneousGroup(sumCGA == countCA || countCA == 0);
					dto.setEndDateCustomerContract(rs.getDate(idx));  
					list.add(dto);
				}
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
				}
		
		}finally {DbUtils.close(rs, stmt);}
		
		return list;
	}

	/**
	 * Budget-protection compliancy per customer, grouped only by customer. For each product line,
	 * the inner sum counts matching fields and the outer DECODE turns it into 1 only when all of
	 * them match. The query also returns the row count, the customer's first general price list of
	 * the bound price type by priority, and the number of customer-specific budget-protection
	 * prices.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		// The expected number of matching fields equals the number of DECODE terms: 7 normally,
		// and 8 when BUDGETPROTECTIONGLPPERC adds the garment loss percentage term. With 8 terms
		// and 7 matches the inner sum is 7, not 8, so that line scores 0.
		int numberOfBudgetProtectionAttributes = ssBUDGETPROTECTIONGLPPERC>0 ? 8 : 7;  
		
		try {
				String sqlStatement =  
		" select CC.CUSTOMER_LINK_ID, " +
		" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
		" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
		"sum(DECODE( " +
		"     DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0) + " +
		"    DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) + " +
		"    DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0) + " +
		"     DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)+ " +
		"     DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)+ " +
		(ssBUDGETPROTECTIONGLPPERC>0 ? "DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0) + " : "") +
		"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)+ " +
		"     DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0), " +
		numberOfBudgetProtectionAttributes+", 1, 0)), " +
		"     count(1), " +
		"\t\t\t(select X.GENERALPRICELIST_ID " +
		"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR, " +
		"                       PLC.GENERALPRICELIST_ID " +
		"                  from PRICELISTPERCUSTOMER PLC " +
		"                 where PLC.PRICETYPE = ? " +
		"                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X " +
		"         where X.ROWNR = 1), " +
		"     count(CBPP.PRICE) " +
		" from CONTRACTCUSTOMER            CC, " +
		"      CONTRACTPRODUCTPLPC         CPLPC, " +
		"      CONTRACTPRODUCTBGPROTECTION CPBP, " +
		"\t\t\t CONTRACTPRODUCT CP, " +
		"      PRODUCTLISTPERCUSTOMER      PLPC " +
		"      left outer join CUSTOMERBGPROTECTIONPRICE CBPP on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " + 
		" \t\t left outer join PLPCBUDGETPROTECTION PLPCBP on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
		" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
		"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +  
		"  \t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
		"\t\t\tand CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
		"\t\t\tand CP.CONTRACT_ID = CC.CONTRACT_ID " +
		"  \t\tand PLPC.DATEINACTIVE >= ? " + 
		" \t\tand CC.ENDDATE >= ? " +
		"  \t\tand CC.CONTRACT_ID = ? " +
		" group by CC.CUSTOMER_LINK_ID";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// 9 is bound as the price type for the price-list subselect in the select list,
				// which comes first in the text; two copies of today and the contract id follow.
				stmt.setInt(index++, 9);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setLong(index, contractID);
				
				rs = stmt.executeQuery();

				while(rs.next()){
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i++);
					long generalPriceListID = rs.getLong(i++);
					long customerBGPrices = rs.getInt(i);
					// Compliant when every product line matched and either a general price list of
					// that type was found or the customer has no specific budget-protection
					// prices. A missing price list reads as 0 and fails the > 0 test.
					dto.setBudgetProtectionGroup(sumCompliancy == countCompliancy && (generalPriceListID > 0 || customerBGPrices == 0));
					
					list.add(dto);
				}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	
	/**
	 * Image-care compliancy per customer: a product line scores 1 when the contract product's
	 * IMAGECARE is null or equals the product list's value. The customer is compliant when every
	 * line scored 1. Returns null on failure.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
				String sqlStatement =
		" select CC.CUSTOMER_LINK_ID, " +
		" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
		" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
		" sum(DECODE(CPIC.IMAGECARE, null, 1, PLPC.IMAGECARE, 1, 0)), " +
		" count(1) " +
		" from CONTRACTCUSTOMER          CC, " + 
		"      CONTRACTPRODUCTPLPC       CPLPC, " +
		"      CONTRACTPRODUCT\t\t       CP, "  +
		"      CONTRACTPRODUCTIMAGECARE CPIC, " + 
		"      PRODUCTLISTPERCUSTOMER    PLPC " +
		" where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
		" and CP.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " +
		" and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
		" and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
		" and PLPC.DATEINACTIVE >= ? " +
		" and CC.ENDDATE >= ? " +
		" and CC.CONTRACT_ID = ? " +
		" and CP.CONTRACT_ID = CC.CONTRACT_ID " +  
		" group by CC.CUSTOMER_LINK_ID";

				
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
	            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
	            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setLong(index, contractID);
				
				rs = stmt.executeQuery();

				while(rs.next()){
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i);
					dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy);
					
					list.add(dto);
				}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	/**
	 * Get the billing compliancy to a customer.
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(
			final long contractProductID) throws ServerArchipelException {
		// Per-product variant of the billing check. CGA and CA are inner-joined, so only customers
		// of contracts with group 10 attributes appear, and only attributes with sequence numbers
		// above 0 and up to 18 are counted. getCustomerAddBillingCompliancyForContractProduct
		// covers the attributes above 18. Compliant when the sum equals count(1). Returns null on
		// failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {

				String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n"
						+ "       (select C.CUSTOMERNUMBER\n"
						+ "          from CUSTOMER C\n"
						+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
						+ "       (select C.NAME\n"
						+ "          from CUSTOMER C\n"
						+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
						+ "       sum(DECODE(CA.INTERNALNAME,\n"
						+ "                  'cmbBillingMethod',\n"
						+ "                  DECODE(CPB.BILLINGMETHOD, null, 1, PLPC.BILLINGMETHOD, 1, 0),\n"
						+ "                  'rbChangesPerWeek',\n"
						+ "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n"
						+ "                  'cbChargeOveruse1',\n"
						+ "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n"
						+ "                  'cbDelFreqRelatedPricing',\n"
						+ "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n"
						+ "                  'cbChargeWashesOnlyCOG',\n"
						+ "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n"
						+ "                  'btnGroupInvBillingType',\n"
						+ "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n"
						+ "                  'rbMinTurnArround',\n"
						+ "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n"
						+ "                  'cmbCalcRentEvery',\n"
						+ "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n"
						+ "                  'cbChargeLossForPool',\n"
						+ "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n"
						+ "                  'spAfterDays',\n"
						+ "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n"
						+ "                  'rbPriceUsage',\n"
						+ "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n"
						+ "                  'spAfterWeeks',\n"
						+ "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
						+ "                  'cmbChargeRentNotReturned',\n"
						+ "                  DECODE( CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n"
						+ "                  'spAfterDeprecCharge',\n"
						+ "                  DECODE( CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
						+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
						+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
						+ "                  'cbInvWashBasedOnSoil',\n"
						+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n"
						+ "                  'cmbChargeWashesFor4',\n"
						+ "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n"
						+ "                  'cbReturnStockAllowed5',\n"
						+ "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n"
						+ "                  0)),\n"
						+ "       count(1), CC.ENDDATE\n"
						+ "  from CONTRACTCUSTOMER          CC,\n"
						+ "       COMPLIANCYGROUPATTRIBUTES CGA,\n"
						+ "       CONTRACTATTRIBUTE         CA,\n"
						+ "       CONTRACTPRODUCT           CP\n"
						+ "  left outer join CONTRACTPRODUCTBILLING CPB\n"
						+ "    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n"
						+ " ,PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
						+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
						+ "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
						+ "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
						+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
						+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
						+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
						+ "   and CA.GROUPNUMBER = ? "
						+ " \n"
						+ "   and CP.CONTRACTPRODUCT_ID = ?\n"
						+ "   and CA.SEQUENCENUMBER > ?\n"
						+ "   and CA.SEQUENCENUMBER <= ?"
						+ "    and PLPC.DATEINACTIVE >= ? "
						+ "   and CC.ENDDATE >= ? "
						+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Bind order: group number, contract product, sequence lower bound 0 and upper
				// bound 18, then today twice.
				stmt.setInt(index++, 10);
				stmt.setLong(index++, contractProductID );
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 18);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int i = 1;
					dto.setID( rs.getLong(i++));
					dto.setNumber( rs.getLong(i++));
					dto.setName( rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					dto.setBillingGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract(rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the  customer logistics .
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		// Per-product logistics check for group 12 with inner-joined attributes; compliant when
		// every attribute row matched. Returns null on failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {
				String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n"
						+ "         (select C.CUSTOMERNUMBER \n"
						+ "            from CUSTOMER C \n"
						+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
						+ "         (select C.NAME \n"
						+ "            from CUSTOMER C \n"
						+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
						+ "         sum(DECODE(CA.INTERNALNAME, \n"
						+ "                    'rbDelayedEvenExchange', \n"
						+ "                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n"
						+ "                    'cbDeeDeliveryFrequency', \n"
						+ "                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n"
						+ "                    'cbStraightEvenExchange', \n"
						+ "                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n"
						+ "                    'cbOrderViaWeb', \n"
						+ "                    DECODE( CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n"
						+ "                    'cmbSoilCountMethod', \n"
						+ "                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n"
						+ "                    'cbCleanCounted', \n"
						+ "                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n"
						+ "                    'cbCodeUniquely', \n"
						+ "                    DECODE( CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n"
						+ "                    'cbOnSiteInventoryCount', \n"
						+ "                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n"
						+ "                    'cbAutomaticSales', \n"
						+ "                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n"
						+ "                    'cbCustomerRelated', \n"
						+ "                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n"
						+ "                    'cbAutoReplAfterLifeTime', \n"
						+ "                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n"
						+ "                    'cmbAllowReturnToStock', \n"
						+ "                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n"
						+ "                    'cmbRaggedItemAction', \n"
						+ "                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n"
						+ "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n"
						+ "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n"
						+ "                    0)), \n"
						+ "         count(1), CC.ENDDATE \n"
						+ "    from CONTRACTCUSTOMER          CC, \n"
						+ "         COMPLIANCYGROUPATTRIBUTES CGA, \n"
						+ "         CONTRACTATTRIBUTE         CA, \n"
						+ "         CONTRACTPRODUCT           CP \n"
						+ "    left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n"
						+ "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n"
						+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n"
						+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
						+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n"
						+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
						+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
						+ "     and CA.GROUPNUMBER = ? \n"
						+ "     and CP.CONTRACTPRODUCT_ID = ? \n"
						+ "     and PLPC.DATEINACTIVE >= ? \n"
						+ "     and CC.ENDDATE >= ? " 
						+ "   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 12);
				stmt.setLong(index++, contractProductID);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int i = 1;
					dto.setID( rs.getLong(i++));
					dto.setNumber( rs.getLong(i++));
					dto.setName( rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					dto.setLogisticsgGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the miscellaneous compliancy to a customer.
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		// Per-product miscellaneous check for group 13. Here the PO attributes are always in the
		// list, and the remark uses the same null-as-match rule as the other fields.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {
				String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n"
						+ "        (select C.CUSTOMERNUMBER \n"
						+ "           from CUSTOMER C \n"
						+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
						+ "        (select C.NAME \n"
						+ "           from CUSTOMER C \n"
						+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
						+ "        sum(DECODE(CA.INTERNALNAME, \n"
						+ "                   'txtCode', \n"
						+ "                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n"
						+ "                   'txtDescription', \n"
						+ "                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n"
						+ "                   'dfEANNumber', \n"
						+ "                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n"
						+ "                   'txtNANNumber', \n"
						+ "                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n"
						+ "                   'srfSalesPerson', \n"
						+ "                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n"
						+ "                   'srfSalesEmployee2', \n"
						+ "                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n"
						+ "                   'cbCommissionPayable', \n"
						+ "                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n"
						+ "                   'cmbPurchaseOrderNumber', \n"
						+ "                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n"
						+ "                   'cmbPurchaseOrderLine', \n"
						+ "                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
						+ "                   'cmbGainReason', \n"
						+ "                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n"
						+ "                   'cmbGainCompetitor', \n"
						+ "                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n"
						+ "                   'cmbLostReason', \n"
						+ "                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n"
						+ "                   'cmbLostCompetitor', \n"
						+ "                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n"
						+ "                   'txtRemark', \n"
						+ "                   DECODE(CPM.REMARK, null, 1, PLPC.REMARK, 1, 0), \n"
						+ "                   0)), \n" 
						+ "        count(1), CC.ENDDATE \n"
						+ "   from CONTRACTCUSTOMER          CC, \n"
						+ "        COMPLIANCYGROUPATTRIBUTES CGA, \n"
						+ "        CONTRACTATTRIBUTE         CA, \n"
						+ "        CONTRACTPRODUCT           CP \n"
						+ "   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n"
						+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n"
						+ "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n"
						+ "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
						+ "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n"
						+ "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
						+ "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
						+ "    and CA.GROUPNUMBER = ? \n"
						+ "    and CP.CONTRACTPRODUCT_ID = ? \n"
						+ "    and PLPC.DATEINACTIVE >= ? \n"
						+ "    and CC.ENDDATE >= ? \n"
						+ "  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 13);
				stmt.setLong(index++, contractProductID);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int i = 1;
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					dto.setMiscellaneousGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get all customer compliancy to image care group 
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		// Per-product image-care check. NVL turns null on either side into 0 before comparing, so
		// null and 0 count as equal. A customer is compliant only when every line matches and no
		// customer-specific image-care price exists, and both the group flag and the product-list
		// field flag get that result.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			try {
				String sqlStatement = " select CC.CUSTOMER_LINK_ID, " 
						+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " 
						+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, "
						+ " sum(DECODE(NVL(PLPC.IMAGECARE, 0), NVL(CPIC.IMAGECARE, 0), 1, 0)), " 
						+ " count(1), " 
						+ " count(CICP.PRICE), CC.ENDDATE " 
						+ " from CONTRACTCUSTOMER          CC, " 
						+ "      CONTRACTPRODUCTPLPC       CPLPC, " 
						+ "      CONTRACTPRODUCTIMAGECARE  CPIC, " 
						+ "      PRODUCTLISTPERCUSTOMER    PLPC "						
						+ "      left outer join CUSTOMERIMAGECAREPRICE CICP "
						+ "                 on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " 
						+ "                 and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " 
						+ "                 and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " 
						+ " where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " 
						+ " and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " 
						+ " and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID "
						+ " and CPLPC.CONTRACTPRODUCT_ID = ? "  
						+ " and PLPC.DATEINACTIVE >= ? "
						+ " and CC.ENDDATE >= ? " 
						+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
						
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, contractProductID);
				stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i++);
					int customerImageCarePrices = rs.getInt(i++);
					dto.setImageCareProtectionGroup( sumCompliancy == countCompliancy && customerImageCarePrices == 0);
					dto.setPlpcImageCareField( sumCompliancy == countCompliancy && customerImageCarePrices == 0);
					dto.setEndDateCustomerContract ( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Per-product budget-protection check. The product of the field DECODEs is 1 only when every
	 * field matches, because any mismatch multiplies in a 0. The customer is compliant when the
	 * sum over lines equals the line count and the customer has no specific budget-protection
	 * prices. The garment loss percentage factor is included only when BUDGETPROTECTIONGLPPERC is
	 * above 0. On failure, the list read so far is returned.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");

		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " +
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," +
					" sum( " +
					"     DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0)* " +
					"     DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0)* " +
					"     DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)* " +
					"     DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)* " +
							(ssBUDGETPROTECTIONGLPPERC > 0 ? " DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0)* " : "") +
					"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)* " +
					"     DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0)* " +
					"			DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) " +
					"    ), " +
					"     count(1), " +
					"     count(CBPP.PRICE), CC.ENDDATE " +
					" from CONTRACTCUSTOMER            CC, " +
					"      CONTRACTPRODUCTPLPC         CPLPC, " +
					"      CONTRACTPRODUCTBGPROTECTION CPBP, " +
					"      PRODUCTLISTPERCUSTOMER      PLPC " +
					"      left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
					"					on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
					"					and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"					and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
					"			left outer join PLPCBUDGETPROTECTION PLPCBP  " +
					"			on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
					"      and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   " +
					"		and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
					"		and CPLPC.CONTRACTPRODUCT_ID = ? " +
					" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE"
					;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i++);
				//budget protection priority is for prices defined for the customer, if any..
				dto.setPlpcBudgetProtectionField((sumCompliancy == countCompliancy) && (customerBGPrices == 0));
				dto.setEndDateCustomerContract(rs.getDate(i));				
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Additional-billing attributes are the group 10 attributes with sequence numbers above 18,
	 * the part getCustomerBillingCompliancyForContractProduct does not cover. Returns null on
	 * failure.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {

			String sqlStatement =
					"  select CC.CUSTOMER_LINK_ID,\n" +
							" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
							" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
							"       sum(DECODE(CA.INTERNALNAME,\n" +
							"                  'cmbSeasonType',\n" +
							"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" +
							"                  'cmbSeasonalRent',\n" +
							"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT,1, 0),\n" +
							"                  'cbChargeRentInactive',\n" +
							"                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n" +
							"                  'cbrbSystematicReplacement',\n" +
							"                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n" +
							"                  'dfPercOfSoilCount',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n" +
							"                  'dfPercOfCircInv',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n" +
							"                  'dfPercOfBilledQty',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n" +
							"                  'cmbCalculateEvery',\n" +
							"                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n" +
							"                  'cbSRCChargeRent',\n" +
							"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT, 1, 0),\n" +
							"                  'cbShowFOCInv',\n" +
							"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" +
							"                  'cbResetRvUponReissue',\n" +
							"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" +
							"                  'cbDeliverReplaceQty',\n" +
							"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" +
							" \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n" +
							"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0), \n" +
							"                  0)),\n" +
							"       count(1), CC.ENDDATE\n" +
							"  from CONTRACTCUSTOMER          CC,\n" +
							"       COMPLIANCYGROUPATTRIBUTES CGA,\n" +
							"       CONTRACTATTRIBUTE         CA,\n" +
							"       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" +
							"       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" +
							"       PRODUCTLISTPERCUSTOMER    PLPC,\n" +
							"       CONTRACTPRODUCTPLPC       CPLPC\n" +
							" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
							"   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
							"   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
							"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
							"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							"   and CA.GROUPNUMBER = ?\n" +
							"   and CP.CONTRACTPRODUCT_ID = ?\n" +
							"   and CA.SEQUENCENUMBER > ? " +
							"   and PLPC.DATEINACTIVE >= ? " +
							"   and CC.ENDDATE >= ? " +
							" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			stmt.setInt(index++, 18);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);

				dto.setBillingGroup(sumCompliancy == countCompliancy);     //only 'true' (1) is counted...
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}


	/**
	 * Lists links of the contract to which the contract product can still be added. A link
	 * qualifies when it ends after today, its customer is active and has at least one delivery
	 * day, and no product-list line of that customer is tied to the product yet. The brand filter
	 * is added only when requested and the contract is branded, which requires loading the
	 * contract first.
	 */
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(
			long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Contract contract = new Contract(contractID);
		pdContract.loadInfo(contract);
		boolean areProductAndContractBranded = restrictToCustomersWithBrands && contract.isBranded();

		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();


		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,  "+
					"CC.CUSTOMER_LINK_ID,  " +
					"C.CUSTOMERNUMBER,  " +
					"C.NAME,  " +
					"CC.ENDDATE,  " +
					"CC.STARTDATE "
							+ getPartialSQLForAddContractProdToCust(areProductAndContractBranded);

			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
				stmt.setLong(index++, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}

	/**
	 * Returns the ALLOWNONCONTRACTPRODUCTS value of the first link row found for the customer,
	 * where "Y" means true. A customer without links, or a failure, gives true. The query has no
	 * ordering, so with several links the row used is the one the database returns first.
	 */
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try {
			String sqlStatement =
					"select C.ALLOWNONCONTRACTPRODUCTS \n" +
							"              from CONTRACTCUSTOMER CC, CONTRACT C\n" +
							"  where CC. CUSTOMER_LINK_ID = ?\n" +
							"         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			if (rs.next()) {
				result = "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * True as soon as the customer has any link, ended or not.
	 */
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement =
					"select 1\n" +
							"              from CONTRACTCUSTOMER CC\n" +
							"  where CC.CUSTOMER_LINK_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * True as soon as the contract has any linked customer, ended or not.
	 */
	public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sqlStatement =
					"select 1\n" +
							"  from CONTRACTCUSTOMER CC\n" +
							"  where CC.CONTRACT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractId);

			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Finds customers that can be added to a primary contract. CONTRACTCUSTMAX holds, per
	 * customer, the highest link id on this contract; it is outer-joined, so customers not yet
	 * linked come back with a null link id that reads as 0. A customer is excluded when it has a
	 * link ending on or after fromStartDate on another CATEGORY 3 contract, or on a CATEGORY 3
	 * contract tied to a different primary contract. It must also have CONTRACTUSAGE 1 and a
	 * default business unit of the user's group.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, Date fromStartDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();

		try {
			String sqlStatement =
					"with CONTRACTCUSTMAX as (select max(CCUST.CONTRACTCUSTOMER_ID) as CCID, CCUST.CUSTOMER_LINK_ID " +
							"   from CONTRACTCUSTOMER CCUST   where CCUST.CONTRACT_ID = ?   " +
							"group by CCUST.CONTRACT_ID, CCUST.CUSTOMER_LINK_ID)" +
							"select CM.CCID,       C.CUSTOMER_ID,       C.CUSTOMERNUMBER,       C.NAME,       " +
							"C.DATEACTIVE,       C.DATEINACTIVE,       C.DEFAULTBUSINESSUNIT_ID,       " +
							"(select B.CODE          from BUSINESSUNIT B         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)," +
							"       (select CB.CODE          from CONTRACTCUSTOMERBRAND CCB          left outer join CONTRACTBRAND CB            " +
							"on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID         where CCB.CONTRACTCUSTOMER_ID = CM.CCID)," +
							"       (select CB.DESCRIPTION          from CONTRACTCUSTOMERBRAND CCB          left outer join CONTRACTBRAND CB            " +
							"on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID         where CCB.CONTRACTCUSTOMER_ID = CM.CCID)," +
							"(select CC.ENDDATE from CONTRACTCUSTOMER CC where CC.CONTRACTCUSTOMER_ID = CM.CCID) CCENDATE  " +
							"from CUSTOMER C  " +
							"left outer join CONTRACTCUSTMAX CM    on C.CUSTOMER_ID = CM.CUSTOMER_LINK_ID " +
							"where not exists (select 1          from CONTRACTCUSTOMER CC, CONTRACT CT         " +
							"where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID           and CC.CONTRACT_ID = CT.CONTRACT_ID           " +
							"and CC.ENDDATE >= ?           and CT.CATEGORY = ?           and CT.CONTRACT_ID <> ?)   " +
							"and not exists (select 1          " +
							"from CONTRACTCUSTOMER CC, CONTRACT CT         " +
							"where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID           " +
							"and CC.CONTRACT_ID = CT.CONTRACT_ID           " +
							"and CC.ENDDATE >= ?           " +
							"and CT.CATEGORY = ?           " +
							"and (select CPTSL.PRIMARYCONTRACT_ID                  " +
							"from CONTRACTPRIMARYTOSECLINK CPTSL                 " +
							"where CPTSL.SECONDARYCONTRACT_ID = CT.CONTRACT_ID) <> ?)   " +
							"and C.CONTRACTUSAGE = ?   " +
							"and C.DEFAULTBUSINESSUNIT_ID in       (select BU.BUSINESSUNIT_ID          " +
							"from BUSINESSUNITSPERUSERGROUP BU         where BU.USERGROUP_ID = ?)";

			// Optional filters are appended in a fixed order and bound later in the same order. A
			// value of 0 or less, or a null or empty name, leaves the filter out.
			if (currencyID > 0) {
				sqlStatement += " and C.CURRENCY_ID = ?";
			}

			if (nationalAccountID > 0) {
				sqlStatement += " and C.NATIONALACCOUNT_ID = ?";
			}

			if (chainID > 0) {
				sqlStatement += " and C.CHAIN_ID = ?";
			}

			if ((customerName != null) && !customerName.isEmpty()) {
				sqlStatement += " and upper(C.NAME) like ?";
			}
			if (customerNumber > 0) {
				sqlStatement += " and C.CUSTOMERNUMBER = ?";
			}

			sqlStatement += "	order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, fromStartDate);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, fromStartDate);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());

			if (currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}

			if (nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}

			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}

			if ((customerName != null) && !customerName.isEmpty()) {
				// The name filter is case-insensitive and matches anywhere: both sides are
				// upper-cased and the text is wrapped in %.
				stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
			}
			if (customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				// The start and end setters first receive the customer's DATEACTIVE and
				// DATEINACTIVE. The end date is then overwritten by the link's end date from the
				// last column, so only the start keeps the customer value.
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));				
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return contractCustomers;
	}

	/**
	 * Finds customers that may join a secondary contract: customers linked to the contract's
	 * primary contract, looked up through CONTRACTPRIMARYTOSECLINK, with CONTRACTUSAGE 1 and a
	 * default business unit of the user's group. The link id and brand on this contract come from
	 * subselects and are null when there is no link yet.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName,
			long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();

		try {
			// @formatter:off
			String sqlStatement = 
					"select\t(select CCUST.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CCUST where CCUST.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CCUST.CONTRACT_ID = ?),\n" +
					" C.CUSTOMER_ID,\n" +
		 			"       C.CUSTOMERNUMBER,\n" +
		 			"       C.NAME,\n" +
		 			"       C.DATEACTIVE,\n" +
		 			"       C.DATEINACTIVE,\n" +
					"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID,\n" +
					"\t\t\t\t(select B.CODE\n" +
					"          from BUSINESSUNIT B\n" +
					"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)\n" +
					" ,( select cb.code "+
					"  from contractcustomer cc left outer join contractcustomerbrand ccb on"+
					"  cc.contractcustomer_id = ccb.contractcustomer_id\n"+
					"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n"+
					"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n"+
					"                                                   and cc.contract_id = ? ) \n"+
					"  ,( select cb.description "+
					"  from contractcustomer cc left outer join contractcustomerbrand ccb on"+
					"  cc.contractcustomer_id = ccb.contractcustomer_id\n"+
					"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n"+
					"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n"+
					"                                                   and cc.contract_id = ? ) \n"+
					"   from CUSTOMER C\n" +
					" where  C. CUSTOMER_ID in\n" +
					"       (select CC.CUSTOMER_LINK_ID\n" +
					"          from CONTRACTCUSTOMER CC\n" +
					"         where CC.CONTRACT_ID = \n" +
					"               (select CPTSL.PRIMARYCONTRACT_ID\n" +
					"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
					"                 where CPTSL.SECONDARYCONTRACT_ID = ?))" +
					"\t\t\t\tand C.CONTRACTUSAGE = ?\n" +
					"\t\t\t\tand C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BU where BU.USERGROUP_ID = ?)\n";
			// @formatter:on

			// Currency
			if (currencyID > 0) {
				sqlStatement += "   and C.CURRENCY_ID = ?\n";
			}

			// National Account
			if (nationalAccountID > 0) {
				sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
			}

			// Chain
			if (chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ?\n";
			}

			// Customer Name
			if (customerName != null && !customerName.isEmpty()) {
				sqlStatement += "   and upper(C.NAME) like ?\n";
			}

			// Customer Number
			if (customerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
			}

			sqlStatement += "\torder by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The contract id fills four placeholders: the link id subselect, the brand code and
			// description subselects, and the primary-contract lookup.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);

			stmt.setInt(index++, 1);
			stmt.setLong(index++, this.getSession().getSysUserProfile().getUserGroup().getID());

			if (currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}

			if (nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}

			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}

			if (customerName != null && !customerName.isEmpty()) {
				stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
			}

			if (customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));

				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}

	/**
	 * Looks up the link id and loads the link with loadInfo. When no link exists, the id is -1 and
	 * loadInfo reaches its no-row path, which goes to the handler.
	 */
	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
		long ccID = this.getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);

		this.loadInfo(cc);

		return cc;
	}

	/**
	 * Returns the first link id for the pair, or -1 when there is none or the query fails.
	 */
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long contratcCustomerID = -1;

		try {
			// @formatter:off
			String sqlStatement = 
					"select CC.CONTRACTCUSTOMER_ID\n" +
					"  from CONTRACTCUSTOMER CC\n" +
					"  where CC.CUSTOMER_LINK_ID = ?\n" + 
					"\t\tand CC.CONTRACT_ID = ?";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				contratcCustomerID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contratcCustomerID;
	}

	/**
	 * Counts the customer's links still running by database time (sysdate) that have no install
	 * date; any count above 0 gives true.
	 */
	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			// @formatter:off
			String sqlStatement = 
		 			"select count(CC.CONTRACTCUSTOMER_ID)\n" +
		 			"  from CONTRACTCUSTOMER CC\n" +
		 			" where CC.CUSTOMER_LINK_ID = ?\n" +
		 			"   and CC.INSTALLDATE is null\n" +
		 			"   and CC.ENDDATE > sysdate";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = (rs.getLong(1) > 0);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Sets the install date from the given long, converted by ABSDateUtils.fromLongToDate, and
	 * records user and time.
	 */
	public void updateInstallDate(long contractCustomerID, long firstInvoiceDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// @formatter:off
			sqlStatement =
					"\tupdate CONTRACTCUSTOMER CC\n" +
		    		"      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n" +
		    		"    where CC.CONTRACTCUSTOMER_ID = ?\n";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractCustomerID);

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Lists the contract's links with their two quantity-control flags, customer number and name
	 * from CUSTOMER_LINK, and brand. The DTO id is the link id, which
	 * updateContractCustomersForQuantityControl uses to write the flags back.
	 */
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)  throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<DTOContractCustomerForQuantityControl> result = new ArrayList<>();

			try {
				// @formatter:off
				String sqlStatement = 
						"select CC.CONTRACTCUSTOMER_ID, "
						+ "       C.CUSTOMER_LINK_ID, "
						+ "       C.CUSTOMERNUMBER, "
						+ "       C.NAME, "
						+ "       CC.WEARERQTYCONTROL, "
						+ "       CC.CPLQTYCONTROL, "
						+ "       CC.SYSTEMUSER_ID, "
						+ "       CC.TIMESTAMP, "
						+ "       CB.CODE, "
						+ "       CB.DESCRIPTION "
						+ "  from CONTRACTCUSTOMER CC "
						+ "  join CUSTOMER_LINK C "
						+ "    on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
						+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
						+ "    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID "
						+ "  left outer join CONTRACTBRAND CB "
						+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
						+ " where CC.CONTRACT_ID = ? ";
				
				// @formatter:on

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, contractID);
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					int index = 1;
					DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(rs.getLong(index++));
					
					dto.setCustomerID(rs.getLong(index++));
					dto.setCustomerNumber(rs.getLong(index++));
					dto.setCustomerName(rs.getString(index++));
					dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
					dto.setCplQtyControl("Y".equals(rs.getString(index++)));
					dto.setSystemUserID(rs.getLong(index++));
					dto.setTimestamp(rs.getTimestamp(index++));					
					dto.setBrandCode(rs.getString(index++));
					dto.setBrandDescription(rs.getString(index++));
					
					result.add(dto);
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;
	}
	
	/**
	 * Writes both flags for each DTO by link id; a null or empty list returns before a connection
	 * is taken. The statement is prepared and closed once per DTO, and the finally block closes
	 * the last one again.
	 */
	public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)  throws ServerArchipelException {
		if(ABSCollectionsUtils.isEmpty(contractCustomersForQuantityControl)) {
			return;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// @formatter:off
			String sqlStatement = 
					"update CONTRACTCUSTOMER CC"
					+ "    set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, "
					+ "\t\t\t\tCC.SYSTEMUSER_ID = ?,"
					+ "        CC.TIMESTAMP = ?"
					+ "  where CC.CONTRACTCUSTOMER_ID = ? ";
			// @formatter:on

			for(DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl) {
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index++, dto.getID());
				
				stmt.executeUpdate();
				stmt.close();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Shared tail for listing and existence checks. Placeholders in text order are: contract id,
	 * today for the link end, today for the customer's DATEINACTIVE, the contract product id, and,
	 * with the brand filter, the contract product id again. The brand filter keeps links whose
	 * contract brand is also a brand of the product.
	 */
	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands) {
		// @formatter:off
		return "  from CONTRACTCUSTOMER CC, " +
				"CUSTOMER C " +
				" where CC.CONTRACT_ID = ? " +
				"   and CC.ENDDATE > ? " +
				"   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
				"   and C.DATEINACTIVE > ? " +
				"   and C.ACTIVE = 'Y' " +
				"   and exists (select 1" +
				"           \t\t\t\tfrom CUSTOMERDELIVERYDAY CD" +
				"          \t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) " +
				"   and not exists " +
				" \t\t\t(select 1" +
				"           from CONTRACTPRODUCTPLPC CPPLPC" +
				"          where CPPLPC.CONTRACTPRODUCT_ID = ? " +
				"           and exists (select 1 " +
				"                  \t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC " +
				"                 \t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID " +
				" \t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) " +
				(restrictToCustomersWithBrands ? 
				"   and exists\n" +
				" (select 1\n" +
				"          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n" +
				"         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
				"           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
				"           and CPB.CONTRACTPRODUCT_ID = ?)\n"
				: "");
		// @formatter:on
	}

	/**
	 * With a branded contract, the brand joins come first and carry a placeholder for the contract
	 * wearer function, so callers bind that id before the contract id. The not-exists check then
	 * drops customers that already have a wearer function under this contract wearer function.
	 */
	private String getPartialSQLForAddWearerFunctionToCust(boolean isBrandedContract ) {
		
		String sqlStatement = "  from CONTRACTCUSTOMER CC \n";
		
		if ( isBrandedContract)
			sqlStatement += " join CONTRACTCUSTOMERBRAND CCB\n"
					+ "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"
					+ "  join CONTRACTWEARERFUNCBRAND CWFB\n"
					+ "    on CWFB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n"
					+ "   and CWFB.CONTRACTWEARERFUNCTION_ID = ?";
		
		sqlStatement +=  ", CUSTOMER C "
				+ " where CC.CONTRACT_ID = ?\n"
				+ "   and CC.ENDDATE > ?\n"
				+ "   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
				+ "   and C.DATEINACTIVE > ? "
				+ "   and C.ACTIVE = 'Y' "
				+ "   and not exists\n"
				+ " (select 1\n"
				+ "          from CONTRACTWEARERFUNCCUST CWFC,\n"
				+ "               CONTRACTWEARERFUNCTION CWF,\n"
				+ "               WEARERFUNCTION         WF\n"
				+ "         where CWFC.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID\n"
				+ "           and CWFC.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n"
				+ "           and CWF.CONTRACTWEARERFUNCTION_ID = ?\n"
				+ "           and WF.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) ";
		
		
		return sqlStatement;
	}

	/**
	 * rownum < 2 limits the result to at most one row, so rs.next() answers whether any link
	 * qualifies.
	 */
	public boolean existsAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement = "select 1 " + getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands);
			sqlStatement += " and rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands) {
				stmt.setLong(index++, contractProductID);
			}

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	public boolean existAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The branded check decides both the SQL shape and whether the extra leading parameter is
		// bound.
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement = getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			
			sqlStatement = "select 1 " + sqlStatement;
			
			sqlStatement += " and rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			if (isContractBranded)
				stmt.setLong(index++, contractWearerFunctionID);
			
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Same filter as existAvailableContractCustomersForAddingWearerFunction, but returns the links
	 * with customer number and name, ordered by customer number.
	 */
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,\n" +
							" CC.CUSTOMER_LINK_ID,\n" +
							" C.CUSTOMERNUMBER,\n" +
							" C.NAME,\n" +
							" CC.ENDDATE,\n" +
							" CC.STARTDATE \n" + 
							getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			
			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			if (isContractBranded)
				stmt.setLong(index++, contractWearerFunctionID);		

			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));

				contractCustomers.add(cc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}
	
	/**
	 * Lists links to which the contract emblem template can be added, using
	 * getPartialSQLForAddEmblemTemplateToCust; for a branded contract the template id is bound
	 * first for the brand join.
	 */
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,\n" +
							"       CC.CUSTOMER_LINK_ID,\n" +
							"       C.CUSTOMERNUMBER,\n" +
							"       C.NAME,\n" +
							"       CC.ENDDATE,\n" +
							"       CC.STARTDATE\n"+ 
							getPartialSQLForAddEmblemTemplateToCust(isContractBranded);
			
			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (isContractBranded)
				stmt.setLong(index++, contractEmblemTemplateID);		

			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractEmblemTemplateID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));

				contractCustomers.add(cc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}

    /**
     * Existence variant of the emblem-template search: the template id is bound first when the
     * contract is branded, and again last for the not-exists check.
     */
    public boolean existAvailableContractCustomersForAddingEmblemTemplate(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean isContractBranded = pdContract.isContractBranded(contractID);
        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement = "select 1 " +
                    getPartialSQLForAddEmblemTemplateToCust(isContractBranded);

            // Only get the first contract customer
            sqlStatement += " and rownum < 2";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (isContractBranded) {
                stmt.setLong(index++, contractEmblemTemplateID);
            }

            stmt.setLong(index++, contractID);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);

            stmt.setLong(index, contractEmblemTemplateID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * For branded contracts, the link's brand is joined to the template's brands, so only links
     * with a matching brand remain. The not-exists check drops customers that already have an
     * emblem template under this contract template.
     */
    private String getPartialSQLForAddEmblemTemplateToCust(boolean isContractBranded) {
        String sqlStatement = "  from CONTRACTCUSTOMER CC\n";

        if (isContractBranded) {
            sqlStatement +=
                "  join CONTRACTCUSTOMERBRAND CCB\n" +
                "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
                "  join CONTRACTEMBTEMPBRAND CETB\n" +
                "    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
        }
        sqlStatement +=
                ", CUSTOMER C" +
                " where" +
                " CC.CONTRACT_ID = ?\n" +
                "   and CC.ENDDATE > ?\n" +
                "   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" +
                "    and C.DATEINACTIVE > ?" +
                "    and C.ACTIVE = 'Y'" +
                "    and not exists\n" +
                " (select 1\n" +
                "          from CONTRACTEMBTEMPCUST CETC,\n" +
                "               CONTRACTEMBTEMP     CET,\n" +
                "               EMBLEMTEMPLATE      ET\n" +
                "         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
                "           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
                "           and CET.CONTRACTEMBTEMP_ID = ?\n" +
                "           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";

        return sqlStatement;
    }

    /**
     * Moves the links whose end date equals the contract's current end date to newEndDate, leaving
     * excluded customers untouched. The NOT IN condition comes from
     * prepareConditionsForSqlNotInSplitted with at most 999 placeholders per group, and the
     * customer ids are bound after the contract id in list order. The contract passed in must
     * still carry its old end date, since that date selects the rows.
     */
    public void changeEndDateOnReactivatedContract(Contract contract, long newEndDate, List<Long> excludedCustomers)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "update CONTRACTCUSTOMER CC\r\n" +
                "   set CC.ENDDATE = ?, \r\n" +
                "   CC.SYSTEMUSER_ID = ?, \r\n" +
                "   CC.TIMESTAMP = ?\r\n" +
                " where CC.ENDDATE = ?\r\n" +
                "   and CC.CONTRACT_ID = ?\r\n";

            if (excludedCustomers != null && !excludedCustomers.isEmpty()) {
                sqlStatement +=
                    " AND " + prepareConditionsForSqlNotInSplitted("CC.CUSTOMER_LINK_ID", excludedCustomers.size(), 999);
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(index++, contract.getEndDate());
            stmt.setLong(index++, contract.getID());
            if (excludedCustomers != null && !excludedCustomers.isEmpty()) {
                for (Long customerID : excludedCustomers) {
                    stmt.setLong(index++, customerID.longValue());
                }
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Pricing compliancy for the whole contract without grouping: one DTO per customer
     * product-list line tied to a contract product, so a customer can appear several times. The
     * expression adds two DECODEs worth 1 each. A value of 2 means both the replacement-charge and
     * loss-charge percentages match or are unset on the contract.
     */
    public List<DTOCustomerContractCompliancy> getCustomerContractProductPricingCompliancy(long contractID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement =
                " select CC.CUSTOMER_LINK_ID, \n" +
                "                 (select C.CUSTOMERNUMBER \n" +
                "                    from CUSTOMER C \n" +
                "                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
                "                 (select C.NAME \n" +
                "                    from CUSTOMER C \n" +
                "                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
                "                  DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n" +
                "            from CONTRACTCUSTOMER          CC,               \n" +
                "                 CONTRACTPRODUCT           CP \n" +
                "            left outer join CONTRACTPRODUCTPRICING CPP \n" +
                "              on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, \n" +
                "           CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC  \n" +
                "           left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID \n" +
                "           where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID            \n" +
                "             and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
                "             and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
                "             and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
                "             and CC.CONTRACT_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, contractID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                index = 1;
                dto.setID(rs.getLong(index++));
                dto.setNumber(rs.getLong(index++));
                dto.setName(rs.getString(index++));
                // Only 2 counts as compliant; a result of 1 means one of the two percentages
                // differs.
                dto.setPricingGroup(rs.getInt(index) == 2);

                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }


    /**
     * Per-product pricing check limited to product-list lines, customers and links active today.
     * Both percentages are truncated to 4 decimals before comparing, so 0.123456 and 0.12349 both
     * become 0.1234 and match.
     */
    public List<DTOCustomerContractCompliancy> getCustomerPricingCompliancyForContractProduct(long contractProductID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement =
                " select CC.CUSTOMER_LINK_ID, " + 
                "      (select C.CUSTOMERNUMBER " + 
                "         from CUSTOMER C " + 
                "        where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
                "      (select C.NAME " + 
                "         from CUSTOMER C " + 
                "        where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
                "      DECODE(TRUNC(CPP.SRCHARGEPERCENTAGE, 4), null, 1, TRUNC(PLCCP.SRCHARGEPERCENTAGE, 4), 1, 0) + " + 
                "       DECODE(TRUNC(CPP.LOSSCHARGEPERCENTAGE, 4), null, 1, TRUNC(PLCCP.LOSSCHARGEPERCENTAGE, 4), 1, 0) " + 
                " from CONTRACTCUSTOMER CC, CONTRACTPRODUCT CP " +
                " left outer join CONTRACTPRODUCTPRICING CPP " +
            "   on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC " +
            " left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID " +
            "where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
            "  and CP.CONTRACT_ID = CC.CONTRACT_ID " +
            "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
            "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
            "  and PLPC.DATEACTIVE <= ? " +
            "  and PLPC.DATEINACTIVE > ? " +
            "  and CC.STARTDATE <= ? " +
            "  and CC.ENDDATE > ? " +
            "  and CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, contractProductID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                int i = 1;
                dto.setID(rs.getLong(i++));
                dto.setNumber(rs.getLong(i++));
                dto.setName(rs.getString(i++));
                dto.setPricingGroup(rs.getInt(i) == 2);

                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Checks whether any active link of an active customer still lacks the special charge, using
     * the not-exists form of the shared fragment. Bind order: contract id, today twice, then the
     * contract id and special charge id for the subquery.
     */
    public boolean existAvailableContractCustomersForAddingSpecialCharge(long contractID, long specialChargeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement = "select 1" +
            getSqlStmtExistsContractCustomerSpecialCharge(true, true); // not exists

            // Only get the first contract customer
            sqlStatement += "  and rownum < 2";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setLong(index++, contractID);
            stmt.setLong(index, specialChargeID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Builds the from/where part for special-charge searches: links of the contract ending after
     * today whose customer is active. With checkExists, a subquery on contract and customer
     * special charges is added, negated when notExists is true. That subquery adds two
     * placeholders, contract id and special charge id.
     */
    private static String getSqlStmtExistsContractCustomerSpecialCharge(boolean checkExists, boolean notExists) {
        String result = 
          "  from CONTRACTCUSTOMER cc " +
          "             join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
          "            where CC.CONTRACT_ID = ? " +
          "              and CC.ENDDATE > ? " +    
          "   \t\t\t\t\t\tand C.DATEINACTIVE > ? " +    
          "   \t\t\t\t\t\tand C.ACTIVE = 'Y' ";
        if (checkExists)
          result += "             and " + (notExists ? "not" : "") + " exists ( " +
                  "                  select 1 " +
                  "                    from CONTRACTSPECIALCHARGECUST CSCC " +
                  "                         join CONTRACTSPECIALCHARGE CSC on CSC.CONTRACT_ID = CSCC.CONTRACT_ID and CSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
                  "                          join CUSTOMERSPECIALCHARGE CUSC on CUSC.CUSTOMER_ID = CSCC.CUSTOMER_ID and CUSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
                  "                    where CSCC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
                  "                     and CSCC.CONTRACT_ID = ? " +
                  "                     and CSCC.SPECIALCHARGE_ID = ?)";
        return result;
    }

    /**
     * With selectedAll, every active link is listed and only three parameters are bound. Otherwise
     * only links whose customer already has the special charge are listed, and the contract and
     * charge ids are bound as well.
     */
    public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(
      boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContractCustomer> contractCustomers = new ArrayList<>();

        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement =
               "select CC.CONTRACTCUSTOMER_ID, " +
               "                        CC.CUSTOMER_LINK_ID, " +
               "                        C.CUSTOMERNUMBER, " +
               "                        C.NAME, " +
               "                        CC.ENDDATE, " +
               "                        CC.STARTDATE" +
               getSqlStmtExistsContractCustomerSpecialCharge(!selectedAll, false); // exists check only when not all are selected
            sqlStatement += " order by CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID); 
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            if (!selectedAll) {
              stmt.setLong(index++, contractID);
              stmt.setLong(index, contractSpecialChargeID);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
              index = 1;
              ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
              cc.setCustomer(new Customer(rs.getLong(index++)));
              cc.getCustomer().setNumber(rs.getLong(index++));
              cc.getCustomer().setName(rs.getString(index++));
              cc.setEndDateCustomerContract(rs.getDate(index++));
              cc.setStartDateCustomerContract(rs.getDate(index));
              contractCustomers.add(cc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
      }

    /**
     * Delivery-frequency compliancy per customer over the contract's product-list lines. A joined
     * row scores 1 when its active standard delivery line uses a scheme whose frequency is allowed
     * for the contract product. It also scores 1 when the contract product lists no frequencies,
     * or when there is no active delivery line. sum(1) counts the joined rows, so any mismatch
     * makes the customer non-compliant.
     */
    public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement =
            "select CC.CUSTOMER_LINK_ID, " +
            "       (select C.CUSTOMERNUMBER " + 
            "          from CUSTOMER C " + 
            "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
            "       (select C.NAME " + 
            "          from CUSTOMER C " + 
            "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
            "       sum(case " + 
            "             when exists " + 
            "              (select 1 " + 
            "                     from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF " + 
            "                    where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY " + 
            "                      and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID " + 
            "                      and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then " + 
            "              1 " + 
            "             when not exists " + 
            "              (select 1 " + 
            "                     from CONTRACTPRODUCTDELFREQ CPDF " + 
            "                    where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then " + 
            "              1 " + 
            "             when SDL.DELIVERYSCHEME_ID is null then " + 
            "              1 " + 
            "             else " + 
            "              0 " + 
            "           end) COMPLIANT, " + 
            "       sum(1) " +
  
            "  from CONTRACTCUSTOMER CC " +
            "  left join COMPLIANCYGROUPATTRIBUTES CGA " +
            "    on CGA.CONTRACT_ID = CC.CONTRACT_ID " +
            "  left join CONTRACTATTRIBUTE CA " +
            "    on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID " +
            "   and CA.GROUPNUMBER = ?, " +
  
            " CONTRACTPRODUCT CP, " +
            " PRODUCTLISTPERCUSTOMER PLPC, " +
            " CONTRACTPRODUCTPLPC CPLPC " +
            "  left join STANDARDDELIVERYLINE SDL " +
            "    on CPLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID " +
            "   and SDL.DATEINACTIVE >= ? " +
  
            " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
            "   and CP.CONTRACT_ID = CC.CONTRACT_ID " +
            "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
            "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
            "   and CP.CONTRACT_ID = ? " +
            " group by CC.CUSTOMER_LINK_ID ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // compliancy group number
            stmt.setInt(index++, 18);  
            // Today's date filters the standard delivery lines in the outer join; the contract id
            // comes last.
            stmt.setDate(index++, Date.valueOf(LocalDate.now())); 
            stmt.setLong(index, contractID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                int idx = 1;
                dto.setID(rs.getLong(idx++));
                dto.setNumber(rs.getLong(idx++));
                dto.setName(rs.getString(idx++));
                int sumCGA = rs.getInt(idx++);
                int countCA = rs.getInt(idx++);
                // Compliant when every counted row scored 1.
                dto.setDeliveryFrequencyGroup(sumCGA == countCA || countCA == 0);

                list.add(dto);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<>();
    }

    /**
     * Returns a DTO for each row of the delivery-line query, carrying consumption point, delivery
     * scheme, season and a Y/N compliance flag. The DTO id is the standard delivery line id, while
     * the customer id is kept on the nested delivery-frequency DTO.
     */
    public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(long contractProductID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement = getCustomerDeliveryFrequencyForContractProductQuery();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language id comes first because its placeholder sits in the outer join to
            // DELIVERYSCHEME_DESC, before the where clause.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); 
            stmt.setLong(index++, contractProductID);
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                long customerID = rs.getLong(index++);
                dto.setNumber(rs.getLong(index++));
                dto.setName(rs.getString(index++));
                dto.setEndDateCustomerContract(rs.getDate(index++));
                DTOContractDeliveryFrequencyCompliancy dtoContractDeliveryFrequencyCompliancy = new DTOContractDeliveryFrequencyCompliancy(contractProductID);

                dtoContractDeliveryFrequencyCompliancy.setCustomerID(customerID);

                dtoContractDeliveryFrequencyCompliancy.setConsumptionPointNumber(rs.getLong(index++));
                dtoContractDeliveryFrequencyCompliancy.setConsumptionPointDesc(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeCode(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeDesc(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setSeasonCode(rs.getString(index++));
   
                dtoContractDeliveryFrequencyCompliancy.setStandardDeliveryLineID(rs.getLong(index++));
                dtoContractDeliveryFrequencyCompliancy.setCompliant("Y".equals(rs.getString(index++)));
                dto.setDeliveryFrequencyCompliancy(dtoContractDeliveryFrequencyCompliancy);
                dto.setID(dtoContractDeliveryFrequencyCompliancy.getStandardDeliveryLineID());
                list.add(dto);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

	/**
	 * Compliance follows the same rules as the contract-level delivery-frequency check, except the
	 * no-delivery-line case, because this query inner-joins the delivery lines.
	 */
	private String getCustomerDeliveryFrequencyForContractProductQuery() {
		return "select PLPC.CUSTOMER_ID,\r\n" +
				"       (select C.CUSTOMERNUMBER\r\n" +
				"          from CUSTOMER C\r\n" +
				"         where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNUMBER,\r\n" +
				"       (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNAME, CC.ENDDATE,\r\n" +
				"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
				"       DP.DESCRIPTION,\r\n" +
				"       DS.CODE,\r\n" +
				"       DSD.DESCRIPTION,\r\n" +
				"       S.CODE,\r\n" +
				"       SDL.STANDARDDELIVERYLINE_ID," +
				"       case\r\n" +
				"         when exists\r\n" +
				"          (select 1\r\n" +
				"                 from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF\r\n" +
				"                where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY\r\n" +
				"                  and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\r\n" +
				"                  and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then\r\n" +
				"          'Y'\r\n" +
				"         when not exists\r\n" +
				"          (select 1\r\n" +
				"                 from CONTRACTPRODUCTDELFREQ CPDF\r\n" +
				"                where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then\r\n" +
				"          'Y'\r\n" +
				"         else\r\n" +
				"          'N'\r\n" +
				"       end COMPLIANT\r\n" +
				"  from CONTRACTPRODUCTPLPC    CPLPC,\r\n" +
				"       CONTRACTCUSTOMER       CC,\r\n" +
				"       PRODUCTLISTPERCUSTOMER PLPC,\r\n" +
				"       STANDARDDELIVERYLINE   SDL\r\n" +
				"  left outer join SEASON S\r\n" +
				"    on S.SEASON_ID = SDL.SEASON_ID, DEPARTMENT D, DISTRIBUTIONPOINT DP,\r\n" +
				" DELIVERYSCHEME DS\r\n" +
				"  left outer join DELIVERYSCHEME_DESC DSD\r\n" +
				"    on DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
				"   and DSD.LANGUAGE_ID = ?\r\n" +
				" where CPLPC.CONTRACTPRODUCT_ID = ?\r\n" +
				"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"   and D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
				"   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
				"   and SDL.DATEINACTIVE >= ?\r\n" +
				"   and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
				"   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n";
	}

	/**
	 * Lists links of the contract ending on or after today whose customer has an active
	 * product-list line tied to the contract product. QM group columns are selected and read only
	 * with hasCONTRACTQUANTITYMANAGEMENT, so the same flag value drives both building the SQL and
	 * reading it.
	 */
	public List<ContractCustomer> getContractCustomersForActivePLPC(long contractID, long contractProductID, boolean hasCONTRACTQUANTITYMANAGEMENT) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> ccList = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = getContractCustomerForActivePLPCQuery(hasCONTRACTQUANTITYMANAGEMENT);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer();
				// Customer is built from id, number and name in one constructor call. Java
				// evaluates arguments left to right, so the three getter calls read columns 1, 2
				// and 3 in order.
				cc.setCustomer(new Customer(rs.getLong(index++), rs.getLong(index++), rs.getString(index++)));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setInstallDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				// The default business unit carries only its code, and its id is set to -1.
				BusinessUnit bu = new BusinessUnit(-1L, rs.getString(index++));
				cc.getCustomer().setDefaultBU(bu);
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				if (hasCONTRACTQUANTITYMANAGEMENT) {
					cc.setQmCode(rs.getString(index++));
					cc.setQmDescription(rs.getString(index));
				}
				ccList.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ccList;

	}

	/**
	 * BUSINESSUNIT is inner-joined through the customer's default business unit, so a customer
	 * without one is left out.
	 */
	private String getContractCustomerForActivePLPCQuery(boolean hasCONTRACTQUANTITYMANAGEMENT) {
		return "select CC.CUSTOMER_LINK_ID,\r\n" +
				"       CUSTOMER.CUSTOMERNUMBER,\r\n" +
				"       CUSTOMER.NAME,\r\n" +
				"       CC.STARTDATE,\r\n" +
				"       CC.ENDDATE,\r\n" +
				"       CC.INSTALLDATE,\r\n" +
				"       CC.SYSTEMUSER_ID,\r\n" +
				"       CC.TIMESTAMP,\r\n" +
				"       BU.CODE,\r\n" +
				"       CB.CODE,\r\n" +
				"       CB.DESCRIPTION\r\n" +
				(hasCONTRACTQUANTITYMANAGEMENT ? "      ,CQ.CODE,\r\n"
						+ "       CQ.DESCRIPTION\r\n" : "") +
				"  from CONTRACT C\r\n" +
				"  join CONTRACTCUSTOMER CC\r\n" +
				"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
				"  left outer join CUSTOMER\r\n" +
				"    on CC.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" +
				"  left outer join CONTRACTCUSTOMERBRAND CCB\r\n" +
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" +
				"  left outer join CONTRACTBRAND CB\r\n" +
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\r\n" +
				(hasCONTRACTQUANTITYMANAGEMENT ? "  left outer join CONTRACTCUSTOMERQMGROUP CCQ\r\n" +
						"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" +
						"  left outer join CONTRACTQMGROUP CQ\r\n" +
						"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID\r\n" : "") +
				"  join BUSINESSUNIT BU\r\n" +
				"    on CUSTOMER.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
				" where CC.CONTRACT_ID = ?\r\n" +
				"   and CC.ENDDATE >= ?\r\n" +
				"   and exists\r\n" +
				" (select 1\r\n" +
				"          from CONTRACTPRODUCTPLPC CPPLPC\r\n" +
				"         where CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" +
				"           and exists (select 1\r\n" +
				"                  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
				"                 where PLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" +
				"                       CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"                   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" +
				"                   and PLPC.DATEINACTIVE > ?))\r\n";
	}

	/**
	 * Returns a single-entry map from link id to install date for the invoice's delivery customer,
	 * taking the CATEGORY 3 contract with the earliest end after the invoice date. Returns null
	 * when none qualifies or on failure.
	 */
	public Map<Long, Date> getContractCustomerInstallDate(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Date> contractAndInstallDate = null;
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, CC.INSTALLDATE " +
				"  from CONTRACTCUSTOMER CC " +
				" inner join CONTRACT C " +
				"    on C.CONTRACT_ID = CC.CONTRACT_ID " +
				" inner join CUSTOMER CUST " +
				"    on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
				" inner join INVOICEHEADER IH " +
				"    on IH.DELTOCUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
				" where IH.INVOICEHEADER_ID = ? " +
				"   and C.ENDDATE > ? " +
				"   and C.CATEGORY = ? " +
				" order by C.ENDDATE";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, invoiceHeaderID);
			stmt.setDate(2, invoiceDate);
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();

			if (rs.next()) {
				contractAndInstallDate = Collections.singletonMap(rs.getLong(1), rs.getDate(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractAndInstallDate;
	}

	/**
	 * Collects the codes of CATEGORY 3 contracts on which the same customer has another link
	 * overlapping the new period, boundaries included, and joins them with ", ". For codes A and B
	 * the result is "A, B". Returns null when there is no overlap.
	 */
	public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, Date newStartDate, Date newEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String contractCode = null;
		try {
			String sqlStatement = "select C.CODE\n" +
					"  from CONTRACTCUSTOMER CC\n" +
					"  join CONTRACT C\n" +
					"    on C.CONTRACT_ID = CC.CONTRACT_ID\n" +
					" where CC.CUSTOMER_LINK_ID = ?\n" +
					"   and CC.CONTRACTCUSTOMER_ID != ?\n" +
					"   and C.CATEGORY = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and ? <= CC.ENDDATE ";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, contractCustomer.getCustomerID());
			stmt.setLong(index++, contractCustomer.getID());
			stmt.setInt(index++, 3);
			// The overlap test compares the other link's start with newEndDate and newStartDate
			// with its end, which is why the new end is bound before the new start.
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);

			rs = stmt.executeQuery();
			List<String> listOfContractCodesThatOverlap = new ArrayList<>();
			while (rs.next()) {
				listOfContractCodesThatOverlap.add(String.valueOf(rs.getString(1)));
			}
			if (!listOfContractCodesThatOverlap.isEmpty()) {
				contractCode = listOfContractCodesThatOverlap.stream().collect(Collectors.joining(", "));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCode;
	}

	/**
	 * CURRENT_CC holds the links of this contract whose end equals the contract's end date; each
	 * is paired with other links of the same customer on CATEGORY 3 contracts. The second
	 * BETWEEN's upper bound is the larger of CC.ENDDATE and endDate, so that test holds whenever
	 * CC.ENDDATE is on or after CURRENT_CC.STARTDATE. The DTO id is the current link's id.
	 */
	public List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ContractCustomerDTO> result = new ArrayList<>();

		try {
			String sqlStatement = "select CURRENT_CC.CONTRACTCUSTOMER_ID, C.CODE, CL.CUSTOMERNUMBER, CL.NAME, CL.CUSTOMER_ID\r\n" +
					"  from CONTRACTCUSTOMER CC\r\n" +
					"  join CONTRACT C\r\n" +
					"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
					"  join CUSTOMER_LINK CL\r\n" +
					"    on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\r\n" +
					"  join (select *\r\n" +
					"          from CONTRACTCUSTOMER\r\n" +
					"         where CONTRACT_ID = ?\r\n" +
					"           and ENDDATE = (select CONTRACT.ENDDATE\r\n" +
					"                            from CONTRACT\r\n" +
					"                           where CONTRACT_ID = ?)) CURRENT_CC\r\n" +
					"    on (CURRENT_CC.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID and\r\n" +
					"       CURRENT_CC.CONTRACTCUSTOMER_ID != CC.CONTRACTCUSTOMER_ID)\r\n" +
					" where C.CATEGORY = ?\r\n" +
					"   and (CC.STARTDATE between CURRENT_CC.STARTDATE and ? or\r\n" +
					"       CC.ENDDATE between CURRENT_CC.STARTDATE and        (case\r\n" +
					"         when CC.ENDDATE >= ? then\r\n" +
					"          CC.ENDDATE\r\n" +
					"         else\r\n" +
					"          ?\r\n" +
					"       end))";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 3);
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx, endDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomerDTO otherContract = new ContractCustomerDTO(rs.getLong(index++));
				otherContract.setContractCode(rs.getString(index++));
				otherContract.setCustomerNumber(rs.getLong(index++));
				otherContract.setCustomerName(rs.getString(index++));
				otherContract.setCustomerID(rs.getLong(index++));
				result.add(otherContract);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Finds the customer's CATEGORY 3 contract link that is valid at theDate, or that ended by
	 * then on a contract with an automatic extension, latest start first. The PO is the link's
	 * number when not null, otherwise the contract's PO, and the PO type is returned as text.
	 * Returns null when nothing matches or on failure.
	 */
	public DTOCode getPrimaryContractInfoForCustomerID(long customerID, Date theDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

			try {
				sqlStatement = "select C.CONTRACT_ID, C.PURCHASEORDERTYPE, CC.PURCHASEORDERNUMBER, C.PURCHASEORDER \r\n" +
						"  from CONTRACTCUSTOMER CC\r\n" +
						"  inner join CONTRACT C\r\n" +
						"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
						"    and ((CC.STARTDATE <= ? and CC.ENDDATE > ?) or\r\n" +
						"        (CC.ENDDATE <= ? and C.AUTEXTENSIONPERIOD > 0))\r\n" +
						"  where CC.CUSTOMER_LINK_ID = ? " +
						"    and C.CATEGORY = 3 " +
						" order by CC.STARTDATE desc";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, theDate);
				stmt.setDate(index++, theDate);
				stmt.setDate(index++, theDate);
				stmt.setLong(index++, customerID);
				rs = stmt.executeQuery();

				if (!rs.next()) {
					return null;
				} else {
					String po = rs.getString(3);
					// Only null falls back to the contract's PO here; a blank link PO number is
					// kept, unlike in setPurchaseOrderForContractCustomer.
					String poNumber = (po) != null ? po : rs.getString(4);

					return new DTOCode(rs.getLong(1), String.valueOf(rs.getInt(2)), poNumber);
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

		return null;
	}

	/**
	 * Returns the distinct customers with a link ending after today on any of the given contracts;
	 * a null or empty list returns an empty list without querying. The contract ids go into the
	 * SQL through prepareConditionsForSqlInSplitted, so only the date is bound.
	 */
	public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs) throws ServerArchipelException {
		if (contractIDs == null || contractIDs.isEmpty()) {
			return new ArrayList<Long>();
		}
		List<Long> customerIDsList = new ArrayList<Long>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		String sqlStatement = "select distinct CC.CUSTOMER_LINK_ID\n" +
				"   from CONTRACTCUSTOMER CC, CUSTOMER C\n" +
				"  where CC.ENDDATE > ?\n";

		sqlStatement += "AND "
				+ prepareConditionsForSqlInSplitted("CC.CONTRACT_ID", contractIDs, contractIDs.size());

		try {

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				customerIDsList.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customerIDsList;
	}

	/**
	 * Lists links of the contract whose customer's CONTRACTUSAGE differs from contractUsage, with
	 * customer number, name and id.
	 */
	public List<ContractCustomerDTO> getContractCustomersWithDifferentContractUsage(long contractId, int contractUsage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\r\n" +
				"       CUST.CUSTOMERNUMBER,\r\n" +
				"       CUST.NAME,\r\n" +
				"       CUST.CUSTOMER_ID\r\n" +
				"  from CONTRACTCUSTOMER CC, CUSTOMER CUST\r\n" +
				" where CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\r\n" +
				"   and CC.CONTRACT_ID = ?\r\n" +
				"   and CUST.CONTRACTUSAGE != ?";
		List<ContractCustomerDTO> contractCustomerList = new ArrayList<ContractCustomerDTO>();

		try {

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractId);
			stmt.setInt(idx, contractUsage);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomerDTO contractCustomerObj = new ContractCustomerDTO(rs.getLong(index++));
				contractCustomerObj.setCustomerNumber(rs.getLong(index++));
				contractCustomerObj.setCustomerName(rs.getString(index++));
				contractCustomerObj.setCustomerID(rs.getLong(index));
				contractCustomerList.add(contractCustomerObj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomerList;
	}

	/**
	 * The date test in the subquery refers to the outer row's ENDDATE. A link is therefore
	 * returned when it ended on or before today and its end date equals the latest end date among
	 * all of the customer's links.
	 */
	public List<Long> getLastInactiveContractCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> lastInactiveContractCustomerList = new ArrayList<Long>();
		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select cc.CONTRACTCUSTOMER_ID " +
					"             from CONTRACTCUSTOMER cc " +
					"            where cc.CUSTOMER_LINK_ID = ? " +
					"              and cc.ENDDATE = (select max(ENDDATE) " +
					"                                 from CONTRACTCUSTOMER " +
					"                                where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID " +
					"                                  and CC.ENDDATE <= ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				lastInactiveContractCustomerList.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastInactiveContractCustomerList;
	}

	/**
	 * Returns the distinct customers of the contract that have a contract special charge also
	 * defined on the customer, optionally narrowed to given customer ids and special charge ids.
	 * The IN lists come from prepareConditionsForSqlInSplitted with one placeholder per id, and
	 * the ids are bound after the contract id in list order.
	 */
	public List<Long> filterContractCustmersHavingContractSpecialCharge(long contractID, List<Long> contractCustomerList, List<Long> contractSpecialChargeList)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			String sqlStatement = "select distinct CSCC.CUSTOMER_ID " +
					"             from CONTRACTSPECIALCHARGECUST CSCC " +
					"             join CONTRACTSPECIALCHARGE CSC on CSC.CONTRACT_ID = CSCC.CONTRACT_ID and CSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
					"             join CUSTOMERSPECIALCHARGE CUSC on CUSC.CUSTOMER_ID = CSCC.CUSTOMER_ID and CUSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
					"            where CSCC.CONTRACT_ID = ?";

			if (ABSCollectionsUtils.isNotEmpty(contractCustomerList)) {
				sqlStatement += " and " + prepareConditionsForSqlInSplitted("CSCC.CUSTOMER_ID", contractCustomerList.size());
			}
			if (ABSCollectionsUtils.isNotEmpty(contractSpecialChargeList)) {
				sqlStatement += " and " + prepareConditionsForSqlInSplitted("CSCC.SPECIALCHARGE_ID", contractSpecialChargeList.size());
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, contractID);
			for (Long ccId : contractCustomerList) {
				stmt.setLong(idx++, ccId);
			}
			for (Long cscId : contractSpecialChargeList) {
				stmt.setLong(idx++, cscId);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}





}
