/*
 * Drives the mobile route assistant, bulk packing assistant and truck load assistant endpoints
 * over HTTP against the shared JobServer. Each test builds its data through the generic managers
 * or plain SQL, then calls post, which replaces the plant's licence with one holding only the
 * needed modules, sends the request with the REST token and an optional Abs-Mobile-Session header,
 * asserts HTTP 200 and restores the former licence in a finally block. Answers are parsed as JSON
 * and checked by errorCode and fields, and some outcomes are read back from the database.
 * routeControls and device supply the shared route data and device info.
 */
package obvatia.rest.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryJobData;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.product.Product;
import obvatia.bl.scan.ScanData;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDMobileDevice;
import obvatia.license.LicInfo;
import obvatia.util.ABSCripto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The route assistant, bulk packing and truck load assistant apps over REST with a token, for the plant
 * licensed for the app, on data made through the managers.
 */
class MobileAssistantsJobTest {

	/**
	 * Device info with the fixed uuid MAJT, business unit BU1, plant P1 and system user JOBS; the
	 * two %s receive the app code and the encrypted password, in that order.
	 */
	private static final String DEVICE = "{\"uuid\":\"MAJT\",\"businessUnitCode\":\"BU1\",\"plantCode\":\"P1\",\"appCode\":\"%s\",\"appVersion\":\"9.0.0\","
			+ "\"systemUser\":\"JOBS\",\"password\":\"%s\"}";

	/** Posts the body to the path with a token, while the plant is licensed for the module; the answer's body. */
	private static String post(ABSModules module, String path, String body, String mobileSession) throws Exception {
		// A single module is wrapped in a list so both overloads share one licence swap.
		return post(List.of(module), path, body, mobileSession);
	}

