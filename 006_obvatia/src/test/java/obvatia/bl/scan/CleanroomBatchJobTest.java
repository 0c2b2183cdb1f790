/*
 * Creates two items through ScanData and a cleanroom batch numbered 7001. Each item is then
 * scanned in over the RMI scan manager: it is first looked up by its primary ID, then processed
 * with the batch passed as an argument. Afterwards the batch holds two content rows. Cloning it
 * from rejected yields a new batch whose contents name the same two items.
 */
package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * A cleanroom batch over RMI as the cleanroom scan dialogs run it: items scanned in into the batch
 * make its contents, and the rejected batch is cloned with them.
 */
class CleanroomBatchJobTest {

	@Test
	void batchIsFilledAndCloned() throws Throwable {
		ScanData data = new ScanData("CRB", 2);
		CleanroomBatch batch = data.server.inServerSession(mgr -> {
			CleanroomBatch created = new CleanroomBatch();
			created.setCleanRoomBatchNumber(7001);
			mgr.genericCreate(created);
			return created;
		});
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		// Today's date in the long form the scan calls take for their date arguments.
		long today = ABSDateUtils.fromLocalDateToLong(LocalDate.now());
		for (UniqueItem item : data.items) {
			data.scanMgr("getUniqueItemInfoForScan", item.getPrimaryID(), 1);
			data.scanMgr("processScan", item.getID(), new ArrayList<>(), 1, true, null, today, -1L, -1L, today, -1L, today, -1L, batch, null, 0d, 0L, -1L, -1L);
		}
		SelectionCriteria ofBatch = new SelectionCriteria();
		ofBatch.addCondition("CLEANROOMBATCH", 1, batch.getID(), 9);
		// One content row per scanned item.
		assertThat(scanMgr.genericGetAll(ofBatch, CleanroomBatchContent.class)).hasSize(2);

		// Returns the new batch's ID, which selects the clone's contents below.
		long clone = scanMgr.cloneCleanroomBatchFromRejected(batch, new CleanroomBatch());
		SelectionCriteria ofClone = new SelectionCriteria();
		ofClone.addCondition("CLEANROOMBATCH", 1, clone, 9);
		assertThat(scanMgr.genericGetAll(ofClone, CleanroomBatchContent.class)).extracting(content -> content.getUniqueItem().getID())
				.containsExactlyInAnyOrder(data.items.get(0).getID(), data.items.get(1).getID());
	}
}
