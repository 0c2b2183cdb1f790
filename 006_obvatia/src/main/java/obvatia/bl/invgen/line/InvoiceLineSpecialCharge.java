/*
 * Adds one various line per special charge that applies to lines already on the invoice, so it has
 * to run after the lines it charges on exist. attachSpecialChargesToInvoiceLines collects the
 * distinct charges in their order of first use. createSPECIALInvoiceLines then prices each charge
 * as a fixed amount or as a percentage of the customer's base amount for that charge. It clamps
 * the result to the minimum and maximum and skips any charge that comes out at zero.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Special charge lines (line type 16): per special charge of the customer its fixed amount, or its percentage of the lines it applies
 * to, within its minimum and maximum.
 */
@Service
@Scope("prototype")
public class InvoiceLineSpecialCharge extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSpecialCharge() {
		super(16, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Charge lines are made only when the customer has this line type defined.
		if (custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			createSPECIALInvoiceLines(custInvGen, invoiceHeader.getCostCenter(), attachSpecialChargesToInvoiceLines(custInvGen, invoiceHeader, true),
					invoiceHeader, null);
		}
	}

	/** Residential customers: the charges of their periodical invoice. */
	public void doGenerateResidetialCustomerLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Residential customers take exactly the direct-invoice path.
		doGenerateDirectLines(invoiceHeader);
	}

	/** Client invoices: the special charges of the client's delivery notes not invoiced yet. */
	@SuppressWarnings("unchecked")
	public void doGenerateResidentialClientInvoiceLines(AbstractCustomerInvoiceGenerator<?> cig, ClientInvoiceGenerator clientInvoiceGenerator,
			InvoiceHeader invoiceHeader, InvoiceEntities entities) throws ServerArchipelException {
		setCustInvGen(cig);
		setInvoiceEntities(entities);
		// Client invoices get charge lines only when the client delivery note charge collection is
		// non-empty; the charges themselves still come from the invoice lines.
		Collection<?> charges = cig.getInitialCollection(CustomerCollection.CLIENTDELNOTESPCHARGE);
		if (charges != null && !charges.isEmpty()) {
			createSPECIALInvoiceLines(cig, invoiceHeader.getCostCenter(), attachSpecialChargesToInvoiceLines(cig, invoiceHeader, false), invoiceHeader, null);
		}
	}

	/** @return the customer's special charges applying to at least one line of the invoice */
	public ArrayList<SpecialCharge> attachSpecialChargesToInvoiceLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, boolean direct) {
		ArrayList<SpecialCharge> applying = new ArrayList<>();
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			if (line.getAllSpecialCharges() != null) {
				for (SpecialCharge charge : line.getAllSpecialCharges()) {
					// List membership uses the charge's equals, so a charge shared by several
					// lines is priced once.
					if (!applying.contains(charge)) {
						applying.add(charge);
					}
				}
			}
		}
		return applying;
	}

	/**
	 * Creates the line of each special charge on the cost center.
	 *
	 * @return the code of the last special charge charged, null when none
	 */
	public String createSPECIALInvoiceLines(AbstractCustomerInvoiceGenerator<?> cig, CostCenter costCenter, ArrayList<?> specialCharges,
			InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes) throws ServerArchipelException {
		setCustInvGen(cig);
		setInvoiceEntities(cig.getInvoiceEntities());
		// With no applying charges, no line is made and null is returned.
		if (specialCharges == null || specialCharges.isEmpty()) {
			return null;
		}
		Map<SpecialCharge, Double> bases = invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		String lastCode = null;
		for (Object o : specialCharges) {
			SpecialCharge charge = (SpecialCharge) o;
			// A charge with no base amount counts as base 0, so a percentage charge then reaches a
			// line only through its minimum.
			double base = bases == null ? 0 : bases.getOrDefault(charge, 0.0);
			// Example: a base of 250 at 4 % gives 10.00. A minimum of 15 raises that to 15; a
			// maximum of 12 would cap it at 12 instead.
			double amount = charge.isFixedAmount() ? charge.getNewAmount() : ABSNumberUtils.round(base * charge.getNewPercentage() / 100, decimals);
			// The minimum is applied before the maximum, so the maximum wins when the minimum is
			// the larger of the two.
			if (charge.isHasMinim() && amount < charge.getMinimumAmount()) {
				amount = charge.getMinimumAmount();
			}
			if (charge.isHasMaxim() && amount > charge.getMaximumAmount()) {
				amount = charge.getMaximumAmount();
			}
			// A charge that works out to exactly zero is left off the invoice.
			if (amount == 0) {
				continue;
			}
			// Fixed charges pass a percentage of 0; the base amount is passed along with the line.
			InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, charge.getCode(), charge.getDescription(), amount,
					charge.isFixedAmount() ? 0 : charge.getNewPercentage(), true, null, invoiceHeader.getInvoiceDate(), null, base, new ArrayList<>(), new HashMap<>(),
					invoiceHeader.getInvoiceBusinessUnit().getID(), charge.getMinimumAmount(), charge.getMaximumAmount());
			line.setCostCenter(costCenter);
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			// Holds the code of the last charge that produced a line; charges skipped at zero do
			// not change it.
			lastCode = charge.getCode();
		}
		return lastCode;
	}
}
