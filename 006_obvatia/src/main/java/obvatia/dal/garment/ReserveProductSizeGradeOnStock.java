package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Reserves stock for work order lines (WORKORDERLINERESERVATION) and their emblems
 * (WORKORDERLINEEMBLEMRESERVATION): the open quantity is taken from the stock of the product size
 * per grade (STOCKRESERVATIONPERGRADE) in the stock rooms servicing the order, highest priority
 * first, and the reserved quantity of the grade's stock is raised by it. Unique items are reserved
 * as stock type 2, other stock as type 1.
 */
@Service
@Scope("prototype")
public class ReserveProductSizeGradeOnStock {

	/** Stock type of non-unique stock. */
	public static final int NON_UNIQUE = 1;
	/** Stock type of unique items. */
	public static final int UNIQUE = 2;

	/** What is on stock and not reserved yet, per stock type, of a grade's stock. */
	private static final String AVAILABLE = "select case when ? = 2 then (select coalesce(sum(SQ.QTYUNIQUE), 0) from STOCKQUANTITY SQ"
			+ " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID) - SRG.QTYUNIQUERESERVED else SRG.QTYNONUNIQUE - SRG.QTYNONUNIQUERESERVED end"
			+ " from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?";

	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDQualityGrade pdQualityGrade;
	private PDEmblemTemplateLine pdEmblemTemplateLine;

	private Plant plant;

