package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemForMBYO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

	private PDUniqueItem pdUniqueItem;
	
	protected AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Counts the customer's non-pool items of one product held in wearer inventories. With sizes
	 * null only sizeDefinitionID counts; with a non-empty list every size except the listed ones
	 * counts; with an empty list all sizes count. Returns 0 when the query fails after the handler
	 * returns.
	 */
	public static int countItemsInCirc(long customerID, long productID, long sizeDefinitionID, List<Long> sizes) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			 String sqlStatement = "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID "
					 + "AND WR.CUSTOMER_ID = ? "
				     + "AND UI.PRODUCT_ID = ? " ;
			// a null list filters on one size, a non-empty list excludes the listed sizes
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			// Closes the derived-table parenthesis opened after FROM; it must come after the
			// optional size clause so that clause stays inside the subquery.
			sqlStatement = sqlStatement + ")"; 

		stmt = con.prepareStatement(sqlStatement);
		
		int index = 1; 
		
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);

		// Parameters are bound in the same order the placeholders were appended: customer,
		// product, then either the single size or each excluded size. An empty list adds no size
		// filter and binds nothing.
		if (sizes == null) {
			stmt.setLong(index++, sizeDefinitionID);
		} else {
			if (!sizes.isEmpty()) {
				for (int i = 0; i < sizes.size(); i++) {
					stmt.setLong(index++, sizes.get(i));
				}
			}
		}
		
		rs = stmt.executeQuery();
		// COUNT(*) over a subquery always yields exactly one row, so this guard only matters if
		// the driver returns none; the result is then 0.
		if (!rs.next()) {return 0;}
		return rs.getInt(1);
		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Same count as countItemsInCirc, restricted to items whose full-rent end date lies more than
	 * flagDelay weeks in the past; flagDelay is multiplied by 7 in SQL, so 2 means more than 14
	 * days.
	 */
	public static int countItemsBeyondLifetime(long customerID, long productID, long sizeDefinitionID, int flagDelay, List<Long> sizes) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
              String sqlStatement = 
                    "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID " 
		             + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
					 + "AND WR.CUSTOMER_ID = ? "
					 + "AND UI.PRODUCT_ID = ? "
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 ";
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";

			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			// flagDelay comes third because its placeholder precedes the size clause in the
			// statement text.
			stmt.setInt(index++, flagDelay);
			if (sizes == null) {
				stmt.setLong(index++, sizeDefinitionID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts items past the lifetime delay that already carry flagID with a start date on or
	 * before today. sizeID plays the role of sizeDefinitionID when sizes is null.
	 */
	public static int countItemsFlagged(long customerID, long productID, long sizeID, long flagID, int flagDelay, List<Long> sizes) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				      "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMFLAG UIF "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID "
					 + "AND WR.CUSTOMER_ID = ? "
				     + "AND UI.PRODUCT_ID = ? "
				     + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 "
				     + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
		             + "AND UIF.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND UIF.FLAG_ID = ?" + "\tAND UIF.STARTDATE <= SYSDATE ";
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, flagDelay);
			// Binding order must follow the text: customer, product, delay, flag, then sizes.
			// Swapping the delay and flag binds would compare the day difference against the flag
			// id.
			stmt.setLong(index++, flagID);
			if (sizes == null) {
				stmt.setLong(index++, sizeID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counterpart of countItemsFlagged: items past the delay that do not yet carry flagID as of
	 * today. Adding this count to countItemsFlagged gives the countItemsBeyondLifetime total for
	 * the same arguments.
	 */
	public static int countItemsToBeFlagged(long customerID, long productID, long sizeDefinitionID, long flagID, int flagDelay, List<Long> sizes) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				      "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEM UI "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID " 
		             + "AND UI.UNIQUEITEM_ID=NP.UNIQUEITEM_ID "
					 + "AND WR.CUSTOMER_ID = ? " 
					 + "AND UI.PRODUCT_ID = ? "
					 + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 " 
					 + "AND NOT EXISTS (SELECT UIF.UNIQUEITEM_ID FROM UNIQUEITEMFLAG UIF WHERE UIF.FLAG_ID=? AND UIF.UNIQUEITEM_ID=NP.UNIQUEITEM_ID AND UIF.STARTDATE <=SYSDATE) ";	      
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, flagDelay);
			stmt.setLong(index++, flagID);
			if (sizes == null) {
				stmt.setLong(index++, sizeDefinitionID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}	
	
	/**
	 * Collects the loss-charged item ids for each wearer inventory in turn, all appended into one
	 * list; an item linked to two inventories can appear twice. A null or empty input returns an
	 * immutable empty list.
	 */
	public List<Long> getRagInBatchItemList(List<Long> wearerInventoryList, boolean onlyReplacedItems, Date invoiceDate, long invoiceLineID) throws ServerArchipelException {
		if(ABSCollectionsUtils.isEmpty(wearerInventoryList)){
			return Collections.emptyList();
		}
		List<Long> result = new ArrayList<>();
        Flag autoReplacementFlag = null;
        Flag autoDecreaseFlag = null;
        if (onlyReplacedItems) {
			// Only the first two cached flags are used, as the auto replacement and auto decrease
			// flags.
			List<Flag> flagsFromCache = 
					Arrays.asList(appServerCache.getAutoFlag(4), 
	        				appServerCache.getAutoFlag(7),
	        				appServerCache.getAutoFlag(16));

			autoReplacementFlag = flagsFromCache.get(0);
			autoDecreaseFlag = flagsFromCache.get(1);
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
        	String sqlStatement = getRagInBatchItemListSqlStmt(onlyReplacedItems, invoiceDate, invoiceLineID);
        	stmt = con.prepareStatement(sqlStatement);
            // The statement is prepared once and re-bound per inventory; the placeholder layout is
            // fixed by the same flags passed to getRagInBatchItemListSqlStmt, so the conditions
            // here must mirror that method exactly.
            for (long wiID : wearerInventoryList) {
            	int index = 1;
            	stmt.setLong(index++, wiID);
            	// status code of the items to leave out
            	stmt.setString(index ++, "80");
            	// Only a positive invoice line id adds its placeholder, matching the extra join in
            	// the statement builder.
            	if(invoiceLineID>0){
            		stmt.setLong(index ++, invoiceLineID);
            	}	
            	// Flag and date parameters are bound only when both conditions hold, the same test
            	// the statement builder uses; with onlyReplacedItems true and a null date, no flag
            	// filter applies.
            	if (onlyReplacedItems && invoiceDate != null) {
            		stmt.setLong(index ++, autoReplacementFlag.getID());
            		stmt.setLong(index ++, autoDecreaseFlag.getID());
            		stmt.setDate(index , invoiceDate);
                 }
                // Each execution reassigns rs; only the last result set is closed in finally.
                rs = stmt.executeQuery();
                 while (rs.next()) {
                     result.add(rs.getLong(1));
                 }
            }
        }catch(SQLException ex){
        	ExceptionHandlerServer.handle(ex);
        	// On failure the ids gathered so far are returned rather than an empty list.
        	return result;
        }finally{
        	DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	/**
	 * Builds the item query. Placeholder order: wearer inventory, excluded status code, optional
	 * invoice line, then optional two flag ids and the flag start date. The select also returns
	 * primaryid and the sequence number because DISTINCT with ORDER BY needs the sort columns in
	 * the select list.
	 */
	private String getRagInBatchItemListSqlStmt(boolean onlyReplacedItems, Date invoiceDate, long invoiceLineID) {
		String sqlStatement  = 
				"select DISTINCT uinp.uniqueitem_id, ui.primaryid, ui.idcodesequencenumber "
				+ "\tfrom uniqueitemnonpool uinp, uniqueitem ui, status s ";
		
		if(invoiceLineID>0){
			sqlStatement += ", uniqueitemfixedinfo uifi ";
		}
		if (onlyReplacedItems && invoiceDate != null) {
			sqlStatement += ", uniqueitemflag uf ";
		}
		sqlStatement += "\twhere ui.uniqueitem_id = uinp.uniqueitem_id "
	                + "       and uinp.wearerinventory_id = ? "
	                + "       and s.status_id = ui.status_id "
					+ "\t\t\t\tand uinp.chargedforloss = 'Y' "
					+ "       and s.code != ? ";
	    if(invoiceLineID>0){
			sqlStatement += "and uifi.uniqueitem_id = UI.UNIQUEITEM_ID   and uifi.losschargeinvoiceline_id = ? ";
		}
		if (onlyReplacedItems && invoiceDate != null) {
	            sqlStatement += " and UF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
	                + "and uf.flag_id in (?, ?) "
	                + "       and uf.startdate <= ? ";
	     }
		
		// Sorting by primary id and sequence number applies only when the smart barcode module is
		// active; otherwise row order is unspecified.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)){
	            sqlStatement += " order by ui.primaryid, ui.idcodesequencenumber ";
		}
		return sqlStatement;
	}	

	/**
	 * Returns in-circulation items of one wearer inventory whose loss charge date is strictly
	 * before lossChargeDateTill.
	 */
	public List<Long> getRagInBatchItemList(WearerInventory wearerInventory, Date lossChargeDateTill) throws ServerArchipelException{
		List<Long> result = new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
	        String sqlStatement = "select UINP.UNIQUEITEM_ID "
	                   + "                   from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
	                   + "                  where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
	                   + "                    and UINP.WEARERINVENTORY_ID = ? "
	                   + "                    and UI.STATUS_ID = ? "
	                   + "                    and UIFI.LOSSCHARGEDATE < ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, wearerInventory.getID());
	        // If the status lookup fails this binds 0, so the query matches no status and returns
	        // nothing rather than failing.
	        stmt.setLong(2, getStatusInCirculationID());
	        stmt.setDate(3, lossChargeDateTill);
	        rs = stmt.executeQuery();
	        while(rs.next()){
	        	result.add(rs.getLong(1));
	        }
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return result;
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
    /**
     * Resolves the status id for code "20" of type "UI" in the current session locale; returns 0
     * after logging when the cache lookup fails.
     */
    private long getStatusInCirculationID() {
        try {
            return appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
            return 0;
        }
    }

    /**
     * Lists the linked unique items recorded against any invoice line of the given invoice header;
     * each row is mapped by the DTO constructor from the result set.
     */
    public List<DTOUniqueItemForMBYO> getRagInBatchForMBYOItemList(long invoiHeaderID) throws ServerArchipelException {
        List<DTOUniqueItemForMBYO> result = new ArrayList<>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select UIMBYO.UNIQUEITEM_LINK_ID, UI.PRIMARYID, UI.POOLITEM\t"
                    + "       from UNIQUEITEMMBYO UIMBYO\t"
                    + "       join INVOICELINE IL on IL.INVOICELINE_ID = UIMBYO.INVOICELINE_ID\t"
                    + "       join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UIMBYO.UNIQUEITEM_LINK_ID "
                    + "       where IL.INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiHeaderID);
            rs = stmt.executeQuery();
            while(rs.next()){
                result.add(new DTOUniqueItemForMBYO(rs));
            }
        }catch(SQLException ex){
            ExceptionHandlerServer.handle(ex);
            return result;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Returns loss-charged, non customer-owned items of one inventory that are not in stock. With
     * onlyReplacedItems and a date, only items carrying the auto replacement or auto decrease flag
     * started by that date are included.
     */
    public List<Long> getMakeCOGFromCompleteSettlementItemList(long wearerInventoryID, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException {
    	List<Long> result = new ArrayList<>();
    	Connection con = Transaction.getConnection();
    	String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs =null;
		Flag autoReplacementFlag = null;
        Flag autoDecreaseFlag = null;
        if (onlyReplacedItems && invoiceDate != null) {
			autoReplacementFlag = pdUniqueItem.getAutoFlag(4);
			autoDecreaseFlag = pdUniqueItem.getAutoFlag(7);
        }
    	try{
    		if (onlyReplacedItems && invoiceDate != null) {
    			sqlStatement = "select UINP.UNIQUEITEM_ID\t" 
    		            + "            from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UF\t"
    		            + "           where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
    		            + "             and UINP.WEARERINVENTORY_ID = ? "
    		            + "             and UI.CUSTOMEROWNED = 'N' "
    		            + "             and UI.UNIQUEITEM_ID = UF.UNIQUEITEM_ID "
    		            + "             and UF.FLAG_ID in (?, ?) "
    		            + "             and UF.STARTDATE <= ? "
    		            + "             and UINP.CHARGEDFORLOSS = 'Y' "
    		            + "             and UI.STATUS_ID <> ?";
    		}else{
    	    	sqlStatement ="select UINP.UNIQUEITEM_ID \t" 
    	                + "            from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\t"
    	                + "           where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
    	                + "            and UINP.WEARERINVENTORY_ID = ? "
    	                + "            and UI.CUSTOMEROWNED = 'N' "
    	                + "            and UINP.CHARGEDFORLOSS = 'Y' "
    	                + "             and UI.STATUS_ID <> ? ";
    	    	
    		}
    		stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index ++, wearerInventoryID);
        	if (onlyReplacedItems && invoiceDate != null) {
        		stmt.setLong(index ++, autoReplacementFlag.getID());
        		stmt.setLong(index ++, autoDecreaseFlag.getID());
        		stmt.setDate(index ++, invoiceDate);
        	}
        	// The status placeholder is always last, so its index depends on whether the three
        	// flag parameters were bound before it.
        	stmt.setLong(index, getStatusInStockID());
        	rs = stmt.executeQuery();
        	
        	while(rs.next()){
        		result.add(rs.getLong(1));
        	}
    	} catch (SQLException ex) {
    		ExceptionHandlerServer.handle(ex);
			return result;
		}finally{
			DbUtils.close(rs, stmt);
		}
    	return result;
    }
    
    /**
     * Resolves the status id for code "10" of type "UI"; returns 0 after logging when not found,
     * which makes the <> filter exclude nothing.
     */
    private long getStatusInStockID() {
        try {
            return appServerCache.getStatusID("UI", "10", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
            return 0;
        }
    }

    /**
     * Deletes every flag row of this flag id on the item, regardless of start date; deleting zero
     * rows is not treated as an error.
     */
    public void removeUniqueItemAutoReplacementFlag(long uniqueItemID, long autoReplacementFlagID) throws ServerArchipelException{
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs =null;
         try{
	         stmt = con.prepareStatement("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?");
	         stmt.setLong(1, uniqueItemID);
	         stmt.setLong(2, autoReplacementFlagID);
	         stmt.executeUpdate();
         }catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return;
		} finally{
      		DbUtils.close(rs, stmt);
      	}
    }

    /**
     * Overwrites the returned quantity rather than adding to it, and stamps the current session
     * user and local time.
     */
    public void updateWearerInventoryReturnedQty(int noItems, long wearerInventoryID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
	        stmt = con.prepareStatement("update WEARERINVENTORY set RETURNEDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?");
	        stmt.setInt(1, noItems);
	        stmt.setLong(2, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
	        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
	        stmt.setLong(4, wearerInventoryID);
	        stmt.executeUpdate();
       }catch(SQLException ex){
    		ExceptionHandlerServer.handle(ex);
    		return;
    	}finally{
    		DbUtils.close(rs, stmt);
    	}
    }

  
}
