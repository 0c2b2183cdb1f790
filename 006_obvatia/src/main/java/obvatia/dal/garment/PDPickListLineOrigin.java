package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The orders a pick list line picks for (PICKLISTLINEORIGIN: the row of the base line table, here
 * work order lines, with the order origin as base line type), with their quantities to pick,
 * cancelled and issued.
 */
@Repository
public class PDPickListLineOrigin implements IPersistenceDelegateBasic {

	/** Adds the quantity cancelled on the work order line (of the order origin) to its pick list origins. */
	public void updateCancelledQuantity(int quantity, long workOrderLineID, int origin) throws ServerArchipelException {
		// The quantity is added, not set, so calling this twice for one cancellation counts it
		// twice. It updates every origin of the work order line with that base line type, and
		// silently updates nothing when none matches.
		BillingSql.update("update PICKLISTLINEORIGIN set QTYCANCELLED = QTYCANCELLED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BASELINETABLE = 'WORKORDERLINE' and BASELINETABLE_LINK_ID = ? and BASELINETYPE = ?",
				quantity, PDRowSupport.sysUserID(), PDRowSupport.now(), workOrderLineID, origin);
	}

	/** Adds the quantity issued from the pick list to the origin (of the pick list and work order). */
	public void updatePLIssuedQuantityFromPLBasedIssue(int quantity, long pickListID, long pickListLineOriginID, long workOrderID) throws ServerArchipelException {
		// workOrderID fills two placeholders. When it is 0 or less the work order filter is
		// skipped, and only the origin ID and the pick list restrict the row.
		BillingSql.update("update PICKLISTLINEORIGIN set QTYISSUED = QTYISSUED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEORIGIN_ID = ?"
				+ " and PICKLISTLINE_ID in (select PICKLISTLINE_ID from PICKLISTLINE where PICKLIST_ID = ?)"
				+ " and (? <= 0 or (BASELINETABLE = 'WORKORDERLINE' and BASELINETABLE_LINK_ID in (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)))",
				quantity, PDRowSupport.sysUserID(), PDRowSupport.now(), pickListLineOriginID, pickListID, workOrderID, workOrderID);
	}
}
