package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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

import org.junit.jupiter.api.Test;

/**
 * The scan web app's replace smart barcode over RMI: a new smart barcode names the customer of the
 * stop with its route, day and sort sequence; the item is made for the inventory line of the
 * customer's only wearer, and the barcode scanned again loads that item.
 */
class ReplaceSmartBarcodeJobTest {

	@Test
	void newSmartBarcodesMakeItemsOfTheWearerInventoryAndAreLoadedAgain() throws Throwable {
		ScanData data = new ScanData("RSB", 0);
		int day = ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now()));
		String[] codes = { "781" + day + "00420001", "781" + day + "00420002" };
		for (byte number = 1; number <= 7; number++) {
			try {
				data.server.client().getCustomerMgr(null).genericLoad(number, Day.class);
			} catch (Exception missing) {
				Day drivingDay = new Day();
				drivingDay.setDayNumber(number);
				data.server.inServerSession(mgr -> mgr.genericCreate(drivingDay));
			}
		}
		long inventoryID = data.server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, data.server, 9810, 1);
			DistributionPoint point = (DistributionPoint) mgr.getBean(PDDistributionPoint.class).getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0);
			UniqueIdConfiguration range = new UniqueIdConfiguration();
			range.setBusinessUnit(data.server.businessUnit);
			range.setPackageType(1);
			range.setPrimaryId(true);
			range.setFormat("999999999999");
			range.setLength(12);
			range.setMinimumRange("781000000000");
			range.setMaximumRange("781999999999");
			mgr.genericCreate(range);
			routeStop(mgr, data, customer, point, day);
			WearerInventory line = new WearerInventory();
			line.setProduct(data.product);
			line.setSizeDefinition(data.size);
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

		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		List<Long> made = new ArrayList<>();
		for (String code : codes) {
			RouteReturnsPO scanned = scanMgr.getAndValidateSmartBarcodeForReplaceScan(code);
			assertThat(scanned.getFlag()).isEqualTo(1);
			RouteReturnsPO built = scanMgr.validateAndBuildUIFromSmartBarcodeForReplace(scanned, -1, -1);
			assertThat(built.getSelectionList()).isNull();
			UniqueItemNonPool item = scanMgr.processUniqueItemForReplaceSmartBarcodeScan(built).getUniqueItemNonPool();
			assertThat(item.getPrimaryID()).isEqualTo(code);
			assertThat(item.getWearerInventory().getID()).isEqualTo(inventoryID);
			made.add(item.getID());
		}
		assertThat(made).doesNotHaveDuplicates().allMatch(id -> id > 0);
		RouteReturnsPO again = scanMgr.getAndValidateSmartBarcodeForReplaceScan(codes[0]);
		assertThat(again.getFlag()).isZero();
		assertThat(again.getUniqueItemNonPool().getID()).isEqualTo(made.get(0));
		// a code outside every unique ID range is refused
		assertThatThrownBy(() -> scanMgr.getAndValidateSmartBarcodeForReplaceScan("RSBNOTINRANGE")).isInstanceOf(Exception.class);
	}

	/** A route of the plant with the number 781 driven on the day, with a stop at the customer in sort sequence 42. */
	private static void routeStop(obvatia.bl.GenericManager mgr, ScanData data, Customer customer, DistributionPoint point, int day) throws Exception {
		DeliveryScheme weekly = new DeliveryScheme(0, "RSBW", 1, 0);
		weekly.setActive(true);
		mgr.genericCreate(weekly);
		DistrictPlant district = new DistrictPlant();
		district.setPlant(data.server.plant);
		district.setCode("RSBD");
		mgr.genericCreate(district);
		Truck truck = new Truck();
		truck.setCode("RSBT");
		truck.setPlant(data.server.plant);
		mgr.genericCreate(truck);
		Route route = new Route();
		route.setPlant(data.server.plant);
		route.setDeliveryScheme(weekly);
		route.setDistrictPlant(district);
		route.setTruck(truck);
		route.setDrivingDay(new Day(day));
		route.setRouteNumber(781);
		route.setRouteCode("RSB781");
		route.setActive(true);
		mgr.genericCreate(route);
		RouteStop stop = new RouteStop();
		stop.setRoute(route);
		stop.setReturnRoute(route);
		stop.setStopNumber(1);
		stop.setSortSequence((short) 42);
		stop.setCustomer(customer);
		stop.setDeliveryPoint(point.getDeliveryPoint());
		mgr.genericCreate(stop);
	}
}
