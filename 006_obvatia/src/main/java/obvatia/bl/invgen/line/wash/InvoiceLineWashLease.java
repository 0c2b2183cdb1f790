/*
 * Counts how many garments of a product list line the wearers hold in circulation and invoices
 * that count as one wash line, priced with the line's current price and discount of type 2. A
 * count of zero makes no line.
 */
package obvatia.bl.invgen.line.wash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.garment.WearerInventory;

/**
 * Wash lines of leased garments: the garments of the product list line the wearers have in circulation, at the line's wash price.
 */
@Service
@Scope("prototype")
public class InvoiceLineWashLease extends AbstractInvoiceLineGenerator {

	protected InvoiceLineWashLease() {
		super(2, 0);
	}

	public void doGenerate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, List<WearerInventory> wearerInventories, TaxGroup taxGroup,
			HashMap<?, Double> amounts) throws ServerArchipelException {
		int quantity = 0;
		if (wearerInventories != null) {
			for (WearerInventory wi : wearerInventories) {
				// Product must match by ID; a size missing on either side matches any size, e.g.
				// inventories of 3 and 4 of the product, one with no size, count 7.
				if (wi.getProduct() != null && wi.getProduct().getID() == plpc.getProduct().getID()
						&& (wi.getSizeDefinition() == null || plpc.getSizeDefinition() == null || wi.getSizeDefinition().getID() == plpc.getSizeDefinition().getID())) {
					quantity += wi.getCircInventory();
				}
			}
		}
		if (quantity == 0) {
			return;
		}
		// The count is passed in both quantity positions, and a new empty list and the caller's
		// amount map are passed on to the base method.
		createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), plpc.getCurrentPriceValue(2), plpc.getCurrentDiscountValue(2),
				quantity, quantity, plpc.getInventoryInCirc(), true, taxGroup, new ArrayList<>(), (HashMap) amounts, plpc.getCurrentPriceValue(3), true,
				plpc.getProcessBU_ID(), plpc, false);
	}
}
