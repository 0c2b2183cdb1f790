package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A cleanroom batch over RMI as the cleanroom scan dialogs run it: garments of a wearer scanned in
 * into the batch, packed out under its number and counted, and the rejected batch cloned with its
 * contents.
 */
class CleanroomBatchJobTest {

	@Test
	void batchIsFilledPackedOutCountedAndCloned() throws Throwable {
		ScanData data = new ScanData("CRB", 0);
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9811, 782);
		List<UniqueItem> garments = List.of(wearer.garment(1), wearer.garment(2));
		CleanroomBatch batch = data.server.inServerSession(mgr -> {
			CleanroomBatch created = new CleanroomBatch();
			created.setCleanRoomBatchNumber(7001);
			mgr.genericCreate(created);
			return created;
		});
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		long today = ABSDateUtils.fromLocalDateToLong(LocalDate.now());
		for (UniqueItem item : garments) {
			data.scanMgr("getUniqueItemInfoForScan", item.getPrimaryID(), 1);
			data.scanMgr("processScan", item.getID(), new ArrayList<>(), 1, true, null, today, -1L, -1L, today, -1L, today, -1L, batch, null, 0d, 0L, -1L, -1L);
			Object inLaundry = data.scanMgr("getUniqueItemForScan", item.getPrimaryID(), 2, "CleanroomBatchEnhancedPacking");
			data.scanMgr("processCleanroomPackoutScan", inLaundry, new ArrayList<>(), true, "7001");
		}
		assertThat(scanMgr.getNoOfScansPerCleanroomBatch(data.server.businessUnit.getID(), data.server.workstation.getCode(), "7001")).isEqualTo(2);

		long clone = scanMgr.cloneCleanroomBatchFromRejected(batch, new CleanroomBatch());
		SelectionCriteria ofClone = new SelectionCriteria();
		ofClone.addCondition("CLEANROOMBATCH", 1, clone, 9);
		assertThat(scanMgr.genericGetAll(ofClone, CleanroomBatchContent.class)).extracting(content -> content.getUniqueItem().getID())
				.containsExactlyInAnyOrder(garments.get(0).getID(), garments.get(1).getID());
	}
}
