/*
 * Reads and writes contract emblem templates (CONTRACTEMBTEMP) and their links to customer emblem
 * templates, and gathers side-by-side customer and contract values for compliancy checks. The
 * constructor gives the PersistenceDelegate base its insert, update, delete, single-row select and
 * lock statements; create and store bind through createOrStore, and loadInfo reads single rows.
 * getCollection runs a filtered select and then fills each object with lines, prices and either
 * minimal or full details. The collectCompliancy methods form a chain: the template maps from
 * collectCompliancyEntityEmblemTemplate feed the price and line collectors, and the line maps feed
 * the line-price and embroidery-color collectors. Every map pairs a customer value with a contract
 * value under a column name.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.IContractFields;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDLabelLayoutPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDContractEmbTemp extends PersistenceDelegate<ContractEmbTemp> {

	/**
	 * Used by createOrStore to turn a compliancy rule into the value stored for the contract.
	 */
	private PDContractComponentGrmSettings pdContractComponentGrmSettings;
	/**
	 * Used by loadContractEmbTempAttributes to read the current preparation charge price for the
	 * contract.
	 */
	private PDContractPrice pdContractPrice;
	/**
	 * Used by loadDetails and loadMinimalDetails to load the template's lines; loadLines fetches
	 * its own instance through Main.getBean instead.
	 */
	private PDContractEmbTempLine pdContractEmbTempLine;
	/**
	 * Used by getCollection and loadDetails to flag whether contract customers exist that are not
	 * yet assigned to this template.
	 */
	private PDContractCustomer pdContractCustomer;
	/**
	 * Used by createOrStore to resolve a compliancy rule for the emblem-template-group field.
	 */
	private PDContractCompliancy pdContractCompliancy;



	/**
	 * The parameter order of each statement set here must match what createOrStore and loadInfo
	 * bind and read, so edit the SQL builders and those methods together.
	 */
	public PDContractEmbTemp(){
		this.CREATE = PDContractEmbTemp.getSQLInsert();

		this.STORE = PDContractEmbTemp.getSQLUpdate();

		this.REMOVE = PDContractEmbTemp.getSQLDelete();

		this.LOAD = PDContractEmbTemp.getSQLSelectOneRecord();
		
		this.LOCK_AND_GET_UPD_INFO = PDContractEmbTemp.getLockAndGetUpdateInfo();
	}

	/**
	 * Get the contractEmbTemps by the filter applied in the criteria 
	 * @param sc SelectionCriteria conditions
	 * @return ArrayList<ContractEmbTemp> Return the collection of contractEmbTemps
	 */
	@Override
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc) throws ServerArchipelException{
		// Default path: no lines, no prices, minimal details.
		return getCollection(sc, false, false, true);
	}

	/**
	 * Get the contractEmbTemps by the filter applied in the criteria, optionally loading lines, prices and details
	 * @param sc selectionCriteria
	 * @param loadLines loadLines
	 * @param loadPrices loadPrices
	 * @param loadMinimalInfo loadMinimalInfo
	 * @return ArrayList<{@link ContractEmbTemp}>
	 * @throws ServerArchipelException ServerArchipelException
	 */
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc, boolean loadLines, boolean loadPrices, boolean loadMinimalInfo)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;
		try {
			// The base query ends in "where 0 = 0", so each optional condition below can be
			// appended with a leading "and" without checking whether one came before it.
			String sqlStatement = PDContractEmbTemp.getSQLSelectAll();
			long contractCustomerID = -1;
			// The brand filter is taken out of the criteria before getSQLWhere runs, so the
			// generic builder never sees it; only a positive customer ID adds the EXISTS clause.
			SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("FILTERFORCONTRACTCUSTOMERBRAND");
			if (co != null && co.getValue() != null) {
				contractCustomerID = (long) co.getValue();
				if (contractCustomerID > 0) {
					sqlStatement += " and exists\n" + 
							"        (select 1\n" + 
							"           from CONTRACTEMBTEMPBRAND CETB\n" + 
							"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + 
							"             on CETB.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + 
							"          where CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" + 
							"            and CCBRAND.CONTRACTCUSTOMER_ID = ?)";
				}
			}
			// getSQLWhere maps criteria properties to columns through getDBColumnByProperty, which
			// knows only "active" and "CONTRACT".
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in text order: the brand filter's customer ID comes first
			// when present, so the criteria values start at 2 in that case and at 1 otherwise.
			int index = 1;
			if (contractCustomerID > 0) {
				stmt.setLong(index++, contractCustomerID);
			}
			if (sqlWhere != null) {
				doBindVariables(index++, stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows with
			// each row added.
			al = new ArrayList<ContractEmbTemp>(rs.getFetchSize());
			
			ContractEmbTemp contractembtemp = null;
			while (rs.next()) {
				// Columns are read in the exact order of getSQLSelectAll, starting at column 1
				// with the template ID.
				index = 1;
				contractembtemp = new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(rs.getLong(index++));
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				// Flags are stored as "Y"/"N"; anything other than "Y", null included, reads as
				// false.
				contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)));
				contractembtemp.setActive("Y".equals(rs.getString(index++)));
				contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)));
				contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)));
				int compliancyRule = rs.getInt(index++);
	            // The 999 sentinel round-trips: createOrStore writes SQL NULL whenever the rule is
	            // 999.
	            if (rs.wasNull()) {
	            	// 999 marks a missing compliancy rule
	            	compliancyRule = 999;
	            }
				contractembtemp.setCompliancyRule(compliancyRule);
		        contractembtemp.setSystemUserID(rs.getLong(index++));
		        contractembtemp.setTimestamp(rs.getTimestamp(index++));	
		      //check if there are CONTRACTCUSTOMERs, which are not assigned to the current CONTRACTEMBLEMTEMPLATE
				contractembtemp.setExistAvailableCustomers(pdContractCustomer.existAvailableContractCustomersForAddingEmblemTemplate(contractembtemp.getContractID(), contractembtemp.getID()));
		        // Lines and prices are loaded per row, so every returned template costs extra
		        // queries on top of the select.
		        if (loadLines) {
		        	loadLines(contractembtemp);
		        }
		        if (loadPrices) {
		        	loadPrices(contractembtemp);
		        }
		        // Either branch loads the lines again and computes totals; loadDetails also sets
		        // the available-customers flag a second time.
		        if(loadMinimalInfo) {
		        	loadMinimalDetails(contractembtemp);
		        }else {
		        	loadDetails(contractembtemp);
		        }
		        
		        al.add(contractembtemp);                
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return al;
	}

	/**
	 * Loads the lines through an instance obtained from Main.getBean rather than the field; the
	 * true argument is the same one loadDetails passes.
	 */
	public void loadLines(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		PDContractEmbTempLine pdContractEmbTempLine = Main.getBean(PDContractEmbTempLine.class);
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
	}

	public void loadPrices(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// The price kind 8 is the same constant actionsAfterCreatePO uses to save these prices, so
		// loading and saving address the same price set.
		contractembtemp.setAllPrices(8, Main.getBean(PricesPDHelper.class).getAllCustomerPrices(8, contractembtemp));
	}

	@Override 
	public void loadInfo(PreparedStatement stmt,ContractEmbTemp contractembtemp) throws SQLException {
		// index is first used for the single ID bind and is 2 when reading starts, so CONTRACT_ID
		// (column 2) is read first and the ID in column 1 is skipped, since the object already
		// holds it.
		int index = 1; ResultSet rs = null; 
		try {
			stmt.setLong(index++, contractembtemp.getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				contractembtemp.setContractID(rs.getLong(index++));
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)));
				contractembtemp.setActive("Y".equals(rs.getString(index++)));
				contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)));
				contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)));
				int compliancyRule = rs.getInt(index++);
	            if (rs.wasNull()) {
	            	compliancyRule = 999;
	            }
				contractembtemp.setCompliancyRule(compliancyRule);
		        contractembtemp.setSystemUserID(rs.getLong(index++));
		        contractembtemp.setTimestamp(rs.getTimestamp(index++));
			}
			else {
				// With no row for the ID, an SQLException with vendor code 1403 is raised, the
				// same code createOrStore uses when an update touches no rows.
				throw new SQLException("","",1403);
			}
		}
		finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// Full details load the lines, refresh the available-customers flag, and then compute the
		// totals, which depend on the lines loaded here.
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
		contractembtemp.setExistAvailableCustomers(pdContractCustomer.existAvailableContractCustomersForAddingEmblemTemplate(contractembtemp.getContractID(), contractembtemp.getID()));
		loadContractEmbTempAttributes(contractembtemp);
	}

	/**
	 * Fills the money totals from lines already on the object, so it must run after the lines are
	 * loaded.
	 */
	private void loadContractEmbTempAttributes(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		if (contractembtemp.getAllEmblems() != null) {
			// Only active lines with a price count, each adding price times quantity per garment;
			// for example active lines at 2.5 × 4 and 1.0 × 3 plus an inactive one give 10 + 3 =
			// 13.
			double amount = contractembtemp.getAllEmblems().stream()
					.filter(line -> line.getPrice() != null && line.isActive())
					.mapToDouble(line -> line.getPrice().getPrice() * line.getQtyPerGarment()).sum();
			contractembtemp.setTotalAmountEmblems(amount);
		}
		// A positive result is treated as a name label layout ID; zero or a negative value leaves
		// the name label total at 0.
		long nameLabelID = pdContractComponentGrmSettings.existsNameLabelLayout(contractembtemp.getContractID());
		// The preparation charge is looked up as of today's date for the contract with the fixed
		// arguments 0 and 6.
		contractembtemp.setPrepChargePrice(pdContractPrice.getActualPrice(contractembtemp.getContractID(), Date.valueOf(LocalDate.now()), 0, 6));

		// The code label total is never changed below and is always stored as 0.
		double totalAmountCodeLabels = 0;
		double totalAmountNameLabels = 0;
		
		PDLabelLayoutPrice pdLabelLayoutPrice = Main.getBean(PDLabelLayoutPrice.class);
		IPOPrice labelPrice = null;
		if (nameLabelID > 0) {
			// A missing current price for the layout keeps the name label total at 0.
			labelPrice = pdLabelLayoutPrice.getActualPrice(nameLabelID, Date.valueOf(LocalDate.now()));
			if (labelPrice != null) {
				totalAmountNameLabels = labelPrice.getPrice();
			}
		}
		contractembtemp.setTotalAmountCodeLabels(totalAmountCodeLabels);
		contractembtemp.setTotalAmountNameLabels(totalAmountNameLabels);
	}	
	
	/**
	 * Like loadDetails but with the lighter line load and without refreshing the
	 * available-customers flag.
	 */
	public void loadMinimalDetails(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAllMinimalInfo(contractembtemp.getID()));
		loadContractEmbTempAttributes(contractembtemp);
	}

	/**
	 * Shared binder for insert and update, which use the same 11 placeholders in different orders:
	 * insert puts the ID first, while update puts it last to match its WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// The new ID is taken before any value is bound and written onto the object, so
				// the caller sees it even if the insert then fails.
				id = this.getTableNextID("CONTRACTEMBTEMP"); 
			} 
			catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			contractembtemp.setID(id);
			stmt.setLong(index++, contractembtemp.getID());
		}
		stmt.setLong(index++, contractembtemp.getContractID());
		stmt.setString(index++, contractembtemp.getCode());
		stmt.setString(index++, contractembtemp.getDescription());
        stmt.setString(index++, contractembtemp.isPrintNameLabel() ? "Y" : "N");
        stmt.setString(index++, contractembtemp.isActive() ? "Y" : "N");
        stmt.setString(index++, contractembtemp.isRentEmblem() ? "Y" : "N");
        stmt.setString(index++, contractembtemp.isEmbroidery() ? "Y" : "N");
        
		// 999 means no rule and is stored as NULL; any other rule is stored as the value the
		// compliancy lookup returns for this contract and the emblem-template-group field, not the
		// rule number itself.
		if (contractembtemp.getCompliancyRule() == 999) {
            stmt.setNull(index++, Types.NUMERIC);
		}
		else {
			stmt.setInt(index++, pdContractCompliancy.getCompliancy(contractembtemp.getContractID(), contractembtemp.getCompliancyRule(), IContractFields.FIELDS.EMBLEM_TEMPLATE_GROUP.getName()));
		}
		stmt.setLong(index++, sysUserID); 
        // The timestamp is always the server's current time; the object's own timestamp is not
        // written.
        stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index++, contractembtemp.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matches no row raises code 1403; an insert relies on the driver raising
		// its own error instead.
		if (!createOperation && rows == 0){  
			throw (new SQLException("", "", 1403));
		}

		// Returns the new ID on create and 0 on store.
		return id;
	}
	

	@Override
	public String getDBColumnByProperty(String property) {
		if("active".equals(property)) {
			return "CET.ACTIVE";
		}
		if("CONTRACT".equals(property)) {
			return "CET.CONTRACT_ID";
		}
		throw new IllegalArgumentException("Wrong column property"+ property);
	}

	@Override 
	public long create(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID) throws SQLException {
		return createOrStore(stmt, contractembtemp, sysUserID, true);
	}

	@Override 
	public void store(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID) throws SQLException {
		createOrStore(stmt, contractembtemp, sysUserID, false);
	}

	/**
	 * The CET alias is needed by the brand EXISTS clause and by getDBColumnByProperty; the column
	 * order is relied on by getCollection.
	 */
	private static String getSQLSelectAll(){
		return " select CET.CONTRACTEMBTEMP_ID," +
		" CET.CONTRACT_ID," +
		" CET.CODE," +
		" CET.DESCRIPTION," +
		" CET.PRINTNAMELABEL," +
		" CET.ACTIVE," +
		" CET.RENTEMBLEM," +
		" CET.EMBROIDERY," +
		" CET.COMPLIANCYRULE," +
		" CET.SYSTEMUSER_ID," +
		" CET.TIMESTAMP " + 
		" from CONTRACTEMBTEMP CET " +
		" where 0 = 0 ";
	}

	/**
	 * Same columns as getSQLSelectAll but unaliased and for a single ID, read back by loadInfo
	 * from column 2 onward.
	 */
	private static String getSQLSelectOneRecord(){
		return " select CONTRACTEMBTEMP_ID," +
		" CONTRACT_ID," +
		" CODE," +
		" DESCRIPTION," +
		" PRINTNAMELABEL," +
		" ACTIVE," +
		" RENTEMBLEM," +
		" EMBROIDERY," +
		" COMPLIANCYRULE," +
		" SYSTEMUSER_ID," +
		" TIMESTAMP " + 
		" from CONTRACTEMBTEMP " +
		" where CONTRACTEMBTEMP_ID = ? ";
	}

	private static String getSQLInsert(){
		// getParams(11) supplies one placeholder for each of the 11 listed columns.
		return " insert into CONTRACTEMBTEMP  (" +
		"CONTRACTEMBTEMP_ID," +
		" CONTRACT_ID," +
		" CODE," +
		" DESCRIPTION," +
		" PRINTNAMELABEL," +
		" ACTIVE," +
		" RENTEMBLEM," +
		" EMBROIDERY," + 
		" COMPLIANCYRULE," + 
		" SYSTEMUSER_ID," +
		" TIMESTAMP" + 
		" )  values ( " + getParams(11) + " )";
	}

	private static String getSQLUpdate(){
		return " update CONTRACTEMBTEMP  set " + 
		" CONTRACT_ID = ?," +
		" CODE = ?," +
		" DESCRIPTION = ?," +
		" PRINTNAMELABEL = ?," +
		" ACTIVE = ?," +
		" RENTEMBLEM = ?," +
		" EMBROIDERY = ?," + 
		" COMPLIANCYRULE = ?," + 
		" SYSTEMUSER_ID = ?," +
		" TIMESTAMP = ? " + 
		" where CONTRACTEMBTEMP_ID = ? ";
	}

	private static String getSQLDelete(){
		return " delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? ";
	}
	
	/**
	 * Locks the row with FOR UPDATE while returning the last user and timestamp that wrote it.
	 */
	private static String getLockAndGetUpdateInfo(){
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? for update ";
	}

	@Override
	protected void actionsAfterCreatePO(ContractEmbTemp obj) throws ServerArchipelException{
		// The cast requires every ContractEmbTemp passed here to be an EmblemTemplate, otherwise
		// it throws ClassCastException.
		EmblemTemplate et = (EmblemTemplate) obj;
		genericStoreAll(et.getID(), et.getAllEmblems(), ContractEmbTempLine.class); 
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(8, obj, et.getAllPrices(),true /* isForContract */);
	}
	
	@Override
	protected void actionsAfterStorePO(ContractEmbTemp obj) throws ServerArchipelException {
		// Store does the same follow-up saves as create.
		actionsAfterCreatePO(obj);
	}
	
	/**
	 * Get ArrayList of active ContractEmbTemp objects linked
	 * to a contract.
	 * @param contractID Contract ID
	 * @return ArrayList<ContractEmbTemp> collection of ContractEmbTemp objects 
	 * @throws ServerArchipelException 
	 */
	public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
		// Returns lightweight objects holding only ID, code and description, with the contract ID
		// copied from the argument instead of being read from the row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;
		try {
			String sqlStatement;
			sqlStatement = "select CET.CONTRACTEMBTEMP_ID, " + 
			"\t\t\t\tCET.CODE, " + 
			"\t\t\t\tCET.DESCRIPTION " + 
			"  from CONTRACTEMBTEMP CET " + 
			" where CET.CONTRACT_ID = ? " + 
			"  and CET.ACTIVE = 'Y'";

			stmt = con.prepareStatement(sqlStatement); 
			stmt.setLong(1, contractID); 
			rs = stmt.executeQuery(); 
			al = new ArrayList<ContractEmbTemp>(rs.getFetchSize());
			ContractEmbTemp contractembtemp = null;
			while (rs.next()) {
				int index = 1;
				contractembtemp = new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(contractID);
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				al.add(contractembtemp);  
			}	
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	public void createContractEmbTempCust(long contractEmbTempID, long emblemTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// link the contract emblem template to the customer emblem template
			sqlStatement = " insert into CONTRACTEMBTEMPCUST  (" +
			"CONTRACTEMBTEMP_ID," +
			" EMBLEMTEMPLATE_ID," +
			" SYSTEMUSER_ID," +
			" TIMESTAMP) " + 
			" values ( " + getParams(4) + " )";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractEmbTempID);
			stmt.setLong(index++, emblemTemplateID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Each map describes one customer emblem template: the EMBLEMTEMPLATE key holds its ID, and
	 * every other key is a column name whose contract value is written onto that template.
	 */
	public boolean updateCompliancyEntityEmblemTemplate(List<Map<String,ContractCompliancyHelper.ContractPair>> etList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int updatedRowCount = 0;
		try {	
			for (Map<String,ContractCompliancyHelper.ContractPair> etMap : etList) {
				// A fresh UPDATE is built per map because each map can carry a different set of
				// columns.
				String sqlUpdateStatement = "update EMBLEMTEMPLATE et set ";
				long etID = (long)etMap.get(ContractCompliancyHelper.EMBLEMTEMPLATE).getValue();
				List<Object> values = new ArrayList<>();
				// Column names come straight from the map keys and go into the SQL text; only the
				// values are bound.
				for(Map.Entry<String, ContractCompliancyHelper.ContractPair> entry : etMap.entrySet())
				{
				    if (!entry.getKey().equals(ContractCompliancyHelper.EMBLEMTEMPLATE)) {
				    	String column = entry.getKey();
				    	values.add(entry.getValue().getContractValue());
					    sqlUpdateStatement += column + " = ?, ";
				    }
				}
				// The helper is applied to the text that ends with the last column's separator
				// before the WHERE clause is added.
				sqlUpdateStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlUpdateStatement);
				sqlUpdateStatement += " where et.EMBLEMTEMPLATE_ID = ? ";
				stmt = con.prepareStatement(sqlUpdateStatement); 
				int index = 1;
				// contract values are bound with their own type, nulls as SQL NULL
				for (Object value : values) {
					if (value == null) {
						stmt.setNull(index++, Types.VARCHAR);
					} else {
						stmt.setObject(index++, value);
					}
				}
				// The template ID takes the placeholder after the last column value; for two
				// columns it is bound at index 3.
				stmt.setLong(index, etID); 
				// The count is overwritten by each update, so the result reflects only the last
				// map: updates of 1, 1 and 0 rows give false, and an empty list gives false.
				updatedRowCount = stmt.executeUpdate();
				// Each statement is closed inside the loop before the next one is prepared; the
				// finally closes only whatever the last iteration left.
				DbUtils.close(stmt);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return updatedRowCount > 0 ;
	}
	
	public Map<Long, List<Map<String,ContractCompliancyHelper.ContractPair>>> collectCompliancyEntityEmblemTemplate(long contractID, List<Long> customerIds) throws ServerArchipelException {
		// An empty or missing customer list returns an empty map without touching the database.
		if (ABSCollectionsUtils.isEmpty(customerIds)) {
			return new HashMap<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Map<Long, List<Map<String,ContractCompliancyHelper.ContractPair>>> result = new HashMap<>();
		List<String> etColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.EMBLEMTEMPLATE);
		try {
			sqlStatement = "select et.CUSTOMER_ID, et.EMBLEMTEMPLATE_ID, cet.CONTRACTEMBTEMP_ID, ";
			// Each symmetric column is selected twice: from the customer template under its own
			// name and from the contract template under its contract alias, so both can be read by
			// name.
			for (String columnName : etColumnList) {
				sqlStatement += "    et." + columnName + ", "
						+ "                cet." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
			}
			sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
			sqlStatement += " from EMBLEMTEMPLATE et "
					+ "              join CONTRACTEMBTEMPCUST cetc on cetc.EMBLEMTEMPLATE_ID = et.EMBLEMTEMPLATE_ID "
					+ "              join CONTRACTEMBTEMP cet on cet.CONTRACTEMBTEMP_ID = cetc.CONTRACTEMBTEMP_ID "
					+ "            where cet.CONTRACT_ID = ? and " + prepareConditionsForSqlInSplitted("et.CUSTOMER_ID", customerIds.size());
			stmt = con.prepareStatement(sqlStatement); 
			int index = 1;
			stmt.setLong(index++, contractID); 
			for (Long id : customerIds) {
				stmt.setLong(index++, id);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				long customerId = rs.getLong(1);
				// Rows are grouped by customer ID; a customer with several linked templates gets
				// one map per template in its list.
				List<Map<String,ContractCompliancyHelper.ContractPair>> etList = result.computeIfAbsent(customerId, c -> new ArrayList<>());
				Map<String,ContractCompliancyHelper.ContractPair> etMap = new HashMap<String,ContractCompliancyHelper.ContractPair>();
				// The EMBLEMTEMPLATE entry pairs the customer template ID with the linked contract
				// template ID; the price and line collectors read their IDs from it.
				etMap.put(ContractCompliancyHelper.EMBLEMTEMPLATE, new ContractCompliancyHelper.ContractPair<Long, Long>(rs.getLong(2), rs.getLong(3)));
				for (String columnName : etColumnList) {
					// Each value is passed through the helper's per-column cast before being
					// paired.
					Object columnValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(columnName));
					Object columnContractValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
					etMap.put(columnName, new ContractCompliancyHelper.ContractPair(columnValue,columnContractValue));
				}
				etList.add(etMap);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * For each template map, the price columns are read as lists from the customer price table and
	 * from the contract price table, both sorted by start date, and each column becomes a pair of
	 * these lists.
	 */
	public List<Map<String,ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplatePrice(List<Map<String,ContractCompliancyHelper.ContractPair>> etList) throws ServerArchipelException {
		List<Map<String,ContractCompliancyHelper.ContractPair>> etpList = new ArrayList<>();
		List<String> etpColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.EMBLEMTEMPLATEPRICE);
		for (Map<String,ContractCompliancyHelper.ContractPair> et : etList) {
			Map<String,ContractCompliancyHelper.ContractPair> etpMap = new HashMap<String,ContractCompliancyHelper.ContractPair>();
			// The parent link is added before the price columns, so a price column with the same
			// key as that link would overwrite it.
			ContractCompliancyHelper.linkToParentEntity(ContractCompliancyHelper.ComponentGroup.ET, etpMap, et);
			long etID = (long) et.get(ContractCompliancyHelper.EMBLEMTEMPLATE).getValue();
			long etContractID = (long) et.get(ContractCompliancyHelper.EMBLEMTEMPLATE).getContractValue();
			Map<String, List> columnMap = mapColumnToValueList(etpColumnList, "from EMBLEMTEMPLATEPRICE etp where etp.EMBLEMTEMPLATE_ID = ? order by etp.STARTDATE", etID);
			Map<String, List> columnMapContract = mapColumnToValueList(etpColumnList, "from CONTRACTEMBTEMPPRICE cetp where cetp.CONTRACTEMBTEMP_ID = ? order by cetp.STARTDATE", etContractID);
			for (String columnName : etpColumnList) {
				etpMap.put(columnName, new ContractCompliancyHelper.ContractPair<List,List>(columnMap.get(columnName),columnMapContract.get(columnName)));
			}
			etpList.add(etpMap);
		}
		return etpList;
	}
	
	/**
	 * Compares the lines of each customer template with the lines of its contract template as
	 * three UNIONed parts: linked pairs, active customer lines with no contract link, and contract
	 * lines with no link to this customer template.
	 */
	public List<Map<String,ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplateLine(List<Map<String,ContractCompliancyHelper.ContractPair>> etList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<Map<String,ContractCompliancyHelper.ContractPair>> etlList = new ArrayList<>();
		List<String> etlColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.EMBLEMTEMPLATELINE);
		// Result columns are labelled by this first branch, so rs.getObject by column name and
		// contract alias works for rows from all three branches.
		sqlStatement = "select etl.EMBLEMTEMPLATELINE_ID, cetl.CONTRACTEMBTEMPLINE_ID, ";
		for (String columnName : etlColumnList) {
			sqlStatement += "    etl." + columnName + ","
					+ "                  cetl." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
		sqlStatement += " from CONTRACTEMBTEMPLINECUST cetlc "
						+ "             join EMBLEMTEMPLATELINE etl on etl.EMBLEMTEMPLATELINE_ID = cetlc.EMBLEMTEMPLATELINE_ID "
						+ "             join CONTRACTEMBTEMPLINE cetl on cetl.CONTRACTEMBTEMPLINE_ID = cetlc.CONTRACTEMBTEMPLINE_ID "
						+ "            where etl.EMBLEMTEMPLATE_ID = ? "
						+ "              and cetl.CONTRACTEMBTEMP_ID = ? ";
		// Customer-only lines carry -1 as the contract line ID and NULL for every contract value.
		String sqlStatementEtlNotCetl = "select etl.EMBLEMTEMPLATELINE_ID, -1, ";
		for (String columnName : etlColumnList) {
			sqlStatementEtlNotCetl += "           etl." + columnName + ","
										+ "                                 null as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlStatementEtlNotCetl = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatementEtlNotCetl);
		sqlStatementEtlNotCetl += "       from EMBLEMTEMPLATELINE etl "
								+ "                             where etl.EMBLEMTEMPLATE_ID = ? "
								+ "                               and etl.ACTIVE = 'Y' "
								+ "                               and not exists (select 1 "
								+ "                                                 from CONTRACTEMBTEMPLINE cetl "
								+ "                                                 join CONTRACTEMBTEMPLINECUST cetlc on cetlc.CONTRACTEMBTEMPLINE_ID = cetl.CONTRACTEMBTEMPLINE_ID "
								+ "                                                where cetlc.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID "
								+ "                                                  and cetl.CONTRACTEMBTEMP_ID = ?)";
		sqlStatement += " union " + sqlStatementEtlNotCetl;
		// Contract-only lines carry -1 as the customer line ID and NULL for every customer value.
		String sqlStatementCetlNotEtl = "select -1, cetl.CONTRACTEMBTEMPLINE_ID, ";
		for (String columnName : etlColumnList) {
			sqlStatementCetlNotEtl += "           null, "
					                  + "                                  cetl." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlStatementCetlNotEtl = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatementCetlNotEtl);
		sqlStatementCetlNotEtl += "        from CONTRACTEMBTEMPLINE cetl "
				                  + "                              where cetl.CONTRACTEMBTEMP_ID = ? "
				                  + "                                and not exists (select 1 "
				                  + "                                                  from EMBLEMTEMPLATELINE etl "
				                  + "                                                  join CONTRACTEMBTEMPLINECUST cetlc on cetlc.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID "
				                  + "                                                 where cetlc.CONTRACTEMBTEMPLINE_ID = cetl.CONTRACTEMBTEMPLINE_ID "
				                  + "                                                   and etl.EMBLEMTEMPLATE_ID = ?)";
		sqlStatement += " union " +  sqlStatementCetlNotEtl;
		// Sorting by the contract line ID groups matched and contract-only rows by contract line.
		sqlStatement = sqlStatement + " order by 2 ";
		// The statement text is built once, but it is prepared and run once per template.
		for (Map<String,ContractCompliancyHelper.ContractPair> et : etList) {
			long etID = (long) et.get(ContractCompliancyHelper.EMBLEMTEMPLATE).getValue();
			long etContractID = (long) et.get(ContractCompliancyHelper.EMBLEMTEMPLATE).getContractValue();
			try {
				stmt = con.prepareStatement(sqlStatement); 
				// The six placeholders follow the three branches in order: (etID, contract ID),
				// (etID, contract ID), then (contract ID, etID), because the third branch names
				// the contract template first.
				stmt.setLong(1, etID);
				stmt.setLong(2, etContractID);
				stmt.setLong(3, etID);
				stmt.setLong(4, etContractID);
				stmt.setLong(5, etContractID);
				stmt.setLong(6, etID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map<String,ContractCompliancyHelper.ContractPair> etlMap = new HashMap<String,ContractCompliancyHelper.ContractPair>();
					// The EMBLEMTEMPLATELINE entry pairs the customer line ID with the contract
					// line ID, either of which may be -1; the line-price and color collectors read
					// their IDs from it.
					etlMap.put(ContractCompliancyHelper.EMBLEMTEMPLATELINE, new ContractCompliancyHelper.ContractPair<Long, Long>(rs.getLong(1), rs.getLong(2)));
					ContractCompliancyHelper.linkToParentEntity(ContractCompliancyHelper.ComponentGroup.ET, etlMap, et);
					for (String columnName : etlColumnList) {
						Object columnValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(columnName));
						Object columnContractValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
						etlMap.put(columnName, new ContractCompliancyHelper.ContractPair(columnValue,columnContractValue));
					}
					etlList.add(etlMap);
				}
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return etlList;
	}
	
	/**
	 * Per line map, loads price columns from the customer and contract line price tables, each
	 * sorted by start date, as paired lists; a side marked -1 by the line query is still queried
	 * with -1.
	 */
	public List<Map<String,ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplateLinePrice(List<Map<String,ContractCompliancyHelper.ContractPair>> etlList) throws ServerArchipelException {
		List<Map<String,ContractCompliancyHelper.ContractPair>> etlecList = new ArrayList<>();
		List<String> etlecColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.EMBLEMTEMPLATELINEPRICE);
		for (Map<String,ContractCompliancyHelper.ContractPair> etl : etlList) {
			Map<String,ContractCompliancyHelper.ContractPair> etlecMap = new HashMap<String,ContractCompliancyHelper.ContractPair>();
			ContractCompliancyHelper.linkToParentEntityLine(ContractCompliancyHelper.ComponentGroup.ET, etlecMap, etl);
			long etlID = (long) etl.get(ContractCompliancyHelper.EMBLEMTEMPLATELINE).getValue();
			long etlContractID = (long) etl.get(ContractCompliancyHelper.EMBLEMTEMPLATELINE).getContractValue();
			Map<String, List> columnMap = mapColumnToValueList(etlecColumnList, "from EMBLEMTEMPLATELINEPRICE etlp where etlp.EMBLEMTEMPLATELINE_ID = ? order by etlp.STARTDATE", etlID);
			Map<String, List> columnMapContract = mapColumnToValueList(etlecColumnList, "from CONTRACTEMBTEMPLINEPRICE cetlp where cetlp.CONTRACTEMBTEMPLINE_ID = ? order by cetlp.STARTDATE", etlContractID);
			for (String columnName : etlecColumnList) {
				etlecMap.put(columnName, new ContractCompliancyHelper.ContractPair<List,List>(columnMap.get(columnName),columnMapContract.get(columnName)));
			}
			etlecList.add(etlecMap);
		}
		return etlecList;
	}
	
	/**
	 * Same pattern as the line prices, but for embroidery colors sorted by sequence number, so the
	 * two lists are paired in sequence order.
	 */
	public List<Map<String,ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmbroideryColor(List<Map<String,ContractCompliancyHelper.ContractPair>> etlList) throws ServerArchipelException {
		List<Map<String,ContractCompliancyHelper.ContractPair>> etlecList = new ArrayList<>();
		List<String> etlecColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.EMBROIDERYCOLOR);
		for (Map<String,ContractCompliancyHelper.ContractPair> etl : etlList) {
			Map<String,ContractCompliancyHelper.ContractPair> etlecMap = new HashMap<String,ContractCompliancyHelper.ContractPair>();
			ContractCompliancyHelper.linkToParentEntityLine(ContractCompliancyHelper.ComponentGroup.ET, etlecMap, etl);
			long etlID = (long) etl.get(ContractCompliancyHelper.EMBLEMTEMPLATELINE).getValue();
			long etlContractID = (long) etl.get(ContractCompliancyHelper.EMBLEMTEMPLATELINE).getContractValue();
			Map<String, List> columnMap = mapColumnToValueList(etlecColumnList, "from EMBROIDERYCOLOR etlec where etlec.EMBLEMTEMPLATELINE_ID = ? order by etlec.SEQUENCENUMBER", etlID);
			Map<String, List> columnMapContract = mapColumnToValueList(etlecColumnList, "from CONTRACTEMBROIDERYCOLOR cetlec where cetlec.CONTRACTEMBTEMPLINE_ID = ? order by cetlec.SEQUENCENUMBER", etlContractID);
			for (String columnName : etlecColumnList) {
				etlecMap.put(columnName, new ContractCompliancyHelper.ContractPair<List,List>(columnMap.get(columnName),columnMapContract.get(columnName)));
			}
			etlecList.add(etlecMap);
		}
		return etlecList;
	}
	
	/**
	 * Deletes only link rows whose contract side belongs to the contract and whose customer side
	 * belongs to the customer; the templates and lines on both sides are left in place.
	 */
	public void removeContractCustomerEmblemTemplates(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Line links are deleted before template links, in this order, within the same
			// connection.
			String removeLinesStatement = "delete from CONTRACTEMBTEMPLINECUST "
			                     + "   where CONTRACTEMBTEMPLINE_ID in "
			                     + "         (select CETL.CONTRACTEMBTEMPLINE_ID from CONTRACTEMBTEMPLINE CETL join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = CETL.CONTRACTEMBTEMP_ID where CET.CONTRACT_ID = ?) "
			                     + "     and EMBLEMTEMPLATELINE_ID in "
			                     + "         (select ETL.EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE ETL join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID where ET.CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(removeLinesStatement); 
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			String removeStatement = "delete from CONTRACTEMBTEMPCUST "
							   + "   where CONTRACTEMBTEMP_ID in "
							   + "         (select CONTRACTEMBTEMP_ID from CONTRACTEMBTEMP where CONTRACT_ID = ?) "
							   + "     and EMBLEMTEMPLATE_ID in "
							   + "         (select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ?)"; 
			stmt = con.prepareStatement(removeStatement); 
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * True when any work order line emblem uses a customer template line that is linked to a line
     * of the given contract template.
     */
    public boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException{
        Connection con = Transaction.getConnection();        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement = "select 1 " + 
                                  "  from WORKORDERLINEEMBLEM WOLE " + 
                                  "  join EMBLEMTEMPLATELINE ETL on ETL.EMBLEMTEMPLATELINE_ID = WOLE.EMBLEMTEMPLATELINE_ID " + 
                                  "  join CONTRACTEMBTEMPLINECUST CETLC on CETLC.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID " + 
                                  "  join CONTRACTEMBTEMPLINE CETL on CETL.CONTRACTEMBTEMPLINE_ID = CETLC.CONTRACTEMBTEMPLINE_ID " + 
                                  " where CETL.CONTRACTEMBTEMP_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Only whether a row exists matters; the selected value is ignored.
            return rs.next();
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return false;
    }
}
