/*
 * Reads and writes PRICELISTPERCUSTOMER rows, each tying a customer to a price type, an optional
 * general price list, a priority, an active date range, a price index code, a lock date and a
 * coefficient. The SQL strings set in the constructor are bound by create, store and loadInfo in
 * their declared column order, while the other query methods mostly prepare their own statements
 * on the connection from Transaction.getConnection and close them in a finally block. Beyond plain
 * lookups it copies, deletes and re-prioritises a master account's rows on its sub-accounts,
 * reporting to a progress listener and a log. It also shifts row dates when contracts change, and
 * builds the union query behind price ratification along with its confirm and delete steps. Most
 * methods pass caught exceptions to ExceptionHandlerServer.handle and then fall back to a default
 * such as false, -1, 0, null or an empty result.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDPriceListPerCustomer extends PersistenceDelegate<PriceListPerCustomer> {

	/**
	 * Used only by loadDetails, which hands it a ContractCustomer keyed by contract and customer
	 * ID through getUnique before attaching that object to the contract price list.
	 */
	private PDContractCustomer pdContractCustomer;	
	
	/**
	 * Module flags come from here: getCollection checks three modules to decide whether to drop
	 * rows of price type 9, and existsCustomerSpecificPrice picks the price table for type 9 from
	 * the IMAGECARE module.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    /**
     * Fills the inherited statement strings. Their placeholder order must match the binding code
     * in create, store, loadInfo and addPriceListOfMA, so any column change has to be made in both
     * places.
     */
    public PDPriceListPerCustomer() {
        // Twelve placeholders, one per listed column. addPriceListOfMA prepares this same string,
        // so the ID must stay first and the coefficient last.
        CREATE = "insert into PRICELISTPERCUSTOMER" +
                 " (pricelistpercustomer_id, customer_id, pricetype, generalpricelist_id, priority, dateactive, dateinactive, systemuser_id, timestamp, priceIndexCode, priceUpdateLockDate, pricecoefficient)" +
                 " values (" +
                 getParams(12) +
                 ")";
        // The twelfth selected column is a scalar subquery giving the master account's row with
        // the same price type, priority and general price list. It yields NULL when the customer's
        // MASTERACCOUNT flag is 1 or no such row exists, and loadInfo reads it only for nullness.
        // The single placeholder is the row ID.
        LOAD = "select A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, a.priceIndexCode, a.priceUpdateLockDate,"
        		+ " (SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER  PLC WHERE   PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND   C.MASTERACCOUNT <> 1 AND   PLC.PRICETYPE = A.PRICETYPE AND "
        		+ "PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID ), A.PRICECOEFFICIENT from PRICELISTPERCUSTOMER A , CUSTOMER C "
        		+ "where A.PRICELISTPERCUSTOMER_ID = ? and A.CUSTOMER_ID = C.CUSTOMER_ID ";
        // Also reused by deletePriceListOfMA to delete a sub-account's copy by ID.
        REMOVE = "delete from PRICELISTPERCUSTOMER where pricelistpercustomer_id = ?";
        // Eleven SET placeholders followed by the row ID as the twelfth, in the same order that
        // store binds them.
        STORE =
            "update PRICELISTPERCUSTOMER" +
            " set CUSTOMER_ID = ?, PRICETYPE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, DATEACTIVE = ?," +
            " DATEINACTIVE= ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, priceIndexCode = ?, priceUpdateLockDate = ?, pricecoefficient = ?" +
            " where PRICELISTPERCUSTOMER_ID = ? ";
        // Locks the row with FOR UPDATE and returns its last editor and timestamp.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp" +
                                " from PRICELISTPERCUSTOMER" +
                                " where pricelistpercustomer_id = ? for update ";
        TABLENAME = "PRICELISTPERCUSTOMER";
        TABLENAME_ID = "PRICELISTPERCUSTOMER_ID";
    }
	
	/**
	 * Binds the CREATE placeholders for a new row and executes it. A fresh ID is drawn from
	 * getTableNextID on the current transaction's connection and written into obj first, so the
	 * caller sees the new ID on the object as well as in the return value.
	 */
	@Override
	public long create(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
		PriceListPerCustomer priceListPerCustomer = obj;
        long id = 0;
        id = getTableNextID(Transaction.getConnection(), "PRICELISTPERCUSTOMER");
        stmt.setLong(1, id);
        obj.setID(id);
        int idx = 1;
        stmt.setLong(idx++, priceListPerCustomer.getID());
        stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
        stmt.setShort(idx++, priceListPerCustomer.getPriceType());
        // A missing general price list is stored as SQL NULL typed NUMERIC. The NVL(...,0) = 0 and
        // IS NULL filters in the lookups below match such rows as rows without a general price
        // list.
        if (priceListPerCustomer.getGeneralPriceList() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else {
            stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
        }
        stmt.setShort(idx++, priceListPerCustomer.getPriority());
        stmt.setDate(idx++, priceListPerCustomer.getDateActive());
        stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
        stmt.setLong(idx++, sysUserID);
        // The audit timestamp is taken from the server clock at bind time and is not copied back
        // onto obj by this method.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
        stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
        // This is the last placeholder, parameter 12, so idx is not advanced.
        stmt.setDouble(idx, priceListPerCustomer.getPriceCoefficient());
        stmt.execute();
        return priceListPerCustomer.getID();
	}

	/**
	 * Writes every editable column of an existing row by ID using STORE, stamping sysUserID and
	 * the current time. The row ID is bound last, as the twelfth parameter, because it sits in the
	 * WHERE clause after the eleven SET columns.
	 */
	@Override
	public void store(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
		PriceListPerCustomer priceListPerCustomer = obj;
        int idx = 1;
        stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
        stmt.setShort(idx++, priceListPerCustomer.getPriceType());
        if (priceListPerCustomer.getGeneralPriceList() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
        }
        stmt.setShort(idx++, priceListPerCustomer.getPriority());
        stmt.setDate(idx++, priceListPerCustomer.getDateActive());
        stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
        stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
        stmt.setDouble(idx++, priceListPerCustomer.getPriceCoefficient());
        stmt.setLong(idx++, obj.getID());
        // Zero updated rows means the ID no longer exists. This is reported as an SQLException
        // with vendor code 1403 and an empty message and state, the same signal loadInfo raises
        // for a missing row.
        int rows = stmt.executeUpdate();
        if (rows == 0)
            throw new SQLException("", "", 1403);
	}

	/**
	 * Runs LOAD for obj's ID and copies the single row onto obj. idx serves first as the parameter
	 * index and then as the column index: after binding the ID it is 2, so reading starts at
	 * CUSTOMER_ID and the ID in column 1 is not read back.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PriceListPerCustomer obj) throws Exception {
        ResultSet rs = null;
        try {
            int idx = 1;
            PriceListPerCustomer priceListPerCustomer = obj;
            stmt.setLong(idx++, priceListPerCustomer.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Only the customer's ID is set here; loadDetails fills in the rest through
            // genericLoadInfo.
            priceListPerCustomer.setCustomer(new Customer(rs.getLong(idx++)));
            priceListPerCustomer.setPriceType(rs.getShort(idx++));
            // general pricelist is optional
            long generalPriceID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull right after the read is what separates an
            // absent price list from ID 0.
            priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
            priceListPerCustomer.setPriority(rs.getShort(idx++));
            priceListPerCustomer.setDateActive(rs.getDate(idx++));
            priceListPerCustomer.setDateInactive(rs.getDate(idx++));
            priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
            priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
            priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
            priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
            // Column 12 is the master-account subquery. Its value is discarded and only wasNull
            // right after the read is used: a non-NULL result means the master account has a
            // matching row, which sets inheritMAPriceList to true.
            rs.getLong(idx++);
            priceListPerCustomer.setInheritMAPriceList(!rs.wasNull());
            // Column 13 is the last one, so idx is not advanced.
            priceListPerCustomer.setPriceCoefficient(rs.getDouble(idx));
        }
        finally
        {
            // Only the result set is closed here. The statement was passed in and stays the
            // caller's to close.
            DbUtils.close(rs);
        }
	}

    /**
     * Fills the objects referenced by an already loaded row. The customer is loaded first. When a
     * general price list is set, that list is loaded, then the contract price list valid on the
     * row's start date, and finally the contract customer for that contract. The last step depends
     * on the contract price list that loadContractListPerCustomer has just set.
     */
    @Override
    public void loadDetails(PriceListPerCustomer obj) throws ServerArchipelException {
    	PriceListPerCustomer priceListPerCustomer = obj;
        //load the details for the existing contained objects
        genericLoadInfo(priceListPerCustomer.getCustomer());
        if (priceListPerCustomer.getGeneralPriceList() != null) {
            genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
            loadContractListPerCustomer(priceListPerCustomer);
            
            //Load the contract customer for the contract linked to the price list, if such a contract exists
            if(priceListPerCustomer.getGeneralPriceList().getContractPriceList() != null) {
            	ContractCustomer contractCustomer = new ContractCustomer();
            	contractCustomer.setContractID(priceListPerCustomer.getGeneralPriceList().getContractPriceList().getContract().getID());
            	contractCustomer.setCustomerID(priceListPerCustomer.getCustomer().getID());
            	
            	// The lookup object carries only contract and customer IDs. It is passed to
            	// getUnique and then attached as is; the value getUnique returns is not kept.
            	pdContractCustomer.getUnique(contractCustomer);
            	priceListPerCustomer.getGeneralPriceList().getContractPriceList().setContractCustomer(contractCustomer);
            }
        }
    }
    
    /**
     * Same as the two-argument form with onlyActive false, so neither today's date nor the
     * customer's status filters the rows.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc, false);
    }

    /**
     * Looks up the contract price list for the row's customer, start date and general price list
     * with sqlStatementCPL and stores the result, possibly null, on the general price list. A
     * general price list must be set, as loadDetails checks before calling.
     */
    protected void loadContractListPerCustomer(PriceListPerCustomer priceListPerCustomer) throws ServerArchipelException {
        PreparedStatement stmtCPL = null;
        try {
            Connection con = Transaction.getConnection();
            stmtCPL = con.prepareStatement(sqlStatementCPL);
            priceListPerCustomer.getGeneralPriceList().setContractPriceList(
                    getContractPriceList(stmtCPL, priceListPerCustomer.getCustomer().getID(),
                                         priceListPerCustomer.getDateActive(),
                                         priceListPerCustomer.getGeneralPriceList().getID())
                                                                           );
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmtCPL);
        }
    }

    /**
     * Six placeholders, bound by getContractPriceList in this order: customer, date, date, general
     * price list, date, date. Both the contract customer and the contract price list must be valid
     * on that date, with the start inclusive and the end exclusive, so a date equal to a
     * contract's ENDDATE does not match it.
     */
    private static final String sqlStatementCPL =
            "SELECT C.CONTRACT_ID, C.CODE, C.DESCRIPTION, CPL.CONTRACTPRICELIST_ID, CPL.AGREED " +
            " FROM CONTRACT C, CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL " +
            " WHERE C.CONTRACT_ID = CC.CONTRACT_ID AND CC.CUSTOMER_LINK_ID = ? AND " +
            " CC.STARTDATE <= ? AND CC.ENDDATE > ? AND " +
            " CPL.GENERALPRICELIST_ID = ? AND CPL.CONTRACT_ID = CC.CONTRACT_ID AND " +
            " CPL.STARTDATE <= ? and CPL.ENDDATE > ? ";


    /**
     * Lists per-customer rows with customer number and name, filtered by the caller's
     * SelectionCriteria and, when onlyActive is set, by today's date and active customers. Each
     * general price list is loaded at most once per call through a local cache. For lists with
     * usage 1, the contract price list is looked up with one statement that is prepared up front
     * and reused for every row.
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
    	 Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         PreparedStatement stmtCPL = null;
         ResultSet rs = null;
         ArrayList<PriceListPerCustomer> resultArrayList = null;
         String sqlStatement = null;
         // The module flags are read once before the loop. Together with price type 9 and the
         // customer's insurance price type, they decide which rows are dropped.
         boolean hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
         boolean hasCustomerInsurancePriceProduct = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERINSURANCEPRICEPRODUCT);
 		 boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);         
         try {
             // A local copy of the contract price list query, with the same text and placeholder
             // order as the static field, which it shadows inside this method.
             String sqlStatementCPL =
                     "SELECT C.CONTRACT_ID, C.CODE, C.DESCRIPTION, CPL.CONTRACTPRICELIST_ID, CPL.AGREED " +
                     " FROM CONTRACT C, CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL " +
                     " WHERE C.CONTRACT_ID = CC.CONTRACT_ID AND CC.CUSTOMER_LINK_ID = ? AND " +
                     " CC.STARTDATE <= ? AND CC.ENDDATE > ? AND " +
                     " CPL.GENERALPRICELIST_ID = ? AND CPL.CONTRACT_ID = CC.CONTRACT_ID AND " +
                     " CPL.STARTDATE <= ? and CPL.ENDDATE > ? ";
             stmtCPL = con.prepareStatement(sqlStatementCPL);
             // Seventeen columns. Columns 1 to 11 mirror LOAD; 12 to 14 are customer number, name
             // and insurance price type; 15 and 16 are MASTERACCOUNT_ID and INHERITMAPRICELIST,
             // which are not read; 17 is the master-account subquery.
             String sqlColumns =
                     "SELECT A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, " +
                     " A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, " +
                     " A.SYSTEMUSER_ID, A.TIMESTAMP, A.priceIndexCode, A.priceUpdateLockDate, C.CUSTOMERNUMBER, C.NAME, C.INSURANCEPRICETYPE, " +
                     " C.MASTERACCOUNT_ID, C.INHERITMAPRICELIST , " +
                     " (SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER " +
                     " PLC WHERE " +
                     " PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND " +
                     " C.MASTERACCOUNT <> 1 AND " +
                     " PLC.PRICETYPE = A.PRICETYPE AND PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID ) ";
             String sqlTables = " FROM PRICELISTPERCUSTOMER A , CUSTOMER C ";
             String whereCondition = " C.CUSTOMER_ID = A.CUSTOMER_ID ";
             if(onlyActive){
                 // Adds two placeholders that must be bound before any from the selection
                 // criteria: today's date, which must fall between the row's start and end (both
                 // inclusive), and the customer's ACTIVE flag.
                 whereCondition = whereCondition.concat(" AND ? between A.DATEACTIVE AND A.DATEINACTIVE AND C.ACTIVE = ? ");
             }
             // A null result from getSQLWhere means the criteria add no condition, so the join and
             // the optional activity filter stand alone.
             String sqlWhere = getSQLWhere(sc);
             sqlStatement = sqlColumns + sqlTables;
             if (sqlWhere != null)
                 sqlStatement = sqlStatement.concat("WHERE " + whereCondition + " AND " + sqlWhere);
             else
                 sqlStatement = sqlStatement.concat("WHERE " + whereCondition);
             // Ordering by customer number, then priority, then start date groups each customer's
             // rows together in priority order.
             sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, A.PRIORITY, A.DATEACTIVE ");
             stmt = con.prepareStatement(sqlStatement);
             int index = 1;
             // Today's date and 'Y' fill placeholders 1 and 2, so the criteria values start at 3.
             // Without onlyActive they start at 1.
             if(onlyActive){
                 stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                 stmt.setString(index++, "Y");
             }

             if (sqlWhere != null)
                 doBindVariables(index, stmt, sc);
             rs = stmt.executeQuery();
             // The fetch size only sets the initial capacity; the list grows as rows are added.
             resultArrayList = new ArrayList<PriceListPerCustomer>(rs.getFetchSize());
             PriceListPerCustomer priceListPerCustomer = null;
             Customer customer = null;
             int idx = 1;
             // Rows that share a general price list end up holding the same GeneralPriceList
             // instance, loaded once through genericLoadInfo. Later rows take the cached object in
             // place of the fresh one built from the ID.
             Map<Long, GeneralPriceList> generalPriceListByIdCache = new HashMap<>();
             while (rs.next()) {
                 // idx restarts at 1 for each row because columns are read by position.
                 idx = 1;
                 priceListPerCustomer = new PriceListPerCustomer(rs.getLong(idx++));
                 customer = new Customer(rs.getLong(idx++));
                 priceListPerCustomer.setPriceType(rs.getShort(idx++));
                 // general pricelist is optional
                 long generalPriceID = rs.getLong(idx++);
                 priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
                 priceListPerCustomer.setPriority(rs.getShort(idx++));
                 priceListPerCustomer.setDateActive(rs.getDate(idx++));
                 priceListPerCustomer.setDateInactive(rs.getDate(idx++));
                 priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
                 priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
                 priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
                 priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
                 customer.setNumber(rs.getLong(idx++));
                 customer.setName(rs.getString(idx++));
                 int insuranceType = rs.getInt(idx++);
                 // A row is dropped, before its customer is attached and before any lookups, when
                 // none of the IMAGECARE, CUSTOMERINSURANCEPRICEPRODUCT and BUDGETPROTECTION
                 // modules is present, its price type is 9 and the customer's insurance price type
                 // reads as 0. getInt gives 0 for NULL, so a NULL insurance type also counts. With
                 // any of the three modules, or any other price type, the row is kept.
                 if(!hasImageCare && !hasCustomerInsurancePriceProduct && !hasBudgetProtection && priceListPerCustomer.getPriceType() == 9
                 		&& insuranceType == 0) {
                	 continue;
                 }
                 priceListPerCustomer.setCustomer(customer);
                 
                 if(priceListPerCustomer.getGeneralPriceList() != null) {
                	 if(!generalPriceListByIdCache.containsKey(priceListPerCustomer.getGeneralPriceList().getID())) {
                         genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
                         generalPriceListByIdCache.put(priceListPerCustomer.getGeneralPriceList().getID(), priceListPerCustomer.getGeneralPriceList());
                	 } else {
                		 priceListPerCustomer.setGeneralPriceList(generalPriceListByIdCache.get(priceListPerCustomer.getGeneralPriceList().getID()));
                	 }

                     // The contract price list is only looked up for general price lists whose
                     // usage is 1. The query runs on the row's start date and sets null when no
                     // contract matches.
                     if (priceListPerCustomer.getGeneralPriceList().getUsage() == 1) {
                         priceListPerCustomer.getGeneralPriceList().setContractPriceList(
                         			getContractPriceList(stmtCPL, customer.getID(), 
                         					priceListPerCustomer.getDateActive(), priceListPerCustomer.getGeneralPriceList().getID()));
                     }
                
                 }
                 // The subquery column is read last; wasNull() then tells whether a master-account
                 // counterpart exists. MASTERACCOUNT_ID and INHERITMAPRICELIST come before it.
                 rs.getLong(idx + 2);
                 priceListPerCustomer.setInheritMAPriceList(!rs.wasNull());
                 resultArrayList.add(priceListPerCustomer);
             }
         } catch (ServerArchipelException | SQLException e) {
             // If the handler returns instead of throwing, the list built so far is returned. It
             // is still null when the failure came before the query ran.
             ExceptionHandlerServer.handle(e);
         } finally {
             // The reused contract statement is closed separately from the main statement and its
             // result set.
             DbUtils.close(rs, stmt);
             DbUtils.close(stmtCPL);
         }
         return resultArrayList;
     }

     /**
     * Check if a price list per customer uses customer specific prices
     * @param customerId - ID of the customer
     * @param priceListType - type of the price list
     * @return true if at least one customer specific price exists, returns also true for price list types that are not checked
     * @throws ServerArchipelException
     */
    public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
        boolean exists = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
			String sqlStatement = null;
			String tableName = null;
			// Each supported price type does one of two things. It either names a table with a
			// CUSTOMER_ID column, which is turned into a count query after the switch, or it
			// builds a full count query of its own that joins through the table holding the
			// customer.
			switch(priceListType) {
			case 1:
			case 2:
				// Types 1 and 2 share one query shape: type 2 counts CUSTOMERRENTPRICE rows and
				// type 1 counts CUSTOMERWASHPRICE rows, both joined to the customer through
				// PRODUCTLISTPERCUSTOMER.
				String tableWashOrRent = priceListType == 2 ? "CUSTOMERRENTPRICE" : "CUSTOMERWASHPRICE";
				sqlStatement = "select count(P." + tableWashOrRent + "_ID)\n" +
							   "  from " + tableWashOrRent + " P\n" +
							   "  join PRODUCTLISTPERCUSTOMER PC\n" +
							   "    on P.PRODUCTLISTPERCUSTOMER_ID = PC.PRODUCTLISTPERCUSTOMER_ID\n" +
							   "   and PC.CUSTOMER_ID = ?";
				break;
			case 3:
				tableName = "CUSTOMERREPLACEMENTPRICE";
				break;
			case 4:
				tableName = "CUSTOMERSALESPRICE";
				break;
			case 5:
				sqlStatement = "select count(P.CUSTOMERWEIGHTPRICE_ID)\n" +
							   "  from CUSTOMERWEIGHTPRICE P\n" +
							   "  join WEIGHINGCATEGPERCUSTOMER W\n" +
							   "    on P.WEIGHINGCATEGPERCUSTOMER_ID = W.WEIGHINGCATEGPERCUSTOMER_ID\n" +
							   "   and W.CUSTOMER_ID = ?";
				break;
			case 6:
				tableName = "CUSTOMERREPAIRPRICE";
				break;
			case 7:
				sqlStatement = "select count(ETLP.EMBLEMTEMPLATELINEPRICE_ID)\n" +
							   "  from EMBLEMTEMPLATELINEPRICE ETLP\n" +
							   "  join EMBLEMTEMPLATELINE ETL\n" +
							   "    on ETLP.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID\n" +
							   "  join EMBLEMTEMPLATE ET\n" +
							   "    on ETL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
							   " where ET.CUSTOMER_ID = ?";
				break;
			case 9:
				// Type 9 sets both variables. Because tableName is then non-null, the statement
				// built here is replaced after the switch by the generic count over the same table
				// and column.
				tableName =  systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE) ? "CUSTOMERIMAGECAREPRICE" : "CUSTOMERINSURANCEPRICE";
				sqlStatement = " select count(" + tableName + "_ID) from " + tableName + " where CUSTOMER_ID = ?";
				break;
			case 10:
				sqlStatement = "select count(SPECIALCHARGE_ID)\n" +
							   "  from CUSTOMERSPECIALCHARGEPRICE\n" +
							   " where CUSTOMER_ID = ?";
				break;
			case 13:
				sqlStatement = "select count(CCRP.CUSTOMERCONTAINERRENTPRICE_ID)\n" +
							   " from CUSTOMERCONTAINERRENTPRICE CCRP\n" +
							   " join CONTAINERBILLPERCUSTOMER CBC\n" +
							   " on CCRP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
							   " where CBC.CUSTOMER_ID = ?";
				break;
			case 14:
				sqlStatement = "select count(CCDP.CUSTOMERCONTAINERDELPRICE_ID)\n" +
							   " from CUSTOMERCONTAINERDELPRICE CCDP\n" +
							   " join CONTAINERBILLPERCUSTOMER CBC\n" +
							   " on CCDP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
							   " where CBC.CUSTOMER_ID = ?";
				break;
			case 15:
				sqlStatement = "select count(CCRC.CUSTOMERCONTAINERRETCREDIT_ID)\n" +
							   "  from CUSTOMERCONTAINERRETCREDIT CCRC\n" +
							   "  join CONTAINERBILLPERCUSTOMER CBC\n" +
							   "    on CCRC.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
							   " where CBC.CUSTOMER_ID = ?";
				break;
			case 16:
				sqlStatement = "select count(CUSTOMERSERVICEEVENTPRICE_ID) from CUSTOMERSERVICEEVENTPRICE where CUSTOMER_ID = ?";
				break;
			}
			// For types 3, 4, 6 and 9, the generic form counts <table>_ID where CUSTOMER_ID
			// matches; type 4, for example, becomes a count over CUSTOMERSALESPRICE.
			if(tableName != null) {
				sqlStatement = "SELECT COUNT(" + tableName + "_ID) FROM " + tableName + " WHERE CUSTOMER_ID = ?";
			}
			// Types without a case, such as 8, 11 or 12, arrive here with no statement, and no
			// query runs.
			if(sqlStatement == null)
				return true;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerId);
            rs = stmt.executeQuery();
            // A count query yields one row. exists becomes true when the count for the customer,
            // bound as the only parameter, is at least 1.
            if (rs.next()) {
				exists = rs.getInt(1) > 0;
			}
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays false if the handler returns after an exception.
        return exists;
    }

    /**
     * Runs a caller-prepared sqlStatementCPL for one customer, date and general price list. The
     * first row, if any, is mapped to a ContractPriceList holding a Contract with ID, code and
     * description. getCollection reuses the statement across calls, so only the result set is
     * closed here.
     */
    public ContractPriceList getContractPriceList(PreparedStatement stmt, long customerID, Date dateActive, long generalPriceListID) throws ServerArchipelException {
        ResultSet rs = null;
        try {
            int index = 1;
            // The order follows the placeholders: customer, the contract customer's start and end
            // check, general price list, then the contract price list's start and end check. The
            // same date fills all four date slots.
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateActive);
            stmt.setLong(index++, generalPriceListID);
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateActive);
            rs = stmt.executeQuery();
            // No valid contract on the date gives null, which callers store directly on the
            // general price list.
            if (!rs.next()) {
                return null;
            }
            Contract contract = new Contract(rs.getLong(1));
            contract.setCode(rs.getString(2));
            contract.setDescription(rs.getString(3));
            ContractPriceList cpl = new ContractPriceList(rs.getLong(4));
            // Only the exact string 'Y' counts as agreed; NULL or any other value gives false.
            cpl.setAgreed("Y".equals(rs.getString(5)));
            cpl.setContract(contract);
            return cpl;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A handled exception also yields null, the same value as a missing contract.
            return null;
        } finally {
            DbUtils.close(rs);
        }
    }

  /**
   * Properties starting with "customer." are mapped by PDCustomer after the nine-character prefix
   * is removed, so "customer.name" is looked up as "name". All other properties use this class's
   * own mapping.
   */
  @Override  
  public String getDBColumnByProperty(String property){
	  if(property.startsWith("customer.")) {
		  return PDCustomer.getDBColumnByPropertyName(property.substring(9));
	  }
	  return getDBColumnByPropertyName(property);
  }
  
  /**
   * Maps the five property names used in selection criteria to qualified columns. A is the
   * PRICELISTPERCUSTOMER alias and cpl the contract price list alias, which only queries joining
   * CONTRACTPRICELIST as cpl can use. Any other name, including a case variant such as
   * "DateActive", throws IllegalArgumentException.
   */
  public static String getDBColumnByPropertyName(String property){
	  if(property.equals("generalPriceListID"))
		  return "A.GENERALPRICELIST_ID";
	  else if( property.equals("customer_id"))
		  return "A.CUSTOMER_ID";
	  else if("dateactive".equals(property))
		  return "A.DATEACTIVE";
	  else if("dateinactive".equals(property))
		  return "A.DATEINACTIVE";
	  else if(property.equals("contractID"))
		  return "cpl.CONTRACT_ID";
	  else throw new IllegalArgumentException("Wrong property : " + property);
  }
  
    /**
     * Copies the master account's row plpc onto each of its sub-accounts. plpc's customer is the
     * master account, and each sub-account gets a new row with plpc's price type, general price
     * list, priority, dates, index code, lock date and coefficient. The copy is refused up front
     * when the master account already has a row of this price type without a general price list.
     * Sub-accounts that already have the same general price list or the same priority for the type
     * are skipped, and every outcome goes to both the progress listener and the log.
     */
    public void addPriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
    							 PriceListPerCustomer plpc) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        String msgError = "";
        String sqlStatement = "";
        int index = 1;

        try {

            // Guard query: any row of the master account with this price type and no general price
            // list (NULL or 0) stops the whole procedure before any sub-account is touched.
            sqlStatement = "select plpc.pricelistpercustomer_id " +
                           "from pricelistpercustomer plpc " +
                           "where plpc.customer_id = ? " +
                           " and nvl(plpc.generalpricelist_id, 0) = 0" +
                           " and plpc.pricetype = ? ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setInt(index, plpc.getPriceType());
            rs = stmt.executeQuery();
            // The early return still closes rs and stmt through the finally block.
            if (rs.next()) {
                // error message that price already exist.
                msgError = getResourceBundle().getString("msgMAPriceAlreadyDefined") + "\r\n" +
                           getResourceBundle().getString("msgMANoStartProcedure");
                log.addMessageLine(msgError);
                proxyPL.setErrorMessage(msgError);
                return;
            }
            // Closed here because both variables are reassigned to the sub-account query below.
            DbUtils.close(rs, stmt);

            // Returns one row per sub-account of the master account, excluding the master itself,
            // outer-joined to that sub-account's rows of the same price type that share either the
            // general price list or the priority. A sub-account with no such row appears once,
            // with NULLs in columns 4 to 6. One with several matches appears once per match, and
            // the ordering keeps those rows next to each other.
            sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id,  plpc.priority " +
                           " from customer c left outer join pricelistpercustomer plpc on (plpc.customer_id = c.customer_id and " +
                           "   plpc.pricetype = ? and " +
                           " (plpc.generalpricelist_id = ? or " +
                           "plpc.priority = ?))   where " +
                           "c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
                           "  order by c.customernumber, plpc.generalpricelist_id, " +
                           " plpc.priority ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setShort(index++, plpc.getPriceType());
            // plpc must carry a general price list here; unlike the guard query, this step
            // dereferences it.
            stmt.setLong(index++, plpc.getGeneralPriceList().getID());
            stmt.setShort(index++, plpc.getPriority());
            stmt.setLong(index, plpc.getCustomer().getID());
            rs = stmt.executeQuery();
            proxyPL.setNoOfSubunitsBar(rs.getFetchSize());
            int countResult = 0;
            int maxCount = rs.getFetchSize();
            // Holds the customer ID of the last skipped row, so a sub-account listed several times
            // gets its warning or error only once.
            long saveCustID = 0;
            while (rs.next()) {

                // getLong gives 0 for the NULL produced by the outer join, so a positive column 4
                // means the sub-account has a matching row.
                if (rs.getLong(4) > 0) {
                	 // price exist for the customer already.
                	long id4 = rs.getLong(5);
                	 // If the same general price list is already present, the code warns, advances
                	 // the bar and skips the row. wasNull covers a matching row with no general
                	 // price list, whose getLong also reads 0; that row falls through to the
                	 // priority check.
                	 if (!rs.wasNull() && (id4 == plpc.getGeneralPriceList().getID())){
                			if(saveCustID != rs.getLong(1)){
	                            proxyPL.setWarningMessage(getResourceBundle().getString("msgMAPriceConnected") + " " +
	                            						  rs.getLong(2) + " " + rs.getString(3));
	                            log.addMessageLine(getResourceBundle().getString("msgMAPriceConnected") + " " +
	                            				   rs.getLong(2) + " " + rs.getString(3));
                			}
                            proxyPL.incrementSubUnitsBar();
	                    	saveCustID = rs.getLong(1);
	                        continue;
	                }else {
	                	//check if priority exist
	                	short priority = rs.getShort(6);
	                	// Otherwise the match came from the priority. An equal priority blocks the
	                	// copy, is reported as an error, and the row is skipped.
	                	if(priority == plpc.getPriority()){
                			if(saveCustID != rs.getLong(1)){
		                    	proxyPL.setErrorMessage(getResourceBundle().getString("msgMAPricePriorityExist") + " " +
			                    		 				rs.getLong(2) + " " + rs.getString(3));
			                    log.addMessageLine(getResourceBundle().getString("msgMAPricePriorityExist") + " " +
			                    				   rs.getLong(2) + " " + rs.getString(3));
                			}
		                    proxyPL.incrementSubUnitsBar();
	                    	saveCustID = rs.getLong(1);
		                    continue;
	                	}
	                }
                }

                // insert the price for the customer.
                if (stmtInsert != null)
                    stmtInsert.close();
                // Sub-accounts reach the insert when the outer join found no row. Matched rows
                // agree on either the general price list or the priority and are skipped above.
                stmtInsert = con.prepareStatement(CREATE);
                index = 1;
                // Each copy takes its own ID from getTableNextID. Parameters follow the CREATE
                // column order, with the sub-account from column 1 as the customer.
                stmtInsert.setLong(index++, getTableNextID(con, "PRICELISTPERCUSTOMER"));
                stmtInsert.setLong(index++, rs.getLong(1));
                stmtInsert.setShort(index++, plpc.getPriceType());
                stmtInsert.setLong(index++, plpc.getGeneralPriceList().getID());
                stmtInsert.setShort(index++, plpc.getPriority());
                stmtInsert.setDate(index++, plpc.getDateActive());
                stmtInsert.setDate(index++, plpc.getDateInactive());
                // The copy is stamped with the current system user, not the master row's editor.
                stmtInsert.setLong(index++, getSysUserID());
                stmtInsert.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmtInsert.setString(index++, plpc.getPriceIndexCode());
                stmtInsert.setDate(index++, plpc.getPriceUpdateLockDate());
                stmtInsert.setDouble(index, plpc.getPriceCoefficient());
                stmtInsert.execute();

                proxyPL.setMessage(getResourceBundle().getString("msgMAPriceAdded") + " " +
                                           rs.getLong(2) + " " + rs.getString(3));
                log.addMessageLine(getResourceBundle().getString("msgMAPriceAdded") + " " +
                                           rs.getLong(2) + " " + rs.getString(3));                
                // countResult counts only inserted copies; skipped rows advance the bar
                // themselves.
                countResult++;
                proxyPL.incrementSubUnitsBar();

            } // end while
            
            // Pads the bar after the loop. With maxCount 10 and 4 copies inserted, the loop runs
            // for countResult 4 through 10, adding seven steps.
            while(countResult <= maxCount) {
            	proxyPL.incrementSubUnitsBar();
                countResult++;            	
            }

        } catch (ProcessCancelledException | SQLException e) {
            proxyPL.setErrorMessage(e.getMessage());
            log.addMessageLine(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtInsert);
        }

    }

    /**
     * Deletes, on each sub-account of plpc's customer, the row that exactly matches plpc's price
     * type, general price list (or its absence), priority, start date and end date. For each
     * sub-account it reports whether a row was deleted or none was defined.
     */
    public void deletePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
    								PriceListPerCustomer plpc) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        String msgError = "";
        int countExported = 0;
        String sqlStatement = "";

        try {

            // Two variants. With a general price list, the row's list must equal plpc's. Without
            // one, the row must have NULL or 0, and that variant has one placeholder fewer.
            if(plpc.getGeneralPriceList() != null) {
	            sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id,  plpc.priority " +
	                           " from customer c left outer join pricelistpercustomer plpc on " +
	                           " (plpc.customer_id = c.customer_id and " +
	                           " plpc.pricetype = ? and " +
	                           " plpc.generalpricelist_id = ? and plpc.priority = ? and " +
	                            "  plpc.dateactive = ? and plpc.dateinactive = ? ) " +
	                            " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
	                            " order by c.customernumber ";
            }else {
	            sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id,  plpc.priority " +
	                    " from customer c left outer join pricelistpercustomer plpc on " +
	                    " (plpc.customer_id = c.customer_id and " +
	                    " plpc.pricetype = ? and " +
	                    " nvl(plpc.generalpricelist_id, 0) = 0 and plpc.priority = ? and " +
	                     "  plpc.dateactive = ? and plpc.dateinactive = ? ) " +
	                     " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
	                     " order by c.customernumber ";
           }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setShort(index++, plpc.getPriceType());
            // The general price list ID is bound only for the first variant, which shifts the
            // rest: with it, the master account ID lands on parameter 6; without it, on parameter
            // 5.
            if(plpc.getGeneralPriceList() != null) 
            	stmt.setLong(index++, plpc.getGeneralPriceList().getID());
            stmt.setShort(index++, plpc.getPriority());
            stmt.setDate(index++, plpc.getDateActive());
            stmt.setDate(index++, plpc.getDateInactive());
            stmt.setLong(index++, plpc.getCustomer().getID());
            rs = stmt.executeQuery();
            int countResult = 0;
            int countMax = rs.getFetchSize();
            proxyPL.setNoOfSubunitsBar(rs.getFetchSize());
            while (rs.next()) {            	
            	// Column 4 is NULL when the outer join found no exact match, and wasNull right
            	// after the read separates that case from a real ID.
            	long id4 = rs.getLong(4);
                if (!rs.wasNull()) {
                	 // price exist for the customer and will be deleted.
                	 if (stmtDelete != null)
                		 stmtDelete.close();
	                // Each delete uses REMOVE by ID. The deletion is announced through
	                // setErrorMessage on the listener and as a log line.
	                stmtDelete = con.prepareStatement(REMOVE);
	                stmtDelete.setLong (1, id4);
	                stmtDelete.execute();
	                proxyPL.setErrorMessage(getResourceBundle().getString("msgMACustomer") + " " +
	                						rs.getLong(2) + " " + rs.getString(3) + " " +
	                                        getResourceBundle().getString("msgMAPriceDeleted"));
	                log.addMessageLine(getResourceBundle().getString("msgMACustomer") + " " +
					                   rs.getLong(2) + " " + rs.getString(3) + " " +
					                   getResourceBundle().getString("msgMAPriceDeleted"));
                } else {
                	proxyPL.setWarningMessage(getResourceBundle().getString("msgMACustomer") + " " +
                			 			      rs.getLong(2) + " " + rs.getString(3) + " " +
                                              getResourceBundle().getString("msgMAPriceNotDefined"));
					log.addMessageLine(getResourceBundle().getString("msgMACustomer") + " " +
			                   		   	rs.getLong(2) + " " + rs.getString(3) + " " +
			                   getResourceBundle().getString("msgMAPriceNotDefined"));
                }
                proxyPL.incrementSubUnitsBar();
           } // end while

            // countResult is not advanced inside the loop, so this adds countMax + 1 steps after
            // the per-row ones; for example, six steps when countMax is 5.
            while(countResult <= countMax) {
            	proxyPL.incrementSubUnitsBar();
                countResult++;            	
            }

        } catch (ProcessCancelledException | SQLException e) {
            proxyPL.setErrorMessage("Error : " + e.getMessage());
            log.addMessageLine("Error : " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtDelete);
        }

    }


    /**
     * Carries an edit of the master account's row over to each sub-account, where plpcOld is the
     * row before the edit and plpc the row after it. For every sub-account it finds the row
     * matching the old price type, priority and general price list, then rewrites that row's
     * priority, start date and end date. The exception is when the new type and priority differ
     * from the old ones and the sub-account already has a row at the new combination; that case is
     * reported as a priority conflict.
     */
    public void updatePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
    								PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtSubSelect = null;
        ResultSet rs = null;
        ResultSet rsSubSelect = null;
        String msgError = "";
        int countExported = 0;
        String sqlStatement = "";
        ArrayList arraySubSelect = null;

        try {

            // Column 4 is a scalar subquery: the sub-account's row at the new price type and
            // priority, or NULL when there is none.
            sqlStatement = "select c.customer_id, c.customernumber, c.name, " +
                           " (select plpc.pricelistpercustomer_id " +
                           " from pricelistpercustomer plpc " +
                           " where plpc.customer_id = c.customer_id and " +
                           " plpc.pricetype = ? and plpc.priority = ?) " +
                           "from customer c " +
                           " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
                           " order by c.customernumber ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setShort(1, plpc.getPriceType());
            stmt.setShort(2, plpc.getPriority());
            stmt.setLong(3, plpc.getCustomer().getID());
            rs = stmt.executeQuery();
            proxyPL.setNoOfSubunitsBar(rs.getFetchSize());
            int countResult = 0;
            int maxCount = rs.getFetchSize();
            while (rs.next()) {

                rs.getLong(4);
                // && binds tighter than ||, so the update proceeds when type and priority are both
                // unchanged, or when the sub-account has no row at the new combination. For
                // example, moving priority 3 to 5 goes ahead for a sub-account without a row at
                // priority 5 and is reported as a conflict for one that has such a row.
                if (plpc.getPriceType() == plpcOld.getPriceType() &&
                    plpc.getPriority()  == plpcOld.getPriority() || rs.wasNull()) {
                    // select the customer pricelist based on the original values.
                    if (plpcOld.getGeneralPriceList() != null){
                        sqlStatement = "select plpc.pricelistpercustomer_id,  plpc.priority , plpc.pricetype" +
                                       " from pricelistpercustomer plpc " +
                                       " where plpc.customer_id = ? and " +
                                       " (plpc.pricetype = ? and plpc.priority = ? and" +
                                       " plpc.generalpricelist_id = ? ) ";
                            		
                    } else {
                        sqlStatement = "select plpc.pricelistpercustomer_id,  plpc.priority , plpc.pricetype" +
                                       " from pricelistpercustomer plpc " +
                                       " where plpc.customer_id = ? and " +
                                       " (plpc.pricetype = ? and plpc.priority = ? and" +
                                       " nvl(plpc.generalpricelist_id, 0) = 0) ";
                        
                    }
                    // Prepared again for each sub-account because its text depends on plpcOld; the
                    // previous statement is closed first.
                    if(stmtSubSelect != null)
                        stmtSubSelect.close();
                    stmtSubSelect = con.prepareStatement(sqlStatement);
                    stmtSubSelect.setLong(1, rs.getLong(1));
                    stmtSubSelect.setShort(2, plpcOld.getPriceType());
                    stmtSubSelect.setShort(3, plpcOld.getPriority());
                    if (plpcOld.getGeneralPriceList() != null) {
                        stmtSubSelect.setLong(4, plpcOld.getGeneralPriceList().getID());
                    }     
                    rsSubSelect = stmtSubSelect.executeQuery();
                    arraySubSelect = new ArrayList(rsSubSelect.getFetchSize());
                    if (rsSubSelect.next()) {
                    	long id1 = rsSubSelect.getLong(1);
                    	if (!rs.wasNull()) {
	                        if (stmtUpdate != null)
	                            stmtUpdate.close();
	                        // Only priority, both dates, user and timestamp are rewritten. The
	                        // sub-account row keeps its price type, general price list, index
	                        // code, lock date and coefficient.
	                        stmtUpdate = con.prepareStatement("update PRICELISTPERCUSTOMER set " +
	                                                          "  PRIORITY = ?," +
	                                                          " DATEACTIVE = ?," +
	                                                          " DATEINACTIVE= ?," +
	                                                          " SYSTEMUSER_ID = ?," +
	                                                          " TIMESTAMP = ? " +
	                                                          " where PRICELISTPERCUSTOMER_ID = ? ");
	                        int index = 1;
	
	                        stmtUpdate.setShort(index++, plpc.getPriority());
	                        stmtUpdate.setDate(index++, plpc.getDateActive());
	                        stmtUpdate.setDate(index++, plpc.getDateInactive());
	                        stmtUpdate.setLong (index++, getSysUserID());
	                        stmtUpdate.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	                        stmtUpdate.setLong (index++, id1);
	                        stmtUpdate.execute();
	
	                        proxyPL.setMessage(getResourceBundle().getString("msgMACustomer") + " " +
							                   rs.getLong(2) + " " + rs.getString(3) + ": " +
							                   getResourceBundle().getString("msgMAPriceUpdated"));
							log.addMessageLine(getResourceBundle().getString("msgMACustomer") + " " +
							                   rs.getLong(2) + " " + rs.getString(3) + ": " +
							                   getResourceBundle().getString("msgMAPriceUpdated"));
                    	}
                    }else {
	                	// No row at the old values: a warning is reported for the sub-account and
	                	// nothing is changed.
	                	proxyPL.setWarningMessage(getResourceBundle().getString("msgMACustomer") + " " +
				                               rs.getLong(2) + " " + rs.getString(3) + ": " +
				                               getResourceBundle().getString("msgMAPriceNotDefined"));
	                	log.addMessageLine(getResourceBundle().getString("msgMACustomer") + " " +
				                   		   rs.getLong(2) + " " + rs.getString(3) + ": " +
				                   		   getResourceBundle().getString("msgMAPriceNotDefined"));
	                }
                    proxyPL.incrementSubUnitsBar();
                    countResult++;            	
                    
                } else {
                    // The conflict path is reported as an error without advancing the bar or
                    // countResult, which leaves those steps to the padding loop below.
                    proxyPL.setErrorMessage(getResourceBundle().getString("msgMAPricePriorityExist") + " " +
                                            rs.getLong(2) + " " + rs.getString(3));
                    log.addMessageLine(getResourceBundle().getString("msgMAPricePriorityExist") +
			                        rs.getLong(2) + " " + rs.getString(3));
                }
                
            } // end while
            while(countResult <= maxCount) {
            	proxyPL.incrementSubUnitsBar();
                countResult++;            	
            }

        } catch (ProcessCancelledException | SQLException e) {
            proxyPL.setErrorMessage(e.getMessage());
            log.addMessageLine(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
        	// Closing is wrapped in its own try, so an error while closing is passed to the
        	// handler instead of being thrown from the finally block.
        	try{
        		DbUtils.close(rs, stmt);
        		DbUtils.close(rsSubSelect, stmtSubSelect);
	
	        	if (stmtSubSelect != null)
	                stmtSubSelect.close();
	        	DbUtils.close(stmtUpdate);
        	} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Moves the start date of every row of the given general price list, across all customers,
     * forward to the new contract price list start when it lies before that date. Rows starting on
     * or after it are untouched. With a new start on day 10, a row from day 5 becomes day 10 and
     * one from day 12 stays as it is.
     */
    public void updatePriceListPerCustomerForContractPriceListStartDate(long generalPriceListID, Date newContractPriceListStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        try {
            String sqlStatement = "update pricelistpercustomer pc \n" +
                        		  "set pc.dateactive = ?, pc.systemuser_id = ?, pc.timestamp = ? \n" +
	                              "where pc.generalpricelist_id = ? and pc.dateactive < ? ";
            stmtUpdate = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmtUpdate.setDate(idx++, newContractPriceListStartDate);
            stmtUpdate.setLong(idx++, getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, generalPriceListID);
            stmtUpdate.setDate(idx++, newContractPriceListStartDate);
            stmtUpdate.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmtUpdate);
		}
    }
    
    /**
     * returns true if the product is defined in an active general price list of the customer that is not inactive at the current date
     */
    public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException { 
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        Date today = Date.valueOf(LocalDate.now());
        try {
        	// The inline view collects the IDs of general price lists that contain the product in
        	// their wash, rent or sales prices. Size and finishing method filters are added only
        	// when their ID is above -1, and sales prices never get a finishing method filter. The
        	// outer query then needs one such list to be active, linked to the customer, and not
        	// yet inactive today. The start date is not compared, so a row starting in the future
        	// also counts.
        	stmt = con.prepareStatement("select plc.customer_id\n" + 
        								"from pricelistpercustomer plc, generalpricelist gp, (select w.generalpricelist_id from generalwashprice w where w.product_id = ? " +
        								(sizeDefinitionID > -1 ? " and w.sizedefinition_id = ? " : " ") +
        							    (finishingMethodID > -1 ? " and w.finishingmethod_id = ? " : " ") +
        								"\n                                                       union all\n" + 
        								"                                                      select r.generalpricelist_id from generalrentprice r where r.product_id = ? " +
        								(sizeDefinitionID > -1 ? " and r.sizedefinition_id = ? " : " ") +
        								(finishingMethodID > -1 ? " and r.finishingmethod_id = ? " : " ") +        								
        								"\n                                                       union all\n" + 
        							    "                                                      select s.generalpricelist_id from generalsalesprice s where s.product_id = ? " +
        							    (sizeDefinitionID > -1 ? " and s.sizedefinition_id = ? " : " ") +
        							    " ) pp \n" + 
        								" where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
        								"      gp.generalpricelist_id = pp.generalpricelist_id and\n" + 
        								"      gp.active = 'Y' and \n" + 
        		                        "      plc.customer_id = ? and \n"+ 
        								"      ? < plc.dateinactive");
        	
            // Binding mirrors the optional fragments. With size -1 and finishing method 7, the
            // parameters are product, 7, product, 7, product, customer, today: seven in all.
            int index = 1;
            stmt.setLong(index++, productID);
            if(sizeDefinitionID > -1)
            	stmt.setLong(index++, sizeDefinitionID);
            if(finishingMethodID > -1)
            	stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, productID);
            if(sizeDefinitionID > -1)
            	stmt.setLong(index++, sizeDefinitionID);
            if(finishingMethodID > -1)
            	stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, productID);  
            if(sizeDefinitionID > -1)
            	stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, today);
            rs = stmt.executeQuery();
            
            // Any row is enough; the selected customer ID is not read.
            if(rs.next()) {
            	result = true;
            }               
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Lists per-customer rows whose general price list is attached to a contract price list of the
     * same price type and priority. Each row carries the list's code, description and usage, plus
     * the contract price list's ID and agreed flag. The caller's criteria are appended with AND
     * and bound from parameter 1, and customers are not set on the returned objects.
     */
    public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select A.Pricelistpercustomer_Id, A.dateactive, A.dateinactive, A.systemuser_id, A.timestamp,  \n" +
            					  "       gpl.generalpricelist_id, gpl.pricetype, gpl.code, gpl.description, gpl.usage,\n" + 
            					  "       cpl.contractpricelist_id, cpl.agreed\n" + 
            					  " from pricelistpercustomer A , contractpricelist cpl, generalpricelist gpl\n" + 
            					  "   where A.generalpricelist_id = cpl.generalpricelist_id\n" + 
            					  "     and A.generalpricelist_id = gpl.generalpricelist_id \n" + 
            					  " \t\t\tAND NVL(CPL.GENERALPRICELIST_ID, -1) = NVL (A.GENERALPRICELIST_ID, -1)    " + 
            					  "\tAND A.PRICETYPE = CPL.PRICETYPE    " + 
            					  "\tAND A.PRIORITY = CPL.PRIORITY";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement += "   order by gpl.pricetype, gpl.code  ";
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // Created only after the query succeeds, so a handled failure before this point
            // returns null instead of an empty list.
            al = new ArrayList();
            PriceListPerCustomer plc;
            int idx = 1;
            while (rs.next()) {
            	idx = 1;
            	plc = new PriceListPerCustomer(rs.getLong(idx++));
            	plc.setDateActive(rs.getDate(idx++));
                plc.setDateInactive(rs.getDate(idx++));
                plc.setSystemUserID(rs.getLong(idx++));
                plc.setTimestamp(rs.getTimestamp(idx++));
                plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                plc.getGeneralPriceList().setPriceType(rs.getInt(idx++));
                plc.getGeneralPriceList().setCode(rs.getString(idx++));
                plc.getGeneralPriceList().setDescription(rs.getString(idx++));
                plc.getGeneralPriceList().setUsage(rs.getInt(idx++));
                plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
                plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));

                al.add(plc);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Checks if a combination of customer, price type and priority is already in use.
     */
    public boolean existsCustAndPriceTypeAndPriorityCombination(long cust_id, int priceType, int priority) throws ServerArchipelException{
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;
        try {
            String sqlStatement = " select prlpc.pricelistpercustomer_id from pricelistpercustomer prlpc\n" + 
            					  " where prlpc.customer_id = ?\n" + 
            					  "   and prlpc.pricetype = ?\n" + 
            					  "   and prlpc.priority = ?  "; 
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            stmt.setInt(2, priceType);
            stmt.setInt(3, priority);
            rs = stmt.executeQuery();
            // The ID serves only as a found marker; -1 remains when no row matches, which gives
            // false.
            if(rs.next()){
            	prlpc = rs.getLong(1);
            }
            if(prlpc==-1)
            	return false;
            else
            	return true;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
        return false;
    }
    

    /**
     * Checks if the customer already has the general price list for the price type.
     */
    public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long cust_id, int priceType, long gpl_id) throws ServerArchipelException{
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;
        try {
            String sqlStatement = " select prlpc.pricelistpercustomer_id\n" + 
            					  "  from pricelistpercustomer prlpc\n" + 
            					  " where prlpc.generalpricelist_id = ?\n" + 
            					  "   and prlpc.customer_id = ?\n" + 
            					  "   and prlpc.pricetype = ?  "; 
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, gpl_id);
            stmt.setLong(2, cust_id);
            stmt.setInt(3, priceType);
            rs = stmt.executeQuery();
            if(rs.next()){
            	prlpc = rs.getLong(1);
            }
            if(prlpc==-1)
            	return false;
            return true;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
        return false;
    }
    

    /**
     * Returns the first priority not in use by a customer and price type
     */
    public int getFirstPriorityNotUsed(long cust_id, int priceType, boolean setting) throws ServerArchipelException {
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int priority = -1;
        ArrayList usedPriorities = new ArrayList();
        int index = 1;
        try {
            String sqlStatement = " select prlpc.priority \n" + 
            					  "  from pricelistpercustomer prlpc \n" + 
            					  " where prlpc.customer_id = ? \n" + 
            					  "   and prlpc.pricetype = ? \n" + 
            					  "   order by prlpc.priority asc"; 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            while(rs.next()){
            	usedPriorities.add(rs.getInt(1));
            }
            // With setting true the search starts at 2; otherwise it starts at 1.
            if(setting)	index = 2;
            	Iterator it = null;
            	int pr = index;
            	boolean existsPriority = false;
            	// Checks each candidate from the start value up to 99 against the used list and
            	// returns the first one missing. With used priorities 1, 2 and 4 and setting
            	// false, the result is 3; with used 2 and 3 and setting true, it is 4.
            	if(usedPriorities != null && !usedPriorities.isEmpty()){
            		for (int i = index; i <= 99; i++) {
            			it = usedPriorities.iterator();
            			existsPriority = false;
						while(it.hasNext()){
	            			pr = ((Integer) it.next());
	            			if(i==pr){
	            				existsPriority = true;
	            				break;
	            			}
						}
						if(!existsPriority){
	            			return i;
	            		}
					}
            	}
            // Reached when no priority is in use, which gives the start value, and also when every
            // candidate up to 99 is taken.
            return index;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
        return index;
    }

    /**
     * Returns the first row of the customer and price type that is active on dateActive, with the
     * start inclusive and the end exclusive. A gpl_id of -1 or less selects a row without a
     * general price list (NULL or 0) and drops the fifth placeholder. Only ID, customer, type,
     * priority and dates are filled; null means no match or a handled error.
     */
    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, Date dateActive) throws ServerArchipelException{
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;        
        try {
            String sqlStatement = "select plp.pricelistpercustomer_id,\n" + 
                        		  "       plp.customer_id,\n" + 
                        		  "       plp.pricetype,\n" + 
                        		  "       plp.priority,\n" + 
                        		  "       plp.dateactive,\n" + 
                        		  "       plp.dateinactive \n" + 
                        		  "from pricelistpercustomer plp\n" + 
                        		  "where \n" + 
                        		  "plp.dateactive <= ?\n" + 
                        		  "and plp.dateinactive >?\n" + 
                        		  "and plp.customer_id = ?\n" + 
                        		  "and plp.pricetype = ?\n" ;
            sqlStatement += gpl_id <= -1 ? "and nvl(plp.generalpricelist_id,0)=0" : 
            			   "and plp.generalpricelist_id = ?\n";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, dateActive);
            stmt.setDate(2, dateActive);
            stmt.setLong(3, cust_id);
            stmt.setInt(4, priceType);
            if(gpl_id > -1)
            	stmt.setLong(5, gpl_id);
            rs = stmt.executeQuery();
            if(!rs.next()) return null;
            PriceListPerCustomer plp = new PriceListPerCustomer(rs.getLong(1));
            plp.setCustomer(new Customer(rs.getLong(2)));
            plp.setPriceType(rs.getShort(3));
            plp.setPriority(rs.getShort(4));
            plp.setDateActive(rs.getDate(5));
            plp.setDateInactive(rs.getDate(6));
            return plp;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
		return null;


    }
    
    /**
     * Sets the price index code and lock date of one row, each only when non-null, plus user and
     * timestamp. Placeholders shift with the optional columns: with both arguments null, user,
     * timestamp and ID take 1 to 3; with both set, they take 3 to 5. A null argument leaves that
     * column unchanged, so neither value can be cleared through this method.
     */
    public void updatePriceListPerCustomer(long priceListPerCutomer_id, String newPriceIndexCode, Date newLockDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        try {
            String sqlStatement = "update pricelistpercustomer pc set " +
            					  (newPriceIndexCode != null ? "priceindexcode = ?, " : "") +
                            	  (newLockDate != null ? "priceupdatelockdate = ?, " : "") +              	  
	                              "pc.systemuser_id = ?, pc.timestamp = ? \n" + 
	                              "where pc.priceListPerCustomer_id = ? ";
            stmtUpdate = con.prepareStatement(sqlStatement);
            int idx = 1;
            if(newPriceIndexCode != null)
            	stmtUpdate.setString(idx++, newPriceIndexCode);
            if(newLockDate != null)
            	stmtUpdate.setDate(idx++, newLockDate);
            stmtUpdate.setLong(idx++, getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, priceListPerCutomer_id);
            stmtUpdate.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmtUpdate);
		}
    }

    /**
     * Moves every row of a general price list and price type into the priority range from 90
     * upward: priorities below 90 become 90, and those at or above 90 go up by one. Rows are
     * grouped by their new priority, and each group is updated by one statement with an IN
     * condition over its IDs. For example, priorities 3, 5 and 91 become 90, 90 and 92, which
     * gives two updates.
     */
    public void disconnectPriceListFromContract(long gpl_ID, int priceType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        HashMap priceListPerPriority = null;
        ArrayList priceLists = null;
        ResultSet rs = null;
        short priority = 0;
        long pricelistpercustomer_id = -1;
        try {
            String sqlGetPriceLists = "select plc.pricelistpercustomer_id, plc.priority\n" + 
            					  "  from pricelistpercustomer plc\n" + 
            					  " where plc.generalpricelist_id = ?\n" + 
            					  "   and plc.pricetype = ?\n" + 
            					  " order by plc.priority asc\n";
            stmtUpdate = con.prepareStatement(sqlGetPriceLists);
            int idx = 1;
        	stmtUpdate.setLong(idx++, gpl_ID);
        	stmtUpdate.setInt(idx++, priceType);
        	rs = stmtUpdate.executeQuery();
        	while(rs.next()){
        		pricelistpercustomer_id = rs.getLong(1);
        		priority = rs.getShort(2);
        		if(priority >= 90){
        			priority++;
        		}else{
        			priority = 90;
        		}

        		// Keys are boxed Short values, matching the Short cast used when they are read
        		// back.
        		if(priceListPerPriority == null) priceListPerPriority = new HashMap();
        		if(!priceListPerPriority.containsKey(priority)){
        			priceListPerPriority.put(priority, new ArrayList());
        		}
        		((ArrayList) priceListPerPriority.get(priority)).add(Long.valueOf(pricelistpercustomer_id));
        	}
        	// The read statement is closed before the variable is reused for the updates.
        	rs.close();
        	stmtUpdate.close();
        	String sqlStatement = "";
        	String inClause = "";
        	if(priceListPerPriority != null && !priceListPerPriority.isEmpty()){
	        	Iterator itCostCenterReportLinesPerPrice = priceListPerPriority.keySet().iterator();
		        while(itCostCenterReportLinesPerPrice.hasNext()){
		        	priority = ((Short) itCostCenterReportLinesPerPrice.next());
		        	priceLists = (ArrayList) priceListPerPriority.get(priority);
		        	sqlStatement = "";
		        	// prepareConditionsForSqlInSplitted builds the condition text for as many IDs
		        	// as the group holds.
		        	inClause = prepareConditionsForSqlInSplitted("pricelistpercustomer_id", priceLists.size());
		            try {
				        if(priceLists != null && !priceLists.isEmpty()){
		            		sqlStatement = "          update pricelistpercustomer pc  \n" + 
		            					   "          set pc.priority = ?, pc.systemuser_id = ?, pc.timestamp = ?  \n" +
		            				       " where " + inClause;
		            		
				        	idx = 1;
				        	stmtUpdate = con.prepareStatement(sqlStatement);
		
				        	stmtUpdate.setInt(idx++, priority);
				        	stmtUpdate.setLong(idx++, getSysUserID());
				        	stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		
				        	// The IDs follow priority, user and timestamp, so the first ID is
				        	// parameter 4, and they are bound in list order.
				        	Iterator itVar = priceLists.iterator();
				        	while(itVar.hasNext()){
				        		stmtUpdate.setLong(idx++, ((Long)itVar.next()).longValue());
				        	}
		
				        	stmtUpdate.executeUpdate();
				        	
				        	rs.close();
				        	stmtUpdate.close();
				        }
		            } catch (Exception e) {
		                ExceptionHandlerServer.handle(e);
		            }
		    		
		        }
		    }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmtUpdate);
		}
    }
    
    /**
     * True when some row of the general price list and price type is still in effect today,
     * meaning its end date is NULL or after today. The start date is not checked, so future rows
     * count too.
     */
    public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException{
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;
        try {
            String sqlStatement = "select plp.pricelistpercustomer_id\n" + 
                        		  "from pricelistpercustomer plp\n" + 
                        		  "where ( (plp.dateinactive is NULL) or ((plp.dateinactive is not NULL) and ? < plp.dateinactive ) ) \n" + 
                        		  "and plp.pricetype = ? \n" + 
                        		  "and plp.generalpricelist_id = ? \n";
	        Date currentdate = Date.valueOf(LocalDate.now());
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentdate);
            stmt.setInt(2, priceType);
            stmt.setLong(3, gpl_id);
            rs = stmt.executeQuery();
            if(rs.next()){
            	prlpc = rs.getLong(1);
            }
            if(prlpc==-1)
            	return false;
            return true;
		} catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
		} finally {
    		DbUtils.close(rs, stmt);
    	}
		return false;
    	
    }
    
    /**
     * Checks for a row of price type 9 linking customer c to the general price list, whatever the
     * priority or dates. The type is bound with setLong.
     */
    public boolean customerHasPriceList(Customer c, long gpl_id) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
    	try {
    		String sqlStatement = "SELECT 1 FROM pricelistpercustomer plc WHERE plc.pricetype = ? AND plc.customer_id = ? AND plc.generalpricelist_id = ?";
    		stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		stmt.setLong(idx++, 9L);
    		stmt.setLong(idx++, c.getID());
    		stmt.setLong(idx++, gpl_id);
            rs = stmt.executeQuery();
            if(!rs.next()) {
            	return false;
            } else {
            	return true;
            }
    	} catch(Exception e) {
            ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(stmt);
    	}
    	return false;
    }    
    
    /**
     * Sets the start and end dates on the customer's rows for the general price list, across all
     * price types. The start becomes today when compareSQLDates of today and the insurance start
     * date returns 1, and the insurance start date otherwise. The end becomes getABSMaxDate. User
     * and timestamp are not updated.
     */
    public void updatePriceListPerCustomerWithDates(Customer c, long gpl_id) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	Date currentDate = Date.valueOf(LocalDate.now());
    	try {
    		String sqlStatement = "UPDATE pricelistpercustomer plc SET dateactive = ?, dateinactive = ?" + 
    							  "WHERE plc.customer_id = ? AND plc.generalpricelist_id = ?";
    		stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		if(ABSDateUtils.compareSQLDates(currentDate, c.getInsuranceStartDate()) == 1)
    			stmt.setDate(idx++, currentDate);
    		else
    			stmt.setDate(idx++, c.getInsuranceStartDate());
    		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    		stmt.setLong(idx++, c.getID());
    		stmt.setLong(idx++, gpl_id);
    		stmt.executeUpdate();
    	} catch(Exception e) {
            ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(stmt);
    	}    	
    }

	/**
	 * Collects prices waiting for ratification into DTOs. A positive priceType runs the single
	 * statement for that type; zero or less runs a UNION ALL of all eight builders. Each builder
	 * selects the same 28 columns in the same order, padding what a type lacks with 0 or an empty
	 * string. The mapParametersFor methods bind values in exactly the order the builders emit
	 * placeholders.
	 */
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPriceRatification> resultList = Collections.emptyList();
		String sqlStatement = null;
		// Only types 1 to 6, 10 and 106 have a builder.
		if (priceType > 0) {
			switch (priceType) {
			case 1:
				sqlStatement = getSQLStatementForWashPrice(customerID, currencyID);
				break;
			case 2:
				sqlStatement = getSQLStatementForRentPrice(customerID, currencyID);
				break;
			case 3:
				sqlStatement = getSQLStatementForReplacementPrice(customerID, currencyID);
				break;
			case 4:
				sqlStatement = getSQLStatementForSalesPrice(customerID, currencyID);
				break;
			case 5:
				sqlStatement = getSQLStatementForWeightPrice(customerID, currencyID);
				break;
			case 6:
				sqlStatement = getSQLStatementForRepairPrice(customerID, currencyID);
				break;
			case 10:
				sqlStatement = getSQLStatementForSpecialChargePrice(customerID, currencyID);
				break;
			case 106:
				sqlStatement = getSQLStatementForResidentialRentPrice(customerID, currencyID);
				break;				
			}
		} else {
			// one statement for all the price types
			StringBuilder sb = new StringBuilder();
			// Each block is wrapped in parentheses and joined with UNION ALL, so every row keeps
			// its type code in column 1 and duplicates across types are kept.
			sb.append("(").append(getSQLStatementForWashPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");

			sb.append("(").append(getSQLStatementForRentPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			
			sb.append("(").append(getSQLStatementForReplacementPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			
			sb.append("(").append(getSQLStatementForSalesPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");

			sb.append("(").append(getSQLStatementForWeightPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");

			sb.append("(").append(getSQLStatementForRepairPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");

			sb.append("(").append(getSQLStatementForSpecialChargePrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");

			sb.append("(").append(getSQLStatementForResidentialRentPrice(customerID, currencyID)).append(")\r\n");

			sqlStatement = sb.toString();
		}
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Every description subselect is bound to the session's current language.
			long languageID = getSession().getCurrentLanguage().getID();
			if (priceType > 0) {
				switch (priceType) {
				case 1:
					idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 2:
					idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 3:
					idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 4:
					idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 5:
					idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 6:
					idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 10:
					idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID);
					break;
				case 106:
					idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID);
					break;				
				}
			} else {
				// parameters for each statement
				idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID);
				
				// idx is passed through the binders in union order, each one continuing where the
				// previous stopped. With a customer and a currency set, each block takes its
				// language IDs, the date and two filter values (six for wash, for example), and
				// the whole union takes 40 parameters.
				idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID);

				idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID);

				idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID);

				idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID);

				idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID);
				
				idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID);
				
				idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID);

			}
			rs = stmt.executeQuery();
			resultList = new ArrayList<DTOPriceRatification>();
			while (rs.next()) {
				// Columns are read by position. Column 1 is the literal type code the builder
				// selects, which confirmRatification and deleteForRatification later use to find
				// the table.
				idx = 1;
				DTOPriceRatification gp = new DTOPriceRatification();
				gp.setPriceListType(rs.getInt(idx++));
				gp.setID(rs.getLong(idx++));
				gp.setCustomerNumber(rs.getString(idx++));
				gp.setCustomerName(rs.getString(idx++));
				gp.setCurrencyCode(rs.getString(idx++));
				gp.setPrice(rs.getDouble(idx++));
				gp.setRatificationStartDate(rs.getDate(idx++));
				gp.setCreationUser(rs.getString(idx++));
				gp.setCreationTimestamp(rs.getTimestamp(idx++));
				gp.setSystemUser(rs.getString(idx++));
				gp.setTimestamp(rs.getTimestamp(idx++));
				gp.setProductCode(rs.getString(idx++));
				gp.setProductDescription(rs.getString(idx++));
				gp.setSizeCode(rs.getString(idx++));
				gp.setSizeDescription(rs.getString(idx++));
				gp.setFinishingMethodCode(rs.getString(idx++));
				gp.setFinishingMethodDescription(rs.getString(idx++));
				gp.setPriceType(rs.getInt(idx++));
				gp.setChangesPerWeek(rs.getInt(idx++));
				gp.setTypeOfRent(rs.getInt(idx++));
				gp.setInvoiceFrequencyNumber(rs.getInt(idx++));
				gp.setVolumePrice(rs.getInt(idx++));
				gp.setPercentage(rs.getDouble(idx++));
				gp.setMinimumAmount(rs.getDouble(idx++));
				gp.setMaximumAmount(rs.getDouble(idx++));
				gp.setPricePerMinute(rs.getDouble(idx++));
				gp.setSelectableFor(rs.getInt(idx++));
				// Only weight prices carry a real soil value. The other builders select an empty
				// string, which reads as false here.
				gp.setSoil("Y".equals(rs.getString(idx++)));				
				resultList.add(gp);
			}
		} catch (SQLException sqlex) {
            ExceptionHandlerServer.handle(sqlex);
        } finally {
            DbUtils.close(rs, stmt);
        }
		// An empty immutable list is returned if the handler returns after a failure before the
		// query ran; otherwise a new list is returned.
		return resultList;
	}

	/**
	 * Selects wash prices of type 1, joined to the customer through PRODUCTLISTPERCUSTOMER. Only
	 * rows whose startdate equals the bound date are selected, and mapParametersForWashPrice sets
	 * that date to getABSMaxDate. The three description subselects take the first three
	 * placeholders, followed by that date and the filter values from getSQLWhereForRatification.
	 */
	private String getSQLStatementForWashPrice(long customerID, long currencyID) {
		return "select 1,\r\n" + 
			   "       cwp.customerwashprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" + 
			   "       cwp.price,\r\n" + 
			   "       cwp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cwp.creationuser_id),\r\n" + 
			   "       cwp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cwp.systemuser_id),\r\n" + 
			   "       cwp.timestamp,\r\n" + 
			   "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" +
							getCFsDescriptionSubSelect("plpc.product_id","product") + 
			   ",\r\n" + 
			   "       (select sd.code\r\n" + 
			   "          from sizedefinition sd\r\n" + 
			   "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
							getCFsDescriptionSubSelect("plpc.sizedefinition_id","sizedefinition") + 
			   ",\r\n" + 
			   "       (select fm.code\r\n" + 
			   "          from finishingmethod fm\r\n" + 
			   "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
			   				getCFsDescriptionSubSelect("plpc.finishingmethod_id","finishingmethod") + 
			   ",\r\n"+
			   "       cwp.pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" +
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerwashprice cwp, productlistpercustomer plpc, customer c\r\n" +
			   " where cwp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" + 
			   "   and plpc.customer_id = c.customer_id\r\n" + 
			   "   and cwp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}

	/**
	 * Binds the three language IDs, the start date and the filters in the order
	 * getSQLStatementForWashPrice emits them, and returns the next free index.
	 */
	private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}

	/**
	 * Selects rent prices of type 2, shaped like the wash query. The rent-specific changes per
	 * week, type of rent and invoice frequency fill columns that the other builders set to 0,
	 * while this builder sets the price type column to 0.
	 */
	private String getSQLStatementForRentPrice(long customerID, long currencyID) {
		return "select 2,\r\n" + 
			   "       crp.customerrentprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       crp.price,\r\n" + 
			   "       crp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crp.creationuser_id),\r\n" +
			   "       crp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crp.systemuser_id),\r\n" +
			   "       crp.timestamp,\r\n" + 
			   "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" + 
							getCFsDescriptionSubSelect("plpc.product_id","product") + 
			   ",\r\n" + 
			   "       (select sd.code\r\n" + 
			   "          from sizedefinition sd\r\n" + 
			   "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
			   				getCFsDescriptionSubSelect("plpc.sizedefinition_id","sizedefinition") + 
			   ",\r\n" + 
			   "       (select fm.code\r\n" + 
			   "          from finishingmethod fm\r\n" + 
			   "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
			   				getCFsDescriptionSubSelect("plpc.finishingmethod_id","finishingmethod") + 
			   ",\r\n"+
			   "       0 pricetype,\r\n" + 
			   "       crp.changesperweek,\r\n" + 
			   "       crp.typeofrent,\r\n" + 
			   "       crp.invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" +
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerrentprice crp, productlistpercustomer plpc, customer c\r\n" + 
			   " where crp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" + 
			   "   and plpc.customer_id = c.customer_id\r\n" + 
			   "   and crp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}

	/**
	 * Same binding shape as wash: three language IDs, the date, then the filters.
	 */
	private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}
	
	/**
	 * Selects replacement prices of type 3, linked to the customer directly. There is no finishing
	 * method, so there are only two description subselects and two language parameters.
	 */
	private String getSQLStatementForReplacementPrice(long customerID, long currencyID) {
		return "select 3,\r\n" + 
			   "       crpp.customerreplacementprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       crpp.price,\r\n" + 
			   "       crpp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crpp.creationuser_id),\r\n" +
			   "       crpp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crpp.systemuser_id),\r\n" +
			   "       crpp.timestamp,\r\n" +
			   "       (select p.code from product p where p.product_id = crpp.product_id) p_code,\r\n" + 
							getCFsDescriptionSubSelect("crpp.product_id","product") + 
			   ",\r\n" + 
			   "       (select sd.code\r\n" + 
			   "          from sizedefinition sd\r\n" + 
			   "         where sd.sizedefinition_id = crpp.sizedefinition_id) sd_code,\r\n"+ 
							getCFsDescriptionSubSelect("crpp.sizedefinition_id","sizedefinition") + 
			   ",\r\n" + 
			   "       '' fm_code,\r\n" +
			   "       '' fm_desc,\r\n" +
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" + 
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerreplacementprice crpp, customer c\r\n" + 
			   " where crpp.customer_id = c.customer_id\r\n" + 
			   "   and crpp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}

	/**
	 * Two language IDs for the product and size descriptions, then the date and the filters.
	 */
	private int mapParametersForReplacementPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}

	/**
	 * Selects sales prices of type 4; the only type-specific column is volume price.
	 */
	private String getSQLStatementForSalesPrice(long customerID, long currencyID) {
		return "select 4,\r\n" + 
			   "       csp.customersalesprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       csp.price,\r\n" + 
			   "       csp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = csp.creationuser_id),\r\n" +
			   "       csp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = csp.systemuser_id),\r\n" +
			   "       csp.timestamp,\r\n" +
			   "       (select p.code from product p where p.product_id = csp.product_id) p_code,\r\n" + 
							getCFsDescriptionSubSelect("csp.product_id","product") + 
			   ",\r\n" + 
			   "       (select sd.code\r\n" + 
			   "          from sizedefinition sd\r\n" + 
			   "         where sd.sizedefinition_id = csp.sizedefinition_id) sd_code,\r\n"+
							getCFsDescriptionSubSelect("csp.sizedefinition_id","sizedefinition") + 
			   ",\r\n" + 
			   "       '' fm_code,\r\n" +
			   "       '' fm_desc,\r\n" +
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       csp.volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" + 
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customersalesprice csp, customer c\r\n" + 
			   " where csp.customer_id = c.customer_id\r\n" + 
			   "   and csp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}

	/**
	 * Two language IDs, the date, then the filters, as in the replacement binder.
	 */
	private int mapParametersForSalesPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}

	/**
	 * Selects weight prices of type 5, reached through WEIGHINGCATEGPERCUSTOMER. The weighing
	 * category code and description fill the product columns, and soil is the only real value in
	 * the last column.
	 */
	private String getSQLStatementForWeightPrice(long customerID, long currencyID) {
		return "select 5,\r\n" + 
			   "       cwgp.customerweightprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       cwgp.price,\r\n" + 
			   "       cwgp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cwgp.creationuser_id),\r\n" +
			   "       cwgp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cwgp.systemuser_id),\r\n" +
			   "       cwgp.timestamp,\r\n" + 
			   "       (select w.code\r\n" + 
			   "          from weighingcategory w\r\n" + 
			   "         where w.weighingcategory_id = wcpc.weighingcategory_id) w_code,\r\n" +
							getCFsDescriptionSubSelect("wcpc.weighingcategory_id","weighingcategory") +
			   ",\r\n" + 
			   "       '' sd_code,\r\n" + 
			   "       '' sd_desc,\r\n" + 
			   "       '' fm_code,\r\n" +
			   "       '' fm_desc,\r\n" +
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" +
			   "       0 selectableFor,\r\n" + 
			   "       cwgp.soil\r\n" + 
			   "  from customerweightprice cwgp, weighingcategpercustomer wcpc, customer c\r\n" + 
			   " where cwgp.weighingcategpercustomer_id = wcpc.weighingcategpercustomer_id\r\n" + 
			   "   and wcpc.customer_id = c.customer_id\r\n" + 
			   "   and cwgp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}
	
	/**
	 * One language ID for the weighing category description, then the date and the filters.
	 */
	private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}
	
	/**
	 * Selects repair prices of type 6, joined to REPAIRTYPE. The repair type code and description
	 * fill the product columns, and price per minute and the repair type's selectable-for value
	 * are also filled.
	 */
	private String getSQLStatementForRepairPrice(long customerID, long currencyID) {
		return "select 6,\r\n" + 
			   "       crep.customerrepairprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       crep.price,\r\n" + 
			   "       crep.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crep.creationuser_id),\r\n" +
			   "       crep.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crep.systemuser_id),\r\n" +
			   "       crep.timestamp,\r\n" + 
			   "       rt.code rt_code,\r\n" + 
			   				getCFsDescriptionSubSelect("crep.repairtype_id","repairtype") + 
			   ",\r\n" +
			   "       '' sd_code,\r\n" + 
			   "       '' sd_desc,\r\n" + 
			   "       '' fm_code,\r\n" +
			   "       '' fm_desc,\r\n" +
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       crep.priceperminute,\r\n" + 
			   "       rt.selectablefor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerrepairprice crep, repairtype rt, customer c\r\n" + 
			   " where crep.repairtype_id = rt.repairtype_id\r\n" +
			   "\t\tand crep.customer_id = c.customer_id\r\n" + 
			   "   and crep.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}	

	/**
	 * One language ID for the repair type description, then the date and the filters.
	 */
	private int mapParametersForRepairPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}	

	/**
	 * Selects special charge prices of type 10, which carry a percentage and a minimum and maximum
	 * amount.
	 */
	private String getSQLStatementForSpecialChargePrice(long customerID, long currencyID) {
		return "select 10,\r\n" + 
			   "       cscp.customerspecialchargeprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       cscp.price,\r\n" + 
			   "       cscp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cscp.creationuser_id),\r\n" +
			   "       cscp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = cscp.systemuser_id),\r\n" +
			   "       cscp.timestamp,\r\n" + 
			   "       (select sc.code\r\n" + 
			   "          from specialcharge sc\r\n" + 
			   "         where sc.specialcharge_id = cscp.specialcharge_id) sc_code,\r\n" + 
							getCFsDescriptionSubSelect("cscp.specialcharge_id","specialcharge") + 
			   ",\r\n" + 
			   "       '' sd_code,\r\n" + 
			   "       '' sd_desc,\r\n" + 
			   "       '' fm_code,\r\n" +
			   "       '' fm_desc,\r\n" +
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       cscp.percentage,\r\n" + 
			   "       cscp.minimumAmount,\r\n" + 
			   "       cscp.maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" + 
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerspecialchargeprice cscp, customer c\r\n" + 
			   " where cscp.customer_id = c.customer_id\r\n" + 
			   "   and cscp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}
	
	/**
	 * One language ID for the special charge description, then the date and the filters.
	 */
	private int mapParametersForSpecialChargePrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}	


	/**
	 * Selects residential rent prices of type 106 from CUSTOMERRESIDENTIALRENTPRICE, whose ID
	 * column is spelled customerresidentalrentprice_id. confirmRatification and
	 * deleteForRatification rely on that spelling.
	 */
	private String getSQLStatementForResidentialRentPrice(long customerID, long currencyID) {
		return "select 106,\r\n" + 
			   "       crrp.customerresidentalrentprice_id,\r\n" + 
			   "       c.customernumber,\r\n" + 
			   "       c.name,\r\n" + 
			   "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
			   "       crrp.price,\r\n" + 
			   "       crrp.ratificationstartdate,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crrp.creationuser_id),\r\n" +
			   "       crrp.creationtimestamp,\r\n" + 
			   "       (select su.username\r\n" + 
			   "          from systemuser su\r\n" + 
			   "         where su.systemuser_id = crrp.systemuser_id),\r\n" +
			   "       crrp.timestamp,\r\n" + 
			   "       (select p.code from product p where p.product_id = crrp.product_id) p_code,\r\n" + 
							getCFsDescriptionSubSelect("crrp.product_id","product") + 
			   ",\r\n" + 
			   "       (select sd.code\r\n" + 
			   "          from sizedefinition sd\r\n" + 
			   "         where sd.sizedefinition_id = crrp.sizedefinition_id) sd_code,\r\n" +
							getCFsDescriptionSubSelect("crrp.sizedefinition_id","sizedefinition") + 
							",\r\n" + 
			   "       (select fm.code\r\n" + 
			   "          from finishingmethod fm\r\n" + 
			   "         where fm.finishingmethod_id = crrp.finishingmethod_id) fm_code,\r\n" +
							getCFsDescriptionSubSelect("crrp.finishingmethod_id","finishingmethod") + 
			   ",\r\n" + 
			   "       0 pricetype,\r\n" + 
			   "       0 changesperweek,\r\n" + 
			   "       0 typeofrent,\r\n" + 
			   "       0 invoicefrequencynumber,\r\n" + 
			   "       0 volumeprice,\r\n" + 
			   "       0 percentage,\r\n" + 
			   "       0 minimumAmount,\r\n" + 
			   "       0 maximumAmount,\r\n" + 
			   "       0 priceperminute,\r\n" +
			   "       0 selectableFor,\r\n" + 
			   "       '' soil\r\n" + 
			   "  from customerresidentialrentprice crrp, customer c\r\n" + 
			   " where crrp.customer_id = c.customer_id\r\n" + 
			   "   and crrp.startdate = ?\r\n" + 
			   		getSQLWhereForRatification(customerID, currencyID) +
			   	"";
	}

	/**
	 * Three language IDs for product, size and finishing method, then the date and the filters.
	 */
	private int mapParametersForResidentialRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		return idx;
	}
	
	/**
	 * Appends the filters shared by all builders. A positive currencyID adds the customer's
	 * currency. A positive customerID adds that one customer; otherwise it adds all active
	 * customers whose default business unit, or a process or invoice business unit of their
	 * activities, belongs to the user group. That gives 0 or 1 currency placeholder plus 1 or 3
	 * customer placeholders, mirrored by mapParametersWhereForRatification.
	 */
	private String getSQLWhereForRatification(long customerID, long currencyID) {
		StringBuilder sb = new StringBuilder();
		if(currencyID > 0) {
			sb.append("   and c.currency_id = ?\r\n");
		}
		if(customerID > 0) {
			sb.append("   and c.customer_id = ?\r\n");
		} else {
			sb.append("   and c.active = ?\r\n");
			sb.append("   and (exists (select 1\r\n" + 
					"                  from businessunitsperusergroup buug\r\n" + 
					"                 where buug.businessunit_id = c.defaultbusinessunit_id\r\n" + 
					"                   and buug.usergroup_id = ?) \r\n" + 
					"        or exists\r\n" + 
					"        (select 1\r\n" + 
					"           from customeractivities ca, businessunitsperusergroup buug\r\n" + 
					"          where ca.customer_id = c.customer_id\r\n" + 
					"            and ((buug.businessunit_id = ca.processbusinessunit_id) or\r\n" + 
					"                (buug.businessunit_id = ca.invoicebusinessunit_id))\r\n" + 
					"            and buug.usergroup_id = ?))\r\n");
		}
		return sb.toString();
	}
	
	/**
	 * Binds in the order getSQLWhereForRatification writes them: the currency, then either the
	 * customer ID or 'Y' followed by the session's user group ID twice. With currency 0 and
	 * customer 0, that is three values starting at idx.
	 */
	private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long customerID, long currencyID) throws SQLException {
		if(currencyID > 0) {
			stmt.setLong(idx++, currencyID);
		}
		if(customerID > 0) {
			stmt.setLong(idx++, customerID);
		} else {
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
		}
		return idx;
	}
	
	/**
	 * Ratifies each listed price by copying its ratification start date into its start date and
	 * stamping the ratification user and time along with the usual user and timestamp.
	 */
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
        	for (DTOPriceRatification gp : prices) {
        		switch (gp.getPriceListType()) {
				case 1:
					tableName = "WASH";
					break;
				case 2:
					tableName = "RENT";
					break;
				case 3:
					tableName = "REPLACEMENT";
					break;
				case 4:
					tableName = "SALES";
					break;
				case 5:
					tableName = "WEIGHT";
					break;
				case 6:
					tableName = "REPAIR";
					break;
				case 10:
					tableName = "SPECIALCHARGE";
					break;
				case 106:
					tableName = "RESIDENTIALRENT";
					break;
				}
	            // The table name is "customer" plus the type's fragment plus "price", so type 5
	            // updates customerWEIGHTprice by customerWEIGHTprice_id. Only the ID column swaps
	            // RESIDENTIALRENT for RESIDENTALRENT, matching the column selected by
	            // getSQLStatementForResidentialRentPrice.
	            String sqlStatement = "update customer" + tableName +"price gp \r\n" + 
	            					  "   set gp.startdate             = gp.ratificationstartdate,\r\n" + 
	            					  "       gp.ratificationuser_id   = ?,\r\n" + 
	            					  "       gp.ratificationtimestamp = ?,\r\n" + 
	            					  "       gp.systemuser_id         = ?,\r\n" + 
	            					  "       gp.timestamp             = ? \r\n" +
	            					  " where gp.customer"+tableName.replace("RESIDENTIALRENT", "RESIDENTALRENT")+"price_id = ?\r\n";
	            
	            // The previous price's statement is closed before the next one is prepared,
	            // because the text differs per type.
	            DbUtils.close(stmt);
	            stmt = con.prepareStatement(sqlStatement);
	            int idx = 1;
	            // The same user and current time are stamped both as the ratification and as the
	            // last change.
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong(idx++, gp.getID());
	            try {
		            stmt.executeUpdate();
	            } catch (SQLException e) {
	            	int sqlErrorCode = e.getErrorCode();
	            	// Vendor error codes 1 and -1 become a localized overlapping-prices message
	            	// naming the price type and the ratification start date; other SQL errors are
	            	// rethrown to the outer catch. Either way the loop stops, leaving later prices
	            	// in the list unprocessed.
	            	if(sqlErrorCode == 1 || sqlErrorCode == -1){
	            		String msg = getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " " + PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale()) 
	            				+ ", " + getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + gp.getRatificationStartDate();
	            		throw new ServerArchipelException(msg,
	            				e);

	            	} else {
	            		throw e;
	            	}
	            	
	            }
        	}
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Deletes each listed price from the table chosen by its type code. An SQL error stops the
	 * loop at that price.
	 */
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
        	for (DTOPriceRatification gp : prices) {
        		switch (gp.getPriceListType()) {
				case 1:
					tableName = "WASH";
					break;
				case 2:
					tableName = "RENT";
					break;
				case 3:
					tableName = "REPLACEMENT";
					break;
				case 4:
					tableName = "SALES";
					break;
				case 5:
					tableName = "WEIGHT";
					break;
				case 6:
					tableName = "REPAIR";
					break;
				case 10:
					tableName = "SPECIALCHARGE";
					break;
				case 106:
					tableName = "RESIDENTIALRENT";
					break;
				}
	            // Uses the same table and ID column naming as the update in confirmRatification.
	            String sqlStatement = "delete from customer" + tableName +"price gp \r\n" +
	            					  " where gp.customer"+tableName.replace("RESIDENTIALRENT", "RESIDENTALRENT")+"price_id = ?\r\n";
	            
	            DbUtils.close(stmt);
	            stmt = con.prepareStatement(sqlStatement);
	            int idx = 1;
	            stmt.setLong(idx++, gp.getID());
	            stmt.executeUpdate();
        	}
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmt);
		}		
	}
    
    /**
     * Delegates with isTerminate false, so the contract's end date is the cut-off.
     */
    public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(Contract contract, ContractPriceList cpl, ContractCustomer cc) throws ServerArchipelException {
    	return getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(contract, cpl, cc, false);
    }


    /**
     * Lists the contract customer's rows that have a general price list and are still in effect on
     * or after the cut-off date. The cut-off is the contract's termination date when isTerminate
     * is set, and its end date otherwise. Only ID and start date are filled, which is all that the
     * update methods below read.
     */
    public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(Contract contract, ContractPriceList cpl, ContractCustomer cc, boolean isTerminate) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<PriceListPerCustomer> priceListPerCustomer = new ArrayList<>();
        try {
        	sqlStatement = "\tselect plc.pricelistpercustomer_id, plc.dateactive "
        					+ "   from pricelistpercustomer plc   "
        					+ "where plc.customer_id = ?  "
        					+ "\t and nvl(plc.generalpricelist_id, -1) <> -1     "
        					+ "and plc.dateinactive >= ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index++, cc.getCustomerID());
        	stmt.setDate(index++, isTerminate ? contract.getTerminationDate() : contract.getEndDate());
        	rs = stmt.executeQuery();
        	while(rs.next()) {
        		int index2 = 1;
        		PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(index2++));
        		plc.setDateActive(rs.getDate(index2++));
        		priceListPerCustomer.add(plc);
        	}
        	
        } catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return priceListPerCustomer;
    }
    
    /**
     * Extends one row's end date to the new end date, but not to a point before the start date
     * held in the object; an earlier new end is replaced by that start. The WHERE clause only
     * updates rows whose current end date is earlier than the result, so an end date is
     * lengthened, never shortened. A new end of day 20 with a start of day 5 gives day 20; a new
     * end of day 3 gives day 5.
     */
    public void updatePriceListsPerCustomersForExtendedContract(PriceListPerCustomer priceListPerCustomer, long newEndDateLong) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {   
        	
        	Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
            sqlStatement = "\tupdate pricelistpercustomer plc "
            + "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?  "
            + " where plc.pricelistpercustomer_id = ? "
            + "    and plc.dateinactive < ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, priceListPerCustomer.getID());
            stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());
            stmt.executeUpdate();
        } catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(stmt);
        }
    }
    
	/**
	 * Applies the same clamp as the extended-contract update but without the end-date condition,
	 * so the end date can move earlier as well as later.
	 */
	public void updatePriceListsPerCustomersForTerminatedContract(PriceListPerCustomer priceListPerCustomer, long newEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			sqlStatement = "\tupdate pricelistpercustomer plc "
					+ "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?  "
					+ " where plc.pricelistpercustomer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, priceListPerCustomer.getID());
			stmt.executeUpdate();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
    /**
     * Returns the lowest priority at or above the given one for the customer and price type. MIN
     * always yields one row, so when nothing matches, getShort reads its NULL as 0; -1 comes back
     * only after a handled exception.
     */
    public short getMinPriorityForCustomerAndPriceType(long customerID, short priceType, short priority)
    		throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        try {
        	sqlStatement = "\tselect min(plc.priority)   "
        				 + "\tfrom pricelistpercustomer plc   "
        				 + "where plc.customer_id = ?  "
	        			 + "\t and plc.pricetype = ?  "
	        			 + "\t and plc.priority >= ? ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index++, customerID);
        	stmt.setShort(index++, priceType);
        	stmt.setShort(index++, priority);
        	rs = stmt.executeQuery();
        	if(!rs.next())
        		return -1;
        	return rs.getShort(1);
             
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }
    
    /**
     * Deletes the customer's rows for the contract price list's general price list, price type and
     * priority whose end date is on or after the given end date. The general price list is
     * dereferenced, so the NVL on the parameter side receives its ID.
     */
    public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "delete from pricelistpercustomer plc "
            + " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)   "
            + " and plc.pricetype = ?   "
            + " and plc.priority = ?   "
            + " and plc.customer_id = ?   "
            + " and plc.dateinactive >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cpl.getGeneralPriceList().getID());
            stmt.setShort(index++, cpl.getPriceType());
            stmt.setShort(index++, cpl.getPriority());
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Ends the customer's rows, of any priority, for the contract price list's general price list
     * and price type that are still in effect on the end date. Their end date becomes that date,
     * or the row's own start date when the end date would fall before it. With an end of day 10, a
     * row running from day 3 to day 30 ends on day 10, and one starting on day 12 ends on day 12.
     */
    public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update pricelistpercustomer plc "
            + "   set plc.dateinactive = case "
            + "                            when ? < plc.dateactive then "
            + "                             plc.dateactive "
            + "                            else "
            + "                             ? "
            + "                          end, "
            + "       plc.systemuser_id = ?, "
            + "       plc.timestamp     = ? "
            + " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1) "
            + "   and plc.pricetype = ? "
            + "   and plc.customer_id = ? "
            + "   and plc.dateinactive >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, cpl.getGeneralPriceList().getID());
            stmt.setShort(index++, cpl.getPriceType());
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Returns the distinct price types of contract price lists that end after the database's
     * current date and time, so this cut-off uses the database clock, not the application's.
     */
    public ArrayList<Integer> getAllPriceTypeAvailable() throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<Integer> priceTypes = new ArrayList<>();
        try {
        	sqlStatement = "select distinct cpl.pricetype "
        				 + "  from contractpricelist cpl "
        				 + " where cpl.enddate > sysdate ";
        	stmt = con.prepareStatement(sqlStatement);
        	rs = stmt.executeQuery();
        	while(rs.next()) {
        		priceTypes.add(rs.getInt(1));
        	}
        } catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return priceTypes;
    }
    
    /**
     * Lists the customer's rows tied to the contract's price lists, matched on the general price
     * list (with NULL read as -1 on both sides) and on that list's price type. Each row carries
     * the list's code and description and the contract price list's dates and agreed flag. A
     * handled failure returns null, while no match gives an empty list.
     */
    public ArrayList<PriceListPerCustomer> populatePriceListsPerContractTable(long contractID, long customerID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PriceListPerCustomer> contractPriceLists = new ArrayList<>();
        try {
        	String sqlStatement = "select plc.pricelistpercustomer_id, " +
        			"       plc.generalpricelist_id, " +
        			"       gpl.code, " +
        			"       gpl.description, " +
        			"\t\t\t\tcpl.contractpricelist_id, " +
        			"\t\t\t\tcpl.startdate, " +
        			"\t\t\t\tcpl.enddate, " +
        			"\t\t\t\tcpl.agreed, " +
        			"       plc.pricetype, " +
        			"       plc.priority, " +
        			"       plc.dateactive, " +
        			"       plc.dateinactive, " +
        			"       plc.systemuser_id, " +
        			"       plc.timestamp " +
        			"  from contractpricelist cpl " +
        			"  left outer join generalpricelist gpl " +
        			"    on cpl.generalpricelist_id = gpl.generalpricelist_id, " +
        			" pricelistpercustomer plc " +
        			" where plc.customer_id = ? " +
        			"   and cpl.contract_id = ? " +
        			"   and nvl(cpl.generalpricelist_id, -1) = nvl(plc.generalpricelist_id, -1) " +
        			"   and plc.pricetype = gpl.pricetype ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, contractID);
            
            rs = stmt.executeQuery();
            
            while(rs.next()) {
            	int idx = 1;
            	PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
            	plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
            	plc.getGeneralPriceList().setCode(rs.getString(idx++));
            	plc.getGeneralPriceList().setDescription(rs.getString(idx++));
	            plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
	            plc.getGeneralPriceList().getContractPriceList().setStartDate(rs.getDate(idx++));
	            plc.getGeneralPriceList().getContractPriceList().setEndDate(rs.getDate(idx++));
	            plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
            	plc.setPriceType(rs.getShort(idx++));
            	plc.setPriority(rs.getShort(idx++));
            	plc.setDateActive(rs.getDate(idx++));
            	plc.setDateInactive(rs.getDate(idx++));
            	plc.setSystemUserID(rs.getLong(idx++));
            	plc.setTimestamp(rs.getTimestamp(idx++));
            	contractPriceLists.add(plc);
            }
        } catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        	
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return contractPriceLists;
    }
    
    /**
     * Sets one row's end date to the given date without comparing it to the start date or the
     * current end date.
     */
    public void updatePriceListsPerCustomersEndDate(long priceListPerCustomerID, long newEndDateLong) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {   
        	
        	Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
            sqlStatement = "\tupdate pricelistpercustomer plc "
            + "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?  "
            + " where plc.pricelistpercustomer_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, newEndDate);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, priceListPerCustomerID);
            stmt.executeUpdate();
        } catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(stmt);
        }
    }
    
    /**
     * Lists the customer's rows for one general price list. The customer and general price list
     * are set from the arguments, not read back. Returns null after a handled failure and an empty
     * list when nothing matches.
     */
    public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long generalPriceListID, long customerID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PriceListPerCustomer> contractPriceLists = new ArrayList<>();
        try {
        	String sqlStatement = "select PLC.PRICELISTPERCUSTOMER_ID, "
        						+ "      PLC.PRICETYPE, "
        						+ "      PLC.PRIORITY, "
        						+ "      PLC.DATEACTIVE, "
        						+ "      PLC.DATEINACTIVE, "
        						+ "      PLC.PRICEINDEXCODE, "
        						+ "      PLC.PRICEUPDATELOCKDATE, "
        						+ "      PLC.TIMESTAMP, "
        						+ "      PLC.SYSTEMUSER_ID "
        						+ " from PRICELISTPERCUSTOMER PLC "
        						+ "where PLC.GENERALPRICELIST_ID = ? "
        						+ "  and PLC.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceListID);
            stmt.setLong(index++, customerID);
            
            rs = stmt.executeQuery();
            
            while(rs.next()) {
            	int idx = 1;
            	PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
            	plc.setCustomer(new Customer(customerID));
            	plc.setPriceType(rs.getShort(idx++));
            	plc.setPriority(rs.getShort(idx++));
            	plc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
            	plc.setDateActive(rs.getDate(idx++));
            	plc.setDateInactive(rs.getDate(idx++));
            	plc.setPriceIndexCode(rs.getString(idx++));
            	plc.setPriceUpdateLockDate(rs.getDate(idx++));
            	plc.setTimestamp(rs.getTimestamp(idx++));
            	plc.setSystemUserID(rs.getLong(idx));
            	contractPriceLists.add(plc);
            }
        } catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        	
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return contractPriceLists;
    }
    
    /**
     * True when the customer has any row of the price type, whatever the general price list,
     * priority or dates. The result is decided after the finally block, so a handled exception
     * gives false.
     */
    public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;
        try {
            String sqlStatement = " select prlpc.pricelistpercustomer_id from pricelistpercustomer prlpc " + 
            					  "where prlpc.customer_id = ? " + 
            					  "and prlpc.pricetype = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            if(rs.next()){
            	prlpc = rs.getLong(1);
            }
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
        if(prlpc==-1)
        	return false;
        else
        	return true;
    }
    
    /**
     * Get the first available priority
     */
    public short getAvailablePriorityForCustomerAndPriceType(long customerID, short priceType, short priority, int minValue)
    		throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        // The candidate starts at the higher of priority and minValue.
        short availablePriority = (short) Integer.max(priority, minValue);
        try {
        	// Only priorities from minValue to minValue + 9 are fetched, in ascending order.
        	sqlStatement = "\tselect PLC.PRIORITY\n" +
	        				"  from PRICELISTPERCUSTOMER PLC\n" +
	        				" where PLC.CUSTOMER_ID = ?\n" +
	        				"   and PLC.PRICETYPE = ?\n" +
	        				"   and PLC.PRIORITY >= ? \n" +
	        				"   and PLC.PRIORITY <= (? + 9) \n" +
	        				" order by PLC.PRIORITY";
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index++, customerID);
        	stmt.setShort(index++, priceType);
        	stmt.setInt(index++, minValue);
        	stmt.setInt(index++, minValue);
        	rs = stmt.executeQuery();
         	// Walking the sorted priorities, the candidate moves up by one each time it equals the
         	// current value, so a run of taken values is stepped over. With priority 3, minValue 1
         	// and taken priorities 1, 3, 4 and 6, the candidate goes from 3 to 4 to 5 and stops at
         	// 5.
         	while (rs.next()) {
                if (availablePriority == rs.getShort(1)) {
                	availablePriority++;
    	        }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result is at least 1, even when both inputs are below 1.
        return (short) Integer.max(availablePriority, 1);
    }
		
    /**
     * Finds the ID of the row for plc's customer, price type and general price list; priority and
     * dates take no part. Returns -1 when there is no match or after a handled error.
     */
    @Override
    public long getUnique(PriceListPerCustomer plc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT PLC.PRICELISTPERCUSTOMER_ID " + 
            					  "  FROM PRICELISTPERCUSTOMER PLC " + 
            					  " WHERE PLC.CUSTOMER_ID = ? " + 
            					  "   AND PLC.PRICETYPE = ? " + 
            					  "   AND PLC.GENERALPRICELIST_ID = ? " 
            					  ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plc.getCustomer().getID());
            stmt.setInt(2, plc.getPriceType());
            if(plc.getGeneralPriceList() != null)
            	stmt.setLong(3, plc.getGeneralPriceList().getID());
            else
            	stmt.setNull(3, Types.NUMERIC);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }
	
    /**
     * True when PRICELISTUSERGROUP links the general price list to the user group.
     */
    public boolean hasAccessForUserGroup(long gpl_id, long userGrpId) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prlpc = -1;
        try {
            String sqlStatement = "SELECT plug.generalpricelist_id FROM PRICELISTUSERGROUP PLUG \r\n" +
            					  "WHERE PLUG.GENERALPRICELIST_ID = ? AND PLUG.USERGROUP_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, gpl_id);
            stmt.setLong(2, userGrpId);
            rs = stmt.executeQuery();
            if(!rs.next()){
            	return false;
            }
            return true;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
		}finally {
    		DbUtils.close(rs, stmt);
    	}
        return false;
    }
	
	/**
	 * Checks for a row of price type 9 without a general price list that is in effect today, with
	 * both start and end inclusive.
	 */
	public boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select 1\n" + 
        						  "  from PRICELISTPERCUSTOMER PRPC\n" + 
        						  " where PRPC.DATEINACTIVE >= ?\n" + 
        						  "   and PRPC.DATEACTIVE <= ?\n" + 
        						  "   and PRPC.GENERALPRICELIST_ID is null\n" + 
        						  "   and PRPC.PRICETYPE = ?\n" + 
        						  "   and PRPC.CUSTOMER_ID = ?";
        	stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setInt(index++, 9);
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            // Whether a row exists is the result; the selected constant is not read.
            return rs.next();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
	}
	
    /**
     * Deletes all of the customer's rows for the general price list and that list's own price
     * type, whatever their priority or dates.
     */
    public void removePriceListPerCustomerForContractCustomer(GeneralPriceList gpl, long customerID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "delete from pricelistpercustomer plc "
            + " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)   "
            + " and plc.pricetype = ?   "
            + " and plc.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, gpl.getID());
            stmt.setInt(index++, gpl.getPriceType());
            stmt.setLong(index++, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(stmt);
		}
    }
	
    /**
     * True when the customer has a row of the price type without a general price list, whatever
     * its dates.
     */
    public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType)
    		throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select 1\n" + 
        						  "  from PRICELISTPERCUSTOMER PRPC\n" + 
        						  " where PRPC.PRICETYPE = ?\n" + 
        						  "   and PRPC.CUSTOMER_ID = ?\n" + 
        						  "\t\tand PRPC.GENERALPRICELIST_ID is null";
        	stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, priceType);
            stmt.setLong(index, customerID);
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
     * Get the priority for the active customer specific price list
     */
    public int getPriorityForActiveCustomerSpecificList(long customerID, int priceType, Date currentDate)
    		throws ServerArchipelException {
    	int customerSpecificPriority = 0;
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sql = "select PLC.PRIORITY "
        			   + "  from PRICELISTPERCUSTOMER PLC "
        			   + " where PLC.CUSTOMER_ID = ? "
        			   + "   and PLC.PRICETYPE = ? "
        			   + "   and PLC.GENERALPRICELIST_ID is null "
        			   + "   and PLC.DATEACTIVE <=  ? "
        			   + "   and PLC.DATEINACTIVE >= ? ";
        	stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, priceType);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index, currentDate);
            rs = stmt.executeQuery();
            // Only the first row is read. The result stays 0 when no row is in effect on
            // currentDate (start and end inclusive) or after a handled error.
            if(rs.next())
            	customerSpecificPriority = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerSpecificPriority;
	}
    
    /**
     * Returns the price index code of the customer's row for the price type that has no general
     * price list. Gives an empty string when there is no such row or on a handled error, and null
     * when the column itself is NULL.
     */
    public String getPriceIndexCodeForCustomerAndPriceType(long customerId, int priceType)
    		throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select PLC.PRICEINDEXCODE \n" + 
        						  "  from PRICELISTPERCUSTOMER PLC \n" + 
        						  " where PLC.CUSTOMER_ID = ? \n" + 
        						  "   and PLC.GENERALPRICELIST_ID is null \n" + 
        						  "   and PLC.PRICETYPE = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setInt(idx, priceType);
            rs = stmt.executeQuery();
            if (!rs.next())
                return "";
             else
            	return rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    	
    }
    
	/**
	 * Ends, as of yesterday, the customer's rows whose general price list code equals the code of
	 * a contract linked to the customer through CONTRACTCUSTOMER with an end date before today,
	 * provided the row is still in effect after today. Returns the number of rows changed, or 0
	 * after a handled error. User and timestamp are not stamped.
	 */
	public int updateInactiveDateOldPriceListPerCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		String sqlStatement = "update PRICELISTPERCUSTOMER PC\r\n" + 
				"   set PC.DATEINACTIVE = ?\r\n" + 
				" where PC.PRICELISTPERCUSTOMER_ID in\r\n" + 
				"       (select PC.PRICELISTPERCUSTOMER_ID\r\n" + 
				"          from PRICELISTPERCUSTOMER PC\r\n" + 
				"          join GENERALPRICELIST GPL\r\n" + 
				"            on GPL.GENERALPRICELIST_ID = PC.GENERALPRICELIST_ID\r\n" + 
				"          join CONTRACTCUSTOMER CC\r\n" + 
				"            on CC.CUSTOMER_LINK_ID = PC.CUSTOMER_ID\r\n" + 
				"          join CONTRACT C\r\n" + 
				"            on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
				"         where PC.CUSTOMER_ID = ?\r\n" + 
				"           and CC.ENDDATE < ?\r\n" + 
				"           and C.CODE = GPL.CODE\r\n" + 
				"           and PC.DATEINACTIVE > ?)";
		try {
			stmtUpdate = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The parameters are yesterday as the new end date, then the customer, then today for
			// the contract end check, then today for the row end check.
			stmtUpdate.setDate(idx++, ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -1));
			stmtUpdate.setLong(idx++, customerID);
			stmtUpdate.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmtUpdate.setDate(idx, Date.valueOf(LocalDate.now()));
			return stmtUpdate.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtUpdate);
		}
		return 0;		
		
	}
	
	/**
	 * Returns the priorities the customer uses for the price type, lowest first with duplicates
	 * kept; the list is empty when there are no rows or after a handled error.
	 */
	public List<Integer> getListOfPrioritesAscending(long custID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Integer> usedPriorities = new ArrayList<>();
		try {
            String sqlStatement = "select PRLPC.PRIORITY\r\n" + 
            					  "  from PRICELISTPERCUSTOMER PRLPC\r\n" + 
            					  " where PRLPC.CUSTOMER_ID = ?\r\n" + 
            					  "   and PRLPC.PRICETYPE = ?\r\n" + 
            					  " order by PRLPC.PRIORITY asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            while (rs.next()) {
                usedPriorities.add(rs.getInt(1));
            }            
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return usedPriorities;
	}

	/**
	 * Returns the first row of the customer and price type without a general price list (NULL or
	 * 0), with ID, customer, type, priority and dates filled. Returns null when no such row exists
	 * or after a handled error.
	 */
	public PriceListPerCustomer getCustomerSpecificPriceList(long customerID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
    	try {
            String sqlStatement = "select PLP.PRICELISTPERCUSTOMER_ID,\r\n" + 
    							  "       PLP.CUSTOMER_ID,\r\n" + 
    							  "       PLP.PRICETYPE,\r\n" + 
    							  "       PLP.PRIORITY,\r\n" + 
    							  "       PLP.DATEACTIVE,\r\n" + 
    							  "       PLP.DATEINACTIVE\r\n" + 
    							  "  from PRICELISTPERCUSTOMER PLP\r\n" + 
    							  " where PLP.CUSTOMER_ID = ?\r\n" + 
    							  "   and PLP.PRICETYPE = ?\r\n" + 
    							  "   and NVL(PLP.GENERALPRICELIST_ID, 0) = 0\r\n"
    							;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            if(!rs.next()) return null;
            PriceListPerCustomer priceListPerCustomer = new PriceListPerCustomer(rs.getLong(1));
            priceListPerCustomer.setCustomer(new Customer(rs.getLong(2)));
            priceListPerCustomer.setPriceType(rs.getShort(3));
            priceListPerCustomer.setPriority(rs.getShort(4));
            priceListPerCustomer.setDateActive(rs.getDate(5));
            priceListPerCustomer.setDateInactive(rs.getDate(6));
            return priceListPerCustomer;            			
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return null;
	}

	/**
	 * Moves the start date from oldStartDate to newStartDate on rows of the customer linked by the
	 * given contract customer record. The subquery matches rows by customer and start date, and
	 * CONTRACTPRICELIST is joined on the contract only, so no general price list condition
	 * applies.
	 */
	public void updatePriceListsPerCustomersStartDate(ContractCustomer contractCustomer, Date newStartDate, Date oldStartDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update PRICELISTPERCUSTOMER PLCU\r\n" + 
					"   set PLCU.DATEACTIVE = ?, \r\n" + 
					"       PLCU.SYSTEMUSER_ID = ?, \r\n" + 
					"       PLCU.TIMESTAMP = ?\r\n" + 
					"   where PLCU.PRICELISTPERCUSTOMER_ID in (\r\n" + 
					"       select PLC.PRICELISTPERCUSTOMER_ID\r\n" + 
					"       from PRICELISTPERCUSTOMER PLC\r\n" + 
					"       inner join CONTRACTCUSTOMER CC\r\n" + 
					"           on PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" + 
					"       inner join CONTRACTPRICELIST CPL\r\n" + 
					"           on CC.CONTRACT_ID = CPL.CONTRACT_ID\r\n" + 
					"       where CC.CONTRACTCUSTOMER_ID = ?\r\n" + 
					"       and PLC.DATEACTIVE = ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, newStartDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));			
			stmt.setLong(index++, contractCustomer.getID());
			stmt.setDate(index++, oldStartDate);
			stmt.executeUpdate();
		}  catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

}
