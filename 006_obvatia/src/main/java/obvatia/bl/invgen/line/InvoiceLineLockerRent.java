package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Locker rent: line type 25, sub type 0. Locker service uses the same type with sub type 1.
 */
@Service
@Scope("prototype")
public class InvoiceLineLockerRent extends AbstractInvoiceLineGenerator {

	protected InvoiceLineLockerRent() {
		super(25, 0);
	}

	/**
	 * Locker rent lines of the periodical invoice, made by the customer invoice generator given.
	 * No locker rent price is kept yet (the customer's locker management only says whether rent is
	 * charged), so no lines come out until one is.
	 */
	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The inherited generation reads custInvGen and invoiceEntities, so both must be set
		// before delegating.
		setCustInvGen(cig);
		setInvoiceEntities(cig.getInvoiceEntities());
		doGeneratePeriodicalLines(invoiceHeader);
	}
}