	/** As above, while the plant is licensed for the modules. */
	private static String post(List<ABSModules> modules, String path, String body, String mobileSession) throws Exception {
		JobServer server = JobServer.get();
		// The request is built before the licence changes, so only the send itself runs under the
		// swapped licence.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort + path)).header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + server.restToken()).POST(HttpRequest.BodyPublishers.ofString(body));
		if (mobileSession != null) {
			request.header("Abs-Mobile-Session", mobileSession);
		}
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		// Only the first plant of the current licence is copied; its code, name and ID go into a
		// plant entry listing just the requested modules, each marked Y.
		PlantInfo plant = licensed.getPlants().get(0);
		PlantInfo withModule = new PlantInfo(plant.getCode(), plant.getName(), modules.stream().map(module -> new Module(module.name(), "Y", List.of())).toList());
		withModule.setID(plant.getID());
		LicInfo app = new LicInfo();
		app.getPlants().add(withModule);
		// The new licence is stored under the latest key, the same key used to put the old licence
		// back.
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), app);
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			// A status other than 200 fails with the body as message; refusals such as
			// ERR_LOGIN_003 still arrive as 200 with an error code in the body.
			assertEquals(200, response.statusCode(), response.body());
			return response.body();
		} finally {
			// The licence read before is restored even when the send or the assertion fails, so
			// later tests see the original modules.
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
	}

	private static String device(String appCode) throws Exception {
		// The password goes into the device info encrypted by ABSCripto, while the route
		// assistant's session header carries it in plain text.
		return String.format(DEVICE, appCode, ABSCripto.encryptPassword(JobServer.PASSWORD));
	}

	/**
	 * A route assistant device of the plant (the code) and route controls on 2026-03-03 of new routes of the numbers
	 * (scheme and district of the code), for the driver, ready for the route assistant; or without driver, not yet.
	 */
	private static List<RouteControl> routeControls(JobServer server, String code, Employee driver, int... numbers) throws Exception {
		// Device, scheme and district are created once per call and share the given code; each
		// route number then gets its own route and route control.
		CustomerJobTest.days(server);
		return server.inServerSession(mgr -> {
			MobileDevice device = new MobileDevice();
			device.setCode(code);
			device.setDescription("Route assistant");
			device.setPlant(server.plant);
			device.setRouteAssistant(true);
			mgr.genericCreate(device);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode(code);
			scheme.setFrequency(1);
			scheme.setActive(true);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode(code);
			mgr.genericCreate(district);
			List<RouteControl> created = new ArrayList<>();
			for (int number : numbers) {
				Route route = new Route();
				route.setDeliveryScheme(scheme);
				route.setDistrictPlant(district);
				// Every route is driven on day 2.
				route.setDrivingDay(new Day(2));
				route.setRouteNumber(number);
				route.setRouteCode("R" + number);
				route.setDescription("Route assistant");
				route.setPlant(server.plant);
				route.setActive(true);
				mgr.genericCreate(route);
				RouteControl routeControl = new RouteControl();
				routeControl.setRoute(route);
				routeControl.setPlant(server.plant);
				routeControl.setDrivingDate(Date.valueOf("2026-03-03"));
				// The original driving date starts equal to the driving date.
				routeControl.setOriginalDrivingDate(routeControl.getDrivingDate());
				routeControl.setDriver(driver);
				// POCKETPCSTATUS starts at 3 with a driver and 0 without; the export test starts
				// from 0 and expects 1 afterwards.
				routeControl.setPocketPCStatus(driver == null ? 0 : 3);
				mgr.genericCreate(routeControl);
				created.add(routeControl);
			}
			return created;
		});
	}

	@Test
	void routeAssistantMarksRoutesExported() throws Exception {
		JobServer server = JobServer.get();
		// Two routes, 7301 and 7302, without driver, so both route controls start at
		// POCKETPCSTATUS 0.
		List<RouteControl> routeControls = routeControls(server, "MAJT", null, 7301, 7302);
		String body = "{\"appVersion\":\"9.0.0\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"MAJT\",\"routesList\":[{\"routeID\":" + routeControls.get(0).getID()
				+ "},{\"routeID\":" + routeControls.get(1).getID() + "}]}";
		// The mobile session carries the JOBS user with the unencrypted password.
		String session = "{\"systemUser\":\"JOBS\",\"password\":\"" + JobServer.PASSWORD + "\"}";

		// The answer body of a successful mark is the plain text OK.
		assertEquals("OK", post(ABSModules.ROUTEASSISTANT, "/mobile/ra/v1/markRoutesAsExportedToPDA", body, session));
		for (RouteControl routeControl : routeControls) {
			// Reads each route control's POCKETPCSTATUS over JDBC on the transaction's connection;
			// both must now be 1.
			assertEquals(1, (int) server.inServerTransaction(mgr -> {
				try (PreparedStatement statement = Transaction.getConnection().prepareStatement("select POCKETPCSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?")) {
					statement.setLong(1, routeControl.getID());
					try (ResultSet result = statement.executeQuery()) {
						result.next();
						return result.getInt(1);
					}
				}
			}));
		}
		// The replace changes only mobileDeviceCode, the only place MAJT occurs in the body, so
		// the unknown device NONE is answered ERR_LOGIN_003.
		assertEquals("ERR_LOGIN_003", post(ABSModules.ROUTEASSISTANT, "/mobile/ra/v1/markRoutesAsExportedToPDA", body.replace("MAJT", "NONE"), session));
	}

	@Test
	void routeAssistantDownloadsTheDriversRouteWithThePlantsCurrency() throws Exception {
		JobServer server = JobServer.get();
		// Master data comes first, before DeliveryJobData.make builds the customers below.
		DeliveryJobData.masterData(server);
		// Driver and country are created outside the session lambda so later steps can reuse them
		// after it has run.
		Employee driver = new Employee();
		Country country = new Country();
		server.inServerSession(mgr -> {
			// A currency with 3 decimals becomes the default currency of a new country set on the
			// plant; the download must report PRICEDECIMALS 3 from it.
			Currency currency = new Currency();
			currency.setCode("MAJD");
			currency.setDecimals(3);
			currency.setInvoiceAmountDecimals(2);
			mgr.genericCreate(currency);
			country.setCode("MJ");
			country.setDefaultCurrency(currency);
			mgr.genericCreate(country);
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			plant.setCountry(country);
			mgr.genericUpdate(plant);
			EmployeeFunction function = new EmployeeFunction();
			function.setCode("MAJD");
			mgr.genericCreate(function);
			driver.setEmployeeFunction(function);
			driver.setEmployeeNumber(7390);
			driver.setName("Driver");
			driver.setPlant(server.plant);
			mgr.genericCreate(driver);
			// User MAJD is tied to the driver; its name and password form the mobile session of
			// the download.
			SysUserProfile user = new SysUserProfile();
			user.setName("MAJD");
			user.setPassword("MAJD");
			user.setActive(true);
			user.setUserGroup(server.user.getUserGroup());
			user.setLanguage(server.user.getLanguage());
			user.setEmployee(driver);
			return mgr.genericCreate(user);
		});
		// One route control for route 7390 with the driver and device MAJD, so it starts at
		// POCKETPCSTATUS 3.
		RouteControl routeControlOfDay = routeControls(server, "MAJD", driver, 7390).get(0);
		long routeControl = routeControlOfDay.getID();
		Route route = routeControlOfDay.getRoute();
		// a customer with a stop of the day: a delivery of its first product (linen; 5 packed of 6 ordered) and a pick-up of its second
		DeliveryJobData onCycle = DeliveryJobData.make(server);
		ProductListPerDistributionPoint delivered = onCycle.lines.get(0);
		ProductListPerDistributionPoint pickedUp = onCycle.lines.get(1);
		// The delivered product is given type of merchandise 1 through the client product manager;
		// the download must carry that 1.
		IProductMgr products = server.client().getProductMgr(null);
		Product linen = (Product) products.getProduct(delivered.getProduct().getID());
		linen.setTypeOfMerchandise(1);
		products.updateProduct(linen);
		// Gives the customer the new country, a route stop numbered 1 on the route (return route
		// the same) and a stop of the day's route control, then a packing note with one line and a
		// pick-up at that stop; the stop's ID is returned.
		long stopID = server.inServerSession(mgr -> {
			Customer customer = mgr.genericLoad(onCycle.customer.getID(), Customer.class);
			customer.setCountry(country);
			mgr.genericUpdate(customer);
			RouteStop routeStop = new RouteStop();
			routeStop.setRoute(route);
			routeStop.setReturnRoute(route);
			routeStop.setStopNumber(1);
			routeStop.setCustomer(onCycle.customer);
			routeStop.setActiveDate(Date.valueOf("2026-01-01"));
			routeStop.setInactiveDate(Date.valueOf("2099-12-31"));
			mgr.genericCreate(routeStop);
			Stop stop = new Stop();
			stop.setRouteControl(routeControlOfDay);
			stop.setRouteStop(routeStop);
			stop.setStopNumber(1);
			stop.setCustomer(onCycle.customer);
			mgr.genericCreate(stop);
			// All statuses are loaded once and looked up by type and code through status.
			List<Status> statuses = mgr.genericGetAll(null, Status.class);
			PackingNoteLine line = new PackingNoteLine();
			line.setProduct(delivered.getProduct());
			line.setSizeDefinition(delivered.getSizeDefinition());
			line.setFinishingMethod(delivered.getFinishingMethod());
			// 6 to be delivered and 5 delivered; the download reports the 5 as toDeliverQty.
			line.setToBeDeliveredAmount(6);
			line.setDeliveredAmount(5);
			line.setDbFlag('I');
			PackingNote note = new PackingNote();
			note.setNoteNumber(7390);
			note.setStop(stop);
			note.setDistributionPoint(delivered.getDistributionPoint());
			note.setDeliveryPoint(delivered.getDistributionPoint().getDeliveryPoint());
			note.setDeliveryDate(routeControlOfDay.getDrivingDate());
			note.setStatus(status(statuses, "PN", "10"));
			note.setProcessBU(server.businessUnit);
			note.setInvoiceBU(server.businessUnit);
			note.setPlantDepartment(server.plantDepartment);
			note.setTransportArticle(onCycle.standards.get(0).getTransportArticle());
			// The note gets a mutable list holding its one line, and the line points back at the
			// note before the note is created.
			note.setAllPackingNoteLines(new ArrayList<>(List.of(line)));
			line.setPackingNote(note);
			mgr.genericCreate(note);
			StraightEvenReturn pickUp = new StraightEvenReturn();
			pickUp.setStop(stop);
			pickUp.setDistributionPoint(pickedUp.getDistributionPoint());
			pickUp.setDeliveryScheme(route.getDeliveryScheme());
			pickUp.setProduct(pickedUp.getProduct());
			pickUp.setSizeDefinition(pickedUp.getSizeDefinition());
			pickUp.setFinishingMethod(pickedUp.getFinishingMethod());
			pickUp.setProcessBusinessUnit(server.businessUnit);
			// 3 expected on the pick-up, reported as toPickUpQty.
			pickUp.setQtyExpected(3);
			pickUp.setPickUpDate(routeControlOfDay.getDrivingDate());
			pickUp.setStatus(status(statuses, "SR", "10"));
			mgr.genericCreate(pickUp);
			return stop.getID();
		});
		// a customer of the route off its cycle (a route stop, no stop of the day) for the driver's device, which loads off-cycle customers
		DeliveryJobData offCycle = DeliveryJobData.make(server);
		// Turns on loadOffCycleCustomers for device MAJD, links that device to the driver, and
		// gives the second customer a route stop without stop number plus a standard delivery line
		// of 4 on the route's scheme, with no stop on the driving day.
		server.inServerTransaction(mgr -> {
			MobileDevice device = mgr.getBean(PDMobileDevice.class).getMobileDevice("MAJD", server.plant.getID());
			device.setLoadOffCycleCustomers(true);
			mgr.genericUpdate(device);
			driver.setMobileDevice(device);
			mgr.genericUpdate(driver);
			RouteStop routeStop = new RouteStop();
			routeStop.setRoute(route);
			routeStop.setReturnRoute(route);
			routeStop.setCustomer(offCycle.customer);
			routeStop.setActiveDate(Date.valueOf("2026-01-01"));
			routeStop.setInactiveDate(Date.valueOf("2099-12-31"));
			mgr.genericCreate(routeStop);
			StandardDeliveryLine line = new StandardDeliveryLine();
			line.setStandardDelivery(offCycle.standards.get(0));
			line.setProductListPerDistrPoint(offCycle.lines.get(0));
			line.setDeliveryScheme(new CustomerDeliverySchemePerWeek(route.getDeliveryScheme().getID()));
			line.setFixedRentQuantity(4);
			line.setDateActive(Date.valueOf("2026-01-01"));
			line.setDateInactive(Date.valueOf("2099-12-31"));
			return mgr.genericCreate(line);
		});

		// The licence must hold both ROUTEASSISTANT and WISBASIS; the session logs in as MAJD.
		JsonNode answer = new ObjectMapper().readTree(post(List.of(ABSModules.ROUTEASSISTANT, ABSModules.WISBASIS),
				"/mobile/ra/v1/downloadAllData", "{\"appVersion\":\"9.0.0\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"MAJD\"}",
				"{\"systemUser\":\"MAJD\",\"password\":\"MAJD\"}"));
		assertEquals("OK", answer.get("errorCode").asText(), answer.toString());
		// The route list holds only this driver's route control, identified by its original ID.
		assertEquals(List.of(String.valueOf(routeControl)), answer.get("routeList").findValuesAsText("originalRouteID"));
		// Of all configuration entries only the one coded PRICEDECIMALS is kept; its value 3 is
		// the country currency's decimals.
		assertEquals(List.of("3"), answer.get("configurationList").findParents("code").stream().filter(c -> c.get("code").asText().equals("PRICEDECIMALS"))
				.map(c -> c.get("value").asText()).toList());
		// the stop of the day, driven by the route
		JsonNode stop = answer.get("routeList").get(0).get("stopList").get(0);
		// The stop's driving instructions equal the route description given in routeControls.
		assertEquals(List.of(stopID, onCycle.customer.getID(), "Route assistant"), List.of(stop.get("originalID").asLong(), stop.get("customerID").asLong(),
				stop.get("drivingInstructions").asText()));
		// the customers: that of the stop and that visited off its cycle
		assertEquals(List.of(onCycle.customer.getID(), offCycle.customer.getID()), answer.get("customersList").findValuesAsText("id").stream().map(Long::valueOf).toList());
		// the products with their descriptions, type of merchandise and active flag
		JsonNode linenProduct = answer.get("productList").findParents("id").stream().filter(product -> product.get("id").asLong() == delivered.getProduct().getID())
				.findFirst().orElseThrow();
		// The delivered product's description, the type 1 set above and an active flag of true.
		assertEquals(List.of("Product 1", "1", "true"), List.of(linenProduct.get("productDesc").asText(), linenProduct.get("typeOfMerchandise").asText(),
				linenProduct.get("activeYN").asText()));
		// the delivery (type 1) and the pick-up (type 2) at the stop
		assertEquals(List.of("1 " + delivered.getProduct().getID() + " 5", "2 " + pickedUp.getProduct().getID() + " 3"), answer.get("deliveryPickUpList")
				.findParents("stopId").stream().filter(line -> line.get("stopId").asLong() == stopID)
				.map(line -> line.get("deliverPickUpType").asText() + " " + line.get("productId").asText() + " " + (line.get("deliverPickUpType").asInt() == 1
						? line.get("toDeliverQty").asText() : line.get("toPickUpQty").asText())).sorted().toList());
		// The off-cycle customer's standard delivery line brings its product list line into
		// consumpPointProdList, as the only entry there.
		assertEquals(List.of(offCycle.lines.get(0).getID()), answer.get("consumpPointProdList").findParents("consumptionPoint_id").stream()
				.map(product -> product.get("plpd_id").asLong()).toList());
	}

	/**
	 * Throws NoSuchElementException when no status has that type and code.
	 */
	private static Status status(List<Status> statuses, String type, String code) {
		return statuses.stream().filter(status -> type.equals(status.getStatusType()) && code.equals(status.getCode())).findFirst().orElseThrow();
	}

	@Test
	void bulkPackingAssistantLogsInWithThePlantsSettings() throws Exception {
		JobServer server = JobServer.get();
		// Stores BPAGROUPSEQ ABCD and BPAPACKBYDEPARTMENT 0 for the plant, then TaskSystemSetting
		// is run for the plant before the login.
		server.inServerSession(mgr -> {
			for (String[] nameValue : new String[][] { { "BPAGROUPSEQ", "ABCD" }, { "BPAPACKBYDEPARTMENT", "0" } }) {
				SystemSetting setting = new SystemSetting();
				setting.setName(nameValue[0]);
				setting.setValue(nameValue[1]);
				setting.setPlant(server.plant);
				mgr.genericCreate(setting);
			}
			return null;
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();

		JsonNode answer = new ObjectMapper().readTree(post(ABSModules.BULKPACKINGASSISTANT, "/mobile/bpa/v1/login",
				"{\"restMobileDeviceInfoDTO\":" + device("BPA") + "}", null));
		assertEquals("OK", answer.get("errorCode").asText(), answer.toString());
		// The login answer includes the stored BPAPACKBYDEPARTMENT value, 0.
		assertEquals("0", answer.get("systemSettings").get("BPAPACKBYDEPARTMENT").asText());
		// a call after the login finds the login's session
		JsonNode days = new ObjectMapper().readTree(post(ABSModules.BULKPACKINGASSISTANT, "/mobile/bpa/v1/getDeliveryDays", "{\"restMobileDeviceInfoDTO\":" + device("BPA") + "}", null));
		// The second call sends the same device info and no session header, and must still be
		// answered OK.
		assertEquals("OK", days.get("errorCode").asText(), days.toString());
	}

	@Test
	void truckLoadAssistantLogsInAtAWorkstationWithALocalPrintServer() throws Exception {
		JobServer server = JobServer.get();
		// A local print server on localhost and a TruckLoadAssistant dialog with two predefined
		// reports, ConsignmentNote and BillOfLading, each with a print configuration attached to
		// the new workstation MAJT.
		LocalPrintServer printServer = new LocalPrintServer();
		printServer.setCode("MAJT");
		printServer.setHostname("localhost");
		Dialogs dialog = new Dialogs();
		dialog.setCode("TruckLoadAssistant");
		dialog.setActive(true);
		Workstation workstation = new Workstation();
		server.inServerSession(mgr -> {
			mgr.genericCreate(printServer);
			mgr.genericCreate(dialog);
			List<FormPrintConfiguration> configurations = new ArrayList<>();
			for (String report : List.of("ConsignmentNote", "BillOfLading")) {
				PredefinedReport predefined = new PredefinedReport();
				predefined.setDialogs(dialog);
				predefined.setRptFileName(report + ".rpt");
				mgr.genericCreate(predefined);
				FormPrintConfiguration configuration = new FormPrintConfiguration();
				configuration.setPredefinedReportSettings(predefined);
				configuration.setPrinterName("Printer " + report);
				configuration.setNumberOfCopies(1);
				configuration.setDbFlag('I');
				configurations.add(configuration);
			}
			workstation.setCode("MAJT");
			workstation.setDescription("Truck loading");
			workstation.setPlant(server.plant);
			workstation.setBusinessUnit(server.businessUnit);
			workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
			workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
			workstation.setLocalPrintServer(printServer);
			workstation.setFormPrintConfigurations(configurations);
			return mgr.genericCreate(workstation);
		});

		JsonNode answer = new ObjectMapper().readTree(post(ABSModules.TRUCKLOADASSISTANT, "/mobile/tla/v1/login",
				"{\"workstationCode\":\"MAJT\",\"restMobileDeviceInfoDTO\":" + device("TLA") + "}", null));
		assertEquals("OK", answer.get("errorCode").asText(), answer.toString());
		// The login at MAJT returns the print server's host, and both report flags must be true.
		assertEquals("localhost", answer.get("localPrintServerHost").asText());
		assertEquals(true, answer.get("hasConsignmentNoteReport").asBoolean() && answer.get("hasBillOfLadingReport").asBoolean());
		// The same login at workstation WS1 is answered ERR_LOGIN_017.
		JsonNode noPrintServer = new ObjectMapper().readTree(post(ABSModules.TRUCKLOADASSISTANT, "/mobile/tla/v1/login",
				"{\"workstationCode\":\"WS1\",\"restMobileDeviceInfoDTO\":" + device("TLA") + "}", null));
		assertEquals("ERR_LOGIN_017", noPrintServer.get("errorCode").asText());
	}

	/**
	 * The bulk packing assistant scans the logo mat of a bulk packing line (no ID code: the mat in the line's stock
	 * location) that is at no customer's distribution point and on no packing note: the scan fails after the line was
	 * marked packed and its stock location freed, and is refused (ERR_SCAN_009) with neither change kept.
	 */
	@Test
	void bulkPackingAssistantsRefusedLogoMatScanLeavesTheLineUnpacked() throws Exception {
		JobServer server = JobServer.get();
		// A unique item made through ScanData; its ID places it in the stock location created
		// next.
		long itemID = new ScanData("MAL", 1).items.get(0).getID();
		long line = server.inServerTransaction(mgr -> {
			// Stock location MAL1 of the business unit is inserted with OCCUPIEDBYROUTE_ID 1, the
			// item is moved into it, and a bulk packing line is added on it with 1 to be packed, 0
			// packed, sequence 1 and type 1.
			BillingSql.update("insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, BUSINESSUNIT_ID, LOCATION, OCCUPIEDBYROUTE_ID)"
					+ " values (SEQ_ACTIVESTOCKLOCATION.nextval, ?, 'MAL1', 1)", server.businessUnit.getID());
			// The highest ID is taken as the row just inserted.
			long location = BillingSql.first("select max(ACTIVESTOCKLOCATION_ID) from ACTIVESTOCKLOCATION", rs -> rs.getLong(1));
			BillingSql.update("update UNIQUEITEM set ACTIVESTOCKLOCATION_ID = ? where UNIQUEITEM_ID = ?", location, itemID);
			BillingSql.update("insert into ROUTECONTROLBULKPACKING (ROUTECONTROLBULKPACKING_ID, ACTIVESTOCKLOCATION_ID, QUANTITYTOBEPACKED, QUANTITYPACKED,"
					+ " SEQUENCENUMBER, TYPE) values (SEQ_ROUTECONTROLBULKPACKING.nextval, ?, 1, 0, 1, 1)", location);
			return BillingSql.first("select max(ROUTECONTROLBULKPACKING_ID) from ROUTECONTROLBULKPACKING", rs -> rs.getLong(1));
		});

		// idCode is empty and the device uuid MAJT is replaced with another value; the line ID
		// links the scan to the packing line just made.
		JsonNode answer = new ObjectMapper().readTree(post(ABSModules.BULKPACKINGASSISTANT, "/mobile/bpa/v1/updateCustomerLogoMatRecords",
				"{\"restMobileDeviceInfoDTO\":" + device("BPA").replace("MAJT", "5f0c7a2e-3b1d-4c8e-9a6f-0d2b4e6f8a1c") + ",\"idCode\":\"\",\"bulkPackingLineID\":" + line + "}", null));

		assertEquals("ERR_SCAN_009", answer.get("errorCode").asText(), answer.toString());
		// After the refusal QUANTITYPACKED is still 0 and the location's OCCUPIEDBYROUTE_ID is
		// still 1.
		assertEquals(List.of(0L, 1L), server.inServerTransaction(mgr -> List.of(
				BillingSql.first("select QUANTITYPACKED from ROUTECONTROLBULKPACKING where ROUTECONTROLBULKPACKING_ID = ?", rs -> rs.getLong(1), line),
				BillingSql.first("select OCCUPIEDBYROUTE_ID from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = (select ACTIVESTOCKLOCATION_ID"
						+ " from UNIQUEITEM where UNIQUEITEM_ID = ?)", rs -> rs.getLong(1), itemID))));
	}
}
