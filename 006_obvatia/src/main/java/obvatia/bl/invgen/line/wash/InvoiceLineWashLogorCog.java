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
 * Wash lines (line type 2) of a product list line from its delivered quantities: the linen or garments delivered (LOG) or the
 * customer owned garments (COG).
 */
@Service
@Scope("prototype")
public class InvoiceLineWashLogorCog extends AbstractInvoiceLineGenerator {

	/**
	 * While false, a zero quantity makes no line and doGenerate returns null.
	 */
	private boolean invoicingQtyZero;

	protected InvoiceLineWashLogorCog() {
		super(2, 0);
	}

	/** Lines of zero quantity are made too when set. */
	public void setInvoicingQtyZero(boolean invoicingQtyZero) {
		this.invoicingQtyZero = invoicingQtyZero;
	}

	/** Creates the wash line of the delivered (cog: customer owned) quantity of the product list line at the price. */
	public InvoiceLineProduct doGenerate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes, double price,
			double discount, TaxGroup taxGroup, List<?> specialCharges, HashMap<?, Double> amounts, boolean cog, GenericWashPrice gwp)
			throws ServerArchipelException {
		// Index 0 is the whole delivered quantity and index 1 its customer owned part. For
		// example, notes delivering 10 pieces, 4 of them customer owned, give 4 with cog and 10
		// without.
		int[] delivered = InvoiceLineWashUtilityBean.deliveredQuantities(plpc, deliveryNotes);
		int quantity = cog ? delivered[1] : delivered[0];
		// Callers must handle null here unless zero-quantity lines were asked for.
		if (quantity == 0 && !invoicingQtyZero) {
			return null;
		}
		// The price and discount come from the caller, not from the product list line.
		return createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, quantity, plpc.getInventoryInCirc(), true,
				taxGroup, specialCharges, (HashMap) amounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
	}

	/** Garments with their own size lines: one wash line per delivered size of the product. */
	public void doGeneratePerSizeForAUSCUSTOMAndGarment(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes,
			double price, double discount, TaxGroup taxGroup, List<?> specialCharges, HashMap<?, Double> amounts, boolean cog, GenericWashPrice gwp)
			throws ServerArchipelException {
		// Each copy carries one delivered size. The count for it therefore takes the note lines of
		// that size and also those without a size.
		for (ProductListPerCustomer perSize : InvoiceLineWashUtilityBean.plpcPerDeliveredSize(plpc, deliveryNotes)) {
			// The line each call returns is dropped.
			doGenerate(perSize, invoiceHeader, deliveryNotes, price, discount, taxGroup, specialCharges, amounts, cog, gwp);
		}
	}
}
