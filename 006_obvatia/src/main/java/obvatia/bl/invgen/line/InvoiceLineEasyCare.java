/*
 * Charges insurance on garments in circulation. The header-level pass loads the customer context
 * into fields, then visits each of the customer's product-list lines. Each qualifying line yields
 * one various invoice line, priced from the customer's insurance price valid on the invoice date.
 * The per-line overload reads those fields, so the header pass must run first on the same
 * prototype instance. Subclasses reuse the type-and-sub-type constructor and the protected price
 * routine.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.SpecialCharge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/**
 * Insurance lines (line type 11) charged on the customer's garments in circulation at the customer's insurance price; the base of the
 * garment insurance and image care lines.
 */
@Service
@Primary
@Scope("prototype")
public class InvoiceLineEasyCare extends AbstractInvoiceLineGenerator {

	/**
	 * Customer context set by the header-level pass and read by the per-line overload; taxGroup is
	 * not assigned here and reaches every line as it stands.
	 */
	protected Customer customer;
	protected ArrayList<SpecialCharge> specialCharges;
	protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;
	protected TaxGroup taxGroup;
	protected boolean hasImageCare;
	protected int invoiceInsuranceMethod;

	protected InvoiceLineEasyCare() {
		this(11, 0);
	}

	/**
	 * Lets subclasses run the same insurance flow under their own line type and sub type.
	 */
	protected InvoiceLineEasyCare(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/** Sets the customer's data and creates the lines of each of the customer's product list lines. */
	@Override
	@SuppressWarnings("unchecked")
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		customer = invoiceHeader.getCustomer();
		specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(invoiceLineType);
		custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(customer);
		hasImageCare = settingsAndModules.isModuleImageCare();
		invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
		Collection<?> plpcs = custInvGen.getInitialCollection(CustomerCollection.PLPC);
		if (plpcs != null) {
			for (Object plpc : plpcs) {
				doGenerateDirectLines((ProductListPerCustomer) plpc, invoiceHeader);
			}
		}
	}

	/** Insures the garments of the line in circulation. */
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only merchandise type 2 with a positive circulating inventory is insured; a zero or
		// negative count yields nothing.
		if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getInventoryInCirc() > 0) {
			createInsuranceLine_PricePerCustomer(plpc.getInventoryInCirc(), customer, invoiceHeader, specialCharges, custSpecChargeAmounts, plpc, null);
		}
	}

	/** Creates the insurance line of the quantity at the customer's insurance price on the invoice date; none without a price. */
	protected void createInsuranceLine_PricePerCustomer(int quantity, Customer customer, InvoiceHeader invoiceHeader, List<?> specialCharges,
			HashMap<SpecialCharge, Double> amounts, ProductListPerCustomer plpc, String description) throws ServerArchipelException {
		GenericPrice insurancePrice = pdCustomerInsurancePrice.getActualPrice(customer.getID(), invoiceHeader.getInvoiceDate());
		// Without a price valid on the invoice date, a warning is logged and no line is created.
		if (insurancePrice == null) {
			custInvGen.writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": no insurance price; no insurance line created");
			return;
		}
		double price = insurancePrice.getPrice();
		// The product code becomes the line code, falling back to INS when the list line or its
		// product is absent.
		String code = plpc != null && plpc.getProduct() != null ? plpc.getProduct().getCode() : "INS";
		// The amount is price times quantity, so 1.50 for 40 garments gives 60.00, and the unit
		// price is passed separately; the special charges go in as a new list.
		InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, code,
				description != null ? description : getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()), price * quantity, 0, true,
				taxGroup, invoiceHeader.getInvoiceDate(), null, price, specialCharges == null ? new ArrayList<>() : new ArrayList<>(specialCharges),
				amounts == null ? new HashMap<>() : amounts, invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		line.setBilledQty(quantity);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
	}
}
