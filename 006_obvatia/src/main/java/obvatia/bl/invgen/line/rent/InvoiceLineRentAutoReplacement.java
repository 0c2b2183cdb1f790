package obvatia.bl.invgen.line.rent;

import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Automatic replacement lines (line type 4) billed with a rent line: for product list lines replaced on the basis of the rent (source
 * method 4), the line's replacement percentage of the rented quantity at the replacement price.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentAutoReplacement extends AbstractInvoiceLineGenerator {

	protected InvoiceLineRentAutoReplacement() {
		super(4, 0);
	}

	public void doProcessBasedOnRent(ProductListPerCustomer plpc, InvoiceLineProduct rentInvoiceLine, InvoiceEntities entities, List<?> specialCharges,
			HashMap<?, Double> custSpecChargeAmounts, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		setInvoiceEntities(entities);
		// Math.round rounds half up: renting 37 at 10 percent gives 3.7, so 4 are charged. Results
		// under 0.5 round to 0, and then no line is made.
		double quantity = Math.round(rentInvoiceLine.getBilledQty() * plpc.getSrcPercentageInventory() / 100);
		if (quantity <= 0) {
			return;
		}
		// The replacement line takes value kind 3 prices, and it takes the extend flag and tax
		// group of its rent line.
		createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), plpc.getCurrentPriceValue(3), plpc.getCurrentDiscountValue(3), 0,
				quantity, plpc.getInventoryInCirc(), rentInvoiceLine.isExtend(), rentInvoiceLine.getTaxGroup(), specialCharges, (HashMap) custSpecChargeAmounts,
				plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
	}
}
