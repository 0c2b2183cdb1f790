package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.delivery.DeliveryJobData.Reply;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Soil weighing over REST as the weighing client does it: the soil of a customer's department is
 * weighed in a scanned container and loose in a container type; part of the container's contents
 * is booked off and on again under the weighing category, the loose weighing cancelled, and the
 * container read back for the next weighing with its last weighing.
 */
class WeighingTransactionJobTest {

	@Test
	void soilIsWeighedSplitCancelledAndReadBackWithTheContainer() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		DeliveryJobData.stays(server, 2, 53);
		ContainerType type = new ContainerType();
		type.setCode("W" + data.number);
		type.setDefaultTareWeight(20);
		Container container = new Container();
		container.setPrimaryID("W" + data.number);
		container.setTareWeight(20);
		container.setBusinessUnit(server.businessUnit);
		container.setStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 20, Locale.getDefault())));
		server.inServerSession(mgr -> {
			mgr.genericCreate(type);
			container.setContainerType(type);
			return mgr.genericCreate(container);
		});
		String soil = "{\"customer\":{\"id\":" + data.customer.getID() + "},\"department\":{\"id\":" + data.department.getID() + "},\"weighingCategory\":{\"id\":"
				+ data.category.getID() + "},\"weighingTransactionType\":1,\"containerType\":{\"id\":" + type.getID() + "},";
		String path = "/client/weighingTransactions";

		long inContainer = DeliveryJobData.rest(server, "POST", path, soil + "\"container\":{\"id\":" + container.getID() + "},\"grossWeight\":50,\"tareWeight\":20}").body().asLong();
		long loose = DeliveryJobData.rest(server, "POST", path, soil + "\"grossWeight\":12,\"tareWeight\":2}").body().asLong();
		assertThat(DeliveryJobData.rest(server, "POST", path + "/removeContents?weighingTransactionID=" + inContainer + "&grossWeight=5&weighingCategoryID="
				+ data.category.getID(), null).status()).isEqualTo(200);
		assertThat(DeliveryJobData.rest(server, "POST", path + "/cancel?weighingTransactionID=" + loose + "&containerID=-1", null).status()).isEqualTo(200);

		assertThat(DeliveryJobData.rest(server, "GET", path + "/" + inContainer + "/hasChildTransaction", null).body().asBoolean()).isTrue();
		assertThat(DeliveryJobData.rest(server, "GET", path + "/" + loose + "/hasChildTransaction", null).body().asBoolean()).isFalse();
		WeighingTransaction cancelled = server.client().getDeliveryMgr(null).genericLoad(loose, WeighingTransaction.class);
		assertThat(cancelled.getCancellationTimestamp()).isNotNull();
		assertThat(cancelled.getDistributionPoint().getID()).isEqualTo(data.points.get(0).getID());
		Reply read = DeliveryJobData.rest(server, "GET", "/client/soilWeighing/idCode:W" + data.number, null);
		JsonNode last = read.body().get("lastWeighingTransaction");
		// back in the laundry (stay 2/10) with the weighing of its contents
		assertThat(read.body().get("container").get("stay").get("stayNr").asInt()).isEqualTo(10);
		assertThat(last.get("id").asLong()).isEqualTo(inContainer);
		assertThat(last.get("parentWeighingTransactionID").asLong()).isEqualTo(inContainer);
	}
}
