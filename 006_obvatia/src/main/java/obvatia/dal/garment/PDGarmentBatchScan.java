package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The scans of unique items into a garment batch (GARMENTBATCHSCAN): scan type 0 is the in-scan
 * into a box (GARMENTBATCHSORT) of the batch, 1 the out-scan of the sorted item.
 */
@Repository
public class PDGarmentBatchScan extends PersistenceDelegate<GarmentBatchScan> {

	public PDGarmentBatchScan() {
		// The column order here is the bind order in create and store and the read order in
		// loadInfo.
		TABLE_FIELDS = "GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, GARMENTBATCHSORT_ID, UNIQUEITEM_ID, DELIVERYDATE, SCANTYPE, ROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GARMENTBATCHSCAN (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
		STORE = "update GARMENTBATCHSCAN set GARMENTBATCH_ID = ?, GARMENTBATCHSORT_ID = ?, UNIQUEITEM_ID = ?, DELIVERYDATE = ?, SCANTYPE = ?, ROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSCAN_ID = ?";
		REMOVE = "delete from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
		TABLENAME = "GARMENTBATCHSCAN";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "GARMENTBATCHSCAN"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getGarmentBatch()), PDRowSupport.id(obj.getGarmentBatchSort()), PDRowSupport.id(obj.getUniqueItem()),
				obj.getDeliveryDate(), obj.getScanType(), PDRowSupport.id(obj.getRouteControl()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getGarmentBatch()), PDRowSupport.id(obj.getGarmentBatchSort()), PDRowSupport.id(obj.getUniqueItem()),
				obj.getDeliveryDate(), obj.getScanType(), PDRowSupport.id(obj.getRouteControl()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentBatchScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Reading starts at column 2 because the ID is already on the object as the key.
			int idx = 2;
			obj.setGarmentBatch(PDRowSupport.ref(rs, idx++, GarmentBatch::new));
			obj.setGarmentBatchSort(PDRowSupport.ref(rs, idx++, GarmentBatchSort::new));
			idx++; // the unique item is known by the caller
			obj.setDeliveryDate(rs.getDate(idx++));
			obj.setScanType(rs.getInt(idx++));
			obj.setRouteControl(PDRowSupport.ref(rs, idx++, RouteControl::new));
			obj.setSystemUserID(rs.getLong(idx++));
			// This is the last column, so the index is not advanced.
			obj.setTimestamp(rs.getTimestamp(idx));
		}
	}

	/**
	 * @return the box number the unique item was scanned into with the scan type in the garment
	 *         batch, 0 when it was not
	 */
	public int isUniqueItemScannedIn(long garmentBatchID, long uniqueItemID, int scanType) throws ServerArchipelException {
		// Max picks the highest box when the item was scanned into several boxes. The join only
		// counts scans that have a box.
		return (int) BillingSql.longValue("select max(GBSO.BOXNUMBER) from GARMENTBATCHSCAN GBSC join GARMENTBATCHSORT GBSO on GBSO.GARMENTBATCHSORT_ID = GBSC.GARMENTBATCHSORT_ID"
				+ " where GBSC.GARMENTBATCH_ID = ? and GBSC.UNIQUEITEM_ID = ? and GBSC.SCANTYPE = ?", garmentBatchID, uniqueItemID, scanType);
	}

	/**
	 * @return the number of another garment batch, not completed yet (status below 4), the unique
	 *         item is scanned in to, 0 when there is none
	 */
	public int isUniqueItemScannedInAnotherBatch(long garmentBatchID, long uniqueItemID) throws ServerArchipelException {
		// The literal 0 is the in-scan type, and 4 must equal PDGarmentBatch.COMPLETED. The result
		// is narrowed to int.
		return (int) BillingSql.longValue("select max(GB.GARMENTBATCHNUMBER) from GARMENTBATCHSCAN GBSC join GARMENTBATCH GB on GB.GARMENTBATCH_ID = GBSC.GARMENTBATCH_ID"
				+ " where GBSC.GARMENTBATCH_ID <> ? and GBSC.UNIQUEITEM_ID = ? and GBSC.SCANTYPE = 0 and GB.BATCHSTATUS < 4", garmentBatchID, uniqueItemID);
	}

	/** Removes the out-scan (scan type 1) of the unique item from the garment batch when the out-scan is cancelled. */
	public void removeGBSForCancelledOutscan(long uniqueItemID, long garmentBatchID) throws ServerArchipelException {
		// This deletes every out-scan of the item in the batch, not just one.
		BillingSql.update("delete from GARMENTBATCHSCAN where UNIQUEITEM_ID = ? and GARMENTBATCH_ID = ? and SCANTYPE = 1", uniqueItemID, garmentBatchID);
	}
}
