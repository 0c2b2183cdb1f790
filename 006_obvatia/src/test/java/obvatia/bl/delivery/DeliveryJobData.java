/*
 * Builds the master and customer data that the delivery job tests share, creating everything
 * through managers of the running job server. make first ensures that the statuses, stays and
 * delivery note sequence exist. It then creates, in one server session, a customer with one
 * department, two distribution points and two products. Every code, name and reference carries the
 * instance's number, so data of separate instances differ. The instance then offers delivery
 * variations, a route with its route control, a lookup of the customer's packing notes, and a REST
 * client that sends the job user's session header.
 */
package obvatia.bl.delivery;

import obvatia.JobServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The data of a delivery job test, made through the managers in the server: a customer (unique
 * number, own currency) with one department and two distribution points, each with a standard
 * delivery and the two products of the customer's product list (one size, one finishing method,
 * one weighing category, 0.5 kg a piece) on its product list; the statuses, stays and delivery note numbers of the business unit the jobs need.
 */
public final class DeliveryJobData {

	/**
	 * A single shared parser for REST reply bodies.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Bearer token fetched on the first REST call and reused by every later one.
	 */
	private static String token;
	/**
	 * Seeded from the clock so that runs start from different numbers: millis ending in 12345 give
	 * 1234500, and the first instance then gets 1234501.
	 */
	private static final AtomicLong NUMBERS = new AtomicLong(System.currentTimeMillis() % 100000 * 100);

	/**
	 * Taken when the instance is built, so each instance has its own number.
	 */
	final long number = NUMBERS.incrementAndGet();
	public final Customer customer = new Customer();
	final Department department = new Department();
	/**
	 * Filled by create in creation order: points numbered 1 and 2, one standard delivery each, and
	 * two product list lines per point, four in all.
	 */
	final List<DistributionPoint> points = new ArrayList<>();
	public final List<StandardDelivery> standards = new ArrayList<>();
	public final List<ProductListPerDistributionPoint> lines = new ArrayList<>();
	final List<Product> products = new ArrayList<>();
	/**
	 * size, finishing and category are filled and created in createProducts and shared by every
	 * product, variation and list line of the instance.
	 */
	final SizeDefinition size = new SizeDefinition();
	final FinishingMethod finishing = new FinishingMethod();
	final WeighingCategory category = new WeighingCategory();

	/**
	 * masterData runs before create so that the statuses and stays exist. create then runs in one
	 * server session and returns the filled instance.
	 */
	public static DeliveryJobData make(JobServer server) throws Exception {
		masterData(server);
		DeliveryJobData data = new DeliveryJobData();
		server.inServerSession(mgr -> data.create(server, mgr));
		return data;
	}

	/** The statuses, stays and delivery note numbers of the business unit that the delivery jobs need. */
	public static void masterData(JobServer server) throws Exception {
		// Each spec is type:codes, so IN:1,2,3 gives type IN with codes 1, 2 and 3.
		for (String spec : "PN:10,20,25,30,40,5,50,60 CN:30,40 UB:30 UI:10,20,25,30,35,40,70,80 WN:20,30,40 SR:10,20,30 IN:1,2,3".split(" ")) {
			statuses(server, spec.split(":")[0], spec.split(":")[1].split(","));
		}
		// Stay type 2 with the listed numbers; the container tests look up 2-10 and 2-20.
		stays(server, 2, 10, 20, 21, 51, 55, 61, 70);
		server.inServerTransaction(mgr -> {
			// Delivery note number sequence for the business unit's code, from 1 to 99999999,
			// requested on every call of masterData.
			mgr.getBean(PDBusinessUnit.class).createSequence("SEQ_DELIVERYNOTE", server.businessUnit.getCode(), 1, 99999999L);
			return null;
		});
	}

	/** Makes the statuses of the type that are missing and reloads the server's status cache. */
	static synchronized void statuses(JobServer server, String type, String... codes) throws Exception {
		server.inServerSession(mgr -> {
			// Keys join type and code, such as PN/30, so equal codes of different types stay
			// apart.
			List<String> present = new ArrayList<>();
			for (Status status : mgr.genericGetAll(null, Status.class)) {
				present.add(status.getStatusType() + "/" + status.getCode());
			}
			for (String code : codes) {
				if (!present.contains(type + "/" + code)) {
					Status status = new Status();
					status.setStatusType(type);
					status.setCode(code);
					status.setFactoryDescription(type + " " + code);
					mgr.genericCreate(status);
				}
			}
			return null;
		});
		// The status cache is reloaded after every call, whether or not a status was made.
		server.bean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
	}

