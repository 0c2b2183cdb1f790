/*
 * Reads customer product lists over /gateway/productListsPerCustomer for customers made through
 * the managers on the shared JobServer, and checks through the client customer manager that a
 * market segment stored on one customer loads back while the other customer has none. A POST
 * without a product code is refused, and cursor paging with limit=1 returns each line together
 * with its delivery days. Gateway calls go through WearersJobTest.call and assertions read the
 * JSON answers.
 */
package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ICustomerMgr;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The product lists of two customers read over REST /gateway/productListsPerCustomer, the second one
 * stored with a market segment and loaded with it, the first one loaded with none; a line without
 * product refused.
 */
class ProductListsPerCustomerJobTest {

	@Test
	void productListsAreRead() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		// Slots 0 and 1 receive the IDs of customers 9680 and 9681, slot 2 the new market
		// segment's ID.
		long[] ids = server.inServerSession(mgr -> {
			// One template line for product P9680 is attached to both customers through lineOf.
			ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P9680");
			long[] made = new long[3];
			for (int i = 0; i < 2; i++) {
				made[i] = ProductListPerCustomerJobTest.lineOf(mgr, template, CustomerJobTest.customer(mgr, server, 9680 + i, 1)).getCustomerID();
			}
			MarketSegment segment = new MarketSegment();
			segment.setCode("M9680");
			segment.addDescription(new DescriptionObject('I', server.plant.getLanguage(), "Segment 9680"));
			made[2] = mgr.genericCreate(segment);
			// The second customer is loaded by ID, given the segment and updated, so the segment
			// is stored with it.
			Customer second = mgr.genericLoad(made[1], Customer.class);
			second.setMarketSegment(segment);
			mgr.genericUpdate(second);
			return made;
		});
		ICustomerMgr customers = server.client().getCustomerMgr(null);
		// A customer without a segment loads a segment object whose ID is -1, not null.
		assertThat(customers.genericLoad(ids[0], Customer.class).getMarketSegment().getID()).isEqualTo(-1);
		// The segment ID read from the customer is used to load the segment itself, whose ID, code
		// and description must match what was created.
		MarketSegment segment = customers.genericLoad(customers.genericLoad(ids[1], Customer.class).getMarketSegment().getID(), MarketSegment.class);
		assertThat(segment.getID()).isEqualTo(ids[2]);
		assertThat(segment.getCode()).isEqualTo("M9680");
		assertThat(segment.getDescription(server.plant.getLanguage()).getDescription()).isEqualTo("Segment 9680");
		for (int customer = 9680; customer <= 9681; customer++) {
			assertThat(call(server, "GET", "/gateway/productListsPerCustomer?customerNumber=" + customer, null).body().findValuesAsText("productCode"))
					.containsExactly("P9680");
		}
		// The body has size, finishing method and billing method but no productCode; it is refused
		// with 400 and PRD114.
		WearersJobTest.Reply refused = call(server, "POST", "/gateway/productListsPerCustomer",
				"{\"customerNumber\":9680,\"sizeDefinitionCode\":\"SP9680\",\"finishingMethodCode\":\"FP9680\",\"billingMethod\":1}");
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("PRD114");
	}

	@Test
	void aLineOfSeveralDeliveryDaysIsPagedWhole() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		// Customer 9682 gets P9682 with delivery days 1 and 2 and P9683 with day 1 only, each line
		// created with its days already attached.
		server.inServerSession(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9682, 1);
			for (String code : List.of("P9682", "P9683")) {
				ProductListPerCustomer line = ProductListPerCustomerJobTest.line(mgr, code);
				line.setCustomerID(customer.getID());
				line.setDeliveryDays(new ArrayList<>());
				for (int day = 1; day <= (code.equals("P9682") ? 2 : 1); day++) {
					DeliveryDay delivery = new DeliveryDay(day);
					delivery.setDeliveryType('D');
					line.getDeliveryDays().add(delivery);
				}
				mgr.genericCreate(line);
			}
			return null;
		});
		// one line a page: each line with all its delivery days, none skipped
		List<String> paged = new ArrayList<>();
		// limit=1 lets each page carry at most one entry.
		String page = "/gateway/productListsPerCustomer?customerNumber=9682&limit=1";
		// Follows the pages by sending back lastCursor and lastTimestamp until lastCursor is 0.
		for (JsonNode body = call(server, "GET", page, null).body();; body = call(server, "GET", page + "&cursor=" + body.get("lastCursor").asLong()
				+ "&sinceTimestamp=" + body.get("lastTimestamp").asText(), null).body()) {
			// findValue takes an entry's first dayNumber, so the pair P9682 2 can only appear if
			// that day comes back in an entry of its own.
			body.get("resourceList").forEach(line -> paged.add(line.get("productCode").asText() + " " + line.findValue("dayNumber").asText()));
			if (body.get("lastCursor").asLong() == 0) {
				break;
			}
		}
		// Three pairs, none missing or repeated, whatever the page split.
		assertThat(paged).containsExactlyInAnyOrder("P9682 1", "P9682 2", "P9683 1");
	}
}
