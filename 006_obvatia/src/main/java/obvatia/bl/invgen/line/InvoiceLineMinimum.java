package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Minimum invoice amount lines (line type 17): when the lines subject to the minimum add up to less than the customer's minimum
 * invoice amount (its direct invoice minimum on direct invoices), the difference is charged.
 */
@Service
@Scope("prototype")
public class InvoiceLineMinimum extends AbstractInvoiceLineGenerator {

	protected InvoiceLineMinimum() {
		super(17, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// custInvGen and invoiceEntities must already be set here. Direct invoices are held to the
		// direct invoice minimum.
		addMinimumLine(invoiceHeader, List.of(invoiceHeader), invoiceHeader.getCostCenter(), true);
	}

	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, CostCenter costCenter, boolean direct)
			throws ServerArchipelException {
		use(cig, cig.getInvoiceEntities());
		addMinimumLine(invoiceHeader, List.of(invoiceHeader), costCenter, direct);
	}

	/** Client invoices: the minimum of the client's invoice. */
	public void doGenerateResidentialLine(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader, CostCenter costCenter, InvoiceEntities entities)
			throws ServerArchipelException {
		use(cig, entities);
		addMinimumLine(invoiceHeader, List.of(invoiceHeader), costCenter, false);
	}

	/** The invoices split per cost center reach the minimum together; the difference goes on the first. */
	public void createMINInvoiceLinePerOneCostCenter(AbstractCustomerInvoiceGenerator<?> cig, ArrayList<InvoiceHeader> invoices, boolean direct)
			throws ServerArchipelException {
		use(cig, cig.getInvoiceEntities());
		// An empty group gets no minimum line.
		if (!invoices.isEmpty()) {
			addMinimumLine(invoices.get(0), invoices, invoices.get(0).getCostCenter(), direct);
		}
	}

	/** The invoices split per customer reference reach the minimum together; the difference goes on the first, on the cost center. */
	public void createMINInvoiceLinePerCustomerReference(AbstractCustomerInvoiceGenerator<?> cig, ArrayList<InvoiceHeader> invoices, CostCenter costCenter)
			throws ServerArchipelException {
		use(cig, cig.getInvoiceEntities());
		if (!invoices.isEmpty()) {
			addMinimumLine(invoices.get(0), invoices, costCenter, false);
		}
	}

	private void use(AbstractCustomerInvoiceGenerator<?> cig, InvoiceEntities entities) {
		setCustInvGen(cig);
		setInvoiceEntities(entities);
	}

	/**
	 * Precondition: custInvGen and invoiceEntities are set. Lines of every invoice in the list
	 * count together, but only target receives the difference.
	 */
	private void addMinimumLine(InvoiceHeader target, List<InvoiceHeader> invoices, CostCenter costCenter, boolean direct) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		double minimum = direct ? target.getCustomer().getDirectInvMinimumAmount() : target.getCustomer().getMinimumInvoiceAmount();
		// A minimum of zero or less means the customer has no minimum.
		if (minimum <= 0) {
			return;
		}
		double total = 0;
		// Only lines flagged subject to the minimum count. Example: minimum 100.00 with 72.50 of
		// such lines gives a line of 27.50.
		for (InvoiceHeader ih : invoices) {
			for (InvoiceLine line : ih.getInvoiceLines()) {
				if (line.isSubjectToMinimum()) {
					total += line.getAmount();
				}
			}
		}
		// A total equal to the minimum is enough, so no line is made.
		if (total >= minimum) {
			return;
		}
		custInvGen.writeDebugMessage(2, "Minimum invoice amount " + minimum + ", invoiced " + total);
		InvoiceLineVarious line = createVariousInvoiceLine(target, "MIN",
				getInvLineDescription(target.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), minimum - total, 0, true, null,
				target.getInvoiceDate(), null, minimum, new ArrayList<>(), new HashMap<>(), target.getInvoiceBusinessUnit().getID(), minimum, 0);
		// The cost center comes from the caller. For customer-reference groups it is passed in
		// rather than read from target.
		line.setCostCenter(costCenter);
		// This line is excluded from the minimum, so it never adds to the total if the minimum is
		// worked out again over these invoices.
		line.setSubjectToMinimum(false);
		// Numbers come from the counter shared by all lines of the run, so they stay unique across
		// line types.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
	}
}
