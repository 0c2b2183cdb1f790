/*
 * Reads and writes the per-contract-product billing-method-6 settings (one-off price multiplier
 * and inventory maintenance percentage) in CONTRACTPRODUCTBM6, along with their delivery-day rows,
 * which a second delegate handles. Writes use an Oracle MERGE upsert and then save the delivery
 * days flagged 'I' or 'U'. Loading fills the object from one row and then attaches its delivery
 * days, and removal deletes the delivery days before the parent row. The compliancy queries
 * cross-join each contract product with the attributes of one attribute group and compare the
 * product-list value with the contract value for each attribute. They reduce that either to one
 * flag per customer or to per-product attribute details. Methods that prepare their own statements
 * take the connection from Transaction.getConnection() and pass failures to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IContractBM6GroupFields;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductBM6 extends PersistenceDelegate<ContractProductBM6> {
	
	/**
	 * Delegate for the CONTRACTPRODUCTBM6DELDAYS rows that belong to a contract product; loadInfo,
	 * actionsAfterCreateOrStore and remove go through it, so it must be set before any of them
	 * runs.
	 */
	private PDContractProductBM6DelDays pdContractProductBM6DelDays;
	

	/**
	 * Fills the inherited SQL fields. Every statement is keyed on CONTRACTPRODUCT_ID, the same ID
	 * the contract product itself uses.
	 */
	public PDContractProductBM6() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = " delete from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ? ";
		LOAD = getSQLSelectOneRecord();
		// FOR UPDATE locks the row while its last user and timestamp are read, so the row cannot
		// change before the following write.
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ? for update ";
	}
	
	/**
	 * Expects stmt to be prepared from LOAD. It binds the object's ID as the only parameter and
	 * copies at most one matching row into the object; if no row matches, the object is left as it
	 * was.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBM6 contractProductBM6) throws SQLException, ServerArchipelException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index, contractProductBM6.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is CONTRACTPRODUCT_ID, which the object already holds, so reading
				// starts at column 2 in the LOAD column order.
				index = 2;
				// getDouble returns 0 for a SQL NULL, so wasNull() is what tells an unset value
				// (stored as null) apart from a real 0.0.
				double oneOffPriceMultiplier = rs.getDouble(index++);
				if(!rs.wasNull()) {
					contractProductBM6.setOneOffPriceMultiplier(oneOffPriceMultiplier);
				}else {
					contractProductBM6.setOneOffPriceMultiplier(null);
				}
				double inventoryMaintPerc = rs.getDouble(index++);
				if(!rs.wasNull()) {
					contractProductBM6.setInventoryMaintPerc(inventoryMaintPerc);
				}else {
					contractProductBM6.setInventoryMaintPerc(null);
				}
				contractProductBM6.setSystemUserID(rs.getLong(index++));
				contractProductBM6.setTimestamp(rs.getTimestamp(index++));
				// Delivery days live in their own table and are loaded by a separate query for the
				// same ID once the main row has been read.
				contractProductBM6.setDelDaysPerWeek(getDelDays(contractProductBM6.getID()));
				
	    	}
		}finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}
	
	private List<ContractProductBM6DelDays> getDelDays(long id) throws ServerArchipelException {
		return pdContractProductBM6DelDays.loadAll(id);		
	}

	/**
	 * CONTRACTPRODUCT_ID is selected first so that the remaining columns start at index 2, as
	 * loadInfo expects.
	 */
	private static String getSQLSelectOneRecord() {
		return " select CONTRACTPRODUCT_ID, ONEOFFPRICEMULTIPLIER, INVENTORYMAINTPERC, SYSTEMUSER_ID, TIMESTAMP "
			 + " from CONTRACTPRODUCTBM6 "
			 + " where CONTRACTPRODUCT_ID = ? ";
	}

	/**
	 * The five columns line up with the getParams(5) placeholder list, with the ID first.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTPRODUCTBM6 "
			 + " (CONTRACTPRODUCT_ID, ONEOFFPRICEMULTIPLIER, INVENTORYMAINTPERC, SYSTEMUSER_ID, TIMESTAMP ) "
			 + " values ( " + getParams(5) + " )";
	}
	
	/**
	 * Unlike the insert, the ID is bound last here, after the four SET values.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTPRODUCTBM6 "
			 + " set  ONEOFFPRICEMULTIPLIER = ?, INVENTORYMAINTPERC = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			 + " where CONTRACTPRODUCT_ID = ? ";
	}
	
	/**
	 * Saves only the delivery-day rows marked 'I' or 'U'; rows with any other flag are left alone,
	 * and a null or empty list does nothing.
	 */
	private void actionsAfterCreateOrStore(ContractProductBM6 obj) throws ServerArchipelException {
		if(obj.getDelDaysPerWeek() != null && !obj.getDelDaysPerWeek().isEmpty()) {
			for (ContractProductBM6DelDays contractProductBM6DelDays : obj.getDelDaysPerWeek()) {
				if(contractProductBM6DelDays.getDbFlag() == 'I' || contractProductBM6DelDays.getDbFlag() == 'U') {
					// Each saved row is tied to this contract product by ID, so rows built without
					// a parent reference still point at the right record.
					contractProductBM6DelDays.setContractProduct(new ContractProduct(obj.getID()));
					pdContractProductBM6DelDays.createOrStoreContractProductBM6DelDays(contractProductBM6DelDays);					
				}
			}
		}	
	}
	
	/**
	 * Upsert: if a CONTRACTPRODUCTBM6 row exists for the object's ID it is updated, otherwise one
	 * is inserted. The changed delivery days are saved afterwards.
	 */
	public void createOrStoreContractProductBM6(ContractProductBM6 contractProductBM6) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			// The USING subquery over DUAL turns the five bound values into a one-row source. The
			// ON clause matches it by CONTRACTPRODUCT_ID, so one statement covers both the insert
			// and the update case.
			sqlStatement = "merge into CONTRACTPRODUCTBM6 PGBM6 \r\n" + 
					"    using (select ? CONTRACTPRODUCT_ID, ? ONEOFFPRICEMULTIPLIER, \r\n" + 
					"                  ? INVENTORYMAINTPERC, ? SYSTEMUSER_ID, ? TIMESTAMP from DUAL) PG \r\n" + 
					"    on (PGBM6.CONTRACTPRODUCT_ID = PG.CONTRACTPRODUCT_ID) \r\n" + 
					"    when matched then \r\n" + 
					"     update \r\n" + 
					"        set  \r\n" + 
					"            PGBM6.ONEOFFPRICEMULTIPLIER = PG.ONEOFFPRICEMULTIPLIER,   \r\n" + 
					"            PGBM6.INVENTORYMAINTPERC = PG.INVENTORYMAINTPERC,   \r\n" + 
					"            PGBM6.SYSTEMUSER_ID = PG.SYSTEMUSER_ID,  \r\n" + 
					"            PGBM6.TIMESTAMP = PG.TIMESTAMP   \r\n" + 
					"    when not matched then \r\n" + 
					"     insert \r\n" + 
					"       (PGBM6.CONTRACTPRODUCT_ID, \r\n" + 
					"        PGBM6.ONEOFFPRICEMULTIPLIER, \r\n" + 
					"        PGBM6.INVENTORYMAINTPERC,  \r\n" + 
					"        PGBM6.SYSTEMUSER_ID, \r\n" + 
					"        PGBM6.TIMESTAMP)  \r\n" + 
					"     values\r\n" + 
					"       (PG.CONTRACTPRODUCT_ID, PG.ONEOFFPRICEMULTIPLIER, PG.INVENTORYMAINTPERC, PG.SYSTEMUSER_ID, PG.TIMESTAMP)";
			
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProductBM6.getID());
			// A null multiplier or percentage is written as SQL NULL of type NUMERIC instead of 0,
			// so loadInfo reads it back as null.
			if(contractProductBM6.getOneOffPriceMultiplier() != null) {
				stmt.setDouble(index++, contractProductBM6.getOneOffPriceMultiplier());				
			}else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			if(contractProductBM6.getInventoryMaintPerc() != null) {
				stmt.setDouble(index++, contractProductBM6.getInventoryMaintPerc());
			}else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			// The row records the session's system user and the current JVM time, not the user and
			// timestamp held in the object.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();

		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
		// Runs after the statement is closed, so the delivery days are saved only once the parent
		// row has been merged.
		actionsAfterCreateOrStore(contractProductBM6);
	}
	
	@Override
	public ArrayList<ContractProductBM6> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<ContractProductBM6>();
	}
	
	@Override
	public long create(PreparedStatement stmt, ContractProductBM6 obj, long sysUserID) throws Exception {
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBM6 obj, long sysUserID) throws Exception {
		
	}
	
	/**
	 * Deletes the delivery-day rows first and then the main row through the inherited remove, so
	 * no delivery-day rows are left pointing at a removed record.
	 */
	@Override
	public void remove(long id) throws ServerArchipelException {
		pdContractProductBM6DelDays.deleteDeliveryDays(id);
		super.remove(id);
	}

	/**
	 * True when a CONTRACTPRODUCTBM6 row exists for the ID; the query reads no columns and only
	 * checks whether a row comes back.
	 */
	public boolean existsCPBM6(long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			 String sqlStatement = 
					 "select 1 "
				+	"from CONTRACTPRODUCTBM6 BM6 "
				+	"where BM6.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the query threw and ExceptionHandlerServer.handle returned without
		// throwing, so false can also mean the lookup failed.
		return false;
	}

	/**
	 * True when the contract product has a CONTRACTPRODUCTBILLING row with billing method 6,
	 * whether or not a CONTRACTPRODUCTBM6 row exists yet.
	 */
	public boolean isContractProductBM6(long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			 String sqlStatement = 
					 "select 1\r\n" + 
					 "  from CONTRACTPRODUCTBILLING CPB\r\n" + 
					 " where CPB.CONTRACTPRODUCT_ID = ?\r\n" + 
					 "   and CPB.BILLINGMETHOD = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setInt(2, 6);
			rs = stmt.executeQuery();
			return rs.next();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Builds one row per customer on the contract. The comma join with CONTRACTATTRIBUTE repeats
	 * each product row once per attribute in the group, and DECODE on the attribute name picks
	 * which pair of values to compare: 0 when the list and contract values match (with NULL
	 * counted as 0.0), 1 otherwise, and 0 for other names. For example, multiplier 1.5/1.5 gives 0
	 * and percentage NULL/2 gives 1, so SUM_COMPL_BM6 is 1. ROWSBM6DELDAYS takes the maximum, over
	 * products, of the count of delivery-day rows whose multiplier or load percentage differs.
	 */
	private String getCustomerCompliancyStringForBM6() {
		return 
		"select CC.CUSTOMER_LINK_ID,\r\n" + 
		"       (select C.CUSTOMERNUMBER\r\n" + 
		"          from CUSTOMER C\r\n" + 
		"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\r\n" + 
		"       (select C.NAME\r\n" + 
		"          from CUSTOMER C\r\n" + 
		"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\r\n" + 
		"       sum(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'txtSpecificOneTimeOrderingMultiplier',\r\n" + 
		"                  DECODE(NVL(PLPCBM6.ONEOFFPRICEMULTIPLIER, 0.0),\r\n" + 
		"                         NVL(CPBM6.ONEOFFPRICEMULTIPLIER, 0.0),\r\n" + 
		"                         0,\r\n" + 
		"                         1),\r\n" + 
		"                  'txtSpecificInventoryMaintenancePercentage',\r\n" + 
		"                  DECODE(NVL(PLPCBM6.INVENTORYMAINTPERC, 0.0),\r\n" + 
		"                         NVL(CPBM6.INVENTORYMAINTPERC, 0.0),\r\n" + 
		"                         0,\r\n" + 
		"                         1),\r\n" + 
		"                  'txtSpecificBillingMultiplier',\r\n" + 
		"                  DECODE(NVL(PLPCBM6DAYS.CIRCINVENTORYMULTIPLIER, 0.0),\r\n" + 
		"                         NVL(CPDELDAYS.CIRCINVENTORYMULTIPLIER, 0.0),\r\n" + 
		"                         0,\r\n" + 
		"                         1), 0)) as SUM_COMPL_BM6,\r\n" + 
		"       max(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'delDaysPerWeekBM6Table',\r\n" + 
		"                  (select NVL((select count(*) from (select 1\r\n" + 
		"                                from CONTRACTPRODUCTBM6DELDAYS CD\r\n" + 
		"                                join CONTRACTPRODUCTPLPC CPLPC\r\n" + 
		"                                  on CD.CONTRACTPRODUCT_ID =\r\n" + 
		"                                     CPLPC.CONTRACTPRODUCT_ID\r\n" + 
		"                                join PLPCBM6DELDAYS PD\r\n" + 
		"                                  on CPLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
		"                                     PD.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"                               where CD.DELIVERIESPERWEEK =\r\n" + 
		"                                     PD.DELIVERIESPERWEEK\r\n" + 
		"                                 and CD.CONTRACTPRODUCT_ID =\r\n" + 
		"                                     CP.CONTRACTPRODUCT_ID\r\n" + 
		"                                 and CPLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
		"                                 \t\tPLPC.PRODUCTLISTPERCUSTOMER_ID \r\n" +
		"                                 and (NVL(CD.CIRCINVENTORYMULTIPLIER, 0) <>\r\n" + 
		"                                     NVL(PD.CIRCINVENTORYMULTIPLIER, 0) or\r\n" + 
		"                                     NVL(CD.LOADPERCENTPERDAY, 0) <>\r\n" + 
		"                                     NVL(PD.LOADPERCENTPERDAY, 0)))),\r\n" + 
		"                              0)\r\n" + 
		"                     from DUAL))) ROWSBM6DELDAYS\r\n" + 
		"  from CONTRACTCUSTOMER CC\r\n" + 
		"  join CONTRACTPRODUCT CP\r\n" + 
		"    on CC.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
		"  join CONTRACTPRODUCTPLPC CPLPC\r\n" + 
		"    on CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
		"  join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
		"    on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"  join CONTRACTPRODUCTBILLING CPB\r\n" + 
		"    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\r\n" + 
		"  left outer join CONTRACTPRODUCTBM6 CPBM6\r\n" + 
		"    on CP.CONTRACTPRODUCT_ID = CPBM6.CONTRACTPRODUCT_ID\r\n" + 
		"  left outer join CONTRACTPRODUCTBM6DELDAYS CPDELDAYS\r\n" + 
		"    on CPDELDAYS.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
		"   and CPDELDAYS.DELIVERIESPERWEEK = ?\r\n" + 
		"  left outer join PLPCBM6 PLPCBM6\r\n" + 
		"    on PLPCBM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"  left outer join PLPCBM6DELDAYS PLPCBM6DAYS\r\n" + 
		"    on PLPCBM6DAYS.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
		"       PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"   and PLPCBM6DAYS.DELIVERIESPERWEEK = ?, CONTRACTATTRIBUTE CA\r\n" + 
		" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + 
		"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
		"   and PLPC.DATEINACTIVE >= ?\r\n" + 
		"   and CC.CONTRACT_ID = ?\r\n" + 
		"   and CPB.BILLINGMETHOD = ?\r\n" + 
		"   and CA.GROUPNUMBER = ?\r\n" + 
		" group by CC.CUSTOMER_LINK_ID"
		;
		
	}
	
	
	/**
	 * Returns one DTO per customer who has a billing-method-6 product still active on the
	 * contract. Customers with no such product are left out of the list, not returned as
	 * non-compliant.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingMethod6Compliancy(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try{
			String sqlStatement = getCustomerCompliancyStringForBM6();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the placeholders: deliveries per week for the contract-side join
			// and the list-side join, today for DATEINACTIVE, the contract, billing method 6, and
			// attribute group 21.
			stmt.setInt(index++,1);
			stmt.setInt(index++,1);
			stmt.setDate(index++,Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 21);
			rs = stmt.executeQuery();
			while(rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				index = 1;
				dto.setID(rs.getLong(index++));
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				int sumOfFieldsForDelDayOneCompliancy = rs.getInt(index++);
				int allDayDaysPerWeekCompliancy = rs.getInt(index);
				// A customer counts as in the BM6 group only when both counts are 0. A NULL
				// maximum, for example when the group has no delivery-day attribute, reads as 0
				// through getInt.
				dto.setBillingMethod6Group(sumOfFieldsForDelDayOneCompliancy == 0 && allDayDaysPerWeekCompliancy == 0);
				list.add(dto);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Filters the caller's list in place down to the customers that have an active
	 * billing-method-6 product list on a contract that is still running. The same list object is
	 * returned, so it must be mutable.
	 */
	public List<Long> getOnlyBM6Customers(List<Long> customerIDs, long contractID) throws ServerArchipelException {
		// For a null or empty input a new empty list is returned and the database is not queried.
		if(customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<Long>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Collected in a set so the list written back holds each customer once; its order then
		// follows the HashSet, not the input.
		Set<Long> customerIDset = new HashSet<Long>();
		try{
			// Only the five placeholders shown are bound. The customer-ID condition from
			// prepareConditionsForSqlInSplitted is appended as SQL text. The three date checks use
			// strict greater-than, so anything ending today is excluded.
			String sqlStatement = 
					"select distinct PLPC.CUSTOMER_ID\r\n" + 
					"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					"  join CONTRACTPRODUCTPLPC CPLPC\r\n" + 
					"    on CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"  join CONTRACTCUSTOMER CC\r\n" + 
					"    on CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + 
					"  join CONTRACT C\r\n" + 
					"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" + 
					" where CC.CONTRACT_ID = ?\r\n" + 
					"   and PLPC.BILLINGMETHOD = ?\r\n" + 
					"   and PLPC.DATEINACTIVE > ?\r\n" + 
					"   and CC.ENDDATE > ?\r\n" + 
					"   and C.ENDDATE > ?\r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIDs, customerIDs.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1; 
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 6);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while(rs.next()) {
				customerIDset.add(rs.getLong(1));
			} 
			// The caller's list is replaced only after every row has been read. If the query
			// throws and the handler returns, the list keeps its original content.
			customerIDs.clear();
			customerIDs.addAll(customerIDset);
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return customerIDs;
	}

	/**
	 * Returns one DTO per contract product in the customer's product lists. Each holds product,
	 * size and finishing-method codes and descriptions, list and contract-product dates, and one
	 * attribute entry for each compared field.
	 */
	public List<DTOProductCompliancyStatus> getProductBM6CompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try{
			// The first part ends its select list with a trailing comma, and the attribute columns
			// plus the FROM, WHERE and GROUP BY complete it. Placeholders therefore come in text
			// order: three language IDs first, then the attribute-query ones.
			String sqlStatement = getProductContractProductAndPlpcQuery() + getBM6ProductsCompliancyQuerry();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The session's current language is used for all three description subqueries
			// (product, size, finishing method).
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++,languageID);
			stmt.setLong(index++,languageID);
			stmt.setLong(index++,languageID);
			// Deliveries per week for both delivery-day joins, then today, attribute group 21,
			// contract and customer. In this query the group comes before the contract, unlike the
			// per-customer query.
			stmt.setInt(index++,1);
			stmt.setInt(index++,1);
			stmt.setDate(index++,Date.valueOf(LocalDate.now()));
			stmt.setInt(index++,21);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				// Reads the 19 fixed columns in select order; afterwards index is 20, the first
				// attribute column.
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				// Holds the descriptions of non-compliant attributes, each with a leading comma,
				// for example ",Multiplier,Percentage".
				StringBuilder nonCompliantAttributes = new StringBuilder("");
				processBM6ProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes);
				// Drops the leading comma, so ",Multiplier,Percentage" becomes
				// "Multiplier,Percentage"; an empty builder stays "".
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				// A product is compliant exactly when no attribute description was collected.
				dto.setCompliant(dto.getNonCompliantAttributes().isEmpty());
				list.add(dto);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Walks every column from index to the last one, so any attribute column added to the query is
	 * picked up without changing this code. The column name selects the label from
	 * IContractBM6GroupFields.
	 */
	private void processBM6ProductAttributesCompliancyStatus(ResultSet rs, int index, DTOProductCompliancyStatus dto,
			StringBuilder nonCompliantAttributes) throws SQLException {
		while(index <= rs.getMetaData().getColumnCount()) {
			String attributeValues = rs.getString(index);
			String attributeName = rs.getMetaData().getColumnName(index);
			String attributeDescription = "";
			attributeDescription = IContractBM6GroupFields.getFieldLabel(attributeName);
			// A NULL value means the group has no attribute with that name (Oracle treats DECODE's
			// '' default as NULL), so that column adds no attribute entry.
			if(attributeValues != null && !"".equals(attributeValues)) {
				computeCompliancyFromResultSet(dto, nonCompliantAttributes, attributeValues, attributeName,
						attributeDescription);
			}
			index++;
		}
	}

	/**
	 * Splits the "listValue/contractValue" text that the query produces and records both halves on
	 * a new attribute entry of the DTO.
	 */
	private void computeCompliancyFromResultSet(DTOProductCompliancyStatus dto, StringBuilder nonCompliantAttributes,
			String attributeValues, String attributeName, String attributeDescription) {
		String[] values = attributeValues.split("/");
		// Guards the empty split: splitting "/" alone gives no parts, so both values become "".
		String plpcValue = values.length == 0 ? "" : values[0];
		String contractValue = values.length <= 1 ? "" : values[1];
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
		attributeCompliancyStatus.setAttribute(attributeName);
		attributeCompliancyStatus.setAttributeDescription(attributeDescription);
		// For the delivery-days table the query sends "count/0": the count of delivery-day rows
		// whose multiplier or load percentage differs from the list. Since the contract half is
		// always "0", compliance rests on the count alone, and a non-zero count is reported here
		// because the later check skips a contract value of "0".
		if("DELDAYSPERWEEKBM6TABLE".equalsIgnoreCase(attributeName)) {
			if("0".equals(plpcValue)) {
				attributeCompliancyStatus.setContractValue("COMPLIANT");
				attributeCompliancyStatus.setPlpcValue("COMPLIANT");
			}else {
				attributeCompliancyStatus.setPlpcValue("NOT COMPLIANT");				
				nonCompliantAttributes.append("," + attributeDescription);
			}
		}else {
			attributeCompliancyStatus.setPlpcValue(plpcValue);
			attributeCompliancyStatus.setContractValue(contractValue);
		}
		
		dto.getAttributes().add(attributeCompliancyStatus);
		// A contract value of "0" (no contract-specific value, or one of 0) is never reported; any
		// other value is non-compliant when its text differs from the list value. For example,
		// "1.5/2" is reported and "1.5/0" is not. Both halves are rendered to text by the database
		// in the same way.
		if(!("0".equals(contractValue)) && !(plpcValue.equals(contractValue))) {
			nonCompliantAttributes.append("," + attributeDescription);
		}
	}
	
	/**
	 * Supplies the attribute columns and the rest of the product query. Each column is max over
	 * the group's attribute rows of a DECODE that yields "list/contract" text only for its own
	 * attribute name, so one row per product carries all four pairs. The billing multiplier
	 * compares only the delivery-day rows at the bound deliveries per week. The delivery-day
	 * column instead counts mismatches across every matching deliveries-per-week pair. The GROUP
	 * BY lists every plain column of the prefix so the scalar description lookups stay valid.
	 */
	private String getBM6ProductsCompliancyQuerry() {
		return 
		"max(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'txtSpecificOneTimeOrderingMultiplier',\r\n" + 
		"                  NVL(PLPCBM6.ONEOFFPRICEMULTIPLIER, 0) || '/' ||\r\n" + 
		"                  NVL(CPBM6.ONEOFFPRICEMULTIPLIER, 0), '')) ONETIMEORDERINGMULTIPLIER,\r\n" + 
		"       max(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'txtSpecificInventoryMaintenancePercentage',\r\n" + 
		"                  NVL(PLPCBM6.INVENTORYMAINTPERC, 0) || '/' ||\r\n" + 
		"                  NVL(CPBM6.INVENTORYMAINTPERC, 0), '')) INVENTORYMAINTENANCEPERCENTAGE,\r\n" + 
		"       max(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'txtSpecificBillingMultiplier',\r\n" + 
		"                  NVL(PLPCBM6DAYS.CIRCINVENTORYMULTIPLIER, 0) || '/' ||\r\n" + 
		"                  NVL(CPDELDAYS.CIRCINVENTORYMULTIPLIER, 0), '')) BILLINGMULTIPLIER,\r\n" + 
		"\t\t\t\tmax(DECODE(CA.INTERNALNAME,\r\n" + 
		"                  'delDaysPerWeekBM6Table',\r\n" + 
		"                  (select count(*) from (select 1\r\n" + 
		"                             from CONTRACTPRODUCTBM6DELDAYS CD\r\n" + 
		"                             join CONTRACTPRODUCTPLPC CPLPC\r\n" + 
		"                               on CD.CONTRACTPRODUCT_ID =\r\n" + 
		"                                  CPLPC.CONTRACTPRODUCT_ID\r\n" + 
		"                             join PLPCBM6DELDAYS PD\r\n" + 
		"                               on CPLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
		"                                  PD.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"                            where CD.DELIVERIESPERWEEK = PD.DELIVERIESPERWEEK\r\n" + 
		"                              and CD.CONTRACTPRODUCT_ID =\r\n" + 
		"                                  CP.CONTRACTPRODUCT_ID\r\n" + 
		"                              and CPLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
		"                                  PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
		"                              and (NVL(CD.CIRCINVENTORYMULTIPLIER, 0) <>\r\n" + 
		"                                  NVL(PD.CIRCINVENTORYMULTIPLIER, 0) or\r\n" + 
		"                                  NVL(CD.LOADPERCENTPERDAY, 0) <> NVL(PD.LOADPERCENTPERDAY, 0)))) " +
		"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t|| '/' || 0, '')) DELDAYSPERWEEKBM6TABLE" + 
		 "  from CONTRACTCUSTOMER CC\r\n" + 
			"  join CONTRACTPRODUCT CP\r\n" + 
			"    on CC.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
			"  join CONTRACTPRODUCTPLPC CPLPC\r\n" + 
			"    on CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
			"  join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
			"    on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"  join CONTRACTPRODUCTBILLING CPB\r\n" + 
			"    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\r\n" + 
			"  left outer join CONTRACTPRODUCTBM6 CPBM6\r\n" + 
			"    on CP.CONTRACTPRODUCT_ID = CPBM6.CONTRACTPRODUCT_ID\r\n" + 
			"  left outer join CONTRACTPRODUCTBM6DELDAYS CPDELDAYS\r\n" + 
			"    on CPDELDAYS.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
			"   and CPDELDAYS.DELIVERIESPERWEEK = ?\r\n" + 
			"  left outer join PLPCBM6 PLPCBM6\r\n" + 
			"    on PLPCBM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"  left outer join PLPCBM6DELDAYS PLPCBM6DAYS\r\n" + 
			"    on PLPCBM6DAYS.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and PLPCBM6DAYS.DELIVERIESPERWEEK = ?, CONTRACTATTRIBUTE CA\r\n" + 
			" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + 
			"   and CP.CONTRACT_ID = CC.CONTRACT_ID\r\n" + 
			"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + 
			"   and PLPC.DATEINACTIVE >= ?\r\n" + 
			"   and CA.GROUPNUMBER = ?\r\n" + 
			"   and CC.CONTRACT_ID = ?\r\n" + 
			"   and CC.CUSTOMER_LINK_ID = ?\r\n" + 
			" group by CP.CONTRACTPRODUCT_ID,\r\n" + 
			"          CP.PRODUCT_ID,\r\n" + 
			"          CP.SIZEDEFINITION_ID,\r\n" + 
			"          CP.FINISHINGMETHOD_ID,\r\n" + 
			"          PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
			"          PLPC.DATEACTIVE,\r\n" + 
			"          PLPC.DATEINACTIVE,\r\n" + 
			"          PLPC.SYSTEMUSER_ID,\r\n" + 
			"          PLPC.TIMESTAMP,\r\n" + 
			"          CP.STARTDATE,\r\n" + 
			"          CP.ENDDATE,\r\n" + 
			"          CP.SYSTEMUSER_ID,\r\n" + 
			"          CP.TIMESTAMP"
			
		;
	}
	
	/**
	 * Select-list prefix of the product query: the contract product's IDs, language-dependent
	 * descriptions through three placeholders, the product-list row's ID, dates, user and
	 * timestamp, and the contract product's dates, user and timestamp. It must be followed by more
	 * columns because it ends with a comma.
	 */
	private static String getProductContractProductAndPlpcQuery() {
		return
		"  select CP.CONTRACTPRODUCT_ID CPID,\n" + 
		"        CP.PRODUCT_ID PRODID,\n" + 
		"        CP.SIZEDEFINITION_ID SZID,\n" + 
		"        CP.FINISHINGMETHOD_ID FMID,\n" + 
		"        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID) PRODCODE,\n" + 
		"        (select PD.DESCRIPTION\n" + 
		"           from PRODUCT_DESC PD\n" + 
		"          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" + 
		"            and PD.LANGUAGE_ID = ?) PRODDESC,\n" + 
		"        (select SD.CODE\n" + 
		"           from SIZEDEFINITION SD\n" + 
		"          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID) SIZECODE,\n" + 
		"        (select SDD.DESCRIPTION\n" + 
		"           from SIZEDEFINITION_DESC SDD\n" + 
		"          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" + 
		"            and SDD.LANGUAGE_ID = ?) SIZEDESC,\n" + 
		"        (select FM.CODE\n" + 
		"           from FINISHINGMETHOD FM\n" + 
		"          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) FMCODE,\n" + 
		"        (select FMD.DESCRIPTION\n" + 
		"           from FINISHINGMETHOD_DESC FMD\n" + 
		"          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" + 
		"            and FMD.LANGUAGE_ID = ?) FMDESC,\n" + 
		"        PLPC.PRODUCTLISTPERCUSTOMER_ID PLPCID,\n" + 
		"        PLPC.DATEACTIVE,\n" + 
		"        PLPC.DATEINACTIVE,\n" + 
		"        PLPC.SYSTEMUSER_ID,\n" + 
		"        PLPC.TIMESTAMP,\n" + 
		"        CP.STARTDATE,\n" + 
		"        CP.ENDDATE,\n" + 
		"        CP.SYSTEMUSER_ID,\n" + 
		"        CP.TIMESTAMP,\n";
	}
}
