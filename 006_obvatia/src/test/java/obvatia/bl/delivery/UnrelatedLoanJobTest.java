package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A customer's unrelated loans, entered by hand and listed through the client as the loan screen does
 * (getAllUnrelatedLoans).
 */
class UnrelatedLoanJobTest {

	@Test
	void aLoanWithoutPackingNoteLineIsListed() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		UnrelatedLoan loan = new UnrelatedLoan();
		loan.setCustomer(data.customer);
		loan.setProduct(data.products.get(0));
		loan.setSizeDefinition(data.size);
		loan.setStartDate(Date.valueOf("2026-01-05"));
		loan.setDeliveredQty(3);
		// The loan is only stored. No packing note line refers to it.
		server.inServerSession(mgr -> mgr.genericCreate(loan));

		// The loan is listed through the client's delivery manager, as the loan screen does.
		List<?> loans = server.client().getDeliveryMgr(null).getAllUnrelatedLoans(data.customer.getID(), true, 0, null);

		// Exactly this loan must be listed, even without a packing note line.
		assertThat(loans).extracting(listed -> ((UnrelatedLoan) listed).getID()).containsExactly(loan.getID());
	}
}
