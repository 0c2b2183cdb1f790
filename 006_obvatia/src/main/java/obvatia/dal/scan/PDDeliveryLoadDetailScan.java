/*
 * Persists the scans of unique items on delivery load details in DELIVERYLOADDETAILSCAN. create
 * draws a new ID and writes it into the object before inserting. store and loadInfo bind or read
 * the same five columns by position, with the scan time held as epoch milliseconds on the object
 * and as a SQL timestamp in the table. isItemAlreadyScannedOnDeliveryLot checks for a duplicate
 * scan across all details of one delivery load.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetail;
import obvatia.bl.scan.DeliveryLoadDetailScan;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The unique items scanned on the details of a delivery load (DELIVERYLOADDETAILSCAN).
 */
@Repository
public class PDDeliveryLoadDetailScan extends PersistenceDelegate<DeliveryLoadDetailScan> {

	public PDDeliveryLoadDetailScan() {
		// Column order shared by CREATE, LOAD and the fixed read positions in loadInfo.
		TABLE_FIELDS = "DELIVERYLOADDETAILSCAN_ID, DELIVERYLOADDETAIL_ID, UNIQUEITEM_ID, SCANTIMESTAMP, SCANTYPE";
		CREATE = "insert into DELIVERYLOADDETAILSCAN (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from DELIVERYLOADDETAILSCAN where DELIVERYLOADDETAILSCAN_ID = ?";
		STORE = "update DELIVERYLOADDETAILSCAN set DELIVERYLOADDETAIL_ID = ?, UNIQUEITEM_ID = ?, SCANTIMESTAMP = ?, SCANTYPE = ? where DELIVERYLOADDETAILSCAN_ID = ?";
		REMOVE = "delete from DELIVERYLOADDETAILSCAN where DELIVERYLOADDETAILSCAN_ID = ?";
		TABLENAME = "DELIVERYLOADDETAILSCAN";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetailScan obj, long sysUserID) throws Exception {
		// Unlike the batch job delegate, the new ID is stored on the object before binding, so the
		// caller sees it afterwards too.
		obj.setID(getTableNextID(Transaction.getConnection(), "DELIVERYLOADDETAILSCAN"));
		// The scan time is converted from milliseconds to a Timestamp. The sysUserID is not
		// written, as the table has no user column.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getDeliveryLoadDetail()), PDRowSupport.id(obj.getUniqueItem()),
				new Timestamp(obj.getScanTimestamp()), obj.getScanType());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetailScan obj, long sysUserID) throws Exception {
		// Same values as create without the ID, which binds last for the where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getDeliveryLoadDetail()), PDRowSupport.id(obj.getUniqueItem()), new Timestamp(obj.getScanTimestamp()),
				obj.getScanType(), obj.getID());
		// When no row matches, the update fails with an SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetailScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Columns are read by fixed position: 2 and 3 are the references, and column 1, the
			// ID, is already known and skipped.
			obj.setDeliveryLoadDetail(PDRowSupport.ref(rs, 2, DeliveryLoadDetail::new));
			obj.setUniqueItem(PDRowSupport.ref(rs, 3, UniqueItemNonPool::new));
			Timestamp scanned = rs.getTimestamp(4);
			// A NULL scan time becomes 0 milliseconds, rather than a null on the object.
			obj.setScanTimestamp(scanned == null ? 0 : scanned.getTime());
			obj.setScanType(rs.getInt(5));
		}
	}

	/** @return whether the unique item is scanned already on a detail of the delivery load */
	public boolean isItemAlreadyScannedOnDeliveryLot(long uniqueItemID, long deliveryLoadID) throws ServerArchipelException {
		// Joins to the detail so that a scan on any detail of the same delivery load counts, not
		// only the current detail.
		return BillingSql.exists("select 1 from DELIVERYLOADDETAILSCAN DLDS join DELIVERYLOADDETAIL DLD on DLD.DELIVERYLOADDETAIL_ID = DLDS.DELIVERYLOADDETAIL_ID"
				+ " where DLDS.UNIQUEITEM_ID = ? and DLD.DELIVERYLOAD_ID = ?", uniqueItemID, deliveryLoadID);
	}
}
