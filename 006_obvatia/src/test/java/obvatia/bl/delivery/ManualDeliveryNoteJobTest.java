/*
 * The test makes sure a default transport article exists, creates a packing workstation over REST
 * and passes its ID on every later REST call. It creates the note for the second distribution
 * point and then posts two lines. The note resource is refreshed with the timestamp from the line
 * reply and the lines read back, and that body is posted to process the note. Finally the stored
 * note is checked for status 30, its point and delivered amounts of 6 and 7.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryJobData.Reply;
import obvatia.bl.product.Product;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.util.ABSDateUtils;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A delivery note made by hand over REST as the packing client does it at a packing workstation: the
 * note is created for a distribution point with the plant's default transport article, two lines are added with their
 * delivered amounts and the note is processed.
 */
class ManualDeliveryNoteJobTest {

	@Test
	void manualNoteGetsItsLinesAndIsProcessed() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// A default transport article is created only when none exists yet, so an existing default
		// is kept.
		server.inServerTransaction(mgr -> {
			if (mgr.getBean(PDTransportArticle.class).getDefaultTransportArticle() == null) {
				TransportArticle article = new TransportArticle();
				article.setCode("D" + data.number);
				article.setDefault(true);
				article.addDescription(new DescriptionObject('I', server.plant.getLanguage(), "Default"));
				mgr.genericCreate(article);
			}
			return null;
		});
		// The new workstation's id from the reply is used as the packing workstation for the note
		// calls below.
		long packing = DeliveryJobData.rest(server, "POST", "/client/workstations", "{\"code\":\"M" + data.number + "\",\"businessUnit\":{\"id\":"
				+ server.businessUnit.getID() + "},\"plantDepartment\":{\"id\":" + server.plantDepartment.getID() + "}}").body().get("id").asLong();
		DistributionPoint point = data.points.get(1);
		// Creation must answer 201, and its body is reused as the note resource for processing.
		Reply created = DeliveryJobData.rest(server, packing, "POST", "/client/packingNotes", "{\"customerID\":" + data.customer.getID() + ",\"departmentID\":"
				+ data.department.getID() + ",\"distributionPointID\":" + point.getID() + ",\"deliveryPointID\":" + point.getDeliveryPoint().getID()
				+ ",\"deliveryDate\":" + ABSDateUtils.fromDateToLong(Date.valueOf("2030-03-07")) + "}");
		assertThat(created.status()).isEqualTo(201);
		long note = created.body().get("id").asLong();
		// The first element opens the JSON array with "[" and later ones with ","; the array is
		// closed at the post. The amounts are 6 and 7, each used as both the variation and the
		// delivered amount.
		StringBuilder lines = new StringBuilder();
		int amount = 6;
		for (Product product : data.products) {
			lines.append(lines.length() == 0 ? "[" : ",").append("{\"product\":{\"id\":" + product.getID() + "},\"sizeDefinition\":{\"id\":" + data.size.getID()
					+ "},\"finishingMethod\":{\"id\":" + data.finishing.getID() + "},\"variationAmount\":" + amount + ",\"deliveredAmount\":" + amount++ + "}");
		}
		Reply amended = DeliveryJobData.rest(server, packing, "POST", "/client/packingNoteLines?packingNoteID=" + note, lines + "]");
		// The timestamp from the line reply replaces the one in the created body, because the note
		// changed when its lines were added.
		ObjectNode resource = ((ObjectNode) created.body()).put("timestamp", amended.body().get("timestamp").asText());
		Reply added = DeliveryJobData.rest(server, packing, "GET", "/client/packingNoteLines?packingNoteID=" + note, null);
		resource.set("packingNoteLines", added.body());

		assertThat(DeliveryJobData.rest(server, packing, "POST", "/client/packingNotes/" + note + "/process", resource.toString()).status()).isEqualTo(200);

		// The lines read back must list the codes P plus the data number with suffixes -1 and -2.
		assertThat(added.body().findValuesAsText("code")).contains("P" + data.number + "-1", "P" + data.number + "-2");
		PackingNote processed = server.client().getDeliveryMgr(null).getPackingNote(note, false, false, false);
		assertThat(processed.getStatus().getCode()).isEqualTo("30");
		assertThat(processed.getDistributionPoint().getID()).isEqualTo(point.getID());
		assertThat(processed.getAllPackingNoteLines()).extracting(PackingNoteLine::getDeliveredAmount).containsExactlyInAnyOrder(6, 7);
	}
}
