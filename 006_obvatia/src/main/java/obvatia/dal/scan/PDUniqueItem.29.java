package obvatia.dal.scan;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.ors.PDProductORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDStatus pdStatus;

    private PDProductORPack pdProductORPack;

    /**
     * Marks the OR pack that holds this item as in use and stamps its in-scan time. The item's own
     * ID is the default target, so when no enclosing pack is found the in-scan timestamp is
     * written against the item itself.
     */
    public void updateORPackStatus(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long ORPackID = uniqueItem.getID();
        // Finds the pack whose unique contents include this item, skipping packs already at OR
        // status code 50, 60 or 70, so a pack that is already in use is not moved again.
        String sqlStatement = "SELECT ui.uniqueitem_id, ui.status_id" +

                " FROM uniqueitem ui, uniqueorpack uop, uniqueorpackcontents uopc," +
                " uniqueorpackuniquecontents uopuc" +
                " WHERE ui.uniqueitem_id = uop.uniqueitem_id AND uop.uniqueitem_id = uopc.uniqueitem_id" +
                " AND uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id AND uopuc.uniqueitem_id = ? " +
                " AND ui.status_id NOT IN (SELECT status_id FROM status WHERE upper(statustype)= 'OR' AND code IN( '50', '60', '70' ))";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem.getID());
            rs = stmt.executeQuery();
            // Only the first matching pack is used. Any further rows are ignored.
            if (rs.next()) {
                ORPackID = rs.getLong(1);
                long prevStatusID = rs.getLong(2);
                //Get first the status Object
                Status statusUsed = new Status();
                statusUsed.setStatusType("OR");
                statusUsed.setCode("50");
                // Resolves the ID of status OR/50 through the unique index on status type plus
                // code. The update below reads that ID from this same object.
                pdStatus.loadByUniqueIndex(statusUsed);

                sqlStatement = "UPDATE uniqueitem SET status_id = ?, prevstatus_id = ?," +
                        " statuschangedate = ? WHERE uniqueitem_id = ? ";
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, statusUsed.getID());
                // Keeps the pack's old status so it can be restored later.
                stmt.setLong(2, prevStatusID);
                stmt.setDate(3, Date.valueOf(LocalDate.now()));
                stmt.setLong(4, ORPackID);
                stmt.executeUpdate();
            }
            // Releases the first statement before reusing the variable. Closing it a second time
            // in finally must be tolerated by DbUtils.close.
            DbUtils.close(rs, stmt);

            // This runs whether or not a pack was found. Only the date part of today is stored in
            // inscanTimestamp.
            sqlStatement = "UPDATE uniqueORPack SET inscanTimestamp = ? WHERE uniqueitem_id= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, Date.valueOf(LocalDate.now()));
            stmt.setLong(2, ORPackID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True only when the item has a pack row and a sterile row. If the count cannot be read as an
     * integer, it falls back to -1, which gives false.
     */
    public boolean existsORPackSterileForUniqueItem(long uniqueItemID) throws ServerArchipelException {

        long count = -1;

        String sqlString = " SELECT COUNT (1)"
                + " FROM UNIQUEITEM, " +
                "     UNIQUEORPACK, " +
                "     UNIQUEORPACKSTERILE " +
                "WHERE UNIQUEITEM.UNIQUEITEM_ID = UNIQUEORPACK.UNIQUEITEM_ID " +
                "      AND UNIQUEORPACK.UNIQUEITEM_ID = UNIQUEORPACKSTERILE.UNIQUEITEM_ID ";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM.UNIQUEITEM_ID", 1, uniqueItemID, 9);
        count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return count > 0;
    }

    /**
     * Clears the delivery time and delivery employee on the pack row. If no row matches, nothing
     * changes and the debug log shows 0.
     */
    public void updateUniqueItemORPack(long uniqueItemID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE UNIQUEORPACK UIP  SET UIP.DELIVERYTIMESTAMP = NULL, UIP.DELIVERYEMPLOYEE_ID = NULL  WHERE UIP.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);

            int rows = stmt.executeUpdate();
            logger.debug("updateUniqueItemORPack updated " + rows + " records on UNIQUEORPACK table");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Rolls the item back to its previous status and stay. The status change date and the row
     * timestamp both come from the same clock reading, so they always agree.
     */
    public void updateUniqueItemPreviousStatusAndStay(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        long currentTime = System.currentTimeMillis();
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                    "update uniqueitem ui " +
                            "   set ui.status_id = ?, " +
                            "       ui.stay_id = ?, " +
                            "   \t \tui.statuschangedate = ?, " +
                            "\t\t\t\tui.distributionpoint_id = ?, " +
                            "\t\t\t\tui.systemuser_id = ?, " +
                            "\t\t\t\tui.timestamp = ? " +
                            " where ui.uniqueitem_id = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Requires the item to carry a previous status and a previous stay; neither is checked
            // for null here.
            stmt.setLong(idx++, uniqueItem.getPrevStatus().getID());
            stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
            stmt.setDate(idx++, new Date(currentTime));

            if (uniqueItem.getLastDistributionPoint() != null) {
                stmt.setLong(idx++, uniqueItem.getLastDistributionPoint().getID());
            } else {
                // A missing last distribution point clears the column instead of keeping its old
                // value.
                stmt.setNull(idx++, 0);
            }

            // Records the user of the current session as the one who made the change.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(currentTime));

            stmt.setLong(idx++, uniqueItem.getID());

            int rows = stmt.executeUpdate();
            logger.debug("updateUniqueItemORPack updated " + rows + " records on UNIQUEORPACK table");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns one entry per unique item in this pack's contents. Each entry carries only its ID.
     * If there are no contents, the list is empty.
     */
    public List<UniqueItemNonPool> getAllUniqueItemForORPackContent(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        UniqueItemNonPool ui = null;
        try {
            String sqlStatement = " SELECT UPC_CROSS.UNIQUEITEM_ID \t\t" +
                    "FROM UNIQUEORPACKUNIQUECONTENTS UPC_CROSS, \t\t\t\t UNIQUEORPACKCONTENTS UPC " +
                    " WHERE UPC.UNIQUEORPACKCONTENTS_ID = UPC_CROSS.UNIQUEORPACKCONTENTS_ID  " +
                    "\tAND UPC.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ui = new UniqueItemNonPool(rs.getLong(1));
                al.add(ui);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns null when the item has no planned outbound route with a stop for the given customer.
     * The ID is copied into a new object and the passed-in object is left unchanged.
     */
    public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemScanInfo uisi2 = null;
        try {
            String sqlStatement = "\tselect r.routenumber, r.description, rs.stopnumber, r.route_id from route r, uniqueitemroute uir, uniqueitem ui, routestop rs\n" +
                    "\twhere ui.uniqueitem_id = ?\n" +
                    "\tand uir.uniqueitem_id = ui.uniqueitem_id\n" +
                    "\tand uir.plannedoutroute_id = r.route_id\n" +
                    "\tand rs.route_id = r.route_id\n" +
                    "\tand ui.planneddeliverydate >= rs.dateactive and ui.planneddeliverydate <=rs.dateinactive\n" +
                    "\tand rs.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uisi.getId());
            stmt.setLong(2, uisi.getCustomerID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                uisi2 = new UniqueItemScanInfo();
                uisi2.setId(uisi.getId());
                uisi2.setOutRouteNumber(rs.getInt(1));
                uisi2.setOutRouteDescription(rs.getString(2));
                uisi2.setOutRouteStopNr(rs.getInt(3));
                uisi2.setOutRouteID(rs.getLong(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uisi2;
    }

    /**
     * this method gets the information about the pack - ORS. It is used by the
     * client to validate the scan and information is shown on the client
     * screen. It will check if the pack has already been assigned to a cart.
     * It also checks if the pack expiration date has passed.
     */
    public ArrayList getUniqueItemInfoORSForScan(String primaryID, int scanType)
            throws ServerArchipelException {
        ArrayList uisi = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long currentLanguageID = getSession().getCurrentLanguage().getID();
        try {
            // order is important in the last descriptions to be retrieved, this is: treatment type - status
            sqlString = "SELECT ui.uniqueitem_id, ui.poolitem, ui.businessunit_id, ui.status_id, s.code, uop.treatmenttype_id, ui.expirationdate, " +
                    "\t\t\tuop.stockexpirationdate, tt.code, tt.color, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype") + ","
                    + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "status") +
                    "\t\t\t\t, (select cuid.primaryid from cartuniqueid cuid, uniqueorpackcart uopc where uopc.cart_id=cuid.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id and cuid.plant_id = ?)," +
                    "(select c.cartnumber from cart c, uniqueorpackcart uopc where uopc.cart_id=c.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id ), " +
                    "p.active" +
                    " FROM uniqueitem ui,   " +
                    "\t\t\tuniqueorpack uop left outer join treatmenttype tt on uop.treatmenttype_id = tt.treatmenttype_id\n  " +
                    "\t\t\t, status s, product p  " +
                    "WHERE ui.primaryid = ?   " +
                    "\tand ui.uniqueitem_id = uop.uniqueitem_id " +
                    "\t\tand ui.status_id = s.status_id" +
                    "  and ui.product_id = p.product_id";
            stmt = con.prepareStatement(sqlString);
            // The first two parameters fill the language placeholders of the two description
            // sub-selects. They must come before the plant and primary ID parameters because they
            // appear earlier in the SQL.
            stmt.setLong(1, currentLanguageID);
            stmt.setLong(2, currentLanguageID);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setString(4, primaryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"),
                        getResourceBundle().getString("msgNotAnORPack"));
            }
            // The product is rejected only for an explicit "N". A null active flag passes.
            if ("N".equalsIgnoreCase(rs.getString(15))) {
                throw new ServerArchipelException(getResourceBundle().getString("msgProductIsInactive"),
                        getResourceBundle().getString("msgProductIsInactive"));
            }
            /* Verifiy first if it is a Pack Contents */
            if (pdProductORPack.isORPackContents(rs.getLong(1)) != null) {
                throw new ServerArchipelException(getResourceBundle().getString("msgPackIsContents"),
                        getResourceBundle().getString("msgPackIsContents"));
            }
            uisi = new ArrayList();
            // Only items whose pool item value is 3 are accepted as OR labels.
            if (rs.getInt(2) != 3) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNotORLabel"),
                        getResourceBundle().getString("msgNotORLabel"));
            }
            String statusCode = rs.getString(5);
            // for scan type 29 the pack must have status code 20, otherwise it is an error
            if (scanType == 29 && !"20".equalsIgnoreCase(statusCode)) {
                // if status is loaded then it means it is already assigned to cart
                if ("25".equalsIgnoreCase(statusCode) || "30".equalsIgnoreCase(statusCode)) {
                    // The cart ID is shown only if the pack really has a cart in this plant.
                    // Otherwise the check falls through to the status message.
                    String cartIDCode = rs.getString(13);
                    if (!rs.wasNull()) {
                        throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode,
                                getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode);
                    }
                }
                // now get the status of the current pack
                String statusDesc = rs.getString(12);
                // Any status other than the required one fails here whenever a status description
                // exists. Only a missing description lets the scan continue.
                if (!rs.wasNull()) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc,
                            getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc);
                }
            }
            // same check with status code 10 for scan types 28 and 30
            if ((scanType == 28 || scanType == 30) && !"10".equalsIgnoreCase(statusCode)) {
                // For these scan types, code 30 is not treated as loaded, unlike scan type 29.
                if ("25".equalsIgnoreCase(statusCode)) {
                    String cartIDCode = rs.getString(13);
                    if (!rs.wasNull()) {
                        throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode,
                                getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode);
                    }
                }
                // now get the status of the current pack
                String statusDesc = rs.getString(12);
                if (!rs.wasNull()) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + " "
                            + statusDesc,
                            getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc);
                }
            }
            Date packExpirationDate = rs.getDate(7); // pack expiration date
            // "<= 0" means a pack that expires today already counts as expired.
            if (!rs.wasNull() && ABSDateUtils.compareSQLDates(packExpirationDate, Date.valueOf(LocalDate.now())) <= 0) {
                throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"),
                        getResourceBundle().getString("msgPackExpired"));
            }

            Date stockExpirationDate = rs.getDate(8);
            if (!rs.wasNull()) {
                uisi.add(stockExpirationDate);
            } else {
                uisi.add(null);
            }
            uisi.add(rs.getString(9)); // TreatmentType Code
            uisi.add(rs.getString(10));
            uisi.add(rs.getString(11));
            long ttID = rs.getLong(6);
            if (rs.wasNull()) {
                // for scan type 29 the treatment type is mandatory (cannot be null)
                if (scanType == 29) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgNonSterilePack"),
                            getResourceBundle().getString("msgNonSterilePack"));
                }
                uisi.add(null);// treatmenttypeid
            } else {
                uisi.add(ttID);// treatmenttypeid
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uisi;
    }

    public ArrayList getUniqueItemInfoORSForQuickAssembleScan(String primaryID, UniqueItemScanInfo uisiFirst)
            throws ServerArchipelException {
        ArrayList uisi = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long currentLanguageID = getSession().getCurrentLanguage().getID();
        try {
            // order is important in the last descriptions to be retrieved, this is: treatment type - status
            sqlString = "SELECT UI.UNIQUEITEM_ID, UI.POOLITEM, UI.BUSINESSUNIT_ID, UI.STATUS_ID, S.CODE, UOP.TREATMENTTYPE_ID, UI.EXPIRATIONDATE, "
                    + "UOP.STOCKEXPIRATIONDATE, TT.CODE, TT.COLOR, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("TT.TREATMENTTYPE_ID", "TREATMENTTYPE", currentLanguageID+"") + ","
                    + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", currentLanguageID+"") + ","
                    + "(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ),"
                    + "(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ),"
                    + " UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.PRIMARYID  "
                    + "FROM UNIQUEITEM UI, UNIQUEORPACK UOP LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID,  "
                    + "STATUS S  WHERE UI.PRIMARYID = ?  AND UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID  AND UI.STATUS_ID = S.STATUS_ID ";
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, primaryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"),
                        getResourceBundle().getString("msgNotAnORPack"));
            }
            /* Verifiy first if it is a Pack Contents */
            if (pdProductORPack.isORPackContents(rs.getLong(1)) != null) {
                throw new ServerArchipelException(getResourceBundle().getString("msgPackIsContents"),
                        getResourceBundle().getString("msgPackIsContents"));
            }
            uisi = new ArrayList();
            if (rs.getInt(2) != 3) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNotORLabel"),
                        getResourceBundle().getString("msgNotORLabel"));
            }
            String statusCode = rs.getString(5);
            // if the status code is not 10, check whether the pack is already loaded
            if (!"10".equalsIgnoreCase(statusCode)) {
                // if status is loaded then it means it is already assigned to cart
                if ("25".equalsIgnoreCase(statusCode)) {
                    int cartNumber = rs.getInt(13);
                    if (!rs.wasNull()) {
                        throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartNumber,
                                getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartNumber);
                    }
                }
                // The status description is read but not used, so a pack with any other status
                // still passes here.
                rs.getString(12);
            }
            Date packExpirationDate = rs.getDate(7); // pack expiration date
            if (!rs.wasNull() && ABSDateUtils.compareSQLDates(packExpirationDate, Date.valueOf(LocalDate.now())) <= 0) {
                throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"),
                        getResourceBundle().getString("msgPackExpired"));
            }

            Date stockExpirationDate = rs.getDate(8);
            if (!rs.wasNull()) {
                uisi.add(stockExpirationDate);
            } else {
                uisi.add(null);
            }
            // now check if product, Dimension and Treatment type are the same as the first record in session
            long ttID = rs.getLong(6);
            if (rs.wasNull()) {
                // A missing treatment type becomes -1 so it can be compared with the first scanned
                // pack. Through the check below, an ID of 0 is also treated as -1. The -1 is what
                // gets returned in the list.
                ttID = -1;
            }
            // Every pack in a quick-assemble run must match the first one on product, size and
            // treatment type. Finishing method is not compared.
            if (rs.getLong(15) != uisiFirst.getProductID()
                    || rs.getLong(16) != uisiFirst.getSizeID()
                    || ((ttID != 0L) ? ttID : -1) != uisiFirst.getTreatmentTypeID()) {
                throw new ServerArchipelException(getResourceBundle().getString("msgProductSizeSterilizationNotsame"),
                        getResourceBundle().getString("msgProductSizeSterilizationNotsame"));
            }
            uisi.add(rs.getString(9)); // TreatmentType Code
            uisi.add(rs.getString(10));
            uisi.add(rs.getString(11));
            uisi.add(ttID);// treatmenttypeid 
            // now validate that the last idcode is not smaller than the first idcode
            if (ABSStringUtils.compareStrings(rs.getString(18), uisiFirst.getPrimaryID()) < 0) {
                throw new ServerArchipelException(getResourceBundle().getString("msgLastIDCodeBigger"),
                        getResourceBundle().getString("msgLastIDCodeBigger"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uisi;
    }

    /**
     * Delegates to the full variant of this method with the last flag set to true.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID,
                                                             byte allowPackContents, boolean useForMultiScan, long parentPackID, long packID)
            throws ServerArchipelException {

        return getUniqueItemInfoForScanInPack(IDCode, packageType, packContentsID, allowPackContents, useForMultiScan, parentPackID, packID, true);
    }

}
