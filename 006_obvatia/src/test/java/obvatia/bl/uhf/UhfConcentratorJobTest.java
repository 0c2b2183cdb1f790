/*
 * The tests call the concentrator manager's interface methods through the client proxy from
 * JobServer.get(), finding each method by name and argument count in the call helper. They check
 * results in the returned DTOs or read them back in a server transaction. The first test stores a
 * workstation with two reader configurations before reporting their statuses. It then opens a
 * batch, registers three reads with one tag repeated, checks the stored contents by SQL and
 * deletes the batch. The second test creates a tag filter and two concentrators of plant P1. It
 * puts a UHF reader licence in place under the latest licence key and restores the saved licence
 * in a finally block.
 */
package obvatia.bl.uhf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.ScanData;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.license.LicInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The UHF concentrator's calls over the RMI bridge without a session: the statuses of its readers
 * (kept per reader configuration) and the tags it read, registered into a multi-read scan batch;
 * the tag filters, its configuration and how far its plant's concentrators exceed the licence.
 */
class UhfConcentratorJobTest {

	@Test
	void readerStatusesAndReadTagsAreStored() throws Throwable {
		JobServer server = JobServer.get();
		List<Long> readers = List.of(918001L, 918002L);
		Workstation workstation = ScanData.workstation(server, "UHFCWS");
		// The reader list is copied into an ArrayList because Stream.toList returns an
		// unmodifiable list.
		workstation.setWorkstationUHFReaders(new ArrayList<>(readers.stream().map(id -> {
			WorkstationUHFReader reader = new WorkstationUHFReader();
			reader.setUhfReaderConfigurationID(id);
			reader.setDbFlag('I');
			return reader;
		}).toList()));
		server.inServerSession(mgr -> mgr.genericCreate(workstation));

		ProxyAppServer client = server.client();
		// Both readers get status 1 and then -1, so each reader holds -1 before the single-reader
		// calls below.
		call(client, "updateStatusForUnattendedUhfReaderConfigurationList", readers, 1);
		// the change to not connected looks for the mail address of the readers' plant
		call(client, "updateStatusForUnattendedUhfReaderConfigurationList", readers, -1);
		// The value expected back is -1, the status the list update just stored, not the 1 passed
		// in; the next call in turn gets back this call's 1.
		assertEquals(-1, call(client, "updateUhfReaderStatus", readers.get(1), 1));
		// the status the concentrator set is kept
		assertEquals(1, call(client, "updateUhfReaderStatus", readers.get(1), -1));

		// An empty batch is enough; only its generated ID is used, to tie the reads below to it.
		long batchID = ((MultiReadScanBatchResponseDTO) call(client, "createMultiReadScanBatch", new MultiReadScanBatch())).getID();
		ScannedItemsDTO reads = new ScannedItemsDTO();
		reads.setBatchID(batchID);
		reads.setSubBatchNr(1);
		// UHFCT1 appears twice among the three reads, so the stored contents must hold two rows
		// and not three.
		for (String tag : new String[] { "UHFCT1", "UHFCT2", "UHFCT1" }) {
			UniqueItemDTO item = new UniqueItemDTO();
			item.setIdCode(tag);
			reads.getItemsScanned().add(item);
		}
		call(client, "registerScannedItems", reads);
		// the tag read twice is stored once
		assertThat(server.<List<String>>inServerTransaction(mgr -> BillingSql.list("select IDCODE from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?",
				rs -> rs.getString(1), batchID))).containsExactlyInAnyOrder("UHFCT1", "UHFCT2");
		// The batch is deleted only after the SQL check, which needs its contents still in place.
		call(client, "deleteMultiReadScanBatch", batchID);
	}

	@Test
	void tagFiltersConfigurationAndLicenceExcessAreAnswered() throws Throwable {
		JobServer server = JobServer.get();
		ProxyAppServer client = server.client();
		UHFTagFilter filter = new UHFTagFilter();
		filter.setTagFilter("3034*");
		filter.setForContainers(true);
		// genericCreate is found on the concentrator manager like every other call, as the public
		// method of that name with one parameter.
		call(client, "genericCreate", filter);
		// anyMatch is used because the list may also hold filters that other tests created.
		assertThat(((TagFilterListDTO) call(client, "getUhfTagFilterList")).getTagFilters()).anyMatch(f -> f.getTagFilter().equals("3034*"));

		UHFConcentrator first = new UHFConcentrator();
		first.setCode("UHFC1");
		first.setPlant(server.plant);
		first.setID((long) call(client, "genericCreate", first));
		Workstation workstation = ScanData.workstation(server, "UHFCWS2");
		workstation.setUhfConcentrator(first);
		server.inServerSession(mgr -> mgr.genericCreate(workstation));
		ConcentratorRequestDTO request = new ConcentratorRequestDTO();
		request.setCode("UHFC1");
		request.setHostName("localhost");
		request.setPort(8181);
		// The concentrator is found by its code; the host name sent here is the one the answer is
		// expected to carry.
		UhfConcentratorConfigurationResponseDTO configuration = (UhfConcentratorConfigurationResponseDTO) call(client, "getUhfConcentratorConfiguration", request);
		assertEquals(first.getID(), configuration.getID());
		assertEquals("localhost", configuration.getUhfConcentrator().getHostName());
		assertEquals("P1", configuration.getUhfConcentrator().getPlant().getCode());
		assertEquals(List.of("UHFCWS2"), configuration.getWorkstations().stream().map(Workstation::getCode).toList());

		// the plant's licence grants one concentrator; the second exceeds it by one
		UHFConcentrator second = new UHFConcentrator();
		second.setCode("UHFC2");
		second.setPlant(server.plant);
		call(client, "genericCreate", second);
		// Under the licence in force before the swap, the answer for P1 is expected to be null.
		assertNull(call(client, "getConcentratorLicenseExceedingInfo", "P1"));
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		// The UHF reader module with value "1" lets P1 have one concentrator; with UHFC1 and UHFC2
		// stored, the excess is 2 - 1 = 1.0 and the maximum is 1.
		PlantInfo withModule = new PlantInfo("P1", server.plant.getName(), List.of(new Module(ABSModules.UHFREADER.name(), "1", List.of())));
		withModule.setID(server.plant.getID());
		LicInfo uhf = new LicInfo();
		uhf.getPlants().add(withModule);
		// The new licence is stored under the latest key, so the swap ends at the restore in the
		// finally block below, even when an assertion fails.
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), uhf);
		try {
			LicenseCheckerUHFConcentratorDTO excess = (LicenseCheckerUHFConcentratorDTO) call(client, "getConcentratorLicenseExceedingInfo", "P1");
			assertEquals(1.0, excess.getLicenseExceededValue());
			assertEquals(1, excess.getLicenseMaxValue());
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
	}

	/** A call of the concentrator manager through the RMI bridge without a session, as the concentrator calls it. */
	private static Object call(ProxyAppServer client, String name, Object... args) throws Throwable {
		// If two overloads have the same name and parameter count, the first one that getMethods
		// returns is used; with no match, orElseThrow throws NoSuchElementException.
		Method method = Arrays.stream(UHFConcentratorMgr.class.getMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
				.findFirst().orElseThrow();
		return client.invoke(new RemoteInvocation(IUHFConcentratorMgr.class, method, args, null, null)).recreate();
	}
}
