/*
 * Builds two outstanding returns at the first stop of a newly made route control and gives the
 * customer a weekly visit on the pick-up weekday. It then reads, stores and processes the pick-ups
 * through the client's delivery manager and checks the pick-up list, the statuses, the split-off
 * remainder and the soil history rows. All setup writes run in server sessions. The checks read
 * back through the same manager and, for soil, through PDSoilHistory in a server transaction. The
 * weekly scheme is stored before the pick-ups are read and processed.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import obvatia.JobServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDSoilHistory;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Straight/even returns through the client's delivery manager, as the deliveries screen runs them:
 * the outstanding returns of two products waiting at a route control's stop are read as pick-ups,
 * their returned quantities stored (one short: 3 of 4) and the pick-ups processed; the returns are
 * processed, the returned pieces booked as soil of the pick-up day, the missing piece is expected
 * from the next day on and nothing is left to pick up on the route.
 */
class StraightEvenReturnJobTest {

	@Test
	void pickUpsOfARouteAreStoredAndProcessedIntoSoilHistory() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// The pick-up date is four days from today, and the soil key checked at the end takes its
		// year of week, week and weekday from this same date.
		Date date = Date.valueOf(LocalDate.now().plusDays(4));
		RouteControl routeControl = data.route(server, date);
		AppServerCache cache = server.bean(AppServerCache.class);
		// The IDs come back in the order of data.products, so index 0 and 1 below line up with the
		// first and second product.
		List<Long> returns = server.inServerSession(mgr -> {
			SelectionCriteria ofRoute = new SelectionCriteria();
			ofRoute.addEqualCondition("routecontrol_id", routeControl.getID());
			// Every return sits at the first stop found for the route control; get(0) fails the
			// test if the route has no stop.
			Stop stop = mgr.genericGetAll(ofRoute, Stop.class).get(0);
			List<Long> made = new ArrayList<>();
			for (Product product : data.products) {
				StraightEvenReturn outstanding = new StraightEvenReturn();
				outstanding.setStop(stop);
				outstanding.setDistributionPoint(data.points.get(0));
				outstanding.setDeliveryScheme(routeControl.getRoute().getDeliveryScheme());
				outstanding.setProduct(product);
				outstanding.setSizeDefinition(data.size);
				outstanding.setFinishingMethod(data.finishing);
				outstanding.setProcessBusinessUnit(server.businessUnit);
				// made.size() is read before the add, so the first product expects 4 and the
				// second 5, the pair the pick-up list is later checked against.
				outstanding.setQtyExpected(4 + made.size());
				outstanding.setPickUpDate(date);
				outstanding.setStatus(new Status(cache.getStatusID("SR", "10", Locale.getDefault())));
				made.add(mgr.genericCreate(outstanding));
			}
			return made;
		});
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		// the customer is visited weekly on the pick-up's weekday: the rest of a short return waits for the next visit
		Day day = new Day(ABSDateUtils.getABSDayOfWeek(date));
		server.inServerSession(mgr -> {
			Customer customer = mgr.genericLoad(data.customer.getID(), Customer.class);
			// The list is replaced rather than appended to, so the pick-up weekday becomes the
			// customer's only linen delivery day.
			customer.setLinenDeliveryDays(new ArrayList<>(List.of(new DeliveryDay(day))));
			mgr.genericUpdate(customer);
			CustomerDeliveryScheme weekly = new CustomerDeliveryScheme(routeControl.getRoute().getDeliveryScheme().getID());
			weekly.setCustomerID(customer.getID());
			weekly.setActive(true);
			weekly.setDay(day);
			return mgr.genericCreate(weekly);
		});
		// The manager calls take route controls wrapped in a RouteControlsArray, here holding just
		// this one.
		RouteControlsArray routes = new RouteControlsArray();
		routes.setRouteControls(new ArrayList<>(List.of(routeControl)));

		// Read before anything is stored, the list must hold exactly the two created returns, in
		// creation order, with their expected quantities.
		ArrayList<DeliveryOrPickUp> pickUps = deliveries.getAllDeliveriesAndPickUps(routes, false, -1, -1);
		assertThat(pickUps).extracting(DeliveryOrPickUp::getID, DeliveryOrPickUp::getQtyExpected).containsExactly(
				tuple(returns.get(0), 4), tuple(returns.get(1), 5));
		// The first return gets 4 - 1 = 3 returned and the second 5 - 0 = 5, so only the first is
		// short.
		pickUps.forEach(pickUp -> pickUp.setQtyReturned(pickUp.getQtyExpected() - (pickUp.getID() == returns.get(0) ? 1 : 0)));
		deliveries.updateAllDeliveriesAndPickUps(routes, new ArrayList<>(pickUps));
		// Processing is handed the list as read back after the update, so it works on the stored
		// quantities rather than on the local objects.
		deliveries.processDeliveriesAndPickUps(routes, deliveries.getAllDeliveriesAndPickUps(routes, false, -1, -1));

		// Once processed, the route offers no pick-up at all.
		assertThat(deliveries.getAllDeliveriesAndPickUps(routes, false, -1, -1)).isEmpty();
		long processed = cache.getStatusID("SR", "20", Locale.getDefault());
		SelectionCriteria outstanding = new SelectionCriteria();
		outstanding.addEqualCondition("status.id", cache.getStatusID("SR", "10", Locale.getDefault()));
		outstanding.addEqualCondition("product.id", data.products.get(0).getID());
		// Exactly one return of the first product is still at the status looked up as SR/10: the
		// short piece, 4 - 3 = 1, dated one week after the pick-up, the next visit on the same
		// weekday.
		assertThat(deliveries.genericGetAll(outstanding, StraightEvenReturn.class)).singleElement().satisfies(rest -> {
			assertThat(rest.getQtyExpected()).isEqualTo(1);
			assertThat(rest.getPickUpDate()).isEqualTo(Date.valueOf(date.toLocalDate().plusDays(7)));
		});
		for (int i = 0; i < 2; i++) {
			// 3 + 2 * i gives 3 for the first product and 5 for the second, the quantities stored
			// before processing; both returns must end at the status looked up as SR/20.
			assertThat(deliveries.genericLoad(returns.get(i), StraightEvenReturn.class).getQtyReturned()).isEqualTo(3 + 2 * i);
			assertThat(deliveries.genericLoad(returns.get(i), StraightEvenReturn.class).getStatus().getID()).isEqualTo(processed);
			// The soil row is looked up by customer, product, size, distribution point and the
			// pick-up date's year of week, week and weekday, and its soil quantity must equal the
			// pieces returned.
			SoilHistory soil = new SoilHistory();
			soil.setCustomerLink(new CustomerLink(data.customer.getID()));
			soil.setProductLink(new ProductLink(data.products.get(i).getID()));
			soil.setSizeDefinitionLink(new SizeDefinitionLink(data.size.getID()));
			soil.setDistributionPoint(data.points.get(0));
			soil.setYear(ABSDateUtils.getYearNumberOfWeek(date));
			soil.setWeek(ABSDateUtils.getWeekNumber(date));
			soil.setDayNumber(ABSDateUtils.getABSDayOfWeek(date));
			assertThat(server.inServerTransaction(mgr -> mgr.getBean(PDSoilHistory.class).getUnique(soil, true)).getQuantitySoil()).isEqualTo(3 + 2 * i);
		}
	}
}
