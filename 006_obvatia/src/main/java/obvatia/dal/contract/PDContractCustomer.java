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

@Repository
public class PDContractCustomer extends PDPOChild <ContractCustomer> {

	private PDCustomer pdCustomer;
	private PDContract pdContract;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	private ServerVersionCheckMgr serverVersionCheckMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDCustomerExchangeCharge pdCustomerExchangeCharge;
	private PDCustomerPrepCharge pdCustomerPrepCharge;

	public PDContractCustomer(){
		super("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,                               PURCHASEORDERNUMBER = ?, PURCHASEORDERVALUE = ?, EXPIRATIONDATE = ?, POSTARTDATE = ?, INSTALLDATE = ?,                             WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?                                                                                    where CONTRACTCUSTOMER_ID = ?",
				"delete from CONTRACTCUSTOMER where contractcustomer_id = ? ");
		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL                                                                from CONTRACTCUSTOMER        where CONTRACTCUSTOMER_ID = ?";

		// Extra column mappings keyed by row number, used by the parent class; the values here are
		// used as given.
		additionalColumnsByRowNum = new Object[][] {{6, "c.accountmanager_id"}, {10, 19, 20, "c2.customer_id"}, {12, 11, "bu.businessunit_id"}, {15, 13, 14, "addr.address_id"}, {23, "customer.salesarea_id"}, {26, "customer.chain_id"}, {28, "customer.invoicefrequency_id"}, {31, "cbi.statementfrequency_id"}, {36, "cbi.paymentterms_id"}};
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		return loadAll(parentID, false);
	}

	/**
	 * Loads all contract links of one customer. With onlyShowActive, only rows whose end date is
	 * after today are kept, so a row ending today counts as inactive.
	 */
	public ArrayList loadAll(long parentID, boolean onlyShowActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Taken once, so every date comparison in the query uses the same day even if the query
		// runs across midnight.
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			// Column order here must match the index sequence in the row loop below; adding,
			// removing or moving a column shifts every following read. The brand, QM group and
			// gain/loss joins are outer joins, so a contract customer without them still appears,
			// with nulls in those columns.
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

			stmt = con.prepareStatement(sqlStmt);
			// The six date parameters fill the two price list subqueries in select order, all with
			// today's date: two for the contract's price lists, four for those also assigned to
			// this customer.
			stmt.setDate(1, currentDate);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			stmt.setDate(4, currentDate);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			// The customer id is parameter 7 because all six date placeholders come before the
			// where clause; the optional active filter is appended after it and so becomes
			// parameter 8.
			stmt.setLong(7, parentID);
			if (onlyShowActive) {
				stmt.setDate(8, currentDate);
			}

			rs = stmt.executeQuery();

			al = new ArrayList();
			ContractCustomer contractCustomer = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				// Index starts at 2 because column 1, the id, was already read.
				int index = 1;
				index++;
				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);

				long id1 = rs.getLong(index++);
				contractCustomer.setContractID(id1);

				contractCustomer.setCustomerID(rs.getLong(index++));
				contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));

				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setPurchaseOrderType(rs.getInt(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				contractCustomer.setOwner(rs.getString(index++));
				// When the owner column is null the contact person column is not read, but the
				// index still moves past it so every later column stays aligned with the select
				// list.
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

				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				// Only the exact string "Y" counts as true; null, "N" or any other value gives
				// false.
				contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));

				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));

				// One extra load per row, so a customer with many contracts costs one additional
				// query each.
				contractCustomer.setContractUserGroup(genericLoadAll(contractCustomer.getContractID(), ContractUserGroup.class));

				// load gain/loss details
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
				al.add(contractCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Stays null if the query fails before the list is created; an empty list means the
		// customer has no matching contracts.
		return al;
	}

	@Override
	public void loadInfo(ContractCustomer po) throws ServerArchipelException {

		ContractCustomer contractCustomer = (ContractCustomer) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// Column order must match the reads in setDataIntoContractCustomer, with the gain/loss
			// key read last after it returns.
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
				// The helper returns the next unread column index, which is then used for the
				// gain/loss key.
				index = setDataIntoContractCustomer(contractCustomer, rs, index);
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
			} else {
				// No row for this id is reported as a SQL error rather than leaving the object
				// half filled.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Reads the contract customer columns starting at index and returns the index after the last
	 * one read, so callers can keep reading further columns.
	 */
	private int setDataIntoContractCustomer(ContractCustomer contractCustomer, ResultSet rs, int index) throws SQLException {
		long id2 = rs.getLong(index++);
		contractCustomer.setContractID(id2);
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

	@Override
	public void loadDetails(ContractCustomer po) throws ServerArchipelException {

		ContractCustomer con = (ContractCustomer) po;
		// Replaces the id-only customer set during load with its minimal info from the customer
		// layer.
		if (con != null && con.getCustomer() != null) {
			con.setCustomer(pdCustomer.getCustomerMinimalInfo(con.getCustomer().getID()));
		}
		if (con != null && con.getContract() != null)
			genericLoad(con.getContract());
	}

	/**
	 * Shared by create and store. The parameter order follows the insert statement for create,
	 * which starts with the new id, and the update statement for store, which ends with the id in
	 * the where clause.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer) po;
		if (createOperation) {
			try {
				// A new id is taken only on create, and it is written back to the object before
				// the insert runs.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception e) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), e);
			}

			contractCustomer.setID(id);
			stmt.setLong(index++, contractCustomer.getID());
		}
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server time at save, not any value held by the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is treated as not found; create does not check the row
		// count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns the new id on create and 0 on store.
		return id;

	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);

	}

	@Override
	@Deprecated
	protected void store(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws Exception {
		// Ignores parentID and forwards to the current store.
		store(stmt, po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Standalone insert using its own statement; it binds the same columns in the same order as
	 * createOrStore with create set.
	 */
	@Override
	public long create(ContractCustomer po) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0L;
		// Stays -1 if an error is handled before an id is assigned.
		long id = -1L;
		try {
			conn = Transaction.getConnection();
			sysUserID = getSysUserID();
			stmt = conn.prepareStatement(CREATE);
			ContractCustomer contractCustomer = (ContractCustomer) po;

			id = 0L;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception e) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), e);
			}

			// Parameter 1 is the id, so the remaining columns start at index 2.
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
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return id;
	}

	/**
	 * Runs after a store so the gain/loss record is saved together with the contract customer.
	 */
	@Override
	protected void actionsAfterStore(ContractCustomer po) throws ServerArchipelException {
		storeContractCustomerGainLoss(po);
	}

	private void storeContractCustomerGainLoss(ContractCustomer contractCustomer) throws ServerArchipelException {

		// Nothing is saved when no gain/loss object is attached.
		if (contractCustomer.getContractCustomerGainLoss() != null)
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
	}

	@Override

	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The selection where clause is joined with AND, so the base select must already
			// contain a where clause.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was added, keeping placeholders and
			// bound values in step.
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





}
