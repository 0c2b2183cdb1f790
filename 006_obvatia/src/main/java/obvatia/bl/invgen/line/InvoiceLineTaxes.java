package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Tax lines (line type 18): gives the invoice lines their tax group and adds one tax line per tax group (per tax type of the
 * customer's state for US taxes) with the tax on the lines' amounts.
 */
@Service
@Scope("prototype")
public class InvoiceLineTaxes extends AbstractInvoiceLineGenerator {

	/** Line type of the tax lines. */
	public static final int TAX_LINE_TYPE = 18;

	protected InvoiceLineTaxes() {
		super(TAX_LINE_TYPE, 0);
	}

	/** @return per line type number the tax group the country charges on it */
	public HashMap<Integer, TaxGroup> getTaxGroupPerInvoiceLineType(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, long customerID,
			long countryID, boolean onlyActive) throws ServerArchipelException {
		// The filtering happens on the map that is returned, not on a copy made here.
		HashMap<Integer, TaxGroup> taxGroups = pdInvoiceLineType.getTaxGroupPerLineType(countryID);
		if (onlyActive) {
			taxGroups.values().removeIf(taxGroup -> !taxGroup.isActive());
		}
		return taxGroups;
	}

	/** Direct invoices: the lines get their tax groups and the tax lines are added. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The lines must have their tax groups before the tax lines are summed, because the sums
		// read each line's group.
		attachTaxesToInvoiceLines(custInvGen, invoiceHeader, invoiceEntities);
		createTAXInvoiceLines(custInvGen, invoiceHeader);
	}

	/**
	 * @return the customer's tax group for the object (type 2 product, 3 weighing category, 4 line type, 5 special charge) unless taxes
	 *         are defined per US state, else the taxable country's one
	 */
	public TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate)
			throws ServerArchipelException {
		// Customer tax groups apply only when taxes are not defined per US state and a customer is
		// given. Otherwise, or when the customer has none, the taxable country's group is used.
		if (!"US".equals(systemSettingsAndModulesMgr.getStringSettingValue("TAXDEFINITION")) && customerID > 0) {
			TaxGroup customerTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
			if (customerTaxGroup != null) {
				return customerTaxGroup;
			}
		}
		return pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);
	}

	/** Gives the lines without tax group the one of their sub type, else of their line type, in the customer's country. */
	public void attachTaxesToInvoiceLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities)
			throws ServerArchipelException {
		long countryID = invoiceHeader.getCustomer().getCountry().getID();
		// Passes onlyActive false, so inactive groups are attached as well.
		HashMap<Integer, TaxGroup> perType = getTaxGroupPerInvoiceLineType(cig, invoiceHeader, invoiceHeader.getCustomer().getID(), countryID, false);
		HashMap<String, TaxGroup> perSubType = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(countryID);
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			attach(line, perType, perSubType);
		}
	}

	public void attachTaxesToInvoiceLinesEU(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities)
			throws ServerArchipelException {
		attachTaxesToInvoiceLines(cig, invoiceHeader, invoiceEntities);
	}

	/** The special charge lines added after the first attachment get their tax groups too. */
	public void attachTaxesToInvoiceLinesUSForSpecialCharges(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// Reruns over all lines. Lines that already have a group keep it, so only newly added
		// lines change.
		attachTaxesToInvoiceLines(cig, invoiceHeader, cig.getInvoiceEntities());
	}

	/** Gives the line its tax group in the taxable country (Vertex taxes) or the customer's country. */
	public void attachTaxesToASingleInvoiceLineUS(InvoiceLine invoiceLine, boolean hasVertexTax, Country taxableCountry, long customerCountryID)
			throws ServerArchipelException {
		// The taxable country is used only for Vertex taxes when one is given; otherwise the
		// customer's country.
		long countryID = hasVertexTax && taxableCountry != null ? taxableCountry.getID() : customerCountryID;
		attach(invoiceLine, pdInvoiceLineType.getTaxGroupPerLineType(countryID), pdTaxGroup.getTaxGroupPerInvoiceLineSubType(countryID));
	}

	private static void attach(InvoiceLine line, Map<Integer, TaxGroup> perType, Map<String, TaxGroup> perSubType) {
		// Tax lines and lines without a line type never get a tax type or group.
		if (line.getInvoiceLineType() == null || line.getInvoiceLineType().getType() == TAX_LINE_TYPE) {
			return;
		}
		int type = line.getInvoiceLineType().getType();
		// A tax type of 0 counts as unset and takes the line type's default.
		if (line.getTaxType() == 0) {
			line.setTaxType(line.getInvoiceLineType().getTaxType());
		}
		// A group already set, by hand or by an earlier pass, is never replaced.
		if (line.getTaxGroup() == null) {
			// Sub type keys read "type*subType", for example "16*0". A sub type match wins over
			// the line type's group.
			TaxGroup taxGroup = perSubType == null ? null : perSubType.get(type + "*" + line.getInvoiceLineSubType());
			line.setTaxGroup(taxGroup != null ? taxGroup : perType.get(type));
		}
	}

	/**
	 * Adds the tax lines of the invoice: per tax type the state's tax group when the customer is taxed by a state (US), else per tax
	 * group of the lines; each with the tax at the rate in force at the end of the period.
	 */
	public void createTAXInvoiceLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		setCustInvGen(cig);
		setInvoiceEntities(cig.getInvoiceEntities());
		States states = invoiceHeader.getCustomer().getStates();
		// Per-state taxing needs the US tax definition and a state with rates. In any other case,
		// taxes go by the lines' own groups.
		boolean perState = "US".equals(cig.getSettingOrModule().getTaxDefinition()) && states != null && states.getTaxRatesPerTaxType() != null;
		Map<TaxGroup, Double> amounts = new LinkedHashMap<>();
		// Loops over a copy of the line list, so changes made to the invoice's list while it runs
		// do not affect the loop.
		for (InvoiceLine line : new ArrayList<>(invoiceHeader.getInvoiceLines())) {
			if (line.getInvoiceLineType() == null || line.getInvoiceLineType().getType() == TAX_LINE_TYPE) {
				continue;
			}
			// In per-state mode, the line's own group is ignored. Lines whose tax type the state
			// has no rate for are left untaxed.
			TaxGroup taxGroup = perState ? states.getTaxRatesPerTaxType().get(line.getTaxType()) : line.getTaxGroup();
			if (taxGroup != null) {
				// Amounts add up per group in the order first met, which sets the order of the tax
				// lines.
				amounts.merge(taxGroup, line.getAmount(), Double::sum);
			}
		}
		for (Map.Entry<TaxGroup, Double> entry : amounts.entrySet()) {
			TaxGroup taxGroup = entry.getKey();
			// The rate is the one in force on the invoice end date.
			double rate = taxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
			// The tax is not rounded here: 1000 at 7.25 gives 72.5. In per-state mode, the line
			// carries the state's code.
			createVariousInvoiceLine(invoiceHeader, perState ? states.getCode() : taxGroup.getCode(), taxGroup.getDescription(), entry.getValue() * rate / 100,
					rate, false, taxGroup, invoiceHeader.getInvoiceDate(), null, 0, new ArrayList<>(), new HashMap<>(), invoiceHeader.getInvoiceBusinessUnit().getID(),
					0, 0);
		}
	}

	public void createTAXInvoiceLinesForClientInvoice(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createTAXInvoiceLines(cig, invoiceHeader);
	}
}
