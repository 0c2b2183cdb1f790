/*
 * Switches wearer items of one customer between rented and customer owned. One query selects the
 * item IDs that match the customer, the code ranges, the wearer state and the status. Each item is
 * then updated on its own: ownership and related customer first, then the reason code, then the
 * flag. Progress runs through a proxy listener that is started first and always ended in finally.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Converts the ownership of the wearer items of a customer: rented items become customer owned
 * (convertFrom 1) or customer owned items become rented again (2), for the wearers, functions,
 * products, sizes and finishing methods in the ranges (active wearers only unless asked).
 * convertItems 1 converts the items in circulation only, 2 all items; with customerRelated 1 the
 * items become related to the customer. The items get the reason code and, when given, the flag.
 */
@Service
@Scope("prototype")
public class ConvertItemsOwnedProperty implements MethodObject {

	private PDUniqueItemFlag pdUniqueItemFlag;

	public void convertItems(CallbackObject callback, int convertFrom, int action, int convertItems, int customerRelated, long customerID, long minWearerNr,
			long maxWearerNr, String minFunction, String maxFunction, String minProduct, String maxProduct, String minSize, String maxSize, String minFinMeth,
			String maxFinMeth, boolean convertInactiveWearers, long reasonCodeID, long flagID) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// Any convertFrom value other than 1 converts to rented.
			boolean toCustomerOwned = convertFrom == 1;
			Date today = Date.valueOf(LocalDate.now());
			// Ranges are inclusive, and a null lower or upper bound opens that end; a missing
			// function or finishing method is compared as a blank, so such items match only when
			// that lower bound is null or blank. Items are selected in the opposite ownership
			// state. Inactive wearers are kept only with convertInactiveWearers, or when their end
			// date is after today. convertItems 1 also requires status type "UI" code "20", and
			// any other value ignores the status.
			List<Long> items = BillingSql.list("select UI.UNIQUEITEM_ID from UNIQUEITEM UI join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
					+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
					+ " join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
					+ " left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID left join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID"
					+ " where W.CUSTOMER_ID = ? and W.WEARERNUMBER between ? and ? and nvl(WF.CODE, ' ') between nvl(?, ' ') and nvl(?, '~')"
					+ " and P.CODE between nvl(?, ' ') and nvl(?, '~') and SD.CODE between nvl(?, ' ') and nvl(?, '~') and nvl(FM.CODE, ' ') between nvl(?, ' ') and nvl(?, '~')"
					+ " and UI.CUSTOMEROWNED = ? and (? = 'Y' or W.DATEINACTIVE is null or W.DATEINACTIVE > ?)"
					+ " and (? <> 1 or UI.STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'))", rs -> rs.getLong(1), customerID, minWearerNr,
					maxWearerNr, minFunction, maxFunction, minProduct, maxProduct, minSize, maxSize, minFinMeth, maxFinMeth, !toCustomerOwned, convertInactiveWearers,
					today, convertItems);
			// The bar is sized to the selected items, one step per item.
			progress.setNoOfUnitsBar(items.size());
			for (Long itemID : items) {
				// The related customer changes only when customerRelated is 1; any other value
				// keeps the current one.
				BillingSql.update("update UNIQUEITEM set CUSTOMEROWNED = ?, RELATEDCUSTOMER_ID = case when ? = 1 then ? else RELATEDCUSTOMER_ID end, SYSTEMUSER_ID = ?,"
						+ " TIMESTAMP = ? where UNIQUEITEM_ID = ?", toCustomerOwned, customerRelated, customerID, getCurrentSystemUser().getID(), PDRowSupport.now(), itemID);
				if (reasonCodeID > 0) {
					// A reason code of zero or less leaves the fixed info unchanged.
					BillingSql.update("update UNIQUEITEMFIXEDINFO set REASONCODE_ID = ? where UNIQUEITEM_ID = ?", reasonCodeID, itemID);
				}
				// The existence check keeps an item from getting the same flag twice; a new flag
				// starts today.
				if (flagID > 0 && !pdUniqueItemFlag.existsFlagForUniqueItem(flagID, itemID)) {
					pdUniqueItemFlag.addUniqueItemFlagRA(itemID, flagID, today, null);
				}
				progress.incrementBar();
			}
			// The count is the number of selected items; action appears only in this message.
			progress.setMessage(items.size() + " items converted to " + (toCustomerOwned ? "customer owned" : "rented") + " (action " + action + ")");
		} finally {
			// endProcess runs even when a query or update throws.
			progress.endProcess();
		}
	}
}
