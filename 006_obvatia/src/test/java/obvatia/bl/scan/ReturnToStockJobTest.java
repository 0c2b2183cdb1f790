package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/**
 * Ragging unique items as the return-to-stock screens do over RMI: the item is looked up for the
 * rag, the return-to-stock manager fills what the server determines, and the scan manager rags it.
 */
class ReturnToStockJobTest {

	@Test
	void itemsAreRagged() throws Throwable {
		ScanData data = new ScanData("RTS", 2);
		// The rag reason is made in a server session so that it has an ID before the client rags
		// with it.
		RagReason torn = data.server.inServerSession(mgr -> {
			RagReason reason = new RagReason();
			reason.setCode("RTSTORN");
			reason.setActive(true);
			mgr.genericCreate(reason);
			return reason;
		});
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		IReturnToStockMgr returnToStockMgr = data.server.client().getReturnToStockMgr(null);
		for (UniqueItem item : data.items) {
			DTOUniqueItemReturnToStock dto = scanMgr.getUniqueItemForReturnToStockInBatch(-1, item.getPrimaryID(), false);
			// The returned DTO replaces the looked-up one, so the rag is made with the values the
			// server determined.
			dto = returnToStockMgr.fillDeterminedValues(dto);
			scanMgr.ragUniqueItem(dto, torn);
			// the item leaves the unique items and is kept as a ragged item with its rag reason
			assertThat(scanMgr.getStatusForUniqueItem(item.getID())).isEmpty();
			SelectionCriteria ragged = new SelectionCriteria();
			// Only the ragged rows of this item's primary ID are read, so exactly one row with the
			// new rag reason is expected per item.
			ragged.addCondition("PRIMARYID", 1, item.getPrimaryID(), 9);
			assertThat(scanMgr.genericGetAll(ragged, RaggedItem.class)).extracting(rag -> rag.getRagReason().getID()).containsExactly(torn.getID());
		}
	}
}
