package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The truck load manager over REST: a packing note generated without a route is linked to the
 * route control of a route driven on its delivery date and to a stop there, the
 * truck is closed, which takes the note, not loaded into the truck, off the route (a second close is
 * refused), and reopened, and the note unlinked again.
 */
class TruckLoadJobTest {

	/**
	 * This gives "routeControlID/stop", with "-" for a missing route control or stop. The stop
	 * shows only as present or absent.
	 */
	private static String link(PackingNote note) {
		return (note.getRouteControl() == null ? "-" : note.getRouteControl().getID()) + "/" + (note.getStop() == null ? "-" : "stop");
	}

	@Test
	void notesAreLinkedToARouteLoadedAndUnlinked() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf(LocalDate.now().plusDays(2));
		RouteControl routeControl = data.route(server, date);
		// The variations carry the same load code "L" + number that the packing note generation is
		// given.
		data.variations(server, date, "L" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(date), 0,
				"L" + data.number, null, null, false, false, 0, false);
		long note = data.notes(server).get(0).getID();
		String truck = "/client/truckLoad/";

		assertThat(DeliveryJobData.rest(server, "POST", truck + "linkNoteToRoute?packingNoteID=" + note + "&routeControlID=" + routeControl.getID(), null).status())
				.isEqualTo(200);
		// The links are captured after each step and compared at the end.
		String linked = link(deliveries.getPackingNote(note, false, false, false));
		// The linked note counts as not partially loaded.
		assertThat(DeliveryJobData.rest(server, "GET", truck + "numberOfPartiallyLoadedNotes?routeControlID=" + routeControl.getID(), null).body().asInt()).isZero();
		// The first close answers with no error code. The second close of the same route control
		// is refused with TRUCKLOADALREADYCLOSED.
		assertThat(DeliveryJobData.rest(server, "POST", truck + "closeTruck?routeControlID=" + routeControl.getID(), null).body().get("errorCode").isNull()).isTrue();
		assertThat(DeliveryJobData.rest(server, "POST", truck + "closeTruck?routeControlID=" + routeControl.getID(), null).body().get("errorCode").asText())
				.isEqualTo("TRUCKLOADALREADYCLOSED");
		// Closing the truck took the unloaded note off the route: it has neither a route control
		// nor a stop.
		String closed = link(deliveries.getPackingNote(note, false, false, false));
		assertThat(DeliveryJobData.rest(server, "POST", truck + "reopenTruck?routeControlID=" + routeControl.getID(), null).status()).isEqualTo(200);
		// Unlinking a note that is already off the route still answers 200.
		assertThat(DeliveryJobData.rest(server, "POST", truck + "unlinkPackingNoteFromRoute?packingNoteID=" + note, null).status()).isEqualTo(200);

		assertThat(linked).isEqualTo(routeControl.getID() + "/stop");
		assertThat(closed).isEqualTo("-/-");
		assertThat(link(deliveries.getPackingNote(note, false, false, false))).isEqualTo("-/-");
	}
}
