/*
 * Makes customers with their delivery data in the server and checks them from several sides: the
 * client customer manager, the customer service and delivery scheme procedures for next delivery
 * dates, and the REST services. The static helpers are shared with other job tests. days and
 * statuses create reference rows only when a lookup fails, and customer builds one customer with
 * its cost center, department, delivery point and distribution point inside a caller's session.
 * rest sends an authenticated call and parses the JSON answer. Tests call days before making
 * customers, so the day rows the customers point at exist.
 */
package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.exceptions.ServerArchipelException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * Customers with a department, a delivery point and a consumption point each, delivered on their own
 * garment day under a weekly delivery scheme: made in the server, read and changed through the client's
 * customer manager, and their next delivery date found by the customer service and the delivery scheme
 * procedures.
 */
public class CustomerJobTest {

	/** A Monday; Wednesday is ABS day 3, Friday day 5. */
	private static final Date MONDAY = Date.valueOf("2024-03-04");

	/** The days of the week (DAY_ID = ABS day number), made once for the job tests. */
	public static synchronized void days(JobServer server) throws Exception {
		// Loads each day number 1 to 7 through the client and creates only those whose load
		// throws; the method is synchronized so two callers in one JVM do not both create the same
		// day.
		for (byte n = 1; n <= 7; n++) {
			try {
				server.client().getCustomerMgr(null).genericLoad(n, Day.class);
			} catch (Exception missing) {
				Day day = new Day();
				day.setDayNumber(n);
				server.inServerSession(mgr -> mgr.genericCreate(day));
			}
		}
	}

	/** The plant's statuses ("type code") that it does not hold yet, as its reference data holds them. */
	public static synchronized void statuses(JobServer server, String... typesAndCodes) throws Exception {
		for (String typeAndCode : typesAndCodes) {
			// key[0] is the status type and key[1] its code.
			String[] key = typeAndCode.split(" ");
			try {
				// A status the cache cannot find counts as missing: it is created as a new row
				// with ID -1, described by its own type and code string, and the status list is
				// rebuilt so later lookups find it.
				server.bean(AppServerCache.class).getStatusID(key[0], key[1], Locale.getDefault());
			} catch (Exception missing) {
				Status status = new Status(-1, key[0], key[1]);
				status.setFactoryDescription(typeAndCode);
				server.inServerSession(mgr -> mgr.genericCreate(status));
				server.bean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
			}
		}
	}

