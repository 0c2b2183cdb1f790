/*
 * Builds, in one committed block, a customer with a route stop, a route control for the route and
 * a stop linked to that route stop. It then creates a manual invoice, gives it the IN status of
 * code 1 and number 830100, and attaches it to the stop. Next it asks the client's delivery
 * manager for the unsettled invoices of the route stop and expects exactly that number back. The
 * results are compared as doubles because each element is a string that parses to a number.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.DistrictPlant;
import obvatia.util.SelectionCriteria;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * The unsettled invoices of a route stop, asked through the client's delivery manager: an invoice of the stop on a route
 * driven after the first visit, with the status of code 1 of the invoice statuses, is listed by its number.
 */
class UnsettledInvoicesJobTest {

	@Test
	void theUnsettledInvoiceOfTheRouteStopIsListed() throws Exception {
		JobServer server = JobServer.get();
		long routeStopID = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "4", "3", "2", "1"); // code 1 made last: its ID is not 1
			Currency currency = BillingJobData.currency(mgr, "E83");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 83");
			type.setType(13);
			mgr.genericCreate(type);
			Customer customer = BillingJobData.billedCustomer(mgr, 8301, currency);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode("UI83");
			scheme.setFrequency(1);
			scheme.setActive(true);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("UI83");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			// The driving and packing days are Day references made with new Day(1), not rows
			// created in this block.
			route.setDrivingDay(new Day(1));
			route.setPackingDay(new Day(1));
			route.setRouteNumber(8301);
			route.setRouteCode("R8301");
			route.setPlant(server.plant);
			route.setActive(true);
			mgr.genericCreate(route);
			RouteStop routeStop = new RouteStop();
			routeStop.setRoute(route);
			// The route serves as its own return route for this stop.
			routeStop.setReturnRoute(route);
			routeStop.setStopNumber(1);
			routeStop.setCustomer(customer);
			mgr.genericCreate(routeStop);
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setDrivingDate(Date.valueOf("2026-03-02"));
			rc.setOriginalDrivingDate(rc.getDrivingDate());
			mgr.genericCreate(rc);
			Stop stop = new Stop();
			stop.setRouteControl(rc);
			// The query below is given only the route stop's ID. This link, together with the
			// invoice's stop, is what connects that ID to the invoice.
			stop.setRouteStop(routeStop);
			stop.setStopNumber(1);
			stop.setCustomer(customer);
			mgr.genericCreate(stop);
			InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, currency, type, 12), InvoiceHeader.class);
			// The status is found by type and code, so the test does not depend on the IDs the
			// status rows received.
			SelectionCriteria unsettled = new SelectionCriteria();
			unsettled.addEqualCondition("statusType", "IN");
			unsettled.addEqualCondition("code", "1");
			invoice.setStatus(mgr.genericGetAll(unsettled, Status.class).get(0));
			invoice.setInvoiceNumber(830100);
			invoice.setStop(stop);
			mgr.genericUpdate(invoice);
			// Only the route stop's ID leaves the block, because it is the only key the query
			// below takes.
			return routeStop.getID();
		});

		// the number column reads as text in the stand-in's notation ("8.301E+5")
		assertThat(server.client().getDeliveryMgr(null).getUnsettledInvoices(routeStopID, 20260301L)).extracting(Double::valueOf)
				.containsExactly(830100.0);
	}
}
