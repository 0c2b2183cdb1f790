package obvatia.dal.scan;

import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Route returns: garments handed back on a route, registered as route transactions of type
 * RETURN. NUMBERVALUE1 holds the unique item, STRINGVALUE1 its ID code, NUMBERVALUE2 is 0 when
 * the garment was scanned in the route assistant, and NUMBERVALUE3 the processing result at the
 * plant (0: not processed yet, 1: ragged, higher: otherwise processed).
 */
@Repository
public class PDRouteReturns implements IPersistenceDelegateBasic {

	/** Route transaction type of a garment returned on the route. */
	static final long RETURN = 303L;
	/** Route transaction type of a change of a garment's quality grade. */
	static final long GRADE_CHANGE = 305L;
	/** Unique item status code of an item expected back (cancelled on return). */
	private static final String STATUS_EXPECTED = "70";

	private AppServerCache appServerCache;

	/**
	 * RETURN is part of the SQL text, so every query built on INFO sees route returns only.
	 * readInfo reads the columns in this order.
	 */
	private static final String INFO = "select RT.ROUTETRANSACTION_ID, RT.ROUTECONTROL_ID, RT.NUMBERVALUE1, RT.NUMBERVALUE2, RT.NUMBERVALUE3 from ROUTETRANSACTION RT"
			+ " where RT.ROUTETRANSACTIONTYPE_ID = " + RETURN;

	private static DTORouteTransactionInfoRouteReturns readInfo(ResultSet rs) throws SQLException {
		DTORouteTransactionInfoRouteReturns dto = new DTORouteTransactionInfoRouteReturns();
		dto.setRouteTransactionId(rs.getLong(1));
		dto.setRouteControlId(rs.getLong(2));
		dto.setUniqueItemId(rs.getLong(3));
		dto.setNumberValue2(rs.getLong(4));
		dto.setNumberValue3(rs.getInt(5));
		return dto;
	}

	public DTORouteTransactionInfoRouteReturns getRouteReturnTransactionInfoForCurrentRouteControl(long uniqueItemID, long routeControlID) throws ServerArchipelException {
		// Ordered by ID descending, so first gives the newest return of the item on this route
		// control.
		return BillingSql.first(INFO + " and RT.NUMBERVALUE1 = ? and RT.ROUTECONTROL_ID = ? order by RT.ROUTETRANSACTION_ID desc", PDRouteReturns::readInfo, uniqueItemID, routeControlID);
	}

	/** The newest return of the item on any route that is not processed yet, or null. */
	public DTORouteTransactionInfoRouteReturns getRouteReturnTransactionInfoForNotYetProcessedOnOtherRouteControl(long uniqueItemID) throws ServerArchipelException {
		// A NULL NUMBERVALUE3 counts as not processed, the same as 0.
		return BillingSql.first(INFO + " and RT.NUMBERVALUE1 = ? and coalesce(RT.NUMBERVALUE3, 0) = 0 order by RT.ROUTETRANSACTION_ID desc", PDRouteReturns::readInfo, uniqueItemID);
	}

	/** The first return registered on the route control for the ID code, or null. */
	public DTORouteTransactionInfoRouteReturns getFirstUniqueItemIdForRoute(String idCode, long routeControlID) throws ServerArchipelException {
		// Ascending order, so this gives the earliest return for the code on the route control.
		return BillingSql.first(INFO + " and RT.STRINGVALUE1 = ? and RT.ROUTECONTROL_ID = ? order by RT.ROUTETRANSACTION_ID", PDRouteReturns::readInfo, idCode, routeControlID);
	}

	/** The newest return registered for the ID code on any route, or null. */
	public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForPrimaryID(String idCode) throws ServerArchipelException {
		return BillingSql.first(INFO + " and RT.STRINGVALUE1 = ? order by RT.ROUTETRANSACTION_ID desc", PDRouteReturns::readInfo, idCode);
	}