	public void initialize(Plant plant) {
		this.plant = plant;
	}

	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo) throws ServerArchipelException {
		makeWorkOrderLineReservation(wol, wo, false, false);
	}

	/**
	 * Reserves the open quantity of the line (ordered less cancelled, filled and already reserved)
	 * on the stock of its grade in the order's stock rooms; with recalculate the line's reservations
	 * are released and made again first. Only checking (checkOnly) tells whether all can be reserved
	 * without reserving. Throws OutOfServiceException when nothing can be reserved and the grade's
	 * stock is out of service.
	 *
	 * @return whether the whole open quantity is (or could be) reserved
	 */
	public boolean makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo, boolean checkOnly, boolean recalculate) throws ServerArchipelException {
		// Without product or size there is no stock to look up, so the line counts as not
		// reserved.
		if (wol.getProduct() == null || wol.getSizeDefinition() == null) {
			return false;
		}
		// When only checking, the line's reservations are kept even with recalculate, so the open
		// quantity still excludes them.
		if (recalculate && !checkOnly) {
			pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(wol.getID());
		}
		// Read after the removal, so with recalculate only the reservations that remain count.
		long reserved = BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", wol.getID());
		// Ordered 10, cancelled 2, filled 3 and reserved 1 gives open 4. Zero or less reserves
		// nothing and returns true.
		long open = wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled() - reserved;
		// The stock type decides which available and reserved columns of the grade's stock are
		// read and raised.
		int stockType = wol.isCodeUniquely() ? UNIQUE : NON_UNIQUE;
		boolean outOfService = false;
		for (StockReservationPerGrade srg : reservationsFor(getStockroomsForReservations(wo, wol), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
				wol.getRequestedGrade())) {
			// Stops once the open quantity is covered, so lower priority stock rooms and grades
			// are left untouched.
			if (open <= 0) {
				break;
			}
			// AVAILABLE can come out at zero or below. Such stock is skipped, not reserved
			// negatively.
			long quantity = Math.min(open, available(srg.getID(), stockType));
			if (quantity <= 0) {
				// Out of service is only looked up for grade stocks with nothing available.
				outOfService |= BillingSql.exists("select 1 from OUTOFSERVICEPRODUCT where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID());
				continue;
			}
			if (!checkOnly) {
				reserve("WORKORDERLINERESERVATION", "WORKORDERLINE_ID", wol.getID(), srg.getID(), quantity, stockType);
			}
			// Lowered also when only checking, so the result tells whether everything could be
			// reserved.
			open -= quantity;
		}
		// Thrown only when nothing at all was reserved (open still equals its starting value) and
		// an empty grade stock was out of service. A partial reservation returns false instead.
		if (open > 0 && outOfService && open == wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled() - reserved) {
			throw new OutOfServiceException(wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
		}
		return open <= 0;
	}

	/** Reserves the requested quantity of the emblem not issued nor reserved yet on the stock of the emblem's product size. */
	public void makeWorkOrderLineEmblemReservation(WorkOrderLineEmblem wole) throws ServerArchipelException {
		Product product = getProductForEmblemProcessing(wole);
		SizeDefinition size = getSizeForEmblemProcessing(wole);
		if (product == null || size == null) {
			return;
		}
		// Requested less issued less already reserved. At zero or below nothing is reserved.
		long open = wole.getQtyRequested() - wole.getQtyIssued()
				- BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ?", wole.getID());
		// Only the order's ID and business unit are read. getStockroomsForEmblemProcessing also
		// accepts a null order and then gives no stock rooms.
		WorkOrder wo = BillingSql.first("select WO.WORKORDER_ID, WO.BUSINESSUNIT_ID from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID"
				+ " join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID where WOLE.WORKORDERLINEEMBLEM_ID = ?", rs -> {
					WorkOrder order = new WorkOrder(rs.getLong(1));
					order.setBusinessUnit(PDRowSupport.ref(rs, 2, BusinessUnit::new));
					return order;
				}, wole.getID());
		// A null grade takes the stock of every grade, by grade priority.
		for (StockReservationPerGrade srg : reservationsFor(getStockroomsForEmblemProcessing(wo), product.getID(), size.getID(), null)) {
			if (open <= 0) {
				break;
			}
			// Emblems are always reserved as non-unique stock.
			long quantity = Math.min(open, available(srg.getID(), NON_UNIQUE));
			if (quantity > 0) {
				reserve("WORKORDERLINEEMBLEMRESERVATION", "WORKORDERLINEEMBLEM_ID", wole.getID(), srg.getID(), quantity, NON_UNIQUE);
				open -= quantity;
			}
		}
	}

	/** Releases the emblem's reservations. */
	public void deleteWorkOrderLineEmblemReservation(long workOrderLineEmblemID) throws ServerArchipelException {
		// Long.MAX_VALUE releases every reservation of the emblem.
		release("WORKORDERLINEEMBLEMRESERVATION", "WORKORDERLINEEMBLEM_ID", workOrderLineEmblemID, Long.MAX_VALUE);
	}

	/** Makes the emblem's reservation match what is still to issue. */
	public void syncronizeEmblemReservations(WorkOrderLineEmblem wole) throws ServerArchipelException {
		// Releasing first lets the new reservation start from the full quantity still to issue.
		deleteWorkOrderLineEmblemReservation(wole.getID());
		makeWorkOrderLineEmblemReservation(wole);
	}

	/** Releases the reservation of the emblem issued: the part of the quantity still to issue that is issued now. */
	public void decreaseWorkOrderLineEmblemReservation(long workOrderLineEmblemID, int qtyToIssue, int qtyIssued) throws ServerArchipelException {
		// Releases no more than was issued and no more than was still to issue. To issue 3 and
		// issued 5 releases 3.
		release("WORKORDERLINEEMBLEMRESERVATION", "WORKORDERLINEEMBLEM_ID", workOrderLineEmblemID, Math.min(qtyToIssue, qtyIssued));
	}

	/** Releases the quantity of the work order line's reservations (when the line is removed). */
	public void decreaseQuantityReserved(long workOrderLineID, int quantity) throws ServerArchipelException {
		release("WORKORDERLINERESERVATION", "WORKORDERLINE_ID", workOrderLineID, quantity);
	}

	public void updateWorkOrderLineReservation(WorkOrderLine prevWol, WorkOrderLine wol, WorkOrder wo) throws ServerArchipelException {
		updateWorkOrderLineReservation(prevWol, wol, wo, true, false, 0, 0);
	}

	/**
	 * Follows a change of the line's quantity: a lower quantity releases the reservations beyond it
	 * (qtyToReduce when reduceSRG, else the difference), a higher one reserves the rest when
	 * reserveMore.
	 */
	public void updateWorkOrderLineReservation(WorkOrderLine prevWol, WorkOrderLine wol, WorkOrder wo, boolean reserveMore, boolean reduceSRG, long qtyToReduce,
			long difference) throws ServerArchipelException {
		// Quantities net of cancellations; the filled quantity plays no part here.
		long before = prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled();
		long after = wol.getQuantityOrdered() - wol.getQuantityCancelled();
		if (after < before) {
			// qtyToReduce when reduceSRG, else the absolute difference when it is non-zero, else
			// the drop itself. Before 10, after 7 and difference 0 releases 3.
			release("WORKORDERLINERESERVATION", "WORKORDERLINE_ID", wol.getID(), reduceSRG ? qtyToReduce : difference != 0 ? Math.abs(difference) : before - after);
		} else if (after > before && reserveMore) {
			// Reserves only what the line does not hold yet, because the reservation subtracts
			// what is already reserved.
			makeWorkOrderLineReservation(wol, wo, false, false);
		}
	}

	/** The order's fixed processing stock room, else the stock rooms servicing its business unit by priority. */
	public ArrayList<StockRoom> getStockroomsForReservations(WorkOrder wo, WorkOrderLine wol) throws ServerArchipelException {
		ArrayList<StockRoom> stockrooms = new ArrayList<>();
		// A fixed processing stock room, or any processing stock room when there is no business
		// unit to look up, is the only candidate.
		if (wo.getProcessingStockRoom() != null && (wo.isFixedStockRoom() || wo.getBusinessUnit() == null)) {
			stockrooms.add(wo.getProcessingStockRoom());
			return stockrooms;
		}
		if (wo.getBusinessUnit() != null) {
			for (StockRoomServicingBU srbu : pdStockRoomServicingBU.loadAll(wo.getBusinessUnit().getID(), true)) {
				stockrooms.add(new StockRoom(srbu.getID()));
			}
		}
		// Empty without a processing stock room and a business unit; then nothing gets reserved.
		return stockrooms;
	}

	/**
	 * The stock room to purchase for: the given one (the order's processing stock room) when it is
	 * among the stock rooms or no priority is used, else the first one servicing the business unit
	 * (by priority when useStockRoomPriority); null when there is none.
	 */
	public StockRoom getPurchaseStockroomForReservation(List<StockRoom> stockrooms, boolean forEmblems, long stockRoomID, boolean useStockRoomPriority,
			long businessUnitID) throws ServerArchipelException {
		// Without priority, a given stock room is used even when it is not among the stock rooms.
		if (stockRoomID > 0 && (!useStockRoomPriority || stockrooms.stream().anyMatch(sr -> sr.getID() == stockRoomID))) {
			return new StockRoom(stockRoomID);
		}
		List<StockRoomServicingBU> servicing = forEmblems ? pdStockRoomServicingBU.loadAllForEmblems(businessUnitID)
				: pdStockRoomServicingBU.loadAll(businessUnitID, useStockRoomPriority);
		if (!servicing.isEmpty()) {
			return new StockRoom(servicing.get(0).getID());
		}
		// Falls back to the first of the given stock rooms when nothing services the business
		// unit.
		return stockrooms.isEmpty() ? null : stockrooms.get(0);
	}

	/** The stock of the product size in the grade in the stock room, made (with its definition) when there is none yet. */
	public StockReservationPerGrade getSRGForReservation(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long customerID,
			long qualityGradeID) throws ServerArchipelException {
		StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID,
				customerOwned, customerID, qualityGradeID);
		if (srg != null) {
			return srg;
		}
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerOwned,
				customerID);
		// An existing stock definition is reused; only the grade's stock is new then.
		if (sdi == null) {
			sdi = new StockDefinitionPerItem();
			sdi.setStockRoom(new StockRoom(stockRoomID));
			sdi.setProduct(new Product(productID));
			sdi.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			sdi.setCustomerOwned(customerOwned);
			// A customer is linked only to customer-owned stock with a positive customer ID.
			sdi.setCustomer(customerOwned && customerID > 0 ? new Customer(customerID) : null);
			sdi.setID(pdStockDefinitionPerItem.create(sdi));
		}
		// Created when missing, so the caller always gets stock with an ID to reserve or
		// back-order on.
		srg = new StockReservationPerGrade();
		srg.setStockDefinitionPerItem(sdi);
		srg.setQualityGrade(new QualityGrade(qualityGradeID));
		srg.setID(pdStockReservationPerGrade.create(srg));
		return srg;
	}

	/** The stock rooms servicing the order's business unit for emblems, by priority. */
	public ArrayList<StockRoom> getStockroomsForEmblemProcessing(WorkOrder wo) throws ServerArchipelException {
		ArrayList<StockRoom> stockrooms = new ArrayList<>();
		if (wo != null && wo.getBusinessUnit() != null) {
			for (StockRoomServicingBU srbu : pdStockRoomServicingBU.loadAllForEmblems(wo.getBusinessUnit().getID())) {
				stockrooms.add(new StockRoom(srbu.getID()));
			}
		}
		return stockrooms;
	}

	/** The first (highest priority) stock room for emblems, or null. */
	public StockRoom getPurchaseStockroomForEmblemProcessing(List<?> stockrooms) {
		// The list is raw; an element that is not a StockRoom throws ClassCastException.
		return stockrooms == null || stockrooms.isEmpty() ? null : (StockRoom) stockrooms.get(0);
	}

	/** The emblem's product, else that of its emblem template line; null when there is none. */
	public Product getProductForEmblemProcessing(WorkOrderLineEmblem wole) throws ServerArchipelException {
		if (wole.getProduct() != null) {
			return wole.getProduct();
		}
		EmblemTemplateLine etl = templateLine(wole);
		return etl == null ? null : etl.getProduct();
	}

	/** The emblem's size, else that of its emblem template line; null when there is none. */
	public SizeDefinition getSizeForEmblemProcessing(WorkOrderLineEmblem wole) throws ServerArchipelException {
		if (wole.getSizeDefinition() != null) {
			return wole.getSizeDefinition();
		}
		EmblemTemplateLine etl = templateLine(wole);
		return etl == null ? null : etl.getSizeDefinition();
	}

	/** Emblems are taken from the stock of new garments of the highest priority grade. */
	public QualityGrade getQualityGradeForEmblemProcessing() throws ServerArchipelException {
		return pdQualityGrade.getQualityGradeForHighPriority(true, false);
	}

	private EmblemTemplateLine templateLine(WorkOrderLineEmblem wole) throws ServerArchipelException {
		if (wole.getEmblemTemplateLine() == null) {
			return null;
		}
		// A new template line loaded by ID, so its product and size come from the database rather
		// than the emblem's reference.
		EmblemTemplateLine etl = new EmblemTemplateLine(wole.getEmblemTemplateLine().getID());
		pdEmblemTemplateLine.loadInfo(etl);
		return etl;
	}

	/** The stocks of the product size in the stock rooms (in their order), of the grade when given, else of all grades by priority. */
	private List<StockReservationPerGrade> reservationsFor(List<StockRoom> stockrooms, long productID, long sizeDefinitionID, QualityGrade grade)
			throws ServerArchipelException {
		List<StockReservationPerGrade> result = new ArrayList<>();
		for (StockRoom stockroom : stockrooms) {
			// One query per stock room keeps the stock rooms' order, with grades by priority
			// inside each. Customer-owned stock is never reserved here. A grade ID of -1 turns the
			// grade filter off.
			result.addAll(BillingSql.list("select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI"
					+ " on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID"
					+ " where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.CUSTOMEROWNED = 'N' and (? <= 0 or SRG.QUALITYGRADE_ID = ?)"
					+ " order by QG.PRIORITY", rs -> new StockReservationPerGrade(rs.getLong(1)), stockroom.getID(), productID, sizeDefinitionID,
					grade == null ? -1 : grade.getID(), grade == null ? -1 : grade.getID()));
		}
		return result;
	}

	private long available(long stockReservationPerGradeID, int stockType) throws ServerArchipelException {
		// Parameter order follows AVAILABLE: stock type first, then the grade stock's ID.
		return BillingSql.longValue(AVAILABLE, stockType, stockReservationPerGradeID);
	}

	private void reserve(String table, String ownerColumn, long ownerID, long stockReservationPerGradeID, long quantity, int stockType) throws ServerArchipelException {
		// SEQUENCENUMBER is one above the owner's highest, which lets release undo the latest
		// reservation first. The row and the raised reserved quantity below must be written
		// together, or the stock's reserved count drifts from its reservation rows.
		BillingSql.update("insert into " + table + " (" + table + "_ID, " + ownerColumn + ", STOCKRESERVATIONPERGRADE_ID, QUANTITY, STOCKTYPE, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_" + table + ".nextval, ?, ?, ?, ?, (select coalesce(max(SEQUENCENUMBER), 0) + 1 from " + table + " where " + ownerColumn + " = ?), ?, ?)",
				ownerID, stockReservationPerGradeID, quantity, stockType, ownerID, PDRowSupport.sysUserID(), PDRowSupport.now());
		BillingSql.update("update STOCKRESERVATIONPERGRADE set " + (stockType == UNIQUE ? "QTYUNIQUERESERVED = QTYUNIQUERESERVED" : "QTYNONUNIQUERESERVED = QTYNONUNIQUERESERVED")
				+ " + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity, PDRowSupport.sysUserID(), PDRowSupport.now(),
				stockReservationPerGradeID);
	}

	/** Releases up to the quantity of the owner's reservations, the latest first. */
	private void release(String table, String ownerColumn, long ownerID, long quantity) throws ServerArchipelException {
		// Latest reservations come first, so they are released first.
		List<long[]> reservations = BillingSql.list("select " + table + "_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, STOCKTYPE from " + table + " where " + ownerColumn
				+ " = ? order by SEQUENCENUMBER desc", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, ownerID);
		long rest = quantity;
		for (long[] r : reservations) {
			if (rest <= 0) {
				break;
			}
			// With reservations of 4 and then 3, releasing 5 deletes the 3 and lowers the 4 to 2.
			long released = Math.min(rest, r[2]);
			// Stock types other than 1 and 2 release from QTYUNIQUEWIITHMODIFRESERVED.
			String column = r[3] == UNIQUE ? "QTYUNIQUERESERVED" : r[3] == NON_UNIQUE ? "QTYNONUNIQUERESERVED" : "QTYUNIQUEWIITHMODIFRESERVED";
			BillingSql.update("update STOCKRESERVATIONPERGRADE set " + column + " = " + column + " - ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?",
					released, PDRowSupport.sysUserID(), PDRowSupport.now(), r[1]);
			// A reservation released in full is deleted rather than kept at zero.
			if (released == r[2]) {
				BillingSql.update("delete from " + table + " where " + table + "_ID = ?", r[0]);
			} else {
				BillingSql.update("update " + table + " set QUANTITY = QUANTITY - ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?", released,
						PDRowSupport.sysUserID(), PDRowSupport.now(), r[0]);
			}
			rest -= released;
		}
	}
}
