package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A manual invoice with two miscellaneous lines (ManualInvoiceService, whose lines the invoice maintenance numbers and
 * stores): the lines are read back numbered, and the invoice total is their sum.
 */
class InvoiceMaintenanceJobTest {

	@Test
	void manualLinesAreNumberedAndTotalled() throws Exception {
		JobServer server = JobServer.get();
		long id = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency euro = BillingJobData.currency(mgr, "E73");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 73");
			type.setType(13);
			mgr.genericCreate(type);
			return BillingJobData.manualInvoice(BillingJobData.billedCustomer(mgr, 7301, euro), euro, type, 40, 2.5);
		});
		SelectionCriteria ofInvoice = new SelectionCriteria();
		ofInvoice.addEqualCondition("invoiceHeader", id);
		List<InvoiceLine> lines = server.client().getBillingMgr(null).genericGetAll(ofInvoice, InvoiceLine.class);
		assertThat(lines).extracting(InvoiceLine::getLineNumber).containsExactlyInAnyOrder(1, 2);
		assertThat(server.client().getBillingMgr(null).genericLoad(id, InvoiceHeader.class).getTotalAmountExclVAT()).isCloseTo(42.5, offset(1e-9));
	}
}
