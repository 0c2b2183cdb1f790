package obvatia.bl.container;

import static obvatia.bl.customer.CustomerJobTest.rest;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDistributionPoint;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Two containers of a customer, one sent out to its consumption point and one in the laundry, looked up by
 * their ID code for soil weighing over REST /client/soilWeighing: the container service tells whether a
 * sent out container is still linked to a delivery note and whether its customer weighs soil.
 */
class ContainerJobTest {

	@Test
	void containersAreFoundByIDCodeForSoilWeighing() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		CustomerJobTest.statuses(server, "PN 10", "PN 20", "PN 25", "PN 30");
		AppServerCache cache = server.bean(AppServerCache.class);
		// the containers' stays (outscan, laundry, expedition, production and buffer zones), as the plant's stays hold them
		int[] numbers = { 20, 10, 70, 51, 53, 55 };
		long[] stays = new long[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			final int nr = numbers[i];
			// A stay missing from the cache throws, and is then created with type 2.
			try {
				stays[i] = cache.getStayID(2, nr, Locale.getDefault());
			} catch (Exception missing) {
				Stay stay = new Stay();
				stay.setStayType((short) 2);
				stay.setStayNr(nr);
				stay.setCode("2-" + nr);
				stays[i] = server.inServerSession(mgr -> mgr.genericCreate(stay));
			}
		}
		// Rebuilds the stays list so stays created just above are known.
		server.bean(ApplicationAccessMgr.class).createOrUpdateStaysList();
		server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9900, 1);
			List<DistributionPoint> points = server.bean(PDDistributionPoint.class).getAllActiveDistrPointsForCust(customer.getID(), -1);
			ContainerType type = new ContainerType();
			type.setCode("T9900");
			type.setActive(true);
			mgr.genericCreate(type);
			for (int i = 0; i < 2; i++) {
				Container container = new Container();
				container.setPrimaryID("C990" + i);
				container.setContainerType(type);
				container.setBusinessUnit(server.businessUnit);
				// The first container goes to stay 20 and the second to stay 10; the laundry
				// lookup below expects 10.
				container.setStay(new Stay(stays[i]));
				// Only the first container is sent out to a distribution point; the second has
				// none, so its customer reads null.
				container.setDistributionPoint(i == 0 ? points.get(0) : null);
				mgr.genericCreate(container);
			}
			return null;
		});
		// C9900 is the primary ID of the first container ("C990" + 0).
		JsonNode sent = rest(server, "GET", "/client/soilWeighing/idCode:C9900", null);
		assertThat(sent.get("linkedPackingNote").asBoolean()).isFalse();
		assertThat(sent.get("linkedCustomerValidForSoilWeighing").asBoolean()).isFalse();
		assertThat(sent.get("container").get("customer").get("number").asLong()).isEqualTo(9900);
		JsonNode inLaundry = rest(server, "GET", "/client/soilWeighing/idCode:C9901", null);
		assertThat(inLaundry.get("container").get("stay").get("stayNr").asInt()).isEqualTo(10);
		assertThat(inLaundry.get("container").get("customer").isNull()).isTrue();
	}
}
