package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The scan web app's route returns over RMI: a new smart barcode scanned on the route control of
 * its route and day names the customer of the stop whose route stop has the barcode's sort
 * sequence; the item is made for the wearer's inventory line and returned on the route at that stop.
 */
class RouteReturnsSmartBarcodeJobTest {

	@Test
	void newSmartBarcodeIsReturnedOnItsRoute() throws Throwable {
		// No pool items are made here: the single item of this test comes from the smart barcode.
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
		// The first stop of the route control is taken as the expected one, since the route has a
		// single route stop.
		Stop stop = data.server.client().getDeliveryMgr(null).genericGetAll(ofRoute, Stop.class).get(0);
		// Today as a long, the day argument of both the scan and the build, next to the route
		// control's ID.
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
}
