package obvatia.bl.invgen;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;

/**
 * Rent billed on the maximum inventory (billing method 2, inventory billing type 2).
 */
@Service
@Scope("prototype")
public class RentBasedOnMaxInventoryCalculator implements MethodObject {

	/**
	 * @return the quantity billed: the delivered quantity, at least the wearer's maximum inventory (the product list line's minimum
	 *         quantity without a wearer inventory)
	 */
	public int calcMinQtyOnMaxInventoryBM2(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, WearerInventory wearerInventory, int deliveredQty) {
		// plpc is read only without a wearer inventory. For example, delivered 3 with maximum
		// inventory 5 bills 5; delivered 7 bills 7.
		int minimum = wearerInventory != null ? wearerInventory.getMaxInventory() : plpc.getMinimumQuantity();
		return Math.max(deliveredQty, minimum);
	}
}
