package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Over-use lines (rent, sub type 1): what is billed above the items in circulation of a product list line that charges over-use.
 */
@Service
@Scope("prototype")
public class InvoiceLineOveruse extends AbstractInvoiceLineGenerator {

	/**
	 * Line type 1 (rent), sub type 1.
	 */
	protected InvoiceLineOveruse() {
		super(1, 1);
	}

	/** Charges at the price the billed quantity above the line's inventory in circulation. */
	public void doProcess(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, InvoiceEntities entities, ProductListPerCustomer plpc,
			int billQuantity, double price) throws ServerArchipelException {
		// These must be set before creating the line, because line creation reads them.
		setCustInvGen(cig);
		setInvoiceEntities(entities);
		// Example: 120 billed with 100 in circulation gives 20 charged at the price. 100 or fewer
		// billed gives no line.
		int over = billQuantity - plpc.getInventoryInCirc();
		if (!plpc.isChargeOverUse() || over <= 0) {
			return;
		}
		cig.writeDebugMessage(3, "Overuse " + plpc.getProduct().getCode() + ": " + over + " above " + plpc.getInventoryInCirc());
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, plpc.getCurrentDiscountValue(1), 0,
				over, plpc.getInventoryInCirc(), true, null, new ArrayList<>(), new HashMap<>(), 0, true, plpc.getProcessBU_ID(), plpc, false);
		// The sub type is set after creation, so the line carries sub type 1.
		line.setInvoiceLineSubType(invoiceLineSubType);
	}
}
