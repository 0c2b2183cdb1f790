/*
 * Tests flex field data over the gateway's HTTP endpoints. A server session first creates the
 * "Customer" dialog with flex fields on and two customers. Template calls then define group G9670
 * and field F9670, which the data calls name. Each customer gets a value, one is changed with
 * PATCH, and both are read back by entity code. A second field with decimals and a 0 to 99999999
 * range then takes a value, and a request with an empty entity code must be answered 400 with
 * FFD009. Calls whose reply is not asserted still fail the test if the status is 500 or more.
 */
package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.CustomerJobTest;

import org.junit.jupiter.api.Test;

/**
 * A customer flex field's values of two customers added, read back and changed over REST
 * /gateway/flexFieldData; one without entity code refused.
 */
class FlexFieldDataJobTest {

	/**
	 * Body for one value of field F9670 on the Customer dialog; the customer goes in as entity
	 * code text, so passing "" gives the empty entity code of the refused case.
	 */
	private static String data(String customer, String value) {
		return "{\"dialogCode\":\"Customer\",\"entityCode\":\"" + customer + "\",\"flexFieldCode\":\"F9670\",\"flexFieldDataValue\":\"" + value + "\"}";
	}

	@Test
	void flexFieldDataAreAddedReadAndChanged() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		// The dialog must exist with flex fields set before a template group can be attached to
		// it; the returned customer is not used.
		server.inServerSession(mgr -> {
			Dialogs dialog = new Dialogs();
			dialog.setCode("Customer");
			dialog.setActive(true);
			dialog.setFlexFields(true);
			mgr.genericCreate(dialog);
			CustomerJobTest.customer(mgr, server, 9670, 1);
			return CustomerJobTest.customer(mgr, server, 9671, 2);
		});
		// The group is created before its field, because the field's body refers to the group by
		// its code G9670.
		call(server, "POST", "/gateway/flexFieldTemplates", "{\"dialog\":\"Customer\",\"flexFieldGroupCode\":\"G9670\",\"flexFieldGroupDesc\":\"Contract\"}");
		call(server, "POST", "/gateway/flexFieldTemplates/flexField", "{\"dialog\":\"Customer\",\"flexFieldGroupCode\":\"G9670\",\"code\":\"F9670\","
				+ "\"description\":\"Contract code\",\"dataType\":2,\"length\":10,\"active\":true}");
		// Customer 9670 gets K9670 and 9671 gets K9671, each answered OK.
		for (int customer = 9670; customer <= 9671; customer++) {
			assertThat(call(server, "POST", "/gateway/flexFieldData", data("" + customer, "K" + customer)).body().get("errorCode").asText()).isEqualTo("OK");
		}
		call(server, "PATCH", "/gateway/flexFieldData", data("9671", "K9671B"));
		// Only 9671 was patched, so 9670 must still hold its first value while 9671 reads K9671B.
		assertThat(call(server, "GET", "/gateway/flexFieldData?dialogCode=Customer&entityCode=9670", null).body().findValuesAsText("flexFieldDataValue"))
				.containsExactly("K9670");
		assertThat(call(server, "GET", "/gateway/flexFieldData?dialogCode=Customer&entityCode=9671", null).body().findValuesAsText("flexFieldDataValue"))
				.containsExactly("K9671B");

		call(server, "POST", "/gateway/flexFieldTemplates/flexField", "{\"dialog\":\"Customer\",\"flexFieldGroupCode\":\"G9670\",\"code\":\"F9671\","
				+ "\"description\":\"Contract sum\",\"dataType\":1,\"length\":10,\"decimals\":2,\"minValue\":0,\"maxValue\":99999999,\"active\":true}");
		// replace turns the body into one for F9671, and 12345678 lies inside that field's 0 to
		// 99999999 range.
		assertThat(call(server, "POST", "/gateway/flexFieldData", data("9670", "12345678").replace("F9670", "F9671")).body().get("errorCode").asText()).isEqualTo("OK");

		// An empty entity code must be refused with 400, not a server error.
		WearersJobTest.Reply refused = call(server, "POST", "/gateway/flexFieldData", data("", "X"));
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("FFD009");
	}
}
