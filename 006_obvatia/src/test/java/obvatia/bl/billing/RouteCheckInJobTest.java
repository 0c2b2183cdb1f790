/*
 * Builds a route with one route control and two stops for billed customers inside a server
 * session. It then calls the billing manager through the client as the check-in screens do: the
 * stop list, each transactions tab, the tab counts and the settlement state. With no transactions
 * on the route, each tab must come back empty or zero. It ends by marking the invoice adjustment
 * review on the route control's extra info and reading that flag back.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus.ReviewCategory;
import obvatia.bl.plant.DistrictPlant;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The route check-in web app's calls on BillingMgr over RMI: the stops of a route control, the tabs
 * of its screens (orders, invoice and contract adjustments, counts, settlement), and the review of
 * its invoice adjustments set from the screen, committed and read back. (The visit status dialog
 * is run through the web app by 004's route check-in job test.)
 */
class RouteCheckInJobTest {

	@Test
	void stopsAndTabsOfTheRouteAndTheReviewMark() throws Exception {
		JobServer server = JobServer.get();
		RouteControl routeControl = server.inServerSession(mgr -> {
			Day monday = new Day();
			monday.setDayNumber((byte) 1);
			// One Day row serves as both the driving day and the packing day of the route.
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
			// The original driving date is copied from the driving date, so both start equal.
			rc.setOriginalDrivingDate(rc.getDrivingDate());
			rc.setSettlementstatus(1);
			mgr.genericCreate(rc);
			// The extra info row is keyed by the route control's ID. The review mark and the final
			// genericLoad both reach it through that ID, so the last assertion depends on this row
			// existing.
			mgr.genericCreate(new RouteControlExtraInfo(rc.getID()));
			BillingJobData.statuses(mgr, "WO", "3");
			BillingJobData.statuses(mgr, "PN", "10", "20", "40", "50", "60");
			Currency euro = BillingJobData.currency(mgr, "E71");
			// Stop numbers 1 and 2 are what the stop list must return, in that order; their
			// customers get numbers 7101 and 7102.
			for (int number = 1; number <= 2; number++) {
				Stop stop = new Stop();
				stop.setRouteControl(rc);
				stop.setStopNumber(number);
				stop.setCustomer(BillingJobData.billedCustomer(mgr, 7100 + number, euro));
				mgr.genericCreate(stop);
			}
			return rc;
		});
		IBillingMgr billingMgr = server.client().getBillingMgr(null);
		SelectionCriteria conditions = new SelectionCriteria();
		// The stop query filters on the property name routeControl, while the tab queries built by
		// routeControlCondition filter on the column name ROUTECONTROL_ID.
		conditions.addCondition("routeControl", 1, routeControl.getID(), 9);

		List<Stop> stops = billingMgr.getStopsPerRouteForCheckInScreen(conditions);
		assertThat(stops).extracting(Stop::getStopNumber).containsExactly(1, 2);

		// the tabs of the route's screens answer for a route without transactions
		assertThat(billingMgr.getOrderTransactionsForCheckInScreen(routeControlCondition(routeControl))).isEmpty();
		assertThat(billingMgr.getContractAdjustmentsTransactionsForCheckInScreen(routeControlCondition(routeControl))).isEmpty();
		// A fresh criteria object is taken here because three flags are added to it; reusing a
		// shared one would carry those flags into the other tab queries.
		SelectionCriteria adjustments = routeControlCondition(routeControl);
		adjustments.addCondition("showAdjustedSpecialChargeLines", 1, true, 9);
		adjustments.addCondition("showAdjustedTaxLines", 1, true, 9);
		adjustments.addCondition("showPendingAdjustmentsOnly", 1, false, 9);
		assertThat(billingMgr.getInvoiceAdjustmentsTransactionsForCheckInScreen(adjustments)).isEmpty();
		assertThat(billingMgr.getInvoiceHeaderForInvoiceAdjustmentsFromWebX(routeControl.getID())).isEmpty();
		// The counts call takes the route code as well as the control ID; R7101 is the code of the
		// route created above.
		assertThat(billingMgr.getTabsCountsForRouteCheckInScreen(routeControl.getID(), "R7101").getNoOfAccountsReceivables()).isZero();
		assertThat(billingMgr.isSettlementNotStarted(routeControl.getID())).isTrue();

		// The mark is set to true, and the reload must read true, which shows the write reached
		// the stored extra info row.
		billingMgr.markRouteControlExtraInfoFieldReviewed(ReviewCategory.INVOICEADJUSTMENTREVIEW, routeControl.getID(), true);
		assertThat(billingMgr.genericLoad(routeControl.getID(), RouteControlExtraInfo.class).isInvoiceAdjustmentReview()).isTrue();
	}

	/**
	 * Returns a new SelectionCriteria on each call, so a caller can add conditions without
	 * affecting the other queries.
	 */
	private static SelectionCriteria routeControlCondition(RouteControl routeControl) {
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1, routeControl.getID(), 9);
		return conditions;
	}
}
