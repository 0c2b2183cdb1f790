/*
 * Credits earlier down payments on a later invoice. Each row returned by the down-payment query
 * for the customer yields one negative various line. That line is paired with a down-payment
 * record built from the row's id. The paired records are added together to the processed invoice
 * entities.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.customer.PDCustomerDownPaymentInvLine;
import obvatia.exceptions.ServerArchipelException;

/**
 * Down payment lines (line type 32): the down payments invoiced earlier are credited on the customer's periodical invoice, one negative
 * line each; the down payment records the credit line once the invoice is saved.
 */
@Service
@Scope("prototype")
public class InvoiceLineDownPayment extends AbstractInvoiceLineGenerator {

	private PDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;

	protected InvoiceLineDownPayment() {
		super(32, 0);
	}

	public void doGenerateCreditLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		List<CustomerDownPaymentInvLine> credited = new ArrayList<>();
		// Each row is read by position: 0 is the down-payment record id, 1 the amount, 2 the line
		// code and 3 its description, so the casts fail if a row holds other types.
		for (Object[] row : pdInvoiceLine.getDownPaymentLinesToCredit(invoiceHeader.getCustomer().getID())) {
			double amount = (Double) row[1];
			// Amount and price are negated, so a 250.00 down payment yields a -250.00 credit line
			// with no special charges, dated on the invoice date.
			InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, (String) row[2], (String) row[3], -amount, 0, true, null,
					invoiceHeader.getInvoiceDate(), null, -amount, new ArrayList<>(), new HashMap<>(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
			// The line number comes from the shared counter in the invoice entities, taken as each
			// line is made.
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			CustomerDownPaymentInvLine downPaymentLine = new CustomerDownPaymentInvLine((Long) row[0]);
			downPaymentLine.setCreditInvoiceLine(line);
			credited.add(downPaymentLine);
		}
		if (!credited.isEmpty()) {
			invoiceEntities.getProcessedInvoiceEntities().getAllCdpInvLines().addAll(credited);
		}
	}
}
