/*
 * Persists CLIENTDELNOTELINESCAN records, each following one residential item from its in-scan on
 * a client delivery note line to its out-scan, together with a delayed flag, a delivery exception
 * and a box load. The constructor sets the SQL that the PersistenceDelegate base prepares for
 * create, store and loadInfo. Every read maps rows through readDataIntoObject in TABLE_FIELDS
 * order. The lookups pick an item's newest record by highest ID, either any record or only one
 * still without an out-scan line. They also report the batch of the last in-scan and the items
 * booked on a line.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineDelItems;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The in- and out-scan of a residential item on client delivery note lines (CLIENTDELNOTELINESCAN).
 */
@Repository
public class PDClientDeliveryNoteLineScan extends PersistenceDelegate<ClientDeliveryNoteLineScan> {

	public PDClientDeliveryNoteLineScan() {
		// create binds and readDataIntoObject reads these eleven columns in this order, matching
		// getParams(11).
		TABLE_FIELDS = "CLIENTDELNOTELINESCAN_ID, DELAYED, DELIVERYEXCEPTION, INSCANCLIENTDELNOTELINE_ID, INSCANTIMESTAMP, OUTSCANCLIENTDELNOTELINE_ID, OUTSCANTIMESTAMP, UNIQUERESIDENTIALITEM_LINK_ID, BOXLOAD, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTDELNOTELINESCAN (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTDELNOTELINESCAN where CLIENTDELNOTELINESCAN_ID = ?";
		STORE = "update CLIENTDELNOTELINESCAN set DELAYED = ?, DELIVERYEXCEPTION = ?, INSCANCLIENTDELNOTELINE_ID = ?, INSCANTIMESTAMP = ?, OUTSCANCLIENTDELNOTELINE_ID = ?, OUTSCANTIMESTAMP = ?, UNIQUERESIDENTIALITEM_LINK_ID = ?, BOXLOAD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELNOTELINESCAN_ID = ?";
		REMOVE = "delete from CLIENTDELNOTELINESCAN where CLIENTDELNOTELINESCAN_ID = ?";
		TABLENAME = "CLIENTDELNOTELINESCAN";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteLineScan obj, long sysUserID) throws Exception {
		// The new ID is set on obj before binding, so the caller's object matches the inserted
		// row.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTDELNOTELINESCAN"));
		BillingSql.bind(stmt, obj.getID(), obj.isDelayed(), obj.getDeliveryException(), PDRowSupport.id(obj.getInscanClientDeliveryNoteLine()), obj.getInscanTimestamp(), PDRowSupport.id(obj.getOutscanClientDeliveryNoteLine()), obj.getOutscanTimestamp(), PDRowSupport.id(obj.getUniqueResidentialItem()), obj.getBoxLoad(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteLineScan obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.isDelayed(), obj.getDeliveryException(), PDRowSupport.id(obj.getInscanClientDeliveryNoteLine()), obj.getInscanTimestamp(), PDRowSupport.id(obj.getOutscanClientDeliveryNoteLine()), obj.getOutscanTimestamp(), PDRowSupport.id(obj.getUniqueResidentialItem()), obj.getBoxLoad(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the record no longer exists, and an SQLException is raised.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLineScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientDeliveryNoteLineScan obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// DELAYED reads true only for "Y"; anything else, NULL included, reads false.
		obj.setDelayed("Y".equals(rs.getString(idx++)));
		obj.setDeliveryException(rs.getInt(idx++));
		obj.setInscanClientDeliveryNoteLine(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLine::new));
		obj.setInscanTimestamp(rs.getTimestamp(idx++));
		// A NULL OUTSCANCLIENTDELNOTELINE_ID marks a record not yet out-scanned, which getCDLNS
		// filters on.
		obj.setOutscanClientDeliveryNoteLine(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLine::new));
		obj.setOutscanTimestamp(rs.getTimestamp(idx++));
		obj.setUniqueResidentialItem(PDRowSupport.ref(rs, idx++, UniqueResidentialItem::new));
		obj.setBoxLoad(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<ClientDeliveryNoteLineScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria without where text, list the whole table; variables are bound
		// only when a where clause exists.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<ClientDeliveryNoteLineScan> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CLIENTDELNOTELINESCAN" + (where == null ? "" : " where " + where) + " order by CLIENTDELNOTELINESCAN_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					ClientDeliveryNoteLineScan obj = new ClientDeliveryNoteLineScan();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer, and the statement is closed in finally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Sorts newest first by ID, so BillingSql.first returns the item's record with the highest ID.
	 */
	private static final String LAST_OF_ITEM = " where UNIQUERESIDENTIALITEM_LINK_ID = ? order by CLIENTDELNOTELINESCAN_ID desc";

	/** The last scan record of the item, or null. */
	public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan(long uniqueResidentialItemID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from CLIENTDELNOTELINESCAN" + LAST_OF_ITEM, this::read, uniqueResidentialItemID);
	}

	/** The last scan record of the item that is not out-scanned yet, or null. */
	public ClientDeliveryNoteLineScan getCDLNS(long uniqueResidentialItemID) throws ServerArchipelException {
		// Skips records that already have an out-scan line and returns the remaining record with
		// the highest ID.
		return BillingSql.first("select " + TABLE_FIELDS + " from CLIENTDELNOTELINESCAN where UNIQUERESIDENTIALITEM_LINK_ID = ? and OUTSCANCLIENTDELNOTELINE_ID is null"
				+ " order by CLIENTDELNOTELINESCAN_ID desc", this::read, uniqueResidentialItemID);
	}

	/** The record a sort device out-scan of the item books on: its last record not out-scanned. */
	public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScanForSortDeviceScan(long uniqueResidentialItemID) throws ServerArchipelException {
		// Runs the same query as getCDLNS.
		return getCDLNS(uniqueResidentialItemID);
	}

	public Timestamp getLastInscanTimestamp(long uniqueResidentialItemID) throws ServerArchipelException {
		// max always yields one row; when the item has no scans it holds NULL, which is returned
		// as a null timestamp.
		return BillingSql.first("select max(INSCANTIMESTAMP) from CLIENTDELNOTELINESCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?",
				rs -> rs.getTimestamp(1), uniqueResidentialItemID);
	}

	/** The batch of the note the item was last in-scanned on, or null. */
	public Batch getInscanBatch(long uniqueResidentialItemID) throws ServerArchipelException {
		// Inner joins follow the in-scan line to its note, so records without an in-scan line drop
		// out. The newest remaining record supplies the batch ID.
		return BillingSql.first("select CDN.BATCH_ID from CLIENTDELNOTELINESCAN S join CLIENTDELIVERYNOTELINE CDNL on CDNL.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELNOTELINE_ID"
				+ " join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID where S.UNIQUERESIDENTIALITEM_LINK_ID = ?"
				+ " order by S.CLIENTDELNOTELINESCAN_ID desc", rs -> new Batch(rs.getLong(1)), uniqueResidentialItemID);
	}

	/**
	 * The items scanned on the line (delayed ones or the others), with their primary ID and scan
	 * times.
	 */
	public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDeliveryNoteLineID, boolean delayed) throws ServerArchipelException {
		// A record belongs to the line when it was in-scanned or out-scanned on it, so the line ID
		// is bound twice. delayed selects either the delayed records or the others, and results
		// are sorted by the item's primary ID.
		return BillingSql.list("select S.CLIENTDELNOTELINESCAN_ID, U.PRIMARYID, S.INSCANTIMESTAMP, S.OUTSCANTIMESTAMP from CLIENTDELNOTELINESCAN S"
				+ " join UNIQUERESIDENTIALITEM U on U.UNIQUERESIDENTIALITEM_ID = S.UNIQUERESIDENTIALITEM_LINK_ID"
				+ " where (S.INSCANCLIENTDELNOTELINE_ID = ? or S.OUTSCANCLIENTDELNOTELINE_ID = ?) and S.DELAYED = ? order by U.PRIMARYID", rs -> {
					ClientDeliveryNoteLineDelItems item = new ClientDeliveryNoteLineDelItems(rs.getLong(1));
					item.setPrimaryID(rs.getString(2));
					item.setInscanTimestamp(rs.getTimestamp(3));
					item.setOutscanTimestamp(rs.getTimestamp(4));
					return item;
				}, clientDeliveryNoteLineID, clientDeliveryNoteLineID, delayed);
	}

	private ClientDeliveryNoteLineScan read(ResultSet rs) throws SQLException {
		ClientDeliveryNoteLineScan scan = new ClientDeliveryNoteLineScan();
		readDataIntoObject(rs, scan, 1);
		return scan;
	}
}
