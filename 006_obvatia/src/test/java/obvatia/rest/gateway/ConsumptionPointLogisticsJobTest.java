/*
 * Both tests run over REST against the shared job server, with customers numbered 9690 upwards.
 * The first adds and patches a product-list line of a consumption point for two customers and
 * reads both back through the REST service to show that only one changed. The second gives each
 * customer a weekly delivery scheme and a standard delivery, adds and patches amounts per day, and
 * checks that the instructions of a day can't exceed its amount.
 */
package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.service.ConsumptionPointLogisticsRestService;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * A product of the customers' product lists put on the product list of the consumption point of two
 * customers and changed over REST /gateway/consumptionPointLogistics; one without customer refused. A
 * garment's standard delivery line added with its amount on the customers' delivery day and the amount
 * changed; an amount on a day the customer is not delivered refused. Instructions for the items of
 * a day's amount added and changed, within that amount.
 */
class ConsumptionPointLogisticsJobTest {

	/**
	 * Builds the JSON key of a consumption-point product line. customer is either a
	 * "customerNumber" field with a trailing comma, or empty to leave the customer out. more is
	 * appended after the key object, inside the outer braces.
	 */
	private static String line(String customer, String more) {
		return "{\"uniqueProductListPerDistributionPoint\":{" + customer + "\"departmentNumber\":1,\"distributionPointNumber\":1,\"productCode\":\"P9690\","
				+ "\"sizeDefinitionCode\":\"SP9690\",\"finishingMethodCode\":\"FP9690\"}" + more + "}";
	}

