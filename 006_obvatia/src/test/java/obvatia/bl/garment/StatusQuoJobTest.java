package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.product.Activity;
import obvatia.dal.garment.PDStatusQuoHeader;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The status quo of items in circulation (plant process 1, as the process runner runs it in a session of the plant) for
 * two customers processed and invoiced by the plant's business unit: one status quo of the business unit for the day.
 */
class StatusQuoJobTest {

	@Test
	void statusQuoIsTakenForTheBusinessUnitOfTheCustomers() throws Exception {
		JobServer server = JobServer.get();
		// The data is committed so the process, run in a session of its own, sees both customers.
		BillingJobData.committed(mgr -> {
			Activity activity = new Activity();
			activity.setCode("SQJA");
			mgr.genericCreate(activity);
			// Customers 9704 and 9705 are both processed and invoiced by the server's business
			// unit.
			for (int i = 0; i < 2; i++) {
				Customer customer = CustomerJobTest.customer(mgr, server, 9704 + i, 3);
				CustomerActivities activities = new CustomerActivities();
				activities.setCustomer(customer);
				activities.setActivity(activity);
				activities.setProcessBusinessUnit(server.businessUnit);
				activities.setInvoiceBusinessUnit(server.businessUnit);
				mgr.genericCreate(activities);
			}
			return null;
		});
		server.runProcess(server.plant, 1);
		// The check is for today's date, the day the process ran above. The business unit's ID is
		// given in both of its places.
		assertThat(BillingJobData.<Long>committed(mgr -> server.bean(PDStatusQuoHeader.class).existsStatusQuoForDate(server.plant,
				Date.valueOf(LocalDate.now()), 0, 1, server.businessUnit.getID(), server.businessUnit.getID(), -1, -2))).isPositive();
	}
}
