/*
 * Adds systematic replacement lines to an invoice. For each product list line of the customer that
 * qualifies, it charges a rounded share of the items in circulation. Nothing is made unless the
 * invoice line type is defined for the customer's generator and the product list collection is
 * present.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/**
 * Systematic replacement lines (line type 4): product list lines replaced on their inventory (source method 2) are charged their
 * replacement percentage of the items in circulation at the replacement price.
 */
@Service
@Scope("prototype")
public class InvoiceLineAutoReplace extends AbstractInvoiceLineGenerator {

	/**
	 * Line type 4 with sub type 0; these set invoiceLineType, which the definition check below
	 * tests.
	 */
	protected InvoiceLineAutoReplace() {
		super(4, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createSystematicReplacementsForPLPCs(invoiceHeader);
	}

	public void createSystematicReplacementsForPLPCs(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		// A missing collection makes no lines, the same as an empty one.
		Collection<?> plpcs = custInvGen.getInitialCollection(CustomerCollection.PLPC);
		if (plpcs == null) {
			return;
		}
		for (Object o : plpcs) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			// Only source method 2 with a positive percentage qualifies.
			if (plpc.getSrcMethod() != 2 || plpc.getSrcPercentageInventory() <= 0) {
				continue;
			}
			// For example, 40 items in circulation at 10 percent give 4. A result that rounds to 0
			// is skipped below.
			double quantity = Math.round(plpc.getInventoryInCirc() * plpc.getSrcPercentageInventory() / 100);
			if (quantity <= 0) {
				continue;
			}
			custInvGen.writeDebugMessage(3, "Systematic replacement " + plpc.getProduct().getCode() + ": " + quantity);
			// Price and discount both come from price value 3. No tax group, special charges or
			// delivered amount are passed, and the quantity is the replacement count.
			createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
					plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), plpc.getCurrentPriceValue(3), plpc.getCurrentDiscountValue(3), 0,
					quantity, plpc.getInventoryInCirc(), true, null, new ArrayList<>(), new HashMap<>(), plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(),
					plpc, false);
		}
	}
}
