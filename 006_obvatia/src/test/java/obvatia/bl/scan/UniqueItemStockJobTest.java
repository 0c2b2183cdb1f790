/*
 * Runs three stock flows through the RMI client against a started job server, each with its own
 * data prefix. The first puts two items in stock with a stock room action, then counts them at B01
 * while their fixed info names A01, and expects them moved to the room's INSPECT location. The
 * second quick-loads two items with consecutive numeric IDs onto a cart and checks their stay,
 * previous stay and scan time. The third receives two new IDs into a stock room location without a
 * purchase order. It checks their status, stay, washes, fixed info, stock transaction, receive
 * history and stock quantity.
 */
package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Unique items over RMI as the desktop's stock room and ORS dialogs handle them: a stock room action
 * puts two items in stock (stay and status), the stock inventory finds them at another location of
 * the stock room and moves them to its INSPECT location; the ORS quick load puts two items on a
 * cart in the stay of the load; two scanned IDs are received into stock without a purchase order.
 */
class UniqueItemStockJobTest {

	@Test
	void itemsPutInStockAreMovedToInspection() throws Throwable {
		ScanData data = new ScanData("UIS", 0);
		List<StockRoomLocation> locations = new ArrayList<>();
		List<UniqueItem> items = data.server.inServerTransaction(mgr -> {
			StockRoom room = new StockRoom();
			room.setCode("UISR");
			room.setName("Unique item stock");
			room.setManagedByBU(data.server.businessUnit);
			mgr.genericCreate(room);
			// Index 0 is A01, index 1 is B01 and index 2 is INSPECT. Every location gets today's
			// inventory check date.
			for (String rowAndLocation : new String[] { "R1 A01", "R1 B01", "INSPECT INSPECT" }) {
				StockRoomLocation location = new StockRoomLocation();
				location.setStockRoom(room);
				location.setRowCode(rowAndLocation.split(" ")[0]);
				location.setLocationCode(rowAndLocation.split(" ")[1]);
				location.setDateLastInvCheck(Date.valueOf(LocalDate.now()));
				mgr.genericCreate(location);
				locations.add(location);
			}
			QualityGrade grade = new QualityGrade();
			grade.setCode("UISN");
			grade.setDescription("New");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			StockRoomService stock = data.server.bean(StockRoomService.class);
			// A stock definition for the room, product and size, and a reservation for the new
			// grade, exist before any item is put in stock.
			stock.createOrGetStockReservationPerGrade(stock.createOrGetStockDefinitionPerItem(room.getID(), data.product.getID(), data.size.getID(), -1, false, true),
					grade.getID(), true);
			List<UniqueItem> made = new ArrayList<>();
			for (int i = 1; i <= 2; i++) {
				UniqueItemFixedInfo fixedInfo = data.fixedInfo(data.prefix + "ID" + i);
				// Each item starts at location index 0, A01.
				fixedInfo.setStockRoomLocation(locations.get(0));
				fixedInfo.setQualityGrade(grade);
				made.add(data.create(data.prefix + "ID" + i, fixedInfo));
			}
			return made;
		});
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		long bu = data.server.businessUnit.getID();
		for (UniqueItem item : items) {
			// Stay type 1 number 10 with status UI 10. The previous stay is then expected to be
			// 1-20, the stay the item held before this action.
			scanMgr.processStockroomActionForUniqueItem(item.getID(), data.stayID(1, 10), data.statusID("10"));
			UniqueItem stocked = scanMgr.getUniqueItemByIDCode(bu, item.getPrimaryID());
			assertThat(stocked.getStay().getID()).isEqualTo(data.stayID(1, 10));
			assertThat(stocked.getPrevStay().getID()).isEqualTo(data.stayID(1, 20));
			assertThat(stocked.getStatus().getID()).isEqualTo(data.statusID("10"));
			assertThat(stocked.getLastScanDate()).isNotNull();

			// counted at B01: found at A01, checked today, so it goes to inspection
			UniqueItem counted = (UniqueItem) data.scanMgr("getUniqueItemForStockInventory", bu, item.getPrimaryID(), locations.get(1).getID());
			// Passes the recreated item returned by the lookup, counted at B01.
			data.scanMgr("processUniqueItemForStockInventory", counted, locations.get(1).getID());
			// The fixed info is reloaded, so the check sees the stored location.
			assertThat(scanMgr.genericLoad(item.getID(), UniqueItemFixedInfo.class).getStockRoomLocation().getID()).isEqualTo(locations.get(2).getID());
		}
	}

	@Test
	void quickLoadPutsTheItemsOnTheCartInTheStayOfTheLoad() throws Throwable {
		ScanData data = new ScanData("UIQ", 0);
		// Nine-digit numeric IDs: 900000000 plus the clock's last six millisecond digits times
		// ten. For example, a clock ending in 123456 gives 901234560 and 901234561. A run one
		// millisecond later starts at 901234570, so the two runs do not overlap.
		long first = 900000000L + System.currentTimeMillis() % 1000000 * 10;
		List<UniqueItem> items = data.server.inServerTransaction(mgr -> {
			List<UniqueItem> made = new ArrayList<>();
			// Exactly two items, `first` and first + 1, which are the bounds of the quick load.
			for (long id = first; id <= first + 1; id++) {
				made.add(data.create(String.valueOf(id), data.fixedInfo(String.valueOf(id))));
			}
			return made;
		});
		// Stay 1-25 is the stay the load should put the items in.
		Stay loading = data.server.client().getScanMgr(null).genericLoad(data.stayID(1, 25), Stay.class);
		// A fixed time, read back below as each item's last scan date.
		Timestamp loaded = Timestamp.valueOf("2030-05-06 07:08:09");

		String answer = data.server.client().getProductMgr(null).quickLoadORSAssembler(String.valueOf(first), String.valueOf(first + 1), 1, 2.5, -1, -1,
				loaded, loading, 1, -1);

		// An empty answer means the load reported nothing.
		assertThat(answer).isEmpty();
		for (UniqueItem item : items) {
			UniqueItem onCart = data.server.client().getScanMgr(null).getUniqueItemByIDCode(data.server.businessUnit.getID(), item.getPrimaryID());
			assertThat(onCart.getStay().getID()).isEqualTo(data.stayID(1, 25));
			// The previous stay 1-20 is the stay the items held before the load.
			assertThat(onCart.getPrevStay().getID()).isEqualTo(data.stayID(1, 20));
			assertThat(onCart.getLastScanDate()).isEqualTo(loaded);
		}
	}

