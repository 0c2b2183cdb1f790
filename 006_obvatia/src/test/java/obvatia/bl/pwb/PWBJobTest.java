package obvatia.bl.pwb;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.bl.garment.GarmentJobData;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDClient;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;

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
		long number = pwb.getNextAvailableBatchNumber(2026, 10);
		long[] ids = server.inServerTransaction(mgr -> {
			server.bean(PDBusinessUnit.class).createSequence("SEQ_CLIENTDELNOTE", server.businessUnit.getCode(), 1, 99999999);
			Customer customer = CustomerJobTest.customer(mgr, server, 9702, 3);
			mgr.genericCreate(new CustomerResidentialSettings(customer.getID()));
			DepartmentRoom room = new DepartmentRoom();
			room.setDepartment(server.bean(PDDepartment.class).getInfoCollection(customer.getID(), false).get(0));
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
			long[] made = { mgr.genericCreate(batch), customer.getID(), 0, 0 };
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
			ClientDeliveryNote note = pwb.processSelectClient(ids[0], ids[1], ids[2 + i], "Resident " + i, null, null, -1, 0, 0, 0, null, null, -1, -1, 0);
			assertThat(note.getID()).isPositive();
		}
		assertThat(pwb.getNumberOfClientDelNotesInBatch(ids[0], 0)).isEqualTo(2);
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
		Path folder = Files.createTempDirectory("hl7");
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9751, 3);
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
			Files.writeString(folder.resolve("adt" + i + ".hl7"), "MSH|^~\\&|CARE||LAUNDRY||20260302||ADT^A03|" + i + "|P|2.3\rPID|1||" + (i + 1)
					+ "||Resident " + i + "^Ann" + (i == 0 ? "" : "|".repeat(24) + "20260301") + "\r");
		}
		server.runProcess(GarmentJobData.plant("PHL7", "HL7IMPORTPATH", folder.toString(), "HL7CUSTOMERNUMBER", "9751").getPlant(), 67);

		for (int i = 0; i < 2; i++) {
			long id = ids[i];
			ClientResident client = (ClientResident) server.inServerTransaction(mgr -> server.bean(PDClient.class).getClientByID(id));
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
		Files.writeString(folder.resolve("adt.hl7"), "MSH|^~\\&|CARE||LAUNDRY||20260302||ADT^A03|1|P|2.3\rPID|1||1||Resident^Ann" + "|".repeat(24) + "2026-03-01\r");
		server.runProcess(GarmentJobData.plant("PHL8", "HL7IMPORTPATH", folder.toString(), "HL7CUSTOMERNUMBER", "9752").getPlant(), 67);

		ClientResident client = (ClientResident) server.inServerTransaction(mgr -> server.bean(PDClient.class).getClientByID(id));
		assertThat(client.getDateInactive()).isEqualTo(Date.valueOf(LocalDate.now()));
		assertThat(client.getDeceseadDate()).isNull();
		assertThat(folder.resolve("processed").resolve("adt.hl7")).exists();
	}

	/** The open batches the desktop client offers a presort customer, asked with that filter alone. */
	@Test
	void openBatchesAreListedForAPresortCustomer() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		IPWBMgr pwb = server.client().getPWBMgr(null);
		long number = pwb.getNextAvailableBatchNumber(2026, 12);
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9703, 3);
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
		sc.addEqualCondition("batchForPresortCustomer", ids[1]);
		assertThat(pwb.genericGetAll(sc, Batch.class)).extracting(Batch::getID).contains(ids[0]);
	}

	/** A sort device scan for a client without a location in the session or at the station goes through, with nothing to sort. */
	@Test
	void sortDeviceScanWithoutALocationForTheClientGoesThrough() throws Exception {
		JobServer.get().client().getPWBMgr(null).processURIforSortDeviceScan(null, -1, -1, -1, -1);
	}
}
