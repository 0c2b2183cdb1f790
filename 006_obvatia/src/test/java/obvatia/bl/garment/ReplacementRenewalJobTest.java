/*
 * Builds a full setup for a product size change in one committed server transaction: statuses, a
 * work order sequence, automatic flags, a default work order priority, a reason code, a customer
 * with an activity, two products with a current and a large size on the customer's product list, a
 * wearer and an open work order for it. It then builds the request from codes alone and sends it
 * twice through the wearer web service in the plant's session, under a license that is swapped in
 * and always restored afterwards. The assertions check that the two answers match, that the log
 * returns OK, and that the inventories read back through the client carry the new sizes.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.license.LicInfo;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Replacement and renewal as the wearer web service (InterfaceBOSWebSrvWearer, product size change) runs it, in a plant
 * whose replacements go to the wearer's open work order (a new one needs the route stop lookup, whose given outer-join
 * SQL H2 does not parse): two inventory lines of a wearer get their larger size, read back through the client, and the
 * request is logged as done. The wearer has no garments in circulation yet, so none is ordered.
 */
class ReplacementRenewalJobTest {

	@Test
	void sizeChangeGivesTheWearerTwoInventoriesOfTheLargerSize() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		// The setting passed here is what routes replacements to the open work order created at
		// the end of the transaction below.
		BusinessUnit unit = GarmentJobData.plant("RRJ", "REPLACEMENTWORKORDER", "3");
		// A lambda may only capture effectively final locals, so the work order id is written into
		// this one-element array rather than into a local variable.
		long[] workOrder = new long[1];
		// Collects the ids of the two large size definitions, which are filled in inside the
		// transaction; the final assertion filters the wearer's inventories by these ids.
		List<Long> largeSizes = new ArrayList<>();
		Wearer wearer = server.inServerTransaction(mgr -> {
			// Sets up the work order status codes the flow reads by code, including WO 10, which
			// the open order below takes, and status 20 of type UI.
			BillingJobData.statuses(mgr, "WO", "3", "05", "10", "30", "40");
			BillingJobData.statuses(mgr, "UI", "20");
			// Work order numbers come from this sequence of the server's business unit, ranging
			// from 1 to 99999999.
			server.bean(PDBusinessUnit.class).createSequence("SEQ_WORKORDER", server.businessUnit.getCode(), 1, 99999999);
			// Each of the types 4, 7 and 20 gets its own flag, coded RRJF plus the type (for
			// example RRJF7), and is bound to it through the scan manager.
			for (int type : new int[] { 4, 7, 20 }) {
				Flag flag = new Flag();
				flag.setCode("RRJF" + type);
				mgr.genericCreate(flag);
				AutomaticFlag automatic = new AutomaticFlag(type);
				automatic.setFlag(flag);
				server.bean(ScanMgr.class).updateAutomaticFlag(automatic);
			}
			if (server.bean(PDOrderPriority.class).getDefaultPriority(OrderPriority.OrderType.WORKORDER, false) == null) {
				OrderPriority priority = new OrderPriority();
				priority.setCode("RRJP");
				priority.setOrderType(OrderPriority.OrderType.WORKORDER);
				priority.setDefaultPriority(true);
				priority.setActive(true);
				mgr.genericCreate(priority);
			}
			ReasonCode reason = new ReasonCode();
			reason.setCode("RRJR");
			mgr.genericCreate(reason);
			// Customer number 9721 returns as the string "9721" in the web service call.
			Customer customer = CustomerJobTest.customer(mgr, server, 9721, 3);
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(customer);
			Activity activity = new Activity();
			activity.setCode("RRJA");
			mgr.genericCreate(activity);
			activities.setActivity(activity);
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			mgr.genericCreate(activities);
			// For each product this keeps the array from productSize: index 0 is the product id,
			// index 1 the size id and index 2 the finishing method id, as the loads and
			// constructors below use them.
			List<long[]> products = new ArrayList<>();
			for (String code : List.of("RRJ1", "RRJ2")) {
				long[] made = GarmentJobData.productSize(mgr, code);
				SizeDefinition large = new SizeDefinition();
				// The large size code is the product code plus L, for example RRJ1L, which is the
				// new size the request asks for.
				large.setCode(code + "L");
				largeSizes.add(mgr.genericCreate(large));
				Product product = mgr.genericLoad(made[0], Product.class);
				product.setAllProductSizes(new ArrayList<>());
				for (long size : new long[] { made[1], large.getID() }) {
					ProductSize productSize = new ProductSize(size);
					productSize.setActive(true);
					productSize.setDbFlag('I');
					product.getAllProductSizes().add(productSize);
					// Both sizes go on the customer's product list, active from 2024-01-01 to
					// 2099-12-31, so the request date of 2026-01-05 falls within both entries.
					ProductListPerCustomer line = new ProductListPerCustomer();
					line.setProduct(product);
					line.setSizeDefinition(new SizeDefinition(size));
					line.setFinishingMethod(new FinishingMethod(made[2]));
					line.setDateActive(Date.valueOf("2024-01-01"));
					line.setDateInactive(Date.valueOf("2099-12-31"));
					line.setBillingMethod(1);
					line.setCustomerID(customer.getID());
					mgr.genericCreate(line);
				}
				ProductFinishingMethod finishing = new ProductFinishingMethod(made[2]);
				finishing.setDbFlag('I');
				product.setAllProductFinishingMethods(new ArrayList<>(List.of(finishing)));
				mgr.genericUpdate(product);
				products.add(made);
			}
			// The first employment of this wearer is the one the open work order and the size
			// change refer to.
			Wearer made = GarmentJobData.wearer(mgr, customer, "Replaced wearer", products.get(0), products.get(1));
			WorkOrder open = new WorkOrder();
			open.setBusinessUnit(server.businessUnit);
			open.setCustomer(customer);
			open.setWearerEmployment(made.getWearerEmployments().get(0));
			open.setStatus(new Status(server.bean(AppServerCache.class).getStatusID("WO", "10", Locale.getDefault())));
			open.setReasonCode(reason);
			open.setOrderPriority(server.bean(PDOrderPriority.class).getDefaultPriority(OrderPriority.OrderType.WORKORDER, false));
			// The open order is dated 2026-01-05, the request's active date, and has deliver-from
			// set to 2, as the order in the request does.
			open.setActivateReplacementFlag(2);
			open.setDeliverFrom(2);
			open.setEntryDate(Date.valueOf("2026-01-05"));
			open.setAllWorkOrderLines(new ArrayList<>());
			workOrder[0] = mgr.genericCreate(open);
			return made;
		});