	@Test
	void scannedIDsAreReceivedIntoStockWithoutPurchaseOrder() throws Throwable {
		ScanData data = new ScanData("UIR", 0);
		Object[] roomGradeLocation = data.server.inServerTransaction(mgr -> {
			// the item is bought in the currency of its plant's country
			Plant plant = mgr.genericLoad(data.server.plant.getID(), Plant.class);
			// Only a plant without a country gets a new currency and country, so a plant that
			// already has one keeps it.
			if (plant.getCountry() == null) {
				Currency currency = new Currency();
				currency.setCode("UIR");
				mgr.genericCreate(currency);
				Country country = new Country();
				country.setCode("UR");
				country.setDefaultCurrency(currency);
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			StockRoom room = new StockRoom();
			room.setCode("UIRR");
			room.setName("Receive in stock");
			room.setManagedByBU(data.server.businessUnit);
			mgr.genericCreate(room);
			StockRoomLocation location = new StockRoomLocation();
			location.setStockRoom(room);
			location.setRowCode("R1");
			location.setLocationCode("A01");
			mgr.genericCreate(location);
			QualityGrade grade = new QualityGrade();
			grade.setCode("UIRN");
			grade.setDescription("New");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			return new Object[] { room, grade, location };
		});
		StockRoom room = (StockRoom) roomGradeLocation[0];
		QualityGrade grade = (QualityGrade) roomGradeLocation[1];
		StockRoomLocation location = (StockRoomLocation) roomGradeLocation[2];
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		long bu = data.server.businessUnit.getID();
		List<String> ids = List.of(data.prefix + "ID1", data.prefix + "ID2");

		// The 3 is checked below as each item's washes total. Both IDs go to the single location
		// in the list, under lot "LOT1".
		List<MultiReadDirectIssuePoolBatchContents> received = scanMgr.receiveItemIntoStockMultiRead(ids, room.getID(), data.product.getID(),
				data.size.getID(), grade.getID(), 2, 3, data.issued.getID(), false, -1, new ArrayList<>(List.of(location.getID())), false, null, null, null,
				null, -1, false, "LOT1", false, true, false, bu);

		// One result per ID, in ID order, both validated.
		assertThat(received).extracting(MultiReadDirectIssuePoolBatchContents::isValidatedOK).containsExactly(true, true);
		for (String id : ids) {
			UniqueItem item = scanMgr.getUniqueItemByIDCode(bu, id);
			// Status UI 10 and stay 1-10, the same pair the stock room action sets in the first
			// test.
			assertThat(item.getStatus().getID()).isEqualTo(data.statusID("10"));
			assertThat(item.getStay().getID()).isEqualTo(data.stayID(1, 10));
			assertThat(item.getWashesTotal()).isEqualTo(3);
			UniqueItemFixedInfo fixedInfo = scanMgr.genericLoad(item.getID(), UniqueItemFixedInfo.class);
			assertThat(fixedInfo.getStockRoomLocation().getID()).isEqualTo(location.getID());
			assertThat(fixedInfo.getQualityGrade().getID()).isEqualTo(grade.getID());
			// the receipt is booked on the stock of the grade at the location (new garment: type 10)
			assertThat(data.server.<List<String>>inServerTransaction(mgr -> BillingSql.list("select TRANSACTIONTYPE_ID || '/' || QUANTITY || '/' || TOSTOCKROOMLOCATION_ID"
					+ " from STOCKTRANSACTION where UNIQUEITEM_LINK_ID = ?", rs -> rs.getString(1), item.getID()))).containsExactly("10/1/" + location.getID());
		}
		SelectionCriteria ofProduct = new SelectionCriteria();
		// The product is created new for this run, so the filter on its ID finds only this run's
		// receive history.
		ofProduct.addCondition("PRODUCT_ID", 1, data.product.getID(), 9);
		// One history row per received item, each with the grade and the location's row and
		// location codes.
		assertThat(scanMgr.genericGetAll(ofProduct, ReceiveInStockHistory.class)).hasSize(2).allSatisfy(history -> {
			assertThat(history.getQualityGrade().getID()).isEqualTo(grade.getID());
			assertThat(history.getRowCode()).isEqualTo("R1");
			assertThat(history.getLocationCode()).isEqualTo("A01");
		});
		// Both items are counted as unique stock for the location, product, size, grade and room.
		assertThat(data.server.<Long>inServerTransaction(mgr -> data.server.bean(PDStockQuantity.class)
				.getStockQuantityPerFields(location.getID(), data.product.getID(), data.size.getID(), grade.getID(), false, -1, room.getID()).getQtyUnique()))
				.isEqualTo(2);
	}
}
