package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.util.ABSNumberUtils;

/**
 * Tax records of single invoice lines (INVOICELINETAX), for invoices whose taxes are kept per line.
 */
@Service
@Scope("prototype")
public class InvoiceLineTaxGenerator implements MethodObject {

	/** Jurisdiction layers of US taxes: the state, then county and city. */
	private static final int STATE_LAYER = 1;

	/**
	 * @return the state tax of the line, by the state's tax group for the line's tax type, added to the line; none when the state does
	 *         not tax the line's tax group (suppressed) or has no tax group for it
	 */
	public List<InvoiceLineTax> createUSTaxes(InvoiceHeader invoiceHeader, List<?> suppressPerTaxGroup, InvoiceLine invoiceLine) {
		List<InvoiceLineTax> taxes = new ArrayList<>();
		// Without a customer, state or state rates, or when the line's tax group is in the
		// suppressed list, the list is empty and the line gets no tax record.
		States states = invoiceHeader.getCustomer() == null ? null : invoiceHeader.getCustomer().getStates();
		if (states == null || states.getTaxRatesPerTaxType() == null
				|| (invoiceLine.getTaxGroup() != null && suppressPerTaxGroup != null && suppressPerTaxGroup.contains(invoiceLine.getTaxGroup()))) {
			return taxes;
		}
		Map<Integer, TaxGroup> rates = states.getTaxRatesPerTaxType();
		// The state rate is looked up by the line's tax type. A tax type the state does not know
		// gives an empty list.
		TaxGroup stateTax = rates.get(invoiceLine.getTaxType());
		if (stateTax != null) {
			// Falls back to 2 decimals when the invoice has no currency.
			int decimals = invoiceHeader.getCurrency() == null ? 2 : invoiceHeader.getCurrency().getInvoiceAmountDecimals();
			// Uses the rate in force on the invoice's end date, not its invoice date.
			taxes.add(tax(invoiceLine, stateTax, stateTax.getActiveTaxRate(invoiceHeader.getEndDate()), decimals, STATE_LAYER));
		}
		return taxes;
	}

	/** @return the tax of the line at the percentage, rounded to the decimals, added to the line */
	public List<InvoiceLineTax> createEUTaxes(double percentage, int decimals, InvoiceLine invoiceLine) {
		List<InvoiceLineTax> taxes = new ArrayList<>();
		// EU taxes use the line's own tax group, which may be null, and jurisdiction layer 0.
		taxes.add(tax(invoiceLine, invoiceLine.getTaxGroup(), percentage, decimals, 0));
		return taxes;
	}

	private static InvoiceLineTax tax(InvoiceLine invoiceLine, TaxGroup taxGroup, double percentage, int decimals, int layer) {
		InvoiceLineTax tax = new InvoiceLineTax();
		tax.setInvoiceLine(invoiceLine);
		tax.setTaxGroup(taxGroup);
		tax.setTaxType(invoiceLine.getTaxType());
		tax.setJurisdictionLayer(layer);
		tax.setPercentage(percentage);
		// 100.00 at 21 percent gives 21.00. Every call appends a record to the line, so calling
		// twice taxes the line twice.
		tax.setAmount(ABSNumberUtils.round(invoiceLine.getAmount() * percentage / 100, decimals));
		// The line's tax list is created on first use.
		if (invoiceLine.getInvoiceLineTaxes() == null) {
			invoiceLine.setInvoiceLineTaxes(new ArrayList<>());
		}
		invoiceLine.getInvoiceLineTaxes().add(tax);
		return tax;
	}
}
