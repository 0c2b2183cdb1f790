package obvatia.bl.enhancedcleanroom;

import obvatia.bl.GenericService;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

@Service
public class EnhancedCleanroomService extends GenericService {

	/**
	 * Sets the status of the cleanroom batch after a shipping change (e.g. 6 when its delivery is
	 * cancelled).
	 */
	public void shippingUpdateCleanroomBatchStatus(long cleanroomBatchID, int batchStatus) throws ServerArchipelException {
		// The status is written as given, with no range check or check of the current status. The
		// row is stamped with the session user and the current time. An unknown ID updates no row.
		BillingSql.update("update CLEANROOMBATCH set BATCHSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?",
				batchStatus, getSession().getSysUserProfile().getID(), PDRowSupport.now(), cleanroomBatchID);
	}
}