		// The request carries no ids: the wearer object and sequence number 1 select the
		// employment, and the codes set below select the reason, products and sizes.
		WearerEmployment request = new WearerEmployment();
		request.setWearer(wearer);
		request.setSequenceNumber((short) 1);
		WorkOrder order = new WorkOrder();
		order.setReasonCode(new ReasonCode());
		order.getReasonCode().setCode("RRJR");
		order.setDeliverFrom(2);
		request.setWorkOrderList(new ArrayList<>(List.of(order)));
		request.setWearerInventories(new ArrayList<>());
		// For RRJ1 the change reads current size RRJ1M and new size RRJ1L; the new product is left
		// empty.
		for (String code : List.of("RRJ1", "RRJ2")) {
			WearerInventory change = new WearerInventory();
			change.setProduct(new Product());
			change.getProduct().setCode(code);
			change.setSizeDefinition(new SizeDefinition());
			change.getSizeDefinition().setCode(code + "M");
			change.setNewProduct(new Product());
			change.setNewSizeDefinition(new SizeDefinition());
			change.getNewSizeDefinition().setCode(code + "L");
			change.setMaxInventory(-999);
			change.setChangesPerWeek(-999);
			change.setDateActive(Date.valueOf("2026-01-05"));
			change.setAllModifications(new ArrayList<>());
			request.getWearerInventories().add(change);
		}
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		// The current license is kept so the finally block can put it back whether or not the
		// calls throw.
		LicInfo licensed = serverMgr.getLatestLicInfo();
		LicInfo webService = new LicInfo();
		// The web service module WS_WEARERINVENTORY is licensed both for the server's own plant
		// and for the RRJ plant the calls run in.
		for (Plant plant : List.of(server.plant, unit.getPlant())) {
			PlantInfo info = new PlantInfo(plant.getCode(), plant.getName(), List.of(new Module(ABSModules.WS_WEARERINVENTORY.name(), "Y", List.of())));
			info.setID(plant.getID());
			webService.getPlants().add(info);
		}
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), webService);
		List<String> responses = new ArrayList<>();
		try {
			for (int issue = 0; issue < 2; issue++) { // the second issue of the message is answered from the log
				responses.add(GarmentJobData.inPlant(unit, mgr -> server.bean(InterfaceBOSWebSrvWearer.class)
						.processProductSizeChange(request, "", "RRJ-1", "ProductSizeChange", "RRJT", "9721", "JOBS")));
			}
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
		String response = responses.get(0);
		// The second answer has to match the first exactly, because it comes from the log.
		assertThat(responses.get(1)).isEqualTo(response);
		assertThat(server.inServerTransaction(mgr -> server.bean(PDWebServiceLog.class).getWebSrvLog("RRJ-1", "RRJT")).getReturnCode())
				.isEqualTo("OK");
		// This is read through the client, a separate path from the server transactions that wrote
		// the data.
		WearerEmployment replaced = server.client().getCustomerMgr(null).genericLoad(wearer.getWearerEmployments().get(0).getID(), WearerEmployment.class);
		// Four inventories: the wearer's two original ones plus one for each large size, and the
		// two large ones hold a maximum of 3 each.
		assertThat(replaced.getWearerInventories()).hasSize(4).filteredOn(wi -> largeSizes.contains(wi.getSizeDefinition().getID()))
				.extracting(WearerInventory::getMaxInventory).containsExactly(3, 3);
		assertThat(response).contains("<SizeDefinitionCode>RRJ1L</SizeDefinitionCode>", "<SizeDefinitionCode>RRJ2L</SizeDefinitionCode>");
	}
}
