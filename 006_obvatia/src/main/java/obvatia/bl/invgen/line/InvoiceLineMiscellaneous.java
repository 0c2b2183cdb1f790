/*
 * Turns each miscellaneous charge in the customer's collection into one various invoice line, with
 * the same routine for direct and periodical invoices. The line-type description and special
 * charges are read once, before the loop. No lines are made when line type 15 is undefined, or
 * when the collection is null or empty.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.billing.MiscellaneousCharge;
/**
 * Miscellaneous charge lines (line type 15): one line per miscellaneous charge of the customer not invoiced yet.
 */
@Service
@Scope("prototype")
public class InvoiceLineMiscellaneous extends AbstractInvoiceLineGenerator {

	protected InvoiceLineMiscellaneous() {
		super(15, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createLines(invoiceHeader);
	}

	@Override
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createLines(invoiceHeader);
	}

	private void createLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(15)) {
			return;
		}
		Collection<?> items = custInvGen.getInitialCollection(CustomerCollection.MISCLINES);
		if (items == null || items.isEmpty()) {
			return;
		}
		custInvGen.writeDebugMessage(2, "Create MISCELLANEOUS lines: " + items.size());
		String description = getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage());
		// Special charges for line type 15; when there is no list, each line gets an empty one
		// instead.
		ArrayList<?> specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(15);
		HashMap<?, Double> amounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		for (Object item : items) {
			MiscellaneousCharge charge = (MiscellaneousCharge) item;
			// The charge's own description and business unit are used when present, otherwise the
			// line-type description and the invoice's business unit; the charge amount fills both
			// amount and price, with MISC as the code.
			createVariousInvoiceLine(invoiceHeader, "MISC", charge.getDescription() != null ? charge.getDescription() : description, charge.getAmount(), 0, true, null, charge.getChargeDate(), null, charge.getAmount(), specialCharges == null ? new ArrayList<>() : specialCharges,
					(HashMap) amounts, charge.getBusinessUnit() != null ? charge.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		}
	}
}
