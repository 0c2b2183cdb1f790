/*
 * Creates a manual invoice for a new billed customer and then a manual credit of it inside one
 * committed block, returning both IDs as a long array. It then reloads both invoices through the
 * client's billing manager to check that the invoice comment was kept and that the credit points
 * back to the original invoice.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A manual invoice made for a customer (ManualInvoiceService, as the invoice maintenance makes it) and credited
 * (CreditInvoiceService): both are read back, the credit invoice pointing to the invoice it credits.
 */
class ManualInvoiceJobTest {

	@Test
	void manualInvoiceAndItsCreditInvoice() throws Exception {
		JobServer server = JobServer.get();
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency euro = BillingJobData.currency(mgr, "E72");
			Customer customer = BillingJobData.billedCustomer(mgr, 7201, euro);
			InvoiceHeader invoice = new InvoiceHeader();
			invoice.setCustomer(customer);
			invoice.setCurrency(euro);
			invoice.setInvoiceDate(Date.valueOf("2026-03-02"));
			invoice.setInvoiceComments("Manual invoice 7201");
			List<?> created = server.bean(ManualInvoiceService.class).addManualInvoiceHeader(invoice, false, false, server.businessUnit);
			// addManualInvoiceHeader returns an untyped list, and the test takes its first element
			// to be the new invoice ID as a Long; any other element type would throw
			// ClassCastException on this cast.
			long invoiceID = (Long) created.get(0);
			// The credit service takes a loaded header rather than an ID, so the new invoice is
			// read back through mgr first.
			InvoiceHeader original = mgr.genericLoad(invoiceID, InvoiceHeader.class);
			long creditID = server.bean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, List.of("Credit of 7201", "credited in the test"), null);
			return new long[] { invoiceID, creditID };
		});
		// These reads go through the client, after the block has returned, rather than through the
		// mgr of the block.
		InvoiceHeader invoice = server.client().getBillingMgr(null).genericLoad(ids[0], InvoiceHeader.class);
		InvoiceHeader credit = server.client().getBillingMgr(null).genericLoad(ids[1], InvoiceHeader.class);
		assertThat(invoice.getInvoiceComments()).isEqualTo("Manual invoice 7201");
		assertThat(credit.getCreditedInvoiceHeader().getID()).isEqualTo(ids[0]);
	}
}
