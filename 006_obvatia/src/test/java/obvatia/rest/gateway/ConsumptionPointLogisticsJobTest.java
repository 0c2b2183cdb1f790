package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.service.ConsumptionPointLogisticsRestService;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * A product of the customers' product lists put on the product list of the consumption point of two
 * customers and changed over REST /gateway/consumptionPointLogistics; one without customer refused.
 */
class ConsumptionPointLogisticsJobTest {

	private static String line(String customer, String more) {
		return "{\"uniqueProductListPerDistributionPoint\":{" + customer + "\"departmentNumber\":1,\"distributionPointNumber\":1,\"productCode\":\"P9690\","
				+ "\"sizeDefinitionCode\":\"SP9690\",\"finishingMethodCode\":\"FP9690\"}" + more + "}";
	}

	@Test
	void consumptionPointProductsAreAddedAndChanged() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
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
		call(server, "PATCH", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", line("\"customerNumber\":9691,", ",\"holydayUsageFactor\":80"));
		ProductListPerDistributionPointTypeDTO[] stored = new ObjectMapper().readValue("[" + line("\"customerNumber\":9690,", "") + ","
				+ line("\"customerNumber\":9691,", "") + "]", ProductListPerDistributionPointTypeDTO[].class);
		ConsumptionPointLogisticsRestService service = server.bean(ConsumptionPointLogisticsRestService.class);
		for (int i = 0; i < 2; i++) {
			ProductListPerDistributionPointTypeDTO request = stored[i];
			int factor = server.inServerTransaction(mgr -> service.getProductListPerDistributionPointFromRequest(request, false).getHolydayUsageFactor());
			assertThat(factor).isEqualTo(i == 0 ? 100 : 80);
		}

		WearersJobTest.Reply refused = call(server, "POST", "/gateway/consumptionPointLogistics/productListPerDistributionPoint", line("", ""));
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("WRR064");
	}
}
