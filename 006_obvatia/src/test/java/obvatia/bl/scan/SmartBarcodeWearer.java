/*
 * Builds, through the server managers, a customer whose garments get smart barcodes. The
 * constructor first makes sure driving days 1 to 7 exist. In one server transaction it then
 * creates the customer, a 12-digit unique ID range for the route, a route driven on today's
 * weekday with a stop in sort sequence 42, and a wearer with one inventory line whose ID is kept.
 * code(serial) builds a barcode from the route, that day, 42 and the serial, so the barcode falls
 * inside the range and points at the stop. garment runs the replace smart barcode scan on such a
 * code.
 */
package obvatia.bl.scan;

import obvatia.JobServer;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.DistrictPlant;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * A wearer whose garments get smart barcodes, made through the managers: a customer with a stop in
 * sort sequence 42 on a route of the plant driven today, the wearer with one inventory line of the
 * scan data's product, and a unique ID range of the route's smart barcodes (route, day, sort
 * sequence 42, serial: 12 digits).
 */
public final class SmartBarcodeWearer {

	private final ScanData data;
	private final JobServer server;
	private final int route;
	/**
	 * Today's weekday is taken once, at construction, so code and the route's driving day always
	 * agree for the life of the object.
	 */
	private final int day = ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now()));
	/**
	 * ID of the wearer's only inventory line, which the tests compare against the made item's
	 * inventory.
	 */
	final long inventoryID;
	/**
	 * Set by routeStop inside the constructor's transaction.
	 */
	RouteStop routeStop;

	public SmartBarcodeWearer(ScanData data, long customerNumber, int route) throws Exception {
		this.data = data;
		this.server = data.server;
		this.route = route;
		// A failed load of any kind counts as a missing day, and each missing day is created in
		// its own session.
		for (byte number = 1; number <= 7; number++) {
			try {
				server.client().getCustomerMgr(null).genericLoad(number, Day.class);
			} catch (Exception missing) {
				Day drivingDay = new Day();
				drivingDay.setDayNumber(number);
				server.inServerSession(mgr -> mgr.genericCreate(drivingDay));
			}
		}
		// The line's ID is read only after the wearer is created, so it depends on that create
		// also storing the nested employment and line, both flagged 'I'.
		inventoryID = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, customerNumber, 1);
			// Takes the first distribution point of the new customer for department -1.
			DistributionPoint point = (DistributionPoint) mgr.getBean(PDDistributionPoint.class).getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0);
			UniqueIdConfiguration range = new UniqueIdConfiguration();
			range.setBusinessUnit(server.businessUnit);
			range.setPackageType(1);
			range.setPrimaryId(true);
			// For route 781, the range runs from 781000000000 to 781999999999, both 12 characters,
			// matching the format and length.
			range.setFormat("999999999999");
			range.setLength(12);
			range.setMinimumRange(route + "000000000");
			range.setMaximumRange(route + "999999999");
			mgr.genericCreate(range);
			routeStop(mgr, customer, point);
			WearerInventory line = new WearerInventory();
			line.setProduct(data.product);
			line.setSizeDefinition(data.size);
			// Two garments are expected in circulation on this line.
			line.setCircInventory(2);
			line.setDateActive(Date.valueOf("2024-01-01"));
			line.setDateInActive(ABSDateUtils.getABSMaxDate());
			line.setDbFlag('I');
			Wearer wearer = new Wearer();
			wearer.setCustomer(customer);
			wearer.setWearerNumber(1);
			wearer.setFullName("Smart Wearer");
			wearer.setSearchName("Smart Wearer");
			wearer.setSex('F');
			wearer.setDateActive(Date.valueOf("2024-01-01"));
			wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
			WearerEmployment employment = new WearerEmployment();
			employment.setWearer(wearer);
			employment.setSequenceNumber((short) 1);
			employment.setDistributionPoint(point);
			employment.setWearerInventories(new ArrayList<>(List.of(line)));
			employment.setDbFlag('I');
			wearer.setWearerEmployments(new ArrayList<>(List.of(employment)));
			mgr.genericCreate(wearer);
			return line.getID();
		});
	}

	/**
	 * Route padded to three digits, the one-digit weekday, the sort sequence 42 as "0042", and a
	 * four-digit serial. For example, route 781, day 3, serial 1 gives "781300420001", which is 12
	 * digits inside the range.
	 */
	String code(int serial) {
		return String.format("%03d%d0042%04d", route, day, serial);
	}

	/** The garment of a new smart barcode, made as the scan web app's replace smart barcode makes it. */
	public UniqueItemNonPool garment(int serial) throws Exception {
		// The same three calls, in the same order, as the replace smart barcode scan.
		IScanMgr scanMgr = server.client().getScanMgr(null);
		RouteReturnsPO scanned = scanMgr.getAndValidateSmartBarcodeForReplaceScan(code(serial));
		return scanMgr.processUniqueItemForReplaceSmartBarcodeScan(scanMgr.validateAndBuildUIFromSmartBarcodeForReplace(scanned, -1, -1)).getUniqueItemNonPool();
	}

	/** A route of the plant with the number driven today, with a stop at the customer in sort sequence 42. */
	private void routeStop(GenericManager mgr, Customer customer, DistributionPoint point) throws Exception {
		DeliveryScheme weekly = new DeliveryScheme(0, data.prefix + "W", 1, 0);
		weekly.setActive(true);
		mgr.genericCreate(weekly);
		DistrictPlant district = new DistrictPlant();
		district.setPlant(server.plant);
		district.setCode(data.prefix + "D");
		mgr.genericCreate(district);
		Truck truck = new Truck();
		truck.setCode(data.prefix + "T");
		truck.setPlant(server.plant);
		mgr.genericCreate(truck);
		Route driven = new Route();
		driven.setPlant(server.plant);
		driven.setDeliveryScheme(weekly);
		driven.setDistrictPlant(district);
		driven.setTruck(truck);
		// The driving day is today's weekday, the same day encoded in code.
		driven.setDrivingDay(new Day(day));
		driven.setRouteNumber(route);
		driven.setRouteCode(data.prefix + route);
		driven.setActive(true);
		mgr.genericCreate(driven);
		RouteStop stop = new RouteStop();
		stop.setRoute(driven);
		// The route is also the stop's return route.
		stop.setReturnRoute(driven);
		stop.setStopNumber(1);
		// Must stay 42 to match the "0042" part of code.
		stop.setSortSequence((short) 42);
		stop.setInstructionsStartDate(Date.valueOf("2024-01-01"));
		stop.setInstructionsEndDate(ABSDateUtils.getABSMaxDate());
		stop.setCustomer(customer);
		stop.setDeliveryPoint(point.getDeliveryPoint());
		mgr.genericCreate(stop);
		routeStop = stop;
	}
}
