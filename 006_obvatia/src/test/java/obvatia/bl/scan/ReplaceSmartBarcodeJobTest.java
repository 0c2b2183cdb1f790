package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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
		// No pool items are made here: the only items of this test come from the smart barcodes
		// themselves.
		ScanData data = new ScanData("RSB", 0);
		// Customer 9810 on route 781 keeps this wearer's customer and unique ID range apart from
		// those of the route returns test on route 784.
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9810, 781);
		String[] codes = { wearer.code(1), wearer.code(2) };
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		List<Long> made = new ArrayList<>();
		for (String code : codes) {
			RouteReturnsPO scanned = scanMgr.getAndValidateSmartBarcodeForReplaceScan(code);
			assertThat(scanned.getFlag()).isEqualTo(1);
			// A null selection list means no choice of wearer or line is left to make, as the
			// customer has only one wearer.
			RouteReturnsPO built = scanMgr.validateAndBuildUIFromSmartBarcodeForReplace(scanned, -1, -1);
			assertThat(built.getSelectionList()).isNull();
			UniqueItemNonPool item = scanMgr.processUniqueItemForReplaceSmartBarcodeScan(built).getUniqueItemNonPool();
			assertThat(item.getPrimaryID()).isEqualTo(code);
			assertThat(item.getWearerInventory().getID()).isEqualTo(wearer.inventoryID);
			made.add(item.getID());
		}
		assertThat(made).doesNotHaveDuplicates().allMatch(id -> id > 0);
		// Flag 0 on the second scan goes with the item that the first pass made for this code
		// being loaded.
		RouteReturnsPO again = scanMgr.getAndValidateSmartBarcodeForReplaceScan(codes[0]);
		assertThat(again.getFlag()).isZero();
		assertThat(again.getUniqueItemNonPool().getID()).isEqualTo(made.get(0));
		// a code outside every unique ID range is refused
		assertThatThrownBy(() -> scanMgr.getAndValidateSmartBarcodeForReplaceScan("RSBNOTINRANGE")).isInstanceOf(Exception.class);
	}
}
