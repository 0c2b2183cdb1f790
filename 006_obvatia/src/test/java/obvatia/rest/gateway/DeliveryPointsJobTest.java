/*
 * Tests the gateway's delivery point endpoints over HTTP: a customer's service days for a year,
 * refusals of a bad year or a missing language, the weeks of a customer served on day 2, and
 * cursor paging of extServiceDays. Each test builds its data on the shared JobServer in a server
 * session or transaction, then calls the gateway through WearersJobTest.call and reads the JSON
 * answer. weeklyCustomer makes a customer delivered weekly on a given day and returns the
 * customerServiceDays request ending in yearNumber=, so each caller appends the year it wants.
 */
package obvatia.rest.gateway;

import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The service days of a year for a customer's product at its distribution point, delivered weekly on
 * Mondays, over REST /gateway/deliveryPoints; a year out of range and a request without language refused;
 * the weeks of a customer delivered on Tuesdays.
 */
class DeliveryPointsJobTest {

	@Test
	void serviceDaysOfAYearAreRead() throws Exception {
		JobServer server = JobServer.get();
		// Customer 9675 is delivered on day 1; the returned request lacks only the year, so each
		// call below appends one.
		String days = weeklyCustomer(server, 9675, 1);
		JsonNode year = call(server, "GET", days + "2024", null).body();
		assertThat(year.findValuesAsText("yearNumber")).containsExactly("2024");
		// the Mondays of January 2024
		assertThat(year.findValue("months").get(0).findValuesAsText("dayOfMonth")).containsExactly("1", "8", "15", "22", "29");

		// call fails only on statuses of 500 and above, so a 400 comes back as a Reply whose
		// status and errorCode can be checked.
		WearersJobTest.Reply refused = call(server, "GET", days + "1999", null);
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("CUS118");
		// the language the days are counted in is asked for
		assertThat(call(server, "GET", days.replace("&languageCode=EN", "") + "2024", null).status()).isEqualTo(400);

		// a period still to come: nothing served in it yet
		CustomerJobTest.statuses(server, "PN 30");
		// BASIC_ISO_DATE gives yyyyMMdd; tomorrow is both fromDate and toDate, a one-day period in
		// which no packing note exists yet.
		String later = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		// extServiceDays wraps its entries in resourceList, which must be empty for that period.
		assertThat(call(server, "GET", "/gateway/deliveryPoints/extServiceDays?customerNumber=9675&fromDate=" + later + "&toDate=" + later, null).body()
				.get("resourceList")).isEmpty();
	}

	@Test
	void weeksWhoseMondayIsNoServiceDayAreListed() throws Exception {
		JobServer server = JobServer.get();
		// Customer 9676 is delivered on day 2; findValue takes the first weeks node anywhere in
		// the year's JSON.
		JsonNode weeks = call(server, "GET", weeklyCustomer(server, 9676, 2) + "2024", null).body().findValue("weeks");
		// one Tuesday a week
		assertThat(weeks.findValuesAsText("dayNumber")).hasSizeGreaterThan(50).containsOnly("2");
		// The first week holds exactly one dayNumber, 2.
		assertThat(weeks.get(0).findValuesAsText("dayNumber")).containsExactly("2");
	}

