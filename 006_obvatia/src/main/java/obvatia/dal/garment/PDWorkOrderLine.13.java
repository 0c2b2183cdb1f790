package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for work order lines. Every query runs on the connection of the current Transaction,
 * so any row locks taken here last until that transaction ends.
 */
@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Function that returns relevant workorderlines that need to be credited
     *
     * @return List containing the workorderlines
     */
    public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, long routeID,
                                                     boolean tgForecastGen, boolean loadWOLE, boolean shouldCheckRoute)
        throws ServerArchipelException {
        // Rows come back ordered by origin, work order number, product, size and finishing method,
        // so lines of one work order arrive next to each other.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This select yields 16 fixed columns. getWOLinesFromRS reads discount at 15 and
            // business unit at 16, then the four emblem columns when loadWOLE is set, then the
            // size description last. Adding or reordering columns here means changing those
            // indexes too.
            String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, " +
                                "WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
                                "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, " +
                                "WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, " +
                                "WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
                                (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, " +
                                "WOLE.SALESPRICE " : "") + "," +
                                getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION",
                                                           String.valueOf(getSession().getCurrentLanguage().getID()))
                                + "from WORKORDER WO ";

            // The emblem left outer join keeps lines without emblems, but a line with several
            // emblems comes back once per emblem.
            sqlStatement +=
                    ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
                    (loadWOLE ?
                     "left outer join WORKORDERLINEEMBLEM WOLE    on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null) " :
                     "") + "where WO.INVOICEBUSINESSUNIT_ID = ? and WO.CUSTOMER_LINK_ID = ? and ";
            // This adds a placeholder, so the route ID binding below must stay conditional on the
            // same flag. A work order with no route (null or 0) matches any routeID.
            if (shouldCheckRoute) {
                sqlStatement += "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
            }
            // For forecast generation, work orders that already carry an invoice header are
            // included as well.
            if (!tgForecastGen) {
                sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
            }
            // The two origin placeholders are bound in this order. The first is paired with filled
            // quantity and the second with returned quantity. Lines already present in invoiced
            // sales history are excluded.
            sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND WO.STATUS_ID = ? " +
                    "AND WO.DIRECTINVOICE <> 'Y' " +
                    "AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                    "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    " and not exists ( select 1 from garmentsaleshistory gsh \r\n" +
                    "                    where gsh.workorderline_id = wol.workorderline_id\r\n" +
                    "                    and nvl(gsh.invoiceheader_id, 0) != 0)" +
                    "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";

            // Rows are locked only when lines are really being invoiced. Forecast generation reads
            // without locking.
            if (!tgForecastGen) {
                sqlStatement += "for update of WO.WORKORDER_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Binding order must follow placeholder order: invoice BU, customer, optional route,
            // two origins, then status.
            stmt.setLong(index++, invoiceBU.getID());
            stmt.setLong(index++, customer.getID());
            if (shouldCheckRoute) {
                stmt.setLong(index++, routeID);
            }
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, appServerCache.getStatusID("WO", "30",
                                                             getSession().getLocale()));
            rs = stmt.executeQuery();

            // false means only the 16 base columns are read, matching this select.
            return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the exception handler returns without throwing, so callers can get
        // null.
        return null;

    }

    /**
     * Function that returns relevant workorderlines that need to be credited
     *
     * @return List containing the workorderlines
     */
    public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, List workOrders,
                                                     boolean loadWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The extended select yields 26 fixed columns, so getWOLinesFromRS reads discount at
            // 25 and business unit at 26.
            String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, " +
                                "WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
                                "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, " +
                                "WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, " +
                                "WO.ROUTECONTROL_ID, WO.MOUNTINGORDER_ID, WO.PROCESSINGSTOCKROOM_ID, " +
                                "WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, WOL.REASONCODE_ID, WO.NEEDEDDATE, " +
                                "WO.DRIVERSALES, WO.WORKORDERPICKED, P.DELIVERFROMONPICKLISTRSC_SN, " +
                                "WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
                                (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, " +
                                "WOLE.SALESPRICE " : "") + "," +
                                getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION",
                                                           String.valueOf(getSession().getCurrentLanguage().getID()))
                                + "from WORKORDER WO, DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL" +
                                (loadWOLE ?
                                 " left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" :
                                 "") + ", PRODUCT P where WO.CUSTOMER_LINK_ID = ? and " +
                                getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false) +
                                " AND (WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                                "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                                "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
                                "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID " +
                                " for update of WO.WORKORDER_ID nowait ";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, customer.getID());
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            rs = stmt.executeQuery();

            // true tells the reader to take the extra columns 15 to 24.
            return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;

    }

    /**
     * Column positions here are tied to the two selects above: 14 shared leading columns, then 10
     * extended ones when loadExtended is set, then discount and business unit, then the optional
     * emblem columns, and finally the description. Each result row becomes its own WorkOrderLine,
     * even when rows repeat a line because of the emblem join.
     */
    private List getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU, boolean loadExtended,
                                  boolean loadWOLE) throws SQLException {
        // The driver fetch size is used only as an initial capacity hint. The list still grows as
        // needed.
        List al = new ArrayList(rs.getFetchSize());
        List allEmblems = null;
        while (rs.next()) {
            WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
            wol.setProduct(new Product(rs.getLong(2)));
            wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            wol.setQuantityFilled(rs.getInt(5));
            wol.setSalesPrice(rs.getDouble(6));
            wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
            wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
            wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
            wol.getWorkOrder().setOrigin(rs.getInt(10));
            wol.getWorkOrder().setCompletionDate(rs.getDate(11));
            wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
            wol.getWorkOrder().setCustomer(customer);
            wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
            wol.getWorkOrder().setRemark(rs.getString(14));
            // Columns 13 and 14 are read out of order, which is harmless because they are accessed
            // by index.
            wol.setQuantityReturned(rs.getInt(13));
            // Without extended columns, discount sits at 15. With them, index is moved to 25.
            int index = 15;

            if (loadExtended) {
                // wasNull must be checked right after each getLong, because getLong returns 0 for
                // a SQL NULL. Absent references stay unset rather than pointing at ID 0.
                long routeControlID = rs.getLong(15);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
                }
                long mountingOrderID = rs.getLong(16);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
                }
                long stockRoomID = rs.getLong(17);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }
                // Grade and reason code are always set, with ID 0 when the column is null.
                wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
                wol.setCodeUniquely("Y".equalsIgnoreCase(rs.getString(19)));
                wol.setReasonCode(new ReasonCode(rs.getLong(20)));
                wol.getWorkOrder().setNeededDate(rs.getDate(21));
                wol.getWorkOrder().setDriverSales("Y".equalsIgnoreCase(rs.getString(22)));

                // A failure reading picked or the product pick-list value leaves them at their
                // defaults and does not abort the line.
                try {
                    wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
                    wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
                } catch (Exception e) {
                    // errors while reading these two values are ignored
                }
                index = 25;
            }
            wol.setDiscount(rs.getDouble(index++));
            wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

            if (loadWOLE) {
                // getAllEmblems is called on a freshly built line, so the list created here holds
                // this row's emblem only.
                allEmblems = wol.getAllEmblems();
                if (allEmblems == null) {
                    allEmblems = new ArrayList();
                }
                // Emblems from this query carry the placeholder ID -1. Product and size are set to
                // null when the outer join found no emblem.
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1l);
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setQtyIssued(rs.getInt(index++));
                wole.setSalesPrice(rs.getDouble(index++));
                allEmblems.add(wole);
                wol.setAllEmblems(allEmblems);
            }
            // The description sub-select is always the last column, read at whatever position
            // index has reached.
            String description = rs.getString(index);
            wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
            wol.getSizeDefinition().setDescription(description);
            al.add(wol);

        }

        return al;
    }

    /**
     * Calculate the highest priority reserved for the workorderline
     *
     * @param workOrderLineID The ID for the workorderline to request the priority for
     *
     * @return the priority
     */
    public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // min always returns exactly one row. When the line has no reservations the value is
            // NULL, and getInt turns it into 0.
            String sqlStatement =
                "select min(QG.PRIORITY) from " + "WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, " +
                "QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and " +
                "WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and " +
                "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            } else {
                // Reached only if the driver returns no row for the aggregate.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Returned when the exception handler does not rethrow.
        return 0;
    }

    /**
     * Updates the SLA delivery date and expected date of workorderlines from Axapta.
     *
     * @param slaDeliveryDate
     * @param expectedCompletedDate
     */
    public int updateWorkOrderLineFromAxapta(long woNumber, String productCode, String sizeCode, String modifCode,
                                              String reasonCode, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        int rows = 0;

        try {
            // An empty string or "0" both mean "no modification". A null modifCode fails both
            // equals checks and so takes this branch, binding null as the modification code.
            if (!"".equals(modifCode) && !"0".equals(modifCode)) { //If modifCode is provided
                // Only lines whose modification at sequence number 3 has the given code are
                // updated.
                sqlStatement =
                    "update workorderline set workorderline.sladeliverydate = ?, " + (expectedCompletedDate != null?"workorderline.expecteddate = ?, ":"") +
                    "     systemuser_id = ?, timestamp = ? where workorderline_id in (select wol.workorderline_id " +
                    "                           from workorder wo, workorderline wol, workorderlinemodification wolm, " +
                    "                                 product p, sizedefinition s, modification m, reasoncode r " +
                    "                           where wo.workorder_id = wol.workorder_id and" +
                    "                            \t\t\twol.workorderline_id = wolm.workorderline_id and" +
                    "                            \t\t\twol.product_link_id = p.product_id and" +
                    "                            \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and" +
                    "                            \t\t\twolm.modification_id = m.modification_id and" +
                    "                            \t\t\twol.reasoncode_id = r.reasoncode_id and" +
                    "                            \t\t\two.workordernumber = ? and" +
                    "                            \t\t\tp.code = ? and" +
                    "                            \t\t\ts.code = ? and" +
                    "                            \t\t\tr.code = ? and" +
                    "                            \t\t\tm.code = ? and" +
                    "                            \t\t\twolm.sequencenumber = 3)";
            }

            if ("".equals(modifCode) || "0".equals(modifCode)) { //If modifCode is not provided
                // Matches lines with no modification at all, or with none at sequence number 3.
                sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, " + (expectedCompletedDate != null?"workorderline.expecteddate = ?, ":"") +
                    "     systemuser_id = ?, timestamp = ? where workorderline_id in (select wol.workorderline_id " +
                    "                           from workorder wo, workorderline wol, " +
                    "                            \t\t\tproduct p, sizedefinition s, reasoncode r " +
                    "                           where wo.workorder_id = wol.workorder_id and" +
                    "                            \t\t\twol.product_link_id = p.product_id and" +
                    "                            \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and" +
                    "                            \t\t\twol.reasoncode_id = r.reasoncode_id and" +
                    "                            \t\t\two.workordernumber = ? and" +
                    "                            \t\t\tp.code = ? and" +
                    "                            \t\t\ts.code = ? and" +
                    "                            \t\t\tr.code = ? and" +
                    "                            \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm" +
                    "                            \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or" +
                    "                            \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm" +
                    "                            \t\t\t              where wolm.workorderline_id = wol.workorderline_id and" +
                    "                            \t\t\t                    wolm.sequencenumber = 3) ) )";
            }

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;

            // The placeholder positions shift with the optional expected date. With it, the work
            // order number is parameter 5; without it, parameter 4. The modification code is bound
            // last, only for the first statement.
            stmt.setDate(i++, slaDeliveryDate);
            if(expectedCompletedDate != null) {
                stmt.setDate(i++, expectedCompletedDate);
            }
            // The updating user and the current local time are written on every matched line.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, woNumber);
            stmt.setString(i++, productCode);
            stmt.setString(i++, sizeCode);
            stmt.setString(i++, reasonCode);
            if (!"".equals(modifCode) && !"0".equals(modifCode)) {
                stmt.setString(i++, modifCode);
            }
            rows = stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        // Number of updated lines. It is 0 when nothing matched or when the handler swallowed an
        // error.
        return rows;
    }

    /**
     * Only the first matching line is returned, and null when no line has this rental quantity
     * adjustment.
     */
    public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrderLine wol = null;
        try {
            String sqlStatement = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery from workorderline wol, product p where wol.product_link_id=p.product_id and " +
                "\t\t\t wol.workorder_id = ?       and wol.rentalqtyadjustment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, rentalQuantityAdjustmentID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // idx is reused, so it is reset before reading columns.
                idx = 1;
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQtyMounted(rs.getInt(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setQtyFirstDelivery(rs.getInt(idx++));
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wol;
    }

    /**
     * Checks whether a given work order line has to be considered a sale.
     * This depends on the reason code and possibly on the product list per customer.
     *
     * @param reasonCodeID
     * @param wolID
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isSales(long reasonCodeID, long wolID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean resultOk = false;
        // The same date is bound to both ends of the active range, so only entries active today
        // count. The range is inclusive on both ends.
        Date today = Date.valueOf(LocalDate.now());
        try {
            // First check the productlistpercustomer entry
            sqlStatement = " select plpc.automaticsales " +
                           "  from productlistpercustomer plpc , workorderline wol   ,   workorder wo, sizedefinition sd " +
                           "  where plpc.product_id = wol.product_link_id and  (sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   plpc.finishingmethod_id = wol.finishingmethod_id and  plpc.sizedefinition_id=sd.sizedefinition_id and   wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and plpc.dateactive <= ? and plpc.dateinactive >= ? and   plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, today);
            stmt.setDate(2, today);
            stmt.setLong(3, wolID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                resultOk = "Y".equals(rs.getString(1));
            }

            // Falls back to the reason code when no product list entry marks the line as a sale.
            // The first statement and result set are closed before being replaced, so the finally
            // block closes only the second pair.
            if (!resultOk) {
                DbUtils.close(rs, stmt);
                stmt =
                        con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
                stmt.setLong(1, reasonCodeID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // The line counts as a sale only when the reason code's inventory trigger
                    // equals 9. An unknown reason code leaves the result false.
                    resultOk = rs.getInt(1) == 9;
                }
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultOk;
    }
}