	/** The items carrying the ID code when they do not all share one product and size (the code was set up twice). */
	public List<Long> getDuplicateSmartBarcodesWithDifferentSetup(String idCode) throws ServerArchipelException {
		// An item is listed only when another item with the same code differs in product or size.
		// A code carried by one item, or by items that all share one setup, gives an empty list.
		return BillingSql.list("select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ? and exists (select 1 from UNIQUEITEM U2 where U2.PRIMARYID = UI.PRIMARYID"
				+ " and U2.UNIQUEITEM_ID <> UI.UNIQUEITEM_ID and (U2.PRODUCT_ID <> UI.PRODUCT_ID or U2.SIZEDEFINITION_ID <> UI.SIZEDEFINITION_ID)) order by UI.UNIQUEITEM_ID",
				rs -> rs.getLong(1), idCode);
	}

	/** One selection line per item (the item's ID), with its newest return transaction (-1: none). */
	public List<DTOSmartBarcodeInfoRouteReturns> getInfoForDuplicateSmartBarcodesWithDifferentSetup(List<Long> uniqueItemIDs) throws ServerArchipelException {
		List<DTOSmartBarcodeInfoRouteReturns> lines = new ArrayList<>();
		// One query per item.
		for (Long uniqueItemID : uniqueItemIDs) {
			DTOSmartBarcodeInfoRouteReturns dto = new DTOSmartBarcodeInfoRouteReturns(uniqueItemID);
			// Without "having count(*) > 0", max over no rows would still return one row with
			// NULL. getLong would then read it as 0 instead of leaving the result null, which
			// becomes -1 below.
			Long transactionID = BillingSql.first("select max(ROUTETRANSACTION_ID) from ROUTETRANSACTION where ROUTETRANSACTIONTYPE_ID = ? and NUMBERVALUE1 = ?"
					+ " having count(*) > 0", rs -> rs.getLong(1), RETURN, uniqueItemID);
			dto.setRouteTransactionId(transactionID != null ? transactionID : -1L);
			lines.add(dto);
		}
		return lines;
	}

