/*
 * The ID code is checked against the current business unit before anything is written. One query
 * then reads the article of the non-unique item's wearer inventory. A UniqueItemNonPool is built
 * from it, the non-unique item's issue date and reason code are carried over, and the item is
 * created. Only then is the non-unique row deleted. The returned object carries the new ID.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A non-unique wearer item is made unique: a unique item with the ID code is created for the
 * wearer inventory of the non-unique item (its article, in circulation at the customer, owned as
 * asked) and the non-unique item is removed.
 */
@Service
@Scope("prototype")
public class MakeUniqueProcedure implements MethodObject {

	private PDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;

	public PersistentObject makeUnique(CallbackObject callback, Customer customer, String idCode, boolean customerOwned, boolean customerRelated,
			NonUniqueItem nonUniqueItem) throws ServerArchipelException {
		if (pdUniqueItem.uniqueItemExists(idCode, getCurrentBusinessUnit().getID(), true)) {
			throw new ScanException("The ID code " + idCode + " is already used.");
		}
		// Array order: 0 wearer inventory, 1 product, 2 size, 3 finishing method (-1 through nvl
		// when the column is null), 4 wearer employment. The result is null when no row matches.
		long[] article = BillingSql.first("select WI.WEARERINVENTORY_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, nvl(WI.FINISHINGMETHOD_ID, -1), WI.WEAREREMPLOYMENT_ID"
				+ " from NONUNIQUEITEM NUI join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID where NUI.NONUNIQUEITEM_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5) }, nonUniqueItem.getID());
		// A non-unique item already deleted, for example by an earlier call, fails here, before
		// the unique item is created.
		if (article == null) {
			throw new ScanException("The non-unique item does not exist any more.");
		}
		UniqueItemNonPool item = new UniqueItemNonPool();
		item.setPrimaryID(idCode);
		item.setProduct(new Product(article[1]));
		item.setSizeDefinition(new SizeDefinition(article[2]));
		// The -1 from nvl becomes no finishing method, because only IDs greater than zero are
		// used.
		item.setFinishingMethod(article[3] > 0 ? new FinishingMethod(article[3]) : null);
		item.setWearerInventory(new WearerInventory(article[0]));
		item.setWearerEmployment(new obvatia.bl.garment.WearerEmployment(article[4]));
		item.setBusinessUnit(getCurrentBusinessUnit());
		item.setCustomerOwned(customerOwned);
		// The customer is linked only when customerRelated is set; customerOwned is stored
		// independently of it.
		item.setRelatedCustomer(customerRelated ? customer : null);
		item.setStatus(new Status(appServerCache.getStatusID("UI", "20", getCurrentLocale())));
		item.setStay(new Stay(appServerCache.getStayID(1, 30, getCurrentLocale())));
		UniqueItemFixedInfo info = new UniqueItemFixedInfo();
		info.setFirstIssueDate(nonUniqueItem.getIssueDate());
		info.setReasonCode(nonUniqueItem.getReasonCode());
		item.setUniqueItemFixedInfo(info);
		// The generated ID is stored so that the returned item refers to the saved row.
		item.setID(pdUniqueItem.create(item));
		// The delete follows the create; if create throws, the non-unique item is left in place.
		BillingSql.update("delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", nonUniqueItem.getID());
		new ProxyCallbackProgressListener(callback).setMessage("Item " + idCode + " made unique");
		return item;
	}
}
