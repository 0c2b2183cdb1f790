/*
 * Sets up statuses, the default service days, a customer, stock room, grade, reason, a purchase
 * order header and line, and a work order with two lines. It then swaps in a license with advanced
 * purchasing, approves the order and writes the purchasing rows by SQL in one transaction. The
 * confirmed date is stored through a remote invocation, and the previous license is put back in a
 * finally block. The checks reload the work order through the client.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductMgr;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.license.LicInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * A purchase order line confirmed with advanced purchasing, stored over RMI as the purchase order
 * dialog stores it: the two open lines of a customer's work order, approved to be delivered directly
 * (which puts them on back orders), whose back orders the line executes expect the garments on the
 * confirmed date, and the work order is expected complete the plant's default service days later.
 */
class PurchaseOrderConfirmationJobTest {

	@Test
	void confirmedLineGivesTheBackOrderedWorkOrderItsDates() throws Throwable {
		JobServer server = JobServer.get();
		SystemSettingsAndModulesMgr settings = server.bean(SystemSettingsAndModulesMgr.class);
		server.inServerSession(mgr -> {
			// Statuses of type WO for codes 05, 10, 30 and 40 go through BillingJobData.statuses
			// before the order is created with code 05.
			BillingJobData.statuses(mgr, "WO", "05", "10", "30", "40");
			// The setting is created with 2 only when the plant has none; an existing value is
			// kept, and the final check reads whichever value is in force.
			if (settings.getSettingValue(server.plant, "DEFAULTSERVICEDAYS") == null) {
				SystemSetting serviceDays = new SystemSetting();
				serviceDays.setName("DEFAULTSERVICEDAYS");
				serviceDays.setValue("2");
				serviceDays.setPlant(server.plant);
				mgr.genericCreate(serviceDays);
			}
			return null;
		});
		// Running TaskSystemSetting for the job plant loads a setting just created before anything
		// reads it.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		// This list is filled inside the transaction and read afterwards, so
		// executedByPurchaseOrder can look up each line's back order by the line's ID.
		ArrayList<WorkOrderLine> lines = new ArrayList<>();
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9731, 2);
			StockRoom room = new StockRoom();
			room.setCode("POCR");
			room.setName("Purchase order confirmation");
			room.setManagedByBU(server.businessUnit);
			mgr.genericCreate(room);
			QualityGrade grade = new QualityGrade();
			grade.setCode("POCN");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			ReasonCode reason = new ReasonCode();
			reason.setCode("POCR");
			mgr.genericCreate(reason);
			WorkOrder order = new WorkOrder();
			order.setCustomer(customer);
			order.setStatus(new Status(server.bean(AppServerCache.class).getStatusID("WO", "05", null)));
			order.setBusinessUnit(server.businessUnit);
			order.setProcessingStockRoom(room);
			order.setReasonCode(reason);
			PurchaseOrderHeader header = new PurchaseOrderHeader();
			header.setBusinessUnit(server.businessUnit);
			header.setPurchaseOrderNumber(9731);
			mgr.genericCreate(header);
			PurchaseOrderLine purchased = null;
			// Two lines of quantity 2 each are made. Only the first pass makes a purchase order
			// line, for the first product's size, ordering 4, the sum of both lines.
			for (int i = 0; i < 2; i++) {
				long[] productSize = GarmentJobData.productSize(mgr, "POC" + i);
				WorkOrderLine line = new WorkOrderLine();
				line.setProduct(new Product(productSize[0]));
				line.setSizeDefinition(new SizeDefinition(productSize[1]));
				line.setFinishingMethod(new FinishingMethod(productSize[2]));
				line.setRequestedGrade(grade);
				line.setReasonCode(reason);
				line.setQuantityOrdered(2);
				lines.add(line);
				if (purchased == null) {
					purchased = new PurchaseOrderLine();
					purchased.setPurchaseOrderHeader(header);
					purchased.setProduct(line.getProduct());
					purchased.setSizeDefinition(line.getSizeDefinition());
					purchased.setQualityGrade(grade);
					purchased.setQuantityOrdered(4);
					// The line starts confirmed on the maximum date, and the real date is set only
					// after approval.
					purchased.setConfirmedDate(ABSDateUtils.getABSMaxDate());
					mgr.genericCreate(purchased);
				}
			}
			order.setAllWorkOrderLines(lines);
			mgr.genericCreate(order);
			// ids holds the work order, purchase order line and stock room IDs, read below as
			// ids[0], ids[1] and ids[2].
			return new long[] { order.getID(), purchased.getID(), room.getID() };
		});
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		// The current license is kept so that the finally block can put it back.
		LicInfo licensed = serverMgr.getLatestLicInfo();
		// The replacement license lists only the job plant, with ADVANCEDPURCHASING set to Y, and
		// is added under the latest license key.
		PlantInfo withModule = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.ADVANCEDPURCHASING.name(), "Y", List.of())));
		withModule.setID(server.plant.getID());
		LicInfo advanced = new LicInfo();
		advanced.getPlants().add(withModule);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), advanced);
		Date confirmed = Date.valueOf("2030-07-01");
		try {
			// approved to be delivered directly, each line is put on a back order (BACKORDERWOL) at the processing stock room
			assertThat(server.<Integer>inServerTransaction(mgr -> {
				// Approval and the SQL rows share one transaction, and the rows come after
				// approval because they look up each line's back order by line ID; exactly one
				// order must be approved.
				int approved = server.bean(ApproveWorkOrders.class).approveWorkOrders(new ProxyCallbackProgressListener(), List.of(new WorkOrder(ids[0])), 1, 0, 0, null,
						false, 0, false, true);
				executedByPurchaseOrder(ids[2], ids[1], lines);
				return approved;
			})).isEqualTo(1);
			PurchaseOrderLine line = server.client().getCustomerMgr(null).genericLoad(ids[1], PurchaseOrderLine.class);
			line.setConfirmedDate(confirmed);
			// stored as the purchase order dialog stores it, by the product manager's generic update
			ProxyAppServer client = server.client();
			// The first public method of ProductMgr named genericUpdate is taken by reflection and
			// sent with the line through the client's invoke, under its local session UUID.
			Method update = Arrays.stream(ProductMgr.class.getMethods()).filter(m -> m.getName().equals("genericUpdate")).findFirst().orElseThrow();
			client.invoke(new RemoteInvocation(ProductMgr.class, update, new Object[] { line }, client.getLocalSessionUUID(), null)).recreate();
		} finally {
			// The license is put back even when the approval or the update fails, so the advanced
			// purchasing license never outlasts this test.
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		WorkOrder order = server.client().getCustomerMgr(null).genericLoad(ids[0], WorkOrder.class);
		// Both lines must carry the confirmed date as their expected date.
		assertThat(order.getAllWorkOrderLines()).extracting(WorkOrderLine::getExpectedDate).containsExactly(confirmed, confirmed);
		// The complete date is the confirmed date plus the plant's service days; with the value 2
		// set above, that is 2030-07-03.
		assertThat(order.getExpectedCompleteDate()).isEqualTo(ABSDateUtils.getDatePlusDays(confirmed, settings.getIntSettingValue(server.plant, "DEFAULTSERVICEDAYS")));
	}

	/**
	 * The purchase order line's detail executing the back orders of the lines, and the processing stock room
	 * serving the business unit: rows the database's purchasing makes, which nothing of the application server writes.
	 */
	private static void executedByPurchaseOrder(long roomID, long purchaseOrderLineID, List<WorkOrderLine> lines) throws Exception {
		// Each statement uses the connection of the current transaction, so this method must run
		// inside one, as it does inside the approval transaction.
		insert("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (?, ?, 1)", roomID, JobServer.get().businessUnit.getID());
		// The detail row takes the next value of its sequence and orders 4.
		insert("insert into PURCHASEORDERLINEDETAIL (PURCHASEORDERLINEDETAIL_ID, PURCHASEORDERLINE_ID, QUANTITYORDERED) values (SEQ_PURCHASEORDERLINEDETAIL.nextval, ?, 4)",
				purchaseOrderLineID);
		for (WorkOrderLine line : lines) {
			// For each line, an execution row of 2 for the line's back order is inserted and then
			// linked to the detail row. currval returns the values just drawn on this connection,
			// so each link pairs its own execution row with the single detail row, and this
			// statement order must be kept.
			insert("insert into BACKORDEREXECUTIONWOL (BACKORDEREXECUTIONWOL_ID, BACKORDERWOL_ID, QUANTITYORDERED) values (SEQ_BACKORDEREXECUTIONWOL.nextval, ?, 2)",
					JobServer.get().bean(PDBackOrderWOL.class).getBackOrderWOL(line.getID()).getID());
			insert("insert into BACKORDERPURCHASEORDERWOL (BACKORDEREXECUTIONWOL_ID, PURCHASEORDERLINEDETAIL_ID)"
					+ " values (SEQ_BACKORDEREXECUTIONWOL.currval, SEQ_PURCHASEORDERLINEDETAIL.currval)");
		}
	}

	/**
	 * Binds the values as longs to the placeholders in order, starting at index 1, runs the
	 * statement once and closes it. A count that doesn't match the placeholders makes the JDBC
	 * calls fail.
	 */
	private static void insert(String sql, long... values) throws Exception {
		try (PreparedStatement statement = Transaction.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setLong(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}
}
