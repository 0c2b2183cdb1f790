package obvatia.bl.invgen.line;

import obvatia.bl.billing.SpecialCharge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/**
 * Generators whose lines are made per product list line of the customer: the run's lines (and the generator's dummy lines for
 * delivered products without one) are handed one by one to doGenerateDirectLines(plpc, invoiceHeader). The fields hold what the
 * current line is built from.
 */
public abstract class AbstractInvoiceLineGenerator_PLPCbased extends AbstractInvoiceLineGenerator {

	/** The generators of this kind, named in the run's log. */
	public enum InvoiceLineGenerator {
		/**
		 * getName gives the text logged for the generator.
		 */
		RENT("Rent"), WASH("Wash"), SALES("Sales"), BUDGET_PROTECTION("Budget protection"), LOSS_CHARGE_GARMENTS("Loss charge garments");

		private final String name;

		InvoiceLineGenerator(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	protected Customer customer;
	protected TaxGroup taxGroup;
	protected ArrayList<SpecialCharge> specialCharges;
	protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;
	protected double price;
	protected double discount;
	protected double deliveredAmount;
	protected double deliveredAmountCOG;
	protected double amountToMinus;
	protected ArrayList<ProductListPerCustomer> plpcs;
	protected ArrayList<PackingNote> deliveryNotes;
	protected ArrayList<PackingNote> deliveryNotesWihoutLines;
	protected ArrayList<WearerInventory> wearerInventoriesCopyForWash;

	protected AbstractInvoiceLineGenerator_PLPCbased(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/** Creates the lines of the product list line on the invoice. */
	public abstract void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	protected abstract String getInvoiceLineGeneratorName();

	/** Sets the data of the invoice the lines are made for: its customer and the customer's special charges and amounts. */
	@SuppressWarnings("unchecked")
	protected void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		customer = invoiceHeader.getCustomer();
		// The cast is checked at run time, so a map that is not a HashMap throws
		// ClassCastException here.
		custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(customer);
		// Null when the customer has no special charges for this line type.
		specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(invoiceLineType);
		// Reset for each invoice so that an amount from the previous invoice does not carry over.
		amountToMinus = 0;
	}

	/**
	 * Sets the data of a periodical invoice, with the customer's product list lines.
	 *
	 * @return whether there are lines to make them for
	 */
	@SuppressWarnings("unchecked")
	protected boolean initializePeriodicalMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		initializeMainData(invoiceHeader);
		// Loads the lines only when none are held. doGenerateLinesForAllPLPCs always sets them
		// first, so this branch serves direct callers only.
		if (plpcs == null) {
			Collection<?> collected = custInvGen.getInitialCollection(CustomerCollection.PLPC);
			// A null collection gives an empty list. The copy keeps changes to plpcs out of the
			// run's collection.
			plpcs = collected == null ? new ArrayList<>() : new ArrayList<>((Collection<ProductListPerCustomer>) collected);
		}
		// False when there are none. doGenerateLinesForAllPLPCs then returns before asking for
		// dummy lines, so a customer with no product list lines gets no dummy lines either.
		return !plpcs.isEmpty();
	}

	/** @return product list lines made for delivered products the customer has no line for; none unless the generator makes them */
	protected List<ProductListPerCustomer> getDummyPLPCList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return new ArrayList<>();
	}

	/** Creates the lines of each of the customer's product list lines (and dummy lines) on the direct invoice. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateLinesForAllPLPCs(invoiceHeader);
	}

	/** Creates the lines of each of the customer's product list lines (and dummy lines) on the periodical invoice. */
	@Override
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateLinesForAllPLPCs(invoiceHeader);
	}

	@SuppressWarnings("unchecked")
	private void doGenerateLinesForAllPLPCs(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Collection<?> collected = custInvGen.getInitialCollection(CustomerCollection.PLPC);
		// Reloaded on every call so that the lines of a previous invoice are never reused.
		plpcs = collected == null ? new ArrayList<>() : new ArrayList<>((Collection<ProductListPerCustomer>) collected);
		if (!initializePeriodicalMainData(invoiceHeader)) {
			return;
		}
		custInvGen.writeDebugMessage(1, "Create " + getInvoiceLineGeneratorName() + " Invoice Lines");
		// A copy, so the dummy lines are not added to plpcs. The customer's own lines come first
		// and the dummy lines after them.
		List<ProductListPerCustomer> all = new ArrayList<>(plpcs);
		all.addAll(getDummyPLPCList(invoiceHeader));
		for (ProductListPerCustomer plpc : all) {
			doGenerateDirectLines(plpc, invoiceHeader);
		}
	}
}
