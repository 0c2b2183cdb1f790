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
 * Wash (or, for lines not washed, sales) lines of a periodical invoice from the delivery notes of the run's wash entities.
 */
@Service
@Scope("prototype")
public class InvoiceLineWashPeriodical extends AbstractInvoiceLineGenerator {

	/**
	 * Must be set before lines are made. It supplies the delivery notes and records that a line
	 * was made.
	 */
	private InvoiceEntitiesWash invEntWash;

	protected InvoiceLineWashPeriodical() {
		super(2, 0);
	}

	public InvoiceEntitiesWash getInvEntWash() {
		return invEntWash;
	}

	public void setInvEntWash(InvoiceEntitiesWash invEntWash) {
		this.invEntWash = invEntWash;
	}

	/** Creates the wash line of the delivered quantity of the product list line; marks in the entities that a line was made. */
	@SuppressWarnings("unchecked")
	public void createWASHorSALESInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		ArrayList<PackingNote> notes = invEntWash.getDeliveryNotes();
		// Only the whole delivered quantity counts; the customer owned part is not split off.
		int quantity = InvoiceLineWashUtilityBean.deliveredQuantities(plpc, notes)[0];
		if (quantity == 0) {
			return;
		}
		// This tests the same (2, 0) the generator was built with. Such lines get price type 2 and
		// its discount; others get price type 5 and no discount.
		boolean wash = plpc.shouldInvoice(2, 0);
		int priceType = wash ? 2 : 5;
		// With no tax group and fresh charge and amount holders, nothing is gathered across calls
		// through them.
		createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), plpc.getCurrentPriceValue(priceType),
				wash ? plpc.getCurrentDiscountValue(2) : 0, quantity, quantity, plpc.getInventoryInCirc(), true, null, new ArrayList<>(), new HashMap<>(),
				plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
		// Only ever set to true. A zero quantity leaves the flag as it was.
		invEntWash.setInvoiceLineCreated(true);
	}
}
