/*
 * Two tests against the job server. The first creates customer 9700 with two wearers, the first
 * having two product inventories, then quits and reactivates the first wearer through
 * updateWearer. Each step is checked through the client and through the wearer's inventories,
 * which end on the quit date and return to the maximum date. The second stores a wearer function
 * with one subtype for a garment-dispenser customer and checks that the subtype is read back.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Two wearers of a customer, each employed at the customer's consumption point, the first with an inventory of two
 * products: made through the managers, the first quit and reactivated through the garment service as the desktop
 * client's wearer dialog does, its inventory ending and coming back with it; read back by the client.
 */
class WearerJobTest {

	@Test
	void wearersAreEmployedQuitAndReactivated() throws Exception {
		JobServer server = JobServer.get();
		GarmentService garments = server.bean(GarmentService.class);
		PDWearerInventory inventories = server.bean(PDWearerInventory.class);
		Wearer[] wearers = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9700, 3);
			return new Wearer[] { GarmentJobData.wearer(mgr, customer, "Wearer one", GarmentJobData.productSize(mgr, "WJP1"),
					GarmentJobData.productSize(mgr, "WJP2")), GarmentJobData.wearer(mgr, customer, "Wearer two") };
		});
		// The first wearer's employment id is the key its inventories are read by after each
		// update.
		long employment = wearers[0].getWearerEmployments().get(0).getID();
		server.inServerTransaction(mgr -> {
			Wearer wearer = mgr.genericLoad(wearers[0].getID(), Wearer.class);
			wearer.setDateInactive(Date.valueOf("2024-06-30"));
			wearer.setChangeDateInactive(true);
			garments.updateWearer(wearer, true, -1, false);
			return null;
		});
		Wearer quit = server.client().getCustomerMgr(null).genericLoad(wearers[0].getID(), Wearer.class);
		assertThat(quit.getDateInactive()).isEqualTo(Date.valueOf("2024-06-30"));
		// The wearers are made in order, so the second wearer's number is one higher than the
		// first's.
		assertThat(server.client().getCustomerMgr(null).genericLoad(wearers[1].getID(), Wearer.class).getWearerNumber()).isEqualTo(quit.getWearerNumber() + 1);
		// Both inventories take the wearer's quit date 2024-06-30 as their inactive date.
		assertThat(server.<List<WearerInventory>>inServerTransaction(mgr -> inventories.getInfoWearerInventory(employment))).hasSize(2)
				.allSatisfy(wi -> assertThat(wi.getDateInActive()).isEqualTo(Date.valueOf("2024-06-30")));

		server.inServerTransaction(mgr -> {
			Wearer wearer = mgr.genericLoad(wearers[0].getID(), Wearer.class);
			wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
			wearer.setChangeDateInactive(true);
			garments.updateWearer(wearer, false, -1, false);
			return null;
		});
		assertThat(server.client().getCustomerMgr(null).genericLoad(wearers[0].getID(), Wearer.class).getDateInactive()).isEqualTo(ABSDateUtils.getABSMaxDate());
		assertThat(server.<List<WearerInventory>>inServerTransaction(mgr -> inventories.getInfoWearerInventory(employment)))
				.allSatisfy(wi -> assertThat(wi.getDateInActive()).isEqualTo(ABSDateUtils.getABSMaxDate()));
	}

	@Test
	void aGarmentDispenserCustomersFunctionWithoutInventoriesKeepsItsSubtypes() throws Exception {
		JobServer server = JobServer.get();
		// The customer is loaded in a session, and the dispenser flag is set only on the returned
		// object that the function carries into genericCreate.
		Customer customer = server.inServerSession(mgr -> CustomerJobTest.customer(mgr, server, 9701, 3));
		customer.setUsesGarmentDispenser(true);
		WearerFunction function = new WearerFunction();
		function.setCustomer(customer);
		function.setCode("WJF1");
		function.setDescription("WJF1");
		WearerFunctionSubtype subtype = new WearerFunctionSubtype();
		subtype.setCode("WJS1");
		// The subtype is flagged 'I' and added to the function's list, so it is saved together
		// with the function.
		subtype.setDbFlag('I');
		function.setWearerFunctionSubtypes(new ArrayList<>(List.of(subtype)));
		long id = server.inServerTransaction(mgr -> mgr.genericCreate(function));
		assertThat(server.client().getCustomerMgr(null).genericLoad(id, WearerFunction.class).getWearerFunctionSubtypes())
				.extracting(WearerFunctionSubtype::getCode).containsExactly("WJS1");
	}
}
