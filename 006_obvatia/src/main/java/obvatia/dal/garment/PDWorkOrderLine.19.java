package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /*
     * Reads the work order lines of the customer that allow partial invoicing,
     * optionally restricted to the given packing note IDs.
     */
    private void createListWhenPartialInvoicingIsAllowed(BusinessUnit invoiceBU,
                                                         Customer customer,
                                                         ArrayList arDeliveryNoteIDs,
                                                         java.sql.Date invoiceDate,
                                                         Connection con,
                                                         ArrayList arWol) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasFacilityServices = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);

        String columnString = " AND PN.PACKINGNOTE_ID IN (";
        String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);

        try {
            // The query takes only uninvoiced rows (invoice header NULL or 0) of work orders that
            // allow partial invoicing. FOR UPDATE locks the matching sales history rows for the
            // rest of the caller's transaction.
            String sqlStatement =
                "SELECT WOL.WORKORDERLINE_ID,\n" + "               WOL.PRODUCT_LINK_ID,\n" +
                "               WOL.SIZEDEFINITION_LINK_ID,\n" + "               WOL.FINISHINGMETHOD_ID,\n" +
                "               WOL.DISCOUNTPERCENTAGE,\n" + "               WOL.SALESPRICE,\n" +
                "               WO.WORKORDER_ID,\n" + "               WO.COMPLETIONDATE,\n" +
                "               WO.ORIGIN,\n" + "               WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                "               (SELECT DP.COSTCENTER_ID\n" + "                  FROM DISTRIBUTIONPOINT DP\n" +
                "                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                "               WO.WORKORDERNUMBER,\n" + "               WO.BUSINESSUNIT_ID,\n" +
                "               WO.DISCOUNTPERCENTAGE,\n" + "               WO.DELIVERYTERM_ID,\n" +
                "               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, WO.SALESWEARERS, " +
                "               GSH.GARMENTSALESHISTORY_ID,\n" + "               GSH.QUANTITY, \n" +
                "               WO.DIRECTSALESHANDLINGCHARGEPERC, \n" + "               WO.THEORETICALWEIGHT, " +
                "WO.DIRECTINVOICE, " + "PN.ROUTECONTROL_ID, WOL.SALESWEARER_ID, SW.NAME " +
                "          FROM GARMENTSALESHISTORY GSH,\n" + "               WORKORDER           WO,\n" +
                "               PACKINGNOTELINE     PNL,\n" + "               PACKINGNOTE         PN,\n" +
                "               WORKORDERLINE       WOL\n" +
                "          left join SALESWEARER SW on SW.SALESWEARER_ID = WOL.SALESWEARER_ID \n" +
                "         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +

                (hasFacilityServices ? "           AND PN.STATUS_ID in (?, ?, ?) \n" :
                 "           AND PN.STATUS_ID = ? \n") +
                (invoiceDate != null ? "           AND PN.DELIVERYDATE <= ? \n" : "") +

                "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                "          AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" + "           AND WO.CUSTOMER_LINK_ID = ? \n" +
                (invoiceBU != null ?
                 "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                 "               WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
                "           AND WO.ALLOWPARTIALINVOICING = 'Y'\n" + sqlIn + "         ORDER BY 1, 16\n" +
                "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);

            // Parameter order must follow the placeholders in the SQL text: the status IDs, then
            // the optional delivery date, then the customer, then the three optional business unit
            // IDs.
            int index = 1;
            // With the facility services module the statement has three status placeholders, and
            // without it only one. The bindings here must match the same flag used to build the
            // SQL.
            if (hasFacilityServices) {
                stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            } else
                stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            if (invoiceDate != null)
                stmt.setDate(index++, invoiceDate);
            // Called before the try block, so a null customer throws directly instead of going
            // through the exception handler.
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }

            rs = stmt.executeQuery();
            readWOLFromRS(rs, invoiceBU, customer, arWol);

        } catch (Exception e) {
            // All failures, including SQL errors, go to the server exception handler instead of
            // propagating as SQLException.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Always releases the result set and statement. The connection belongs to the caller
            // and stays open.
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Builds an SQL IN clause from the given packing note IDs, or an empty
     * string if there are none.
     */

    private String buildSqlIn(ArrayList arDeliveryNoteIDs, String columnString) {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string for a null or empty list, which leaves the query unrestricted by
        // packing note. Each ID is cast to Long, so other element types throw ClassCastException.
        if (arDeliveryNoteIDs != null && !arDeliveryNoteIDs.isEmpty()) {
            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { columnString });

            // The separator is omitted after the last ID. For example, IDs 5 and 7 give " AND
            // PN.PACKINGNOTE_ID IN (5, 7) ".
            for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { "" +
                                                                     (((Long)arDeliveryNoteIDs.get(i)).longValue() +
                                                                      (i == arDeliveryNoteIDs.size() -
                                                                       1 ? "" : ", ")) });
            }
            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { ") " });
        }
        return sb.toString();
    }

    private void readWOLFromRS(ResultSet rs, BusinessUnit invoiceBU, Customer customer,
                               ArrayList arWol) throws SQLException {
        int billedQty = 0;
        // Starts at -1 so the first row always opens a new line object, since a database ID is not
        // expected to be -1.
        long prevWolID = -1; // no previous line yet

        WorkOrderLine wol = null;
        while (rs.next()) {
            int idx = 1;
            long wolID = rs.getLong(idx++);
            // Rows arrive ordered by WORKORDERLINE_ID (ORDER BY 1), so all rows of one line are
            // adjacent. A line object is only created when the ID changes, and the following rows
            // of the same line overwrite its fields with the same work order data.
            if (wolID != prevWolID) {
                // new work order line
                wol = new WorkOrderLine(wolID);
            }

            wol.setProduct(new Product(rs.getLong(idx++)));
            wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            wol.setDiscount(rs.getDouble(idx++));
            wol.setSalesPrice(rs.getDouble(idx++));

            wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
            wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
            int origin = rs.getInt(idx++);
            wol.getWorkOrder().setOrigin(origin);
            wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
            wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
            wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
            wol.getWorkOrder().setCustomer(customer);
            wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
            wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
            wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
            // A NULL weight is stored as -999 rather than 0. It is overwritten below by the second
            // THEORETICALWEIGHT column, which has no NULL check.
            double weight = rs.getDouble(idx++);
            if (!rs.wasNull())
                wol.getWorkOrder().setTheoreticalWeight(weight);
            else
                wol.getWorkOrder().setTheoreticalWeight(-999);

            // A NULL transport cost is stored as -999 so it can be told apart from a real zero.
            double transportCost = rs.getDouble(idx++);
            if (!rs.wasNull())
                wol.getWorkOrder().setTransportCosts(transportCost);
            else
                wol.getWorkOrder().setTransportCosts(-999);

            wol.getWorkOrder().setSalesWearers("Y".equals(rs.getString(idx++)));

            // collect the garment sales history IDs and quantities of the same line
            long gshID = rs.getLong(idx++);
            // Every row adds its sales history ID, so a line collects one ID per packing note line
            // it was shipped on.
            wol.getGarmentSalesHistoryIDs().add(gshID);
            int gshQty = rs.getInt(idx++);
            // Sums the quantities of all sales history rows of the same line. For example, rows
            // with 3 and 2 for one line give 5, and the first row of the next line restarts the
            // sum at its own quantity.
            if (prevWolID == wolID)
                billedQty += gshQty;
            else
                billedQty = gshQty;

            wol.getWorkOrder().setDirectSalesHandlingChargePerc(rs.getDouble(idx++));
            // Reads the second THEORETICALWEIGHT column in the select list. Here NULL becomes 0.
            wol.getWorkOrder().setTheoreticalWeight(rs.getDouble(idx++));
            wol.getWorkOrder().setDirectInvoice("Y".equals(rs.getString(idx++)));
            long routecontrolID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                wol.getWorkOrder().setRouteControl(new RouteControl(routecontrolID));
            }

            // Origin 6 stores the summed quantity as filled, and every other origin stores it as
            // returned. The value is set on every row, so after the last row of a line it holds
            // the full sum.
            if (origin == 6)
                wol.setQuantityFilled(billedQty);
            else
                wol.setQuantityReturned(billedQty);

            long salesWearerId = rs.getLong(idx++);
            if (!rs.wasNull())
                wol.setSalesWearer(new SalesWearer(salesWearerId));
            // Reads the last column without advancing the index. The name is only set when a sales
            // wearer ID was present.
            String wearerName = rs.getString(idx);
            if (wol.getSalesWearer() != null)
                wol.getSalesWearer().setName(wearerName);

            wol.setAllEmblems(null);

            prevWolID = wolID;
            // Prevents adding the same line object again for its later rows. This relies on
            // WorkOrderLine equality, or on identity if equals is not overridden.
            if (!arWol.contains(wol)) {
                arWol.add(wol);
            }
        }
    }

}
