/*
 * Drives container packing end to end against the running job server, mixing RMI calls through the
 * client's delivery manager with REST calls made through DeliveryJobData.rest. The first test
 * generates packing notes from delivery variations and puts a container on the first note. It then
 * registers a packing workstation and confirms the packing with a 35 kg gross and 20 kg tare
 * weighing, and checks the note statuses and the 15 kg stored on the note's container. The second
 * test adds and deletes a note line of a shipped container and checks that its stay and shipment
 * count go back.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import obvatia.JobServer;
import obvatia.bl.delivery.DeliveryJobData.Reply;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Container packing as the packing client does it over REST: a packing workstation that processes
 * its delivery notes is registered and looked up, the container scanned for a packing note is
 * read, its packing info loaded (and loaded again as an already packed container's, on no other note) and the packing confirmed with the weighing; the note is processed
 * and the real weight (gross less tare) stands on the note's container under the products'
 * weighing category.
 */
class ContainerPackingJobTest {

	@Test
	void confirmedContainerPackingProcessesTheNoteWithItsWeight() throws Exception {
		JobServer server = JobServer.get();
		// make also runs masterData, so stays 2-10 and 2-20, the statuses and the delivery note
		// sequence exist for the lookups below.
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-06");
		// The same reference string is handed to the note generation below.
		data.variations(server, date, "C" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(date), 0,
				"C" + data.number, null, null, false, false, 0, false);
		// Ordered by distribution point, so index 0 is the note of the first point, the one the
		// container is put on.
		List<PackingNote> notes = data.notes(server);
		ContainerType type = new ContainerType();
		type.setCode("T" + data.number);
		type.setDefaultTareWeight(20);
		Container container = new Container();
		container.setPrimaryID("K" + data.number);
		container.setTareWeight(20);
		container.setBusinessUnit(server.businessUnit);
		// The cache maps stay type 2, number 10 to its ID.
		container.setStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 10, Locale.getDefault())));
		server.inServerSession(mgr -> {
			mgr.genericCreate(type);
			container.setContainerType(type);
			// The type is created first because the container refers to it.
			return mgr.genericCreate(container);
		});
		PackingNoteContainer scanned = new PackingNoteContainer();
		scanned.setContainer(container);
		scanned.setContainerType(type);
		scanned.setPackingNoteID(notes.get(0).getID());
		deliveries.addPackingNoteContainer(scanned);

		// The delNotePrintAndProcess flag of 1 is read back by the code lookup just after, to
		// check that it was stored.
		Reply workstation = DeliveryJobData.rest(server, "POST", "/client/workstations", "{\"code\":\"P" + data.number + "\",\"businessUnit\":{\"id\":"
				+ server.businessUnit.getID() + "},\"plantDepartment\":{\"id\":" + server.plantDepartment.getID() + "},\"delNotePrintAndProcess\":1}");
		// ID of the new workstation; the REST calls that follow run as this workstation instead of
		// the server's default one.
		long packing = workstation.body().get("id").asLong();
		assertThat(DeliveryJobData.rest(server, "GET", "/client/workstations/code:P" + data.number, null).body().get("delNotePrintAndProcess").asInt()).isEqualTo(1);
		// The business unit's listing must hold both WS1 and the code of the workstation just
		// made.
		assertThat(DeliveryJobData.rest(server, "GET", "/client/workstations?businessUnitID=" + server.businessUnit.getID(), null).body().findValuesAsText("code"))
				.contains("WS1", "P" + data.number);
		Reply read = DeliveryJobData.rest(server, packing, "GET", "/client/containers/idCode:K" + data.number, null);
		ObjectNode info = (ObjectNode) DeliveryJobData.rest(server, packing, "GET", "/client/confirmContainerPacking/" + container.getID() + "/containerPackingInfo", null).body();
		assertThat(info.get("packingNotes").findValuesAsText("noteNumber")).containsExactly(String.valueOf(notes.get(0).getNoteNumber()));
		ObjectNode scannedResource = (ObjectNode) info.get("packingNoteContainer");
		// The container JSON read by its code replaces the one inside the scanned line before that
		// line is posted back.
		scannedResource.set("container", read.body());
		// scanned again while on no other (packed) note: it stays on its note
		Reply again = DeliveryJobData.rest(server, packing, "POST", "/client/confirmContainerPacking/scanAlreadyPackedContainer", scannedResource.toString());
		assertThat(again.body().get("packingNotes").findValuesAsText("noteNumber")).as(again.toString()).containsExactly(String.valueOf(notes.get(0).getNoteNumber()));
		// Gross 35 less tare 20 gives the real weight of 15.0 asserted at the end.
		scannedResource.put("grossWeight", 35.0).put("tareWeight", 20.0);
		// 3 and 4 pieces of 0.5 kg
		info.put("containerTheoreticalWeight", 3.5);

		assertThat(DeliveryJobData.rest(server, packing, "POST", "/client/confirmContainerPacking/confirmContainerPack", info.toString()).status()).isEqualTo(200);

		// Status 30 for the first note, the one packed, and 10 for the second, which had no
		// container.
		assertThat(data.notes(server)).extracting(note -> note.getStatus().getCode()).containsExactly("30", "10");
		PackingNote packed = deliveries.getPackingNote(notes.get(0).getID(), false, false, false);
		// Exactly one container line: the scanned container, under the products' weighing
		// category, with 15.0 stored as its gross weight.
		assertThat(packed.getAllPNContainers()).extracting(pnc -> pnc.getContainer().getID(), pnc -> pnc.getWeighingCategory().getID(), PackingNoteContainer::getGrossWeight)
				.containsExactly(tuple(container.getID(), data.category.getID(), 15.0));
	}

	/** The note's line of a shipped container (stay 20) is deleted: the container goes back to its previous stay and loses that shipment. */
	@Test
	void deletedLineTakesTheShipmentOffTheShippedContainer() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-07");
		data.variations(server, date, "D" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(date), 0,
				"D" + data.number, null, null, false, false, 0, false);
		ContainerType type = new ContainerType();
		type.setCode("D" + data.number);
		Container container = new Container();
		container.setPrimaryID("D" + data.number);
		container.setBusinessUnit(server.businessUnit);
		// Previous stay 2-10, current stay 2-20 and three shipments make the container one already
		// shipped.
		container.setPrevStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 10, Locale.getDefault())));
		container.setStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 20, Locale.getDefault())));
		container.setNumberOfShipments(3);
		server.inServerSession(mgr -> {
			mgr.genericCreate(type);
			container.setContainerType(type);
			return mgr.genericCreate(container);
		});
		PackingNoteContainer line = new PackingNoteContainer();
		line.setContainer(container);
		line.setContainerType(type);
		line.setPackingNoteID(data.notes(server).get(0).getID());

		// The line returned by the add is the one passed to the delete.
		deliveries.deletePackingNoteContainer(deliveries.addPackingNoteContainer(line));

		// Reloaded in a server session because the local container object still holds the values
		// set above.
		Container after = server.inServerSession(mgr -> mgr.genericLoad(container.getID(), Container.class));
		assertThat(after.getStay().getID()).isEqualTo(container.getPrevStay().getID());
		// Three shipments less the one taken off leaves 2.
		assertThat(after.getNumberOfShipments()).isEqualTo(2);
	}
}
