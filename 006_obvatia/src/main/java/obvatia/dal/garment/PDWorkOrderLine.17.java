package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {



  /**
   * Returns the WorkOrderLines of the customer's work orders that can be invoiced for a sales order:
   * first those of work orders that allow partial invoicing, then those of completed work orders
   * that do not.
   */
  public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, long routeID, boolean loadWOLE, ArrayList<CustomerActivities> customerActivities, Date fromDate, Date toDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList arWol = new ArrayList();

    // A null or empty activity list turns off the product-group join and its IN list.
    boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();

    try {
      // The first query takes lines of work orders that allow partial invoicing and are in any of
      // three statuses. FOR UPDATE locks the matching sales history rows until the transaction
      // ends, so concurrent invoicing waits on them.
      String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
              "       WOL.PRODUCT_LINK_ID,\n" +
              "       WOL.SIZEDEFINITION_LINK_ID,\n" +
              "       WOL.FINISHINGMETHOD_ID,\n" +
              "       WOL.DISCOUNTPERCENTAGE,\n" +
              "       WOL.SALESPRICE,\n" +
              "       WO.WORKORDER_ID,\n" +
              "       WO.COMPLETIONDATE,\n" +
              "       WO.ORIGIN,\n" +
              "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
              "       (SELECT DP.COSTCENTER_ID\n" +
              "          FROM DISTRIBUTIONPOINT DP\n" +
              "         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
              "       WO.WORKORDERNUMBER,\n" +
              "       WO.BUSINESSUNIT_ID,\n" +
              "       WO.DISCOUNTPERCENTAGE,\n" +
              "       WO.DELIVERYTERM_ID,\n" +
              "       WO.REQUESTDATE,\n" +
              "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
              "       GSH.GARMENTSALESHISTORY_ID,\n" +
              "       GSH.QUANTITY, \n" +
              "       WO.DIRECTSALESHANDLINGCHARGEPERC \n" +
              "  FROM GARMENTSALESHISTORY GSH,\n" +
              "       WORKORDER           WO,\n" +
              "       PACKINGNOTELINE     PNL,\n" +
              "       PACKINGNOTE         PN,\n" +
              "       WORKORDERLINE       WOL\n" +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
              "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
              "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
              "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
              "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
              "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
              "   AND PN.STATUS_ID = ? \n" +
              "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
              "   AND WO.DIRECTINVOICE = 'N'\n" +
              "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND WO.CUSTOMER_LINK_ID = ? \n" +
              ((invoiceBU != null) ?
                      "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                              + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                      :
                      "") +
              "   AND WO.STATUS_ID IN (?, ?, ?)\n" +
              "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" + (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
              (isInvoicedPerActivity ?
                      "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size()) + " "
                      : " ") +
              " ORDER BY 1, 16\n" +
              "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

      stmt = con.prepareStatement(sqlStatement);


      // Bind order must follow the placeholders in the SQL text: origins, packing note status,
      // customer, then the three optional business unit IDs, work order statuses, optional route,
      // then one per activity.
      int index = 1;
      // The values 6 and 7 match the origin check in the loop: 6 requires a filled quantity and 7
      // requires a returned quantity.
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);
      stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
      stmt.setLong(index++, customer.getID());

      // Three placeholders are bound to the same unit because a work order can match as invoicing
      // unit, owning unit or internal processing unit.
      if (invoiceBU != null) {
        stmt.setLong(index++, invoiceBU.getID());
        stmt.setLong(index++, invoiceBU.getID());
        stmt.setLong(index++, invoiceBU.getID());
      }

      stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
      // A routeID of -1 means no route filter. Otherwise work orders with no route, or with this
      // route, are included.
      if (routeID != -1) {
        stmt.setLong(index++, routeID);
      }

      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          CustomerActivities ca = (CustomerActivities) cua.next();
          stmt.setLong(index++, ca.getActivity().getID());
        }
      }

      rs = stmt.executeQuery();

      int billedQty = 0;
      long prevWolID = -1;
      WorkOrderLine wol = null;
      // Rows arrive ordered by WORKORDERLINE_ID, so all history rows of one line are adjacent; a
      // new WorkOrderLine is built only when the ID changes, and later rows of the same line
      // overwrite its fields and add to its quantity.
      while (rs.next()) {
        int idx = 1;

        long wolID = rs.getLong(idx++);
        if (wolID != prevWolID) {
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
        // The invoice unit passed in is set on every work order, even when the row matched through
        // its own or its internal processing unit; it is null when no unit was given.
        wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
        wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
        wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
        wol.getWorkOrder().setRequestDate(rs.getDate(idx++));

        // getDouble returns 0 for SQL NULL, so wasNull is checked and -999 is stored for a missing
        // weight, keeping it apart from a real zero.
        double weight = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setTheoreticalWeight(weight);
        } else {
          wol.getWorkOrder().setTheoreticalWeight(-999);
        }

        // Same NULL handling as the weight: a missing transport cost becomes -999, not 0.
        double transportCost = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setTransportCosts(transportCost);
        } else {
          wol.getWorkOrder().setTransportCosts(-999);
        }

        long gshID = rs.getLong(idx++);
        wol.getGarmentSalesHistoryIDs().add(gshID);
        int gshQty = rs.getInt(idx++);
        // The quantity is the sum of GSH.QUANTITY over the line's uninvoiced history rows, e.g.
        // rows of 4 and 6 for one line give 10; it restarts at the first row of each new line.
        if (prevWolID == wolID) {
          billedQty += gshQty;
        } else {
          billedQty = gshQty;
        }

        // This is the last column of the first query only; idx is not incremented after it.
        wol.getWorkOrder().setDirectSalesHandlingChargePerc(rs.getDouble(idx));
        // Only origin 6 or 7 can be returned by the query; 6 stores the sum as the filled quantity
        // and every other origin stores it as the returned quantity.
        if (origin == 6) {
          wol.setQuantityFilled(billedQty);
        } else {
          wol.setQuantityReturned(billedQty);
        }

        // Emblems are cleared here and are loaded only by the follow-up call when loadWOLE is set.
        wol.setAllEmblems(null);

        prevWolID = wolID;
        // The same object is seen on every row of its line, so this check stops it from being
        // added more than once; it relies on WorkOrderLine.equals.
        if (!arWol.contains(wol)) {
          arWol.add(wol);
        }
      }
      rs.close();
      stmt.close();

      // The second query takes lines of work orders that do not allow partial invoicing. These
      // must be in status 30, may be limited to a packing note delivery date range, and, unless
      // invoiced per activity, must not have an invoice header on the work order.
      sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
              "       WOL.PRODUCT_LINK_ID,\n" +
              "       WOL.SIZEDEFINITION_LINK_ID,\n" +
              "       WOL.FINISHINGMETHOD_ID,\n" +
              "       WOL.DISCOUNTPERCENTAGE,\n" +
              "       WOL.SALESPRICE,\n" +
              "       WO.WORKORDER_ID,\n" +
              "       WO.COMPLETIONDATE,\n" +
              "       WO.ORIGIN,\n" +
              "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
              "       (SELECT DP.COSTCENTER_ID\n" +
              "          FROM DISTRIBUTIONPOINT DP\n" +
              "         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
              "       WO.WORKORDERNUMBER,\n" +
              "       WO.BUSINESSUNIT_ID,\n" +
              "       WO.DISCOUNTPERCENTAGE,\n" +
              "       WO.DELIVERYTERM_ID,\n" +
              "       WO.REQUESTDATE,\n" +
              "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
              "       GSH.GARMENTSALESHISTORY_ID,\n" +
              "       GSH.QUANTITY\n" +
              "  FROM GARMENTSALESHISTORY GSH,\n" +
              "       WORKORDER           WO,\n" +
              "       PACKINGNOTELINE     PNL,\n" +
              "       PACKINGNOTE         PN,\n" +
              "       WORKORDERLINE       WOL\n" +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
              "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
              "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
              "   AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID = ? " + (fromDate != null ? " AND PN.DELIVERYDATE >= ? AND PN.DELIVERYDATE <= ? " : "") +
              "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
              "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
              "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
              "   AND WO.DIRECTINVOICE = 'N'\n" +
              "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
              (!isInvoicedPerActivity ? "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" : "") +
              "   AND WO.CUSTOMER_LINK_ID = ? \n" +
              ((invoiceBU != null) ?
                      "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                              + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                      :
                      "") +
              "   AND WO.STATUS_ID = ? \n" +
              "   AND WO.ALLOWPARTIALINVOICING = 'N'\n" + (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
              (isInvoicedPerActivity ?
                      "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size()) + " "
                      : " ") +
              " ORDER BY 1, 16\n" +
              "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID\n";

      stmt = con.prepareStatement(sqlStatement);
      int index1 = 1;

      // In this statement the packing note status and the optional date range come before the
      // origins, so the bind order differs from the first query.
      stmt.setLong(index1++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
      // The date range is bound only when fromDate is set, and toDate is then bound as the upper
      // limit, so toDate is expected whenever fromDate is given.
      if (fromDate != null) {
        stmt.setDate(index1++, fromDate);
        stmt.setDate(index1++, toDate);
      }

      stmt.setInt(index1++, 6);
      stmt.setInt(index1++, 7);
      stmt.setLong(index1++, customer.getID());

      if (invoiceBU != null) {
        stmt.setLong(index1++, invoiceBU.getID());
        stmt.setLong(index1++, invoiceBU.getID());
        stmt.setLong(index1++, invoiceBU.getID());
      }

      stmt.setLong(index1++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
      if (routeID != -1) {
        stmt.setLong(index1++, routeID);
      }

      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          CustomerActivities ca = (CustomerActivities) cua.next();
          stmt.setLong(index1++, ca.getActivity().getID());
        }
      }

      rs = stmt.executeQuery();

      int billedQty1 = 0;
      long prevWolID1 = -1;
      WorkOrderLine wol1 = null;
      // Same grouping as the first loop. prevWolID1 starts at -1, so a line from the first query
      // is built again here as a new object rather than continued.
      while (rs.next()) {
        int idx = 1;

        long wolID = rs.getLong(idx++);
        if (wolID != prevWolID1) {
          wol1 = new WorkOrderLine(wolID);
        }
        wol1.setProduct(new Product(rs.getLong(idx++)));
        wol1.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wol1.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        wol1.setDiscount(rs.getDouble(idx++));
        wol1.setSalesPrice(rs.getDouble(idx++));

        wol1.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
        wol1.getWorkOrder().setCompletionDate(rs.getDate(idx++));
        int origin = rs.getInt(idx++);
        wol1.getWorkOrder().setOrigin(origin);
        wol1.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        wol1.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
        wol1.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
        wol1.getWorkOrder().setCustomer(customer);
        wol1.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
        wol1.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        wol1.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
        wol1.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
        wol1.getWorkOrder().setRequestDate(rs.getDate(idx++));

        double weight = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol1.getWorkOrder().setTheoreticalWeight(weight);
        } else {
          wol1.getWorkOrder().setTheoreticalWeight(-999);
        }

        double transportCost = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol1.getWorkOrder().setTransportCosts(transportCost);
        } else {
          wol1.getWorkOrder().setTransportCosts(-999);
        }

        long gshID = rs.getLong(idx++);
        wol1.getGarmentSalesHistoryIDs().add(gshID);
        int gshQty = rs.getInt(idx++);
        if (prevWolID1 == wolID) {
          billedQty1 += gshQty;
        } else {
          billedQty1 = gshQty;
        }

        if (origin == 6) {
          wol1.setQuantityFilled(billedQty1);
        } else {
          wol1.setQuantityReturned(billedQty1);
        }

        wol1.setAllEmblems(null);

        prevWolID1 = wolID;
        if (!arWol.contains(wol1)) {
          arWol.add(wol1);
        }
      }
      // Results from both queries are in one list, partial-invoicing lines first, each group
      // ordered by line ID.
      if (!loadWOLE) {
        return arWol;
      }
      return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arWol, routeID);
    } catch (Exception e) {
      // Any failure goes to the handler; if it does not throw, the method falls through and
      // returns null rather than a partial list.
      ExceptionHandlerServer.handle(e);
    } finally {
      // Also closes the second statement and result set. The first pair was closed explicitly
      // before it was replaced.
      DbUtils.close(rs, stmt);
    }

    return null;
  }

}
