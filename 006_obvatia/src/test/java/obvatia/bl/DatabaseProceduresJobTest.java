package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.garment.GarmentJobData;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductMgr;
import obvatia.callback.CallbackObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs that run what the database server holds (stubs/database), on the shared job server; plant processes through the process runner. */
class DatabaseProceduresJobTest {

	/** The web apps' suggestion of a new workstation code: ISNUMERIC and TO_NUMBER inside the data layer's query. */
	@Test
	void candidateWorkstationCodeFollowsTheHighestNumericCode() throws Exception {
		JobServer server = JobServer.get();
		// Two numeric codes and one that is not; the highest numeric one is 9100007, so 9100007 +
		// 1 + 1 = 9100009.
		for (String code : List.of("9100001", "9100007", "WS-DB")) {
			Workstation workstation = new Workstation();
			workstation.setCode(code);
			workstation.setDescription("Database stand-in " + code);
			workstation.setBusinessUnit(server.businessUnit);
			workstation.setPlant(server.plant);
			workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
			workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
			server.inServerSession(mgr -> mgr.genericCreate(workstation));
		}
		// the data layer suggests the highest numeric code plus one, the manager adds one to that
		assertEquals("9100009", server.client().getApplicationAccessMgr(null).getCandidateWorkstationIdentifier());
	}

	/** The conversion of old products runs the database's PACK_PRODUCT.CONVERTOLDPRODUCTS and reports the number converted. */
	@Test
	void convertingOldProductsReportsWhatTheDatabaseConverted() throws Exception {
		JobServer server = JobServer.get();
		CallbackObject progress = new CallbackObject();
		// Run in the server's session, as the process runner calls the manager.
		server.inServerSession(mgr -> {
			server.bean(ProductMgr.class).convertOldProductsToNewProducts(progress);
			return null;
		});
		List<String> messages = progress.takeMessages().stream().map(CallbackObject.Message::getText).collect(Collectors.toList());
		// Start message first, then the end message with the number converted, 0 here.
		assertEquals(List.of("Conversion of old products to new products", "Conversion ended 0"), messages);
	}

	/**
	 * The HTS financial interface, both processes started by the process runner: collecting (83) runs the database's
	 * pack_isapexport.export, exporting (84) writes the rows collected (none here: the collecting is the database's) to a file in
	 * the plant's financial export folder and stamps them exported; both end done.
	 */
	@Test
	void htsFinancialInterfaceCollectsAndExports() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("hts");
		// The plant's export folder is the new temporary folder, so the only file in it is the
		// export.
		Plant plant = GarmentJobData.plant("PHTS", "FINEXPORTDIRECTORY", folder.toString()).getPlant();
		// Collecting runs before exporting, since the export writes what was collected. 2 is the
		// status the comment above calls done.
		assertEquals(2, status(server, server.runProcess(plant, 83)));
		assertEquals(2, status(server, server.runProcess(plant, 84)));
		try (var files = Files.list(folder)) {
			// The folder holds only the export; an empty folder fails here with
			// NoSuchElementException.
			Path export = files.findFirst().orElseThrow();
			assertTrue(export.getFileName().toString().startsWith("HTSFinancial_"));
			// Empty, since no rows were collected.
			assertEquals(0, Files.size(export));
		}
	}

	/** Revenue growth (87), started by the process runner, runs the database's pack_exportgrowth.exportgrowth for the plant and ends done. */
	@Test
	void revenueGrowthRunsTheDatabaseExport() throws Exception {
		JobServer server = JobServer.get();
		assertEquals(2, status(server, server.runProcess(server.plant, 87)));
	}

	/** The soil scan import (79), started by the process runner: the database imports each file of the plant's soil scan folder, renamed done. */
	@Test
	void soilScanFilesAreImportedByTheDatabase() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("soilscan");
		// Two files, scan1.txt and scan2.txt, each with one line.
		for (int i = 1; i <= 2; i++) {
			Files.writeString(folder.resolve("scan" + i + ".txt"), "ID" + i + "\n");
		}
		Plant plant = GarmentJobData.plant("PSSC", "SOILSCANIMPORTPATH", folder.toString()).getPlant();
		assertEquals(2, status(server, server.runProcess(plant, 79)));
		try (var files = Files.list(folder)) {
			// Sorted, because Files.list gives no order.
			assertEquals(List.of("scan1.txt.done", "scan2.txt.done"), files.map(file -> file.toFile().getName()).sorted().collect(Collectors.toList()));
		}
	}

	private static int status(JobServer server, PlantProcess plantProcess) throws Exception {
		// Loaded again from the database, so the status is the one the runner stored, not the one
		// in the object passed.
		return server.inServerSession(mgr -> mgr.genericLoad(plantProcess.getID(), PlantProcess.class)).getStatus();
	}
}