	/** Makes the stays of the type that are missing and reloads the server's stay cache. */
	static synchronized void stays(JobServer server, int type, int... numbers) throws Exception {
		server.inServerTransaction(mgr -> {
			// Map from stay type to stay number to ID; a number counts as present only under its
			// own type.
			Map<Integer, ? extends Map<Integer, Long>> present = mgr.getBean(PDStay.class).getInnitialCollection();
			for (int number : numbers) {
				if (!present.containsKey(type) || !present.get(type).containsKey(number)) {
					Stay stay = new Stay();
					stay.setStayType((short) type);
					stay.setStayNr(number);
					// Code and description spell out type and number, such as 2-10.
					stay.setCode(type + "-" + number);
					stay.setFactoryDescription("Stay " + type + "-" + number);
					mgr.genericCreate(stay);
				}
			}
			return null;
		});
		// The stay cache is reloaded after every call, like the status cache.
		server.bean(ApplicationAccessMgr.class).createOrUpdateStaysList();
	}

	/** Calls the REST endpoint as a client of the job user at his workstation; answers the status and the body read as JSON. */
	static Reply rest(JobServer server, String method, String path, String body) throws Exception {
		// Runs as the job server's own workstation.
		return rest(server, server.workstation.getID(), method, path, body);
	}

	/** As above at the workstation. */
	static Reply rest(JobServer server, long workstationID, String method, String path, String body) throws Exception {
		// Fetched lazily on the first call; later calls reuse it.
		if (token == null) {
			token = server.restToken();
		}
		// Session header naming the user, workstation, business unit and plant language; only the
		// workstation differs between the two overloads.
		String session = "{\"sysUserProfileID\":" + server.user.getID() + ",\"workstationID\":" + workstationID + ",\"businessUnitID\":"
				+ server.businessUnit.getID() + ",\"languageID\":" + server.plant.getLanguage().getID() + "}";
		// A new HttpClient per call, sent to localhost at the server's REST port; a null body
		// sends no body, and any other string is sent as given.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort + path))
				.header("Content-Type", "application/json").header("Authorization", "Bearer " + token).header("X-Abs-Session", session)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// An empty reply body is returned as null without being parsed.
		return new Reply(response.statusCode(), response.body().isEmpty() ? null : JSON.readTree(response.body()));
	}

	/**
	 * Status code and parsed JSON body of one REST call.
	 */
	record Reply(int status, JsonNode body) {
	}

	/** The delivery variations of the date: amounts 3 and 4 of the two products on the first point, 5 and 6 on the second. */
	void variations(JobServer server, Date date, String reference) throws Exception {
		server.inServerSession(mgr -> {
			// The amount follows list order, points first and then products, so it relies on both
			// lists keeping their creation order.
			int amount = 3;
			for (DistributionPoint point : points) {
				for (Product product : products) {
					DeliveryVariations variation = new DeliveryVariations();
					variation.setDistributionPoint(point);
					variation.setProduct(product);
					variation.setSizeDefinition(size);
					variation.setFinishingMethod(finishing);
					variation.setDeliveryDate(date);
					variation.setAmount(amount++);
					variation.setOrigin(1);
					variation.setReference(reference);
					variation.setProcessingBusinessUnit(server.businessUnit);
					variation.setInternalBusinessUnit(server.businessUnit);
					mgr.genericCreate(variation);
				}
			}
			return null;
		});
	}

	/** The customer's packing notes, read through the client, in the order of their points. */
	List<PackingNote> notes(JobServer server) throws Exception {
		SelectionCriteria criteria = new SelectionCriteria();
		// Selects by customer number, which is this instance's number.
		criteria.addEqualCondition("customernumber", number);
		// Copied into a modifiable list so it can be sorted.
		List<PackingNote> notes = new ArrayList<>(server.client().getDeliveryMgr(null).genericGetAll(criteria, PackingNote.class));
		notes.sort(Comparator.comparingLong(note -> note.getDistributionPoint().getID()));
		return notes;
	}

