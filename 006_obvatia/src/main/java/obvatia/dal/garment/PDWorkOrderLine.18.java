package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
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
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	
	// access to the system settings and modules
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Adds the emblems with not yet invoiced garment sales history of the given
	 * customer to the matching work order lines of the given list.
	 */
	public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(
			BusinessUnit invoiceBU, Customer customer, ArrayList arWorkOrderLines, long routeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID,\n" +
							"       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
							"       WOLE.PRODUCT_ID,\n" +
							"       WOLE.SIZEDEFINITION_ID,\n" +
							"       WOLE.SALESPRICE, \n" +
							"       GSH.GARMENTSALESHISTORY_ID, \n" +
							"       GSH.QUANTITY \n" +
							"   FROM WORKORDERLINEEMBLEM WOLE,\n" +
							"       GARMENTSALESHISTORY GSH,\n" +
							"       WORKORDER           WO,\n" +
							"       PACKINGNOTELINE     PNL,\n" +
							"       PACKINGNOTE         PN,\n" +
							"       WORKORDERLINE       WOL\n" +
							" WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
							"   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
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
							"   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND WO.CUSTOMER_LINK_ID = ? \n" +

							(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? )\n" : "") +
							"   AND WO.STATUS_ID IN (?, ?, ?)\n" +
							"   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" +
							(routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
							" ORDER BY 1, 2\n" +
							"   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);
			// Parameter order must match the '?' placeholders: two origin codes, packing note
			// status, customer, optionally three business unit IDs, three work order statuses,
			// then optionally the route. Adding or moving a conditional SQL fragment means moving
			// its binds the same way.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}

			stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			if (routeID != -1)
				stmt.setLong(index++, routeID);

			rs = stmt.executeQuery();
			// read results
			long prevWolID = -1;
			long prevWolEmbID = -1;
			WorkOrderLine wol = null;
			int billedQty = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				// A new WorkOrderLine is created only when the line ID changes, so the object is
				// reused for all emblems of the same line.
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}

				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();
				long id = rs.getLong(idx++);
				// wasNull distinguishes a NULL product from an ID of 0, and a NULL column leaves
				// the emblem without a product.
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else wole.setSizeDefinition(null);

				wole.setSalesPrice(rs.getDouble(idx++));

				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(gshID);
				int gshQty = rs.getInt(idx++);

				// Rows are ordered by line ID and then emblem ID, so consecutive rows of the same
				// emblem are summed into one issued quantity. For example, three history rows of
				// 2, 3 and 1 for one emblem give 6. The sum resets on a new emblem and relies on
				// the ORDER BY 1, 2.
				if (prevWolID == wolID && prevWolEmbID == woleID)
					billedQty += gshQty;
				else billedQty = gshQty;
				wole.setQtyIssued(billedQty);
				// Only lines already present in the given list are enriched, and rows for other
				// lines are dropped. contains and indexOf depend on WorkOrderLine equality,
				// because a fresh object built from the ID is compared with the list entries.
				if (arWorkOrderLines.contains(wol)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = it.next();
							// When the emblem is already attached, its earlier history IDs are
							// appended to the new emblem object, and that object then replaces it
							// in the list. The IDs gathered so far are kept together with the
							// latest summed quantity.
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
									wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					} else ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
				}
				// The previous IDs are updated for every row, including rows whose line is not in
				// the list, so the quantity grouping stays correct across skipped rows.
				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			// emblems of work orders that do not allow partial invoicing
			rs.close();
			stmt.close();

			// The second query covers work orders that do not allow partial invoicing. It also
			// requires that the linked packing note has no status other than the bound status, and
			// it accepts only one work order status.
			sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID,\n" +
							"       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
							"       WOLE.PRODUCT_ID,\n" +
							"       WOLE.SIZEDEFINITION_ID,\n" +
							"       WOLE.SALESPRICE, \n" +
							"       GSH.GARMENTSALESHISTORY_ID, \n" +
							"       GSH.QUANTITY \n" +
							"   FROM GARMENTSALESHISTORY GSH,\n" +
							"       WORKORDER           WO,\n" +
							"       PACKINGNOTELINE     PNL,\n" +
							"       WORKORDERLINE       WOL,\n" +
							"       WORKORDERLINEEMBLEM WOLE\n" +
							" WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
							"   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
							"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
							"   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
							"   AND NOT EXISTS\n" +
							" (SELECT PN.PACKINGNOTE_ID\n" +
							"          FROM PACKINGNOTE PN\n" +
							"         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
							"           AND PN.STATUS_ID <> ?)\n" +
							"   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
							"       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
							"   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
							"   AND WO.DIRECTINVOICE = 'N'\n" +
							"   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND WO.CUSTOMER_LINK_ID = ? \n" +
							(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +
							"   AND WO.STATUS_ID = ? \n" +
							"   AND WO.ALLOWPARTIALINVOICING = 'N'\n" +
							(routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
							" ORDER BY 1, 2\n" +
							"   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int index1 = 1;
			// The bind order here differs from the first query: the packing note status comes
			// first because its placeholder sits in the NOT EXISTS subquery ahead of the origin
			// condition.
			stmt.setLong(index1++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setInt(index1++, 6);
			stmt.setInt(index1++, 7);
			stmt.setLong(index1++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
			}
			stmt.setLong(index1++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			if (routeID != -1)
				stmt.setLong(index1++, routeID);

			rs = stmt.executeQuery();
			WorkOrderLine wol1 = null;
			long prevWolID1 = -1;
			long prevWolEmbID1 = -1;
			int billedQty1 = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				if (wolID != prevWolID1) {
					wol1 = new WorkOrderLine(wolID);
				}

				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else wole.setSizeDefinition(null);

				wole.setSalesPrice(rs.getDouble(idx++));
				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(gshID);
				int gshQty = rs.getInt(idx++);

				// The same per-emblem summing as in the first loop, kept in separate counters so
				// that the first pass does not carry over into the second.
				if (prevWolID1 == wolID && prevWolEmbID1 == woleID)
					billedQty1 += gshQty;
				else billedQty1 = gshQty;
				wole.setQtyIssued(billedQty1);
				if (arWorkOrderLines.contains(wol1)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
						List<WorkOrderLineEmblem> allEmblems = new ArrayList<WorkOrderLineEmblem>();
						allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
						Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
									wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
					} else ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
				}
				prevWolID1 = wolID;
				prevWolEmbID1 = woleID;
			}
			// The given list is changed in place and also returned. On any exception the handler
			// is called and null is returned instead.
			return arWorkOrderLines;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves work order lines which are linked to the given delivery notes.
	 */
	public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, boolean loadWOLE, Date invoiceDate)
			throws ServerArchipelException {
		// The connection comes from the current transaction. Both queries lock the selected
		// GARMENTSALESHISTORY rows with FOR UPDATE, and the locks last until that transaction
		// ends.
		Connection con = Transaction.getConnection();

		ArrayList arWol = new ArrayList();
		// search for partial invoiced sales order
		createListWhenPartialInvoicingIsAllowed(invoiceBU, customer, arDeliveryNoteIDs, invoiceDate, con, arWol);
		// create a list with the work order lines with wole's PART OF DELIVERY NOTES THAT DO NOT BELONG TO A PARTIAL-INVOICED SALES ORDER
		createListWhenPartialInvoicingIsNotAllowed(invoiceBU, customer, arDeliveryNoteIDs, con, arWol, invoiceDate);
		// When emblems are wanted, the lines just collected are passed on to be enriched with
		// their not yet invoiced emblem history.
		if (loadWOLE)
			return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arDeliveryNoteIDs, arWol, invoiceDate);
		else
			return arWol;
	}

	/**
	 * Collects lines of non-partial-invoicing work orders for the given delivery notes, appending
	 * to arWol, and locks their sales history rows. On an exception the handler is called and the
	 * list keeps whatever was added so far.
	 */
	private void createListWhenPartialInvoicingIsNotAllowed(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, Connection con, ArrayList arWol, Date invoiceDate)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// set true if facilities services is supported
		boolean hasFacilityServices = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
		// buildSqlIn appends an IN filter on the packing note IDs to the WHERE clause.
		String columnString = " AND PNL.PACKINGNOTE_ID IN (";
		String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);

		try {
			String sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID, \n" +
							"                     WOL.PRODUCT_LINK_ID, \n" +
							"                     WOL.SIZEDEFINITION_LINK_ID, \n" +
							"                     WOL.FINISHINGMETHOD_ID, \n" +
							"                     WOL.DISCOUNTPERCENTAGE, \n" +
							"                     WOL.SALESPRICE, \n" +
							"                     WO.WORKORDER_ID, \n" +
							"                     WO.COMPLETIONDATE, \n" +
							"                     WO.ORIGIN, \n" +
							"                     WO.DISTRIBUTIONPOINT_LINK_ID, \n" +
							"                     (SELECT DP.COSTCENTER_ID \n" +
							"                        FROM DISTRIBUTIONPOINT DP \n" +
							"                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n" +
							"                     WO.WORKORDERNUMBER, \n" +
							"                     WO.BUSINESSUNIT_ID, \n" +
							"                     WO.DISCOUNTPERCENTAGE, \n" +
							"                     WO.DELIVERYTERM_ID,\n" +
							"                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, WO.SALESWEARERS," +
							"                      GSH.GARMENTSALESHISTORY_ID, \n" +
							"                     GSH.QUANTITY, \n" +
							"                     WO.DIRECTSALESHANDLINGCHARGEPERC, \n" +
							"                     WO.THEORETICALWEIGHT, WO.DIRECTINVOICE, PN1.ROUTECONTROL_ID, WOL.SALESWEARER_ID, SW.NAME " +
							"                FROM GARMENTSALESHISTORY GSH, \n" +
							"                     WORKORDER           WO, \n" +
							"                     PACKINGNOTELINE     PNL, \n" +
							"               \t\t\tPACKINGNOTE         PN1, \n" +
							"                     WORKORDERLINE       WOL \n" +
							"                left join SALESWEARER SW on SW.SALESWEARER_ID = WOL.SALESWEARER_ID" +
							"                WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
							"                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
							"                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n" +
							"           \t\t\tAND PN1.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
							"                 AND NOT EXISTS \n" +
							"               (SELECT PN.PACKINGNOTE_ID \n" +
							"                       FROM PACKINGNOTE PN \n" +
							"                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n" +
							(hasFacilityServices ? "                         AND (PN.STATUS_ID NOT IN (?, ?, ?) \n" : "                         AND (PN.STATUS_ID <> ? \n") +
							(invoiceDate != null ? " OR PN.DELIVERYDATE > ?) \n" : ")") +
							"\t\t\t\t ) \n" +
							"                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND WO.CUSTOMER_LINK_ID = ? " +
							" \n" +
							(invoiceBU != null ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n" +
									"                     WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
							(hasFacilityServices ? "                 AND WO.STATUS_ID IN (?, ?) \n" : "                 AND WO.STATUS_ID = ? " + " \n") +
							"                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn +
							"               ORDER BY 1, 16 \n" +
							"                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order follows the SQL text: one or three packing note statuses inside NOT
			// EXISTS, the delivery date only when invoiceDate is set, the customer, three business
			// unit IDs when one is given, and then one or two work order statuses.
			if (hasFacilityServices) {
				stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
				stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
				stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			} else stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			if (invoiceDate != null)
				stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			if (hasFacilityServices) {
				stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
				// The last work order status is bound without incrementing the index because it is
				// the final placeholder. Any placeholder added after it would need index++ here.
				stmt.setLong(index, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			} else stmt.setLong(index, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			// readWOLFromRS converts the rows into WorkOrderLines in arWol. The query sorts by
			// column 1 and then column 16, the work order discount, so rows of the same line
			// arrive together.
			readWOLFromRS(rs, invoiceBU, customer, arWol);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
