package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.license.LicInfo;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The scan web app's route returns over RMI: a new smart barcode scanned on the route control of
 * its route and day names the customer of the stop whose route stop has the barcode's sort
 * sequence; the item is made for the wearer's inventory line and returned on the route at that stop.
 */
class RouteReturnsSmartBarcodeJobTest {

	@Test
	void newSmartBarcodeIsReturnedOnItsRoute() throws Throwable {
		ScanData data = new ScanData("RRS", 0);
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9813, 784);
		Date today = Date.valueOf(LocalDate.now());
		// the route control of the route driven today, with the stops of its route stops
		long routeControlID = data.server.inServerSession(mgr -> {
			RouteControl routeControl = new RouteControl();
			routeControl.setRoute(wearer.routeStop.getRoute());
			routeControl.setDrivingDate(today);
			routeControl.setOriginalDrivingDate(today);
			routeControl.setPlant(data.server.plant);
			return mgr.genericCreate(routeControl);
		});
		SelectionCriteria ofRoute = new SelectionCriteria();
		ofRoute.addEqualCondition("routecontrol_id", routeControlID);
		Stop stop = data.server.client().getDeliveryMgr(null).genericGetAll(ofRoute, Stop.class).get(0);
		long day = ABSDateUtils.fromDateToLong(today);
		IScanMgr scanMgr = data.server.client().getScanMgr(null);

		RouteReturnsPO scanned = scanMgr.getAndValidateSmartBarcodeForRouteReturnsScan(wearer.code(1), routeControlID, day);
		RouteReturnsPO built = scanMgr.validateAndBuildUIFromSmartBarcode(scanned, routeControlID, day);
		assertThat(built.getSelectionList()).isNull();
		RouteReturnsPO returned = scanMgr.processUniqueItemForRouteReturnsScan(built, routeControlID, true);

		assertThat(returned.getUniqueItemNonPool().getPrimaryID()).isEqualTo(wearer.code(1));
		assertThat(returned.getUniqueItemNonPool().getWearerInventory().getID()).isEqualTo(wearer.inventoryID);
		assertThat(returned.getStopIdForAddingItemToRoute()).isEqualTo(stop.getID());
		assertThat(returned.getRouteTransactionId()).isPositive();
	}

	/**
	 * A route completed (in a plant licensed for smart barcodes) with a returned garment of a
	 * ten-character ID code, still expected back, of a wearer who leaves in a month while the
	 * inventory line has no end date: with no garment left in circulation, a non unique item is made
	 * for the line with the wearer's end flag (automatic flag 8) from the wearer's end date.
	 */
	@Test
	void completedRouteFlagsTheGarmentOfALeavingWearerWithTheWearersEndDate() throws Throwable {
		ScanData data = new ScanData("RRE", 0);
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9814, 786);
		long itemID = wearer.garment(1).getID();
		Date today = Date.valueOf(LocalDate.now());
		Date leaves = Date.valueOf(LocalDate.now().plusMonths(1));
		AppServerCache cache = data.server.bean(AppServerCache.class);
		long[] ids = data.server.inServerTransaction(mgr -> {
			try {
				cache.getStatusID("UI", "70", Locale.getDefault());
			} catch (Exception missing) {
				Status expected = new Status(-1, "UI", "70");
				expected.setFactoryDescription("UI 70");
				mgr.genericCreate(expected);
			}
			Flag flag = new Flag();
			flag.setCode("RREF8");
			mgr.genericCreate(flag);
			AutomaticFlag wearerEnd = new AutomaticFlag(8);
			wearerEnd.setFlag(flag);
			data.server.bean(ScanMgr.class).updateAutomaticFlag(wearerEnd);
			RouteControl routeControl = new RouteControl();
			routeControl.setRoute(wearer.routeStop.getRoute());
			routeControl.setDrivingDate(today);
			routeControl.setOriginalDrivingDate(today);
			routeControl.setPlant(data.server.plant);
			mgr.genericCreate(routeControl);
			return new long[] { routeControl.getID(), flag.getID() };
		});
		data.server.bean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
		long expectedID = cache.getStatusID("UI", "70", Locale.getDefault());
		data.server.inServerTransaction(mgr -> {
			BillingSql.update("update UNIQUEITEM set PRIMARYID = ?, STATUS_ID = ? where UNIQUEITEM_ID = ?", "RRE0000001", expectedID, itemID);
			BillingSql.update("update UNIQUEITEMFIXEDINFO set REASONCODE_ID = ? where UNIQUEITEM_ID = ?", data.issued.getID(), itemID);
			BillingSql.update("update WEARERINVENTORY set CIRCINVENTORY = 0 where WEARERINVENTORY_ID = ?", wearer.inventoryID);
			BillingSql.update("update WEARER set DATEINACTIVE = ? where WEARER_ID = (select WE.WEARER_ID from WEAREREMPLOYMENT WE join WEARERINVENTORY WI"
					+ " on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID where WI.WEARERINVENTORY_ID = ?)", leaves, wearer.inventoryID);
			RouteTransaction returned = new RouteTransaction();
			returned.setRouteTransactionType(new RouteTransactionType(303));
			returned.setRouteControl(new RouteControl(ids[0]));
			returned.setNumberValue1(itemID);
			returned.setStringValue1("RRE0000001");
			return mgr.genericCreate(returned);
		});

		// the plant licensed for smart barcodes while the route is completed
		ServerMgr serverMgr = data.server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = new PlantInfo(data.server.plant.getCode(), data.server.plant.getName(), List.of(new Module(ABSModules.SMARTBARCODES.name(), "Y", List.of())));
		plant.setID(data.server.plant.getID());
		LicInfo withSmartBarcodes = new LicInfo();
		withSmartBarcodes.getPlants().add(plant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), withSmartBarcodes);
		try {
			data.server.client().getScanMgr(null).processRouteComplete(ids[0]);
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		SelectionCriteria ofLine = new SelectionCriteria();
		ofLine.addEqualCondition("wearerInventory", wearer.inventoryID);
		List<NonUniqueItem> made = data.server.client().getScanMgr(null).genericGetAll(ofLine, NonUniqueItem.class);
		assertThat(made).extracting(item -> item.getFlag() == null ? 0 : item.getFlag().getID(), NonUniqueItem::getFlagStartDate)
				.containsExactly(tuple(ids[1], leaves));
	}
}
