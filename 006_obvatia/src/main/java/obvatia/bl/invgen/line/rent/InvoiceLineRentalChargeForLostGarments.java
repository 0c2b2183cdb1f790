package obvatia.bl.invgen.line.rent;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

/**
 * Rent charged for lost garments (rent, sub type 2): the garments charged for loss are rented until they are charged; one line of the
 * quantity set, in the size and for the wearer set, at the product list line's rent price.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentalChargeForLostGarments extends AbstractInvoiceLineGenerator {

	/**
	 * These three values are set per line, between initializeMainData and
	 * createDetailsAndGenerateDirectLines.
	 */
	private SizeDefinition sizeDefinition;
	private int billQuantity;
	private WearerEmployment wearerEmployment;

	protected InvoiceLineRentalChargeForLostGarments() {
		super(1, 2);
	}

	/** Starts a new line of the invoice: nothing set yet. */
	public void initializeMainData(InvoiceHeader invoiceHeader) {
		// Resets the values so that the size, quantity and wearer of a previous line never carry
		// over.
		sizeDefinition = null;
		billQuantity = 0;
		wearerEmployment = null;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setBillQuantity(int billQuantity) {
		this.billQuantity = billQuantity;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/** Creates the rent line of the lost garments of the product list line. */
	public void createDetailsAndGenerateDirectLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		// A zero or negative quantity bills nothing, so no line is made.
		if (billQuantity <= 0) {
			return;
		}
		// A size set on this generator wins over the product list line's size. Price and discount
		// are taken with type 1 (rent).
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), sizeDefinition != null ? sizeDefinition : plpc.getSizeDefinition(),
				plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				plpc.getCurrentPriceValue(1), plpc.getCurrentDiscountValue(1), 0, billQuantity, plpc.getInventoryInCirc(), true, null, new ArrayList<>(),
				new HashMap<>(), 0, true, plpc.getProcessBU_ID(), plpc, false);
		line.setInvoiceLineSubType(invoiceLineSubType);
		line.setWearerEmployment(wearerEmployment);
	}
}
