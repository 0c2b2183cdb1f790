/*
 * Credits a client's invoice down to the client's self payment. createCreditLine takes the
 * generator and its entities from the caller, then checks that capping applies. It sums the
 * amounts of the lines already on the invoice and, when that total is above the self payment, adds
 * one negative line for the difference. The line number comes from the shared counter in the
 * invoice entities.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.pwb.Client;
import obvatia.exceptions.ServerArchipelException;

/**
 * Capped client invoices (line type 29): when the customer caps its clients' invoices, a client pays at most its self payment; what
 * the invoice is above it is credited.
 */
@Service
@Scope("prototype")
public class InvoiceLineCappedExcessAmounts extends AbstractInvoiceLineGenerator {

	protected InvoiceLineCappedExcessAmounts() {
		super(29, 0);
	}

	public void createCreditLine(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// These are stored before any check, so the generator and entities are set even when no
		// line is made; invoiceEntities is used later for the description and line number.
		setCustInvGen(cig);
		setInvoiceEntities(cig.getInvoiceEntities());
		// Nothing is made unless the line type is defined, the customer's residential settings
		// have capped client invoice set to 1, and the invoice has a client header.
		if (!cig.isInvoiceLineTypeDefined(invoiceLineType) || invoiceHeader.getCustomer().getCustomerResidentialSettings() == null
				|| invoiceHeader.getCustomer().getCustomerResidentialSettings().getCappedClientInvoice() != 1 || invoiceHeader.getInvoiceHeaderClient() == null) {
			return;
		}
		Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		if (client == null || client.getBillingInfo() == null) {
			return;
		}
		double total = 0;
		// Only lines present at this call are summed; lines added later are not counted.
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			total += line.getAmount();
		}
		// For example, lines totalling 120 against a self payment of 80 give an excess of 40. A
		// total at or below the self payment makes no line.
		double excess = total - client.getBillingInfo().getSelfPayment();
		if (excess <= 0) {
			return;
		}
		// The excess is passed negated, as both the line amount and the later amount argument, so
		// the line reduces the invoice total by that much. In the example it is -40.
		InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, "CAP",
				getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), -excess, 0, true, null,
				invoiceHeader.getInvoiceDate(), null, -excess, new ArrayList<>(), new HashMap<>(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		// The number is taken after the line exists, and it advances the shared counter.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
	}
}
