package obvatia.dal.garment;

import obvatia.bl.garment.DTOSupplyChainRules;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.product.PDSupplier;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Back orders of work order lines (BACKORDERWOL) and their emblems (BACKORDERWOLE) with advanced
 * purchasing: the quantity of a line to supply in the stock of a grade, executed by purchase
 * requisitions (BACKORDERREQUISITIONWOL), purchase orders (BACKORDERPURCHASEORDERWOL) or
 * allocations of stock (BACKORDERALLOCATIONWOL); and the supply chain rules saying from which
 * supplier a stock room gets the garments of a grade category (1 new, 2 used).
 */
@Service
public class BackOrderProcessing {

	/** Processing levels of a back order: not executed, requisitioned, allocated to stock, on a purchase order. */
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_REQUISITION = 1;
	public static final int LEVEL_ALLOCATION = 2;
	/**
	 * Only this level keeps a back order when its work order is cancelled; lower levels are
	 * removed with their executions.
	 */
	public static final int LEVEL_PURCHASE_ORDER = 3;

	private PDBackOrderWOL pdBackOrderWOL;
	private PDBackOrderWOLE pdBackOrderWOLE;
	private PDSupplier pdSupplier;
	private PDStockRoom pdStockRoom;

	/** Removes the back orders of the order's lines and emblems that are not on a purchase order yet. */
	public void cancelBackOrderLinesForWorkOrder(WorkOrder wo) throws ServerArchipelException {
		// A line whose back order is already on a purchase order keeps it; requisitioned or
		// allocated back orders are deleted.
		for (Long wolID : BillingSql.list("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?", rs -> rs.getLong(1), wo.getID())) {
			if (getBackOrderExecutionProcessingLevelForWorkOrderLine(wolID) != LEVEL_PURCHASE_ORDER) {
				pdBackOrderWOL.deleteBackOrderWOLForWOL(wolID);
			}
		}
		// Emblems are found through their lines, so this covers every emblem of every line of the
		// order.
		for (Long woleID : BillingSql.list("select WOLE.WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM WOLE join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID"
				+ " where WOL.WORKORDER_ID = ?", rs -> rs.getLong(1), wo.getID())) {
			if (getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(woleID) != LEVEL_PURCHASE_ORDER) {
				pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(woleID);
			}
		}
	}

	/** Removes the soft allocations of stock to the back orders of the order's lines. */
	public void deleteBackOrderAllocationsSoftlyReservedForWorkOrder(long workOrderID) throws ServerArchipelException {
		BillingSql.update("delete from BACKORDERALLOCATIONWOL where SOFTRESERVED = 'Y' and BACKORDERWOL_ID in (select BO.BACKORDERWOL_ID from BACKORDERWOL BO"
				+ " join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID where WOL.WORKORDER_ID = ?)", workOrderID);
	}

	/** Makes the back order of the line ask the quantity (of unique items or not) of the grade's stock. */
	public void processBackOrderWOL(boolean uniqueItem, long workOrderLineID, StockReservationPerGrade srg, int quantity, QualityGrade requestedGrade)
			throws ServerArchipelException {
		synchronize("BACKORDERWOL", "WORKORDERLINE_ID", uniqueItem, workOrderLineID, srg, quantity, requestedGrade);
	}

	/** Makes the back order of the emblem ask the quantity of the grade's stock. */
	public void synchronizeBackOrderWOLE(boolean uniqueItem, long workOrderLineEmblemID, StockReservationPerGrade srg, int quantity, QualityGrade grade)
			throws ServerArchipelException {
		synchronize("BACKORDERWOLE", "WORKORDERLINEEMBLEM_ID", uniqueItem, workOrderLineEmblemID, srg, quantity, grade);
	}

