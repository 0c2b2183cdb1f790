package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The lines of shipment lists (SHIPMENTLISTLINE): work order lines shipped, and whether delivery
 * notes were generated for them.
 */
@Repository
public class PDShipmentListLine implements IPersistenceDelegateBasic {

	/** The lines with a work order line of the shipment lists. */
	public List<Long> getShipmentListLineListFromShipmentListWorkOrderLine(List<?> shipmentLists) throws ServerArchipelException {
		// The entries may be persistent objects or plain numbers. Both are turned into IDs.
		List<Long> ids = ids(shipmentLists);
		// An empty list would produce "in ()", so the query is skipped and an empty list returned.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE where SHIPMENTLIST_ID in (" + BillingSql.marks(ids) + ") and WORKORDERLINE_ID is not null",
				rs -> rs.getLong(1), ids.toArray());
	}

	/** Of the lines, those whose work order is for the department (and distribution point when > 0). */
	public List<Long> getShipmentListLineForDepartment(List<Long> shipmentListLineIDs, long departmentID, long distributionPointID) throws ServerArchipelException {
		// A null or empty ID list returns an empty list, which also keeps "in ()" out of the
		// query.
		if (shipmentListLineIDs == null || shipmentListLineIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// A distribution point ID of zero or less matches every distribution point of the
		// department. The ID is bound twice for that test.
		return BillingSql.list("select SLL.SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE SLL join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = SLL.WORKORDERLINE_ID"
				+ " join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_ID"
				+ " where DP.DEPARTMENT_ID = ? and (? <= 0 or DP.DISTRIBUTIONPOINT_ID = ?) and SLL.SHIPMENTLISTLINE_ID in (" + BillingSql.marks(shipmentListLineIDs) + ")",
				rs -> rs.getLong(1), BillingSql.params(shipmentListLineIDs, departmentID, distributionPointID, distributionPointID));
	}

	/** Marks the lines of the shipment lists as on a generated delivery note. */
	public void updateShipmentListLineDNGenerated(List<?> shipmentLists) throws ServerArchipelException {
		List<Long> ids = ids(shipmentLists);
		if (ids.isEmpty()) {
			return;
		}
		// Every line of the lists is flagged, including lines with no work order line.
		BillingSql.update("update SHIPMENTLISTLINE set DNGENERATED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTLIST_ID in (" + BillingSql.marks(ids) + ")",
				BillingSql.params(ids, PDRowSupport.sysUserID(), PDRowSupport.now()));
	}

	/**
	 * A null list gives an empty result. A null element, or one that is neither a PersistentObject
	 * nor a Number, throws during the loop.
	 */
	private static List<Long> ids(List<?> values) {
		List<Long> ids = new ArrayList<>();
		if (values != null) {
			for (Object o : values) {
				ids.add(o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
			}
		}
		return ids;
	}
}