	/** A customer delivered garments on the day, with a department, a delivery point and a consumption point. */
	public static Customer customer(ApplicationAccessMgr mgr, JobServer server, long number, int day) throws Exception {
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		// The active window spans well before and after any test date, so the customer counts as
		// active throughout.
		customer.setDateActive(Date.valueOf("2020-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		customer.setDefaultBU(server.businessUnit);
		customer.setLanguage(server.plant.getLanguage());
		Address address = new Address();
		address.setCity("City " + number);
		mgr.genericCreate(address);
		customer.setVisitAddress(address);
		// Each customer gets its own currency, coded "C" plus the customer number, with two
		// decimals.
		Currency currency = new Currency();
		currency.setCode("C" + number);
		currency.setDecimals(2);
		mgr.genericCreate(currency);
		customer.setCurrency(currency);
		// Garments are delivered on the given day number only, and the linen delivery days list is
		// empty.
		DeliveryDay delivery = new DeliveryDay(day);
		delivery.setDeliveryType('D');
		customer.setGarmentDeliveryDays(new ArrayList<>(List.of(delivery)));
		customer.setLinenDeliveryDays(new ArrayList<>());
		mgr.genericCreate(customer);
		CostCenter costCenter = new CostCenter();
		costCenter.setCode("CC" + number);
		costCenter.setCustomer(customer);
		mgr.genericCreate(costCenter);
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCode("DP" + number);
		deliveryPoint.setActive(true);
		deliveryPoint.setCustomer(customer);
		mgr.genericCreate(deliveryPoint);
		// The distribution point is never created on its own: flagged 'I' and placed in the
		// department's list, it is written when the department is created.
		DistributionPoint point = new DistributionPoint();
		point.setDistributionPointNumber(1);
		point.setDescription("Point " + number);
		point.setActive(true);
		point.setDeliveryPoint(deliveryPoint);
		point.setCostCenter(costCenter);
		point.setDbFlag('I');
		Department department = new Department();
		department.setNumber(1);
		department.setDescription("Department " + number);
		department.setActive(true);
		department.setCustomer(customer);
		department.setCostCenter(costCenter);
		department.setDistributionPoints(new ArrayList<>(List.of(point)));
		// Point and department refer to each other before the department is saved.
		point.setDepartment(department);
		mgr.genericCreate(department);
		return customer;
	}

	@Test
	void customersAreMadeReadChangedAndGetTheirNextDeliveryDate() throws Exception {
		JobServer server = JobServer.get();
		days(server);
		long[] ids = server.inServerSession(mgr -> {
			DeliveryScheme weekly = new DeliveryScheme(0, "W9100", 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				// i = 0 gives customer 9100 delivered on day 3, and i = 1 gives customer 9101 on
				// day 5; the same day goes on each customer's scheme row.
				Customer customer = customer(mgr, server, 9100 + i, 3 + 2 * i);
				CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
				scheme.setCustomerID(customer.getID());
				scheme.setActive(true);
				scheme.setDay(new Day(3 + 2 * i));
				mgr.genericCreate(scheme);
				made[i] = customer.getID();
			}
			return made;
		});
		ICustomerMgr customers = server.client().getCustomerMgr(null);
		Customer second = customers.genericLoad(ids[1], Customer.class);
		assertThat(second.getName()).isEqualTo("Customer 9101");
		// The Friday of the MONDAY week is the second customer's garment day.
		assertThat(second.isDeliveredGarmOnDate(Date.valueOf("2024-03-08"))).isTrue();
		second.setName("Customer 9101 changed");
		// The rename is written in a server session, then read back through the client manager to
		// show it was stored.
		server.inServerSession(mgr -> {
			mgr.genericUpdate(second);
			return null;
		});
		assertThat(customers.genericLoad(ids[1], Customer.class).getName()).isEqualTo("Customer 9101 changed");
		assertThat(customers.getAllCustomerDeliverySchemes(ids[0])).extracting(DeliveryScheme::getCode).containsExactly("W9100");

		CustomerService service = server.bean(CustomerService.class);
		DeliverySchemeProcedures procedures = server.bean(DeliverySchemeProcedures.class);
		// Both next dates start from MONDAY: day 3 is two days later and day 5 four days later.
		// The scheme procedure for the second customer must agree with the service.
		List<Date> next = server.inServerTransaction(mgr -> List.of(service.getNextDeliveryDateForCustomer(ids[0], MONDAY),
				service.getNextDeliveryDateForCustomer(ids[1], MONDAY),
				procedures.getNextDeliveryDateAccordingToDeliveryScheme(customers.getAllCustomerDeliverySchemes(ids[1]).get(0), server.plant, ids[1],
						null, 2, MONDAY)));
		assertThat(next).containsExactly(Date.valueOf("2024-03-06"), Date.valueOf("2024-03-08"), Date.valueOf("2024-03-08"));

		// "910" occurs in both customers' numbers and names, so both must be found, including the
		// renamed one.
		JsonNode found = rest(server, "GET", "/client/customers/smartSearch?attributes=number,searchName,name,city&searchValue=910&fetchSize=10&pageNumber=1", null);
		assertThat(found.findValuesAsText("name")).contains("Customer 9100", "Customer 9101 changed");
		// one attribute only: the search value still fills the query's four search places
		assertThat(rest(server, "GET", "/client/customers/smartSearch?attributes=name&searchValue=910&fetchSize=10&pageNumber=1", null).findValuesAsText("name"))
				.contains("Customer 9100", "Customer 9101 changed");
		// The first customer's scheme rows hold W9100 and nothing else.
		JsonNode schemes = rest(server, "GET", "/client/customerDeliverySchemes?customerID=" + ids[0], null);
		assertThat(schemes.findValuesAsText("code")).containsExactly("W9100");
	}

	@Test
	void nextDeliveryDateInclMovedInStopsIsTheSchemesNextDeliveryDate() throws Exception {
		JobServer server = JobServer.get();
		days(server);
		long id = server.inServerSession(mgr -> {
			DeliveryScheme weekly = new DeliveryScheme(0, "W9102", 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			Customer customer = customer(mgr, server, 9102, 3);
			CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
			scheme.setCustomerID(customer.getID());
			scheme.setActive(true);
			scheme.setDay(new Day(3));
			mgr.genericCreate(scheme);
			return customer.getID();
		});
		DeliverySchemeProcedures procedures = server.bean(DeliverySchemeProcedures.class);
		// a Monday to come: dates before today are no delivery dates
		Date next = server.inServerTransaction(mgr -> procedures.getNextDeliveryDateInclMovedInStops(Date.valueOf("2030-03-04"), id, -1, -1, false, -1, -1));
		assertThat(next).hasToString("2030-03-06");
	}

	@Test
	void removingOneCustomerDeliverySchemeRowLeavesTheOtherCustomers() throws Exception {
		JobServer server = JobServer.get();
		long weeklyID = server.inServerSession(mgr -> {
			DeliveryScheme weekly = new DeliveryScheme(0, "W9103", 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			// The two scheme rows use customer IDs 910301 and 910302 directly, without customer
			// rows, under the same weekly scheme, so the scheme ID matches both.
			for (long customer = 910301; customer <= 910302; customer++) {
				CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
				scheme.setCustomerID(customer);
				scheme.setActive(true);
				scheme.setDay(new Day(3));
				mgr.genericCreate(scheme);
			}
			return weekly.getID();
		});
		// the scheme id alone keys no single row
		assertThrows(ServerArchipelException.class, () -> server.inServerSession(mgr -> {
			mgr.genericDelete(weeklyID, CustomerDeliveryScheme.class);
			return null;
		}));
		// The second customer's row must survive the failed delete.
		assertThat(server.<Boolean>inServerTransaction(mgr -> mgr.getBean(PDCustomerDeliveryScheme.class).isCustomerDeliverySchemeDefined(910302, weeklyID))).isTrue();
	}

	/**
	 * A call of the REST services with the token of the job tests' user and its session (user, workstation,
	 * business unit) in the X-Abs-Session header; the answer, which must be 2xx.
	 */
	public static JsonNode rest(JobServer server, String method, String path, String json) throws Exception {
		// Built by concatenation from three numeric IDs, so the JSON needs no escaping, then sent
		// Base64-encoded.
		String session = "{\"sysUserProfileID\":" + server.user.getID() + ",\"workstationID\":" + server.workstation.getID()
				+ ",\"businessUnitID\":" + server.businessUnit.getID() + "}";
		// A new HTTP client is made for each call; a null json sends no body, and any other string
		// is sent as the body whatever the method.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort + path))
				.header("Authorization", "Bearer " + server.restToken()).header("Content-Type", "application/json")
				.header("X-Abs-Session", Base64.getEncoder().encodeToString(session.getBytes())).method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
		// The response body is the assertion's description, so a failing status shows the server's
		// message.
		assertThat(response.statusCode()).as(response.body()).isBetween(200, 299);
		return new ObjectMapper().readTree(response.body());
	}
}
