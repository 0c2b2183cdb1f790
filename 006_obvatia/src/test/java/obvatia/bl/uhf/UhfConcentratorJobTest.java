package obvatia.bl.uhf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.ScanData;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The UHF concentrator's calls over the RMI bridge without a session: the statuses of its readers
 * (kept per reader configuration) and the tags it read, registered into a multi-read scan batch.
 */
class UhfConcentratorJobTest {

	@Test
	void readerStatusesAndReadTagsAreStored() throws Throwable {
		JobServer server = JobServer.get();
		List<Long> readers = List.of(918001L, 918002L);
		Workstation workstation = ScanData.workstation(server, "UHFCWS");
		workstation.setWorkstationUHFReaders(new ArrayList<>(readers.stream().map(id -> {
			WorkstationUHFReader reader = new WorkstationUHFReader();
			reader.setUhfReaderConfigurationID(id);
			reader.setDbFlag('I');
			return reader;
		}).toList()));
		server.inServerSession(mgr -> mgr.genericCreate(workstation));

		ProxyAppServer client = server.client();
		call(client, "updateStatusForUnattendedUhfReaderConfigurationList", readers, 1);
		// the change to not connected looks for the mail address of the readers' plant
		call(client, "updateStatusForUnattendedUhfReaderConfigurationList", readers, -1);
		assertEquals(-1, call(client, "updateUhfReaderStatus", readers.get(1), 1));

		long batchID = ((MultiReadScanBatchResponseDTO) call(client, "createMultiReadScanBatch", new MultiReadScanBatch())).getID();
		ScannedItemsDTO reads = new ScannedItemsDTO();
		reads.setBatchID(batchID);
		reads.setSubBatchNr(1);
		for (String tag : new String[] { "UHFCT1", "UHFCT2", "UHFCT1" }) {
			UniqueItemDTO item = new UniqueItemDTO();
			item.setIdCode(tag);
			reads.getItemsScanned().add(item);
		}
		call(client, "registerScannedItems", reads);
		// the tag read twice is stored once
		assertThat(server.<List<String>>inServerTransaction(mgr -> BillingSql.list("select IDCODE from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?",
				rs -> rs.getString(1), batchID))).containsExactlyInAnyOrder("UHFCT1", "UHFCT2");
		call(client, "deleteMultiReadScanBatch", batchID);
	}

	/** A call of the concentrator manager through the RMI bridge without a session, as the concentrator calls it. */
	private static Object call(ProxyAppServer client, String name, Object... args) throws Throwable {
		Method method = Arrays.stream(UHFConcentratorMgr.class.getMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
				.findFirst().orElseThrow();
		return client.invoke(new RemoteInvocation(IUHFConcentratorMgr.class, method, args, null, null)).recreate();
	}
}