	@Test
	void consumptionPointProductsAreAddedAndChanged() throws Exception {
		JobServer server = JobServer.get();
		// Called first in both tests, before any customer or delivery scheme is made.
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			// One product-list template for P9690, copied onto the new customers 9690 and 9691.
			ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P9690");
			for (int i = 0; i < 2; i++) {
				ProductListPerCustomerJobTest.lineOf(mgr, template, CustomerJobTest.customer(mgr, server, 9690 + i, 1));
			}
			return null;
		});
		for (int customer = 9690; customer <= 9691; customer++) {
			assertThat(call(server, "POST", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", line("\"customerNumber\":" + customer + ",", ""))
					.body().get("errorCode").asText()).isEqualTo("OK");
		}
		// Only customer 9691 is patched, to a holiday usage factor of 80.
		call(server, "PATCH", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", line("\"customerNumber\":9691,", ",\"holydayUsageFactor\":80"));
		// The same keys are parsed back into request DTOs, so the service can load the stored
		// lines directly.
		ProductListPerDistributionPointTypeDTO[] stored = new ObjectMapper().readValue("[" + line("\"customerNumber\":9690,", "") + ","
				+ line("\"customerNumber\":9691,", "") + "]", ProductListPerDistributionPointTypeDTO[].class);
		ConsumptionPointLogisticsRestService service = server.bean(ConsumptionPointLogisticsRestService.class);
		for (int i = 0; i < 2; i++) {
			ProductListPerDistributionPointTypeDTO request = stored[i];
			int factor = server.inServerTransaction(mgr -> service.getProductListPerDistributionPointFromRequest(request, false).getHolydayUsageFactor());
			// Customer 9690 keeps 100 while 9691 has 80, which shows the patch reached only the
			// customer it named.
			assertThat(factor).isEqualTo(i == 0 ? 100 : 80);
		}

		// A key without a customer number is refused with 400 and WRR064.
		WearersJobTest.Reply refused = call(server, "POST", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", line("", ""));
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("WRR064");
	}

	@Test
	void standardDeliveryLinesAreAddedAndTheirAmountChanged() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		TransportArticle article = new TransportArticle();
		article.setCode("A9694");
		// In one session: the weekly scheme W9694 and the transport article, then for customers
		// 9694 and 9695 each a product line and a scheme delivering on day 1.
		long[] customers = server.inServerSession(mgr -> {
			ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P9694", 2);
			DeliveryScheme weekly = new DeliveryScheme(0, "W9694", 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			mgr.genericCreate(article);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				Customer customer = CustomerJobTest.customer(mgr, server, 9694 + i, 1);
				ProductListPerCustomerJobTest.lineOf(mgr, template, customer);
				CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
				scheme.setCustomerID(customer.getID());
				scheme.setActive(true);
				scheme.setDay(new Day(1));
				mgr.genericCreate(scheme);
				made[i] = customer.getID();
			}
			return made;
		});
		for (long customer : customers) {
			StandardDelivery standard = new StandardDelivery();
			// Each standard delivery goes to the first distribution point returned for its
			// customer.
			standard.setDistributionPoint(server.inServerTransaction(mgr -> (DistributionPoint) mgr.getBean(PDDistributionPoint.class)
					.getAllDistrPontsForCustomerAndDepartment(customer, -1).get(0)));
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(server.plantDepartment);
			standard.setTransportArticle(article);
			server.inServerSession(mgr -> mgr.genericCreate(standard));
		}
		String key = "\"departmentNumber\":1,\"distributionPointNumber\":1,\"productCode\":\"P9694\",\"sizeDefinitionCode\":\"SP9694\",\"finishingMethodCode\":\"FP9694\"}";
		for (int customer = 9694; customer <= 9695; customer++) {
			String unique = "{\"uniqueProductListPerDistributionPoint\":{\"customerNumber\":" + customer + "," + key;
			// The product-list line is posted before the standard delivery line that uses the same
			// key.
			call(server, "POST", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", unique + "}");
			// The string ends just after "amount":, so each call below appends the amount and
			// closes the JSON.
			String line = unique + ",\"deliverySchemeCode\":\"W9694\",\"dateActive\":20240101,\"standardDeliveryAmount\":[{\"dayNumber\":1,\"amount\":";
			assertThat(call(server, "POST", "/gateway/consumptionPointLogistics/standardDeliveryLine", line + "5,\"instructions\":[]}]}").body()
					.get("errorCode").asText()).isEqualTo("OK");
			// Customer 9694 is patched to the same 5 it already has, and 9695 is changed to 7.
			assertThat(call(server, "PATCH", "/gateway/consumptionPointLogistics/standardDeliveryLine", line + (customer == 9694 ? 5 : 7)
					+ ",\"instructions\":[]}]}").status()).isEqualTo(200);
			// Day 2 is not a delivery day of the customers' scheme, which uses day 1, so the
			// amount is refused with 412 and CPL006.
			WearersJobTest.Reply refused = call(server, "PATCH", "/gateway/consumptionPointLogistics/standardDeliveryLine",
					line.replace("\"dayNumber\":1", "\"dayNumber\":2") + "3,\"instructions\":[]}]}");
			assertThat(refused.status()).isEqualTo(412);
			assertThat(refused.body().get("errorCode").asText()).isEqualTo("CPL006");
		}
		// one amount for the delivery day, the changed one for the second customer
		ConsumptionPointLogisticsRestService service = server.bean(ConsumptionPointLogisticsRestService.class);
		for (int customer = 9694; customer <= 9695; customer++) {
			GetStandardDeliveryLineRequestDTO request = new ObjectMapper().readValue("{\"uniqueProductListPerDistributionPoint\":{\"customerNumber\":"
					+ customer + "," + key + ",\"deliverySchemeCode\":\"W9694\",\"dateActive\":20240101}", GetStandardDeliveryLineRequestDTO.class);
			List<AmountPerDay> amounts = server.inServerTransaction(mgr -> service.getStandardDeliveryLineFromRequest(request).getAllAmounts());
			// Exactly one amount per line is expected, 5 for 9694 and 7 for 9695, so the refused
			// day-2 amount was not stored.
			assertThat(amounts).extracting(AmountPerDay::getAmount).containsExactly(customer == 9694 ? 5 : 7);
		}

		// the instructions of the day share its amount 5, within one call and when one is changed
		String instructions = "/gateway/consumptionPointLogistics/standardDeliveryLine/instructions";
		// The request for customer 9694 on day 1, whose amount is 5. The string ends inside the
		// instructions array.
		String day = "{\"uniqueProductListPerDistributionPoint\":{\"customerNumber\":9694," + key
				+ ",\"deliverySchemeCode\":\"W9694\",\"dateActive\":20240101,\"dayNumber\":1,\"instructions\":[";
		// Two items of 3 give 6, more than 5, so the call is refused with 400, as asserted further
		// down.
		WearersJobTest.Reply tooMany = call(server, "POST", instructions, day + item(1, 3) + "," + item(2, 3) + "]}");
		// Two items of 2 and 1 give 3, within 5, so they are created with 201.
		assertThat(call(server, "POST", instructions, day + item(1, 2) + "," + item(2, 1) + "]}").status()).isEqualTo(201);
		// Patching item 1 to 5 with item 2 still at 1 gives 6, more than 5, so it is refused with
		// 400 and CPL047.
		WearersJobTest.Reply beyond = call(server, "PATCH", instructions, day + item(1, 5) + "]}");
		assertThat(List.of(tooMany.status(), beyond.status())).containsExactly(400, 400);
		assertThat(beyond.body().get("errorCode").asText()).isEqualTo("CPL047");
		// Patching item 1 to 4 gives 4 + 1 = 5, so a total equal to the day's amount is accepted.
		assertThat(call(server, "PATCH", instructions, day + item(1, 4) + "]}").status()).isEqualTo(200);
	}

	/**
	 * One instruction item. Its text is "I" followed by its number, so the two items of a request
	 * stay distinct.
	 */
	private static String item(int number, int quantity) {
		return "{\"itemNumber\":" + number + ",\"quantity\":" + quantity + ",\"instructions\":\"I" + number + "\"}";
	}
}
