package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
{
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public ArrayList getSDLToInvoice(long plpcID, Date startDate, Date endDate, boolean forInAdvanceBDE, int invoiceInactiveCPLProducts) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs = null;
		PreparedStatement stmtLoadAllSeasonWeeks = null;
		// These module flags decide whether the last selected column is the no-budget-department
		// subquery or the constant 0. Either way the column count stays the same for the row
		// reader.
		boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		boolean hasBudgetMgmInvoicing= systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
		try{
			// The season-week statement is prepared only for in-advance billing. Otherwise it
			// stays null and is passed on as null.
			if(forInAdvanceBDE) stmtLoadAllSeasonWeeks = con.prepareStatement("select WEEKNUMBER from SEASONWEEK where SEASON_ID = ? order by WEEKNUMBER");
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " +
							"SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " +
							"PLPDP.DISTRIBUTIONPOINT_ID, " +
							"DIP.COSTCENTER_ID, " +
							"PLPDP.PRODUCT_ID, " +
							"PLPDP.SIZEDEFINITION_ID, " +
							"PLPDP.FINISHINGMETHOD_ID, " +
							"SDL.FIXEDRENTQUANTITY, " +
							"SDL.DELIVERYSCHEME_ID, " +
							"DS.FREQUENCY, " +
							"DS.OFFSETWEEK, " +
							"DS.CODE, " +
							"SDL.DATEACTIVE, " +
							"SDL.DATEINACTIVE, " +
							"SDL.SEASON_ID, " +
							"SDL.QTYFREEOFCHARGE, " +
							"SDL.FREEQTYFREQUENCY, " +
							"(select plpc.invoicefreqrelatedrentprice\n" +
							"                            from productlistpercustomer plpc\n" +
							"                            where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) "+
							(!hasTextileControlling&&!hasBudgetMgmInvoicing ? ", 0 " :
							",(select 1 from nobudgetdepartment nb, productlistpercustomer plpc \n" +
					"                            where nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" +
					"                            and plpc.productlistpercustomer_id = SDL.PRODUCTLISTPERCUSTOMER_ID\n" +
					"                            and nb.department_id = dip.department_id) ")+
							"from STANDARDDELIVERYLINE SDL " +
							" left outer join DELIVERYSCHEME DS " +
							" on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID , " +
							"PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
							"DISTRIBUTIONPOINT DIP, " +
							"department dep, productlistpercustomer plpc " +
							"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
							"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + 
							" and plpdp.product_id = plpc.product_id \n" +
							"  and (plpdp.sizedefinition_id = plpc.sizedefinition_id) \n" +
							"  and dip.department_id = dep.department_id \n" +
							"  and dep.customer_id = plpc.customer_id \n" + 
							"  and plpdp.finishingmethod_id = plpc.finishingmethod_id \n" +
							"  and plpc.productlistpercustomer_id = ? " + 
							" and ((SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ?) "+
							"or (SDL.DATEACTIVE >= ? ) " +
							(invoiceInactiveCPLProducts == 1 ? " or (select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and RQA.SAMPLEITEM = ?) > 0 " : "") +
							(invoiceInactiveCPLProducts == 2 ? " or (select SUM(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where OSIA.INVENTORYDATE <= ? and OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID) > 0 " : "") +
							") and sdl.dateactive >= plpc.dateactive and sdl.dateactive < plpc.dateinactive " +
							(forInAdvanceBDE ? "and DIP.ACTIVE = 'Y' " : "") +
							" order by "+
							(forInAdvanceBDE ? "DS.CODE" : "DS.FREQUENCY");
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in placeholder order: the PLPC ID, then startDate three times
			// for the active-range test, then the optional adjustment filters. The count must
			// match the SQL string built above for each invoiceInactiveCPLProducts value.
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setDate(index++,startDate);
			stmt.setDate(index++,startDate);
			stmt.setDate(index++,startDate);
			// Mode 1 adds the rental-adjustment subquery, which needs a cutoff date and the
			// SAMPLEITEM flag. Mode 2 adds the on-site inventory subquery, which needs only the
			// cutoff date. Any other value adds no placeholders.
			if (invoiceInactiveCPLProducts == 1){
				// The cutoff is moved to the last day of endDate's week, so adjustments made later
				// in that week still count.
				stmt.setDate(index++, ABSDateUtils.getDateLastDayOfWeek(endDate));
				stmt.setString(index++, "N");
			}else if (invoiceInactiveCPLProducts == 2){
				stmt.setDate(index++, ABSDateUtils.getDateLastDayOfWeek(endDate));
			}
			
			rs = stmt.executeQuery();
			// The returned list comes straight from the row mapper. Statements are closed in
			// finally even on this path.
			return getStandardDeliveryLinesFromRS(rs, stmtLoadAllSeasonWeeks);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		}finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtLoadAllSeasonWeeks);
		}
		// This is reached only when an SQLException was passed to the handler without being
		// rethrown.
		return null;
	}
	
	/**
	 * @param ID the PLPC ID or the standard delivery ID
	 * @param line if true find the CUSTOMER_ID for a PLPC otherwise find for SD
	 * @return the customer ID, or -1 if none was found
	 * @throws ServerArchipelException
	 */
	public long findCustomerID(long ID, boolean line) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
	try{
			// When line is false, the ID is a standard delivery ID, and the customer is found
			// through its distribution point and department.
			if(!line){
				sqlStatement = "select DEPARTMENT.CUSTOMER_ID from STANDARDDELIVERY, DISTRIBUTIONPOINT, DEPARTMENT " +
							 "where STANDARDDELIVERY.STANDARDDELIVERY_ID = ? and " +
							 "STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "+
							 "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			}else{ 
				sqlStatement = "select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";
			}
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			// Only the first row is used; any further rows are ignored.
			if (rs.next()) {
				return rs.getLong(1);
			}
			return -1;
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			// Any failure, not just an SQL error, is reported to the handler and turned into -1,
			// the same value as "not found".
			return -1; 
			
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		throw new UnsupportedOperationException("Method PDStandardDeliveryLine.getCollection() not implemented"); 
	}
		
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws SQLException {
		// On update this stays 0, so store callers get 0 and not the row's ID.
		long id = 0;
		int index = 1;
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		if (createOperation) {
			try {
				// The new ID is taken before any columns are bound, because it is both the first
				// parameter and assigned to po.
				id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYLINE");
				if(sdl.getAllAmountsDetails()!=null){
					Iterator it3 = sdl.getAllAmountsDetails().iterator();
					while (it3.hasNext()) {
						StandardDeliveryAmntDetails sdld = (StandardDeliveryAmntDetails)it3.next();
						sdld.setStandardDeliveryLine(sdl);
						// Detail rows are re-pointed to this line and reset to ID -1, presumably
						// so they are inserted as new rows rather than updated.
						sdld.setID(-1);
					}
				}
			} catch (Exception ex) {
				// Any failure getting the next ID or preparing the detail rows is wrapped as an
				// SQLException with the resource message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			// The ID column is bound only for create, so every later parameter index is shifted by
			// one compared with an update.
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, sdl.getStandardDelivery().getID());
		stmt.setLong(index++, sdl.getProductListPerDistrPoint().getID());
		stmt.setString(index++, sdl.getLocation());
		stmt.setString(index++, sdl.getRemarkForPackingInstructions());
		if(sdl.getSeason() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, sdl.getSeason().getID());
		}		
		stmt.setInt(index++, sdl.getFixedRentQuantity());
		stmt.setDate(index++, sdl.getDateActive());
		stmt.setDate(index++, sdl.getDateInactive());
		if(sdl.getDeliveryScheme() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getDeliveryScheme().getID());	
		}
		// -1 is the "no product list per customer" marker; it is written as NULL and read back as
		// -1 in load.
		if(sdl.getProductListPerCustomerID() == -1){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getProductListPerCustomerID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, sdl.getQtyFreeOfCharge());
		stmt.setInt(index++, sdl.getFreeQtyFrequency());
		stmt.setString(index++, sdl.isAverageBasedStandard() ? "Y" : "N");
		stmt.setString(index++, sdl.isRenewal() ? "Y" : "N");
		stmt.setDate(index++, sdl.getRenewalStartDate());
		stmt.setDate(index++, sdl.getRenewalEndDate());
		// 0 means no renewal line and is stored as NULL. load reads NULL back as 0 through
		// getLong.
		if(sdl.getRenewalStandardDeliveryLineID() == 0){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getRenewalStandardDeliveryLineID());
		}
		if(sdl.getWebUser() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getWebUser().getID());
		}
		stmt.setString(index++, sdl.isRecalculateMinStockQty() ? "Y" : "N");
		stmt.setString(index++, sdl.isRecalculateStdDeliveryQty() ? "Y" : "N");
		if(sdl.getMinStockQty() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, (Integer)sdl.getMinStockQty());
		}
		if (sdl.getMaxStockQty() == null ) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, (Integer)sdl.getMaxStockQty());
		}
		// For update, the row ID is bound last, matching the WHERE clause that comes after all the
		// SET columns.
		if(!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row is reported with vendor code 1403.
		if(!createOperation && rows == 0) {
			throw new SQLException("","",1403);
		}
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, StandardDeliveryLine po,
			long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#store(java.sql.PreparedStatement, long, PersistentObject, long)
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, StandardDeliveryLine po,
			long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	/* (non-Javadoc)
	 * @see PDPOChild#getErrorMessage(PersistentObject)
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		// The message is the resource text followed directly by the line ID, with no separator.
		return getResourceBundle().getString("StandardDeliveryHist") + sdl.getID();
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#getParentID(PersistentObject)
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		return sdl.getStandardDelivery().getID();
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#load(obvatia.bl.PersistentObject)
	 */
	@Override
	public void load(StandardDeliveryLine obj) throws ServerArchipelException {
		StandardDeliveryLine sdl = (StandardDeliveryLine)obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT(" +
				" STANDARDDELIVERYLINE_ID," +
				"DAY_ID," +
				"AMOUNT," +
				"PREVIOUSAMOUNT," +
				"SYSTEMUSER_ID," +
				"TIMESTAMP)" +
				" values (" + getParams(6) + ")"
				,
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? "
					,
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
						"STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY " +
						"where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
						" order by DAY.DAYNUMBER ",getSession());

		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, sdl.getID());
			rs = stmt.executeQuery();
			// If the first read finds no row, reload supplies the result set. Column reads below
			// assume it is positioned on a row.
			if (!rs.next()) rs = reload(stmt, obj);		
			// Column 1 is the line ID, which is already known, so mapping starts at column 2. The
			// order must match the LOAD select list.
			int idx = 2;
			sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(idx++)));
			sdl.setLocation(rs.getString(idx++));
			sdl.setRemarkForPackingInstructions(rs.getString(idx++));		
			long seasonID = rs.getLong(idx++);
			if(rs.wasNull()){
				sdl.setSeason(null);
			}else{
				sdl.setSeason(new Season(seasonID));
			}
			sdl.setFixedRentQuantity(rs.getInt(idx++));
			sdl.setDateActive(rs.getDate(idx++));
			sdl.setDateInactive(rs.getDate(idx++));	
			long dsID = rs.getLong(idx++);
			if(rs.wasNull()){
				sdl.setDeliveryScheme(null);
			}else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
			}
			long plpcID = rs.getLong(idx++);
			// A NULL product list per customer ID becomes -1, the same marker createOrStore writes
			// back as NULL.
			sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
			sdl.setSystemUserID(rs.getLong(idx++));
			sdl.setTimestamp(rs.getTimestamp(idx++));
			sdl.setQtyFreeOfCharge(rs.getInt(idx++));
			sdl.setFreeQtyFrequency(rs.getInt(idx++));
			sdl.setAverageBasedStandard("Y".equals(rs.getString(idx++)));
			sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
			sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAllStandardDeliveryAmntDetails(sdl.getID()));
			genericLoad(sdl.getProductListPerDistrPoint());
			// This stays -1 when there is no delivery scheme. In that case loadRelatedLines
			// receives -1.
			long customerID=-1;
			if(sdl.getDeliveryScheme()!=null){
				customerID = findCustomerID(sdl.getStandardDelivery().getID(), false);
				genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);
				sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));				
			}
			if(sdl.getSeason() != null) {
				genericLoadInfo(sdl.getSeason());
				genericLoadInfo(sdl.getSeason().getSeasonType());
				// Related lines are loaded only for seasonal lines, after the season and its type
				// are filled in.
				loadRelatedLines(sdl, customerID);
			}
			
			sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
			sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));
	
			// Column reading resumes here after the related-object loads. The remaining columns
			// must follow averageBasedStandard in the LOAD select.
			sdl.setRenewal("Y".equals(rs.getString(idx++)));
			sdl.setRenewalStartDate(rs.getDate(idx++));
			sdl.setRenewalEndDate(rs.getDate(idx++));
			sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
			sdl.setRenewalDone("Y".equals(rs.getString(idx++)));
			sdl.setRecalculateMinStockQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			sdl.setRecalculateStdDeliveryQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			// getInt returns 0 for NULL, so wasNull separates "not set" (null) from a real 0.
			int minAmt = rs.getInt(idx++);
			sdl.setMinStockQty(rs.wasNull() ? null : minAmt); 
			int maxAmt = rs.getInt(idx++);
			sdl.setMaxStockQty(rs.wasNull() ? null : maxAmt);
			
			// "1 = 1" lets the selection-criteria conditions be appended with AND.
			String sqlFirstDelivery = " select coalesce(sum(quantityfirstdelivery), 0 ) from RENTALQTYADJUSTMENT where 1 = 1 ";
			
			int qtyFirstDelivery = 0;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCTLISTPERDISTRIBPOINT_ID", 1, sdl.getProductListPerDistrPoint().getID(), 9);
			sc.addCondition("ADJUSTMENTDATE", 5, Date.valueOf(LocalDate.now()), 9);
			// A null or unparsable sum becomes -1 rather than 0.
			qtyFirstDelivery = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlFirstDelivery, sc), -1); 
			
			sdl.setQtyFirstDelivery(qtyFirstDelivery);	
			
			//necessary for module: BillingMethod6
			boolean hasBillingMethod6Module =  systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
			// A positive ID is required, so the -1 marker skips loading the product list per
			// customer.
			if(hasBillingMethod6Module && sdl.getProductListPerCustomerID() > 0) {
				sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
				pdProductListPerCustomer.loadInfo(sdl.getProductListPerCustomer());
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This runs after the first statement is closed and reuses the stmt variable. It needs
		// getProductListPerDistrPoint set, so it fails if the main load stopped early.
		if(isFreeOfChargeInCplPerDate()) {
			ResultSet rs1 = null;
			try {
				stmt = con.prepareStatement("select " + sqlAditionalInfo("?", true) + "from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
				// Parameter order follows the sqlAditionalInfo fragment (distribution-point ID,
				// today's date, distribution-point ID), then the line ID for the WHERE clause.
				int idx = 1;
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setLong(idx++, sdl.getID());
				rs1 = stmt.executeQuery();
				// A missing line is reported as vendor code 1403, as for a failed update.
				if (!rs1.next()) {
					throw new SQLException("","", 1403);
				}
				sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs1.getInt(1));
				// Column 2 holds an invoice frequency, which is converted to the price invoice
				// frequency number.
				sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs1.getInt(2)));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs1, stmt);
			}
		}		
	}
}
