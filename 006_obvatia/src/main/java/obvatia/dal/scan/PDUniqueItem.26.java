package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("rawtypes")
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private boolean hasORS() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
    }

    /**
     * Checks if the selected UniqueItems have related customer identical with the destination customer
     * @param uniqueItemsIDs - ArrayList of (Long) idUniqueItem its related customer will be checked
     * @param destinationCustomerID - ID of the destination customer
     */
    public boolean checkRelatedCustomerForMoveUniqueItems(ArrayList uniqueItemsIDs, long destinationCustomerID) throws ServerArchipelException {
        // No items means nothing can conflict, so the move is allowed without touching the
        // database.
        if (uniqueItemsIDs == null || uniqueItemsIDs.isEmpty()) {
            return true;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select c.customerrelated, c.debtor_id, c.commoncustomer_id, c.othercustomer_id, c.masteraccount_id, c.MASTERACCOUNT \n" +
                    "  from customer c where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, destinationCustomerID);
            rs = stmt.executeQuery();
            Customer c = new Customer(destinationCustomerID);
            long id= -1;
            // If the destination customer row is absent, c keeps its defaults and customerrelated
            // is whatever Customer initialises it to.
            if (rs.next()) {
                idx = 1;
                c.setCustomerRelated(rs.getInt(idx++));
                c.setDebtor(new Debtor(rs.getLong(idx++)));

                long idCommonCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    c.setCommonCustomer(new Customer(idCommonCust));
                }
                long idOtherCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    c.setOtherCustomer(new Customer(idOtherCust));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    // The MASTERACCOUNT flag column is read only when masteraccount_id is
                    // non-null; when the flag is 1 the customer is treated as having no master
                    // account (-1), so a related-customer rule of 3 can then never match a real
                    // customer ID.
                    if (rs.getInt(idx++)==1) {
                        c.setMasterAccount(new MasterAccount(-1L));
                    }else{
                        c.setMasterAccount(new MasterAccount(id));
                    }
                }else{
                    c.setMasterAccount(new MasterAccount(-1L));
                }
            }
            // The first statement is closed before stmt and rs are reused, so the finally block
            // only has to close the second pair.
            DbUtils.close(rs, stmt);

            // Builds the literal IN list, e.g. IDs [7, 12, 30] give "7, 12, 30 ". Every element
            // must be a Long or the cast throws ClassCastException.
            StringBuilder result = new StringBuilder("");
            for (int i = 0; i < uniqueItemsIDs.size(); i++) {
                ABSStringUtils.concatenateStringsToStringBuilder(result, ((Long)uniqueItemsIDs.get(i)).longValue() + (i < uniqueItemsIDs.size() - 1 ? ", ": " "));
            }
            String hlpStmt = result.toString();

            // Items with no related customer are excluded, so they never block a move; distinct
            // keeps each related customer checked once.
            sqlStatement =
                "select distinct ui.relatedcustomer_id from uniqueitem ui \n" +
                "  where ui.relatedcustomer_id is not null and \n" +
                "      ui.uniqueitem_id in (" + hlpStmt + ") ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            boolean allowCommonCustomer = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE)
                    || systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)
                    || CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
            
            id = -1;
            while (rs.next()) {
            	id = rs.getLong(1);
                // customerrelated decides which linked customer each item's related customer must
                // equal: 0 rejects any item with a related customer, 2 compares the debtor, 3 the
                // master account, 4 the common customer (only when allowCommonCustomer holds), 5
                // the other customer. Any other value accepts every item.
                if (c.getCustomerRelated() == 0
                        || (c.getCustomerRelated() == 2 && c.getDebtor().getID() != id)
                        || (c.getCustomerRelated() == 3 && c.getMasterAccount().getID() != id)
                        || (c.getCustomerRelated() == 4 && c.getCommonCustomer().getID() != id && allowCommonCustomer)
                        || (c.getCustomerRelated() == 5 && c.getOtherCustomer().getID() != id)
                   ) {
                    return false;
                }
            }
            // Reached only when every distinct related customer passed the rule; an SQLException
            // also ends in true after being handled.
            return true;
        } catch (SQLException e){
            ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * Updates UniqueItems residual value info & replacement price to 0 for a selected wearer
     * @param wearerID - wearer ID its UIs residual value info & replacement price will be updated
     */
    public void updateUIResValInfoForWearer(long wearerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            // Clears value data for every unique item linked through a non-pool record to any
            // employment of this wearer, and stamps each row with the current system user and
            // time.
            String sqlStatement =
                    "update uniqueitem ui " +
                    "   set ui.residualvalue       = 0, " +
                    "       ui.residualvalueamount = 0, " +
                    "       ui.replacementprice    = 0, " +
                    "       ui.systemuser_id       = ?, " +
                    "       ui.timestamp           = ? " +
                    " where exists (select 1 " +
                    "          from uniqueitemnonpool unp, weareremployment we " +
                    "         where unp.uniqueitem_id = ui.uniqueitem_id " +
                    "           and unp.weareremployment_id = we.weareremployment_id " +
                    "           and we.wearer_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            // The timestamp is taken from the application server clock, not the database clock.
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, wearerID);
            
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads UI by uniqueItemID for Move stock within stockroom action
     * @return UniqueItem object with filled fields
     */
    public UniqueItem getInfoForMoveStockWithinStockRoom(long uiID, long fromStockRoomID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem ui = null;
        try {
            con = Transaction.getConnection();
            // Inner joins require a fixed-info row, quality grade, product, size and a productsize
            // row for the product/size pair; if any is missing no row comes back and the method
            // returns null. Only the stock room location is outer-joined.
            String sqlStatement =
                    "select ui.uniqueitem_id, ui.primaryid, ui.status_id, st.code, st.statusType, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, \n" +
                    "       ui.product_id, p.code, ps.specialsize, p.volumeunits, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), p.typeofmerchandise, \n" +
                    "       ui.sizedefinition_id, s.code, \n" +
                    "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = s.sizedefinition_id and szd.language_id = ?), \n" +
                    "       uif.uniqueitem_id, uif.qualitygrade_id, q.code, q.newgarment, q.defectitem \n" +
                    "       ,srl.stockroomlocation_id, srl.rowcode, srl.locationcode, srl.stockroom_id \n" +
                    " from uniqueitem ui, uniqueitemfixedinfo uif" +
                    "  left outer join STOCKROOMLOCATION srl on uif.STOCKROOMLOCATION_id = srl.STOCKROOMLOCATION_id, " +
                    " status st, qualitygrade q \n" +
                    "     , product p, sizedefinition s, productsize ps \n" +
                    "where ui.uniqueitem_id = ? \n" +
                    "      and ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "      and ui.product_id = p.product_id \n" +
                    "      and ui.sizedefinition_id = s.sizedefinition_id \n" +
                    "      and uif.qualitygrade_id = q.qualitygrade_id \n" +
                    "      and ui.sizedefinition_id = ps.sizedefinition_id \n" +
                    "      and ui.product_id = ps.product_id \n" +
                    "      and ui.status_id = st.status_ID ";

            stmt = con.prepareStatement(sqlStatement);
            Language lang = getSession().getCurrentLanguage();
            int idx = 1;
            // The first two parameters are the session language for the product and size
            // description subselects; the third is the item ID.
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, uiID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                // The item is always built as UniqueItemNonPool, whatever kind of item the row
                // holds.
                ui = new UniqueItemNonPool(rs.getLong(idx++));
                ui.setPrimaryID(rs.getString(idx++));
                ui.setStatus(new Status(rs.getLong(idx++)));
                ui.getStatus().setCode(rs.getString(idx++));
                ui.getStatus().setStatusType(rs.getString(idx++));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ui.setRelatedCustomer(new Customer(id));
                } else {
                    ui.setRelatedCustomer(null);
                }
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.getProduct().setSpecialSize("Y".equals(rs.getString(idx++)));
                ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
                // A description subselect with no row for the language yields null, which is
                // stored as the description text.
                ui.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.getSizeDefinition().setCode(rs.getString(idx++));
                ui.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(rs.getLong(idx++)));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
                ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));
                
                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(id));
                	ui.getUniqueItemFixedInfo().getStockRoomLocation().setRowCode(rs.getString(idx++));
                	ui.getUniqueItemFixedInfo().getStockRoomLocation().setLocationCode(rs.getString(idx++));
                	ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(idx++)));
                }else{
                	// A missing stock room location still consumes its three columns (id, row,
                	// location, stock room), so idx stays aligned; the id itself was already
                	// consumed by the getLong above.
                	idx++;
                	idx++;
                	idx++;
                }
                
                // fromStockRoomID selects where the standard location is looked up, independent of
                // the stock room of the item's current location.
                loadStandardLocation(ui, fromStockRoomID);
            }
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
        }
        return ui;
    }

	/**
	 * Finds the default target location in the given stock room and stores its ID in
	 * lastDeliveryNoteNumber and its label in batchNumber. Priority-1 product locations are tried
	 * in query order; one not defined per size matches at once, one defined per size matches only
	 * if the item's size is listed. With no match, the stock room's first overflow location is
	 * used; with neither, both fields keep earlier values.
	 */
	public void loadStandardLocation(UniqueItem ui, long fromStockRoomID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs=null;
		ResultSet rs1=null;
		ResultSet rs2=null;
		// Defaults to 0 (row | location labels) when the setting cannot be read; a read failure is
		// only logged.
		int useStockRoomLocationArea = 0;
		try{
			useStockRoomLocationArea = systemSettingsAndModulesMgr.getIntSettingValue("USESTOCKROOMLOCATIONAREA");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting USESTOCKROOMLOCATIONAREA");
		}		
		try{
		String sqlStatement = "select slpp.standardlocationperproduct_id, slpp.definepersize, sl.stockroomlocation_id, ";
		if(useStockRoomLocationArea == 1){
			// Label example with area on: area "A", row "03", location "12" gives "A | 03 | 12";
			// with the setting off it is "03 | 12".
			sqlStatement += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
		}else{
			sqlStatement += " sl.rowcode || ' | ' || sl.locationcode\n";
		}
		sqlStatement += "  from standardlocationperproduct slpp, stockroomlocation sl\n" +
				        " where slpp.stockroomlocation_id = sl.stockroomlocation_id\n" + 
				        "   and sl.stockroom_id = ?\n" + 
				        "   and slpp.product_id = ?\n" + 
				        "   and slpp.priority = 1";

		String sqlStatement1 ="select 1 from standardlocationpersize slps\n "
				+ "where slps.standardlocationperproduct_id = ?\n "
				+ "and slps.sizedefinition_id = ?";

		String sqlStatement2 = "select sl.stockroomlocation_id, ";
		if(useStockRoomLocationArea == 1){
			sqlStatement2 += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
		}else{
			sqlStatement2 += " sl.rowcode || ' | ' || sl.locationcode\n";
		}
		sqlStatement2 += "  from stockroomlocation sl\n" +
				" where sl.stockroom_id = ?\n" +
				"   and sl.overflowlocation = 'Y'\n" +
				"   and rownum = 1";

		stmt1 = con.prepareStatement(sqlStatement1);
		
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, fromStockRoomID);
		stmt.setLong(2, ui.getProduct().getID());
		boolean locationFound = false;
		rs = stmt.executeQuery();
		while (rs.next()) {
			long id = rs.getLong(1);
			boolean isDefinePerSize = "Y".equals(rs.getString(2));
			// the standard location id and its label are carried in lastDeliveryNoteNumber and batchNumber
			ui.setLastDeliveryNoteNumber(rs.getLong(3));
			ui.setBatchNumber(rs.getString(4));
		
			if (!isDefinePerSize) {
				locationFound = true;
				break;
			} else {
			    stmt1.setLong(1, id);
				stmt1.setLong(2, ui.getSizeDefinition().getID());
				// stmt1 is re-executed per candidate; each new execution closes the previous rs1,
				// and only the last one is closed in finally.
				rs1 = stmt1.executeQuery();
				if(rs1.next()){
					locationFound = true;
					break;
				}
			}
			
		}
		if (!locationFound) {
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt2.setLong(1, fromStockRoomID);
		    rs2 = stmt2.executeQuery();
			if (rs2.next()) {
				ui.setLastDeliveryNoteNumber(rs2.getLong(1));
				ui.setBatchNumber(rs2.getString(2));
			}
		}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
			DbUtils.close(rs1, stmt1);
			DbUtils.close(rs2, stmt2);
		}
		
	}
	
	/**
	 * With uniqueItemIDs given, only those items are selected and the location, product, size,
	 * grade and customer filters are all ignored; otherwise all filters apply. Only items with
	 * status type UI and code 10 are ever returned, sorted by product code, size code and primary
	 * ID.
	 */
	public ArrayList getInfoForMoveStockWithinStockRoom(long fromLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
                                                        int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIDs, long minStockroomID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                    "select ui.uniqueitem_id, ui.primaryid, b.SECONDARYID, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, ui.stay_id, ui.prevstay_id, ui.status_id, \n" +
                    "       uif.stockroomlocation_id, \n" +
                    "       ui.product_id, p.code, p.volumeunits, p.supplier_id, p.typeofmerchandise, ui.sizedefinition_id, s.code, \n" +
                    "       uif.qualitygrade_id, qg.code, qg.newgarment, qg.defectitem, \n" +
                    "       (select count(*) from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id and \n" +
                    "           m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N') \n" +
                    " from uniqueitem ui left outer join SECONDARYUNIQUEITEM b on ui.uniqueitem_id = b.uniqueitem_id " +
                    "     , uniqueitemfixedinfo uif, status st, qualitygrade qg \n" +
                    "     , product p \n" +
                    "     , sizedefinition s \n" +
                    "where ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "      and ui.status_id = st.status_id \n" +
                    "      and st.statustype = 'UI' and st.code = '10' \n" +
                    "      and ui.product_id = p.product_id \n" +
                    "      and ui.sizedefinition_id = s.sizedefinition_id \n" +
                    "      and uif.qualitygrade_id = qg.qualitygrade_id \n";

            if (uniqueItemIDs != null && !uniqueItemIDs.isEmpty()) {
                // The placeholder count must equal the list size, because the binding loop below
                // sets one Long per element in the same order.
                sqlStatement += " AND (" +prepareConditionsForSqlInSplitted("ui.uniqueitem_id", uniqueItemIDs.size()) +") ";
            } else {
                sqlStatement +=
                    "      and uif.stockroomlocation_id = ? \n" +
                    (minProductCode != null && maxProductCode != null ? "      and p.code >= ? and p.code <= ? \n" : "") +
                    (minSizeCode != null && maxSizeCode != null ? "      and s.code >= ? and s.code <= ? \n" : "");

                String sqlStockGrade = "";
                // Grade types: 1 new and not defective, 2 used and not defective, 3 either of
                // those, 4 used and defective; any other value applies no grade filter.
                if (stockGradeType == 1) {
                    sqlStockGrade = "      and qg.newgarment = 'Y' and qg.defectitem = 'N'";
                }
                if (stockGradeType == 2) {
                    sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'N'";
                }
                if (stockGradeType == 3) {
                    sqlStockGrade = "      and (qg.newgarment = 'Y' or (qg.newgarment = 'N' and qg.defectitem = 'N'))";
                }
                if (stockGradeType == 4) {
                    sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'Y'";
                }
                sqlStatement += sqlStockGrade + " \n";
                if (customerRelatedStock) {
                    // relatedCustomerID is a long, so concatenating it directly cannot add extra
                    // SQL text.
                    sqlStatement += "      and ui.relatedcustomer_id = " + relatedCustomerID
                            + "      and ui.customerowned = '" + (customerOwnedStock?"Y":"N") + "' \n";
                } else {
                    // Without customer-related stock, only free stock qualifies: no related
                    // customer (NULL or 0) and not customer-owned.
                    sqlStatement += "      and nvl(ui.relatedcustomer_id, 0) = 0 and ui.customerowned = 'N' \n";
                }
            }
            sqlStatement += " order by p.code, s.code, ui.primaryid ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (uniqueItemIDs != null && !uniqueItemIDs.isEmpty()) {
                for (int i = 0; i < uniqueItemIDs.size(); i++) {
                    stmt.setLong(idx++, (Long)uniqueItemIDs.get(i));
                }
            } else {
                stmt.setLong(idx++, fromLocationID);
                if (minProductCode != null && maxProductCode != null) {
                    stmt.setString(idx++, minProductCode);
                    stmt.setString(idx++, maxProductCode);
                }
                if (minSizeCode != null && maxSizeCode != null) {
                    stmt.setString(idx++, minSizeCode);
                    stmt.setString(idx++, maxSizeCode);
                }
            }
            UniqueItem ui = null;
            rs = stmt.executeQuery();
            long id = 0;
            while (rs.next()) {
                idx = 1;
                ui = new UniqueItemNonPool(rs.getLong(idx++));
                ui.setPrimaryID(rs.getString(idx++));
                ui.setSecondaryID(rs.getString(idx++));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ui.setRelatedCustomer(new Customer(id));
                } else {
                    ui.setRelatedCustomer(null);
                }
                // A non-null stay_id is assumed; a SQL NULL would read as 0 and become Stay(0)
                // with no null check, unlike prevstay_id below.
                ui.setStay(new Stay(rs.getLong(idx++)));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ui.setPrevStay(new Stay(id));
                } else {
                    ui.setPrevStay(null);
                }
                ui.setStatus(new Status(rs.getLong(idx++)));
                // Status type and code are set from the query filter, which guarantees UI/10 for
                // every row.
                ui.getStatus().setStatusType("UI");
                ui.getStatus().setCode("10");
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
                // The location's stock room is set to minStockroomID rather than read from the
                // database, and the same ID drives the standard location lookup below.
                ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(minStockroomID));
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
                ui.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
                ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.getSizeDefinition().setCode(rs.getString(idx++));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
                ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));
                ui.setAllUniqueItemModifications(null);
                long modificationID = rs.getLong(idx++);
                // The column is a count of modifications that make the item non-standard size, not
                // an ID; any count above 0 is marked by one placeholder modification with sequence
                // number 1, and none leaves the list null.
                if (!rs.wasNull() && modificationID > 0) {
                    ArrayList uiModifications = new ArrayList();
                    UniqueItemModification uim = null;
                    uim = new UniqueItemModification();
                    uim.setSequenceNumber((short)1);
                    uiModifications.add(uim);
                    ui.setAllUniqueItemModifications(uiModifications);
                }
                loadStandardLocation(ui, minStockroomID);
                data.add(ui);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

} // End PDUniqueItem
