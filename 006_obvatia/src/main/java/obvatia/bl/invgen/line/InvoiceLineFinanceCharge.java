/*
 * Adds one various invoice line per outstanding finance charge read from the customer invoice
 * generator, the same way for direct and periodical invoices. The description and the line-type
 * special charges are looked up once, before the loop. Nothing is produced when line type 13 is
 * not defined, or when the collection is null or empty.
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
import obvatia.bl.billing.FinanceCharge;
/**
 * Finance charge lines (line type 13): per outstanding finance charge its percentage of the amount due.
 */
@Service
@Scope("prototype")
public class InvoiceLineFinanceCharge extends AbstractInvoiceLineGenerator {

	protected InvoiceLineFinanceCharge() {
		super(13, 0);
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
		if (!custInvGen.isInvoiceLineTypeDefined(13)) {
			return;
		}
		Collection<?> items = custInvGen.getInitialCollection(CustomerCollection.FINANCECHARGES);
		if (items == null || items.isEmpty()) {
			return;
		}
		custInvGen.writeDebugMessage(2, "Create FINANCE CHARGE lines: " + items.size());
		String description = getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage());
		ArrayList<?> specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(13);
		HashMap<?, Double> amounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		for (Object item : items) {
			FinanceCharge charge = (FinanceCharge) item;
			// The amount is the amount due times the percentage over 100, so 400.00 due at 1.5
			// gives 6.00; a zero percentage still yields a zero-amount line.
			double amount = charge.getAmountDue() * charge.getPercentage() / 100;
			// The amount due, not the computed charge, goes in the price position, with FC as the
			// code and the cut-off date as the line date; a missing special-charge list becomes an
			// empty one.
			createVariousInvoiceLine(invoiceHeader, "FC", description, amount, 0, true, null, charge.getCutOffDate(), null, charge.getAmountDue(), specialCharges == null ? new ArrayList<>() : specialCharges,
					(HashMap) amounts, invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		}
	}
}
