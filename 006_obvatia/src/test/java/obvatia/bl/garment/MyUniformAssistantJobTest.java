/*
 * Both tests build a customer and a wearer in a server transaction, then call the My Uniform
 * Assistant side the way its clients do. One test goes through the bridge's manager and the
 * service's name lookup, the other through a repair scan validation. Requests are read from JSON
 * with field visibility, so the DTOs need no setters.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.mua.ErrorCodes;
import obvatia.bl.webservices.mua.IMyUniformAssistantMgr;
import obvatia.dto.mua.request.MUABasicRequestDTO;
import obvatia.dto.mua.request.RepairScanRequestDTO;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A wearer with an inventory of two products as My Uniform Assistant shows it: the manager the remote bridge hands
 * its web client loads the wearer, the service answers the wearer's name to a request as its web client sends it.
 */
class MyUniformAssistantJobTest {

	@Test
	void wearerSeesNameAndGarments() throws Exception {
		JobServer server = JobServer.get();
		// The wearer gets two product sizes, MUA1 and MUA2, each with a maximum inventory of
		// three.
		Wearer wearer = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9703, 3);
			return GarmentJobData.wearer(mgr, customer, "MUA wearer", GarmentJobData.productSize(mgr, "MUA1"), GarmentJobData.productSize(mgr, "MUA2"));
		});
		// The manager comes from AppServer.getTarget, not from the client proxy.
		IMyUniformAssistantMgr mua = server.bean(AppServer.class).getTarget(IMyUniformAssistantMgr.class);
		assertThat(server.<Wearer>inServerTransaction(mgr -> mua.genericLoad(wearer.getID(), Wearer.class)).getFullName()).isEqualTo("MUA wearer");

		// Field visibility ANY lets Jackson fill and read the DTOs' fields directly, both for the
		// request and for the answer tree.
		ObjectMapper json = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		MUABasicRequestDTO request = json.readValue("{\"wearerID\":" + wearer.getID() + ",\"customerID\":" + wearer.getCustomer().getID()
				+ ",\"wearerLanguageCode\":\"EN\",\"customerLanguageCode\":\"EN\"}", MUABasicRequestDTO.class);
		MyUniformAssistantService service = server.bean(MyUniformAssistantService.class);
		// The answer becomes a JSON tree through the same mapper, so the check reads the field
		// name wearerFullName as serialized.
		JsonNode name = json.valueToTree(server.inServerTransaction(mgr -> service.getWearerName(request)));
		assertThat(name.get("wearerFullName").asText()).isEqualTo("MUA wearer");
	}

	@Test
	void repairScanOfAnUnknownCodeForACustomerWithoutLanguageAnswersInvalidGarment() throws Exception {
		JobServer server = JobServer.get();
		Wearer wearer = server.inServerTransaction(mgr -> {
			// The customer is loaded again before its language is cleared and updated, so the
			// request below meets a customer without a language; the request sends only
			// wearerLanguageCode.
			Customer customer = mgr.genericLoad(CustomerJobTest.customer(mgr, server, 9704, 3).getID(), Customer.class);
			customer.setLanguage(null);
			mgr.genericUpdate(customer);
			return GarmentJobData.wearer(mgr, customer, "MUA repair wearer", GarmentJobData.productSize(mgr, "MUA3"));
		});
		// fullIDCode true with idCode MUA-UNKNOWN asks about a code this test never gives to a
		// garment, which must come back as REPAIR_SCAN_INVALID_GARMENT.
		RepairScanRequestDTO request = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY).readValue("{\"wearerID\":" + wearer.getID()
				+ ",\"customerID\":" + wearer.getCustomer().getID() + ",\"wearerLanguageCode\":\"EN\",\"fullIDCode\":true,\"idCode\":\"MUA-UNKNOWN\"}", RepairScanRequestDTO.class);
		MyUniformAssistantService service = server.bean(MyUniformAssistantService.class);
		assertThat(server.inServerTransaction(mgr -> service.validateRepairScan(request)).getErrorCode())
				.isEqualTo(ErrorCodes.REPAIR_SCAN_INVALID_GARMENT.getErrorCode());
	}
}
