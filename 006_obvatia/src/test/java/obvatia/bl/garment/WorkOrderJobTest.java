/*
 * One transaction sets up work order statuses 05 to 40, a new-garment grade, customer 9701, a
 * wearer with two products and a reason, and returns the employment id and the reason id. The
 * generator builds a work order for that employment as the web service would. The order is read
 * back through the client and then cancelled through the garment service, which leaves it in
 * status 40.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.delivery.Status;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * A work order generated for what a wearer's inventory of two products lacks, as the web service asks it, read back with
 * its lines through the client, then cancelled through the garment service.
 */
class WorkOrderJobTest {

	@Test
	void workOrderIsGeneratedForTheInventoryAndCancelled() throws Exception {
		JobServer server = JobServer.get();
		long[] made = server.inServerTransaction(mgr -> {
			BillingJobData.statuses(mgr, "WO", "05", "10", "30", "40");
			// The reason is created last, inside the returned array, so its id lands in index 1
			// and the employment id in index 0.
			ReasonCode reason = new ReasonCode();
			reason.setCode("WOJR");
			reason.setDescription("New wearer");
			QualityGrade grade = new QualityGrade();
			grade.setCode("WOJN");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			Customer customer = CustomerJobTest.customer(mgr, server, 9701, 3);
			return new long[] { GarmentJobData.wearer(mgr, customer, "Ordering wearer", GarmentJobData.productSize(mgr, "WOJ1"),
					GarmentJobData.productSize(mgr, "WOJ2")).getWearerEmployments().get(0).getID(), mgr.genericCreate(reason) };
		});
		long id = server.inServerTransaction(mgr -> server.bean(WorkOrderGenerator.class)
				.generateWorkOrderFromWEBService(made[0], made[1], Date.valueOf("2026-03-02"), "WOJ-REF", "job", false, true, "JOBS").getID());
		WorkOrder order = server.client().getCustomerMgr(null).genericLoad(id, WorkOrder.class);
		assertThat(order.getReferenceNumber()).isEqualTo("WOJ-REF");
		// AssertJ reads quantityOrdered by property name; each of the two lines orders 3.
		assertThat(order.getAllWorkOrderLines()).extracting("quantityOrdered").containsExactly(3, 3);

		server.inServerTransaction(mgr -> {
			server.bean(GarmentService.class).updateWorkOrderStatusToCancel(id, false, false);
			return null;
		});
		// genericLoadInfo supplies only the status id, so the status is loaded through the client
		// to compare its code.
		Status cancelled = server.<WorkOrder>inServerTransaction(mgr -> mgr.genericLoadInfo(id, WorkOrder.class)).getStatus();
		assertThat(server.client().getCustomerMgr(null).genericLoad(cancelled.getID(), Status.class).getCode()).isEqualTo("40");
	}
}