	/**
	 * Checks run from purchase order to requisition to allocation, not by the numbers of the
	 * levels: a line with both a requisition and an allocation reports LEVEL_REQUISITION (1),
	 * though LEVEL_ALLOCATION is 2.
	 */
	public int getBackOrderExecutionProcessingLevelForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		// Reused in both checks below, so each query binds the line ID once.
		String executions = "select BOE.BACKORDEREXECUTIONWOL_ID from BACKORDEREXECUTIONWOL BOE join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID"
				+ " where BO.WORKORDERLINE_ID = ?";
		if (BillingSql.exists("select 1 from BACKORDERPURCHASEORDERWOL where BACKORDEREXECUTIONWOL_ID in (" + executions + ")", workOrderLineID)) {
			return LEVEL_PURCHASE_ORDER;
		}
		if (BillingSql.exists("select 1 from BACKORDERREQUISITIONWOL where BACKORDEREXECUTIONWOL_ID in (" + executions + ")", workOrderLineID)) {
			return LEVEL_REQUISITION;
		}
		return BillingSql.exists("select 1 from BACKORDERALLOCATIONWOL BOA join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOA.BACKORDERWOL_ID where BO.WORKORDERLINE_ID = ?",
				workOrderLineID) ? LEVEL_ALLOCATION : LEVEL_NONE;
	}

	/**
	 * Same precedence as for lines, over the emblem tables.
	 */
	public int getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(long workOrderLineEmblemID) throws ServerArchipelException {
		String executions = "select BOE.BACKORDEREXECUTIONWOLE_ID from BACKORDEREXECUTIONWOLE BOE join BACKORDERWOLE BO on BO.BACKORDERWOLE_ID = BOE.BACKORDERWOLE_ID"
				+ " where BO.WORKORDERLINEEMBLEM_ID = ?";
		if (BillingSql.exists("select 1 from BACKORDERPURCHASEORDERWOLE where BACKORDEREXECUTIONWOLE_ID in (" + executions + ")", workOrderLineEmblemID)) {
			return LEVEL_PURCHASE_ORDER;
		}
		if (BillingSql.exists("select 1 from BACKORDERREQUISITIONWOLE where BACKORDEREXECUTIONWOLE_ID in (" + executions + ")", workOrderLineEmblemID)) {
			return LEVEL_REQUISITION;
		}
		return BillingSql.exists("select 1 from BACKORDERALLOCATIONWOLE BOA join BACKORDERWOLE BO on BO.BACKORDERWOLE_ID = BOA.BACKORDERWOLE_ID"
				+ " where BO.WORKORDERLINEEMBLEM_ID = ?", workOrderLineEmblemID) ? LEVEL_ALLOCATION : LEVEL_NONE;
	}

	/** Makes the back order of a line delivered directly by purchase order ask what is still open on the line. */
	public void synchronizeBackOrderWOLForDirectPurchaseOrder(WorkOrderLine wol) throws ServerArchipelException {
		// Example: ordered 10, cancelled 2, filled 5 asks 3; overfilled lines ask 0. Only an
		// existing back order row is updated; none is created.
		BillingSql.update("update BACKORDERWOL set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINE_ID = ?",
				Math.max(0, wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled()), PDRowSupport.sysUserID(), PDRowSupport.now(), wol.getID());
	}

	/** Lowers the quantity the line's back order asks by the quantity (not below 0). */
	public void decreaseBackOrderWOLQuantityReserved(long workOrderLineID, int quantity) throws ServerArchipelException {
		// The quantity is bound twice. Example: asking 5, lowered by 3, gives 2; lowered by 7,
		// gives 0.
		BillingSql.update("update BACKORDERWOL set QUANTITY = case when QUANTITY > ? then QUANTITY - ? else 0 end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINE_ID = ?",
				quantity, quantity, PDRowSupport.sysUserID(), PDRowSupport.now(), workOrderLineID);
	}

	/**
	 * The internal suppliers the stock of the grade is passed along from: the preferred internal
	 * supplier of the stock room, then that of the stock room supplying it, and so on.
	 */
	public ArrayList<Long> getInternalSupplyChainStockrooms(StockReservationPerGrade srg) throws ServerArchipelException {
		// Stays empty when the reservation's stock room has no rule for the category, or no
		// internal supplier in it.
		ArrayList<Long> suppliers = new ArrayList<>();
		long stockRoomID = BillingSql.longValue("select SDI.STOCKROOM_ID from STOCKDEFINITIONPERITEM SDI join STOCKRESERVATIONPERGRADE SRG"
				+ " on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID where SRG.STOCKRESERVATIONPERGRADE_ID = ?", srg.getID());
		// A reservation object without a grade takes it from its row.
		QualityGrade grade = srg.getQualityGrade() != null ? srg.getQualityGrade()
				: new QualityGrade(BillingSql.longValue("select QUALITYGRADE_ID from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID()));
		// Stops a circular chain: if room A is supplied from B and B from A, the walk ends after B
		// instead of looping.
		List<Long> visited = new ArrayList<>();
		while (stockRoomID > 0 && !visited.contains(stockRoomID)) {
			visited.add(stockRoomID);
			StockRoom stockroom = new StockRoom(stockRoomID);
			stockroom.setSupplyChainPerGradeCategory(pdStockRoom.getSupplyChainPerGradeCategory(stockRoomID));
			DTOSupplyChainRules rule = getSupplyChainRuleForStockroom(grade, stockroom);
			if (rule == null || rule.getPreferredInternalSupplierID() <= 0) {
				break;
			}
			suppliers.add(rule.getPreferredInternalSupplierID());
			// The next room is the one the supplier ships from; 0 or less ends the walk.
			stockRoomID = pdSupplier.getSupplyingStockroomForSupplier(rule.getPreferredInternalSupplierID());
		}
		return suppliers;
	}

	/** The rule of the stock definition: its default supplier, internal when that supplies from a stock room; null without one. */
	public DTOSupplyChainRules getSupplyChainRuleForSDI(QualityGrade qualityGrade, StockDefinitionPerItem sdi) throws ServerArchipelException {
		if (sdi.getDefaultSupplier() == null || sdi.getDefaultSupplier().getID() <= 0) {
			return null;
		}
		long supplierID = sdi.getDefaultSupplier().getID();
		DTOSupplyChainRules rule = new DTOSupplyChainRules();
		rule.setGradeCategory(gradeCategory(qualityGrade));
		// A supplier counts as internal only when it supplies from a stock room.
		if (pdSupplier.getSupplyingStockroomForSupplier(supplierID) > 0) {
			rule.setPreferredInternalSupplierID(supplierID);
		} else {
			rule.setPreferredExternalSupplierID(supplierID);
		}
		return rule;
	}

	/** The stock room's rule for the category of the grade (1 new, 2 used), or null. */
	public DTOSupplyChainRules getSupplyChainRuleForStockroom(QualityGrade qualityGrade, StockRoom stockroom) throws ServerArchipelException {
		HashMap<Integer, DTOSupplyChainRules> rules = stockroom.getSupplyChainPerGradeCategory();
		return rules == null ? null : rules.get(gradeCategory(qualityGrade));
	}

	/**
	 * A null grade counts as new (1); a grade not marked NEWGARMENT = 'Y', or not found, counts as
	 * used (2).
	 */
	private static int gradeCategory(QualityGrade grade) throws ServerArchipelException {
		if (grade == null) {
			return 1;
		}
		return BillingSql.exists("select 1 from QUALITYGRADE where QUALITYGRADE_ID = ? and NEWGARMENT = 'Y'", grade.getID()) ? 1 : 2;
	}

	/**
	 * Updates the owner's row first and inserts only when none was updated and quantity is
	 * positive: a quantity of 0 or less never creates a row but sets an existing one to 0. The
	 * table also names the key column <table>_ID and the sequence SEQ_<table>.
	 */
	private void synchronize(String table, String ownerColumn, boolean uniqueItem, long ownerID, StockReservationPerGrade srg, int quantity, QualityGrade grade)
			throws ServerArchipelException {
		// A grade ID of 0 or less is stored as null.
		Long gradeID = grade == null || grade.getID() <= 0 ? null : grade.getID();
		int updated = BillingSql.update("update " + table + " set STOCKRESERVATIONPERGRADE_ID = ?, QUANTITY = ?, UNIQUEITEM = ?, QUALITYGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where " + ownerColumn + " = ?", PDRowSupport.id(srg), Math.max(0, quantity), uniqueItem, gradeID, PDRowSupport.sysUserID(), PDRowSupport.now(), ownerID);
		if (updated == 0 && quantity > 0) {
			BillingSql.update("insert into " + table + " (" + table + "_ID, " + ownerColumn + ", STOCKRESERVATIONPERGRADE_ID, QUANTITY, UNIQUEITEM, QUALITYGRADE_ID, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (SEQ_" + table + ".nextval, ?, ?, ?, ?, ?, ?, ?)", ownerID, PDRowSupport.id(srg), quantity, uniqueItem, gradeID, PDRowSupport.sysUserID(),
					PDRowSupport.now());
		}
	}
}
