/*
 * Builds work orders for a wearer employment. For each active wearer inventory it compares the
 * maximum with what is in circulation and what is still open on earlier work order lines, and
 * turns each shortfall into a line. Every public generate entry point goes through generate, which
 * may return an existing order with the same reference instead and stores a new order only when it
 * is not a test. processBackOrderWOlForDirectPO stands apart: it finds a purchase stock room
 * reservation for one line and hands the line's outstanding quantity to back-order processing.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Work orders generated for a wearer employment (from the web service): one line per active wearer
 * inventory of what its maximum inventory lacks (less the garments in circulation and those
 * ordered and not delivered yet).
 */
@Service
public class WorkOrderGenerator {

	/** Origin of work orders asked by the web service. */
	public static final int ORIGIN_WEB_SERVICE = 3;

	private PDWorkOrder pdWorkOrder;
	private PDWearerInventory pdWearerInventory;
	private PDQualityGrade pdQualityGrade;
	private AppServerCache appServerCache;
	private BackOrderProcessing backOrderProcessing;

	/** Puts the line delivered directly by purchase order on a back order at the purchase stock room of the order. */
	public void processBackOrderWOlForDirectPO(WorkOrder wo, WorkOrderLine wol, ReserveProductSizeGradeOnStock reserve) throws ServerArchipelException {
		// A line without a product, size or requested grade cannot be matched to a stock
		// reservation, so it is left untouched.
		if (wol.getProduct() == null || wol.getSizeDefinition() == null || wol.getRequestedGrade() == null) {
			return;
		}
		// When the order has no processing stock room or business unit, -1 is passed in its place.
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(reserve.getStockroomsForReservations(wo, wol), false,
				wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1L, false, wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : -1L);
		// Nothing goes on back order when no purchase stock room qualifies.
		if (purchaseStockroom == null) {
			return;
		}
		StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1L,
				wol.getRequestedGrade().getID());
		// The outstanding quantity is ordered minus cancelled. For example, 5 ordered and 2
		// cancelled puts 3 on back order.
		backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
	}

	/**
	 * Uses false for checkForwardedCollection, 0 for deliverFrom and -1 for orderPriorityID. Only
	 * values above 0 set a priority, so the order gets none.
	 */
	public WorkOrder generateWorkOrderFromWEBService(long wearerEmploymentID, long reasonCodeID, Date requestDate, String referenceNumber, String remark,
			boolean allowPhasedDelivery, boolean checkForDuplicate, String webUser) throws ServerArchipelException {
		return generateWorkOrderFromWEBService(wearerEmploymentID, reasonCodeID, requestDate, referenceNumber, remark, allowPhasedDelivery, checkForDuplicate, webUser, false,
				0, -1L);
	}

	/**
	 * The work order generated for the employment; one without ID when nothing is lacking. With
	 * checkForDuplicate an open order of the employment with the same reference is returned instead.
	 */
	public WorkOrder generateWorkOrderFromWEBService(long wearerEmploymentID, long reasonCodeID, Date requestDate, String referenceNumber, String remark,
			boolean allowPhasedDelivery, boolean checkForDuplicate, String webUser, boolean checkForwardedCollection, int deliverFrom, long orderPriorityID)
			throws ServerArchipelException {
		// Always uses the web service origin and always stores the order, because test is false.
		List<WorkOrder> orders = generate(false, wearerEmploymentID, reasonCodeID, requestDate, referenceNumber, remark, allowPhasedDelivery, checkForDuplicate, webUser,
				ORIGIN_WEB_SERVICE, deliverFrom, orderPriorityID);
		// generate returns a list of exactly one order on each of its paths, so the first element
		// is the result.
		return orders.get(0);
	}

	/**
	 * As generateWorkOrderFromWEBService, in the caller's transaction: a test only computes the
	 * order without storing it.
	 */
	public WorkOrderGenerationResult generateWorkOrderFromWEBOnTrans(boolean test, long wearerEmploymentID, long reasonCodeID, Date requestDate, String referenceNumber,
			String remark, boolean allowPhasedDelivery, boolean checkForDuplicate, String webUser, boolean checkForwardedCollection, boolean onlyFreeOfCharge, int origin,
			boolean approve, int deliverFrom, List<WearerInventory> inventories, long orderPriorityID, String comment) throws ServerArchipelException {
		WorkOrderGenerationResult result = new WorkOrderGenerationResult();
		// With test true, the order is built with its lines but never receives an ID.
		result.setWorkOrderList(generate(test, wearerEmploymentID, reasonCodeID, requestDate, referenceNumber, remark, allowPhasedDelivery, checkForDuplicate, webUser,
				origin, deliverFrom, orderPriorityID));
		return result;
	}

	private List<WorkOrder> generate(boolean test, long wearerEmploymentID, long reasonCodeID, Date requestDate, String referenceNumber, String remark,
			boolean allowPhasedDelivery, boolean checkForDuplicate, String webUser, int origin, int deliverFrom, long orderPriorityID) throws ServerArchipelException {
		List<WorkOrder> orders = new ArrayList<>();
		// The duplicate check needs both the flag and a reference. Only orders of the employment
		// whose status code is 05 or 10 count as matches.
		if (checkForDuplicate && referenceNumber != null) {
			Long existing = BillingSql.first("select WO.WORKORDER_ID from WORKORDER WO join STATUS S on S.STATUS_ID = WO.STATUS_ID where WO.WEAREREMPLOYMENT_LINK_ID = ?"
					+ " and WO.REFERENCENUMBER = ? and S.CODE in ('05', '10')", rs -> rs.getLong(1), wearerEmploymentID, referenceNumber);
			if (existing != null) {
				// The matching order is fully loaded and returned alone; no new lines are
				// computed.
				WorkOrder wo = new WorkOrder(existing);
				pdWorkOrder.loadInfo(wo);
				orders.add(wo);
				return orders;
			}
		}
		// Fetches the customer and that customer's default business unit. The result is null when
		// the employment is not found, yet lines are still computed below before that case
		// returns.
		Object[] employment = BillingSql.first("select W.CUSTOMER_ID, C.DEFAULTBUSINESSUNIT_ID from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID where WE.WEAREREMPLOYMENT_ID = ?", rs -> new Object[] { rs.getLong(1), rs.getLong(2) }, wearerEmploymentID);
		WorkOrder wo = new WorkOrder();
		ArrayList<WorkOrderLine> lines = new ArrayList<>();
		for (WearerInventory wi : pdWearerInventory.getInfoWearerInventory(wearerEmploymentID)) {
			// An inventory that went inactive before the request date is skipped. One that goes
			// inactive on or after that date still counts.
			if (wi.getDateInActive() != null && wi.getDateInActive().before(requestDate)) {
				continue;
			}
			// Sums what is still open on all work order lines of the employment for this product
			// and size, whatever the order status. coalesce turns no rows into 0.
			long ordered = BillingSql.longValue("select coalesce(sum(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED), 0) from WORKORDERLINE WOL"
					+ " join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ?",
					wearerEmploymentID, wi.getProduct().getID(), wi.getSizeDefinition().getID());
			// For example, a maximum of 6, a circulation of 2 and 3 open gives a line for 1. A
			// negative open sum counts as 0.
			int lacking = (int) (wi.getMaxInventory() - wi.getCircInventory() - Math.max(0, ordered));
			if (lacking <= 0) {
				continue;
			}
			WorkOrderLine wol = new WorkOrderLine();
			wol.setWorkOrder(wo);
			wol.setProduct(new Product(wi.getProduct().getID()));
			wol.setSizeDefinition(new SizeDefinition(wi.getSizeDefinition().getID()));
			wol.setFinishingMethod(wi.getFinishingMethod() == null ? null : new FinishingMethod(wi.getFinishingMethod().getID()));
			wol.setQuantityOrdered(lacking);
			// The inventory's special grade wins; otherwise the high-priority quality grade is
			// requested.
			wol.setRequestedGrade(wi.getSpecialGrade() != null ? wi.getSpecialGrade() : pdQualityGrade.getQualityGradeForHighPriority(true, false));
			wol.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
			lines.add(wol);
		}
		// With no employment or nothing lacking, an empty WorkOrder without an ID is returned and
		// nothing is stored.
		if (employment == null || lines.isEmpty()) {
			orders.add(wo);
			return orders;
		}
		wo.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
		wo.setCustomer(new Customer((Long) employment[0]));
		// A customer default above 0 wins; otherwise the session's current business unit is used.
		// A NULL default reads as 0 through getLong.
		long businessUnitID = (Long) employment[1] > 0 ? (Long) employment[1] : ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		wo.setBusinessUnit(new BusinessUnit(businessUnitID));
		// New orders start in status 10 of type WO, looked up in the session locale.
		wo.setStatus(new Status(appServerCache.getStatusID("WO", "10", ServerSessionMgr.getCurrentSession().getLocale())));
		wo.setOrigin(origin);
		wo.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
		wo.setEntryDate(new Date(System.currentTimeMillis()));
		wo.setRequestDate(requestDate);
		// The needed date is set equal to the request date.
		wo.setNeededDate(requestDate);
		wo.setReferenceNumber(referenceNumber);
		wo.setRemark(remark);
		wo.setAllowPhasedDelivery(allowPhasedDelivery);
		wo.setDeliverFrom(deliverFrom);
		wo.setWebUserName(webUser);
		wo.setOrderPriority(orderPriorityID > 0 ? new OrderPriority(orderPriorityID) : null);
		wo.setAllWorkOrderLines(lines);
		if (!test) {
			// The ID comes from the stored order, so a test order keeps no ID.
			wo.setID(pdWorkOrder.create(wo));
		}
		orders.add(wo);
		return orders;
	}
}