	@Test
	void aProductGroupServedAtTwoDeliveryPointsIsPagedWhole() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		CustomerJobTest.statuses(server, "PN 30");
		// Customer 9677 is made with its first delivery point, which the final assertion expects
		// as DP9677, plus a second point DQ9677 and one product list line; the customer ID is
		// returned for the SQL below.
		long customerID = server.inServerSession(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9677, 1);
			DeliveryPoint second = new DeliveryPoint();
			second.setCode("DQ9677");
			second.setActive(true);
			second.setCustomer(customer);
			mgr.genericCreate(second);
			ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P9677"), customer);
			return customer.getID();
		});
		// a served packing note at each delivery point yesterday, on a route whose stop was made
		LocalDate yesterday = LocalDate.now().minusDays(1);
		server.inServerTransaction(mgr -> {
			// Plain SQL in one transaction: a route control, one stop with STATUS 0, then through
			// insert-select one packing note for each delivery point of the customer (two rows
			// here), dated yesterday with the PN 30 status ID from the cache.
			long route = BillingSql.longValue("select SEQ_ROUTECONTROL.nextval from DUAL");
			BillingSql.update("insert into ROUTECONTROL (ROUTECONTROL_ID) values (?)", route);
			BillingSql.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS) values (SEQ_STOP.nextval, ?, 0)", route);
			BillingSql.update("insert into PACKINGNOTE (PACKINGNOTE_ID, DELIVERYPOINT_ID, ROUTECONTROL_ID, DELIVERYDATE, STATUS_ID) select SEQ_PACKINGNOTE.nextval,"
					+ " DELIVERYPOINT_ID, ?, ?, ? from DELIVERYPOINT where CUSTOMER_ID = ?", route, Date.valueOf(yesterday),
					server.bean(AppServerCache.class).getStatusID("PN", "30", Locale.getDefault()), customerID);
			// Product group GP9677 gets a description in the plant's language equal to its code.
			return BillingSql.update("insert into PRODUCTGROUP_DESC (PRODUCTGROUP_ID, LANGUAGE_ID, DESCRIPTION) select PRODUCTGROUP_ID, ?, CODE from PRODUCTGROUP"
					+ " where CODE = 'GP9677'", server.plant.getLanguage().getID());
		});
		// one product group a page: with both its delivery points
		List<String> paged = new ArrayList<>();
		// The period runs from the day before yesterday to yesterday, with limit=1 so each page
		// carries at most one entry.
		String page = "/gateway/deliveryPoints/extServiceDays?customerNumber=9677&limit=1&fromDate=" + yesterday.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
				+ "&toDate=" + yesterday.format(DateTimeFormatter.BASIC_ISO_DATE);
		// Each next page passes back the previous page's lastCursor and lastTimestamp; the loop
		// ends when a page reports lastCursor 0.
		for (JsonNode body = call(server, "GET", page, null).body();; body = call(server, "GET", page + "&cursor=" + body.get("lastCursor").asLong()
				+ "&sinceTimestamp=" + body.get("lastTimestamp").asText(), null).body()) {
			// Each served entry is recorded as its delivery point code followed by its product
			// group code.
			body.get("resourceList").forEach(served -> paged.add(served.get("deliveryPoint").get("code").asText() + " " + served.get("productGroup").get("code").asText()));
			if (body.get("lastCursor").asLong() == 0) {
				break;
			}
		}
		// Both points of the one group appear, each once, however the entries were split over
		// pages.
		assertThat(paged).containsExactlyInAnyOrder("DP9677 GP9677", "DQ9677 GP9677");
	}

	/** A customer with a product, delivered weekly on the day; the request of its service days up to the year. */
	private static String weeklyCustomer(JobServer server, int number, int day) throws Exception {
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, number, day);
			DeliveryScheme weekly = new DeliveryScheme(0, "W" + number, 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			// The customer's scheme ties the weekly scheme to the customer and to the same day
			// number the customer was made with.
			CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
			scheme.setCustomerID(customer.getID());
			scheme.setActive(true);
			scheme.setDay(new Day(day));
			mgr.genericCreate(scheme);
			// The lambda's result is not used; creating the line is what matters.
			return ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P" + number), customer);
		});
		// The request fixes department 1 and distribution point 1 and uses the codes P, SP and FP
		// followed by the number; languageCode=EN sits just before yearNumber=, which lets the
		// language test strip it with a plain replace.
		return "/gateway/deliveryPoints/customerServiceDays?customerNumber=" + number + "&departmentNumber=1&distributionPointNumber=1&productCode=P" + number
				+ "&sizeDefinitionCode=SP" + number + "&finishingMethodCode=FP" + number + "&showPlannedForPast=N&languageCode=EN&yearNumber=";
	}
}
