package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/*
 * Data-access methods for delivery scans.
 */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

	private PDSizeDefinition pdSizeDefinition;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(long uniqueitemID, int outScanNoDelivery, long uniqueItemBUID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			long buID = -1l;
			String sqlStatement = null;

			if (getSession().getCurrentBusinessUnit() != null) {
				buID = getSession().getCurrentBusinessUnit().getID();
			}

			// A positive item business unit overrides the session one. buID stays -1 only when
			// neither is known.
			if (uniqueItemBUID > 0) {
				buID = uniqueItemBUID;
			}

			// Zero deletes the latest open scan; any other value keeps the row and records the
			// value with the current time and user.
			if (outScanNoDelivery == 0) {
				sqlStatement = "DELETE FROM DELIVERYSCAN DS ";
			} else {
				sqlStatement = "UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? ";
			}

			// Targets only the latest scan of the item that still has no packing note. Scans
			// already on a packing note are never deleted or updated. Without a business unit both
			// filters are dropped and every business unit is searched.
			sqlStatement = sqlStatement + " where ds.uniqueitem_link_id = ? "
					+ (buID < 0 ? "" : " and ds.businessunit_id = ? ")
					+ "   and ds.scantimestamp =        (select max(d2.scantimestamp)\n" + "          from deliveryscan d2\n"
					+ "         where d2.uniqueitem_link_id = ? " + (buID < 0 ? "" : " and d2.businessunit_id = ? ") + "           and d2.packingnote_id is null)";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows the SQL text: SET values first, then item and optional BU for the
			// outer query, then again for the subquery.
			int idx = 1;

			if (outScanNoDelivery != 0) {
				stmt.setInt(idx++, outScanNoDelivery);
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, getSysUserID());
			}

			stmt.setLong(idx++, uniqueitemID);

			if (buID >= 0) {
				stmt.setLong(idx++, buID);
			}

			stmt.setLong(idx++, uniqueitemID);

			if (buID >= 0) {
				stmt.setLong(idx++, buID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * This method retrieves the delivery scan records that needs to be invoiced
	 * for the provided delivery notes selected by the user and per wearer
	 * employment link.
	 *
	 * @param deliveryNotes --the list of selected delivery notes to be invoiced
	 * @param plantLanguageID --the business unit (plant) language ID used to
	 * retrieve the proper description
	 * @param cust --the customer whose language is used for the description sub-select
	 * @return the delivery scans grouped per wearer employment link
	 */
	public ArrayList getDeliveryScansPerWearerToInvoice(ArrayList deliveryNotes, long plantLanguageID, Customer cust) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList delScans = new ArrayList();

		try {

			if ((deliveryNotes == null) || deliveryNotes.isEmpty()) {
				return new ArrayList();
			}

			Iterator itdel = deliveryNotes.iterator();

			// The ids are placed into the SQL text directly rather than bound; they come from
			// getID() and are numeric. Example: notes 12 and 15 give "(12,15)".
			String inClause = "(";
			boolean first = true;
			PackingNote packNote = null;
			StringBuilder sb = new StringBuilder();

			while (itdel.hasNext()) {

				packNote = (PackingNote) itdel.next();

				// Notes for delivered but not invoiced quantities are skipped. If every note is
				// skipped the list stays empty and an empty result is returned instead of running
				// "in ()".
				if (packNote.isForDeliveredNotInvoicedQty()) {
					continue;
				}

				if (first) {
					sb.append(packNote.getID());
					first = false;
				} else {
					sb.append("," + packNote.getID());
				}
			}

			if (sb.toString().isEmpty()) {
				return new ArrayList();
			}

			inClause = inClause + sb + ")";

			// count(*) gives pieces per product, size, finishing method, wearer and customer
			// ownership. Only scans charged for washing and linked to a wearer are counted.
			String sqlStatement = "select A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, ui.customerowned, SD.CODE, "
					+ getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
					+ ", count(*) from DELIVERYSCAN A, uniqueitem ui, SIZEDEFINITION SD "
					+ "WHERE A.CHARGEWASHING = 'Y' AND A.Weareremployment_Link_Id is not null AND a.uniqueitem_link_id = ui.uniqueitem_id and A.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID and A.PACKINGNOTE_ID in " + inClause + "group by A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, ui.customerowned, SD.CODE ";
			stmt = con.prepareStatement(sqlStatement);

			// The only placeholder sits in the description sub-select and takes the customer's
			// language. cust must be non-null and have a language.
			stmt.setLong(1, cust.getLanguage().getID());

			rs = stmt.executeQuery();

			DeliveryScan ds = null;

			while (rs.next()) {

				ds = new DeliveryScan();
				ds.setProductLink(new ProductLink(rs.getLong(1)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(4)));
				// Column 5 is ui.customerowned, yet it is stored through setChargeWashing,
				// following the code as written.
				ds.setChargeWashing("Y".equals(rs.getString(5)));

				ds.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ds.getSizeDefinitionLink().getID()));
				ds.getSizeDefinitionLink().getSizeDefinition().setCode(rs.getString(6));

				String sizeDesc = rs.getString(7);

				// When no description exists in the customer's language, the plant language
				// description is used instead.
				if (sizeDesc == null) {
					sizeDesc = pdSizeDefinition.getDescription(ds.getSizeDefinitionLink().getID(), plantLanguageID);
				}

				ds.getSizeDefinitionLink().getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));

				ds.setTotalNumberOfPieces(rs.getInt(8));

				delScans.add(ds);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return delScans;
	}

	public List<DeliveryScan> getDeliveryScansForWorkOrder(long businessUnitID, long workOrderID, boolean firstRecord) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The module is checked before the query is built, because it decides which BU column the
		// filter compares.
		boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		try {

			// Uncommitted scans only (no packing note), restricted to items issued by the given
			// work order. With INTERNALCALC the scan's internal processing BU is matched,
			// otherwise its own BU; either may also equal the item's home BU.
			String sqlStatement = "select DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, DS.UNIQUEITEM_LINK_ID, UI.CUSTOMEROWNED, DS.CHARGEWASHING, DS.FROMSTOCK, UI.STATUS_ID, DS.BUSINESSUNIT_ID, DS.INTERNALPROCESSINGBU_ID "
					+ "from DELIVERYSCAN DS, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
					+ "where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and nvl(DS.PACKINGNOTE_ID, 0) = 0 and "
					+ (hasINTERNALCALC ? "(DS.INTERNALPROCESSINGBU_ID = ? or DS.INTERNALPROCESSINGBU_ID = UI.BUSINESSUNIT_ID) and " : "(DS.BUSINESSUNIT_ID = ? or DS.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID) and ")
					+ "UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and UIFI.ISSUEDBYWORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index, workOrderID);

			List<DeliveryScan> dsList = new ArrayList<DeliveryScan>();

			rs = stmt.executeQuery();

			DeliveryScan deliveryScan;
			long internalBUId;

			while (rs.next()) {

				deliveryScan = new DeliveryScan();

				index = 1;

				deliveryScan.setProductLink(new ProductLink(rs.getLong(index++)));
				deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				deliveryScan.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				deliveryScan.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));

				deliveryScan.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));

				deliveryScan.setChargeWashing("Y".equals(rs.getString(index++)));
				deliveryScan.setFromStock("Y".equals(rs.getString(index++)));

				// Column 8 is UI.STATUS_ID and is stored as the previous stay id.
				deliveryScan.setPreviousStay(new Stay(rs.getLong(index++)));
				deliveryScan.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

				internalBUId = rs.getLong(index);

				// The internal processing BU is set only when the column is not SQL NULL. getLong
				// returns 0 for null, which would otherwise become a BU with id 0.
				if (!rs.wasNull()) {
					deliveryScan.setInternalProcessingBU(new BusinessUnit(internalBUId));
				}

				dsList.add(deliveryScan);

				// With firstRecord only the first row is returned, and row order is not defined by
				// the query.
				if (firstRecord) {
					break;
				}

			}

			return dsList;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, callers get an immutable empty list, not null.
			return Collections.emptyList();

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void setDeliveryScansToProcess(long businessUnitID, long packingNoteID, long workOrderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		try {

			// Must keep the same filter as getDeliveryScansForWorkOrder so the scans read there
			// are the ones stamped here. Only scans with a null or zero packing note are touched,
			// so repeated calls never move scans already assigned to a note.
			String sqlStatement = "update DELIVERYSCAN DS set DS.PACKINGNOTE_ID = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? where nvl(DS.PACKINGNOTE_ID, 0) = 0 and "
					+ (hasINTERNALCALC ? "(DS.INTERNALPROCESSINGBU_ID = ? or DS.INTERNALPROCESSINGBU_ID =\n" + " (select UI.BUSINESSUNIT_ID\n"
							+ "           from UNIQUEITEM UI\n" + "          where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)) and " : "(DS.BUSINESSUNIT_ID = ? or DS.BUSINESSUNIT_ID =\n" +
							"\t\t(select UI.BUSINESSUNIT_ID\n           from UNIQUEITEM UI\n"
									+ "          where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)) and ")
					+ "DS.UNIQUEITEM_LINK_ID in (select UIFI.UNIQUEITEM_ID from UNIQUEITEMFIXEDINFO UIFI where UIFI.ISSUEDBYWORKORDER_ID = ? ) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, packingNoteID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index, workOrderID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getOutstandingRecordsForRouteControl(long rcID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();

		try {

			// Three branches joined by union all. The first takes scans whose customer has a stop
			// without a route stop and no matching route stop; it yields a null route stop id. The
			// second takes scans whose stop's delivery point equals the scan's delivery point. The
			// third takes route stops with no delivery point, only when the customer has no
			// delivery-point-specific route stop and no unassigned stop.
			String sqlStatement = "select null, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, product p, route r, routecontrol rc "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = rc.routecontrol_id "
					+ "   and rc.route_id = r.route_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and nvl(s.routestop_id, 0) = 0 "
					+ "   and not exists "
					+ " (select 1 "
					+ "          from Stop s1, routestop rs "
					+ "         where s1.routecontrol_id = d.routecontrol_id "
					+ "           and s1.customer_link_id = d.customer_link_id "
					+ "           and s1.routestop_id = rs.routestop_id "
					+ "           and rs.customer_id = d.customer_link_id "
					+ "           and (nvl(s1.deliverypoint_id, 0) = 0 or "
					+ "               s1.deliverypoint_id = d.deliverypoint_link_id)) "
					+ "union all "
					+ "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and s.routestop_id = rs.routestop_id "
					+ "   and rs.customer_id = d.customer_link_id "
					+ "   and s.deliverypoint_id = d.deliverypoint_link_id "
					+ "   and rs.route_id = r.route_id "
					+ "union all "
					+ "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and s.routestop_id = rs.routestop_id "
					+ "   and rs.customer_id = d.customer_link_id "
					+ "   and rs.route_id = r.route_id "
					+ "   and nvl(rs.deliverypoint_id, 0) = 0 "
					+ "   and not exists "
					+ "(select 1 "
					+ "          from stop s1, routestop rs1 "
					+ "         where s1.routecontrol_id = d.routecontrol_id "
					+ "           and s1.customer_link_id = d.customer_link_id "
					+ "           and s1.routestop_id = rs1.routestop_id "
					+ "           and rs1.customer_id = d.customer_link_id "
					+ "           and rs1.deliverypoint_id is not null) "
					+ "   and not exists "
					+ "(select 1 "
					+ "          from stop s2 "
					+ "         where s2.routecontrol_id = d.routecontrol_id "
					+ "           and s2.customer_link_id = d.customer_link_id "
					+ "           and nvl(s2.routestop_id, 0) = 0) "
					+ "order by 1 desc, 2             ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The same route control id binds the placeholder in each of the three branches.
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, rcID);

			rs = stmt.executeQuery();

			DeliveryScan ds;

			long id = -1l;

			while (rs.next()) {

				ds = new DeliveryScan();

				id = rs.getLong(1);

				// A null route stop id means the scan came from the first branch, which has no
				// route stop.
				if (rs.wasNull()) {
					ds.setRouteStop(null);
				} else {
					ds.setRouteStop(new RouteStop(id));
				}

				ds.setCustomerLink(new CustomerLink(rs.getLong(2)));
				ds.setDeliveryPointLink(new DeliveryPointLink(rs.getLong(3)));
				ds.setProductLink(new ProductLink(rs.getLong(4)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(5)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(7)));
				ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(8)));
				ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(9)));

				ds.getProductLink().setProduct(new Product(ds.getProductLink().getID()));
				ds.getProductLink().getProduct().setTypeOfMerchandise(rs.getInt(10));

				ds.setRouteControl(new RouteControl(rcID));
				ds.getRouteControl().setRoute(new Route(rs.getLong(11)));

				ds.setBusinessUnit(new BusinessUnit(rs.getLong(12)));
				ds.setScanTimeStamp(rs.getTimestamp(13));

				result.add(ds);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void updateRouteControlOnly(DeliveryScan ds) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			// The row is found by business unit, item and scan timestamp. All three must be
			// non-null on ds, and the timestamp must match the stored value exactly.
			String sqlStatement1 = "UPDATE DELIVERYSCAN " + "SET routecontrol_id = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + "WHERE BUSINESSUNIT_ID = ? AND UNIQUEITEM_LINK_ID = ? AND scantimestamp = ? ";

			stmt = con.prepareStatement(sqlStatement1);

			// A null route control clears the column rather than failing.
			if (ds.getRouteControl() == null) {
				stmt.setNull(1, Types.NUMERIC);
			} else {
				stmt.setLong(1, ds.getRouteControl().getID());
			}

			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSysUserID());

			stmt.setLong(4, ds.getBusinessUnit().getID());
			stmt.setLong(5, ds.getUniqueItemLink().getID());
			stmt.setTimestamp(6, ds.getScanTimeStamp());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

}
