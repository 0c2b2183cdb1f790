/*
 * Tests the PWB manager and the HL7 import against the shared JobServer. Each test first builds
 * its data (customers, rooms, residents, batches, items) inside a server transaction and gets the
 * new IDs back, usually as a long array with fixed slots. It then calls the manager through the
 * server's client, or runs plant process 67. Finally it checks the result through the manager or
 * through direct SQL in a new transaction. Every manager call comes after the setup lambda has
 * returned, and each test uses its own customer numbers and codes so that tests on the shared
 * server do not pick up each other's data.
 */
package obvatia.bl.pwb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryJobData;
import obvatia.bl.delivery.Status;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentJobData;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Two residents of a residential customer selected into a new batch at the workstation, as the desktop client's
 * selection dialog does through the PWB manager: each gets a client delivery note in the batch, read back by the client;
 * residents discharged by the HL7 import.
 */
class PWBJobTest {

	@Test
	void clientsSelectedIntoABatchGetTheirDeliveryNotes() throws Exception {
		JobServer server = JobServer.get();
		IPWBMgr pwb = server.client().getPWBMgr(null);
		// The number is read before the batch is created, and the last assertion expects the next
		// number to be one higher. For example, if 5 is returned here, the batch is saved as 5 and
		// the next call must return 6.
		long number = pwb.getNextAvailableBatchNumber(2026, 10);
		// The array holds the batch ID, the customer ID and then the two resident IDs, in that
		// order.
		long[] ids = server.inServerTransaction(mgr -> {
			// Creates the SEQ_CLIENTDELNOTE sequence for this business unit's code, running from 1
			// to 99999999, before any client is selected into the batch.
			server.bean(PDBusinessUnit.class).createSequence("SEQ_CLIENTDELNOTE", server.businessUnit.getCode(), 1, 99999999);
			Customer customer = CustomerJobTest.customer(mgr, server, 9702, 3);
			// Gives the new customer a residential settings record, saved under its ID.
			mgr.genericCreate(new CustomerResidentialSettings(customer.getID()));
			DepartmentRoom room = new DepartmentRoom();
			// Uses the customer's first department; get(0) throws if the customer was created
			// without one.
			room.setDepartment(server.bean(PDDepartment.class).getInfoCollection(customer.getID(), false).get(0));
			// Passes -1 as the department argument and takes the first distribution point returned
			// for the customer.
			room.setDistributionPoint((DistributionPoint) server.bean(PDDistributionPoint.class).getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0));
			room.setRoomNumber("101");
			room.setActive(true);
			mgr.genericCreate(room);
			Batch batch = new Batch();
			batch.setBatchNumber(number);
			batch.setYear(2026);
			batch.setWeek(10);
			batch.setBatchDate(Date.valueOf("2026-03-02"));
			batch.setBusinessUnit(server.businessUnit);
			// The last two slots start at zero and are filled by the loop below.
			long[] made = { mgr.genericCreate(batch), customer.getID(), 0, 0 };
			// Both residents are active from 2024-01-01 to 2099-12-31, so they are active on the
			// batch date 2026-03-02, and they get client numbers 1 and 2.
			for (int i = 0; i < 2; i++) {
				ClientResident client = new ClientResident();
				client.setCustomer(customer);
				client.setClientNumber(i + 1);
				client.setName("Resident " + i);
				client.setDateActive(Date.valueOf("2024-01-01"));
				client.setDateInactive(Date.valueOf("2099-12-31"));
				client.setBillingInfo(new ClientBillingInfo());
				client.setDepartmentRoom(room);
				made[2 + i] = mgr.genericCreate(client);
			}
			return made;
		});
		for (int i = 0; i < 2; i++) {
			// Only the batch, customer and client IDs and the resident's name are given; every
			// other argument is null, -1 or 0. Each call must return a saved note, that is, one
			// with a positive ID.
			ClientDeliveryNote note = pwb.processSelectClient(ids[0], ids[1], ids[2 + i], "Resident " + i, null, null, -1, 0, 0, 0, null, null, -1, -1, 0);
			assertThat(note.getID()).isPositive();
		}
		// Two selections must give two notes in the batch, one for each resident.
		assertThat(pwb.getNumberOfClientDelNotesInBatch(ids[0], 0)).isEqualTo(2);
		// The client ID comes first and the batch ID second here, the reverse of the order used in
		// the selection calls above.
		assertThat(pwb.getClientDelNoteIDInBatch(ids[3], ids[0])).isPositive();
		assertThat(pwb.getNextAvailableBatchNumber(2026, 10)).isEqualTo(number + 1);
	}

	/**
	 * The HL7 import (plant process 67, started by the process runner) of two discharges (A03) of residents of the customer that
	 * the plant's HL7CUSTOMERNUMBER names: both clients end today, the one whose message gives a date of death (PID-29) gets it as
	 * its deceased date; the messages move to "processed".
	 */
	@Test
	void dischargesEndTheClientsAndGiveTheDeceasedDate() throws Exception {
		JobServer server = JobServer.get();
		// A fresh temporary folder becomes the import path, so only the two messages written below
		// are found there, and their "processed" subfolder can be checked afterwards.
		Path folder = Files.createTempDirectory("hl7");
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9751, 3);
			// This room has no distribution point, unlike the room in the batch test.
			DepartmentRoom room = new DepartmentRoom();
			room.setDepartment(server.bean(PDDepartment.class).getInfoCollection(customer.getID(), false).get(0));
			room.setRoomNumber("201");
			room.setActive(true);
			mgr.genericCreate(room);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				ClientResident client = new ClientResident();
				client.setCustomer(customer);
				client.setClientNumber(i + 1);
				client.setName("Resident " + i);
				client.setDateActive(Date.valueOf("2024-01-01"));
				client.setDateInactive(Date.valueOf("2099-12-31"));
				client.setBillingInfo(new ClientBillingInfo());
				client.setDepartmentRoom(room);
				made[i] = mgr.genericCreate(client);
			}
			return made;
		});
		for (int i = 0; i < 2; i++) {
			// The PID segment puts i + 1 in PID-3, which is the client number given to resident i,
			// and the name in PID-5. For i = 1, 24 more separators after PID-5 reach PID-29, which
			// holds 20260301. adt0.hl7 therefore has no date of death and adt1.hl7 has one.
			Files.writeString(folder.resolve("adt" + i + ".hl7"), "MSH|^~\\&|CARE||LAUNDRY||20260302||ADT^A03|" + i + "|P|2.3\rPID|1||" + (i + 1)
					+ "||Resident " + i + "^Ann" + (i == 0 ? "" : "|".repeat(24) + "20260301") + "\r");
		}
		// The plant's HL7CUSTOMERNUMBER is set to 9751, the number of the customer created above,
		// so the messages are matched to its residents.
		server.runProcess(GarmentJobData.plant("PHL7", "HL7IMPORTPATH", folder.toString(), "HL7CUSTOMERNUMBER", "9751").getPlant(), 67);

		for (int i = 0; i < 2; i++) {
			long id = ids[i];
			// Each client is read back in its own transaction after the run.
			ClientResident client = (ClientResident) server.inServerTransaction(mgr -> server.bean(PDClient.class).getClientByID(id));
			// The end date changes from 2099-12-31 to today. This holds only if the import and the
			// assertion run on the same calendar day.
			assertThat(client.getDateInactive()).isEqualTo(Date.valueOf(LocalDate.now()));
			assertThat(client.getDeceseadDate()).isEqualTo(i == 0 ? null : Date.valueOf("2026-03-01"));
			assertThat(folder.resolve("processed").resolve("adt" + i + ".hl7")).exists();
		}
	}

	/** A discharge whose date of death (PID-29) is not an HL7 date still ends the client, without a deceased date. */
	@Test
	void dischargeWithAnUnreadableDateOfDeathEndsTheClient() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("hl7");
		long id = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9752, 3);
			DepartmentRoom room = new DepartmentRoom();
			room.setDepartment(server.bean(PDDepartment.class).getInfoCollection(customer.getID(), false).get(0));
			room.setRoomNumber("301");
			room.setActive(true);
			mgr.genericCreate(room);
			ClientResident client = new ClientResident();
			client.setCustomer(customer);
			client.setClientNumber(1);
			client.setName("Resident");
			client.setDateActive(Date.valueOf("2024-01-01"));
			client.setDateInactive(Date.valueOf("2099-12-31"));
			client.setBillingInfo(new ClientBillingInfo());
			client.setDepartmentRoom(room);
			return mgr.genericCreate(client);
		});
		// The same PID-29 position holds "2026-03-01" with dashes instead of the yyyyMMdd form
		// used in the previous test.
		Files.writeString(folder.resolve("adt.hl7"), "MSH|^~\\&|CARE||LAUNDRY||20260302||ADT^A03|1|P|2.3\rPID|1||1||Resident^Ann" + "|".repeat(24) + "2026-03-01\r");
		// The plant code PHL8 and customer 9752 keep this run apart from the previous test's plant
		// and customer.
		server.runProcess(GarmentJobData.plant("PHL8", "HL7IMPORTPATH", folder.toString(), "HL7CUSTOMERNUMBER", "9752").getPlant(), 67);

		ClientResident client = (ClientResident) server.inServerTransaction(mgr -> server.bean(PDClient.class).getClientByID(id));
		assertThat(client.getDateInactive()).isEqualTo(Date.valueOf(LocalDate.now()));
		// The unreadable date leaves the deceased date empty, but the discharge still sets the end
		// date checked above.
		assertThat(client.getDeceseadDate()).isNull();
		assertThat(folder.resolve("processed").resolve("adt.hl7")).exists();
	}

	/** The open batches the desktop client offers a presort customer, asked with that filter alone. */
	@Test
	void openBatchesAreListedForAPresortCustomer() throws Exception {
		JobServer server = JobServer.get();
		// CustomerJobTest.days is run before the batch below refers to Day(1).
		CustomerJobTest.days(server);
		IPWBMgr pwb = server.client().getPWBMgr(null);
		long number = pwb.getNextAvailableBatchNumber(2026, 12);
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9703, 3);
			// A batch color is created and linked to the batch, together with the day, before the
			// batch is saved.
			BatchColor color = new BatchColor();
			color.setBatchColorNumber(9703);
			mgr.genericCreate(color);
			Batch batch = new Batch();
			batch.setBatchNumber(number);
			batch.setYear(2026);
			batch.setWeek(12);
			batch.setBatchDate(Date.valueOf("2026-03-16"));
			batch.setBusinessUnit(server.businessUnit);
			batch.setDay(new Day(1));
			batch.setBatchColor(color);
			return new long[] { mgr.genericCreate(batch), customer.getID() };
		});
		SelectionCriteria sc = new SelectionCriteria();
		// The only condition is the customer ID under the "batchForPresortCustomer" key.
		sc.addEqualCondition("batchForPresortCustomer", ids[1]);
		// Uses contains rather than an exact list, so open batches left by other tests on the
		// shared server do not make the check fail.
		assertThat(pwb.genericGetAll(sc, Batch.class)).extracting(Batch::getID).contains(ids[0]);
	}

	/** A sort device scan for a client without a location in the session or at the station goes through, with nothing to sort. */
	@Test
	void sortDeviceScanWithoutALocationForTheClientGoesThrough() throws Exception {
		// Passes a null URI and -1 for all four IDs. The test passes as long as no exception is
		// thrown.
		JobServer.get().client().getPWBMgr(null).processURIforSortDeviceScan(null, -1, -1, -1, -1);
	}

	/**
	 * The delivery date of a batch changed at the workstation: a closed note of a private person with two lines, weighed at
	 * 120.5 kg gross and 20.5 kg tare, books its 100 kg of soil weight once on the new date.
	 */
	@Test
	void changingTheDeliveryDateBooksAWeighedNoteOnceOnTheNewDate() throws Exception {
		JobServer server = JobServer.get();
		// DeliveryJobData supplies the customer whose product list and distribution point are used
		// below.
		DeliveryJobData data = DeliveryJobData.make(server);
		IPWBMgr pwb = server.client().getPWBMgr(null);
		long number = pwb.getNextAvailableBatchNumber(2026, 11);
		long batchID = server.inServerTransaction(mgr -> {
			DistributionPoint point = (DistributionPoint) server.bean(PDDistributionPoint.class).getAllDistrPontsForCustomerAndDepartment(data.customer.getID(), -1).get(0);
			ClientPrivatePerson client = new ClientPrivatePerson();
			client.setCustomer(data.customer);
			client.setClientNumber(1);
			client.setName("Private person");
			client.setDateActive(Date.valueOf("2024-01-01"));
			client.setDateInactive(Date.valueOf("2099-12-31"));
			client.setBillingInfo(new ClientBillingInfo());
			client.setDistributionPoint(point);
			mgr.genericCreate(client);
			Batch batch = new Batch();
			batch.setBatchNumber(number);
			batch.setYear(2026);
			batch.setWeek(11);
			batch.setBatchDate(Date.valueOf("2026-03-09"));
			batch.setBusinessUnit(server.businessUnit);
			mgr.genericCreate(batch);
			// Reads the customer's product list as rows of product, size definition, finishing
			// method and weighing category IDs, ordered by product ID.
			List<long[]> products = BillingSql.list("select P.PRODUCT_ID, L.SIZEDEFINITION_ID, L.FINISHINGMETHOD_ID, P.WEIGHINGCATEGORY_ID from PRODUCTLISTPERCUSTOMER L"
					+ " join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID where L.CUSTOMER_ID = ? order by P.PRODUCT_ID",
					rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, data.customer.getID());
			// The note is written with SQL rather than through the manager, so its ID is taken
			// straight from SEQ_CLIENTDELIVERYNOTE.
			long note = BillingSql.longValue("select SEQ_CLIENTDELIVERYNOTE.nextval from DUAL");
			// The note is already closed on 2026-03-09 and uses the first product's weighing
			// category. Its weights of 120.5 gross and 20.5 tare leave 100 as soil weight.
			BillingSql.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, BATCH_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, DELIVERYDATE, CLOSINGDATE,"
					+ " WEIGHINGCATEGORY_LINK_ID, GROSSWEIGHT, TAREWEIGHT, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (?, ?, ?, ?, ?, ?, ?, 120.5, 20.5, ?, ?)",
					note, batch.getID(), data.customer.getID(), client.getID(), Date.valueOf("2026-03-09"), Date.valueOf("2026-03-09"), products.get(0)[3],
					server.businessUnit.getID(), server.businessUnit.getID());
			for (long[] product : products) {
				// Writes one line for each listed product, with 2 scanned out and 2 scanned in and
				// nothing counted.
				BillingSql.update("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,"
						+ " FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN) values (SEQ_CLIENTDELIVERYNOTELINE.nextval, ?, ?, ?, ?, 2, 0, 2, 0)",
						note, product[0], product[1], product[2]);
			}
			return batch.getID();
		});

		// The new delivery date is passed as the number 20260311 in yyyyMMdd form, that is,
		// 2026-03-11.
		pwb.updateDelDateInBatch(batchID, 20260311, null);

		List<Double> soil = server.inServerTransaction(mgr -> BillingSql.list("select SOILWEIGHT from WEIGHINGHISTORY where CUSTOMER_LINK_ID = ? and WEIGHINGDATE = ?",
				rs -> rs.getDouble(1), data.customer.getID(), Date.valueOf("2026-03-11")));
		// Exactly one row with 120.5 − 20.5 = 100.0 must exist on the new date; booking the note
		// twice would give two rows.
		assertThat(soil).containsExactly(100.0);
	}

	/**
	 * A flag put on two residential items, keeping the flags they have: the first item, which has it already, keeps it, the
	 * second gets it.
	 */
	@Test
	void aFlagStoredOnItemsOfWhichOnlyTheFirstHasItIsAddedToTheSecond() throws Exception {
		JobServer server = JobServer.get();
		long[] ids = server.inServerTransaction(mgr -> {
			Flag flag = new Flag();
			flag.setCode("FL9761");
			mgr.genericCreate(flag);
			// The array holds the flag ID followed by the IDs of the two items.
			long[] made = { flag.getID(), 0, 0 };
			for (int i = 0; i < 2; i++) {
				UniqueResidentialItemProduct item = new UniqueResidentialItemProduct();
				item.setPrimaryid("URI9761-" + i);
				item.setBusinessunit(server.businessUnit);
				made[1 + i] = server.bean(PDUniqueResidentialItem.class).create(item);
			}
			// Only the first item has the flag stored, starting on 2026-01-01.
			BillingSql.update("insert into UNIQUERESIDENTIALITEMFLAG (UNIQUERESIDENTIALITEM_ID, FLAG_ID, STARTDATE) values (?, ?, ?)", made[1], flag.getID(),
					Date.valueOf("2026-01-01"));
			return made;
		});
		List<UniqueResidentialItem> items = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Builds the items from their IDs alone, carrying only the flag lists set below.
			UniqueResidentialItem item = new UniqueResidentialItem(ids[1 + i]);
			UniqueResidentialItemFlag present = new UniqueResidentialItemFlag(ids[0]);
			present.setUniqueResidentialItemID(ids[1]);
			// The first item's list holds the flag it already has, linked to its own ID; the
			// second item's list is empty.
			item.setAllUniqueResidentialItemFlags(i == 0 ? new ArrayList<>(List.of(present)) : new ArrayList<>());
			items.add(item);
		}
		UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(ids[0]);
		flag.setStartDate(Date.valueOf("2026-03-02"));
		// The flag to store starts on 2026-03-02 and is marked 'I'.
		flag.setDbFlag('I');

		server.client().getPWBMgr(null).storeFlagsOfAllUniqueResidentialItem(items, new ArrayList<>(List.of(flag)), false);

		for (int i = 0; i < 2; i++) {
			long id = ids[1 + i];
			List<Date> starts = server.inServerTransaction(mgr -> BillingSql.list("select STARTDATE from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?",
					rs -> rs.getDate(1), id, ids[0]));
			// Each item must end with a single row dated 2026-03-02. For the first item this means
			// its 2026-01-01 row has been replaced rather than kept next to the new one.
			assertThat(starts).containsExactly(Date.valueOf("2026-03-02"));
		}
	}

	/**
	 * A residential item without a product moved to another resident from the web: the move fails as a whole, the web
	 * application is told and the item stays with its resident.
	 */
	@Test
	void aFailedMoveOfAnItemFromTheWebIsReportedAndUndone() throws Exception {
		JobServer server = JobServer.get();
		// Loads DeliveryJobData's master data before the customer and item are built.
		DeliveryJobData.masterData(server);
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9762, 3);
			DepartmentRoom room = new DepartmentRoom();
			room.setDepartment(server.bean(PDDepartment.class).getInfoCollection(customer.getID(), false).get(0));
			room.setRoomNumber("501");
			room.setActive(true);
			mgr.genericCreate(room);
			// The array holds the two residents' IDs followed by the item's ID.
			long[] made = new long[3];
			for (int i = 0; i < 2; i++) {
				ClientResident client = new ClientResident();
				client.setCustomer(customer);
				client.setClientNumber(i + 1);
				client.setName("Resident " + i);
				client.setDateActive(Date.valueOf("2024-01-01"));
				client.setDateInactive(Date.valueOf("2099-12-31"));
				client.setBillingInfo(new ClientBillingInfo());
				client.setDepartmentRoom(room);
				made[i] = mgr.genericCreate(client);
			}
			UniqueResidentialItemProduct item = new UniqueResidentialItemProduct();
			item.setPrimaryid("URI9762");
			item.setBusinessunit(server.businessUnit);
			// The item belongs to the first resident and is given no product.
			item.setClient(new Client(made[0]));
			item.setStatus(new Status(server.bean(AppServerCache.class).getStatusID("UI", "10", Locale.getDefault())));
			item.setStay(new Stay(server.bean(PDStay.class).getInnitialCollection().get(2).get(10)));
			made[2] = server.bean(PDUniqueResidentialItem.class).create(item);
			return made;
		});

		// Asks to move the item to the second resident, passing 0, an empty list, the user
		// "webuser" and false.
		assertThatThrownBy(() -> server.client().getPWBMgr(null).moveUniqueResidentialItemFromWeb(ids[1], ids[2], 0, new ArrayList<>(), "webuser", false))
				.isInstanceOf(ServerArchipelException.class);
		// The owner is read directly from the table after the failed call.
		long owner = server.inServerTransaction(mgr -> BillingSql.longValue("select CLIENT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", ids[2]));
		// The item still belongs to the first resident, so no part of the move was kept.
		assertThat(owner).isEqualTo(ids[0]);
	}
}
