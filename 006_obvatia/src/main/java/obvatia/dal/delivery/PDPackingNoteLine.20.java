package obvatia.dal.delivery;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.bpa.StockQuantityForType4DTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private PDSizeDefinition pdSizeDefinition;

    /**
     * Updates the to be delivered and delivered quantities of a packing note line for BPA
     *
     * @param packingNoteLineID
     *            the packing note line ID
     * @param toBeDelivered
     *            number of items that need to be delivered to the customer
     * @param delivered
     *            number of items that had been delivered to the customer
     * @throws ServerArchipelException
     */
    public void updatePackingNoteLineQuantitiesForBPA(long packingNoteLineID, int toBeDelivered, int delivered)
            throws ServerArchipelException {
        // The connection belongs to the current transaction and is not closed here; only the
        // statement is released.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int index = 1;
        try {
            String sqlStatement = "update PACKINGNOTELINE PNL\r\n"//
                    + "   set PNL.SYSTEMUSER_ID       = ?,\r\n"//
                    + "       PNL.TIMESTAMP           = ?,\r\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT = ?,\r\n"//
                    + "       PNL.DELIVEREDAMOUNT     = ?\r\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            // The user and timestamp are written with every change, recording who last touched the
            // line.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(index++, toBeDelivered);
            stmt.setInt(index++, delivered);
            stmt.setLong(index, packingNoteLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads the PackingNote line for BPA based on the packingNoteID, product, size definition and finishing method IDs
     *
     * @param packingNoteID
     *            the packing note ID
     * @param productID
     *            the product ID
     * @param sizeDefinitionID
     *            the size definition ID
     * @param finishingMethodID
     *            the finishing method ID
     * @return PackingNoteLine the loaded packing note line
     * @throws ServerArchipelException
     */
    public PackingNoteLine getPackingNoteLineForBPA(long packingNoteID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        try {
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\r\n"//
                    + "       PNL.PUTUPTYPE,\r\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT,\r\n"//
                    + "       PNL.DELIVEREDAMOUNT,\r\n"//
                    + "       PNL.STANDARDAMOUNT\r\n"//
                    + "  from PACKINGNOTELINE PNL\r\n"//
                    + " where PNL.PACKINGNOTE_ID = ?\r\n"//
                    + "   and PNL.PRODUCT_ID = ?\r\n"//
                    + "   and PNL.SIZEDEFINITION_ID = ?\r\n"//
                    + "   and PNL.FINISHINGMETHOD_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index, finishingMethodID);
            rs = stmt.executeQuery();
            // Only the first matching row is used; when no line matches, this returns null.
            if (rs.next()) {
                index = 1;
                packingNoteLine = new PackingNoteLine(rs.getLong(index++));
                packingNoteLine.setPutUpType(rs.getInt(index++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setStandardAmount(rs.getInt(index));
                // The delivery schemes are loaded with a further query keyed on the ID just read.
                packingNoteLine.setAllDeliverySchemes(
                        genericLoadAll(packingNoteLine.getID(), PackingNoteLinePerDelScheme.class));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Retrieves the toBeDelivered quantity for all Product/Size from a PN
     *
     * @param packingNoteID
     *            the packing note ID
     * @return the summed to be delivered amount, 0 if there is none
     * @throws ServerArchipelException
     */
    public int getSumOfToBeDeliveredAmountForPackingNoteID(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // SUM yields one row with a null value when the packing note has no lines; getInt
            // turns that null into 0.
            String sqlStatement = "select sum(PNL.TOBEDELIVEREDAMOUNT)\r\n"//
                    + "  from PACKINGNOTELINE PNL\r\n"//
                    + " where PNL.PACKINGNOTE_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is also reached when the handler does not rethrow, so callers cannot tell a failure
        // from an empty note by the value alone.
        return 0;
    }

    /**
     * Load some necessary values (idInvoiceHeader, idProductListPerCustomer, idProduct, idSizeDefinition, idCustomer,
     * idFinishingMethod, billing method, origin) for a PN Line delivery invoice
     *
     * @param packingNoteLineID
     *            the PN line ID
     * @param invoiceDate
     *            the date the product list per customer has to be active on
     * @return a PackingNoteLine
     * @throws ServerArchipelException
     */
    public PackingNoteLine loadMinimalInfoForPNLDelivInv(long packingNoteLineID, Date invoiceDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The size star ID lets a product list entry defined for all sizes match a line whose own
        // size has no entry of its own.
        long sizeStarID = pdSizeDefinition.getSizeStarID();

        // The line is created up front, so the caller always gets an object with its ID set, even
        // when no active product list entry matches; then every other field stays unset.
        PackingNoteLine packingNoteLine = new PackingNoteLine(packingNoteLineID);
        int index = 1;
        try {
            String sqlStatement = "select PNL.INVOICEHEADER_ID,\r\n"//
                    + "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n"//
                    + "       PNL.PRODUCT_ID,\r\n"//
                    + "       PNL.SIZEDEFINITION_ID,\r\n"//
                    + "       PNL.FINISHINGMETHOD_ID,\r\n"//
                    + "       D.CUSTOMER_ID,\r\n"//
                    + "       PLPC.BILLINGMETHOD,\r\n"//
                    + "       PNL.ORIGIN\r\n"//
                    + "  from PACKINGNOTELINE        PNL,\r\n"//
                    + "       PACKINGNOTE            PN,\r\n"//
                    + "       DISTRIBUTIONPOINT      DP,\r\n"//
                    + "       DEPARTMENT             D,\r\n"//
                    + "       PRODUCTLISTPERCUSTOMER PLPC\r\n"//
                    + " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"//
                    + "   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n"//
                    + "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n"//
                    + "   and PNL.PACKINGNOTELINE_ID = ?\r\n"//
                    + "   and PLPC.CUSTOMER_ID = D.CUSTOMER_ID\r\n"//
                    + "   and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n"//
                    + "   and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or\r\n"//
                    + "       PLPC.SIZEDEFINITION_ID = ?)\r\n"//
                    + "   and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID \r\n" //
                    + "\t\tand PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? \r\n"//
                    + "  order by PLPC.SIZEDEFINITION_ID desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            // The bind order follows the placeholders: line ID, then size star ID, then the same
            // invoice date for both the active and inactive bounds.
            stmt.setLong(2, sizeStarID);
            stmt.setDate(3, invoiceDate);
            stmt.setDate(4, invoiceDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(index++);
                // The invoice header is set only when the line already has one; a null column
                // leaves it unset rather than creating a header with ID 0.
                if (!rs.wasNull()) {
                    packingNoteLine.setInvoiceHeader(new InvoiceHeader(id));
                }
                packingNoteLine.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
                packingNoteLine.setProduct(new Product(rs.getLong(index++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                packingNoteLine.getProductListPerCustomer().setCustomerID(rs.getLong(index++));
                packingNoteLine.getProductListPerCustomer().setBillingMethod(rs.getInt(index++));
                packingNoteLine.setOrigin(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Updates the total packed quantity for the packing note line for Customer Logo Material products
     *
     * @param packingNoteLineID
     *            the packingNoteLine ID
     * @throws ServerArchipelException
     */
    public void updateCustomerLogoMatPNLRecord(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int index = 1;
        try {
            // The delivered amount is recalculated from all route control bulk pack stops of the
            // line, replacing whatever value was stored before.
            String sqlStatement = "update PACKINGNOTELINE PNL\r\n"//
                    + "   set PNL.DELIVEREDAMOUNT =\r\n"//
                    + "       (select case\r\n" //
                    + "                 when sum(RCBPS.QUANTITYPACKED) is null then\r\n"//
                    + "                  0\r\n"//
                    + "                 else\r\n"//
                    + "                  sum(RCBPS.QUANTITYPACKED)\r\n"//
                    + "               end\r\n"//
                    + "          from ROUTECONTROLBULKPACKSTOP RCBPS\r\n"//
                    + "         where RCBPS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID),\r\n"//
                    + "       PNL.SYSTEMUSER_ID   = ?,\r\n"//
                    + "       PNL.TIMESTAMP       = ?\r\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the preferred picking location and stock room holding new garments of the given product and size for
     * the plant of the route control, optionally limited to one stock room
     */
    public StockQuantityForType4DTO getStockQuantityForType4(long productID, long sizeDefinitionID, long routeControlID,
            long stockRoomID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        StockQuantityForType4DTO stockQuantityForType4DTO = null;
        try {
            String sqlStatement = "select SL.STOCKROOMLOCATION_ID, SL.STOCKROOM_ID\r\n" //
                    + "  from STOCKROOMLOCATION SL\r\n" //
                    + "  join LOCATIONTYPE LT\r\n" //
                    + "    on LT.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID\r\n" //
                    + "  join STOCKQUANTITY SQ\r\n" //
                    + "    on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\r\n" //
                    + "  join STOCKRESERVATIONPERGRADE SRG\r\n" //
                    + "    on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\r\n" //
                    + "  join STOCKDEFINITIONPERITEM SDI\r\n" //
                    + "    on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\r\n" //
                    + "  join STANDARDLOCATIONPERPRODUCT SLPP\r\n" //
                    + "    on SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\r\n" //
                    + "   and SLPP.PRODUCT_ID = SDI.PRODUCT_ID\r\n" //
                    + "  join STOCKROOM SR\r\n" //
                    + "    on SR.STOCKROOM_ID = SDI.STOCKROOM_ID\r\n" //
                    + "  join STOCKROOMSSERVICINGBU SRSB\r\n" //
                    + "    on SRSB.STOCKROOM_ID = SR.STOCKROOM_ID\r\n" //
                    + "  join BUSINESSUNIT BU\r\n" //
                    + "    on BU.BUSINESSUNIT_ID = SRSB.BUSINESSUNIT_ID\r\n" //
                    + "  join QUALITYGRADE Q\r\n" //
                    + "    on Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID, ROUTECONTROL RC\r\n" //
                    + " where LT.PICKINGLOCATION = ?\r\n" //
                    + "   and SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID\r\n" //
                    + "   and Q.NEWGARMENT = ?\r\n" //
                    + "   and SL.STOCKROOM_ID = SDI.STOCKROOM_ID\r\n" //
                    + "   and RC.ROUTECONTROL_ID = ?\r\n" //
                    + "   and BU.PLANT_ID = RC.PLANT_ID\r\n" //
                    + "   and SDI.PRODUCT_ID = ?\r\n" //
                    + "   and SDI.SIZEDEFINITION_ID = ?\r\n" //
                    + (stockRoomID > 0 ? "   and SR.STOCKROOM_ID = ?\r\n" : "") //
                    + " order by SRSB.PRIORITY asc, SLPP.PRIORITY asc, SQ.QTYNONUNIQUE desc\r\n"; //
            stmt = con.prepareStatement(sqlStatement);
            // The first "Y" must be a picking location and the second a new-garment quality grade,
            // matching the order of the first two placeholders.
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            // The extra placeholder exists only when the stock room filter was appended above, so
            // it must be bound under the same condition, or the parameter count will not match.
            if (stockRoomID > 0) {
                stmt.setLong(index, stockRoomID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                stockQuantityForType4DTO = new StockQuantityForType4DTO();
                stockQuantityForType4DTO.setPassiveStockLocationID(rs.getLong(index++));
                stockQuantityForType4DTO.setProductID(productID);
                stockQuantityForType4DTO.setSizeDefinitionID(sizeDefinitionID);
                stockQuantityForType4DTO.setStockroomID(rs.getLong(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockQuantityForType4DTO;
    }

    /**
     * Loads all lines of a packing note with product, size and finishing method details in the current language,
     * ordered by packing sequence
     */
    public List<PackingNoteLine> getPackingNoteLines(long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();
        try {
            // Each description subselect carries its own language placeholder, and all three come
            // before the packing note ID in the text. This is why three language IDs are bound
            // first.
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\n"//
                    + "       PNL.PRODUCT_ID,\n"//
                    + "       P.CODE                  PRODCODE,\n"//
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?")//
                    + ",\n"//
                    + "       P.PACKTYPE,\n"//
                    + "       P.UNIQUEPOOLITEM,\n"//
                    + "       (select DECODE(PS.THEORETICALWEIGHT,\n"//
                    + "                      0,\r\n"//
                    + "                      P.THEORETICALWEIGHT,\n"//
                    + "                      PS.THEORETICALWEIGHT)\n"//
                    + "          from PRODUCTSIZE PS\n"//
                    + "         where PS.PRODUCT_ID = P.PRODUCT_ID\n"//
                    + "           and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID) WEIGHT,\n"//
                    + "       P.WEIGHINGCATEGORY_ID,\n"//
                    + "       SD.SIZEDEFINITION_ID    SIZEID,\n"//
                    + "       SD.CODE                 SIZECODE,\n"//
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?")//
                    + ",\n"//
                    + "       PNL.DELIVEREDAMOUNT,\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT,\n"//
                    // bundle fields
                    + "       PNL.SCANNEDBUNDLES,\n"//
                    + "       PNL.BUNDLEQTY,\n"//
                    + "       PNL.SCANNEDQTY,\n"//
                    + "       PNL.STANDARDAMOUNT,\n"//
                    + "       PNL.VARIATIONAMOUNT,\n"//
                    + "       PNL.SCANNEDQTY,\n"//
                    // finishing method
                    + "       FM.FINISHINGMETHOD_ID,\n"//
                    + "       FM.CODE,\n"//
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?")//
                    + "\n"//
                    + "  from PACKINGNOTELINE PNL\n"//
                    + "  join PACKINGNOTE PN\n"//
                    + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"//
                    + "  join PRODUCT P\n"//
                    + "    on P.PRODUCT_ID = PNL.PRODUCT_ID\n"//
                    + "  join SIZEDEFINITION SD\n"//
                    + "    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n"//
                    + "  join FINISHINGMETHOD FM \r\n"//
                    + "    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n"//
                    + " where PN.PACKINGNOTE_ID = ?\n"//
                    + " order by PNL.PACKINGSEQUENCE ASC";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            // The result columns are read strictly by position, so any column added to or moved in
            // the select list needs the same change in the reads below.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, packingNoteID);
            rs = stmt.executeQuery();
            // Lines come back in packing sequence order. An unknown packing note gives an empty
            // list, never null.
            while (rs.next()) {
                index = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine();
                packingNoteLine.setID(rs.getLong(index++));
                // product
                Product product = new Product();
                product.setID(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.setDescription(rs.getString(index++));
                product.setPackType(rs.getInt(index++));
                product.setUniquePoolItem("Y".equals(rs.getString(index++)));
                product.setTheoreticalWeight(rs.getDouble(index++));
                // The weighing category is optional; a null column leaves the product without one
                // instead of pointing to ID 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    product.setWeighingCategory(new WeighingCategory(id));
                }
                packingNoteLine.setProduct(product);
                // size
                SizeDefinition sizeDefinition = new SizeDefinition();
                sizeDefinition.setID(rs.getLong(index++));
                sizeDefinition.setCode(rs.getString(index++));
                sizeDefinition.setDescription(rs.getString(index++));
                packingNoteLine.setSizeDefinition(sizeDefinition);
                // quantities
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                // bundle fields
                packingNoteLine.setScannedBundles(rs.getLong(index++));
                packingNoteLine.setBundleQty(rs.getInt(index++));
                // A null scanned quantity is stored as 0 here.
                int scannedQty = rs.getInt(index++);
                packingNoteLine.setScannedQty(rs.wasNull() ? 0 : scannedQty);
                packingNoteLine.setStandardAmount(rs.getInt(index++));
                packingNoteLine.setVariationAmount(rs.getInt(index++));
                // This reads the second SCANNEDQTY column of the select list and overwrites the
                // value set just above.
                packingNoteLine.setScannedQty(rs.getInt(index++));
                // finishing method
                FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(index++));
                finishingMethod.setCode(rs.getString(index++));
                finishingMethod.setDescription(rs.getString(index));
                packingNoteLine.setFinishingMethod(finishingMethod);
                packingNoteLines.add(packingNoteLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLines;
    }

    /**
     * Stores the delivered amount of each given packing note line in one batch
     */
    public void updateDeliveredQuantities(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        // A null or empty list returns before a connection or statement is touched, so no empty
        // batch is executed.
        if (packingNoteLines == null || packingNoteLines.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sql = "update PACKINGNOTELINE PNL\n"//
                    + "   set PNL.DELIVEREDAMOUNT = ?, PNL.SYSTEMUSER_ID = ?, PNL.TIMESTAMP = ?\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sql);
            for (PackingNoteLine packingNoteLine : packingNoteLines) {
                int index = 1;
                stmt.setInt(index++, packingNoteLine.getDeliveredAmount());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                // Each row gets its own timestamp, taken when it is added to the batch, so rows in
                // one batch can differ slightly.
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(index, packingNoteLine.getID());
                stmt.addBatch();
            }
            // All rows are sent in one round trip, on the shared transaction connection, and are
            // committed or rolled back with the rest of that transaction.
            stmt.executeBatch();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
