package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {
    private DeliveryService deliveryService;
    private PDSizeDefinition pdSizeDefinition;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Links delivered, not yet invoiced packing note lines to the given invoice header. A line
     * qualifies only if all of these hold: it has a row in PACKINGNOTELINEDELIVINV; its product
     * and finishing method match an invoice line product of that header; its size matches too, or
     * the invoice line uses the size star ID; its stop belongs to the header's deliver-to
     * customer; and the invoice line has a positive billed quantity.
     */
    public void updateInvoiceHeaderForDeliveredLines(long invoiceHeaderId, ArrayList<Integer> invoiceLineTypes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        try {
            // This is a date only, with no time part. changePNLFinishingMethodNotProcessed stamps
            // a full Timestamp into the same column.
            Date currentDate = Date.valueOf(LocalDate.now());
            // Placeholders bind in this order: header ID, user, date, size star ID, header ID
            // again, then one per invoice line type. The bind calls below must follow the same
            // order. The number of type placeholders comes from the list size, so the loop must
            // bind exactly that many.
            String sqlUpdate =
                    "update PACKINGNOTELINE P " +
                            "   set P.INVOICEHEADER_ID = ?, P.SYSTEMUSER_ID = ?, P.TIMESTAMP = ? " +
                            " where P.PACKINGNOTELINE_ID in " +
                            "       (select PNL.PACKINGNOTELINE_ID " +
                            "          from INVOICEHEADER      IH, " +
                            "               INVOICELINEPRODUCT ILP, " +
                            "               INVOICELINE        IL, " +
                            "               PACKINGNOTE        PN, " +
                            "               PACKINGNOTELINE    PNL, " +
                            "               STOP               S, " +
                            "               INVOICELINETYPE    ILT " +
                            "         where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID " +
                            "           and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
                            "           and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                            "           and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                            "           and S.STOP_ID = PN.STOP_ID " +
                            "           and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID " +
                            "           and (PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID or\r\n" +
                            "               ILP.SIZEDEFINITION_LINK_ID = ?)\r\n" + // the size star ID matches every size
                            "           and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID " +
                            "           and exists " +
                            "         (select 1 " +
                            "                  from PACKINGNOTELINEDELIVINV PLD " +
                            "                 where PLD.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID) " +
                            "           and PNL.INVOICEHEADER_ID is null " +
                            "           and IH.INVOICEHEADER_ID = ? " +
                            "           and ILT.TYPE in ( " + PersistenceDelegate.getParams(invoiceLineTypes.size()) + " )\n" +
                            "           and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID " +
                            "           and IL.BILLEDQTY > 0) ";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmtUpdate.setLong(idx++, invoiceHeaderId);
            stmtUpdate.setLong(idx++, getSysUserID());
            stmtUpdate.setDate(idx++, currentDate);
            // This fills the "or" branch of the size match. An invoice line carrying this ID takes
            // lines of any size for the same product and finishing method.
            stmtUpdate.setLong(idx++, pdSizeDefinition.getSizeStarID()); // all sizes
            stmtUpdate.setLong(idx++, invoiceHeaderId);
            for (int k = 0; k < invoiceLineTypes.size(); k++) {
                stmtUpdate.setInt(idx++, invoiceLineTypes.get(k));
            }
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Loads one line with the packing note header fields needed for an inventory adjustment.
     * Returns null when the ID has no row. The objects built from foreign keys hold only their
     * IDs, except the status, which also gets its code.
     */
    public PackingNoteLine getDetailsForInventoryAdjustment(long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine pnl = null;
        int index = 1;
        try {
            String sqlStatement =
                    "select PN.PACKINGNOTE_ID,\n" +
                            "       PN.STATUS_ID,\n" +
                            "       ST.CODE,\n" +
                            "       PN.DELIVERYDATE,\n" +
                            "       PN.STOP_ID,\n" +
                            "       S.CUSTOMER_LINK_ID,\n" +
                            "       PN.DISTRIBUTIONPOINT_ID,\n" +
                            "       PN.NOTENUMBER,\n" +
                            "       PNL.DELIVEREDAMOUNT,\n" +
                            "       PNL.PRODUCT_ID,\n" +
                            "       PNL.SIZEDEFINITION_ID,\n" +
                            "       PNL.FINISHINGMETHOD_ID\n" +
                            "  from PACKINGNOTELINE PNL, PACKINGNOTE PN, STOP S, STATUS ST\n" +
                            " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                            "   and S.STOP_ID = PN.STOP_ID\n" +
                            "   and ST.STATUS_ID = PN.STATUS_ID\n" +
                            "   and PNL.PACKINGNOTELINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reads columns strictly by position, so these calls must keep the order of the
                // select list.
                index = 1;
                pnl = new PackingNoteLine(pnlID);
                pnl.setPackingNote(new PackingNote(rs.getLong(index++)));
                pnl.getPackingNote().setStatus(new Status(rs.getLong(index++)));
                pnl.getPackingNote().getStatus().setCode(rs.getString(index++));
                pnl.getPackingNote().setDeliveryDate(rs.getDate(index++));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(index++)));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(index++)));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                pnl.getPackingNote().setNoteNumber(rs.getLong(index++));
                pnl.setDeliveredAmount(rs.getInt(index++));
                pnl.setProduct(new Product(rs.getLong(index++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnl;
    }

    /**
     * Finds the packing note line that a bulk packing entry refers to. Only the first matching row
     * is used, and load fills in the remaining fields. Returns null when nothing matches.
     */
    public PackingNoteLine getPackingNoteLineForCustomerLogoMatScan(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        // The BPAPACKBYSTOP setting decides what the parameter ID refers to. With zero it is a
        // ROUTECONTROLBULKPACKING ID, matched to the customer through the delivery point. Any
        // other value makes it a ROUTECONTROLBULKPACKSTOP ID, matched through the stop's customer.
        int bpaPackByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP");
        try {
            String sqlStatement = null;
            if (0 == bpaPackByStop) {
                sqlStatement =
                        "select PNL.PACKINGNOTELINE_ID\n" +
                                "  from PACKINGNOTE             PN,\n" +
                                "       PACKINGNOTELINE         PNL,\n" +
                                "       ROUTECONTROLBULKPACKING RCBP,\n" +
                                "       DELIVERYPOINT           DP\n" +
                                " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                                "   and RCBP.PRODUCT_LINK_ID = PNL.PRODUCT_ID\n" +
                                "   and RCBP.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\n" +
                                "   and RCBP.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n" +
                                "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
                                "   and DP.CUSTOMER_ID = RCBP.CUSTOMER_LINK_ID\n" +
                                "   and PN.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID\n" +
                                "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\n" +
                                "   and PN.STATUS_ID <> ?";
            } else {
                sqlStatement =
                        "select PNL.PACKINGNOTELINE_ID\r\n" +
                                "  from PACKINGNOTE              PN,\r\n" +
                                "       PACKINGNOTELINE          PNL,\r\n" +
                                "       ROUTECONTROLBULKPACKSTOP RCBPS,\r\n" +
                                "       DELIVERYPOINT            DP,\r\n" +
                                "       STOP                     S\r\n" +
                                " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                                "   and RCBPS.PRODUCT_LINK_ID = PNL.PRODUCT_ID\r\n" +
                                "   and RCBPS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\r\n" +
                                "   and RCBPS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                                "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
                                "   and DP.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" +
                                "   and S.STOP_ID = RCBPS.STOP_ID\r\n" +
                                "   and PN.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID\r\n" +
                                "   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" +
                                "   and PN.STATUS_ID <> ?";

            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlBulkPackingID);
            // Packing notes in status "40" are excluded. The same status is excluded in
            // getPackingNoteLineForBPAStop.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteLine = new PackingNoteLine(rs.getLong(1));
                load(packingNoteLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Reads the line selected by getPackingNoteLineForCustomerOneTimeProductSQL for a
     * ROUTECONTROLBULKPACKSTOP ID. It also fills the delivery point, customer and customer type.
     * Returns null when no line matches.
     */
    public PackingNoteLine getPackingNoteLineForBPAStop(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        try {
            String sqlStatement = getPackingNoteLineForCustomerOneTimeProductSQL();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlBulkPackingID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column positions follow the select list of
                // getPackingNoteLineForCustomerOneTimeProductSQL. Changing that query's columns
                // means changing these reads.
                index = 1;
                packingNoteLine = new PackingNoteLine(rs.getLong(index++));
                packingNoteLine.setProduct(new Product(rs.getLong(index++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setPackingNote(new PackingNote(rs.getLong(index++)));
                long id = rs.getLong(index++);
                // SALESNOTE_ID may be null. wasNull must be checked right after this getLong,
                // because getLong returns 0 for null, so the sales note is left unset instead of
                // being given ID 0.
                if (!rs.wasNull())
                    packingNoteLine.getPackingNote().setSalesNote(new WorkOrder(id));
                packingNoteLine.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                packingNoteLine.getPackingNote().getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
                // This is the last column, so index is not advanced.
                packingNoteLine.getPackingNote().getDeliveryPoint().getCustomer().setCustomerType(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Takes two parameters, the ROUTECONTROLBULKPACKSTOP ID and the status to exclude. The join
     * also requires the stop row to point at this exact packing note line, not just at one with
     * the same product, size and finishing method.
     */
    public String getPackingNoteLineForCustomerOneTimeProductSQL() throws ServerArchipelException {
        return "select PNL.PACKINGNOTELINE_ID,\r\n" +
                "       PNL.PRODUCT_ID,\r\n" +
                "       PNL.SIZEDEFINITION_ID,\r\n" +
                "       PNL.FINISHINGMETHOD_ID,\r\n" +
                "       PNL.TOBEDELIVEREDAMOUNT,\r\n" +
                "       PNL.DELIVEREDAMOUNT,\r\n" +
                "       PN.PACKINGNOTE_ID,\r\n" +
                "       PN.SALESNOTE_ID,\r\n" +
                "       DP.DELIVERYPOINT_ID,\r\n" +
                "       C.CUSTOMER_ID,\r\n" +
                "       C.CUSTOMERTYPE\r\n" +
                "  from PACKINGNOTELINE PNL\r\n" +
                "  join PACKINGNOTE PN\r\n" +
                "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
                "  join ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
                "    on (PNL.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID and\r\n" +
                "       PNL.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID and\r\n" +
                "       PNL.FINISHINGMETHOD_ID = RCBPS.FINISHINGMETHOD_ID and\r\n" +
                "       RCBPS.STOP_ID = PN.STOP_ID and\r\n" +
                "       RCBPS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)\r\n" +
                "  join DELIVERYPOINT DP\r\n" +
                "    on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" +
                "  join CUSTOMER C\r\n" +
                "    on C.CUSTOMER_ID = DP.CUSTOMER_ID\r\n" +
                " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" +
                "   and PN.STATUS_ID <> ?";
    }

    /**
     * Returns false when the line does not exist, and also after a handled exception.
     */
    private boolean isBinPackingNoteLine(long packingnotelineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select b.origin from packingnoteline a, packingnote b where a.packingnote_id = b.packingnote_id " +
                            "and a.packingnoteline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnotelineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // origin 7 marks packing notes created by bin packing
            return (rs.getInt(1) == 7);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns the stored product, size, finishing method and delivered amount only when at least
     * one of the three IDs differs from those in pnlBin. If all three are equal, or the line does
     * not exist, it returns null. For example, a bin line held as product 12 size 3, stored as
     * product 12 size 4, yields a line with size 4.
     */
    private PackingNoteLine getOriginalBinPNLDefinition(PackingNoteLine pnlBin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine retPnl = null;
        long productID = pnlBin.getProduct().getID();
        long sizeID = pnlBin.getSizeDefinition().getID();
        long finishingMethodID = pnlBin.getFinishingMethod().getID();
        try {
            String sqlStatement =
                    "SELECT pnl.product_id, \n" +
                            "       pnl.sizedefinition_id, \n" +
                            "       pnl.finishingmethod_id, \n" +
                            "       pnl.deliveredamount \n" +
                            "  FROM packingnoteline pnl \n" +
                            " WHERE pnl.packingnoteline_id = ? \n" +
                            "   AND (pnl.product_id <> ? OR pnl.sizedefinition_id <> ? OR pnl.finishingmethod_id <> ?)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pnlBin.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingMethodID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                retPnl = new PackingNoteLine(pnlBin.getID());
                idx = 1;
                retPnl.setProduct(new Product(rs.getLong(idx++)));
                retPnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                retPnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                retPnl.setDeliveredAmount(rs.getInt(idx++));
                retPnl.setPackingNote(pnlBin.getPackingNote()); // copy also packing note reference
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return retPnl;
    }

    /**
     * Moves the finishing method of lines that are not yet invoiced at a distribution point. Only
     * notes in status "10", "20" or "60" take part. Returns [updated, not updated], or null if an
     * exception was handled.
     */
    public List<Integer> changePNLFinishingMethodNotProcessed(long distributionPointID,
                                                              long productID, long sizeID, long sourceFinMethID, long destinationFinMethID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ResultSet rs = null;
        List<Integer> result = null;
        // This filter is shared by the update and the count. A sizeID of zero or less drops the
        // size condition, which removes one placeholder. Both bind sequences below therefore skip
        // sizeID under the same test.
        String sqlSelectStatement =
                " from PACKINGNOTE PN, PACKINGNOTELINE PNL1\n" +
                        "     where PN.PACKINGNOTE_ID = PNL1.PACKINGNOTE_ID\n" +
                        "       and PN.DISTRIBUTIONPOINT_ID = ?\n" +
                        "       and PN.STATUS_ID in (?, ? , ?)\n" +
                        "       and PNL1.INVOICEHEADER_ID is null\n" +
                        "       and PNL1.PRODUCT_ID = ?\n" +
                        (sizeID > 0 ? "           and PNL1.SIZEDEFINITION_ID = ?\n" : "") +
                        "       and PNL1.FINISHINGMETHOD_ID = ?";

        // The not-exists clause skips a line when its packing note already has a line with the
        // same product and size in the destination method. This keeps the two from becoming
        // duplicates.
        String sqlStatement =
                "update PACKINGNOTELINE PNL\n" +
                        "   set PNL.FINISHINGMETHOD_ID = ?, PNL.SYSTEMUSER_ID = ?, PNL.TIMESTAMP = ?\n" +
                        " where PNL.PACKINGNOTELINE_ID in\n" +
                        "       (select PNL1.PACKINGNOTELINE_ID\n" +
                        sqlSelectStatement + ")\n" +
                        "   and not exists\n" +
                        " (select 1 from PACKINGNOTELINE PNL2\n" +
                        "         where PNL2.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                        "           and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\n" +
                        "           and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
                        "           and PNL2.FINISHINGMETHOD_ID = ?)\n";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, destinationFinMethID);
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryService.getStatus("PN", "10").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "20").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "60").getID());
            stmt.setLong(i++, productID);
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, sourceFinMethID);
            stmt.setLong(i++, destinationFinMethID);
            countUpdated = stmt.executeUpdate();
            // The first statement is closed here because the variable is reused. The finally block
            // closes only the last statement assigned.
            stmt.close();
            // Runs after the update, so any line still in the source method is one the update
            // skipped. For example, 5 matching lines with 2 blocked by duplicates gives [3, 2].
            stmt = conn.prepareStatement("select count(1)\n" + sqlSelectStatement);
            i = 1;
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryService.getStatus("PN", "10").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "20").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "60").getID());
            stmt.setLong(i++, productID);
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                countNotUpdated = rs.getInt(1);
            }
            result = new ArrayList<>(2);
            result.add(countUpdated);
            result.add(countNotUpdated);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sums delivered amount times the product's theoretical weight over all lines of the note. For
     * example, 10 × 0.5 + 4 × 1.25 = 10.0. An aggregate without group by always returns one row.
     * With no lines the sum is SQL null, which getDouble returns as 0.
     */
    public double getPackingNoteTotalWeight(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select sum(PN.DELIVEREDAMOUNT * P.THEORETICALWEIGHT)\n" +
                            " from PACKINGNOTELINE PN, PRODUCT P\n" +
                            " where PN.PRODUCT_ID = P.PRODUCT_ID\n" +
                            " and PN.PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, packingNoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
