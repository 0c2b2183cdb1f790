package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer,
                                                                       ArrayList arDeliveryNoteIDs, ArrayList arWorkOrderLines, Date invoiceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Work orders that allow partial invoicing: emblems on delivered packing notes
            String columnString = " AND PN.PACKINGNOTE_ID IN (";
            // buildSqlIn adds the packing note filter as literal IDs rather than bound parameters,
            // so it does not move the placeholder positions bound below.
            String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);
            // FOR UPDATE locks the selected sales history rows until the transaction ends, so the
            // rows being prepared for invoicing cannot be invoiced at the same time by another
            // transaction. The two NVL tests keep only history and packing note lines that are not
            // yet on an invoice.
            String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n" + "               WOLE.WORKORDERLINEEMBLEM_ID, \n" + "               WOLE.PRODUCT_ID, \n" +
                    " \t\t\t\t\t\t\t(select P.CODE from PRODUCT P where P.PRODUCT_ID = WOLE.PRODUCT_ID), " +
                    "               WOLE.SIZEDEFINITION_ID, \n" + "               WOLE.SALESPRICE,  \n" + "               GSH.GARMENTSALESHISTORY_ID,  \n" + "               GSH.QUANTITY, \n" + "\t\t\t\t\t\t\t\tWOLE.EMBLEMTEMPLATELINE_ID \n" + "          FROM WORKORDERLINEEMBLEM WOLE, \n" + "               GARMENTSALESHISTORY GSH, \n" +
                    "               WORKORDER           WO, \n" + "               PACKINGNOTELINE     PNL, \n" + "               PACKINGNOTE         PN, \n" + "               WORKORDERLINE       WOL \n" + "         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n" + "           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" + "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n" + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n" + "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" + "           AND PN.STATUS_ID = ?  \n" + "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n" + "           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n" + "           AND WO.CUSTOMER_LINK_ID = ?  \n" + (invoiceDate != null ? "           AND PN.DELIVERYDATE <= ? \n" : "") + (invoiceBU != null ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) \n" : "") + "           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" + sqlIn + "         ORDER BY 1, 2 \n" + "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order must follow the placeholders in the SQL: packing note status, customer,
            // then the optional delivery date, then the business unit three times. The date and
            // business unit are bound only when the same null checks added their clauses.
            stmt.setLong(index++, this.appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceDate != null)
                stmt.setDate(index++, invoiceDate);
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            // Rows come back ordered by work order line then emblem, so all history rows of one
            // emblem are adjacent; the previous IDs let the loop add their quantities together
            // instead of restarting per row.
            long prevWolID = -1L;
            long prevWolEmbID = -1L;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx);
                idx++;
                // A new WorkOrderLine is built only when the line ID changes, so consecutive rows
                // of the same line share one key object for the lookups in the caller's list.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                String prodCode = rs.getString(idx++);
                if (wole.getProduct() != null)
                    wole.getProduct().setCode(prodCode);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                long embTempLineID = rs.getLong(idx);
                if (!rs.wasNull()) {
                    EmblemTemplateLine emblemTemplateLine = new EmblemTemplateLine(embTempLineID);
                    wole.setEmblemTemplateLine(emblemTemplateLine);
                    genericLoad(emblemTemplateLine);
                }
                // The running total only grows while both the line and the emblem repeat. For
                // example, three history rows of one emblem with quantities 4, 2 and 5 set the
                // issued quantity to 4, then 6, then 11; a new emblem resets it to its own first
                // quantity.
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // Only lines the caller already placed in arWorkOrderLines are filled; rows for
                // any other line are read and then dropped. The lookups rely on WorkOrderLine and
                // WorkOrderLineEmblem equality, since fresh objects are compared with the listed
                // ones.
                if (arWorkOrderLines.contains(wol)) {
                    // When the emblem is already listed, its history IDs so far are copied onto
                    // the new emblem object, which then takes the old one's place, so the list
                    // ends up with one emblem carrying every history ID and the latest running
                    // quantity.
                    if (((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                // set replaces an element without changing the list's size, so the
                                // iterator over the same list stays valid during the loop.
                                int pos = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                    }
                }

                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            // The first cursor and statement are closed here because both variables are reused for
            // the second query; the finally block only closes the last pair.
            rs.close();
            stmt.close();
            // Work orders without partial invoicing: all packing notes of the line must be delivered
            String sqlIn1 = "";
            StringBuilder sb1 = new StringBuilder(sqlIn1);
            // With a null or empty list of delivery note IDs no filter is added, so every matching
            // packing note of the customer is included. The IDs must be Long, or the cast throws.
            if (arDeliveryNoteIDs != null && !arDeliveryNoteIDs.isEmpty()) {
                ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { " AND PNL.PACKINGNOTE_ID IN (" });
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
                    ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { ((Long)arDeliveryNoteIDs.get(i)).longValue() + ((i == arDeliveryNoteIDs.size() - 1) ? "" : ", ") });
                ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { ") " });
            }
            sqlIn1 = sb1.toString();
            // Unlike the first query, this one has no delivery date filter and no product code
            // column, so the column reading below skips the code.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n                     WOLE.WORKORDERLINEEMBLEM_ID, \n                     WOLE.PRODUCT_ID, \n                     WOLE.SIZEDEFINITION_ID, \n                     WOLE.SALESPRICE,  \n                     GSH.GARMENTSALESHISTORY_ID,  \n                     GSH.QUANTITY, \n\t\t\t\t\t\t\t\t      WOLE.EMBLEMTEMPLATELINE_ID \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL, \n                     WORKORDERLINEEMBLEM WOLE \n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?)  \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n" + (
                    (invoiceBU != null) ? ("                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) \n") : "") + "                 AND WO.STATUS_ID = ?  \n" + "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn1 + "               ORDER BY 1, 2 \n" + "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            // The placeholder order here differs from the first query: packing note status,
            // customer, the optional business unit three times, then the work order status last.
            stmt.setLong(index1++, this.appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++, this.appServerCache.getStatusID("WO", "30", getSession().getLocale()));
            rs = stmt.executeQuery();
            WorkOrderLine wol1 = null;
            long prevWolID1 = -1L;
            long prevWolEmbID1 = -1L;
            int billedQty1 = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx);
                idx++;
                if (wolID != prevWolID1)
                    wol1 = new WorkOrderLine(wolID);
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                long embTempLineID = rs.getLong(idx);
                if (!rs.wasNull()) {
                    EmblemTemplateLine emblemTemplateLine = new EmblemTemplateLine(embTempLineID);
                    wole.setEmblemTemplateLine(emblemTemplateLine);
                    genericLoad(emblemTemplateLine);
                }
                // This second pass merges into the same arWorkOrderLines as the first. Its running
                // total resets whenever the line or emblem changes and starts again at zero for
                // this query.
                if (prevWolID1 == wolID && prevWolEmbID1 == woleID) {
                    billedQty1 += gshQty;
                } else {
                    billedQty1 = gshQty;
                }
                wole.setQtyIssued(billedQty1);
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
                        // arAllEmblemsTemp is never read.
                        ArrayList arAllEmblemsTemp = new ArrayList();
                        List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                int pos = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
                    }
                }
                prevWolID1 = wolID;
                prevWolEmbID1 = woleID;
            }
            // The returned list is the caller's own list, changed in place. When any exception is
            // handled, null is returned instead.
            return arWorkOrderLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existsWorkOrderLineModification(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 " + "from workorderlinemodification wom " + "  where wom.workorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            // The method only checks whether at least one modification row exists for the line;
            // the value of the row is ignored.
            if (!rs.next())
                return false;
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a handled exception this returns false, the same as when no modification
            // exists.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This links a purchase request to each open work order line, and then to each emblem, that
     * holds reservations on the given stock reservation per grade, inserting the summed reserved
     * quantity. It returns how many link rows were inserted across both passes.
     */
    public int updateWOLPurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSel = null;
        PreparedStatement stmtIns = null;
        ResultSet rs = null;
        int linesInserted = 0;
        try {
            long statusIDPOCompleted = this.appServerCache.getStatusID("PO", "40", getSession().getLocale());
            long statusIDPOCancelled = this.appServerCache.getStatusID("PO", "50", getSession().getLocale());
            long statusIDWONew = this.appServerCache.getStatusID("WO", "10", getSession().getLocale());
            long statusIDWOInProgress = this.appServerCache.getStatusID("WO", "20", getSession().getLocale());
            long statusIDWOInProgressPrio = this.appServerCache.getStatusID("WO", "25", getSession().getLocale());
            // A line qualifies only if it still has quantity left to fill, its work order has
            // deliverfrom 2 and is in one of the three open statuses, and it has either no linked
            // purchase order line, or one whose order is completed or cancelled, or one already
            // fully received. Rows are grouped per line, so each line gets one insert.
            String sqlStatement = "select wol.workorderline_id, sum(wolr.quantity) " +
                    "  from workorder wo, workorderline wol " +
                    "  left outer join purchaseorderline pol " +
                    "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
                    "       on pol.purchaseorderline_id in " +
                    "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
                    " workorderlinereservation wolr " +
                    " where wo.workorder_id = wol.workorder_id " +
                    "   and wol.workorderline_id = wolr.workorderline_id " +
                    "   and wolr.stockreservationpergrade_id = ? " +
                    "  and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
                    "   and wo.deliverfrom = 2 " +
                    "   and wo.status_id in (?, ?, ?) " +
                    "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
                    "       or po.status_id in (?, ?) " +
                    "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
                    "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
                    "   group by wol.workorderline_id";
            stmtSel = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);
            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);
            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLPR);
            while (rs.next()) {
                // Each insert draws a new key from the sequence and stamps the system user and the
                // current time. The value 0 is always written into the fifth column.
                stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, getSysUserID());
                stmtIns.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
                stmtIns.execute();
                linesInserted++;
            }
            // The first select and insert statements are closed here because both variables are
            // reused for the emblem pass.
            DbUtils.close(rs);
            if (stmtSel != null) {
                stmtSel.close();
            }
            if (stmtIns != null) {
                stmtIns.close();
            }

            // The emblem pass applies the same filters as the line pass, but sums the emblem
            // reservations and groups per emblem.
            sqlStatement = "select wole.workorderlineemblem_id, sum(woler.quantity) " +
                    "  from workorder wo, workorderline wol " +
                    "  left outer join purchaseorderline pol " +
                    "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
                    "       on pol.purchaseorderline_id in " +
                    "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
                    " workorderlineemblemreservation woler, workorderlineemblem wole " +
                    " where wo.workorder_id = wol.workorder_id " +
                    "   and wol.workorderline_id = wole.workorderline_id " +
                    "   and wole.workorderlineemblem_id = woler.workorderlineemblem_id " +
                    "   and woler.stockreservationpergrade_id = ? " +
                    "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
                    "   and wo.deliverfrom = 2 " +
                    "   and wo.status_id in (?, ?, ?) " +
                    "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
                    "       or po.status_id in (?, ?) " +
                    "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
                    "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
                    "   group by wole.workorderlineemblem_id";
            stmtSel = con.prepareStatement(sqlStatement);
            idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);
            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);
            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLEPR);
            while (rs.next()) {
                stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEEMBPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, getSysUserID());
                stmtIns.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
                stmtIns.execute();
                linesInserted++;
            }
        } catch (Exception e) {
            // An exception is handled without being rethrown, so the count returned may cover only
            // the inserts done before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtSel != null) {
                    stmtSel.close();
                }
                if (stmtIns != null) {
                    stmtIns.close();
                }
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return linesInserted;
    }

}
