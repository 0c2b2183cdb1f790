/*
 * Splits the client's print queue items into plain labels and patched labels and builds at most
 * one various line for each kind. Each line carries the summed quantity and amount and the rounded
 * mean unit price. Every item of a billed group is then linked back to its line and recorded as
 * processed. The entry point sets the generator and the entities itself before it reads either
 * one.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientCollection;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Label lines of a client (residential) invoice: the chargeable labels printed for the client's
 * delivery notes, one line for plain labels and one for patched labels, each with the quantity and
 * the amount priced on the labels. The labels are linked to their line.
 */
@Service
@Scope("prototype")
public class InvoiceLineResidentialLabels extends AbstractInvoiceLineGenerator {

	protected InvoiceLineResidentialLabels() {
		super(27, 0);
	}

	public void doGenerateDirectLines(AbstractCustomerInvoiceGenerator<?> cig, ClientInvoiceGenerator clientInvGen, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		setCustInvGen(cig);
		setInvoiceEntities(cig.getInvoiceEntities());
		// Stops when this line type is not defined or the client parameters hold no delivery note
		// for labels.
		if (!isInvoiceLineTypeDefined(invoiceLineType) || clientInvGen.getInvoiceParametersForClientDTO().getClientDelNoteForLabels() == null) {
			return;
		}
		List<PrintQueueResidentialItem> labels = new ArrayList<>();
		List<PrintQueueResidentialItem> patches = new ArrayList<>();
		// An item with any positive patching value goes to the patches; every other item is a
		// plain label.
		for (Object o : clientInvGen.collect(ClientCollection.PRINTQUEUERESIDENTIAL)) {
			PrintQueueResidentialItem item = (PrintQueueResidentialItem) o;
			(item.getPatching() > 0 ? patches : labels).add(item);
		}
		custInvGen.writeDebugMessage(1, "Create RESIDENTIAL LABEL Invoice Lines");
		// Plain labels go first, so they get the lower line number.
		createLabelLine(invoiceHeader, labels, "LABELS", false);
		createLabelLine(invoiceHeader, patches, "PATCHES", true);
	}

	private void createLabelLine(InvoiceHeader invoiceHeader, List<PrintQueueResidentialItem> items, String code, boolean patch) throws ServerArchipelException {
		int quantity = 0;
		double amount = 0;
		for (PrintQueueResidentialItem item : items) {
			quantity += item.getQuantity();
			amount += item.getAmount();
		}
		// An empty or zero-quantity group makes no line; this also keeps the unit price below from
		// dividing by zero.
		if (quantity == 0) {
			return;
		}
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		// The unit price is worked out from the already rounded amount. For example, 10.00 over 3
		// labels gives 3.33.
		amount = ABSNumberUtils.round(amount, decimals);
		InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, code,
				getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), amount, 0, true, null,
				invoiceHeader.getInvoiceDate(), null, ABSNumberUtils.round(amount / quantity, decimals), new ArrayList<>(), new HashMap<>(),
				invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		line.setBilledQty(quantity);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		// Plain labels are linked through the invoice line and patches through the patch invoice
		// line. Both kinds go to the processed label list.
		for (PrintQueueResidentialItem item : items) {
			if (patch) {
				item.setPatchInvoiceLine(line);
			} else {
				item.setInvoiceLine(line);
			}
			invoiceEntities.getProcessedInvoiceEntities().getProcessedLabelResidential().add(item);
		}
	}
}
