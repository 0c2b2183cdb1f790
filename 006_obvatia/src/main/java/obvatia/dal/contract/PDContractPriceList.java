/*
 * Persists contract price lists: rows of CONTRACTPRICELIST that link a general price list to a
 * contract, each with a validity period, a priority, a price type and an agreed flag. The class
 * also runs the queries that build on these rows. It overrides the PDPOChild hooks for loading,
 * creating and storing. When the contract management module is on, those hooks assign priorities
 * and push each change down to the customers' price-list-per-customer rows and special charges
 * through the other DAO fields. Other public methods extend, terminate or reactivate contracts by
 * rewriting end dates here and in dependent tables. Others report, per contract product and
 * customer, whether contract prices apply or customer-specific prices override them. The database
 * methods take their connection from Transaction.getConnection(), pass SQL errors to
 * ExceptionHandlerServer.handle and close their statements in finally.
 */
package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Data access object for ContractPriceList as a child of Contract: the parent id handed to create
 * and store is the contract id, and loadAll filters on CONTRACT_ID. Apart from its DAO and
 * settings fields, it keeps no state between calls. Each method works on the connection bound to
 * the current Transaction, so the caller's transaction decides commit and rollback.
 */
@Repository
public class PDContractPriceList extends PDPOChild<ContractPriceList> {

	// SQL statements
	private static String getSQLSelectAll() {
		// The trailing 0=0 lets callers append " AND ..." conditions without checking whether a
		// WHERE clause already exists. The column order is the order in which loadAll and
		// getCollection read by index, so adding or moving a column means changing every reader
		// that uses this text.
		return  "select "+ 
				"CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, " +
				"AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE " +
				"from CONTRACTPRICELIST where 0=0";
	}
	
	/**
	 * Same column order as the select-all text but keyed by id. loadInfo binds the id to the
	 * single placeholder and starts reading at column 2, because column 1 is the id it already
	 * holds.
	 */
	private static String getSQLSelectOneRecord() {
		return  "select "+ 
				"CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, " +
				"AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE " +
				"from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
	}
		
	/**
	 * Ten placeholders for the ten listed columns. create and createOrStore bind them in exactly
	 * this order, with the newly drawn id first and PRICETYPE last.
	 */
	private static String getSQLInsert() {
		return  "insert into CONTRACTPRICELIST (" +
				"CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, " +
				"AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE " +
				") values ( "+ getParams(10) +" )";
	}
	
	/**
	 * The id is the last placeholder, after the nine value columns. store, and createOrStore in
	 * update mode, bind the contract id first and the row id tenth.
	 */
	private static String getSQLUpdate() {
		return  "update CONTRACTPRICELIST set " +
				"CONTRACT_ID = ?, GENERALPRICELIST_ID = ?, STARTDATE = ?, ENDDATE = ?, " +
				"AGREED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRIORITY = ?, " +
				"PRICETYPE = ? "+
				" where CONTRACTPRICELIST_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return  "delete from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? ";
	}
	
