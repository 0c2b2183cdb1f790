package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Country;
import obvatia.bl.delivery.DeliveryJobData.Reply;
import obvatia.bl.plant.Plant;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The gateway's route document generator over REST: the document statuses of a route control named
 * by plant, route number and driving date, and starts refused for want of a route number or of a
 * route control. (The put-up documents it starts are made in the background by the packing note
 * generation of route controls, whose given SQL of the route stops to deliver uses Oracle's KEEP
 * (DENSE_RANK FIRST), which H2 does not parse.)
 */
class RouteDocumentJobTest {

	@Test
	void statusOfARouteControlIsReadAndAStartWithoutRouteRefused() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// Three days ahead of today, so the next day, used below, has no route control.
		Date date = Date.valueOf(LocalDate.now().plusDays(3));
		RouteControl routeControl = data.route(server, date);
		server.inServerTransaction(mgr -> {
			// the route control is looked up with the currency of its plant's country
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			if (plant.getCountry() == null) {
				Country country = new Country();
				country.setCode("C" + data.number);
				country.setDefaultCurrency(data.customer.getCurrency());
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			return null;
		});
		String request = "{\"plantCode\":\"" + server.plant.getCode() + "\",\"routeNumber\":" + routeControl.getRoute().getRouteNumber() + ",\"drivingDate\":"
				+ ABSDateUtils.fromDateToLong(date) + "}";

		Reply status = DeliveryJobData.rest(server, "POST", "/gateway/routeDocumentGenerator/status", request);
		// A route number of 0 is refused with 400 and RSC011 before any lookup.
		Reply noRoute = DeliveryJobData.rest(server, "POST", "/gateway/routeDocumentGenerator/putUpDocs", request.replaceFirst("\"routeNumber\":\\d+", "\"routeNumber\":0"));

		assertThat(status.status()).isEqualTo(200);
		// The whole body is compared, so any added or reordered field fails the test.
		assertThat(status.body().toString()).isEqualTo("{\"errorCode\":\"OK\",\"invoiceGenerationStatus\":0,\"putUpDocStatus\":1,\"pdaStatus\":0,\"soilTicketsPrinted\":1}");
		assertThat(noRoute.status()).isEqualTo(400);
		assertThat(noRoute.body().get("errorCode").asText()).isEqualTo("RSC011");
		// no route control on the next day: both starts are refused as not found
		String nextDay = request.replace(String.valueOf(ABSDateUtils.fromDateToLong(date)), String.valueOf(ABSDateUtils.fromDateToLong(ABSDateUtils.getDatePlusDays(date, 1))));
		for (String start : new String[] { "putUpDocs", "invoices" }) {
			Reply missing = DeliveryJobData.rest(server, "POST", "/gateway/routeDocumentGenerator/" + start, nextDay);
			assertThat(missing.status()).isEqualTo(412);
			assertThat(missing.body().get("errorCode").asText()).isEqualTo("RSC017");
		}
	}
}
