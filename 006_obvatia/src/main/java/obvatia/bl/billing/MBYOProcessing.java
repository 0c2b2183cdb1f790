package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import org.springframework.stereotype.Service;

/**
 * Merchandise buy out (MBYO): rows in UNIQUEITEMMBYO and NONUNIQUEITEMMBYO for garments a wearer
 * keeps although they should come back (replaced or no longer in the customer's product list); the
 * invoicing charges the rows not invoiced yet whose charge date has come.
 */
@Service
public class MBYOProcessing implements MethodObject {

	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private AppServerCache appServerCache;
	private PDUniqueItem pdUniqueItem;
	private PDNonUniqueItem pdNonUniqueItem;

	/**
	 * The unique item replaced from the wearer inventory is charged from the start date of its
	 * replacement flag on when it is not returned; only for customers using the buy out charge.
	 */
	public void createUniqueMBYOForReplacement(long customerID, WearerInventory wearerInventory, UniqueItemNonPool uniqueItem, UniqueItemFlag flag,
			ReasonCode reasonCode) throws ServerArchipelException {
		// At most one buy out row per item: any existing row, invoiced or not, means nothing is
		// inserted.
		if (!pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)
				|| BillingSql.exists("select 1 from UNIQUEITEMMBYO where UNIQUEITEM_LINK_ID = ?", uniqueItem.getID())) {
			return;
		}
		// Without a flag or flag start date the item is charged from today on.
		Date chargeAfter = flag != null && flag.getStartDate() != null ? flag.getStartDate() : Date.valueOf(LocalDate.now());
		insertUnique(uniqueItem.getID(), chargeAfter, reasonCode);
	}

	/**
	 * The non-unique item replaced from the wearer inventory is charged from today on when it is
	 * not returned; only for customers using the buy out charge.
	 */
	public void createNonUniqueMBYOForReplacement(long customerID, WearerInventory wearerInventory, NonUniqueItem nonUniqueItem, ReasonCode reasonCode)
			throws ServerArchipelException {
		if (!pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)
				|| BillingSql.exists("select 1 from NONUNIQUEITEMMBYO where NONUNIQUEITEM_ID = ?", nonUniqueItem.getID())) {
			return;
		}
		insertNonUnique(nonUniqueItem.getID(), Date.valueOf(LocalDate.now()), reasonCode);
	}

	/** The buy out rows not invoiced yet of the garments replaced by the work order are dropped (the work order is cancelled). */
	public void deleteAllMBYOforReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
		// Only rows not invoiced are deleted; the items are found through the old wearer inventory
		// of the work order's lines.
		BillingSql.update("delete from UNIQUEITEMMBYO where INVOICELINE_ID is null and UNIQUEITEM_LINK_ID in (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP,"
				+ " WORKORDERLINE WOL where WOL.WORKORDER_ID = ? and UINP.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID)", workOrderID);
		BillingSql.update("delete from NONUNIQUEITEMMBYO where INVOICELINE_ID is null and NONUNIQUEITEM_ID in (select NUI.NONUNIQUEITEM_ID from NONUNIQUEITEM NUI,"
				+ " WORKORDERLINE WOL where WOL.WORKORDER_ID = ? and NUI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID)", workOrderID);
	}

	/**
	 * Keeps the buy out rows of the product's unique items in line with the end date of the PLPC:
	 * rows not invoiced yet made for the old end date are dropped; when the PLPC ends (an end date
	 * before the maximum date) the items of its wearers that are assigned or in circulation and not
	 * customer owned are charged from the end date on.
	 */
	public void processingForPLPC(ProductListPerCustomer plpc, Date oldDateInactive) throws ServerArchipelException {
		// "? <= 0" lets a PLPC without size or finishing method match every size or finishing.
		// That is why sizeID and finishingID are each passed twice, in the order customer,
		// product, size, size, finishing, finishing.
		String itemsOfPLPC = "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID"
				+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? <= 0 or WI.SIZEDEFINITION_ID = ?) and (? <= 0 or WI.FINISHINGMETHOD_ID = ?)";
		long sizeID = plpc.getSizeDefinition() == null ? -1 : plpc.getSizeDefinition().getID();
		long finishingID = plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID();
		Object[] plpcParams = { plpc.getCustomerID(), plpc.getProduct().getID(), sizeID, sizeID, finishingID, finishingID };
		if (oldDateInactive != null) {
			// oldDateInactive goes first because CHARGEAFTERDATE comes before the item subquery's
			// placeholders.
			BillingSql.update("delete from UNIQUEITEMMBYO where INVOICELINE_ID is null and CHARGEAFTERDATE = ? and UNIQUEITEM_LINK_ID in (" + itemsOfPLPC + ")",
					concat(oldDateInactive, plpcParams));
		}
		Date dateInactive = plpc.getDateInactive();
		// No end date, or the maximum date, means the PLPC still runs and nothing is charged.
		if (dateInactive == null || !dateInactive.before(ABSDateUtils.getABSMaxDate())) {
			return;
		}
		long assigned = appServerCache.getStatusID("UI", "30", getCurrentLocale());
		long inCirculation = appServerCache.getStatusID("UI", "20", getCurrentLocale());
		// concat(null, ...) leaves out the leading value, so the six PLPC values come first, then
		// the two statuses. The not exists clause keeps one row per item.
		java.util.List<Long> itemIDs = BillingSql.list("select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID in (" + itemsOfPLPC + ")"
				+ " and UI.STATUS_ID in (?, ?) and coalesce(UI.CUSTOMEROWNED, 'N') = 'N' and not exists (select 1 from UNIQUEITEMMBYO UM where UM.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)",
				rs -> rs.getLong(1), concat(null, plpcParams, assigned, inCirculation));
		for (Long itemID : itemIDs) {
			insertUnique(itemID, dateInactive, null);
		}
	}

	/**
	 * The buy out rows (not invoiced yet) of the items carrying the replacement flag from the start
	 * date on are charged from that date on, so the charge date follows the flag's start date.
	 */
	public void updateUniqueMBYOStartDate(long flagID, Date startDate) throws ServerArchipelException {
		// startDate is both the new charge date and the flag start date the items are selected by.
		BillingSql.update("update UNIQUEITEMMBYO set CHARGEAFTERDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null and UNIQUEITEM_LINK_ID in"
				+ " (select UNIQUEITEM_ID from UNIQUEITEMFLAG where FLAG_ID = ? and STARTDATE = ?)", startDate, ServerSessionMgr.getCurrentSysUserID(), now(), flagID,
				startDate);
	}

	/** The buy out row (not invoiced yet) of the non-unique item is charged from the date on. */
	public void updateNonUniqueMBYOStartDate(long nonUniqueItemID, Date startDate) throws ServerArchipelException {
		BillingSql.update("update NONUNIQUEITEMMBYO set CHARGEAFTERDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null and NONUNIQUEITEM_ID = ?",
				startDate, ServerSessionMgr.getCurrentSysUserID(), now(), nonUniqueItemID);
	}

	/**
	 * Instead of flagging garments to be returned for the decrease of the inventory, its unique
	 * items without a buy out row (assigned or in circulation, not customer owned) are bought out,
	 * up to the quantity to decrease (the free one when forFree).
	 * @return the number of items bought out
	 */
	public int createMBYOPerWinvBasedOnDecreaseSelection(WearerInventory wearerInventory, Boolean forFree, ProductListPerCustomer plpc) throws ServerArchipelException {
		int quantity = Boolean.TRUE.equals(forFree) ? wearerInventory.getQtyToBeReturnedDecreaseFree() : wearerInventory.getQtyToBeReturnedDecreaseMax();
		java.util.List<UniqueItemNonPool> items = pdUniqueItem.getAllUniqueItemsPerWearerInvForMBYO(wearerInventory.getID());
		// Clamped to 0..items.size() so subList cannot fail: quantity 5 with 3 items gives 3, a
		// negative quantity gives 0.
		int count = Math.max(0, Math.min(quantity, items.size()));
		Date today = Date.valueOf(LocalDate.now());
		for (UniqueItemNonPool item : items.subList(0, count)) {
			insertUnique(item.getID(), today, null);
		}
		return count;
	}

	/** The same for the non-unique items of the inventory, up to the quantity. */
	public void createMBYOPerWinvNonUniqueBasedOnDecreaseSelection(long wearerInventoryID, int quantity, long customerID, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		if (quantity <= 0) {
			return;
		}
		Date today = Date.valueOf(LocalDate.now());
		for (NonUniqueItem item : pdNonUniqueItem.getAllNonUniqueItemsPerWearerInv(wearerInventoryID, quantity)) {
			insertNonUnique(item.getID(), today, null);
		}
	}

	/**
	 * The garments of the inventory still to be decreased after the route are bought out from the
	 * route date on: unique items first, then non-unique ones, up to the quantity.
	 */
	public void createMBYOForWearerInventoryDecrease(long customerID, long wearerInventoryID, Date routeDate, int quantity) throws ServerArchipelException {
		if (quantity <= 0) {
			return;
		}
		java.util.List<UniqueItemNonPool> items = pdUniqueItem.getAllUniqueItemsPerWearerInvForMBYO(wearerInventoryID);
		// Quantity 5 with 3 unique items buys out those 3, then 2 non-unique items.
		int unique = Math.min(quantity, items.size());
		for (UniqueItemNonPool item : items.subList(0, unique)) {
			insertUnique(item.getID(), routeDate, null);
		}
		if (quantity > unique) {
			for (NonUniqueItem item : pdNonUniqueItem.getAllNonUniqueItemsPerWearerInv(wearerInventoryID, quantity - unique)) {
				insertNonUnique(item.getID(), routeDate, null);
			}
		}
	}

	/** Drops the buy out rows not invoiced yet of the inventory's garments (those charged from the date on when a date is given). */
	public void deleteAllMBYOforWinv(long wearerInventoryID, Date fromDate) throws ServerArchipelException {
		// fromDate is passed twice: a null date drops all rows not invoiced, otherwise only those
		// charged from that date on.
		BillingSql.update("delete from UNIQUEITEMMBYO where INVOICELINE_ID is null and (? is null or CHARGEAFTERDATE >= ?) and UNIQUEITEM_LINK_ID in"
				+ " (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)", fromDate, fromDate, wearerInventoryID);
		BillingSql.update("delete from NONUNIQUEITEMMBYO where INVOICELINE_ID is null and (? is null or CHARGEAFTERDATE >= ?) and NONUNIQUEITEM_ID in"
				+ " (select NONUNIQUEITEM_ID from NONUNIQUEITEM where WEARERINVENTORY_ID = ?)", fromDate, fromDate, wearerInventoryID);
	}

	private void insertNonUnique(long nonUniqueItemID, Date chargeAfter, ReasonCode reasonCode) throws ServerArchipelException {
		BillingSql.update("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEMMBYO_ID, NONUNIQUEITEM_ID, CHARGEAFTERDATE, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?)", nextID("NONUNIQUEITEMMBYO"), nonUniqueItemID, chargeAfter, reasonCode == null ? null : reasonCode.getID(),
				ServerSessionMgr.getCurrentSysUserID(), now());
	}

	private void insertUnique(long uniqueItemID, Date chargeAfter, ReasonCode reasonCode) throws ServerArchipelException {
		BillingSql.update("insert into UNIQUEITEMMBYO (UNIQUEITEMMBYO_ID, UNIQUEITEM_LINK_ID, CHARGEAFTERDATE, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?)", nextID("UNIQUEITEMMBYO"), uniqueItemID, chargeAfter, reasonCode == null ? null : reasonCode.getID(),
				ServerSessionMgr.getCurrentSysUserID(), now());
	}

	private static long nextID(String table) throws ServerArchipelException {
		// One sequence per table, named SEQ_ plus the table name; one query per inserted row.
		return BillingSql.longValue("select SEQ_" + table + ".nextval from DUAL");
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The first value (when not null), then the values, then the extra ones, as one parameter list. */
	private static Object[] concat(Object first, Object[] values, Object... extra) {
		java.util.List<Object> all = new java.util.ArrayList<>();
		if (first != null) {
			all.add(first);
		}
		all.addAll(java.util.Arrays.asList(values));
		all.addAll(java.util.Arrays.asList(extra));
		return all.toArray();
	}
}