	/**
	 * FOR UPDATE locks the row until the transaction ends while reading the last writer and
	 * timestamp. The constructor hands this text to the base class through LOCK_AND_GET_UPD_INFO.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? for update ";
	}	
	
	/**
	 * Collaborating DAOs used by the contract-management hooks and by the extend and terminate
	 * methods. They are read on every such call, so they must be set before any of those methods
	 * runs.
	 */
	private PDContractCustomer pdContractCustomer;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	/**
	 * Tells whether the CONTRACTMANAGEMENT module is present, which gates the priority and
	 * propagation hooks. It also supplies the SIMPLEINVOICEPO setting read during termination.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContractPOCustomer pdContractPOCustomers;
	private PDContractPurchaseOrder pdContractPurchaseOrder;

	/**
	 * Hands the insert, update and delete SQL to PDPOChild, then sets the inherited single-row
	 * load and lock queries. This keeps the base class statements in line with the bind order used
	 * by create, store and loadInfo.
	 */
	public PDContractPriceList() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads every price list of one contract, in no defined order. Contract and general price list
	 * are set as bare id objects; their details are not loaded. getLong returns 0 for NULL, so
	 * wasNull after each foreign key read decides whether the reference becomes null. AGREED reads
	 * as true only for exactly "Y", so NULL or "N" give false. If the query fails and the error
	 * handler returns, the list read so far is returned.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList objectList = new ArrayList();
		try {
			getSession().getCurrentLanguage();
			String strSelect = getSQLSelectAll();
			// The filter can be appended directly because the base text ends in "where 0=0".
			strSelect += " AND CONTRACT_ID = ?";
			stmtLoadAll = con.prepareStatement(strSelect);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				ContractPriceList contractpricelist = new ContractPriceList(id);
				long id1 = rs.getLong(index++);
				if (rs.wasNull()) 
					contractpricelist.setContract(null);
				else
					contractpricelist.setContract(new Contract(id1));
				long id2 = rs.getLong(index++);
				if (rs.wasNull()) 
					contractpricelist.setGeneralPriceList(null);
				else
					contractpricelist.setGeneralPriceList(new GeneralPriceList(id2));
				contractpricelist.setStartDate(rs.getDate(index++));
				contractpricelist.setEndDate(rs.getDate(index++));
				contractpricelist.setAgreed("Y".equals(rs.getString(index++)));
				contractpricelist.setSystemUserID(rs.getLong(index++));
				contractpricelist.setTimestamp(rs.getTimestamp(index++));
				contractpricelist.setPriority(rs.getShort(index++));
				contractpricelist.setPriceType(rs.getShort(index++));
				objectList.add(contractpricelist);
			}			
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return objectList;
	}

	/**
	 * Same row mapping as loadAll, with a filter taken from the selection criteria: getSQLWhere
	 * turns them into SQL and doBindVariables binds their values. The list stays null if the
	 * statement fails before the first row is read.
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
			// A null result from getSQLWhere means no criteria: nothing is appended and nothing is
			// bound, so the placeholder count still matches.
			if (sqlWhere != null) 
				sqlStatement = sqlStatement.concat( " AND "+ sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint, used here as the initial capacity; the list
			// grows as rows arrive.
			al = new ArrayList(rs.getFetchSize());
			while( rs.next() ) {
				// The id is read directly from column 1. index is then moved to 2, so the rest of
				// the mapping reads the same columns as loadAll.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				ContractPriceList contractpricelist = new ContractPriceList(id);
				long id1 = rs.getLong(index++);
				if (rs.wasNull()) 
					contractpricelist.setContract(null);
				else
					contractpricelist.setContract(new Contract(id1));
				long id2 = rs.getLong(index++);
				if (rs.wasNull()) 
					contractpricelist.setGeneralPriceList(null);
				else
					contractpricelist.setGeneralPriceList(new GeneralPriceList(id2));
				contractpricelist.setStartDate(rs.getDate(index++));
				contractpricelist.setEndDate(rs.getDate(index++));
				contractpricelist.setAgreed("Y".equals(rs.getString(index++)));
				contractpricelist.setSystemUserID(rs.getLong(index++));
				contractpricelist.setTimestamp(rs.getTimestamp(index++));
				contractpricelist.setPriority(rs.getShort(index++));
				contractpricelist.setPriceType(rs.getShort(index++));
				al.add(contractpricelist);
			} 
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * The parent of a price list is its contract, so getContract must be set before the base class
	 * asks for the parent id.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		ContractPriceList cpl = (ContractPriceList) po;
		return cpl.getContract().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return null;
	}

	/**
	 * Base-class load entry point; it always loads the attached general price list as well.
	 */
	@Override
	public void load(ContractPriceList po) throws ServerArchipelException {
		loadContractPriceList(po,true);
	}
	
	/**
	 * Fills the given object in place from its id. With loadDetails set, the attached general
	 * price list is then loaded in full through genericLoad; actionsBeforeStore relies on this to
	 * compare price index codes. Any exception, including the no-row case raised by loadInfo, goes
	 * to ExceptionHandlerServer.
	 */
	public void loadContractPriceList(ContractPriceList po, boolean loadDetails) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadInfo(stmt, po);
			if (loadDetails)
				loadDetails(po);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the object's id to the LOAD statement and copies the row into the same object. When no
	 * row exists, it throws an SQLException with vendor code 1403, which loadContractPriceList
	 * passes to the error handler. The caller owns and closes stmt; only the result set is closed
	 * here.
	 */
	@Override
	@Deprecated
	public void loadInfo (PreparedStatement stmt, ContractPriceList po) throws Exception {
		ResultSet rs = null;
		try { 
			int index = 1;
			ContractPriceList contractpricelist = po;
			stmt.setLong(index++, contractpricelist.getID());
			rs = stmt.executeQuery();
			if (! rs.next()) 
				throw new SQLException("", "", 1403);
			// Reading restarts at column 2 because column 1 is the id already held by the object.
			index = 2;
			long id3 = rs.getLong(index++);
			if (rs.wasNull())
				contractpricelist.setContract(null);
			else
				contractpricelist.setContract(new Contract(id3));
			long id4 = rs.getLong(index++);
			if (rs.wasNull())
				contractpricelist.setGeneralPriceList(null);
			else
				contractpricelist.setGeneralPriceList(new GeneralPriceList(id4));
			contractpricelist.setStartDate(rs.getDate(index++));	
			contractpricelist.setEndDate(rs.getDate(index++));	
			contractpricelist.setAgreed("Y".equals(rs.getString(index++)));	
			contractpricelist.setSystemUserID(rs.getLong(index++));	
			contractpricelist.setTimestamp(rs.getTimestamp(index++));	
			contractpricelist.setPriority(rs.getShort(index++));	
			contractpricelist.setPriceType(rs.getShort(index++));	
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Only the general price list is loaded in full; the contract reference stays a bare id
	 * object.
	 */
	@Override
	public void loadDetails(ContractPriceList po) throws ServerArchipelException {
		ContractPriceList contractpricelist = po;
		if (contractpricelist.getGeneralPriceList() != null)
			genericLoad(contractpricelist.getGeneralPriceList());
	}
	
	/**
	 * Gives a new list the next priority within its contract and price type, so it ranks after the
	 * existing ones. MAX over no rows yields one row holding NULL, which getShort reads as 0, so
	 * the first list gets priority 1; with priorities 1 and 3 present, the new one gets 4. Without
	 * the contract management module, the caller's priority is kept. getContract must be set.
	 */
	@Override
	protected void actionsBeforeCreate(ContractPriceList newContractPriceList) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)){
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			short priority = 0;
			try {
				String sqlStatement = " select max(C.PRIORITY)\n" +
									  " from CONTRACTPRICELIST C\n" +
									  " where C.PRICETYPE = ?\n " +
									  "\t\t\tand C.CONTRACT_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, newContractPriceList.getPriceType());
				stmt.setLong(index++, newContractPriceList.getContract().getID());
				rs = stmt.executeQuery();
				if (rs.next())
					priority = rs.getShort(1);
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);		
			} finally {
				DbUtils.close(rs, stmt);
			}
			// The increment runs after the statement is closed and also when the query found
			// nothing, so the value is at least 1.
			priority++;
			newContractPriceList.setPriority(priority);
		}
	}
	
	/**
	 * Before an update, reloads the stored row with its general price list and compares it with
	 * the new values. The list is re-applied to the contract's customers through
	 * processAfterModyfingContractPriceList when the priority, start date or end date changes. It
	 * is also re-applied when the stored list has a non-null price index code that differs from
	 * the new one. A stored null code replaced by a value does not count as a change on its own.
	 * This runs only with the contract management module.
	 */
	@Override
	protected void actionsBeforeStore(ContractPriceList newContractPriceList) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)){
			// A separate object is loaded so that the caller's instance, which carries the new
			// values, is not overwritten by the stored ones.
			ContractPriceList oldContractPriceList = new ContractPriceList(newContractPriceList.getID());
			this.loadContractPriceList(oldContractPriceList, true);
			if (oldContractPriceList.getPriority() != newContractPriceList.getPriority() ||
				ABSDateUtils.compareSQLDates(oldContractPriceList.getStartDate(), newContractPriceList.getStartDate()) != 0 ||
				ABSDateUtils.compareSQLDates(oldContractPriceList.getEndDate(), newContractPriceList.getEndDate()) != 0 ||
					 (oldContractPriceList.getGeneralPriceList() != null &&
					  newContractPriceList.getGeneralPriceList() != null &&
					  oldContractPriceList.getGeneralPriceList().getPriceIndexCode() != null &&
					  !oldContractPriceList.getGeneralPriceList().getPriceIndexCode().equals(newContractPriceList.getGeneralPriceList().getPriceIndexCode()))){
				try {
					this.processAfterModyfingContractPriceList(newContractPriceList);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			} 
		}
	}

	/**
	 * Binds one statement for either the insert or the update text. On create, the id comes from
	 * getTableNextID, is written back into the object and bound first, giving ten parameters in
	 * insert order. On store, the same nine values are followed by the row id for the WHERE
	 * clause. Unlike create and store, this method requires both the contract and the general
	 * price list to be set. An update that touches no row throws SQLException code 1403. Returns
	 * the new id, or 0 for store.
	 */
	public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ContractPriceList contractpricelist = (ContractPriceList) po;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICELIST");
			} catch (SQLException ex) {
				// A failure to draw the next id is rethrown with the localised
				// msgFail_to_get_nextID text and the original exception as cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			contractpricelist.setID(id);
			stmt.setLong(index++, contractpricelist.getID());
		}
		stmt.setLong(index++, contractpricelist.getContract().getID());
		stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
		stmt.setDate(index++, contractpricelist.getStartDate());	
		stmt.setDate(index++, contractpricelist.getEndDate());	
		// Stored as "Y" or "N" to match the reading side, which treats only "Y" as true.
		stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");	
		stmt.setLong(index++, sysUserID);	
		// The row gets the current time, not the object's timestamp, and the object itself is not
		// updated, so it still holds the old value after the write.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));	
		stmt.setInt(index++, contractpricelist.getPriority());	
		stmt.setInt(index++, contractpricelist.getPriceType());	
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		} 
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}
	
	/**
	 * After the insert, when contract management is on, creates the customer-side price list rows,
	 * and for price type 10 the special charges, for every customer of the contract. The new id is
	 * already on cpl because create set it. Exceptions are passed to the handler instead of
	 * propagating directly.
	 */
	@Override
	protected void actionsAfterCreate(ContractPriceList cpl) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)){
			try {
				this.processAfterAddingANewContractPriceList(cpl);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}	
		
	/**
	 * Insert binding used by the base class. The contract id comes from parentID rather than from
	 * the object. The last bind uses index without incrementing because it fills the tenth and
	 * final placeholder.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractPriceList po, long sysUserID) throws Exception {
		long id = 0;
		int index = 1;
		ContractPriceList contractpricelist = po;
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICELIST");
		} catch (SQLException ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		contractpricelist.setID(id);
		stmt.setLong(index++, contractpricelist.getID());
		stmt.setLong(index++, parentID);
		
		// A list without a general price list is stored with a NUMERIC NULL foreign key, which the
		// loaders turn back into a null reference.
		if (contractpricelist.getGeneralPriceList() != null) {
			stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setDate(index++, contractpricelist.getStartDate());	
		stmt.setDate(index++, contractpricelist.getEndDate());	
		stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");	
		stmt.setLong(index++, sysUserID);	
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));	
		stmt.setInt(index++, contractpricelist.getPriority());	
		stmt.setInt(index, contractpricelist.getPriceType());	
		stmt.executeUpdate();
		return id;
	}	

	/**
	 * Update binding in the order of the UPDATE text: the contract id from parentID, then the
	 * eight value columns, then the row id for the WHERE clause. Zero rows updated, for example
	 * because the row was deleted meanwhile, raises SQLException code 1403.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractPriceList po, long sysUserID) throws Exception {
		int index = 1;
		ContractPriceList contractpricelist = po;
		stmt.setLong(index++, parentID);
		
		if (contractpricelist.getGeneralPriceList() != null) {
			stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setDate(index++, contractpricelist.getStartDate());	
		stmt.setDate(index++, contractpricelist.getEndDate());	
		stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");	
		stmt.setLong(index++, sysUserID);	
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));	
		stmt.setInt(index++, contractpricelist.getPriority());	
		stmt.setInt(index++, contractpricelist.getPriceType());	
		stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0) 
			throw new SQLException("", "", 1403);
	}
	
	/**
	 * Lists the contract price lists that use one general price list, together with their
	 * contract, the contract's customer number and the contract type, sorted by contract code. The
	 * customer is an outer join, so contracts without a customer still appear with a null
	 * customer.
	 */
	public ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = 
				"select cpl.contractpricelist_id, cpl.startdate, cpl.enddate, cpl.agreed, cpl.systemuser_id, cpl.timestamp, \n" +
				"        cpl.contract_id, c.code, c.description, \n" +
				"        c.customer_link_id, cust.customernumber, \n" +
				"        c.owner, c.signdate, c.startdate, c.enddate, c.terminationdate, \n" +
				"        c.contracttype_id, ct.code, ct.description \n" +
				" from contractpricelist cpl, contract c left outer join customer_link cust \n" +
				"                                        on c.customer_link_id = cust.customer_link_id \n" +
				"      , contracttype ct \n" +
				" where cpl.generalpricelist_id = ? \n" +
				"       and cpl.contract_id = c.contract_id \n" +
				"       and c.contracttype_id = ct.contracttype_id \n" +
				" order by c.code "
				;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, generalPriceListID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			ContractPriceList contractpricelist = null; 
			long id = -1;
		    // idx is reset for each row, and columns are read strictly in select order.
		    while(rs.next()) {  
		    	idx = 1;
		    	contractpricelist = new ContractPriceList(rs.getLong(idx++));
		    	contractpricelist.setStartDate(rs.getDate(idx++));
		    	contractpricelist.setEndDate(rs.getDate(idx++));
		    	contractpricelist.setAgreed("Y".equals(rs.getString(idx++)));
		    	contractpricelist.setSystemUserID(rs.getLong(idx++));
		    	contractpricelist.setTimestamp(rs.getTimestamp(idx++));
		    	contractpricelist.setContract(new Contract(rs.getLong(idx++)));
		    	contractpricelist.getContract().setCode(rs.getString(idx++));
		    	contractpricelist.getContract().setDescription(rs.getString(idx++));
		    	id = rs.getLong(idx++);
		    	// When CUSTOMER_LINK_ID is NULL, the customer number column is skipped by bumping
		    	// idx, so the following columns stay aligned; OWNER is still read from column 12
		    	// in both branches.
		    	if (rs.wasNull()) {
		    		contractpricelist.getContract().setCustomer(null);
		    		idx++;
		    	}
		    	else {
		    		contractpricelist.getContract().setCustomer(new Customer(id));
		    		contractpricelist.getContract().getCustomer().setNumber(rs.getLong(idx++));
		    	}
		    	contractpricelist.getContract().setOwner(rs.getString(idx++));
		    	contractpricelist.getContract().setSignDate(rs.getDate(idx++));
		    	contractpricelist.getContract().setStartDate(rs.getDate(idx++));
		    	contractpricelist.getContract().setEndDate(rs.getDate(idx++));
		    	contractpricelist.getContract().setTerminationDate(rs.getDate(idx++));
		    	contractpricelist.getContract().setContractType(new ContractType(rs.getLong(idx++)));
		    	contractpricelist.getContract().getContractType().setCode(rs.getString(idx++));
		    	contractpricelist.getContract().getContractType().setDescription(rs.getString(idx++));
		    	al.add(contractpricelist);
		    }
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}	
	
	/**
	 * True when the customer is on a contract whose price list is an active general price list
	 * holding a wash, rent or sales price for the product. Both the contract customer end date and
	 * the price list end date must be strictly after today, so a list ending today does not count.
	 * UNION ALL may repeat general price list ids, but only the existence of a first row is
	 * tested, so repeats do not change the answer.
	 */
	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		java.sql.Date today = Date.valueOf(LocalDate.now());
		try {
			stmt = con.prepareStatement(
					"select cc.contract_id \n" +
					"from contractcustomer cc, contractpricelist cpl, \n" +
					"      (select gp.generalpricelist_id\n" +
					"        from generalpricelist gp, generalwashprice w\n" +
					"        where gp.generalpricelist_id = w.generalpricelist_id and\n" +
					"              gp.active = 'Y' and\n" +
					"              w.product_id = ?\n" +
					"        union all\n" +
					"        select gp.generalpricelist_id\n" +
					"        from generalpricelist gp, generalrentprice r\n" +
					"        where gp.generalpricelist_id = r.generalpricelist_id and\n" +
					"              gp.active = 'Y' and\n" +
					"              r.product_id = ?\n" +
					"        union all\n" +
					"        select gp.generalpricelist_id\n" +
					"        from generalpricelist gp, generalsalesprice s\n" +
					"        where gp.generalpricelist_id = s.generalpricelist_id and\n" +
					"              gp.active = 'Y' and\n" +
					"              s.product_id = ?) gpl \n" +
					"where cc.customer_link_id = ? and\n" +
					"      cc.contract_id = cpl.contract_id and\n" +
					"      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" + 
					"      cc.enddate > ? and\n" +
					"      cpl.enddate > ?"
			);
			// The product id is bound once for each branch of the union, then the customer id and
			// today's date twice, following the placeholders in text order.
			stmt.setLong(1, productID);
			stmt.setLong(2, productID);
			stmt.setLong(3, productID);
			stmt.setLong(4, customerID);
			stmt.setDate(5, today);
			stmt.setDate(6, today);
			rs = stmt.executeQuery();
			if (rs.next())
				result = true;
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}	
	
	/**
	 * Returns the contract's price lists whose end date is on or after the given end date but is
	 * not ABSDateUtils.getABSMaxDate(), so lists with the maximum end date are excluded. The long
	 * argument is converted with ABSDateUtils.fromLongToDate. Only id, start date, general price
	 * list id, priority and price type are filled. If ExceptionHandlerServer.handle returns
	 * instead of throwing, the result is null.
	 */
	private ArrayList<ContractPriceList> getActiveContractCustomerForContractID(long contractID, long contractEndDateLong) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPriceList> contractCustomers = new ArrayList<ContractPriceList>();
		try {
			String sqlStatement = 
					"\tselect cpl.contractpricelist_id, cpl.startdate, cpl.generalpricelist_id, cpl.priority, cpl.pricetype" +
					"    from contractpricelist cpl" +
					"   where cpl.contract_id = ?" +
					"     and cpl.enddate >= ?" +
					"     and cpl.enddate != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, ABSDateUtils.fromLongToDate(contractEndDateLong));
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			rs= stmt.executeQuery();

			while (rs.next()) { 
				int index = 1;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(index++));
				cpl.setStartDate(rs.getDate(index++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				cpl.setPriority(rs.getShort(index++));
				cpl.setPriceType(rs.getShort(index++));
				contractCustomers.add(cpl);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}
	
	/**
	 * Same columns as the previous query but with no date filter, so every price list of the
	 * contract is returned; the result is an empty list when the contract has none.
	 */
	public List<ContractPriceList> getAllContractPriceListsForContractID(long contractID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractPriceList> contractCustomers = new ArrayList<ContractPriceList>();
		try {
			String sqlStatement = "select CPL.CONTRACTPRICELIST_ID, " +
					"      CPL.STARTDATE, " +
					"      CPL.GENERALPRICELIST_ID, " +
					"      CPL.PRIORITY, " +
					"      CPL.PRICETYPE " +
					" from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs= stmt.executeQuery();
			while (rs.next()) { 
				int index = 1;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(index++));
				cpl.setStartDate(rs.getDate(index++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				cpl.setPriority(rs.getShort(index++));
				cpl.setPriceType(rs.getShort(index++));
				contractCustomers.add(cpl);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}
	
	/**
	 * Moves the end date of the contract's bounded price lists that end on or after the old
	 * contract end to the new end date. The new date is then pushed to the price-list-per-customer
	 * rows of each contract customer returned for the contract and old end date. The new end never
	 * falls before the list's own start: a list starting on day 50 with a new end of day 40 ends
	 * on day 50. The contract-customer lookup runs once per price list inside the loop.
	 */
	public void updateContractPriceListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID(contract.getID(), contractEndDateLong);
			
			sqlStatement = 
					"\tupdate contractpricelist cpl " + 
					" \tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? " + 
					" where cpl.enddate >= ? and cpl.contractpricelist_id = ? ";
			
			// One statement is prepared once and rebound for each price list.
			stmt = con.prepareStatement(sqlStatement);
			for (ContractPriceList cpl: contractPriceLists) {
				int index = 1;
				stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newEndDate, cpl.getStartDate()) >= 0 ? newEndDate : cpl.getStartDate()));
				// A session with a system user profile is required; the acting user and the
				// current time are written on every updated row.
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				// The old contract end date is bound again as a guard in the WHERE, repeating the
				// condition used when the lists were selected.
				stmt.setDate(index++, ABSDateUtils.fromLongToDate(contractEndDateLong));
				stmt.setLong(index++, cpl.getID());
				stmt.executeUpdate();
				ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomersForContractIDAndEndDate(contract.getID(), contractEndDateLong);
				for (ContractCustomer cc: contractCustomers) {
					ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(contract, cpl, cc);
					for (PriceListPerCustomer priceListPerCustomer: priceListPerCustomers)
						pdPriceListPerCustomer.updatePriceListsPerCustomersForExtendedContract(priceListPerCustomer, newEndDateLong);
				}
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Cuts the contract's bounded price lists back to the termination date, never to a date before
	 * the list's own start. With shouldTerminateComponents set, the price-list-per-customer rows
	 * of the contract customers found for the termination date are cut too. When the
	 * SIMPLEINVOICEPO setting is 0, the contract purchase orders and their PO customers are also
	 * terminated. Both follow-up steps sit inside the loop, so they run once per selected price
	 * list and not at all when no list is selected.
	 */
	public void updateContractPriceListsForTerminatedContract(Contract contract, long contractEndDateLong, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
			ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID(contract.getID(), contractEndDateLong);
			
			sqlStatement = 
					"\tupdate contractpricelist cpl " + 
					" \tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? " + 
					" where cpl.enddate > ? and cpl.contractpricelist_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			for (ContractPriceList cpl: contractPriceLists) {
				int index = 1;
				stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newTerminationDate, cpl.getStartDate()) >= 0 ? newTerminationDate : cpl.getStartDate()));
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				// The WHERE compares with the termination date using a strict greater-than, so a
				// selected list that already ends on or before that date keeps its end date.
				stmt.setDate(index++, newTerminationDate);
				stmt.setLong(index++, cpl.getID());
				stmt.executeUpdate();
				if (shouldTerminateComponents) {
					// Here the contract customers are looked up by termination date, whereas the
					// extension path looks them up by the old end date.
					ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomersForContractIDAndTerminationDate(contract.getID(), newTerminationDateLong);
					for (ContractCustomer cc: contractCustomers) {
						ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(contract, cpl, cc, true);
						for (PriceListPerCustomer priceListPerCustomer: priceListPerCustomers)
							pdPriceListPerCustomer.updatePriceListsPerCustomersForTerminatedContract(priceListPerCustomer, newTerminationDateLong);
					}
				}
				if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0) {
					ArrayList<ContractPurchaseOrder> contractPurchaseOrders = pdContractPurchaseOrder.getContractPurchaseOrderForContractIDAndTerminationDate(contract.getID(), newTerminationDateLong);
					for (ContractPurchaseOrder cpo: contractPurchaseOrders) {
						pdContractPurchaseOrder.updateContractPurchaseOrderForTerminatedContract(cpo, newTerminationDateLong);
						ArrayList<ContractPOCustomer> contractPOCustomers = pdContractPOCustomers.getContractPOCustomerForContractPurchaseOrderID(cpo.getID());
						for (ContractPOCustomer contractPOCustomer: contractPOCustomers)
							pdContractPOCustomers.updateContractPOCustomerForTerminatedContract(contractPOCustomer, newTerminationDateLong);
					}
				}
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the contract's price lists whose period overlaps the given contract period, with the
	 * general price list filled in. Overlap is strict on both sides, start before contractEnd and
	 * end after contractStart, so a list ending exactly on contractStart is left out.
	 * GPL.PRICETYPE is selected twice and fills both the contract list's and the general list's
	 * price type. Returns null if a handled SQLException does not rethrow.
	 */
	public ArrayList<ContractPriceList> getAvailableContractPriceLists(long contractID, Date contractStartDate, Date contractEndDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPriceList> contractPriceLists = new ArrayList<ContractPriceList>();
		try {
			String sqlStatement = 
					"select cpl.contractpricelist_id, cpl.generalpricelist_id, cpl.startdate, cpl.enddate, cpl.priority, gpl.pricetype," + 
					"           GPL.PRICETYPE, GPL.CODE, GPL.DESCRIPTION," + 
					"         GPL.ACTIVE, GPL.AUTOPRICEUPDATE," + 
					"         GPL.PRICEINDEXCODE, GPL.CURRENCY_ID, GPL.SYSTEMUSER_ID, GPL.TIMESTAMP," + 
					"         GPL.USAGE, GPL.USERGROUP_ID, GPL.AUTHORISED_ID, GPL.AUTHORISEDTIMESTAMP, CPL.AGREED" + 
					"  from contractpricelist cpl, generalpricelist gpl" +
					"  where cpl.generalpricelist_id = gpl.generalpricelist_id" + 
					"  \tand cpl.contract_id = ?" + 
					"  \tand cpl.startdate < ?" +
					"  \tand cpl.enddate > ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			// The end date is bound before the start date because the text compares the list start
			// with the contract end first.
			stmt.setDate(index++, contractEndDate);
			stmt.setDate(index++, contractStartDate);
			rs= stmt.executeQuery();

			while (rs.next()) { 
				int idx = 1;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				cpl.setStartDate(rs.getDate(idx++));
				cpl.setEndDate(rs.getDate(idx++));
				cpl.setPriority(rs.getShort(idx++));
				cpl.setPriceType(rs.getShort(idx++));
				cpl.getGeneralPriceList().setPriceType(rs.getShort(idx++));
				cpl.getGeneralPriceList().setCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
				cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
				cpl.getGeneralPriceList().setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
				cpl.getGeneralPriceList().setPriceIndexCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setCurrency(new Currency(rs.getLong(idx++)));
				cpl.getGeneralPriceList().setSystemUserID(rs.getLong(idx++));
				cpl.getGeneralPriceList().setTimestamp(rs.getTimestamp(idx++));
				cpl.getGeneralPriceList().setUsage(rs.getInt(idx++));
				// USERGROUP_ID and AUTHORISED_ID are nullable; getLong yields 0 for NULL, so
				// wasNull decides whether the reference is set at all or stays unset.
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					cpl.getGeneralPriceList().setUserGroup(new UserGroup(id));
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					cpl.getGeneralPriceList().setAuthorisedUser(new SysUserProfile(id));
				cpl.getGeneralPriceList().setAuthorisedTimestamp(rs.getTimestamp(idx++));
				cpl.setAgreed("Y".equals(rs.getString(idx++)));
				contractPriceLists.add(cpl);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return contractPriceLists;
	}
	
	/**
	 * Returns the contract price lists still running after today whose general price list is not
	 * yet attached to the customer through PRICELISTPERCUSTOMER. A priceType of 0 or less drops
	 * both the price type condition and its placeholder. The subquery excludes NULL ids because a
	 * NULL inside NOT IN would make every comparison unknown and return no rows.
	 */
	public List<ContractPriceList> getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(long customerID, long contractID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPriceList> contractPriceLists = new ArrayList<ContractPriceList>();
		try {
			String sqlStatement = "select CPL.CONTRACTPRICELIST_ID,\n" +
								"       CPL.GENERALPRICELIST_ID,\n" +
								"       CPL.STARTDATE,\n" +
								"       CPL.ENDDATE,\n" +
								"       CPL.PRIORITY,\n" +
								"       GPL.PRICETYPE,\n" +
								"       GPL.CODE,\n" +
								"       GPL.DESCRIPTION,\n" +
								"       GPL.ACTIVE,\n" +
								"       GPL.AUTOPRICEUPDATE,\n" +
								"       GPL.PRICEINDEXCODE,\n" +
								"       GPL.CURRENCY_ID,\n" +
								"       GPL.SYSTEMUSER_ID,\n" +
								"       GPL.TIMESTAMP,\n" +
								"       GPL.USAGE,\n" +
								"       GPL.USERGROUP_ID,\n" +
								"       GPL.AUTHORISED_ID,\n" +
								"       GPL.AUTHORISEDTIMESTAMP,\n" +
								"       CPL.AGREED\n" +
								" from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL\n" +
								" where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
								" \tand GPL.GENERALPRICELIST_ID not in (select PRLPC.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PRLPC where PRLPC.CUSTOMER_ID = ?" +
								"  and PRLPC.GENERALPRICELIST_ID is not null)\n" +
								" \tand CPL.CONTRACT_ID = ?\n" +
								" \tand CPL.ENDDATE > ?\n" + 
								(priceType > 0 ? " and GPL.PRICETYPE = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			// This is the last placeholder, so index is not incremented, and it is bound only when
			// the condition was appended.
			if (priceType > 0)
				stmt.setInt(index, priceType);
			rs= stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				cpl.setStartDate(rs.getDate(idx++));
				cpl.setEndDate(rs.getDate(idx++));
				cpl.setPriority(rs.getShort(idx++));
				
				// the price type column is read for both the contract and the general price list
				cpl.setPriceType(rs.getShort(idx));				
				cpl.getGeneralPriceList().setPriceType(rs.getShort(idx++));
				cpl.getGeneralPriceList().setCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
				cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
				cpl.getGeneralPriceList().setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
				cpl.getGeneralPriceList().setPriceIndexCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setCurrency(new Currency(rs.getLong(idx++)));
				cpl.getGeneralPriceList().setSystemUserID(rs.getLong(idx++));
				cpl.getGeneralPriceList().setTimestamp(rs.getTimestamp(idx++));
				cpl.getGeneralPriceList().setUsage(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					cpl.getGeneralPriceList().setUserGroup(new UserGroup(id));
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					cpl.getGeneralPriceList().setAuthorisedUser(new SysUserProfile(id));
				cpl.getGeneralPriceList().setAuthorisedTimestamp(rs.getTimestamp(idx++));
				cpl.setAgreed("Y".equals(rs.getString(idx++)));
				
				contractPriceLists.add(cpl);
			}		
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return contractPriceLists;
	}
	
	/**
	 * For each contract customer returned for this price list, stores a PRICELISTPERCUSTOMER row
	 * built by getPriceListPerCustomer. The general price list on cpl must carry its id and price
	 * type, since both are read here. For price type 10, each special charge id returned for the
	 * general price list, the new row's inactive date and the customer is also stored as a
	 * CustomerSpecialCharge of that customer.
	 */
	public void processAfterAddingANewContractPriceList(ContractPriceList cpl) throws Exception {
		ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing(cpl.getID());
		for (ContractCustomer cc: contractCustomers) {
			PriceListPerCustomer plc = getPriceListPerCustomer(cpl, cc);
			genericCreate(plc);
			// price type 10 also gets its special charges attached to the customer
			if (cpl.getGeneralPriceList().getPriceType() == 10) {
				// The inactive date passed on is the one just computed for the customer's row,
				// which is the earlier of the customer's and the list's end dates.
				ArrayList<Long> specialChargesIDs = pdSpecialCharge.getAllSpecialChargeIDForProcessing(cpl.getGeneralPriceList().getID(), plc.getDateInactive(), cc.getCustomerID()); 
				for (Long id: specialChargesIDs)
					genericCreate(getCustomerSpecialCharge(cc.getCustomerID(), id.longValue()));				
			}
		}		
	}	
	
	/**
	 * Re-applies a changed contract price list to the customers' existing price-list-per-customer
	 * rows for the same general price list. Priority and price index code are copied, and the
	 * active window is narrowed to its overlap with the list's period. For example, a row active
	 * from day 10 to day 90 and a list running from day 20 to day 60 becomes day 20 to day 60.
	 * Because max and min only narrow, a widened list does not widen an existing row.
	 */
	public void processAfterModyfingContractPriceList(ContractPriceList cpl) throws Exception {
		ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing(cpl.getID());
		for (ContractCustomer cc: contractCustomers) {
			ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getPriceListPerCustomerForProcessing(cpl.getGeneralPriceList().getID(), cc.getCustomerID());
			for (PriceListPerCustomer plc: priceListPerCustomers) {
				plc.setPriority(cpl.getPriority());
				plc.setPriceIndexCode(cpl.getGeneralPriceList().getPriceIndexCode());
				plc.setDateActive(ABSDateUtils.getMaxDate(plc.getDateActive(), cpl.getStartDate()));
				plc.setDateInactive(ABSServerUtils.getMinDate(plc.getDateInactive(), cpl.getEndDate()));
				plc.setGeneralPriceList(cpl.getGeneralPriceList());
				plc.setCustomer(new Customer(cc.getCustomerID()));
				genericStore(plc);
				// expired price lists of type 10 drop the customer's special charges
				if (cpl.getGeneralPriceList().getPriceType() == 10 &&
					ABSDateUtils.compareSQLDates(cpl.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					// A list ending today already counts as expired, because compareSQLDates
					// returning 0 also passes the less-or-equal test.
					pdCustomerSpecialCharge.removeCustomerSpecialChargeForProcessing(cc.getCustomerID(), cpl.getGeneralPriceList().getID());
				}
			}
		}
	}		
	
	/**
	 * Builds an unsaved PRICELISTPERCUSTOMER object whose active window is the intersection of the
	 * contract customer's period and the price list's period. A customer on the contract from day
	 * 10 to day 40, with a list from day 20 to day 60, gets day 20 to day 40. Price type and price
	 * index code come from the general price list, and priority from the contract price list. The
	 * int price type is cast to short.
	 */
	public PriceListPerCustomer getPriceListPerCustomer(ContractPriceList cpl, ContractCustomer contractCustomer) throws Exception {
		PriceListPerCustomer plc = new PriceListPerCustomer();
		plc.setCustomer(new Customer(contractCustomer.getCustomerID()));
		plc.setPriceType((short)cpl.getGeneralPriceList().getPriceType());
		plc.setGeneralPriceList(cpl.getGeneralPriceList());
		plc.setDateActive(ABSDateUtils.getMaxDate(contractCustomer.getStartDate(), cpl.getStartDate()));
		plc.setDateInactive(ABSServerUtils.getMinDate(contractCustomer.getEndDate(), cpl.getEndDate()));
		plc.setPriority(cpl.getPriority());
		plc.setPriceIndexCode(cpl.getGeneralPriceList().getPriceIndexCode());
		return plc;
	}
	
	/**
	 * Builds the link object that genericCreate stores. Its ID is the special charge id, its
	 * customer is a bare id object, and no other fields are set.
	 */
	public CustomerSpecialCharge getCustomerSpecialCharge(long customerID, long specialChargeID) {
		CustomerSpecialCharge csc = new CustomerSpecialCharge();
		csc.setID(specialChargeID);
		csc.setCustomer(new Customer(customerID));
		return csc;
	}	
		
	/**
	 * Finds the agreed contract price list of the given price type whose general price list has
	 * the same code as the contract, optionally only when that general list is active. Returns
	 * null when nothing matches. The general list's price type is set from the argument rather
	 * than read from the row.
	 */
	public ContractPriceList getGeneralPriceListForContract(int priceType, Contract contract, boolean checkOnlyActiveGPL) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractPriceList cpl = null;
		try {
			String sqlStatement = "select CPL.CONTRACTPRICELIST_ID, \n" +
								  "       CPL.GENERALPRICELIST_ID, \n" +
								  "       GPL.CODE, \n" +
								  "       GPL.DESCRIPTION, \n" +
								  "       GPL.ACTIVE, \n" +
								  "       CPL.STARTDATE, \n" +
								  "       CPL.ENDDATE, \n" +
								  "       CPL.PRIORITY, \n" +
								  "       CPL.PRICETYPE \n" +
								  "  from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C \n" + 
								  " where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n" +
								  "   and CPL.CONTRACT_ID = C.CONTRACT_ID \n" +
								  "   and GPL.CODE = C.CODE \n" +
								  "   and C.CONTRACT_ID = ? \n" +
								  "   and CPL.AGREED = ? \n" +
			                      "   and GPL.PRICETYPE = ? \n" +
			                      (checkOnlyActiveGPL ? "   and GPL.ACTIVE = ? " : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			stmt.setString(index++, "Y");
			stmt.setInt(index++, priceType);
			// The ACTIVE placeholder is bound only when its condition was appended, keeping the
			// bind count equal to the placeholder count.
			if (checkOnlyActiveGPL)
				stmt.setString(index++, "Y");
			rs= stmt.executeQuery();
			// Only the first row is read; with several matches and no ORDER BY, which one is
			// returned depends on the database.
			if (rs.next()) { 
				int idx = 1;
				cpl = new ContractPriceList(rs.getLong(idx++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				cpl.getGeneralPriceList().setCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
				cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
				cpl.setStartDate(rs.getDate(idx++));
				cpl.setEndDate(rs.getDate(idx++));
				cpl.setPriority(rs.getShort(idx++));
				cpl.setPriceType(rs.getShort(idx++));
				cpl.getGeneralPriceList().setPriceType(priceType);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return cpl;
	}	
	
	/**
	 * Makes sure the contract has a current general price list of the given type, coded like the
	 * contract, and stores the given price lines under it. If an agreed, active list of this type
	 * is in force today, its lines are replaced through genericStoreAll and that list is returned.
	 * Otherwise a matching list is taken from contractPriceLists or newly created, its lines are
	 * stored, and a new agreed contract price list is created from today to the contract end.
	 * Returns null if a handled SQLException does not rethrow.
	 */
	public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, List<GeneralBgProtectionPrice> prices, List<GeneralPriceList> contractPriceLists) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractPriceList cpl = null;
		GeneralPriceList generalpricelist = null;
		try {
			String sqlStatement = "SELECT CPL.CONTRACTPRICELIST_ID,\n" +
					  "       CPL.GENERALPRICELIST_ID,\n" +
					  "       GPL.CODE,\n" +
					  "       GPL.DESCRIPTION,\n" +
					  "       CPL.STARTDATE,\n" +
					  "       CPL.ENDDATE,\n" +
					  "       CPL.PRIORITY,\n" +
					  "       CPL.PRICETYPE\n" +
					  " FROM CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C\n" +
					  " WHERE CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID AND CPL.CONTRACT_ID = C.CONTRACT_ID AND C.CONTRACT_ID = ?\n" +
					  " AND GPL.CODE = C.CODE\n" +
					  " AND CPL.AGREED = 'Y' AND CPL.STARTDATE <= ?\n" +
					  " AND CPL.ENDDATE >= ? AND CPL.PRICETYPE = ?\n" +
					  " AND GPL.ACTIVE = 'Y'\n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			// Today is bound for both bounds, so the list must have started by today and must not
			// end before today; both comparisons are inclusive.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, priceType);
			
			rs= stmt.executeQuery();
			if (rs.next()) { 
				int idx = 1;
				cpl = new ContractPriceList(rs.getLong(idx++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				cpl.getGeneralPriceList().setCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
				cpl.setStartDate(rs.getDate(idx++));
				cpl.setEndDate(rs.getDate(idx++));
				cpl.setPriority(rs.getShort(idx++));
				cpl.setPriceType(rs.getShort(idx++));	
				cpl.getGeneralPriceList().setPriceType(priceType);
				cpl.getGeneralPriceList().setPriceLines(prices);
				genericStoreAll(cpl.getGeneralPriceList().getID(), prices);
			} else {
				long gplID;
				// The search in the passed list compares with the fixed type 9, not with the
				// priceType argument, and calls getCode().equals, so candidates of type 9 need a
				// non-null code.
				if (contractPriceLists != null) {
					generalpricelist = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9
							&& generalPriceList.getCode().equals(contract.getCode())).findFirst().orElse(null);
				}
				// A new general price list copies its code, description and currency from the
				// contract, is active with automatic price updates, gets usage 1 and no user
				// group; genericCreate returns its id.
				if (generalpricelist == null) {					
					generalpricelist = new GeneralPriceList();
					generalpricelist.setPriceType(priceType);
					generalpricelist.setCode(contract.getCode());
					generalpricelist.setDescription(contract.getDescription());
					generalpricelist.setActive(true);
					generalpricelist.setAutoPriceUpdate(true);
					generalpricelist.setPriceIndexCode(null);
					generalpricelist.setCurrency(contract.getCurrency());
					generalpricelist.setSystemUserID(getSysUserID());
					generalpricelist.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
					generalpricelist.setUsage(1);
					generalpricelist.setUserGroup(null);
					generalpricelist.setDefaultPriceList(false);
					gplID = genericCreate(generalpricelist); 
				} else {
					gplID = generalpricelist.getID();
				}
				// store the price lines
				genericStoreAll(gplID, prices);
				// create the contract component
				cpl = new ContractPriceList();
				cpl.setContract(contract);
				cpl.setGeneralPriceList(generalpricelist);
				cpl.setStartDate(Date.valueOf(LocalDate.now()));
				cpl.setEndDate(contract.getEndDate());
				cpl.setAgreed(true);
				cpl.setSystemUserID(getSysUserID());
				cpl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				cpl.setPriceType((short)priceType);		
				create(cpl);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return cpl;
	}	
	
	/**
	 * Returns the price types, out of the given list, for which the customer has a
	 * price-list-per-customer row linked to a general price list. A type appears once per matching
	 * row, so duplicates are possible and order is not defined. The IN list gets one placeholder
	 * per entry from argumentsListForPriceType, so an empty list fails inside that helper.
	 */
	public List<Integer> getPriceTypeForCustomerPriceListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> customerPriceLists = new ArrayList<Integer>();
		try {
			String list = argumentsListForPriceType(priceTypeList);
			String sqlStatement = " select PLC.PRICETYPE \n" +
			 "   from PRICELISTPERCUSTOMER PLC \n" + 
			 "  where PLC.CUSTOMER_ID = ? \n" +
			 "    and PLC.GENERALPRICELIST_ID is not null \n" +
			 "    and PLC.PRICETYPE in ( " + list + " ) \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The customer id fills the first placeholder; the price types follow in list order,
			// matching the placeholders generated for the IN list.
			stmt.setLong(index++, customerID);
			for(Integer priceType : priceTypeList)
				stmt.setInt(index++, priceType);
			rs= stmt.executeQuery();
			while (rs.next())
				customerPriceLists.add(rs.getInt(1));
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return customerPriceLists;
	}
	
	/**
	 * Batch form for several customers: maps each customer id to the price types of its rows that
	 * are linked to a general price list. A null or empty customer list returns an empty map
	 * without touching the database, and an empty price type list drops that filter. Customers
	 * without rows are absent from the map rather than mapped to an empty list.
	 */
	public Map<Long, List<Integer>> getPriceTypeForCustomersPriceListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(customerIds))
			return new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<Integer>> customerPriceTypeMap = new HashMap<>();
		try {
			String sqlStatement = " select PLC.CUSTOMER_ID, PLC.PRICETYPE " +
			 "   from PRICELISTPERCUSTOMER PLC " + 
			 "  where " + prepareConditionsForSqlInSplitted("PLC.CUSTOMER_ID", customerIds.size()) + 
			 "    and PLC.GENERALPRICELIST_ID is not null " +
			 (ABSCollectionsUtils.isEmpty(priceTypeList) ? "" : "  and " + prepareConditionsForSqlInSplitted("PLC.PRICETYPE", priceTypeList.size()));
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (Long customerId : customerIds)
				stmt.setLong(index++, customerId);
			
			// Customer ids are bound first and price types second, matching the order of the two
			// conditions; with an empty price type list this loop binds nothing, matching the
			// omitted condition.
			for(Integer priceType : priceTypeList)
				stmt.setInt(index++, priceType);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				long customerId = rs.getLong(1);
				// The per-customer list is created on the first row for that customer and then
				// appended to in place, since the map holds the same list object.
				List<Integer> priceTypes = customerPriceTypeMap.get(customerId);
				if (priceTypes == null) {
					priceTypes = new ArrayList<>();
					customerPriceTypeMap.put(customerId, priceTypes);
				}
				
				priceTypes.add(rs.getInt(2));
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		
		return customerPriceTypeMap;
	}
	
	/**
	 * Same as the price list version but against DISCOUNTLISTPERCUSTOMER rows that have a general
	 * discount list. It uses the same placeholder helper and has the same non-empty requirement on
	 * priceTypeList.
	 */
	public List<Integer> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> customerDiscountLists = new ArrayList<Integer>();
		try {
			String list = argumentsListForPriceType(priceTypeList);
			String sqlStatement = " select DLC.PRICETYPE \n" +
			 "   from DISCOUNTLISTPERCUSTOMER DLC \n" + 
			 "  where DLC.CUSTOMER_ID = ? \n" +
			 "    and DLC.GENERALDISCOUNTLIST_ID is not null \n" +
			 "    and DLC.PRICETYPE in ( " + list + " ) \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			for(Integer priceType : priceTypeList)
				stmt.setInt(index++, priceType);
			rs= stmt.executeQuery();
			while (rs.next())
				customerDiscountLists.add(rs.getInt(1));
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return customerDiscountLists;
	}
	
	/**
	 * Discount counterpart of the batch price type lookup, with the same empty-customer shortcut
	 * and grouping by customer. Unlike the price list version, the price type condition is always
	 * added, and argumentsListForPriceType is still called, so priceTypeList must hold at least
	 * one entry.
	 */
	public Map<Long, List<Integer>> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(customerIds))
			return new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<Integer>> customerDiscountMap = new HashMap<>();
		try {
			argumentsListForPriceType(priceTypeList);
			String sqlStatement = " select DLC.CUSTOMER_ID, DLC.PRICETYPE \n" +
			 "   from DISCOUNTLISTPERCUSTOMER DLC \n" + 
			 "  where " + prepareConditionsForSqlInSplitted("DLC.CUSTOMER_ID", customerIds.size()) + 
			 "    and DLC.GENERALDISCOUNTLIST_ID is not null \n" +
			 "    and " + prepareConditionsForSqlInSplitted("DLC.PRICETYPE", priceTypeList.size());
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (Long customerId : customerIds)
				stmt.setLong(index++, customerId);
			
			for(Integer priceType : priceTypeList)
				stmt.setInt(index++, priceType);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				long customerId = rs.getLong(1);
				List<Integer> priceTypes = customerDiscountMap.get(customerId);
				if (priceTypes == null) {
					priceTypes = new ArrayList<>();
					customerDiscountMap.put(customerId, priceTypes);
				}
				
				priceTypes.add(rs.getInt(2));
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		
		return customerDiscountMap;
	}
	
	/**
	 * Builds the placeholder text for an IN list; only the size of the list matters, not its
	 * values. Three entries give " ?,  ?,  ?, ", and cutting the final two characters leaves " ?,
	 * ?,  ?". An empty list leaves an empty builder, and substring with end -2 throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String argumentsListForPriceType(List<Integer> priceTypeList) {
		StringBuilder priceTypeIDs = new StringBuilder();
		for(Integer priceType : priceTypeList){
			priceTypeIDs.append(" ?, ");
		}
		return priceTypeIDs.substring(0, priceTypeIDs.length()-2);
	}
	
	// The query finds the customers whose contract products have customer prices of the given price type
	// while their top priority price list of that type is not a general one; those are removed from the given ids
	public List<Long> hasCustomerPriceForPriceType(long contractID, List<Long> customerIds, Integer priceType) throws ServerArchipelException {
		// A null or empty customer list returns a new empty list before any SQL is built.
		if (ABSCollectionsUtils.isEmpty(customerIds))
			return new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> customerIdsWithoutPriceType = new ArrayList<>();
		
		// Price types 1, 2, 4 and 3 select the wash, rent, sales and replacement customer and
		// general price tables. The table names and the price type itself are concatenated into
		// the SQL, while the ids and the date are bound.
		String tableName = null;
		String generalTableName = null;
		// Replacement and sales customer prices are matched to the product list by product, size
		// and customer, and wash and rent ones by PRODUCTLISTPERCUSTOMER_ID. The finishing method
		// comparison with the general price applies to wash and rent only.
		boolean isReplacementOrSales = false;
		
		if (priceType.equals(2)) {
			tableName = "CUSTOMERRENTPRICE";
			generalTableName = "GENERALRENTPRICE";
		} else if (priceType.equals(1)) {
			tableName = "CUSTOMERWASHPRICE";
			generalTableName = "GENERALWASHPRICE";
		} else if (priceType.equals(4)) { 
			tableName = "CUSTOMERSALESPRICE";
			generalTableName = "GENERALSALESPRICE";
			isReplacementOrSales = true;
		} else if (priceType.equals(3)) { 
			tableName = "CUSTOMERREPLACEMENTPRICE";
			generalTableName = "GENERALREPLACEMENTPRICE";
			isReplacementOrSales = true;
		}
		
		// The scalar subquery takes the customer's price-list-per-customer row of this type with
		// the lowest PRIORITY among those still inactive after today. It is null when that top row
		// has no general price list, or when the customer has no such row at all. For wash and
		// rent, the extra EXISTS ties the customer price to the same price type or type of rent as
		// the general price.
		String sqlStatement = "select PLPC.CUSTOMER_ID" +
				"    from " + tableName + "      CXP," + 
				"    " + generalTableName + "   GXP," +
				"        GENERALPRICELIST       GPL," + 
				"        CONTRACTPRICELIST      CPL," + 
				"        PRODUCTLISTPERCUSTOMER PLPC," + 
				"        CONTRACTPRODUCTPLPC    CPLPC," + 
				"        CONTRACTPRODUCT        CP" + 
				"  where CPL.CONTRACT_ID = ?" +
				"    and CPL.PRICETYPE = " + priceType + 
				"    and GPL.GENERALPRICELIST_ID = GXP.GENERALPRICELIST_ID" +
				"    and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID" +
				(isReplacementOrSales ? 
					"    and PLPC.PRODUCT_ID = CXP.PRODUCT_ID" + 
					"    and PLPC.SIZEDEFINITION_ID = CXP.SIZEDEFINITION_ID" + 
					"    and PLPC.CUSTOMER_ID = CXP.CUSTOMER_ID" : 
					"  and CXP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID ") +
				"    and " + prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIds.size()) +
				"    and PLPC.PRODUCT_ID = GXP.PRODUCT_ID" +
				"    and PLPC.SIZEDEFINITION_ID = GXP.SIZEDEFINITION_ID" +
				(isReplacementOrSales ? "" : "    and PLPC.FINISHINGMETHOD_ID = GXP.FINISHINGMETHOD_ID") +
				"    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
				"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
				"    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
				"    and (select X.GENERALPRICELIST_ID" + 
				"           from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," + 
				"                       PLC.GENERALPRICELIST_ID" + 
				"                  from PRICELISTPERCUSTOMER PLC" +
				"                 where PLC.PRICETYPE = CPL.PRICETYPE" +
				"                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"                   and PLC.DATEINACTIVE > ?) X" +
				"         where X.ROWNR = 1) is null " +
				(priceType.equals(1) ?
				"   and exists (select 1" +
				"                 from CUSTOMERWASHPRICE" +
				"                where PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID" +
				"                  and PRICETYPE = gxp.PRICETYPE)" : "") + 
				(priceType.equals(2) ?
				"   and exists (select 1" +
				"                 from CUSTOMERRENTPRICE" +
				"                where PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID" +
				"                  and TYPEOFRENT = gxp.TYPEOFRENT)" : "") 				
				+ "   group by PLPC.CUSTOMER_ID";
			
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			for (Long custId : customerIds)
				stmt.setLong(idx++, custId);
			// Binding follows the placeholders in text order: the contract id, each customer id,
			// then today's date for the subquery.
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next())
				customerIdsWithoutPriceType.add(rs.getLong(1));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// When no customer is excluded, the same list object passed in is returned; otherwise a
		// new list is built.
		if (customerIdsWithoutPriceType.isEmpty())
			return customerIds;
		
		List<Long> customerIdsWithPriceType = new ArrayList<>(customerIds);
		// removeAll drops every occurrence of each excluded id: for customers [5, 6, 7] with 6
		// excluded, the result is [5, 7].
		customerIdsWithPriceType.removeAll(customerIdsWithoutPriceType);
		
		return customerIdsWithPriceType;
	}
	
	// Per customer: the number of contract products, and how many of them have a loss and an sr charge percentage
	// matching the contract product pricing
	public Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesInfo(long contractID, List<Long> customerIds) throws ServerArchipelException {
		// A null or empty customer list returns an empty map before any SQL runs.
		if (ABSCollectionsUtils.isEmpty(customerIds))
			return new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, DTOCompliantForChargePercentages> result = new HashMap<>();
		// Percentages are truncated to four decimals before comparing, so 12.34567 and 12.34561
		// both become 12.3456. A product counts for loss when the product list percentage equals
		// the contract one, or when the contract value is NULL and the product list has 0 or 100.
		// Oracle DECODE also treats two NULLs as equal. For example, contract NULL with 100 counts
		// 1, and contract 5 with 4 counts 0. The left joins keep products without pricing or
		// percentage rows in COUNT_ALL.
		String sqlStatement = "with PRODUCT_CHARGE_PERCENTAGE as (" +
				"        select CC.CUSTOMER_LINK_ID CUSTOMER_ID," +
				"               TRUNC(CPP.LOSSCHARGEPERCENTAGE, 4) coLoss, TRUNC(PLPCCP.LOSSCHARGEPERCENTAGE, 4) plpcLoss," +
				"               TRUNC(CPP.SRCHARGEPERCENTAGE, 4) coCr, TRUNC(PLPCCP.SRCHARGEPERCENTAGE, 4) plpcCr" +
				"          from CONTRACTCUSTOMER CC" +
				"          join CONTRACTPRODUCT CP on CP.CONTRACT_ID = CC.CONTRACT_ID" +
				"          left join CONTRACTPRODUCTPRICING CPP on CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
				"          join CONTRACTPRODUCTPLPC CPLPC on CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
				"          join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" + 
				"           left join PLPCCHARGEPERCENTAGE PLPCCP on PLPCCP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
				"         where CC.CONTRACT_ID = ?" + 
				"           and PLPC.DATEACTIVE <= ? and ? < PLPC.DATEINACTIVE" + 
				"           and CC.STARTDATE <= ? and ? < CC.ENDDATE" +
				"           and " + prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIds.size()) + 
				"        )" +
				"        select CUSTOMER_ID," +
				"               count(*) COUNT_ALL," +
				"                sum(DECODE(plpcLoss, coLoss, 1, nvl(coLoss,0), 1, nvl(coLoss,100), 1, 0)) COUNT_LOSS," +
				"               sum(DECODE(plpcCr, coCr, 1, nvl(coCr,0), 1, nvl(coCr,100), 1, 0)) COUNT_CR" +
				"          from PRODUCT_CHARGE_PERCENTAGE" +
				"         group by CUSTOMER_ID";
			
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			// Today is bound four times for the two half-open windows, product list active from
			// DATEACTIVE up to DATEINACTIVE and contract customer from STARTDATE up to ENDDATE;
			// the customer ids follow.
			Date today = Date.valueOf(LocalDate.now());
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			for (Long custId : customerIds)
				stmt.setLong(idx++, custId);
			rs = stmt.executeQuery();
			
			// One DTO per customer with rows in the window; customers without qualifying products
			// are absent from the map.
			while (rs.next()) {
				idx = 1;
				
				long custId = rs.getLong(idx++);
				int compliancyCounterToMatch = rs.getInt(idx++);
				int compliancyCounterLossChargePercentage = rs.getInt(idx++);
				int compliancyCounterSrChargePercentage = rs.getInt(idx);
				result.put(custId, new DTOCompliantForChargePercentages(compliancyCounterToMatch, compliancyCounterLossChargePercentage, compliancyCounterSrChargePercentage));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Maps each contract product of the customer to whether its wash price comes from the
	 * contract's type 1 price list. A row is 0 when the customer has no PRICELISTPERCUSTOMER row
	 * for that general list. It is also 0 when a customer wash price exists for the same price
	 * type and the customer has an active list without a general price list at a lower PRIORITY
	 * value. Otherwise the row is 1. Only price lists whose general list code equals the contract
	 * code count.
	 */
	public Map<Long, Boolean> getContractProductWashPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Boolean> result = new HashMap<Long, Boolean>();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID," +
					"       case" + 
					"         when NVL(PRLPC.CUSTOMER_ID, 0) = 0" + 
					"         then 0" + 
					"         when exists (select 1" + 
					"                        from CUSTOMERWASHPRICE" + 
					"                       where PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" + 
					"                         and PRICETYPE = gwp.PRICETYPE" + 
					"                         and exists (select 1" + 
					"                                        from PRICELISTPERCUSTOMER" +
					"                                      where PRIORITY < PRLPC.PRIORITY" +
					"                                        and CUSTOMER_ID = PRLPC.CUSTOMER_ID" +
					"                                        and PRICETYPE = PRLPC.PRICETYPE" + 
					"                                        and GENERALPRICELIST_ID is null" +
					"\t\t\t\t\t\t   \t\t\t\t\t\t" +
					"               and DATEINACTIVE > ?))" + 
					"         then 0" + 
					"         else 1" + 
					"       end COMPLIANT" + 
					"  from CONTRACTPRODUCT cp" + 
					"  join CONTRACTPRODUCTPLPC cpplpc on cpplpc.contractproduct_id = cp.contractproduct_id" + 
					"  join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = cpplpc.productlistpercustomer_id" + 
					"   and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?" + 
					"  join CONTRACTPRICELIST cpl on cpl.CONTRACT_ID = cp.CONTRACT_ID and cpl.ENDDATE > ? and cpl.PRICETYPE = 1" +
					"  join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID" + 
					"  join GENERALWASHPRICE gwp on gwp.PRODUCT_ID = plpc.PRODUCT_ID and gwp.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID and gwp.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID" + 
					"    and gwp.GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID" + 
					"   and gwp.STARTDATE <= ?" + 
					"  left join PRICELISTPERCUSTOMER PRLPC on PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
					"  join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID and co.CODE = gpl.CODE" + 
					" where CP.CONTRACT_ID = ?" +
					"   and PLPC.CUSTOMER_ID = ?" +
					" order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;			
			// The five dates are all today, in text order: the inner DATEINACTIVE test, the
			// product list window twice, the price list end and the general wash price start.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));			
			stmt.setLong(index++, contractID);
			stmt.setLong(index, customerID);
			rs= stmt.executeQuery();
			// Rows come ordered by product with COMPLIANT descending, and each put overwrites the
			// previous one, so the last and lowest value wins. Rows (7, 1) and (7, 0) leave
			// product 7 as false; a product is compliant only when all its rows are.
			while (rs.next()) {
				index = 1;
				long contractProductID = rs.getLong(index++);
				boolean isCompliant = rs.getInt(index) == 1;
				result.put(contractProductID, isCompliant);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
			
	/**
	 * Rent counterpart of the wash check, using the type 2 price list and GENERALRENTPRICE.
	 * Customer rent prices are matched by type of rent instead of price type, and the binding
	 * order and result folding are the same as for wash.
	 */
	public Map<Long, Boolean> getContractProductRentPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Boolean> result = new HashMap<Long, Boolean>();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID," +
					"       case" + 
					"         when NVL(PRLPC.CUSTOMER_ID, 0) = 0" + 
					"         then 0" + 
					"         when exists (select 1" + 
					"                        from CUSTOMERRENTPRICE" + 
					"                       where PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" + 
					"                         and TYPEOFRENT = grp.TYPEOFRENT" +
					"                         and exists (select 1" + 
					"                                        from PRICELISTPERCUSTOMER" +
					"                                      where PRIORITY < PRLPC.PRIORITY" +
					"                                        and CUSTOMER_ID = PRLPC.CUSTOMER_ID" +
					"                                        and PRICETYPE = PRLPC.PRICETYPE" + 
					"                                        and GENERALPRICELIST_ID is null" +
					"\t\t\t\t\t\t   \t\t\t\t\t\t" +
					"               and DATEINACTIVE > ?))" + 
					"         then 0" + 
					"         else 1" + 
					"       end COMPLIANT" + 
					"  from CONTRACTPRODUCT cp" + 
					"  join CONTRACTPRODUCTPLPC cpplpc on cpplpc.contractproduct_id = cp.contractproduct_id" + 
					"  join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = cpplpc.productlistpercustomer_id" + 
					"   and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?" + 
					"  join CONTRACTPRICELIST cpl on cpl.contract_id = cp.contract_id and cpl.ENDDATE > ? and cpl.PRICETYPE = 2" +
					"  join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID" + 
					"  join GENERALRENTPRICE grp on grp.PRODUCT_ID = plpc.PRODUCT_ID and grp.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID and grp.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID" + 
					"    and grp.GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID" + 
					"   and grp.STARTDATE <= ?" + 
					"  left join PRICELISTPERCUSTOMER PRLPC on PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +					
					"  join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID and co.CODE = gpl.CODE" + 
					" where CP.CONTRACT_ID = ?" +
					"   and PLPC.CUSTOMER_ID = ?" +
					" order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index, customerID);
			rs= stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long contractProductID = rs.getLong(index++);
				boolean isCompliant = rs.getInt(index) == 1;
				result.put(contractProductID, isCompliant);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Replacement version for the type 3 list. Customer replacement prices are keyed by product,
	 * size and customer rather than by product list, so the customer id is bound inside the CASE
	 * and again for the outer join. Contract products are matched to the customer's product list
	 * by product, size and finishing method.
	 */
	public Map<Long, Boolean> getContractProductReplacementPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Boolean> result = new HashMap<Long, Boolean>();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
					"       case\n" + 
					"         when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then 0\n" +
					"         when exists (select 1 from CUSTOMERREPLACEMENTPRICE CRP\n" + 
					"                   where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"                     and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
					"                     and CRP.CUSTOMER_ID = ?\n" + 
					"             and exists\n" + 
					"                (select 1 from PRICELISTPERCUSTOMER PPC\n" + 
					"                        where PPC.PRIORITY < PRLPC.PRIORITY\n" +
					"                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" +
					"                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" +
					"                          and PPC.GENERALPRICELIST_ID is null\n" +
					"  \t\t\t\t\t\t   \t\t\t\t\t and PPC.DATEINACTIVE > ?)) then \n" + 
					"             0 \n" +
					"            else \n" + 
					"             1 \n" + 
					"         end COMPLIANT\n" +
					"from CONTRACTPRODUCT CP, " +
					"    PRODUCTLISTPERCUSTOMER PLPC, " +
					"    CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID, " +
					"    GENERALPRICELIST GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?" +
					"where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
					"   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
					"   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
					"   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"   and CPL.PRICETYPE = ? \n" +
					"   and CPL.CONTRACT_ID = ?\n" +
					"   and CPL.ENDDATE > ?" +
					"   and CP.CONTRACT_ID = ?\n" +
					"   and GPL.CODE = CO.CODE" +
					"   and PLPC.CUSTOMER_ID =  ?\n" +
					"   and PLPC.DATEACTIVE <= ?\n" + 
					"   and PLPC.DATEINACTIVE > ?\n" +
					"order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the text: customer and today inside the CASE, customer for the
			// outer join, type 3, contract, today for the list end, contract for the products,
			// customer, then the product list window twice.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs= stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long contractProductID = rs.getLong(index++);
				// As in the wash check, the descending order means the last row per product
				// carries the lowest COMPLIANT, and that value stays in the map.
				boolean isCompliant = rs.getInt(index) == 1;
				result.put(contractProductID, isCompliant);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Sales version of the replacement check, using CUSTOMERSALESPRICE; the parameter order is
	 * identical, with 4 in place of 3.
	 */
	public Map<Long, Boolean> getContractProductSalesPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Boolean> result = new HashMap<Long, Boolean>();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
					"       case\n" + 
					"         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" + 
					"          0\n" + 
					"         when exists (select 1 from CUSTOMERSALESPRICE CSP\n" + 
					"                where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"                  and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
					"                  and CSP.CUSTOMER_ID = ?\n" +
					"                  and exists\n" + 
					"                (select 1 from PRICELISTPERCUSTOMER PPC\n" + 
					"                        where PPC.PRIORITY < PRLPC.PRIORITY\n" + 
					"                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" + 
					"                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" + 
					"                          and PPC.GENERALPRICELIST_ID is null" +
					"                          and PPC.DATEINACTIVE > ?)) then\n" + 
					"          0\n" + 
					"         else\n" + 
					"          1\n" + 
					"       end COMPLIANT\n" + 
					"  from CONTRACTPRODUCT CP, " +
					"      CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID, " +
					"      PRODUCTLISTPERCUSTOMER PLPC, " +
					"      GENERALPRICELIST GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?\n" + 
					" where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
					"   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" + 
					"   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
					"   and CPL.PRICETYPE = ?\n" +
					"   and CPL.CONTRACT_ID = ?\n" + 
					"   and CPL.ENDDATE > ?" +
					"   and CP.CONTRACT_ID = ?\n" + 
					"   and GPL.CODE = CO.CODE" +
					"   and PLPC.CUSTOMER_ID = ?\n" +
					"   and PLPC.DATEACTIVE <= ?\n" + 
					"   and PLPC.DATEINACTIVE > ?\n" +
					" order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 4);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs= stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long contractProductID = rs.getLong(index++);
				boolean isCompliant = rs.getInt(index) == 1;
				result.put(contractProductID, isCompliant);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns two strings for one contract product of the customer: the contract's wash price list
	 * code and a label for the customer side. processContractProductPriceLists builds them from
	 * the first row only. The third column is 1 when the customer has a wash price for the same
	 * price type and the customer's top active wash list has no general price list.
	 */
	public List<String> getContractProductWashPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			String sqlStatement = "select gpl.CODE CONTRACTPRICELIST," +
					"                (select PRICELISTPERCUSTOMER_ID" + 
					"                   from PRICELISTPERCUSTOMER" + 
					"                  where CUSTOMER_ID = plpc.CUSTOMER_ID" + 
					"                    and GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID) PRICELISTPERCUSTOMER," + 
					"                (select 1" +
					"                   from CUSTOMERWASHPRICE" + 
					"                  where PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID" + 
					"                    and PRICETYPE = gwp.PRICETYPE" + 
					"                    and (select X.GENERALPRICELIST_ID" +
					"                           from (select ROW_NUMBER() OVER(partition by PRICETYPE order by PRIORITY) as ROWNR," + 
					"                                        GENERALPRICELIST_ID" + 
					"                                   from PRICELISTPERCUSTOMER" + 
					"                                  where PRICETYPE = 1" + 
					"                                    and CUSTOMER_ID = ?" + 
					"                                    and DATEINACTIVE > ?) X" +
					"                          where X.ROWNR = 1) is null) CUSTOMERPRICELIST" +
					"            from CONTRACTPRODUCT cp" +
					"            join CONTRACTPRODUCTPLPC cpplpc on cpplpc.contractproduct_id = cp.contractproduct_id" +
					"            join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = cpplpc.productlistpercustomer_id" +
					"            join CONTRACTPRICELIST cpl on cpl.contract_id = cp.contract_id and cpl.ENDDATE > ? and cpl.PRICETYPE = 1" +
					"            join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID" +
					"            join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID and co.CODE = gpl.CODE" +
					"            join GENERALWASHPRICE gwp on gwp.PRODUCT_ID = plpc.PRODUCT_ID and gwp.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID and gwp.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID" +
					"             and gwp.GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID" +
					"             and gwp.STARTDATE <= ?" +
					"            where CP.CONTRACT_ID = ?" +
					"             and PLPC.CUSTOMER_ID = ?" +
					"             and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Customer and today feed the top-list subquery; today is bound again for the price
			// list end and the general price start, followed by contract, customer and contract
			// product.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contractProductID);
			rs= stmt.executeQuery();
			// With no matching row, the list stays empty instead of holding two entries, so
			// callers see either zero or two strings.
			if (rs.next()) {
				processContractProductPriceLists(rs, result);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Rent counterpart of the wash lookup, using type 2 lists and matching the customer rent price
	 * by type of rent; it has the same binding order and the same two-string result.
	 */
	public List<String> getContractProductRentPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			String sqlStatement = "select gpl.CODE CONTRACTPRICELIST," +
					"                (select PRICELISTPERCUSTOMER_ID" + 
					"                   from PRICELISTPERCUSTOMER" + 
					"                  where CUSTOMER_ID = plpc.CUSTOMER_ID" + 
					"                    and GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID) PRICELISTPERCUSTOMER," + 
					"                (select 1" +
					"                   from CUSTOMERRENTPRICE" + 
					"                  where PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID" + 
					"                    and TYPEOFRENT = grp.TYPEOFRENT" + 
					"                    and (select X.GENERALPRICELIST_ID" +
					"                           from (select ROW_NUMBER() OVER(partition by PRICETYPE order by PRIORITY) as ROWNR," + 
					"                                        GENERALPRICELIST_ID" + 
					"                                   from PRICELISTPERCUSTOMER" + 
					"                                  where PRICETYPE = 2" + 
					"                                    and CUSTOMER_ID = ?" + 
					"                                    and DATEINACTIVE > ?) X" +
					"                          where X.ROWNR = 1) is null) CUSTOMERPRICELIST" +
					"            from CONTRACTPRODUCT cp" +
					"            join CONTRACTPRODUCTPLPC cpplpc on cpplpc.contractproduct_id = cp.contractproduct_id" +
					"            join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = cpplpc.productlistpercustomer_id" +
					"            join CONTRACTPRICELIST cpl on cpl.CONTRACT_ID = cp.CONTRACT_ID and cpl.ENDDATE > ? and cpl.PRICETYPE = 2" +
					"            join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID" +
					"            join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID and co.CODE = gpl.CODE" +
					"            join GENERALRENTPRICE grp on grp.PRODUCT_ID = plpc.PRODUCT_ID and grp.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID and grp.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID" +
					"             and grp.GENERALPRICELIST_ID = gpl.GENERALPRICELIST_ID" +
					"             and grp.STARTDATE <= ?" +
					"            where CP.CONTRACT_ID = ?" +
					"             and PLPC.CUSTOMER_ID = ?" +
					"             and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contractProductID);
			rs= stmt.executeQuery();
			if (rs.next()) {
				processContractProductPriceLists(rs, result);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;	
	}
	
	/**
	 * Replacement version built from scalar subqueries. Each subquery is cut to one row by ROWNUM
	 * < 2, so each contract product row yields one result row even without a matching price. The
	 * columns are the contract list code, the customer's PRICELISTPERCUSTOMER id for that list,
	 * and the customer-specific flag. Customer replacement prices are matched by product, size and
	 * customer.
	 */
	public List<String> getContractProductReplacementPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			String sqlStatement = " select (select GPL.CODE\n" +
					"          from GENERALPRICELIST         GPL,\n" +
					"               GENERALREPLACEMENTPRICE  GRP,\n" +
					"               CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID" +
					"         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"           and CPL.PRICETYPE = ?\n" +
					"           and CPL.ENDDATE > ?" +
					"           and CPL.CONTRACT_ID = ?\n" +
					"           and GPL.CODE = CO.CODE" +
					"           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
					"       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
					"          from CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID," +
					"               GENERALPRICELIST        GPL,\n" +
					"               GENERALREPLACEMENTPRICE GRP,\n" +
					"               PRICELISTPERCUSTOMER PRLPC\n" +
					"         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
					"           and CPL.PRICETYPE = ?\n" +
					"           and CPL.ENDDATE > ?" +
					"           and CPL.CONTRACT_ID = ?\n" +
					"           and GPL.CODE = CO.CODE" +
					"           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
					"       (select 1\n" +
					"          from CUSTOMERREPLACEMENTPRICE CRP\n" +
					"         where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
					"\t\t\t\t\t  and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
					"           and CRP.CUSTOMER_ID = ?\n" +
					"           and ROWNUM < 2\n" +
					"           and (select X.GENERALPRICELIST_ID\n" +
					"                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +
					"                               PLC.GENERALPRICELIST_ID\n" +
					"                          from PRICELISTPERCUSTOMER PLC\n" +
					"                         where PLC.PRICETYPE = ?\n" +
					"                           and PLC.CUSTOMER_ID = ?" +
					"                           and PLC.DATEINACTIVE > ?) X\n" +
					"                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +
					"  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +
					"       CONTRACTPRODUCT        CP,\n" +
					"       PRODUCTLISTPERCUSTOMER PLPC\n" +
					" where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
					"   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					"   and CP.CONTRACT_ID = ?\n" +
					"   and PLPC.CUSTOMER_ID = ?\n" +
					"   and CP.CONTRACTPRODUCT_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Type 3, today and the contract are bound for each of the first two subqueries. Then
			// come the customer, type 3, customer and today for the third, and finally contract,
			// customer and contract product for the outer query.
			stmt.setInt(index++, 3);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 3);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contractProductID);
			rs= stmt.executeQuery();
			if (rs.next()) {				
				processContractProductPriceLists(rs, result);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;				
	}
	
	/**
	 * Sales version of the replacement lookup using GENERALSALESPRICE and CUSTOMERSALESPRICE; the
	 * bind order is identical, with 4 in place of 3.
	 */
	public List<String> getContractProductSalesPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			String sqlStatement = " select (select GPL.CODE\n" +
					"          from GENERALPRICELIST   GPL,\n" +
					"               GENERALSALESPRICE  GSP,\n" +
					"               CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID" +
					"         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n" +
					"           and CPL.PRICETYPE = ?\n" +
					"           and CPL.ENDDATE > ?" +
					"           and CPL.CONTRACT_ID = ?\n" +
					"           and GPL.CODE = CO.CODE" +
					"           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
					"       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
					"          from CONTRACTPRICELIST CPL join CONTRACT CO on CO.CONTRACT_ID = CPL.CONTRACT_ID," +
					"               GENERALPRICELIST     GPL,\n" +
					"               GENERALSALESPRICE    GSP,\n" +
					"               PRICELISTPERCUSTOMER PRLPC\n" +
					"         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n" +
					"           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
					"           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
					"           and CPL.PRICETYPE = ?\n" +
					"           and CPL.ENDDATE > ?" +
					"           and CPL.CONTRACT_ID = ?\n" +
					"           and GPL.CODE = CO.CODE" +
					"           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
					"       (select 1\n" +
					"          from CUSTOMERSALESPRICE CSP\n" +
					"         where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
					"\t\t\t\t\t  and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
					"           and CSP.CUSTOMER_ID = ?\n" +
					"           and ROWNUM < 2\n" +
					"           and (select X.GENERALPRICELIST_ID\n" +
					"                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +
					"                               PLC.GENERALPRICELIST_ID\n" +
					"                          from PRICELISTPERCUSTOMER PLC\n" +
					"                         where PLC.PRICETYPE = ?\n" +
					"                           and PLC.CUSTOMER_ID = ?" +
					"                           and PLC.DATEINACTIVE > ?) X\n" +
					"                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +
					"  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +
					"       CONTRACTPRODUCT        CP,\n" +
					"       PRODUCTLISTPERCUSTOMER PLPC\n" +
					" where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
					"   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					"   and CP.CONTRACT_ID = ?\n" +
					"   and PLPC.CUSTOMER_ID = ?\n" +
					"   and CP.CONTRACTPRODUCT_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 4);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 4);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 4);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contractProductID);
			rs= stmt.executeQuery();
			if (rs.next()) {				
				processContractProductPriceLists(rs, result);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;				
	}
	
	/**
	 * Turns the three columns into the two strings added to result. A missing contract code
	 * becomes an empty string, and a missing price-list-per-customer id becomes -1. A non-null
	 * third column gives the localised msgCustomerSpecific text. Otherwise the customer entry is
	 * the contract code, if that code is non-empty and the customer has the list, else empty. Code
	 * "C1", id 42 and a NULL flag add ["C1", "C1"]; a NULL id instead adds ["C1", ""].
	 */
	private void processContractProductPriceLists(ResultSet rs, List<String> result) throws SQLException {
		int index = 1;
		String contractPriceListCode = rs.getString(index++);
		if (rs.wasNull())
			contractPriceListCode = "";
		long priceListPerCustomerID = rs.getLong(index++);
		if (rs.wasNull())
			priceListPerCustomerID = -1;
		// The value is read only so that wasNull reports on this third column; each wasNull refers
		// to the read just before it, so the order of reads must stay.
		rs.getString(index);
		String customerPriceListCode = getResourceBundle().getString("msgCustomerSpecific");
		if (rs.wasNull())
			customerPriceListCode = !ABSStringUtils.isEmpty(contractPriceListCode) && priceListPerCustomerID > -1 ? contractPriceListCode : "";
		result.add(contractPriceListCode);
		result.add(customerPriceListCode);
	}
	
	/**
	 * Returns false when a customer rent price exists for this contract product while the
	 * customer's top active type 2 list has no general price list, or the customer has no such
	 * list at all. Returns true when no such row exists. A handled SQLException also yields true.
	 * ROWNUM < 2 stops the search at the first match.
	 */
	public boolean hasCustomerPriceForRentForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " select 1" +
				"   from CUSTOMERRENTPRICE      CRP," + 
				"        GENERALRENTPRICE       GRP," +
				"        CONTRACTPRICELIST      CPL," + 
				"        PRODUCTLISTPERCUSTOMER PLPC," + 
				"        CONTRACTPRODUCTPLPC    CPLPC," +
				"         CONTRACTPRODUCT        CP" +
				"\n  where CPL.CONTRACT_ID = ?" + 
				"    and CPL.PRICETYPE = ?" + 
				"    and CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
				"    and PLPC.CUSTOMER_ID = ?" + 
				"    and PLPC.PRODUCT_ID = GRP.PRODUCT_ID" + 
				"    and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID" + 
				"    and PLPC.FINISHINGMETHOD_ID = GRP.FINISHINGMETHOD_ID" +
				"    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" + 
				"    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
				"    and CPLPC.CONTRACTPRODUCT_ID = ?" +
				"    and (select X.GENERALPRICELIST_ID" + 
				"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," + 
				"                       PLC.GENERALPRICELIST_ID" + 
				"                  from PRICELISTPERCUSTOMER PLC" +
				"                 where PLC.PRICETYPE = CPL.PRICETYPE" +
				"                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
				"         where X.ROWNR = 1) is null" + 
				"    and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, contractProductID);
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// No row found means true; finding a row falls through to false after the finally
			// block closes the statement.
			if (!rs.next())
				return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Wash version of the rent check, using type 1 lists and matching the customer wash price
	 * through the product list; it has the same true and false convention and also returns true on
	 * a handled error.
	 */
	public boolean hasCustomerPriceForWashForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " select 1" +
				"   from CUSTOMERWASHPRICE      CWP," + 
				"        GENERALWASHPRICE       GWP," +
				"        CONTRACTPRICELIST      CPL," + 
				"        PRODUCTLISTPERCUSTOMER PLPC," + 
				"        CONTRACTPRODUCTPLPC    CPLPC," + 
				"        CONTRACTPRODUCT        CP" +
				"\n  where CPL.CONTRACT_ID = ?" + 
				"    and CPL.PRICETYPE = ?" + 
				"    and CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
				"    and PLPC.CUSTOMER_ID = ?" + 
				"    and PLPC.PRODUCT_ID = GWP.PRODUCT_ID" + 
				"    and PLPC.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID" +
				"    and PLPC.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID" + 
				"    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" + 
				"    and CP.CONTRACT_ID = CPL.CONTRACT_ID" + 
				"    and CPLPC.CONTRACTPRODUCT_ID = ?" +
				"    and (select X.GENERALPRICELIST_ID" + 
				"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," + 
				"                       PLC.GENERALPRICELIST_ID" + 
				"                  from PRICELISTPERCUSTOMER PLC" +
				"                 where PLC.PRICETYPE = CPL.PRICETYPE" +
				"                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
				"         where X.ROWNR = 1) is null" + 
				"    and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, contractProductID);
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Sales version using type 4 lists. Customer sales prices are matched on product, size and
	 * customer instead of the product list id, and no finishing method is compared.
	 */
	public boolean hasCustomerPriceForSalesForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " select 1" +
				"   from CUSTOMERSALESPRICE     CSP," + 
				"        GENERALSALESPRICE      GSP," +
				"        CONTRACTPRICELIST      CPL," + 
				"        PRODUCTLISTPERCUSTOMER PLPC," + 
				"        CONTRACTPRODUCTPLPC    CPLPC," + 
				"        CONTRACTPRODUCT        CP" +
				"\n  where CPL.CONTRACT_ID = ?" + 
				"    and CPL.PRICETYPE = ?" + 
				"    and CSP.PRODUCT_ID = PLPC.PRODUCT_ID" +
				"    and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
				"    and CSP.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"    and PLPC.CUSTOMER_ID = ?" + 
				"    and PLPC.PRODUCT_ID = GSP.PRODUCT_ID" + 
				"    and PLPC.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID" + 
				"    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" + 
				"    and CP.CONTRACT_ID = CPL.CONTRACT_ID" + 
				"    and CPLPC.CONTRACTPRODUCT_ID = ?" +
				"    and (select X.GENERALPRICELIST_ID" +
				"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," + 
				"                       PLC.GENERALPRICELIST_ID" + 
				"                  from PRICELISTPERCUSTOMER PLC" +
				"                 where PLC.PRICETYPE = CPL.PRICETYPE" +
				"                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
				"         where X.ROWNR = 1) is null" + 
				"    and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 4);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, contractProductID);
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Replacement version using type 3 lists, matched like sales on product, size and customer; it
	 * follows the same result convention, true meaning no row was found.
	 */
	public boolean hasCustomerPriceForReplacementForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " select 1" + 
				"    from CUSTOMERREPLACEMENTPRICE CRP," +
				"        GENERALREPLACEMENTPRICE  GRP," + 
				"        CONTRACTPRICELIST        CPL," + 
				"        PRODUCTLISTPERCUSTOMER   PLPC," +
				"        CONTRACTPRODUCTPLPC      CPLPC," +
				"        CONTRACTPRODUCT          CP" + 
				"\n  where CPL.CONTRACT_ID = ?" + 
				"    and CPL.PRICETYPE = ?" + 
				"    and PLPC.PRODUCT_ID = CRP.PRODUCT_ID" +
				"    and PLPC.SIZEDEFINITION_ID = CRP.SIZEDEFINITION_ID" +
				"    and PLPC.CUSTOMER_ID = CRP.CUSTOMER_ID" +
				"    and PLPC.CUSTOMER_ID = ?" + 
				"    and PLPC.PRODUCT_ID = GRP.PRODUCT_ID" + 
				"    and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID" + 
				"    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" + 
				"    and CP.CONTRACT_ID = CPL.CONTRACT_ID" + 
				"    and CPLPC.CONTRACTPRODUCT_ID = ?" +
				"    and (select X.GENERALPRICELIST_ID" +
				"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," + 
				"                       PLC.GENERALPRICELIST_ID" + 
				"                  from PRICELISTPERCUSTOMER PLC" +
				"                 where PLC.PRICETYPE = CPL.PRICETYPE" +
				"                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
				"\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
				"         where X.ROWNR = 1) is null" + 
				"    and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, contractProductID);
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	// Returns true when no contract price list that is not yet attached to the customer
	// has a price of the given price types for the product and size
	public boolean hasCustomerAllPriceListsFromContractForProduct(List<Integer> priceTypeList, long contractID, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			argumentsListForPriceType(priceTypeList);
			// Only contract price lists whose general list is not yet attached to the customer are
			// tested. The CASE starts here and gets one WHEN per requested price type.
			String sqlStatement = "select 1 from CONTRACTPRICELIST CPL" + 
								"\twhere not exists (select 1 " + 
									"\t\tfrom PRICELISTPERCUSTOMER PL " +
									"  \twhere PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID " +
									"  \tand PL.CUSTOMER_ID = ?) " + 
								" and CPL.CONTRACT_ID = ?   and (case ";
							
			// Types 1 to 4 each add a WHEN that yields 1 when the contract list's general price
			// list holds a price for the product and size. Other values add nothing, and ELSE 0
			// makes such rows never count.
			for (Integer priceType : priceTypeList) {
				if (priceType == 2) {
					sqlStatement += "when CPL.PRICETYPE = ? then  NVL((select 1" + 
									"       from GENERALRENTPRICE GR" + 
									"      where GR.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" + 
									"        and GR.PRODUCT_ID = ?" + 
									"        and GR.SIZEDEFINITION_ID = ?" + 
									"        and ROWNUM < 2), 0) ";
				} else if(priceType == 1) {
					sqlStatement += "when CPL.PRICETYPE = ? then  NVL((select 1" + 
									"       from GENERALWASHPRICE GW" + 
									"      where GW.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" + 
									"        and GW.PRODUCT_ID = ?" + 
									"        and GW.SIZEDEFINITION_ID = ?" + 
									"        and ROWNUM < 2), 0) ";
				} else if(priceType == 4) {
					sqlStatement += "when CPL.PRICETYPE = ? then  NVL((select 1" + 
									"       from GENERALSALESPRICE GS" + 
									"      where GS.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" + 
									"        and GS.PRODUCT_ID = ?" + 
									"        and GS.SIZEDEFINITION_ID = ?" + 
									"        and ROWNUM < 2), 0) ";
				} else if(priceType == 3) {
					sqlStatement += "when CPL.PRICETYPE = ? then  NVL((select 1" + 
									"       from GENERALREPLACEMENTPRICE GREP" + 
									"      where GREP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" + 
									"        and GREP.PRODUCT_ID = ?" + 
									"        and GREP.SIZEDEFINITION_ID = ?" + 
									"        and ROWNUM < 2), 0) ";
				}
			}
			// The closing ELSE makes every row whose type has no WHEN evaluate to 0, so only rows
			// of a requested type with a price can match.
			sqlStatement += " else 0 end) = 1";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			
			// Each WHEN has three placeholders, for price type, product and size. They are bound
			// in the same loop order in which the WHENs were appended; customer and contract are
			// bound first.
			for(Integer priceType : priceTypeList) {
				stmt.setInt(index++, priceType);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
			}
			rs = stmt.executeQuery();
			
			// No row means true; a handled SQLException returns false, the opposite of the
			// per-product checks above.
			return !rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * For each contract product and price component, reports whether the customer's bg protection
	 * prices come from the contract's type 9 list. A row scores 0 when the customer has no
	 * PRICELISTPERCUSTOMER row for the general list, or has a customer-specific price for the
	 * product, size and component. MIN over the group makes a pair compliant only when every row
	 * scores 1. Only product lists with DATEINACTIVE on or after today count.
	 */
	public Map<Long, Map<Integer, Boolean>> getProductBgProtectionPricingCompliancyStatus(long contractID, long customerID, List<Integer> priceComponents) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Map<Integer, Boolean>> result = new HashMap<>();
		try {
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID,\n" +
								  "       GPL.PRICECOMPONENT,\n" +
								  "       min(case\n" +
								  "             when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
								  "              0\n" +
								  "             when exists (select 1\n" +
							      "                     from CUSTOMERBGPROTECTIONPRICE CSP\n" +
							      "                    where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
								  "                      and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
								  "                      and CSP.PRICECOMPONENT = GPL.PRICECOMPONENT\n" +
								  "                      and CSP.CUSTOMER_ID = ?) then\n" +
								  "              0\n" +
								  "             else\n" +
								  "              1\n" +
								  "           end) COMPLIANT\n" +
								  "  from CONTRACTPRODUCT             CP,\n" +
								  "       CONTRACTPRODUCTPLPC         CPPLPC,\n" +
								  "       PRODUCTLISTPERCUSTOMER      PLPC,\n" +
								  "       CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
								  "       CONTRACTPRICELIST           CPL,\n" +
								  "       GENERALBGPROTECTIONPRICE    GPL\n" +
								  "  left join PRICELISTPERCUSTOMER PRLPC\n" +
								  "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n" +
								  "   and PRLPC.CUSTOMER_ID = ?\n" +
								  " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
								  "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
								  "   and CPPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
								  "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
								  "   and CPL.PRICETYPE = ?\n" +
								  "   and CPL.CONTRACT_ID = ?\n" +
								  "   and PLPC.DATEINACTIVE >= ?\n" +
								  "   and CP.CONTRACT_ID = ?\n" +
								  "   and PLPC.CUSTOMER_ID = ?\n" +
								  "   and " + prepareConditionsForOptimizedSqlIn("GPL.PRICECOMPONENT", priceComponents.stream().collect(Collectors.toCollection(ArrayList::new))) + 
				                  " group by CP.CONTRACTPRODUCT_ID, GPL.PRICECOMPONENT\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Customer for the CASE, customer for the outer join, type 9, contract, today,
			// contract again and customer, in text order.
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 9);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);		
			rs= stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long contractProductID = rs.getLong(index++);
				// The product's inner map is fetched or created, filled and put back, so rows for
				// one product with components 1 and 2 end up in one map holding both.
				Map<Integer, Boolean> priceComponentCompliancy = null;
				if (result.containsKey(contractProductID))
					priceComponentCompliancy = result.get(contractProductID);
				else
					priceComponentCompliancy = new HashMap<>();
				int priceComponent = rs.getInt(index++);
				boolean isCompliant = rs.getInt(index++) == 1;
				priceComponentCompliancy.put(priceComponent, isCompliant);
				result.put(contractProductID, priceComponentCompliancy);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Moves every price list of the contract that ends exactly on the contract's current end date
	 * to the new end date. The match uses contract.getEndDate(), so this must run while the object
	 * still holds the old end date; lists ending on any other date are left alone.
	 */
	public void updateEndDatesForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update CONTRACTPRICELIST CPL\r\n" + 
					"   set CPL.ENDDATE = ?, \r\n" + 
					"   CPL.SYSTEMUSER_ID = ?, \r\n" + 
					"   CPL.TIMESTAMP = ?\r\n" + 
					" where CPL.ENDDATE = ?\r\n" + 
					"   and CPL.CONTRACT_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(newContractEndDate));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, contract.getEndDate());
			stmt.setLong(index, contract.getID());
			stmt.executeUpdate();
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Reopens, to ABSDateUtils.getABSMaxDate(), the price-list-per-customer rows of every customer
	 * on the contract whose inactive date equals the contract's current end date. The match is by
	 * customer and date only, so rows of those customers tied to other price lists with the same
	 * inactive date are reopened as well.
	 */
	public void updateEndDatesForPRPCForReactivatedContract(Contract contract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
					"update PRICELISTPERCUSTOMER PRPC\r\n" + 
					"   set PRPC.DATEINACTIVE = ?, \t\tPRPC.SYSTEMUSER_ID = ?, \t\tPRPC.TIMESTAMP = ?\r\n" + 
					" where PRPC.DATEINACTIVE = ?\r\n" + 
					"   and PRPC.CUSTOMER_ID in (select CC.CUSTOMER_LINK_ID\r\n" + 
					"                              from CONTRACTCUSTOMER CC\r\n" + 
					"                             where CC.CONTRACT_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, contract.getEndDate());
			stmt.setLong(index, contract.getID());
			stmt.executeUpdate();
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reopens, to the ABS maximum date, the customer's price-list-per-customer rows whose general
	 * price list has USAGE 0 and is used by a price list of the contract. Returns the number of
	 * rows updated, or 0 if a handled SQLException does not rethrow.
	 */
	public int reactivateContractPriceListsForGeneralPriceListPerCustomer(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int result = 0;
		try{
			String sqlStatement = "update PRICELISTPERCUSTOMER" +
					 				"                     set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
					 				"                   where GENERALPRICELIST_ID in (" +
					 				"                         select GPL.GENERALPRICELIST_ID \t" +
					 				"                        from GENERALPRICELIST GPL \t" + 
					 				"                        join CONTRACTPRICELIST CPL on CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and CPL.CONTRACT_ID = ? \t" +
					 				"                        where GPL.USAGE = 0) \t" +
					 				"                  and CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;	
			stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, contractID);
			stmt.setLong(idx, customerID);				
			result = stmt.executeUpdate();				
		} catch (SQLException e) { 
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * Sets one price list's end date back to its contract's end date. The contract is found in a
	 * subquery through the same price list id, which is therefore bound twice; an unknown id
	 * updates nothing.
	 */
	public void reactivateContractPriceListForContract(long contractpriceListID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update CONTRACTPRICELIST CPL\r\n" + 
					"   set ENDDATE      =\r\n" + 
					"       (SELECT C.ENDDATE\r\n" + 
					"          FROM CONTRACT C\r\n" + 
					"          join CONTRACTPRICELIST CPR\r\n" + 
					"            on CPR.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
					"         where CPR.CONTRACTPRICELIST_ID = ?),\r\n" + 
					"       SYSTEMUSER_ID = ?,\r\n" + 
					"       TIMESTAMP = ?   \r\n" + 
					" where CPL.CONTRACTPRICELIST_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;	
			stmt.setLong(idx++, contractpriceListID);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, contractpriceListID);			
			stmt.executeUpdate();				
		} catch (SQLException e) { 
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns every price list of the contract whose general price list has the given type. Unlike
	 * getGeneralPriceListForContract, it applies no agreed, active or code filter. Order is not
	 * defined, and the list is empty when nothing matches.
	 */
	public List<ContractPriceList> getAllGeneralPriceListForContract(int priceType, Contract contract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractPriceList> contractPriceList = new ArrayList<>();
		try {
			String sqlStatement = "select CPL.CONTRACTPRICELIST_ID, \n" +
								  "       CPL.GENERALPRICELIST_ID, \n" +
								  "       GPL.CODE, \n" +
								  "       GPL.DESCRIPTION, \n" +
								  "       GPL.ACTIVE, \n" +
								  "       CPL.STARTDATE, \n" +
								  "       CPL.ENDDATE, \n" +
								  "       CPL.PRIORITY, \n" +
								  "       CPL.PRICETYPE \n" +
								  "  from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C \n" + 
								  " where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n" +
								  "   and CPL.CONTRACT_ID = C.CONTRACT_ID \n" +
								  "   and C.CONTRACT_ID = ? \n" +
			                      "   and GPL.PRICETYPE = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			stmt.setInt(index++, priceType);
			rs= stmt.executeQuery();
			while (rs.next()) { 
				int idx = 1;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++));
				cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				cpl.getGeneralPriceList().setCode(rs.getString(idx++));
				cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
				cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
				cpl.setStartDate(rs.getDate(idx++));
				cpl.setEndDate(rs.getDate(idx++));
				cpl.setPriority(rs.getShort(idx++));
				cpl.setPriceType(rs.getShort(idx++));
				cpl.getGeneralPriceList().setPriceType(priceType);
				contractPriceList.add(cpl);
			}
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return contractPriceList;
	}
	
}
