package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Database access for unique items: queries and updates on loss charges, stock processing,
 * planned delivery and customer-owned or lease items in circulation.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Clears the ragged item of the unique item link
	 * @param id - the unique item link ID
	 * @throws ServerArchipelException
	 */
	public void updateUniqueItemLinkOnRag (long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update UNIQUEITEM_LINK " +
  								"set RAGGEDITEM_ID = null, SYSTEMUSER_ID = ? , " +
  								 "TIMESTAMP = ? " +
  								"where UNIQUEITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();	
			stmt.close();
		} catch (Exception e) {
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
	 * Retrieves all the unique items across the companies complying to the necessary criteria, to be processed
	 * through the automatic LossChargeAfterGracePeriod 
	 * @param lossChargeDateTill - Loss charge date till the unique items need to be examined
	 * @param plantID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = 
			"select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID," + 
			"       WEMP.WEARER_ID, W.WEARERNUMBER," + 
			"       W.CUSTOMER_ID, C.CUSTOMERNUMBER," +
			"       C.DEFAULTBUSINESSUNIT_ID, UI.UNIQUEITEM_ID, UINP.FREEEXTRAGARMENT, WINV.CIRCINVENTORY, WINV.FREEOFCHARGEQTY" +
			"  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMNONPOOL UINP, " + 
			"    WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, " + 
			"     WEARER W, CUSTOMER C, BUSINESSUNIT BU" +
			" where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and " +
			"\t\t\tUI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and " +		
			"\t\t\tUINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and " +
			"      WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
			"      WEMP.WEARER_ID = W.WEARER_ID and " +
			"      W.CUSTOMER_ID = C.CUSTOMER_ID and " +
			"\t\t\t UIFI.LOSSCHARGEDATE < ? and " +
			"\t\t\t UI.STATUS_ID = ? and " +		
			"\t\t\t UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = ? and " +
			"\t\t\t(WINV.LOSSCHARGEDATE >= ? or nvl(WINV.LOSSCHARGEDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))" +
			" order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER, WINV.WEARERINVENTORY_ID"; 
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lossChargeDateTill);
			stmt.setLong(2, getStatusInCirculationID());
			// plant ID
			stmt.setLong(3, plantID);
			// the loss charge date of the wearer inventory must be on or after this date, or not set
			stmt.setDate(4, lossChargeDateTill);
			rs = stmt.executeQuery();
			ArrayList items = new ArrayList();
			while (rs.next()) {
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
					wInv.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
					wInv.getWearerEmployment().setSequenceNumber(rs.getShort(3));
					wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(4)));
					wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(5)));
					wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(6));
					wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
					wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(8));
					wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(9)));
				UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(10));
				uinp.setFreeExtraGarment("Y".equals(rs.getString(11))? true: false);
				wInv.setCircInventory(rs.getInt(12));
				wInv.setFreeOfChargeQty(rs.getInt(13));
				uinp.setWearerInventory(wInv);
				items.add(uinp);
			}
			return items;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * For each <b>wearer inventory</b> in the list that has a loss charge invoice line, links that invoice
	 * line to the <b>in circulation, non-pool</b> unique items of the wearer inventory that carry the
	 * automatic loss charge flag (started on or before <code>upperBoundIL</code>) and have no loss charge
	 * invoice line yet.<br><br>
	 * <code>updateBasedOnStay</code> restricts the update to the unique items that have the stay in
	 * interval : 20, 22, 23, 24, 25, 26, 29.
	 * 
	 * @param wearerInventories
	 * @param upperBoundIL - the latest start date of the flag
	 * @param updateBasedOnStay - this method will process based on the stay
	 * @return int representing the number of units updated.
	 * @throws ServerArchipelException
	 */
	public int updateLossInvoiceLine (List wearerInventories, Date upperBoundIL, boolean updateBasedOnStay) 
	throws ServerArchipelException {
		int nrUpdated = 0;
		
		// 4 = loss charge flag
		nrUpdated += 
			updateLossWithAutomaticFlagInvoiceLine (wearerInventories, upperBoundIL, false,
					updateBasedOnStay, 0d, 4);
		
		return nrUpdated;
	}
	
	/**
	 * Same as updateLossInvoiceLine, for the loss charge decrease flag.
	 * @param wearerInventories
	 * @param upperBoundIL
	 * @param updateBasedOnStay
	 * @throws ServerArchipelException
	 */
	public void updateLossDecreaseInvoiceLine (List wearerInventories, Date upperBoundIL, boolean updateBasedOnStay) 
		throws ServerArchipelException {
		
		// 7 = loss charge decrease flag
		updateLossWithAutomaticFlagInvoiceLine (wearerInventories, upperBoundIL, false,
				updateBasedOnStay, 0d, 7);
	}
	
	/**
	 * Resets the loss charge invoice line to 0 on the flagged unique items that are linked to the
	 * loss charge invoice line of their wearer inventory.
	 * 
	 * @param List wearerInventories
	 * @param Date upperBoundIL - the latest start date of the flag
	 * @param boolean updateBasedOnStay - this method will process based on the stay
	 * @param qty - if greater than 0, the maximum number of rows updated per wearer inventory
	 * @param flag - 4 (loss charge) or 7 (loss charge decrease)
	 * @return nr of affected rows
	 * @throws ServerArchipelException
	 */
	public int resetChargedForLossInvoiceLine(List<WearerInventory> wearerInventories, Date upperBoundIL, 
			boolean updateBasedOnStay, double qty, int flag) throws ServerArchipelException {
		
		return updateLossWithAutomaticFlagInvoiceLine (wearerInventories, upperBoundIL, true,
				updateBasedOnStay, qty, flag);
	}
	
	/**
	 * @param List wearerInventories 
	 * @param Date upperBoundIL	- the latest start date of the flag
	 * @param boolean	shouldInvoiceNext - true resets the linked invoice line to 0, false links the invoice line
	 * @param boolean	updateBasedOnStay
	 * @param qty - if greater than 0, the maximum number of rows updated per wearer inventory
	 * @param flag - 4 (loss charge) or 7 (loss charge decrease)
	 * @return number of updated rows
	 * @throws ServerArchipelException
	 */
	private int updateLossWithAutomaticFlagInvoiceLine(List<WearerInventory> wearerInventories, Date upperBoundIL, 
			boolean shouldInvoiceNext, 
			boolean updateBasedOnStay, double qty, int flag)
	throws ServerArchipelException {
		
		int updateNr = 0;
		
		if (ABSCollectionsUtils.isEmpty(wearerInventories))
			return updateNr;	// updateNr = 0
		
		if (flag != 4 && flag != 7)
			return updateNr;	// updateNr = 0

		// the automatic flag matching the given flag; nothing to update without it
		Flag autoFlag = getAutoFlag(flag);
		if (autoFlag == null)
			return updateNr;	// updateNr = 0

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = "update UNIQUEITEMFIXEDINFO " +
					 "                     set LOSSCHARGEINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					 "                  where UNIQUEITEM_ID in " +
					 "                           (select UNIQUEITEMNONPOOL.UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL, UNIQUEITEMFLAG, UNIQUEITEM " +
					 "                             where UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID " +
					 "                               and UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID " +
					 "                               and UNIQUEITEMNONPOOL.WEARERINVENTORY_ID = ? " +
					 "                               and UNIQUEITEMFLAG.FLAG_ID = ?" +
					((updateBasedOnStay) ? " and UNIQUEITEM.STAY_ID in (select STAY_ID from STAY where STAYNR in (20, 22, 23, 24, 25, 26, 29))" : "") +
					"\t\t\t\t                         and UNIQUEITEM.STATUS_ID = ?" +
					"\t\t\t\t                         and UNIQUEITEMFLAG.STARTDATE <= ?)" +
					"                     and UNIQUEITEMFIXEDINFO.LOSSCHARGEINVOICELINE_ID = ?" + 
					(qty > 0d ? " and ROWNUM <= " + qty : "");

			stmt = con.prepareStatement(sqlStatement);
			
			for (WearerInventory wiIterate : wearerInventories) {
				if (wiIterate.getLossChargeInvoiceLine() != null) {
					int idx; 
					idx = 1;
		
					if (shouldInvoiceNext)
						stmt.setLong(idx++, 0);
					else
						stmt.setLong(idx++, wiIterate.getLossChargeInvoiceLine().getID());
		
					stmt.setLong(idx++, getSysUserID());
					stmt.setTimestamp(idx++, timestamp);
					stmt.setLong(idx++, wiIterate.getID());
					stmt.setLong(idx++, autoFlag.getID());
					stmt.setLong(idx++, getStatusInCirculationID());
					stmt.setDate(idx++, upperBoundIL);
					// the loss charge invoice line the unique items currently have
					stmt.setLong(idx, (shouldInvoiceNext? wiIterate.getLossChargeInvoiceLine().getID(): 0));

					updateNr += stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return updateNr;
	}
	
	/**
	 * Returns the planned delivery date of the unique item
	 * @param uniqueItemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date myDate = null;
		try {
			String sqlStatement = 
				"select ui.planneddeliverydate from uniqueitem ui " +
				"where ui.uniqueitem_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);

			rs = stmt.executeQuery();
			rs.next();
			myDate = rs.getDate(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return myDate;
	}

	/**
	 * @param toStockRoomID
	 * @param minLocationID
	 * @param maxLocationTo
	 * @param minProductCode
	 * @param maxProductCode
	 * @param minSizeCode
	 * @param maxSizeCode
	 * @param stockGrade
	 * @param isStockCustRelated
	 * @param isStockCustOwned
	 * @param stockCustomerNo
	 * @param isOverflowLocation
	 * @param isChangeStockCustRelated
	 * @param isChangeStockCustOwned
	 * @param changeStockCustomerNo
	 * @param isChangeStockGeneral
	 * @return ArrayList of UniqueItems 
	 * @throws ServerArchipelException
	 */
	public List<UniqueItem> getUniqueItemForProcessUniqueStock(long toStockRoomID, long minLocationID, 
	long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode, 
	String maxSizeCode, int stockGrade, boolean isStockCustRelated, boolean isStockCustOwned,
	long stockCustomerNo, boolean isOverflowLocation, boolean isChangeStockCustRelated, 
	boolean isChangeStockCustOwned, long changeStockCustomerNo, boolean isChangeStockGeneral) 
	throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItem> uniqueItemsList = new ArrayList<UniqueItem>();
		
		
	String sqlStatement =
		" select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, P.CODE, P.SUPPLIER_ID, " +
		"UI.SIZEDEFINITION_ID, S.CODE, UI.CUSTOMEROWNED, UI.RELATEDCUSTOMER_ID, Q.QUALITYGRADE_ID, " +
		" (select count(*) from UNIQUEITEMMODIFICATION UIM , MODIFICATION M where UIM.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
		"  and M.MODIFICATION_ID = UIM.MODIFICATION_ID and M.STOCKWITHSTANDARDSIZE = 'N'), " +
		" (select D.STOCKROOM_ID from STOCKROOMSSERVICINGBU D " +
		" where D.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID " +
		" and D.STOCKROOM_ID = ?) ";

	
	String sqlNotOverFlowLocaltion = "";
	if  ( !isOverflowLocation ) {
		String sqlStringCase = ", " + 
			" case when Q.NEWGARMENT ='Y' then ";
			
		String sqlString = " (select SLP.STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT SLP where " +
			" SLP.STOCKROOMLOCATION_ID = ? and SLP.PRODUCT_ID =  UI.PRODUCT_ID  and SLP.ACTIVE = 'Y' ";
		
		sqlString += getSQLCustomerConditionBasedOnChangeStockType(isChangeStockCustRelated, isChangeStockGeneral);
		
		String sqlStringCaseYes  = " and (SLP.ALLOWEDGRADE = 'N' or SLP.ALLOWEDGRADE = 'B') ";
		
		String sqlStringCaseNo   = " and (SLP.ALLOWEDGRADE = 'U' or SLP.ALLOWEDGRADE = 'B') ";
		
		String sqlStringSize = " and ( ( SLP.DEFINEPERSIZE = 'Y' " +
			" and exists (select 1 from  " +
			" STANDARDLOCATIONPERSIZE SLS where  SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID " +
			"and SLS.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID)) " +
			"  or (SLP.DEFINEPERSIZE = 'N') )) ";
		sqlNotOverFlowLocaltion = sqlStringCase + sqlString + sqlStringCaseYes + sqlStringSize +
			" else " + sqlString + sqlStringCaseNo +  sqlStringSize + " end ";
	}
	
	sqlStatement += sqlNotOverFlowLocaltion;
	
	String sqlTables = " from  UNIQUEITEM UI , UNIQUEITEMFIXEDINFO UIF, STATUS ST, PRODUCT P, SIZEDEFINITION S," +
		"QUALITYGRADE Q  ";
	
	String sqlWhere = " where UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
		" and UIF.STOCKROOMLOCATION_ID = ? " +
		" and UI.STATUS_ID = ST.STATUS_ID " +
		" and ST.STATUSTYPE = 'UI' " +
		" and ST.CODE = '10' " +
		" and UI.PRODUCT_ID = P.PRODUCT_ID " +
		" and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
		" and Q.QUALITYGRADE_ID = UIF.QUALITYGRADE_ID ";
	
	if (!" ".equals(minProductCode)){
			sqlWhere = sqlWhere + " and  P.CODE >= ? and P.CODE <= ? ";
	} 
		
	
		
		if (!" ".equals(minSizeCode)){
			sqlWhere = sqlWhere + " and S.CODE >= ? and S.CODE <= ? ";
		}
		
		
		
		if ( stockGrade != 3 )
			sqlWhere = sqlWhere + " and Q.NEWGARMENT  = ? ";
		
		
		if ( isStockCustRelated ) {
			
			sqlWhere = sqlWhere + " and UI.RELATEDCUSTOMER_ID = ? "   + 
				" and UI.CUSTOMEROWNED = ? ";
		}	
		
		else {
			sqlWhere = sqlWhere + " and nvl(UI.RELATEDCUSTOMER_ID, 0) = 0" +
				" and UI.CUSTOMEROWNED = 'N'";
		}
		
		sqlStatement = sqlStatement + sqlTables + sqlWhere + " order by P.CODE, S.CODE, UI.PRIMARYID ";
		 
		
	try{	
		stmt = con.prepareStatement(sqlStatement);
		
		int idx = 1;
		
		stmt.setLong(idx++, toStockRoomID);
		
		if ( !isOverflowLocation ) {
			
			stmt.setLong(idx++, maxLocationTo);
	
			if  ( isChangeStockCustRelated ) {
				stmt.setLong(idx++, changeStockCustomerNo);
				stmt.setString(idx++, isChangeStockCustOwned ? "Y" : "N");
			}	
				
			stmt.setLong(idx++, maxLocationTo);
			
			if  ( isChangeStockCustRelated ) {
				stmt.setLong(idx++, changeStockCustomerNo);
				stmt.setString(idx++, isChangeStockCustOwned ? "Y" : "N");
			}	
		}	
		
		stmt.setLong(idx++, minLocationID);
		
		if (!" ".equals(minProductCode)){
			stmt.setString(idx++, minProductCode);
			stmt.setString(idx++, maxProductCode);
		}
		
		if (!" ".equals(minSizeCode)){
			stmt.setString(idx++, minSizeCode);
			stmt.setString(idx++, maxSizeCode);
		}
		
		if ( stockGrade != 3 )
				stmt.setString(idx++, (stockGrade == 1 ? "Y" : "N"));
		
		if ( isStockCustRelated ) {
			stmt.setLong(idx++, stockCustomerNo);
			stmt.setString(idx, isStockCustOwned ? "Y" : "N");
		}	
		
		rs = stmt.executeQuery();
		UniqueItem ui;
		ArrayList uiModifications;
		UniqueItemModification uim;
		while (rs.next()) {
			idx = 1;
			ui = new UniqueItemPool(rs.getLong(idx++));
			ui.setPrimaryID(rs.getString(idx++));
			Product p = new Product(rs.getLong(idx++));
			p.setCode(rs.getString(idx++));
			p.setSupplier(new Supplier(rs.getLong(idx++)));
			ui.setProduct(p);
			SizeDefinition sdi = new SizeDefinition(rs.getLong(idx++));
			sdi.setCode(rs.getString(idx++));
			ui.setSizeDefinition(sdi);
			ui.setCustomerOwned("Y".equals(rs.getString(idx++)) ? true : false);
			long idCust = rs.getLong(idx++);
			ui.setRelatedCustomer(!rs.wasNull() ? new Customer(idCust) : null);
			
			
			ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
			ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
						
			// set the uniqueitem as 'special' case (has modification associated with it)
			long modificationsCount = rs.getLong(idx++);
			if (modificationsCount > 0 ) {
				uiModifications = new ArrayList();
				uim = null;
				uim = new UniqueItemModification();
				uim.setSequenceNumber((short) 1);
				uiModifications.add(uim);
				ui.setAllUniqueItemModifications(uiModifications);				
			}
						
			//If the current location of the uniqueItem does not service the assigned BU, 
			// then the uniqueitem is flagged as 'special' case
			// if stockroom_id for the servicing BU is null, it means that the BU does not service the current stockroom.
			long idStockroom = rs.getLong(idx++);
			if  ( idStockroom == 0 )
				ui.setRepairsTotal(2);
			
			//If it is a standard Change Stock transaction and location is not standard, 
			//then special
			else if ( !isOverflowLocation && rs.getLong(idx) == 0 )
				ui.setRepairsTotal(1);
		
			uniqueItemsList.add(ui);
		}
	} catch ( Exception e ){
		ExceptionHandlerServer.handle(e);
	} 
	finally {
		DbUtils.close(rs, stmt);
	}
	return uniqueItemsList;
}

/**
* Set the first part of the where-clause, concerning the customer-owned
* or not, - it could be a general-pool product, customer-owned or a
* non_extra_pool product related to a customer.
* This way we can set the StandardLocationPerProduct for query (either
* customer-owned or not).
* 
* 
* @param isChangeStockCustRelated
* @param isChangeStockGeneral
* @return sqlStringCustomerCase
*/  
private static String getSQLCustomerConditionBasedOnChangeStockType(boolean isChangeStockCustRelated, boolean isChangeStockGeneral){
	
	String sqlStringCustomerCase = "";
	
	if ( isChangeStockCustRelated ) 
		sqlStringCustomerCase = " and SLP.CUSTOMER_ID = ? and SLP.CUSTOMEROWNED = ?";
	else {
		if (isChangeStockGeneral)
			sqlStringCustomerCase =  " and SLP.CUSTOMER_ID is null and SLP.CUSTOMEROWNED = 'N' ";
		else 
			sqlStringCustomerCase = 
				" and ( (SLP.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID)  or ( UI.RELATEDCUSTOMER_ID  is  null) )" + 
				" and SLP.CUSTOMEROWNED = UI.CUSTOMEROWNED ";
		}
	
	return sqlStringCustomerCase;
}

	public String existsCustomerOwnedOrLeaseItemsInCirculation(long wInvID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null; 
		try {
			stmt = con.prepareStatement(
				"select 'A' \n" +
				"\tfrom uniqueitem ui, uniqueitemnonpool uinp \n" +
				"\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n" +
				"\t\t\t\tui.customerowned = 'Y' and \n" +
				"\t\t\t\tui.status_id = ? and \n" +
				"\t\t\t\tuinp.wearerinventory_id = ? \n" +
				"\thaving count(ui.uniqueitem_id) > 0 \n" +
				"union all \n" +
				"select 'B' \n" +
				"\tfrom uniqueitem ui, uniqueitemnonpool uinp \n" +
				"\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n" +
				"\t\t\t\tui.customerowned = 'N' and \n" +
				"\t\t\t\tui.leaseweeks is not null and \n" +
				"\t\t\t\tui.status_id = ? and \n" +
				"\t\t\t\tuinp.wearerinventory_id = ? \n" +
				"\thaving count(ui.uniqueitem_id) > 0 \n" +
				"order by 1");
			
			// select customer-owned items
			stmt.setLong(1, getStatusInCirculationID());
			stmt.setLong(2, wInvID);
			
			// union select lease garments
			stmt.setLong(3, getStatusInCirculationID());
			stmt.setLong(4, wInvID);
			
			rs = stmt.executeQuery();
			
			// if either customer owned or lease items, it will return the first 
			// associated character with the correspondent sub-query ('A' - customer owned; 
			// 'B' - lease items) and the null is returned if no items in circulation.
			if (rs.next()) 
				result = rs.getString(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private boolean isBDE(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
	}

	private boolean isLindstrom(){
		return isCustomer(CustomerCode.LST) || isCustomer(CustomerCode.LSS);
	}

	private boolean hasRENTBASEDONMAX(){
		boolean hasRENTBASEDONMAX = false;
		try{
			hasRENTBASEDONMAX = systemSettingsAndModulesMgr.
					hasModule(ABSModules.RENTBASEDONMAX);
		}catch (Exception e) {
			hasRENTBASEDONMAX = false;
		}
		return hasRENTBASEDONMAX;
	}

}
