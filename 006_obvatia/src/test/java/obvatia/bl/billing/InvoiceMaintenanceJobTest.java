package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import obvatia.JobServer;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A manual invoice with two miscellaneous lines billed to a cost center of the customer (ManualInvoiceService, whose lines
 * the invoice maintenance numbers and stores): the lines are read back numbered, the invoice total is their sum, and each
 * line has its cost center report row of the invoice's week.
 */
class InvoiceMaintenanceJobTest {

	@Test
	void manualLinesAreNumberedTotalledAndReportedPerCostCenter() throws Exception {
		JobServer server = JobServer.get();
		long id = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency euro = BillingJobData.currency(mgr, "E73");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 73");
			type.setType(13);
			mgr.genericCreate(type);
			Customer customer = BillingJobData.billedCustomer(mgr, 7301, euro);
			CostCenter costCenter = new CostCenter();
			costCenter.setCode("CC73");
			costCenter.setDescription("Cost center 73");
			costCenter.setCustomer(customer);
			mgr.genericCreate(costCenter);
			// The two line amounts, 40 and 2.5, are what the invoice total of 42.5 below is
			// checked against.
			return BillingJobData.manualInvoice(customer, euro, type, costCenter, 40, 2.5);
		});
		SelectionCriteria ofInvoice = new SelectionCriteria();
		ofInvoice.addEqualCondition("invoiceHeader", id);
		List<InvoiceLine> lines = server.client().getBillingMgr(null).genericGetAll(ofInvoice, InvoiceLine.class);
		// No order is asked for in ofInvoice, so only the numbers 1 and 2 are fixed, not which
		// line comes first.
		assertThat(lines).extracting(InvoiceLine::getLineNumber).containsExactlyInAnyOrder(1, 2);
		assertThat(server.client().getBillingMgr(null).genericLoad(id, InvoiceHeader.class).getTotalAmountExclVAT()).isCloseTo(42.5, offset(1e-9));
		for (InvoiceLine line : lines) {
			// Each line's report rows are read in a committed call of their own.
			List<CostCenterReport> report = BillingJobData.committed(mgr -> server.bean(PDInvoiceLine.class).getCostCenterReportLines(line.getID()));
			assertThat(report).singleElement().satisfies(row -> {
				assertThat(row.getAmount()).isCloseTo(line.getAmount(), offset(1e-9));
				// Year and week are folded into one number, so a wrong year fails the same way as
				// a wrong week: year 2026, week 10 gives 2026 * 100 + 10 = 202610.
				assertThat(row.getYear() * 100 + row.getWeek()).isEqualTo(202610);
			});
		}
	}
}
