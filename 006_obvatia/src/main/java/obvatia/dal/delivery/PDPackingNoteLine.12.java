package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.ExportPDSProcedure;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Database queries that read, update and export packing note lines for delivery,
 * replacement and mounting order handling.
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    /**
     * Returns a three-element list: the total delivered amount, the total auto-replacement
     * quantity, and a list of the matching line ids. Only lines are counted that are not yet
     * invoiced, whose note status is code 10, 20 or 30, and that have a non-zero delivered or
     * replacement quantity. On an error the handler is called, and the list may come back empty,
     * or with fewer than three elements if the failure happened during the read.
     */
    public ArrayList getLinesForUNIAutoReplacement(long customerID, long productID, long sizeID, java.sql.Date deliveryDate, long processBuID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                    "SELECT PNL.PACKINGNOTELINE_ID, PNL.DELIVEREDAMOUNT, PNL.AUTOREPLACEMENTQTY \n" +
                    "FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D, STATUS S \n" +
                    "WHERE PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                    "      AND D.CUSTOMER_ID = ? \n" +
                    "      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n" +
                    "      AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? \n" +
                    "      AND PN.DELIVERYDATE <= ? \n" +
                    "      AND nvl(PNL.INVOICEHEADER_ID, 0) = 0 \n" +
                    "      AND PN.PROCESSBUSINESSUNIT_ID = ? \n" +
                    "      AND PN.STATUS_ID = S.STATUS_ID \n" +
                    "      AND S.STATUSTYPE = \'PN\' AND S.CODE IN (\'10\', \'20\', \'30\') " +
                    "      AND (PNL.DELIVEREDAMOUNT <> 0 or PNL.AUTOREPLACEMENTQTY <> 0)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setDate(4, deliveryDate);
            stmt.setLong(5, processBuID);
            // sum delivered and replacement quantities of the matching packing note lines
            int qty = 0;
            int qty1 = 0;
            ArrayList lines = new ArrayList();
            long id = 0;
            int qtyDelivered = 0;
            int qtyReplace = 0;
            rs = stmt.executeQuery();
            while (rs.next()) {
                id = rs.getLong(1);
                lines.add(id);
                qty = rs.getInt(2);
                // A null column is skipped, not added as 0. getInt already returns 0 for null; the
                // wasNull check just makes this explicit.
                if (!rs.wasNull()) {
                    qtyDelivered += qty;
                }
                qty1 = rs.getInt(3);
                if (!rs.wasNull()) {
                    qtyReplace += qty1;
                }
            }
            // The totals are sums of ints and can overflow if the quantities are very large.
            result.add(qtyDelivered);
            result.add(qtyReplace);
            result.add(lines);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sets the auto-replacement quantity on the matching lines. It also sets the delivered,
     * variation and to-be-delivered amounts all to the minimum quantity, and stamps each line with
     * the current user and time. Lines are matched by route, customer, product, size, finishing
     * method and note number. Returns the number of updated rows, or 0 after a handled error.
     */
    public int updateLinesForUNIAutoReplacement(long routecontrolID, long pID, long sdID, long fmID, long custID, double m_autoReplQty,
            double m_minimumQty, long pnNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " update packingnoteline \n " +
                    "set autoreplacementqty = ?, deliveredamount = ?, variationamount = ?, tobedeliveredamount = ?,  systemuser_id = ?, timestamp = ? \n" +
                    " where packingnoteline_id in " +
                    "\t( SELECT packingnoteline_id \n" +
                    " FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D \n" +
                    " WHERE PN.ROUTECONTROL_ID = ? \n" +
                    "       AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                    "       AND D.CUSTOMER_ID = ?\n" +
                    "       AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" +
                    "       AND PNL.PRODUCT_ID = ? \n" +
                    "       AND PNL.SIZEDEFINITION_ID = ?    \n" +
                    "       AND PNL.FINISHINGMETHOD_ID = ? and " +
                    "       PN.NOTENUMBER = ? )";
            stmt = con.prepareStatement(sqlStatement);
            int result;
            long id = 0;
            Timestamp cTime = Timestamp.valueOf(LocalDateTime.now());
            // The doubles go into quantity columns. Any rounding is done by the database.
            stmt.setDouble(1, m_autoReplQty);
            stmt.setDouble(2, m_minimumQty);
            stmt.setDouble(3, m_minimumQty);
            stmt.setDouble(4, m_minimumQty);
            stmt.setLong(5, getSysUserID());
            stmt.setTimestamp(6, cTime);
            stmt.setLong(7, routecontrolID);
            stmt.setLong(8, custID);
            stmt.setLong(9, pID);
            stmt.setLong(10, sdID);
            stmt.setLong(11, fmID);
            stmt.setLong(12, pnNumber);
            result = stmt.executeUpdate();
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

    /**
     * Returns an invoice header with only the invoice number filled in. If no row matches, the
     * number is left unset, but the header still carries the given id.
     */
    private InvoiceHeader getMinInvoiceHeaderInfo(long ihID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceHeader ih = new InvoiceHeader(ihID);
        try {
            String sqlStatement =
                    "SELECT IH.INVOICENUMBER \n" +
                    "FROM INVOICEHEADER IH \n" +
                    "WHERE IH.INVOICEHEADER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ihID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                ih.setInvoiceNumber(rs.getLong(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ih;
    }

    /**
     * Writes one delivery-note line per result row, and writes each stop delivery note header
     * before its first line. Rows must come in packing note order so the header loop below stays
     * in step with the notes iterator.
     */
    public void processStopDeliveryNotesForExportPDS(BufferedWriter bw, Iterator notesIt, long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // These are status ids of type SR, codes 10 and 20. The query uses them to filter
        // straight-even-return rows.
        long serOutstandingID = appServerCache.getStatusID("SR", "10", getSession().getLocale());
        long serProcessedID = appServerCache.getStatusID("SR", "20", getSession().getLocale());
        long lastNoteNumber = -1;
        try {
            String sqlStatement =
                    "select PN.NOTENUMBER,\r\n" +
                    "       PNL.PACKINGNOTELINE_ID,\r\n" +
                    "       PNLDS.DELIVERYSCHEME_ID,\r\n" +
                    "       P.CODE,\r\n" +
                    "       (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID),\r\n" +
                    "       (select DS.CODE from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID),\r\n" +
                    "       (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = PNL.PRODUCT_ID and PD.LANGUAGE_ID = ?),\r\n" +
                    "       COALESCE(PNLDS.TOBEDELIVEREDQTY, PNL.TOBEDELIVEREDAMOUNT),\r\n" +
                    "       case\r\n" +
                    "         when ISSTRAIGHTEVENRETURNPROD(DP.CUSTOMER_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DELIVERYDATE) = 0 \r\n" +
                    "\t\t\t\t\tthen 0\r\n" +
                    "         else\r\n" +
                    "          (select sum(SER.QTYEXPECTED)\r\n" +
                    "             from STRAIGHTEVENRETURN SER\r\n" +
                    "            where SER.STOP_ID = PN.STOP_ID\r\n" +
                    "              and SER.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and SER.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and SER.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and SER.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID\r\n" +
                    "              and SER.STATUS_ID = ?\r\n" +
                    "              and SER.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and SER.PACKINGNOTELINE_ID is not null)\r\n" +
                    "       end,\r\n" +
                    "       (select RU.CODE\r\n" +
                    "          from PRODUCT P join REGISTRATIONUNIT RU on RU.REGISTRATIONUNIT_ID = P.REGISTRATIONUNIT_ID \r\n" +
                    "         where P.PRODUCT_ID = PNL.PRODUCT_ID),\r\n" +
                    "       (select sum(OSIA.QUANTITY)\r\n" +
                    "          from ONSITEINVENTORYADJUSTMENT  OSIA join PRODUCTLISTPERDISTRIBPOINT PLPDP on OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \r\n" +
                    "         where OSIA.INVENTORYDATE < PN.DELIVERYDATE\r\n" +
                    "           and PLPDP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "           and PLPDP.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "           and PLPDP.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "           and PLPDP.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" +
                    "       PN.DISTRIBUTIONPOINT_ID,\r\n" +
                    "       PNL.PRODUCT_ID,\r\n" +
                    "       PNL.SIZEDEFINITION_ID,\r\n" +
                    "       PNL.FINISHINGMETHOD_ID,\r\n" +
                    "       PN.DELIVERYDATE,\r\n" +
                    "       case\r\n" +
                    "         when ISSTRAIGHTEVENRETURNPROD(DP.CUSTOMER_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DELIVERYDATE) = 0 \r\n" +
                    "\t\t\t\t\tthen\r\n" +
                    "          (select LINES.COUNTKEYPAD\r\n" +
                    "             from (select COALESCE(SCL.COUNTKEYPAD, 0) COUNTKEYPAD,\r\n" +
                    "                          RANK() OVER(order by SC.COUNTDATE desc) MAXDATE\r\n" +
                    "                     from SOILCOUNT SC join SOILCOUNTLINE SCL on SCL.SOILCOUNT_ID = SC.SOILCOUNT_ID\r\n" +
                    "                    where SCL.PRODUCT_LINK_ID = PNL.PRODUCT_ID\r\n" +
                    "                      and SCL.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "                      and SCL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "                      and SC.DISTRIBUTIONPOINT_LINK_ID =\r\n" +
                    "                          PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "                      and SC.PROCESSBUSINESSUNIT_ID =\r\n" +
                    "                          PN.PROCESSBUSINESSUNIT_ID\r\n" +
                    "                      and SC.COUNTDATE < PN.DELIVERYDATE) LINES\r\n" +
                    "            where LINES.MAXDATE = 1)\r\n" +
                    "         else\r\n" +
                    "          (select sum(LINES.QTYRETURNED)\r\n" +
                    "             from (select SER.QTYRETURNED,\r\n" +
                    "                          RANK() OVER(order by SER.PICKUPDATE desc) MAXDATE\r\n" +
                    "                     from STRAIGHTEVENRETURN SER\r\n" +
                    "                    where SER.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "                      and SER.PROCESSBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID\r\n" +
                    "                      and SER.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "                      and SER.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "                      and SER.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "                      and (SER.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID or NVL(PNLDS.PACKINGNOTELINE_ID, 0) = 0)\r\n" +
                    "                      and SER.STATUS_ID = ?\r\n" +
                    "                      and SER.PICKUPDATE < PN.DELIVERYDATE) LINES\r\n" +
                    "            where LINES.MAXDATE = 1)\r\n" +
                    "       end,\r\n" +
                    "       case\r\n" +
                    "         when PNLDS.PACKINGNOTELINE_ID is null then\r\n" +
                    "          (select sum(PNL2.DELIVEREDAMOUNT) /\r\n" +
                    "                  count(distinct PN2.PACKINGNOTE_ID)\r\n" +
                    "             from PACKINGNOTE PN2 join PACKINGNOTELINE PNL2 on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID\r\n" +
                    "            where PN2.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and PNL2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and GETABSDAYNUMBER(PN2.DELIVERYDATE) = GETABSDAYNUMBER(PN.DELIVERYDATE)\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) <= 28\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) > 0)\r\n" +
                    "         else\r\n" +
                    "          (select sum(PNLPDS2.DELIVEREDQTY) /\r\n" +
                    "                  count(distinct PN2.PACKINGNOTE_ID)\r\n" +
                    "             from PACKINGNOTE PN2 join PACKINGNOTELINE PNL2 on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID \r\n" +
                    "             join PACKINGNOTELINEPERDELSCHEME PNLPDS2 on PNLPDS2.PACKINGNOTELINE_ID = PNL2.PACKINGNOTELINE_ID \r\n" +
                    "            where PN2.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and PNL2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and PNLPDS2.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID\r\n" +
                    "              and GETABSDAYNUMBER(PN2.DELIVERYDATE) = GETABSDAYNUMBER(PN.DELIVERYDATE)\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) <= 28\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) > 0)\r\n" +
                    "       end,\r\n" +
                    "       (select A.CODE\r\n" +
                    "          from PRODUCT P join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \r\n" +
                    " \t\t\t\t join ACTIVITY A on A.ACTIVITY_ID = PG.ACTIVITY_ID \r\n" +
                    "         where P.PRODUCT_ID = PNL.PRODUCT_ID),\r\n" +
                    "       case\r\n" +
                    "         when PNLDS.PACKINGNOTELINE_ID is null then 0\r\n" +
                    "         else\r\n" +
                    "          PNL.TOBEDELIVEREDAMOUNT -\r\n" +
                    "          (select sum(PDS.TOBEDELIVEREDQTY)\r\n" +
                    "             from PACKINGNOTELINEPERDELSCHEME PDS\r\n" +
                    "            where PDS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)\r\n" +
                    "       end\r\n" +
                    "  from PACKINGNOTE PN join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \r\n" +
                    "\t join PRODUCT P on PNL.PRODUCT_ID = P.PRODUCT_ID \r\n" +
                    "  join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID \r\n" +
                    "  left outer join PACKINGNOTELINEPERDELSCHEME PNLDS on PNLDS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\r\n" +
                    " where PN.ROUTECONTROL_ID = ?\r\n" +
                    " order by PN.PACKINGNOTE_ID\r\n";
            // Parameter order follows the placeholders in the text: first the language, then the
            // outstanding status for the expected-return sum, then the processed status for the
            // returned-quantity pick, then the route.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, serOutstandingID);
            stmt.setLong(idx++, serProcessedID);
            stmt.setLong(idx++, routeControlID);
            rs = stmt.executeQuery();
            long lastID = -1, pnlPerDeliverySchemeID;
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine();
                Product prod = new Product();
                pnl.setProduct(prod);
                idx = 1;
                // The result columns are reused as carriers for the export. Each field holds the
                // column named at the end of its line, not what the setter's name suggests.
                // Reading is by position, so this order must match the select list exactly.
                pnl.setSystemUserID(rs.getLong(idx++));                 //PACKINGNOTE.NOTENUMBER
                pnl.setID(rs.getLong(idx++));                           //PACKINGNOTELINE.PACKINGNOTELINE_ID
                // This comes from a left outer join, so it is null when the line has no per-scheme
                // split. Null becomes -1, and -1 selects the plain-line path below.
                pnlPerDeliverySchemeID = rs.getLong(idx++);             //PACKINGNOTELINEPERDELSCHEME.DELIVERYSCHEME_ID
                if (rs.wasNull()) {
                    pnlPerDeliverySchemeID = -1;
                }
                pnl.setScannedBundles(pnlPerDeliverySchemeID);
                pnl.getProduct().setCode(rs.getString(idx++));         //PRODUCT.CODE
                pnl.getProduct().setLegacyProductCode(rs.getString(idx++)); //SIZEDEFINITION.CODE
                pnl.setCustomCode(rs.getString(idx++));                 //DELIVERYSCHEME.CODE
                prod.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));//PRODUCT_DESC.DESCRIPTION
                int toBeDelivered = rs.getInt(idx++);                   //COALESCE(PACKINGNOTELINEPERDELSCHEME.TOBEDELIVEREDQTY, PACKINGNOTELINE.TOBEDELIVEREDAMOUNT)
                pnl.setToBeDeliveredAmount(toBeDelivered);
                pnl.setStandardAmount(rs.getInt(idx++));              //STRAIGHTEVENRETURN.QTYEXPECTED
                pnl.getProduct().setABCCode(rs.getString(idx++));           //REGISTRATIONUNIT.CODE
                pnl.setDeliveredAmount(rs.getInt(idx++));             //ONSITEINVENTORYADJUSTMENT.QUANTITY
                long distributionPointID = rs.getLong(idx++);           //PACKINGNOTE.DISTRIBUTIONPOINT_ID
                long productID = rs.getLong(idx++);                     //PACKINGNOTELINE.PRODUCT_ID
                long sizeID = rs.getLong(idx++);                        //PACKINGNOTELINE.SIZEDEFINITION_ID
                long finishingMethodID = rs.getLong(idx++);             //PACKINGNOTELINE.FINISHINGMETHOD_ID
                Date deliveryDate = rs.getDate(idx++);                  //PACKINGNOTE.DELIVERYDATE
                // Lines with no scheme take their average from packing note line totals. Split
                // lines take it from the per-scheme delivered quantities of the same scheme.
                if (pnlPerDeliverySchemeID <= 0) {
                    pnl.setVariationAmount(getDeliveredAmountForPDSExport(distributionPointID, productID, sizeID, finishingMethodID, deliveryDate));
                } else {
                    pnl.setVariationAmount(getDeliveredQuantityForPDSExport(distributionPointID, productID, sizeID, finishingMethodID, pnlPerDeliverySchemeID, deliveryDate));
                }
                // From here on, columns are read again after the scheme-based variation lookups
                // above. The index keeps running from where it stopped.
                pnl.setReplacementQty(rs.getInt(idx++));              //SOILCOUNTLINE.COUNTKEYPAD or STRAIGHTEVENRETURN.QTYRETURNED
                pnl.setAmount(rs.getFloat(idx++));                    //average delivered quantity
                pnl.setLocation(rs.getString(idx++));                   //ACTIVITY.CODE
                // This is 0 for lines with no scheme. It can be null when no scheme rows sum up,
                // and getInt then gives 0.
                int additionalQty = rs.getInt(idx++);                   //PACKINGNOTELINE.TOBEDELIVEREDAMOUNT - sum of PACKINGNOTELINEPERDELSCHEME.TOBEDELIVEREDQTY
                // The row's note number sits in the system user field. Note headers are pulled
                // from the iterator until the one with this number is written. Headers for notes
                // that have no rows here are written and skipped on the way. If the iterator never
                // returns this number, the loop does not end on its own.
                while (lastNoteNumber != pnl.getSystemUserID()) {
                    lastNoteNumber = ExportPDSProcedure.exportStopDeliveryNote(bw, notesIt);
                }
                // A line split over delivery schemes can have quantity left over that no scheme
                // covers. That extra is written once, as a line with no scheme (-1), before the
                // line's first scheme row. The lastID check keeps the extra from being written
                // again for the line's other scheme rows. The fields are then put back so the
                // scheme row itself is written with its own values.
                if (pnlPerDeliverySchemeID != -1 && additionalQty > 0 && lastID != pnl.getID()) {
                    pnl.setScannedBundles(-1);
                    pnl.setToBeDeliveredAmount(additionalQty);
                    ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                    pnl.setScannedBundles(pnlPerDeliverySchemeID);
                    pnl.setToBeDeliveredAmount(toBeDelivered);
                }
                ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                lastID = pnl.getID();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns lines that carry only their ids. They are linked to the pick list line through
     * origin rows of base line type 90 in the PACKINGNOTELINE table. The lines with the most
     * quantity still left to pick come first.
     */
    public ArrayList getPackingNoteLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                    " select PNL.PACKINGNOTELINE_ID " +
                    "  FROM PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL " +
                    "   WHERE PLO.PICKLISTLINE_ID = ? " +
                    "  AND PLO.BASELINETABLE_LINK_ID = PNL.Packingnoteline_Id " +
                    "  AND PLO.BASELINETYPE =  ? " +
                    "  AND PLO.BASELINETABLE =  ? " +
                    "           ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pickListLineID);
            stmt.setLong(idx++, 90L);
            stmt.setString(idx++, "PACKINGNOTELINE");
            rs = stmt.executeQuery();

            PackingNoteLine pnl = null;
            while (rs.next()) {
                pnl = new PackingNoteLine();
                int index = 1;
                pnl.setID(rs.getLong(index++));
                result.add(pnl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the first matching line id, or 0 when there is none or after a handled error. If
     * several lines share the same product and size on one note, which one comes back is not
     * defined, because the query has no ordering.
     */
    public long getPackingNoteLine(long packingnoteID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select a.packingnoteline_id " +
                    "from packingnoteline a " +
                    "where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0L;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
