package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;

import org.junit.jupiter.api.Test;

/**
 * The product lists of two customers read over REST /gateway/productListsPerCustomer; a line without
 * product refused.
 */
class ProductListsPerCustomerJobTest {

	@Test
	void productListsAreRead() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P9680");
			for (int i = 0; i < 2; i++) {
				ProductListPerCustomerJobTest.lineOf(mgr, template, CustomerJobTest.customer(mgr, server, 9680 + i, 1));
			}
			return null;
		});
		for (int customer = 9680; customer <= 9681; customer++) {
			assertThat(call(server, "GET", "/gateway/productListsPerCustomer?customerNumber=" + customer, null).body().findValuesAsText("productCode"))
					.containsExactly("P9680");
		}
		WearersJobTest.Reply refused = call(server, "POST", "/gateway/productListsPerCustomer",
				"{\"customerNumber\":9680,\"sizeDefinitionCode\":\"SP9680\",\"finishingMethodCode\":\"FP9680\",\"billingMethod\":1}");
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("PRD114");
	}
}
