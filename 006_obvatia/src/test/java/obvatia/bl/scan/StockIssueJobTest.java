/*
 * Tests issuing stock deliveries against a work order line. It creates two pool items, makes sure
 * work order statuses WO 10, WO 15 and WO 20 exist, and creates a work order in status WO 10 with
 * one line ordering two items of the test product. It then issues each item to that line through
 * the scan manager's reflective RMI call. After each issue it reloads the order and records the
 * line's filled quantity and completion date.
 */
package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerCache;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A stock delivery issue over RMI as the desktop's issue dialog makes it: two items issued one by
 * one on a work order line of two fill it, and the line is completed with the second.
 */
class StockIssueJobTest {

	@Test
	void issuedItemsFillTheLineUntilItIsComplete() throws Throwable {
		ScanData data = new ScanData("SIJ", 2);
		// Adds work order statuses beyond the WO 30 and WO 40 that ScanData makes.
		CustomerJobTest.statuses(data.server, "WO 10", "WO 15", "WO 20");
		WorkOrder order = data.server.inServerTransaction(mgr -> {
			FinishingMethod finishing = new FinishingMethod();
			finishing.setCode("SIJF");
			mgr.genericCreate(finishing);
			QualityGrade grade = new QualityGrade();
			grade.setCode("SIJN");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			WorkOrderLine line = new WorkOrderLine();
			line.setProduct(data.product);
			line.setSizeDefinition(data.size);
			line.setFinishingMethod(finishing);
			line.setRequestedGrade(grade);
			line.setReasonCode(data.issued);
			line.setQuantityOrdered(2);
			WorkOrder made = new WorkOrder();
			made.setStatus(new Status(data.server.bean(AppServerCache.class).getStatusID("WO", "10", null)));
			made.setBusinessUnit(data.server.businessUnit);
			made.setReasonCode(data.issued);
			made.setAllWorkOrderLines(new ArrayList<>(List.of(line)));
			mgr.genericCreate(made);
			return made;
		});
		// The line ID is read after the create, from the order the transaction returned.
		long lineID = order.getAllWorkOrderLines().get(0).getID();

		List<String> filled = new ArrayList<>();
		for (UniqueItem item : data.items) {
			// Issues one item by its primary ID to the line, order and reason code. The boxed
			// arguments match long and int parameters through autoboxing, and nulls match any
			// reference parameter.
			data.scanMgr("issueStockDelivery", lineID, order.getID(), data.issued.getID(), -1L, item.getPrimaryID(), 1, false, null, null, false, -1L, -1L, null, 0,
					null);
			// Reloaded after each issue, so each entry shows the state left by that issue alone.
			WorkOrderLine line = data.server.client().getCustomerMgr(null).genericLoad(order.getID(), WorkOrder.class).getAllWorkOrderLines().get(0);
			filled.add(line.getQuantityFilled() + " " + line.getCompletionDate());
		}
		// The completion date stays null after the first issue and is set to today once the filled
		// quantity reaches the ordered 2.
		assertThat(filled).containsExactly("1 null", "2 " + Date.valueOf(LocalDate.now()));
	}
}