	/** The garments returned on the route control, with the product description in the language and, when asked, the route's code. */
	public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID, boolean showRouteCodeColumn) throws ServerArchipelException {
		return BillingSql.list("select RT.NUMBERVALUE1, RT.STRINGVALUE1, " + PersistenceDelegate.getCFsDescriptionSubSelect("UI.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
				+ ", R.CODE from ROUTETRANSACTION RT join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RT.ROUTECONTROL_ID join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 where RT.ROUTETRANSACTIONTYPE_ID = ? and RT.ROUTECONTROL_ID = ? order by RT.STRINGVALUE1", rs -> {
					DTOItemDetailsRouteReturns dto = new DTOItemDetailsRouteReturns(rs.getLong(1));
					dto.setPrimaryID(rs.getString(2));
					dto.setProductDescription(rs.getString(3));
					// The route code is always selected but only kept when the column is shown.
					dto.setRouteCode(showRouteCodeColumn ? rs.getString(4) : null);
					return dto;
				}, RETURN, routeControlID);
	}

	private long expectedStatusID() throws ServerArchipelException {
		// The status ID is looked up in the cache for the session's locale on every call.
		return appServerCache.getStatusID("UI", STATUS_EXPECTED, ServerSessionMgr.getCurrentSession().getLocale());
	}

	/** The garments returned on the route control that are still expected back, with their wearer data. */
	public List<DTOUniqueItemToBeProcessedRouteReturns> getUniqueItemsToBeProcessed(long routeControlID) throws ServerArchipelException {
		// The inner joins drop items without a non-pool record, wearer inventory, wearer or fixed
		// info. "distinct" keeps one line per item when it was returned more than once on the
		// route control.
		return BillingSql.list("select distinct UI.UNIQUEITEM_ID, UI.PRIMARYID, UINF.REASONCODE_ID, W.DATEINACTIVE, WI.DATEINACTIVE,"
				+ " (select max(NONUI.ISSUEDATE) from NONUNIQUEITEM NONUI where NONUI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID), UI.REPLACEMENTWORKORDER_ID, UINP.WEARERINVENTORY_ID"
				+ " from ROUTETRANSACTION RT join UNIQUEITEM UI on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID join UNIQUEITEMFIXEDINFO UINF on UINF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " where RT.ROUTETRANSACTIONTYPE_ID = ? and RT.ROUTECONTROL_ID = ? and UI.STATUS_ID = ?", rs -> {
					int i = 1;
					DTOUniqueItemToBeProcessedRouteReturns dto = new DTOUniqueItemToBeProcessedRouteReturns(rs.getLong(i++));
					dto.setUniqueItemPrimaryID(rs.getString(i++));
					dto.setReasonCodeID(rs.getLong(i++));
					dto.setWearerEndDate(rs.getDate(i++));
					dto.setWearerInventoryEndDate(rs.getDate(i++));
					dto.setIssueDate(rs.getDate(i++));
					int replacementWorkOrderID = rs.getInt(i++);
					// getInt gives 0 for NULL, so wasNull marks a missing replacement work order
					// as -1.
					dto.setReplacementWorkOrderID(rs.wasNull() ? -1 : replacementWorkOrderID);
					dto.setWearerInventoryID(rs.getLong(i));
					return dto;
				}, RETURN, routeControlID, expectedStatusID());
	}

	/** The ID codes among the given ones that had their grade changed on the route control, with their wearer inventory. */
	public List<DTOUniqueItemToBeProcessedRouteReturns> getSmartBarCodesHavingGradeChangeTransaction(List<String> idCodes, long routeControlID) throws ServerArchipelException {
		// With no codes the query is skipped, because an empty "in ()" list is not valid SQL.
		if (idCodes == null || idCodes.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select RT.ROUTETRANSACTION_ID, RT.STRINGVALUE1, RT.WEARERINVENTORY_ID from ROUTETRANSACTION RT where RT.ROUTETRANSACTIONTYPE_ID = ? and RT.ROUTECONTROL_ID = ?"
				+ " and RT.STRINGVALUE1 in (" + BillingSql.marks(idCodes) + ")", rs -> {
					// Here the DTO is built from the route transaction ID. In
					// getUniqueItemsToBeProcessed the first value passed is the unique item ID.
					DTOUniqueItemToBeProcessedRouteReturns dto = new DTOUniqueItemToBeProcessedRouteReturns(rs.getLong(1));
					dto.setUniqueItemPrimaryID(rs.getString(2));
					dto.setWearerInventoryID(rs.getLong(3));
					return dto;
				}, BillingSql.params(idCodes, GRADE_CHANGE, routeControlID));
	}

	/** The items returned on the route control that are still expected back. */
	public List<Long> getUniqueItemsForStatusUpdate(long routeControlID) throws ServerArchipelException {
		return BillingSql.list("select distinct UI.UNIQUEITEM_ID from ROUTETRANSACTION RT, UNIQUEITEM UI where UI.UNIQUEITEM_ID = RT.NUMBERVALUE1"
				+ " and RT.ROUTETRANSACTIONTYPE_ID = ? and RT.ROUTECONTROL_ID = ? and UI.STATUS_ID = ?", rs -> rs.getLong(1), RETURN, routeControlID, expectedStatusID());
	}

	/**
	 * The wearers (employment ID, wearer number, full name, employment sequence) of the customer
	 * that are active on the date (any date when null) and have wearer inventory lines, to pick the
	 * wearer of a new smart barcode.
	 */
	public List<DTOCodeDouble> getWearerEmploymentsForSmartBarcode(long customerID, java.sql.Date date) throws ServerArchipelException {
		// The date is bound three times. When it is null, the "? is null" test switches the
		// activity filter off. A wearer counts as active from DATEACTIVE inclusive until
		// DATEINACTIVE exclusive.
		return BillingSql.list("select WE.WEAREREMPLOYMENT_ID, W.WEARERNUMBER, W.FULLNAME, WE.SEQUENCENUMBER from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and (? is null or ((W.DATEACTIVE is null or W.DATEACTIVE <= ?) and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?)))"
				+ " and exists (select 1 from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID) order by W.WEARERNUMBER, WE.SEQUENCENUMBER",
				rs -> new DTOCodeDouble(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getDouble(4)), customerID, date, date, date);
	}

	/** The distinct products (ID, code, description in the language) in the inventory of the wearer employment. */
	public List<DTOCodeDouble> getWearerInventoryProductsForSmartBarcode(long wearerEmploymentID, long languageID) throws ServerArchipelException {
		return BillingSql.list("select distinct P.PRODUCT_ID, P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
				+ " from WEARERINVENTORY WI join PRODUCT P on P.PRODUCT_ID = WI.PRODUCT_ID where WI.WEAREREMPLOYMENT_ID = ? order by P.CODE",
				rs -> new DTOCodeDouble(rs.getLong(1), rs.getString(2), rs.getString(3), 0), wearerEmploymentID);
	}

	/**
	 * The inventory lines (wearer inventory ID, size code, finishing method code, garments in
	 * circulation) of the product in the inventory of the wearer employment.
	 */
	public List<DTOCodeDouble> getWearerInventorySizesForSmartBarcode(long wearerEmploymentID, long productID) throws ServerArchipelException {
		// The left join keeps inventory lines without a finishing method. Their finishing code is
		// then null.
		return BillingSql.list("select WI.WEARERINVENTORY_ID, S.CODE, F.CODE, WI.CIRCINVENTORY from WEARERINVENTORY WI join SIZEDEFINITION S on S.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID"
				+ " left join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? order by S.CODE, F.CODE",
				rs -> new DTOCodeDouble(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getDouble(4)), wearerEmploymentID, productID);
	}

	/**
	 * The customer a smart barcode was printed for: the customer of the active stop with the sort
	 * sequence on the route with the number driven on the day, else the one the smart barcode
	 * history last stored for that route, day and sort sequence before the date; -1 when none.
	 */
	public long getCustomerForSmartBarcode(int routeNumber, int routeDay, int sortSequence, java.sql.Date date) throws ServerArchipelException {
		// When several stops match, the one with the lowest ROUTESTOP_ID wins.
		Long customerID = BillingSql.first("select RS.CUSTOMER_ID from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where R.ROUTENUMBER = ? and R.DRIVINGDAY_ID = ?"
				+ " and RS.SORTSEQUENCE = ? and (RS.DATEACTIVE is null or RS.DATEACTIVE <= ?) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > ?) order by RS.ROUTESTOP_ID",
				rs -> rs.getLong(1), routeNumber, routeDay, sortSequence, date, date);
		if (customerID == null) {
			// The fallback takes the history row with the latest STARTDATE on or before the date.
			customerID = BillingSql.first("select CUSTOMER_ID from CUSTOMERSMARTBARCODEHISTORY where ROUTENUMBER = ? and ROUTEDAY = ? and SORTSEQUENCE = ? and STARTDATE <= ?"
					+ " order by STARTDATE desc", rs -> rs.getLong(1), routeNumber, routeDay, sortSequence, date);
		}
		return customerID == null ? -1 : customerID;
	}

	/** The last issue date of the non-unique garments of the wearer inventory line, or null. */
	public java.sql.Date getLastIssueDateOfNonUniqueItems(long wearerInventoryID) throws ServerArchipelException {
		// max returns a single NULL row when the line has no non-unique items, so the result is
		// null rather than absent.
		return BillingSql.first("select max(ISSUEDATE) from NONUNIQUEITEM where WEARERINVENTORY_ID = ?", rs -> rs.getDate(1), wearerInventoryID);
	}
}
