/*
 * Two tests, each committing its setup in one server transaction and reading the results back in
 * later ones. The first makes a stock room, a location, a new-garment grade and a correction
 * reason, then for each of two products creates the stock definition and the reservation per grade
 * and corrects stock in and then out at that location. The second makes a pick list with two
 * lines, confirms picking on the first line, completes the list, and checks the status and the
 * kept quantity.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.garment.PDPickList;

import org.junit.jupiter.api.Test;

/**
 * Stock of two products in a stock room location, put in and taken out by stock corrections of the stock room service
 * as the stock register does it, and read back; a pick list of two lines, one picked and the list completed (closed, the
 * picked quantity kept).
 */
class StockRoomJobTest {

	@Test
	void stockIsCorrectedInAndOutOfALocation() throws Exception {
		JobServer server = JobServer.get();
		StockRoomService service = server.bean(StockRoomService.class);
		long[] grades = server.inServerTransaction(mgr -> {
			StockRoom room = new StockRoom();
			room.setCode("SRJ1");
			room.setName("Stock room job");
			room.setManagedByBU(server.businessUnit);
			mgr.genericCreate(room);
			StockRoomLocation location = new StockRoomLocation();
			location.setStockRoom(room);
			location.setLocationCode("A01");
			location.setRowCode("R1");
			mgr.genericCreate(location);
			QualityGrade grade = new QualityGrade();
			grade.setCode("SRJN");
			grade.setDescription("New");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			ReasonCode reason = new ReasonCode();
			reason.setCode("SRJC");
			reason.setDescription("Correction");
			mgr.genericCreate(reason);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				long[] productSize = GarmentJobData.productSize(mgr, "SRJP" + i);
				long item = service.createOrGetStockDefinitionPerItem(room.getID(), productSize[0], productSize[1], -1, false, true);
				made[i] = service.createOrGetStockReservationPerGrade(item, grade.getID(), true);
				StockReservationPerGrade srpg = service.getStockReservationPerGrade(room.getID(), productSize[0], productSize[1], -1, false, grade.getID());
				// Worked numbers: for i = 0 the stock goes in by 5 and out by 2, leaving 3; for i
				// = 1 it goes in by 6 and out by 2, leaving 4.
				service.correctStockReservation(srpg, 5 + i, reason, location.getID(), true);
				service.correctStockReservation(srpg, -2, reason, location.getID(), true);
			}
			return made;
		});
		assertThat(server.<Long>inServerTransaction(mgr -> service.getSumQtyNonUnique(grades[0]))).isEqualTo(3);
		assertThat(server.<Long>inServerTransaction(mgr -> service.getSumQtyNonUnique(grades[1]))).isEqualTo(4);
	}

	@Test
	void pickListIsPickedAndCompleted() throws Exception {
		JobServer server = JobServer.get();
		PDPickList pickLists = server.bean(PDPickList.class);
		long[] ids = server.inServerTransaction(mgr -> {
			BillingJobData.statuses(mgr, "PL", "30");
			PickList pickList = new PickList();
			pickList.setPicklistNumber(9711);
			mgr.genericCreate(pickList);
			// Index 0 holds the pick list id and indexes 1 and 2 hold the line ids, each line set
			// to pick 3.
			long[] made = { pickList.getID(), 0, 0 };
			for (int i = 1; i <= 2; i++) {
				PickListLine line = new PickListLine();
				line.setPickList(pickList);
				line.setQtyToPick(3);
				made[i] = mgr.genericCreate(line);
			}
			return made;
		});
		server.inServerTransaction(mgr -> {
			// Confirms a picked quantity of 3 on the first line only; the second line is never
			// picked.
			server.bean(PickListGenerator.class).processConfirmPickingNonUniqueAll(false, 3, ids[0], ids[1], -1, false);
			return null;
		});
		assertThat(server.<Integer>inServerTransaction(mgr -> pickLists.isPickListCompletelyConfirmed(ids[0]))).isEqualTo(1);
		server.inServerTransaction(mgr -> {
			server.bean(StockRoomService.class).processCompletePickingEmpty(ids[0]);
			return null;
		});
		assertThat(server.<Integer>inServerTransaction(mgr -> pickLists.isPickListCompletelyConfirmed(ids[0]))).isZero();
		assertThat(server.client().getCustomerMgr(null).genericLoad(ids[0], PickList.class).getStatus().getID())
				.isEqualTo(server.bean(AppServerCache.class).getStatusID("PL", "30", null));
		assertThat(server.client().getCustomerMgr(null).genericLoad(ids[1], PickListLine.class).getQtyPicked()).isEqualTo(3);
	}
}
