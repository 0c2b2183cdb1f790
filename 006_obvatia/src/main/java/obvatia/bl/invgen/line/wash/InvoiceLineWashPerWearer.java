/*
 * Creates one wash line for a product list line from the quantities its delivery notes hold, and
 * tells the caller whether it did.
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

/**
 * Wash lines of garments washed per wearer: the delivered (checkCOG 1: customer owned) quantity of the product list line.
 */
@Service
@Scope("prototype")
public class InvoiceLineWashPerWearer extends AbstractInvoiceLineGenerator {

	protected InvoiceLineWashPerWearer() {
		super(2, 0);
	}

	/** @return whether a line was made */
	public boolean doGenerate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes, int checkCOG, double price,
			double discount, TaxGroup taxGroup, HashMap<?, Double> amounts, ArrayList<?> specialCharges, GenericWashPrice gwp) throws ServerArchipelException {
		int[] delivered = InvoiceLineWashUtilityBean.deliveredQuantities(plpc, deliveryNotes);
		// The utility returns the delivered amount at index 0 and its customer owned part at index
		// 1. checkCOG 1 takes the second and any other value the first, e.g. 10 delivered with 4
		// customer owned gives 4 or 10.
		int quantity = checkCOG == 1 ? delivered[1] : delivered[0];
		// With no matching delivery, or no notes at all, no line is made and false is returned.
		if (quantity == 0) {
			return false;
		}
		createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, quantity, plpc.getInventoryInCirc(), true,
				taxGroup, specialCharges, (HashMap) amounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
		return true;
	}
}
