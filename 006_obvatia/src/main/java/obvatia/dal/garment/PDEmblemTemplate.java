/*
 * Stores and reads emblem templates in the EMBLEMTEMPLATE table through the PersistenceDelegate
 * hooks, binding and reading columns in one fixed order shared by the CREATE, STORE and LOAD
 * statements and the row mapping. Collection queries are built at run time: they join the contract
 * tables only when the contract-management module is active, and they join EMBLEMTEMPLATEFUNCTION
 * only when filtering by wearer function. Detail loading adds the template lines, the emblem
 * total, the prep charge and the label prices. Writes run through createOrStore, and then the
 * after-hooks save the functions, lines and prices. Removal first detaches work order lines. Every
 * query uses the connection from Transaction.getConnection.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateFunction;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.ra.EmblemTemplateDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmblemTemplate extends PersistenceDelegate<EmblemTemplate> {
	
	/**
	 * Used by loadDetails for the customer's current prep charge price.
	 */
	private PDCustomerPrepCharge pdCustomerPrepCharge;
	/**
	 * Gives customer-specific label prices. loadDetails tries these before the general layout
	 * prices.
	 */
	private PDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
	/**
	 * Fallback layout price source for loadDetails when the customer has no price of its own.
	 */
	private PDLabelLayoutPrice pdLabelLayoutPrice;
	/**
	 * Writes the wearer-function links after a template is created.
	 */
	private PDEmblemTemplateFunction pdEmblemTemplateFunction;
	/**
	 * Checked for the CONTRACTMANAGEMENT module, which decides whether contract columns are
	 * queried.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public PDEmblemTemplate(){
		super();
		
		// Eleven placeholders in the order createOrStore binds them on create: the new ID first,
		// then the ten data columns.
		CREATE = "insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CUSTOMER_ID, CODE, DESCRIPTION, PRINTNAMELABEL, SYSTEMUSER_ID, "+
				 "TIMESTAMP, ACTIVE, RENTEMBLEM, EMBROIDERY, FUNCTIONRELATEDTEMPLATE) "+
				 "values (" + getParams(11) + ")";
		
		// The ten data columns come first and the ID is the eleventh parameter, which matches
		// createOrStore binding the ID last when not creating.
		STORE = "update EMBLEMTEMPLATE set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, PRINTNAMELABEL = ?,  "+
				"\tSYSTEMUSER_ID = ?, TIMESTAMP = ?, ACTIVE = ?, RENTEMBLEM = ?, EMBROIDERY = ?, FUNCTIONRELATEDTEMPLATE = ?  where EMBLEMTEMPLATE_ID = ? ";
		
		// Column order must match loadInfo, which starts reading at index 2 because column 1 is
		// the ID it already holds.
		LOAD = "select EMBLEMTEMPLATE_ID, CUSTOMER_ID, CODE, DESCRIPTION, PRINTNAMELABEL, SYSTEMUSER_ID "+
		   	   "\t, TIMESTAMP, ACTIVE, RENTEMBLEM, EMBROIDERY, FUNCTIONRELATEDTEMPLATE from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ? ";
		
		REMOVE = "delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
	}
	
	
	@Override
	protected void actionsAfterCreatePO(EmblemTemplate obj) throws ServerArchipelException {
		
		// Runs after the insert, so obj already has the ID that createOrStore set. Each function
		// is pointed back at the template before being written so that it carries that ID.
		List<EmblemTemplateFunction> wearerFunctionList = obj.getWearerFunctionList();
		
		if(wearerFunctionList != null && !wearerFunctionList.isEmpty()) {
			wearerFunctionList.stream().forEach(wf -> wf.setEmblemTemplate(obj));
			pdEmblemTemplateFunction.createAllEmblemTemplateFunctions(wearerFunctionList);
		}

		// Reuses the store hook so a new template also gets its lines and prices written.
		actionsAfterStorePO(obj);
		
	}


	@Override
	protected void actionsAfterStorePO(EmblemTemplate obj) throws ServerArchipelException {
		EmblemTemplate et = obj;
		// Lines are saved against the template ID, and the customer prices are saved afterwards
		// through PricesPDHelper.
		genericStoreAll(et.getID(), et.getAllEmblems(), EmblemTemplateLine.class);
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(8, obj, et.getAllPrices());
	}


	/**
	 * Same query as getCollection, but without loadDetails, so lines and price totals stay unset
	 * and no extra query runs per row.
	 */
	public ArrayList<EmblemTemplate> getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}
	
	@Override
	public ArrayList<EmblemTemplate> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, true);
	}

	/**
	 * Builds the SELECT from pieces, binds the criteria, and maps each row in column order. When
	 * details is true, each template also gets its own detail queries.
	 */
	private ArrayList<EmblemTemplate> getCollection(SelectionCriteria sc, boolean details) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<EmblemTemplate> al=null;
		
		long wearerFunctionId = -1;
		
		// The wearerfunction condition value is cast to Long, so callers must pass a Long for that
		// field.
		SelectionCriteria.ConditionObject co =  sc.getConditionForField("wearerfunction");
		if(co != null){
			wearerFunctionId = ((Long)co.getValue()).longValue();
		}
		
		// Read once per call. It controls both the extra select columns and the extra read
		// indexes, so the two always agree.
		boolean hasCONTRACTMANAGEMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
		
		try{
				
			String sqlStatement = "SELECT EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CUSTOMER_ID, EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, "
				+ "EMBLEMTEMPLATE.PRINTNAMELABEL, EMBLEMTEMPLATE.SYSTEMUSER_ID, EMBLEMTEMPLATE.TIMESTAMP, "
				+ "EMBLEMTEMPLATE.ACTIVE, EMBLEMTEMPLATE.RENTEMBLEM, EMBLEMTEMPLATE.EMBROIDERY"
				+ " , EMBLEMTEMPLATE.FUNCTIONRELATEDTEMPLATE" + (hasCONTRACTMANAGEMENT ? " ,C.CODE, C.DESCRIPTION, C.CONTRACT_ID, CET.COMPLIANCYRULE \n " : " ") 
				+ "FROM EMBLEMTEMPLATE ";

			if(hasCONTRACTMANAGEMENT) {
				// Left outer joins keep templates that have no contract. Their contract columns
				// come back NULL.
				sqlStatement = sqlStatement + " left outer join CONTRACTEMBTEMPCUST CETC on CETC.EMBLEMTEMPLATE_ID  = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID "
						+ "           left outer join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = CETC.CONTRACTEMBTEMP_ID "
						+ "           left outer join CONTRACT C on C.CONTRACT_ID = CET.CONTRACT_ID ";
			}
			
			// getDBColumnByProperty maps wearerfunction to ETF.WEARERFUNCTION_ID, so the ETF alias
			// must be joined for that condition to resolve.
			if(wearerFunctionId > 0){
				sqlStatement = sqlStatement + " join EMBLEMTEMPLATEFUNCTION ETF\n" + 
						"    on ETF.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID\n";
			}
			
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null){
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);
			}
					
			stmt = con.prepareStatement(sqlStatement);
			
			if(sqlWhere != null){
				// Variables are bound only when a where clause was produced, since only then does
				// the statement contain placeholders.
				doBindVariables(stmt,sc);
			}
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<>(rs.getFetchSize());
			
			while(rs.next()) {
				
				int index = 1;
				
				long id = rs.getLong(index++);

				EmblemTemplate emblemtemplate = new EmblemTemplate(id);
				emblemtemplate.setCustomer(new Customer(rs.getLong(index++)));
				emblemtemplate.setCode(rs.getString(index++));
				emblemtemplate.setDescription(rs.getString(index++));
				// Flags are stored as Y/N. Here an exact "Y" gives true, while EMBROIDERY and
				// FUNCTIONRELATEDTEMPLATE below also accept a lowercase y.
				emblemtemplate.setPrintNameLabel("Y".equals(rs.getString(index++)));
				emblemtemplate.setSystemUserID(rs.getLong(index++));
				emblemtemplate.setTimestamp(rs.getTimestamp(index++));
				emblemtemplate.setActive("Y".equals(rs.getString(index++)));
				emblemtemplate.setRentEmblem("Y".equals(rs.getString(index++)));
				emblemtemplate.setEmbroidery("Y".equalsIgnoreCase(rs.getString(index++)));
				emblemtemplate.setFunctionRelatedTemplate("Y".equalsIgnoreCase(rs.getString(index++)));

				// A NULL contract code means the outer join found no contract, so the remaining
				// contract columns are skipped and the rule falls back to 999. For example, a
				// template with no CONTRACTEMBTEMPCUST row gets code unset and rule 999.
				if(hasCONTRACTMANAGEMENT) {
					String contractCode = rs.getString(index++);
					if(!rs.wasNull()) {
						emblemtemplate.setContractCode(contractCode);
						emblemtemplate.setContractDescription(rs.getString(index++));
						emblemtemplate.setContractID(rs.getLong(index++));
						// Index is not advanced here because this is the last column read.
						int contractCompliancyRule = rs.getInt(index);
						emblemtemplate.setContractCompliancyRule(rs.wasNull() ? 999 : contractCompliancyRule);
					}else {
						emblemtemplate.setContractCompliancyRule(999);
					}
				}

				// Loading details inside the loop issues extra queries for every row, which makes
				// getCollection much heavier than getInfoCollection.
				if(details) {
					loadDetails(emblemtemplate);
				}

				al.add(emblemtemplate);
						
			}
		}		
		catch (SQLException e) {
			// If the handler returns instead of throwing, the method returns whatever list was
			// built, or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplate po) throws Exception {
		EmblemTemplate emblemtemplate = po;
		// A null object is ignored and left unloaded.
		if(emblemtemplate == null){
			return;
		}
		stmt.setLong(1, emblemtemplate.getID());	

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			
			// An empty result is reported as an SQLException with vendor code 1403 instead of
			// leaving the object half filled.
			if(!rs.next()) throw new SQLException("", "", 1403);
			
			int index = 2;
			emblemtemplate.setCustomer(new Customer(rs.getLong(index++)));
			emblemtemplate.setCode(rs.getString(index++));
			emblemtemplate.setDescription(rs.getString(index++));
			emblemtemplate.setPrintNameLabel("Y".equals(rs.getString(index++)));
			emblemtemplate.setSystemUserID(rs.getLong(index++));
			emblemtemplate.setTimestamp(rs.getTimestamp(index++));
			emblemtemplate.setActive("Y".equals(rs.getString(index++)));
			emblemtemplate.setRentEmblem("Y".equals(rs.getString(index++)));
			emblemtemplate.setEmbroidery("Y".equalsIgnoreCase(rs.getString(index++)));
			emblemtemplate.setFunctionRelatedTemplate("Y".equalsIgnoreCase(rs.getString(index)));
			
			// Contract data comes from a second query, unlike getCollection, which joins it in.
			loadContractInfo(emblemtemplate);
			
		}finally{
			DbUtils.close(rs);
		}
	}
	
	
	/**
	 * Sets contract code, description, ID and compliancy rule from the first matching contract
	 * row. With the module inactive or no row found, the object's contract fields are left as they
	 * were.
	 */
	public void loadContractInfo(EmblemTemplate emblemtemplate) throws ServerArchipelException {
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
		
			Connection con = Transaction.getConnection();   
			PreparedStatement stmt = null;   
			ResultSet rs = null;   	
			
			try{   
				String sql = "select C.Code, C.DESCRIPTION, C.CONTRACT_ID, "
						+ "CET.COMPLIANCYRULE "
						+ "      from CONTRACT C, CONTRACTEMBTEMP CET, CONTRACTEMBTEMPCUST CETC"
						+ "      where C.CONTRACT_ID = CET.CONTRACT_ID"
						+ "        and CET.CONTRACTEMBTEMP_ID = CETC.CONTRACTEMBTEMP_ID"
						+ "        and CETC.EMBLEMTEMPLATE_ID = ?";
				
		    	stmt = con.prepareStatement(sql);
		    	stmt.setLong(1, emblemtemplate.getID());
		    	rs = stmt.executeQuery();
		    	
		    	if(rs.next()) {
		    		int index = 1;
		    		emblemtemplate.setContractCode(rs.getString(index++));
		    		emblemtemplate.setContractDescription(rs.getString(index++));
		    		emblemtemplate.setContractID(rs.getLong(index++));
		    		int contractCompliancyRule = rs.getInt(index++);
		    		// A NULL COMPLIANCYRULE must be checked with wasNull, because getInt returns 0
		    		// for NULL.
		    		if(!rs.wasNull()) {
		    			emblemtemplate.setContractCompliancyRule(contractCompliancyRule);
		    		}else {
		    			emblemtemplate.setContractCompliancyRule(999); // means not assigned
		    		}
		    	}
			}catch (SQLException sqe){  
				ExceptionHandlerServer.handle(sqe);
			}finally{   
				DbUtils.close(rs, stmt);   
			}
		}
	}
	

	@Override
	public void loadDetails(EmblemTemplate po) throws ServerArchipelException {   
		EmblemTemplate emblemtemplate = po;
		if(emblemtemplate == null){
			return;
		}
		// The customer is loaded first because the label layout lookups below read its code and
		// name label layouts.
		genericLoadInfo(emblemtemplate.getCustomer());

		emblemtemplate.setAllEmblems(genericLoadAll(emblemtemplate.getID(), EmblemTemplateLine.class));
		
		// Sums price times qtyPerGarment over active lines that have a price. For example, an
		// active line at 2.50 with qty 2 plus an inactive line at 1.00 with qty 3 gives 5.0.
		if(emblemtemplate.getAllEmblems() != null) {
			double amount = 0D;
			for(EmblemTemplateLine line : emblemtemplate.getAllEmblems()) {
				if(line.getPrice() != null && line.isActive()) {
					amount += line.getPrice().getPrice() * line.getQtyPerGarment();
				}
			}
			emblemtemplate.setTotalAmountEmblems(amount);
		}
		
		IPOPrice prepChargePrice = null;
		if(prepChargePrice == null) {
			// The condition is always true, so the customer's prep charge for today is always
			// fetched, with -999L as the last argument. The result may be null.
			prepChargePrice = pdCustomerPrepCharge.getActualPrice(emblemtemplate.getCustomer().getID(), Date.valueOf(LocalDate.now()), -999L);			
		}
		
		emblemtemplate.setPrepChargePrice(prepChargePrice);
		
		LabelLayout codeLabelLayout = emblemtemplate.getCustomer().getCodeLabelLayout();
		double totalAmountCodeLabels = 0D;
		double totalAmountNameLabels = 0D;
		// The customer-specific price is tried first, with 1 as the last argument in this
		// code-label branch. The layout price is used only if that is null and a code label layout
		// exists.
		IPOPrice labelPrice = pdCustomerLabelLayoutPrice.getActualPrice(emblemtemplate.getCustomer().getID(), Date.valueOf(LocalDate.now()), 1);
		if(labelPrice == null && codeLabelLayout != null) {
			labelPrice = pdLabelLayoutPrice.getActualPrice(codeLabelLayout.getID(), Date.valueOf(LocalDate.now()));
		}
		if(labelPrice != null){
			totalAmountCodeLabels = labelPrice.getPrice(); 
		}
		
		// Name label prices are looked up only when the customer has a name label layout. The
		// customer-specific price uses 2 and falls back to the layout price.
		if(emblemtemplate.getCustomer().getNameLabelLayout() != null){
			labelPrice = pdCustomerLabelLayoutPrice.getActualPrice(emblemtemplate.getCustomer().getID(), Date.valueOf(LocalDate.now()), 2);
			if(labelPrice == null) {
				labelPrice = pdLabelLayoutPrice.getActualPrice(emblemtemplate.getCustomer().getNameLabelLayout().getID(), Date.valueOf(LocalDate.now()));
			}
			if(labelPrice != null){
				totalAmountNameLabels = labelPrice.getPrice(); 
			}
		}
		
		// Each total is the single price found, or 0 when no price exists.
		emblemtemplate.setTotalAmountCodeLabels(totalAmountCodeLabels);
		emblemtemplate.setTotalAmountNameLabels(totalAmountNameLabels);
		
	}
		
		
		
	/**
	 * Binds parameters in the order CREATE and STORE expect. On create, the ID goes first and on
	 * store it goes last. Returns the new ID on create and 0 on store. The template must have a
	 * customer, since its ID is read unguarded.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		
		EmblemTemplate emblemtemplate = (EmblemTemplate)po;
		int index = 1;
		if(createOperation){
			// The new ID is set on po at once, so actionsAfterCreatePO can link functions, lines
			// and prices to it.
			id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATE");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, emblemtemplate.getCustomer().getID());
		stmt.setString(index++, emblemtemplate.getCode());
		stmt.setString(index++, emblemtemplate.getDescription());
		stmt.setString(index++, emblemtemplate.isPrintNameLabel() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current server time and is never taken from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, emblemtemplate.isActive() ? "Y" : "N");
		stmt.setString(index++, emblemtemplate.isRentEmblem() ? "Y" : "N");
		stmt.setString(index++, emblemtemplate.isEmbroidery() ? "Y" : "N");
		stmt.setString(index++, emblemtemplate.isFunctionRelatedTemplate() ? "Y" : "N");
		
		if(!createOperation){
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// An update that matches no row means the template no longer exists, so it fails with code
		// 1403 instead of passing silently.
		if(!createOperation && rows == 0){
			throw new SQLException("", "", 1403);
		}
		
		return id;
	}
	
	
	@Override
	public long create(PreparedStatement stmt, EmblemTemplate po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	
	@Override
	public void store(PreparedStatement stmt, EmblemTemplate po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria properties to columns for getSQLWhere. Any other property throws
		// IllegalArgumentException, and a null property fails on property.equals.
		if ("customer_id".equals(property) || property.equals("customer")){
			return "EMBLEMTEMPLATE.CUSTOMER_ID";
		}
		if (property.equals("active")){
			return "EMBLEMTEMPLATE.ACTIVE";
		}
		if ("wearerfunction".equals(property)) {
			// This column exists only when getCollection has joined EMBLEMTEMPLATEFUNCTION as ETF.
			return "ETF.WEARERFUNCTION_ID";
		}
		if ("functionrelatedtemplate".equals(property)) {
			return"EMBLEMTEMPLATE.FUNCTIONRELATEDTEMPLATE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	
	/**
	 * Returns false and changes nothing while any history row on this template's lines has no
	 * invoice header (NULL or 0). Otherwise it unlinks every history row from those lines,
	 * stamping the current user and time, and returns true. Any exception is passed to the handler
	 * and also yields false.
	 */
	public boolean clearEmblemHistory(long emblemTemplateID) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
		
			Connection con = Transaction.getConnection();   
			
			// first make sure there are no uninvoiced emblems
			String sqlStatement = "SELECT COUNT(*) FROM EMBLEMHISTORY, EMBLEMTEMPLATELINE etl " + 
				                  "WHERE nvl(INVOICEHEADER_ID, 0) = 0 " + 
		    	                  "AND EMBLEMTEMPLATE_ID = ? " +
			      	              " AND etl.EMBLEMTEMPLATELINE_ID = EMBLEMHISTORY.EMBLEMTEMPLATELINE_ID ";
			stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, emblemTemplateID);
		    rs = stmt.executeQuery();
			if(rs.next() && rs.getInt(1) > 0){
				return false;
			}
			
			sqlStatement = "UPDATE EMBLEMHISTORY SET EMBLEMTEMPLATELINE_ID = null, "+
			               "SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
					       " WHERE EMBLEMTEMPLATELINE_ID in (SELECT etl.EMBLEMTEMPLATELINE_ID FROM EMBLEMTEMPLATELINE etl WHERE etl.EMBLEMTEMPLATE_ID = ?)";
			
			// The count statement is closed before stmt is reassigned, since the finally block
			// only closes the last one.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, emblemTemplateID);
			stmt.execute();
			
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	
	/**
	 * Copies the product's emblem font, colours, fabric and image onto every template line that
	 * uses that product. Only the first product row is used, and nothing changes if the product
	 * has no EMBLEMPRODUCT row.
	 */
	public void updateEmblemTemplatesForProduct(long productID) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		
		try{
			Connection con = Transaction.getConnection();   
			String sqlStatement = "SELECT B.EMBLEMFONT_ID, A.COLOR_ID, B.TEXTCOLOR_ID, B.BORDERCOLOR_ID, A.FABRIC_ID, A.IMAGE_ID "+
					   		      "FROM PRODUCT A, EMBLEMPRODUCT B WHERE A.PRODUCT_ID = B.PRODUCT_ID "+
					   		      "AND A.PRODUCT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			
			rs = stmt.executeQuery();
			
			if(rs.next()){
				
				sqlStatement = "UPDATE EMBLEMTEMPLATELINE SET EMBLEMFONT_ID = ?, BKGCOLOR_ID = ?, TEXTCOLOR_ID = ?, BORDERCOLOR_ID = ?, "+ 
							   "FABRIC_ID = ?, EMBLEMIMAGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
							   "WHERE EMBLEMTEMPLATELINE.PRODUCT_ID = ?";
							   
				stmt2 = con.prepareStatement(sqlStatement);
				// Font and fabric are read without a NULL check, so a NULL there is written as 0.
				// The other four IDs are written as NULL when absent.
				stmt2.setLong(1, rs.getLong(1));
				
				// The product's COLOR_ID becomes the line's background colour, and IMAGE_ID below
				// becomes EMBLEMIMAGE_ID.
				long id = rs.getLong(2);
				if(rs.wasNull()){
					stmt2.setNull(2, Types.NUMERIC);
				}else{
					stmt2.setLong(2, id);
				}
				
				id = rs.getLong(3);
				if(rs.wasNull()){
					stmt2.setNull(3, Types.NUMERIC);
				}else{
					stmt2.setLong(3, id);
				}
				
				id = rs.getLong(4);
				if(rs.wasNull()){
					stmt2.setNull(4, Types.NUMERIC);
				}else{
					stmt2.setLong(4, id);
				}
				
				stmt2.setLong(5, rs.getLong(5));
				id = rs.getLong(6);
				
				if(rs.wasNull()){
					stmt2.setNull(6, Types.NUMERIC);
				}else{
					stmt2.setLong(6, id);
				}
					
				stmt2.setLong(7, getSysUserID());
				stmt2.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
				stmt2.setLong(9, productID);
				
				stmt2.executeUpdate();
			}

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			// Both statements are closed, and errors while closing go to the handler instead of
			// escaping.
			try{
				DbUtils.close(rs, stmt);
				if(stmt2 != null){
					stmt2.close();
				}
			}catch (Exception f){
				ExceptionHandlerServer.handle(f);
			}
		}
	}
	
	
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Work order lines are detached before the template row is deleted, so no work order line
		// still points at the removed ID.
		updateWorkOrderLinesForRemove(id);
	}
	
	
	/**
	 * Clears the template reference on all matching work order lines and stamps the current user
	 * and time. Failures are passed to the handler.
	 */
	public void updateWorkOrderLinesForRemove(long emblemTemplateID) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		
		try{
		
			Connection con = Transaction.getConnection();   
		
			String sqlStatement = "UPDATE WORKORDERLINE SET EMBLEMTEMPLATE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
					              "WHERE EMBLEMTEMPLATE_ID = ?"; 
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, emblemTemplateID);
			stmt.execute();
			
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{   
			try{
				DbUtils.close(stmt);
			}catch (Exception f){
				ExceptionHandlerServer.handle(f);
			}
		}
	}
	
	
	@Override
	public long getUnique(EmblemTemplate po) throws ServerArchipelException {
		
		EmblemTemplate et = po;
		
		if(et == null || et.getCustomer() == null || et.getCode() == null) {
			return -1;
		}
		
		long emblemTemplateID = -1L;
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
		
			Connection con = Transaction.getConnection();   
			
			String sqlStatement = "SELECT ET.EMBLEMTEMPLATE_ID FROM EMBLEMTEMPLATE ET " + 
					              "WHERE ET.CUSTOMER_ID = ? " + 
					              "AND ET.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, et.getCustomer().getID());
			stmt.setString(2, et.getCode());
			
			rs = stmt.executeQuery();
			
			if(rs.next()){
				emblemTemplateID = rs.getLong(1);
				if(rs.wasNull()){
					emblemTemplateID = -1L;
				}
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return emblemTemplateID;
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return emblemTemplateID;
	}

	
	public List<EmblemTemplateDTO> getAllEmblemTemplatesForRA(List<Long> customerIDList) throws ServerArchipelException {
		// A null or empty list returns null rather than an empty list, so callers must check for
		// null.
		if (customerIDList == null || customerIDList.isEmpty()) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List <EmblemTemplateDTO> list = null;
		String sqlStatement = null;
		try {
			
			sqlStatement = "select e.emblemtemplate_id,\n" + 
					"       e.customer_id,\n" + 
					"       e.code,\n" + 
					"       e.description, e.active \n" + 
					"from emblemtemplate e\n" +
			        "where " + prepareConditionsForSqlInSplitted("E.CUSTOMER_ID", customerIDList, customerIDList.size());
			

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			list = new ArrayList<EmblemTemplateDTO>(rs.getFetchSize());
			
			while (rs.next()) {
				EmblemTemplateDTO etDTO = new EmblemTemplateDTO();
				etDTO.setId(rs.getLong(1));
				etDTO.setCustomerID(rs.getLong(2));
				etDTO.setTemplateCode(rs.getString(3));
				etDTO.setTemplateDescription(rs.getString(4));
				etDTO.setActiveYN("Y".equals(rs.getString(5)));
				
				list.add(etDTO);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * Looks up the template ID for a customer and code through selectOneColumnGeneric. The value
	 * is converted with ABSNumberUtils.toInt using -1 as the default, then returned as a long.
	 */
	public long getEmblemTemplateForCustomer(long customerID, String code) throws ServerArchipelException {
		
		String sqlStatement = "select E.EMBLEMTEMPLATE_ID, E.CUSTOMER_ID, E.CODE, E.DESCRIPTION, E.ACTIVE\r\n" + 
				"  from EMBLEMTEMPLATE E\r\n" + 
				" where 0 = 0";
		
		long etID = -1L;
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("E.CUSTOMER_ID", 1, customerID, 9);
		sc.addCondition("E.CODE", 1, code, 9);
		
		etID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc), -1);
		
		return etID;
	}
	

}
