package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.wash.InvoiceEntitiesWash;
import obvatia.exceptions.ServerArchipelException;

/**
 * Under-use lines (wash, sub type 1): when fewer items of a product list line were washed than its minimum quantity, the missing
 * quantity is charged at the line's wash price.
 */
@Service
@Scope("prototype")
public class InvoiceLineUnderuse extends AbstractInvoiceLineGenerator {

	private InvoiceEntitiesWash invoiceEntityWash;

	protected InvoiceLineUnderuse() {
		super(2, 1);
	}

	public void setInvoiceEntityWash(InvoiceEntitiesWash invoiceEntityWash) {
		this.invoiceEntityWash = invoiceEntityWash;
	}

	/** Charges the quantity below the minimum, counting the wash lines made for the product list line from lastLineIndex on. */
	public void doGeneratePeriodicalLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int lastLineIndex) throws ServerArchipelException {
		// A product list line without a positive minimum is never charged for under-use.
		if (plpc.getMinimumQuantity() <= 0) {
			return;
		}
		double washed = 0;
		// Counts only lines from lastLineIndex on, with a negative index read as 0. The product
		// list line must be the same object, not merely an equal one.
		for (int i = Math.max(lastLineIndex, 0); i < invoiceHeader.getInvoiceLines().size(); i++) {
			InvoiceLine line = invoiceHeader.getInvoiceLines().get(i);
			if (line instanceof InvoiceLineProduct && ((InvoiceLineProduct) line).getProductListPerCustomer() == plpc) {
				washed += line.getBilledQty();
			}
		}
		// A minimum of 50 with 42 washed charges 8. Washing the minimum or more adds no line.
		double missing = plpc.getMinimumQuantity() - washed;
		if (missing <= 0) {
			return;
		}
		custInvGen.writeDebugMessage(3, "Underuse " + plpc.getProduct().getCode() + ": " + missing + " below minimum " + plpc.getMinimumQuantity());
		// Price and discount use value kind 2. The process business unit of the wash entities wins
		// over the product list line's own when it is set.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), plpc.getCurrentPriceValue(2),
				plpc.getCurrentDiscountValue(2), 0, missing, plpc.getInventoryInCirc(), true, null, new ArrayList<>(), new HashMap<>(), 0, true,
				invoiceEntityWash != null && invoiceEntityWash.getProcessBU_ID() > 0 ? invoiceEntityWash.getProcessBU_ID() : plpc.getProcessBU_ID(), plpc, false);
		// The sub type is set on the line after creation, which marks it as under-use.
		line.setInvoiceLineSubType(invoiceLineSubType);
	}
}
