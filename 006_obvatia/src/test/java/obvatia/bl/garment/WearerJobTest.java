package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Two wearers of a customer, each employed at the customer's consumption point: made through the managers, the first
 * quit and reactivated through the garment service as the desktop client's wearer dialog does, read back by the client.
 */
class WearerJobTest {

	@Test
	void wearersAreEmployedQuitAndReactivated() throws Exception {
		JobServer server = JobServer.get();
		GarmentService garments = server.bean(GarmentService.class);
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9700, 3);
			DistributionPoint point = (DistributionPoint) server.bean(PDDistributionPoint.class).getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				Wearer wearer = new Wearer();
				wearer.setCustomer(customer);
				wearer.setWearerNumber(garments.getDefaultNewWearerNumber(customer.getID(), true));
				wearer.setFullName("Wearer " + i);
				wearer.setSearchName("Wearer " + i);
				wearer.setSex('M');
				wearer.setDateActive(Date.valueOf("2024-01-01"));
				wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
				WearerEmployment employment = new WearerEmployment();
				employment.setWearer(wearer);
				employment.setSequenceNumber((short) 1);
				employment.setDistributionPoint(point);
				employment.setWearerInventories(new ArrayList<>());
				employment.setDbFlag('I');
				wearer.setWearerEmployments(new ArrayList<>(List.of(employment)));
				made[i] = mgr.genericCreate(wearer);
			}
			return made;
		});
		Wearer quitter = server.inServerTransaction(mgr -> {
			Wearer wearer = mgr.genericLoad(ids[0], Wearer.class);
			wearer.setDateInactive(Date.valueOf("2024-06-30"));
			wearer.setChangeDateInactive(true);
			garments.updateWearer(wearer, true, -1, false);
			return wearer;
		});
		Wearer quit = server.client().getCustomerMgr(null).genericLoad(ids[0], Wearer.class);
		assertThat(quit.getDateInactive()).isEqualTo(Date.valueOf("2024-06-30"));
		assertThat(server.client().getCustomerMgr(null).genericLoad(ids[1], Wearer.class).getWearerNumber()).isEqualTo(quit.getWearerNumber() + 1);

		server.inServerTransaction(mgr -> {
			Wearer wearer = mgr.genericLoad(quitter.getID(), Wearer.class);
			wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
			wearer.setChangeDateInactive(true);
			garments.updateWearer(wearer, false, -1, false);
			return null;
		});
		assertThat(server.client().getCustomerMgr(null).genericLoad(ids[0], Wearer.class).getDateInactive()).isEqualTo(ABSDateUtils.getABSMaxDate());
	}
}
