/*
 * Runs one payment applied across two debits of a customer on the shared JobServer, then runs the
 * small value write-off. The first session writes two CashApplication rows directly through the
 * manager, and the debits read back carry the applied totals. The second session adds a credit
 * write-off type and names it in the SMALLVALUEWRITEOFFTYPE setting; process 178 then brings the
 * second debit's total up to its amount.
 */
package obvatia.bl.billing;

import static obvatia.bl.billing.BillingJobData.arTransaction;
import static obvatia.bl.billing.BillingJobData.arType;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * A payment applied on two debits of a customer: the debits carry the applied amounts; the rest of a cent left on the
 * second is closed by the small value write-off (plant process 178, as the process runner runs it).
 */
class CashApplicationJobTest {

	/**
	 * Writes one CashApplication row with a fixed apply date and timestamp, linking a credit to a
	 * debit for the given amount.
	 */
	private static void apply(ApplicationAccessMgr mgr, ARTransaction credit, ARTransaction debit, double amount) throws Exception {
		CashApplication application = new CashApplication();
		application.setCreditARTransaction(credit);
		application.setDebitARTransaction(debit);
		application.setAmount(amount);
		application.setApplyDate(Date.valueOf("2026-03-03"));
		application.setApplyTimestamp(Timestamp.valueOf("2026-03-03 10:00:00"));
		application.setUnapplySystemUserID(-1);
		mgr.genericCreate(application);
	}

	@Test
	void paymentAppliedOnTwoDebitsAndTheCentLeftWrittenOff() throws Exception {
		JobServer server = JobServer.get();
		ARTransaction[] debits = server.inServerSession(mgr -> {
			Customer customer = BillingJobData.customer(mgr, 7401);
			Currency euro = BillingJobData.currency(mgr, "E74");
			ARTransactionType invoice = arType(mgr, "INV74", 1);
			ARTransaction first = arTransaction(mgr, customer, euro, invoice, "D", 100.00);
			ARTransaction second = arTransaction(mgr, customer, euro, invoice, "D", 50.00);
			// The payment of 149.99 equals the 100.00 and 49.99 applied below, so 0.01 stays open
			// on the 50.00 debit.
			ARTransaction payment = arTransaction(mgr, customer, euro, arType(mgr, "PAY74", 5), "C", 149.99);
			apply(mgr, payment, first, 100.00);
			apply(mgr, payment, second, 49.99);
			return new ARTransaction[] { first, second };
		});
		// The debits are reloaded after the session, so their totals come from what is stored and
		// not from the objects built above.
		ARTransaction first = server.client().getBillingMgr(null).genericLoad(debits[0].getID(), ARTransaction.class);
		ARTransaction second = server.client().getBillingMgr(null).genericLoad(debits[1].getID(), ARTransaction.class);
		assertThat(first.getTotalAppliedAmount()).isCloseTo(100.00, offset(1e-9));
		assertThat(second.getTotalAppliedAmount()).isCloseTo(49.99, offset(1e-9));

		server.inServerSession(mgr -> {
			// The write-off type is a credit type; the setting refers to it by its code WO74.
			ARTransactionType writeOff = new ARTransactionType();
			writeOff.setCode("WO74");
			writeOff.setTypeNumber(6);
			writeOff.setDebitCredit("C");
			mgr.genericCreate(writeOff);
			SystemSetting setting = new SystemSetting();
			setting.setName("SMALLVALUEWRITEOFFTYPE");
			setting.setValue("WO74");
			setting.setPlant(server.plant);
			return mgr.genericCreate(setting);
		});
		// Runs after the setting is created, before process 178.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		server.runProcess(server.plant, 178);
		// 49.99 applied plus the 0.01 written off gives 50.00 on the second debit.
		assertThat(server.client().getBillingMgr(null).genericLoad(second.getID(), ARTransaction.class).getTotalAppliedAmount())
				.isCloseTo(50.00, offset(1e-9));
	}
}