	/**
	 * A weekly route of the plant with a truck, driven on the date: its route stop and the stop of its
	 * route control at the customer's first point; answers the route control.
	 */
	RouteControl route(JobServer server, Date date) throws Exception {
		// Makes sure days 1 to 7 exist: a failing load counts as a missing day, which is then
		// created in its own session.
		for (byte number = 1; number <= 7; number++) {
			try {
				server.client().getCustomerMgr(null).genericLoad(number, Day.class);
			} catch (Exception missing) {
				Day day = new Day();
				day.setDayNumber(number);
				server.inServerSession(mgr -> mgr.genericCreate(day));
			}
		}
		return server.inServerSession(mgr -> {
			// Here number is the field again, because the loop's byte variable is out of scope.
			DeliveryScheme weekly = new DeliveryScheme(0, "W" + number, 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("D" + number);
			mgr.genericCreate(district);
			Truck truck = new Truck();
			truck.setCode("T" + number);
			truck.setPlant(server.plant);
			truck.setMaxContainers(10);
			mgr.genericCreate(truck);
			Route route = new Route();
			route.setPlant(server.plant);
			route.setDeliveryScheme(weekly);
			route.setDistrictPlant(district);
			route.setTruck(truck);
			// The driving day is the date's day of week as ABSDateUtils counts it, so the route is
			// driven on the date.
			route.setDrivingDay(new Day(ABSDateUtils.getABSDayOfWeek(date)));
			// Keeps the route number to five digits: 1234501 gives 34501.
			route.setRouteNumber((int) (number % 100000));
			route.setRouteCode("R" + number);
			route.setActive(true);
			mgr.genericCreate(route);
			RouteStop routeStop = new RouteStop();
			routeStop.setRoute(route);
			routeStop.setReturnRoute(route);
			routeStop.setStopNumber(1);
			routeStop.setCustomer(customer);
			// The route stop and the route control's stop both go to the delivery point that both
			// distribution points share, each with stop number 1.
			routeStop.setDeliveryPoint(points.get(0).getDeliveryPoint());
			mgr.genericCreate(routeStop);
			RouteControl routeControl = new RouteControl();
			routeControl.setRoute(route);
			routeControl.setDrivingDate(date);
			routeControl.setOriginalDrivingDate(date);
			routeControl.setPlant(server.plant);
			routeControl.setTruck(truck);
			mgr.genericCreate(routeControl);
			Stop stop = new Stop();
			stop.setRouteControl(routeControl);
			stop.setRouteStop(routeStop);
			stop.setStopNumber(1);
			stop.setCustomer(customer);
			stop.setDeliveryPoint(points.get(0).getDeliveryPoint());
			mgr.genericCreate(stop);
			return routeControl;
		});
	}

	/**
	 * Creation order follows the references. The address and currency come before the customer,
	 * and the customer before its cost center, delivery point and department. The products and the
	 * transport article come before the points that use them.
	 */
	private DeliveryJobData create(JobServer server, GenericManager mgr) throws Exception {
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		customer.setLanguage(server.plant.getLanguage());
		customer.setDefaultBU(server.businessUnit);
		Address address = new Address();
		address.setCity("City " + number);
		mgr.genericCreate(address);
		customer.setVisitAddress(address);
		Currency currency = new Currency();
		currency.setCode("E" + number);
		currency.setDecimals(2);
		currency.setExchangeRate(1);
		mgr.genericCreate(currency);
		customer.setCurrency(currency);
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
		department.setNumber(1);
		department.setDescription("Department " + number);
		department.setActive(true);
		department.setCostCenter(costCenter);
		department.setCustomer(customer);
		mgr.genericCreate(department);
		createProducts(server, mgr);
		TransportArticle article = new TransportArticle();
		article.setCode("A" + number);
		mgr.genericCreate(article);
		// Both points share the one delivery point and cost center. Each gets a standard delivery
		// with sequence 1 at the server's plant department, and one list line per product.
		for (int i = 1; i <= 2; i++) {
			DistributionPoint point = new DistributionPoint();
			point.setDistributionPointNumber(i);
			point.setDescription("Point " + i);
			point.setActive(true);
			point.setDepartment(department);
			point.setDeliveryPoint(deliveryPoint);
			point.setCostCenter(costCenter);
			mgr.genericCreate(point);
			points.add(point);
			StandardDelivery standard = new StandardDelivery();
			standard.setDistributionPoint(point);
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(server.plantDepartment);
			standard.setTransportArticle(article);
			mgr.genericCreate(standard);
			standards.add(standard);
			for (Product product : products) {
				ProductListPerDistributionPoint line = new ProductListPerDistributionPoint();
				line.setDistributionPoint(point);
				line.setProduct(product);
				line.setSizeDefinition(size);
				line.setFinishingMethod(finishing);
				mgr.genericCreate(line);
				lines.add(line);
			}
		}
		return this;
	}

	/**
	 * Creates the number-coded product master data, then two products of 0.5 kg each. Both share
	 * the instance's size, finishing and category, and each is put on the customer's product list.
	 */
	private void createProducts(JobServer server, GenericManager mgr) throws Exception {
		Language language = server.plant.getLanguage();
		Fabric fabric = new Fabric();
		fabric.setCode("F" + number);
		mgr.genericCreate(fabric);
		Color color = new Color();
		color.setCode("C" + number);
		mgr.genericCreate(color);
		SizeType sizeType = new SizeType();
		sizeType.setCode("T" + number);
		mgr.genericCreate(sizeType);
		WashingProcess washing = new WashingProcess();
		washing.setCode("W" + number);
		mgr.genericCreate(washing);
		RegistrationUnit unit = new RegistrationUnit();
		unit.setCode("U" + number);
		mgr.genericCreate(unit);
		ProductGroup group = new ProductGroup();
		group.setCode("G" + number);
		group.setActive(true);
		mgr.genericCreate(group);
		Activity activity = new Activity();
		activity.setCode("A" + number);
		activity.setActive(true);
		mgr.genericCreate(activity);
		// These are instance fields, so tests such as the container packing check compare against
		// the category created here.
		category.setCode("W" + number);
		category.setActive(true);
		category.setActivity(activity);
		mgr.genericCreate(category);
		size.setCode("S" + number);
		size.addDescription(new DescriptionObject('I', language, "Size " + number));
		mgr.genericCreate(size);
		finishing.setCode("M" + number);
		finishing.setActive(true);
		finishing.addDescription(new DescriptionObject('I', language, "Folded"));
		mgr.genericCreate(finishing);
		for (int i = 1; i <= 2; i++) {
			Product product = new Product();
			product.setCode("P" + number + "-" + i);
			product.setDescription("Product " + i);
			product.addDescription(new DescriptionObject('I', language, "Product " + i));
			product.setAllLongDescriptions(new ArrayList<>(List.of(new DescriptionObject('I', language, "Product " + i))));
			product.setActive(true);
			product.setFabric(fabric);
			product.setColor(color);
			product.setSizeType(sizeType);
			product.setWashingProcess(washing);
			product.setRegistrationUnit(unit);
			product.setProductGroup(group);
			product.setWeighingCategory(category);
			product.setTheoreticalWeight(0.5);
			// Built from the size's ID, so the size must already be created above.
			ProductSize productSize = new ProductSize(size.getID());
			productSize.setActive(true);
			productSize.setSequenceNumber((short) 1);
			productSize.setTheoreticalWeight(0.5);
			productSize.setDbFlag('I');
			product.setAllProductSizes(new ArrayList<>(List.of(productSize)));
			mgr.genericCreate(product);
			products.add(product);
			ProductListPerCustomer listed = new ProductListPerCustomer();
			// Uses the customer's ID, which is set once create has stored the customer.
			listed.setCustomerID(customer.getID());
			listed.setProduct(product);
			listed.setSizeDefinition(size);
			listed.setFinishingMethod(finishing);
			// Listed from 2020 to 2099, a window that holds the fixed 2030 test dates and today's
			// date plus five days.
			listed.setDateActive(Date.valueOf("2020-01-01"));
			listed.setDateInactive(Date.valueOf("2099-12-31"));
			mgr.genericCreate(listed);
		}
	}
}
