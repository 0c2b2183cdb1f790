package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

/**
 * Invoice headers of client invoices; they are numbered in the client invoice series of the business unit.
 */
@Repository
public class PDClientInvoiceHeader extends PDGenericInvoiceHeader {

	public PDClientInvoiceHeader() {
		// Both arguments are used by PDGenericInvoiceHeader to number these headers in the client
		// invoice series.
		super("SEQ_CLIENTINVOICE_", 3);
	}
}
