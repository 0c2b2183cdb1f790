package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus.ReviewCategory;
import obvatia.bl.plant.DistrictPlant;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The route check-in web app's calls on BillingMgr over RMI: the stops of a route control, and the
 * visit status of a stop and the review of its invoice adjustments set from the screens are
 * committed and read back.
 */
class RouteCheckInJobTest {

	@Test
	void stopsOfTheRouteAndTheirVisitStatus() throws Exception {
		JobServer server = JobServer.get();
		RouteControl routeControl = server.inServerSession(mgr -> {
			Day monday = new Day();
			monday.setDayNumber((byte) 1);
			mgr.genericCreate(monday);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode("RCI1");
			scheme.setFrequency(1);
			scheme.setActive(true);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("RCI1");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			route.setDrivingDay(monday);
			route.setPackingDay(monday);
			route.setRouteNumber(7101);
			route.setRouteCode("R7101");
			route.setDescription("Route check-in");
			route.setPlant(server.plant);
			route.setActive(true);
			mgr.genericCreate(route);
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setDrivingDate(Date.valueOf("2026-03-02"));
			rc.setOriginalDrivingDate(rc.getDrivingDate());
			mgr.genericCreate(rc);
			mgr.genericCreate(new RouteControlExtraInfo(rc.getID()));
			for (int number = 1; number <= 2; number++) {
				Stop stop = new Stop();
				stop.setRouteControl(rc);
				stop.setStopNumber(number);
				mgr.genericCreate(stop);
			}
			return rc;
		});
		IBillingMgr billingMgr = server.client().getBillingMgr(null);
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("routeControl", 1, routeControl.getID(), 9);

		List<Stop> stops = billingMgr.getStopsPerRouteForCheckInScreen(conditions);
		assertThat(stops).extracting(Stop::getStopNumber).containsExactly(1, 2);

		billingMgr.markRouteControlExtraInfoFieldReviewed(ReviewCategory.INVOICEADJUSTMENTREVIEW, routeControl.getID(), true);
		assertThat(billingMgr.genericLoad(routeControl.getID(), RouteControlExtraInfo.class).isInvoiceAdjustmentReview()).isTrue();

		ReasonCode closed = server.inServerSession(mgr -> {
			ReasonCode reasonCode = new ReasonCode();
			reasonCode.setCode("CLOSED7101");
			reasonCode.setCancelInvoice(4);
			mgr.genericCreate(reasonCode);
			return reasonCode;
		});
		billingMgr.changeVisitStatusForStop(stops.get(1), true, closed, routeControl.getID(), false);
		Stop undelivered = billingMgr.genericLoad(stops.get(1).getID(), Stop.class);
		assertThat(undelivered.getReasonCode().getID()).isEqualTo(closed.getID());
		conditions.addCondition("showUndeliverableStopsFilter", 1, "Y", 9);
		assertThat(billingMgr.getStopsPerRouteForCheckInScreen(conditions)).extracting(Stop::getStopNumber).containsExactly(2);
	}
}
