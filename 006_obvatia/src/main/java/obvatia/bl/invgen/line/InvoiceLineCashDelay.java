/*
 * Generates one various invoice line per accounts-receivable transaction that still has an open
 * balance, using one shared routine for direct and periodical invoices. The routine reads the
 * customer's AR transaction collection from the customer invoice generator. It looks up the
 * description and the line-type special charges once, before the loop. Nothing is produced when
 * line type 19 is not defined for the customer, or when the collection is null or empty.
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
import obvatia.bl.billing.ARTransaction;
/**
 * Cash delay lines (line type 19): the cash on delivery amounts not collected yet are charged again, one line per outstanding transaction.
 */
@Service
@Scope("prototype")
public class InvoiceLineCashDelay extends AbstractInvoiceLineGenerator {

	protected InvoiceLineCashDelay() {
		super(19, 0);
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
		if (!custInvGen.isInvoiceLineTypeDefined(19)) {
			return;
		}
		Collection<?> items = custInvGen.getInitialCollection(CustomerCollection.ARTRANSACTION);
		if (items == null || items.isEmpty()) {
			return;
		}
		custInvGen.writeDebugMessage(2, "Create CASH DELAY lines: " + items.size());
		String description = getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage());
		ArrayList<?> specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(19);
		HashMap<?, Double> amounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		for (Object item : items) {
			ARTransaction transaction = (ARTransaction) item;
			// The open balance is the amount minus the applied amount: 120.00 with 80.00 applied
			// gives a 40.00 line, while a fully applied transaction is skipped.
			double open = transaction.getAmount() - transaction.getAppliedAmount();
			if (open == 0) {
				continue;
			}
			// The invoice number is passed as the line's code and the transaction date as its
			// date; the open balance fills both the amount and the price, and a missing
			// special-charge list becomes an empty one.
			createVariousInvoiceLine(invoiceHeader, String.valueOf(transaction.getInvoiceNumber()), description, open, 0, true, null, transaction.getArtransactionDate(), null, open, specialCharges == null ? new ArrayList<>() : specialCharges,
					(HashMap) amounts, invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		}
	}
}
