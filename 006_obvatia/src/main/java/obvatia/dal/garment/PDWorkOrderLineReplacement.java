/*
 * Maps WorkOrderLineReplacement objects to WORKORDERLINEREPLACEMENT rows, each pairing the item to
 * be replaced with the replacement item issued for it on a work order line. create, store and
 * loadInfo follow the column order of TABLE_FIELDS. updateWorkOrderLineReplacementForIssue fills
 * the replacement item of an existing row, or inserts a new row through the inherited create when
 * none fits.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineReplacement;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Garments replaced by a work order line (WORKORDERLINEREPLACEMENT): the item to replace and the item issued for it.
 */
@Repository
public class PDWorkOrderLineReplacement extends PersistenceDelegate<WorkOrderLineReplacement> {

	public PDWorkOrderLineReplacement() {
		// Column order shared by the placeholders of CREATE, the binding in create and
		// readDataIntoObject.
		TABLE_FIELDS = "WORKORDERLINEREPLACEMENT_ID, REPLACEMENTUNIQUEITEM_LINK_ID, WORKORDERLINE_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WORKORDERLINEREPLACEMENT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WORKORDERLINEREPLACEMENT where WORKORDERLINEREPLACEMENT_ID = ?";
		STORE = "update WORKORDERLINEREPLACEMENT set REPLACEMENTUNIQUEITEM_LINK_ID = ?, WORKORDERLINE_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEREPLACEMENT_ID = ?";
		REMOVE = "delete from WORKORDERLINEREPLACEMENT where WORKORDERLINEREPLACEMENT_ID = ?";
		TABLENAME = "WORKORDERLINEREPLACEMENT";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineReplacement obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert, so it is present even if the insert
		// fails.
		obj.setID(getTableNextID(Transaction.getConnection(), "WORKORDERLINEREPLACEMENT"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getReplacementUniqueitemLink()), PDRowSupport.id(obj.getWorkOrderLine()), PDRowSupport.id(obj.getUniqueItemLink()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineReplacement obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getReplacementUniqueitemLink()), PDRowSupport.id(obj.getWorkOrderLine()), PDRowSupport.id(obj.getUniqueItemLink()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row is thrown as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineReplacement obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WorkOrderLineReplacement obj, int idx) throws SQLException {
		// Reads six columns from idx and returns the next index, e.g. 7 when starting at 1.
		obj.setID(rs.getLong(idx++));
		obj.setReplacementUniqueitemLink(PDRowSupport.ref(rs, idx++, UniqueItemLink::new));
		obj.setWorkOrderLine(PDRowSupport.ref(rs, idx++, WorkOrderLine::new));
		obj.setUniqueItemLink(PDRowSupport.ref(rs, idx++, UniqueItemLink::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Records the item issued on the replacement line: on the replacement of the given item (or,
	 * with -1, on a replacement of the line with no issued item yet); a line without one gets a new
	 * replacement row.
	 */
	public void updateWorkOrderLineReplacementForIssue(long workOrderLineID, long uniqueItemToBeReplacedID, long issuedUniqueItemID, long wearerInventoryID)
			throws ServerArchipelException {
		Long id = BillingSql.first("select WORKORDERLINEREPLACEMENT_ID from WORKORDERLINEREPLACEMENT where WORKORDERLINE_ID = ?"
				+ " and REPLACEMENTUNIQUEITEM_LINK_ID is null and (? < 0 or UNIQUEITEM_LINK_ID = ?) order by WORKORDERLINEREPLACEMENT_ID",
				rs -> rs.getLong(1), workOrderLineID, uniqueItemToBeReplacedID, uniqueItemToBeReplacedID);
		if (id != null) {
			BillingSql.update("update WORKORDERLINEREPLACEMENT set REPLACEMENTUNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEREPLACEMENT_ID = ?",
					issuedUniqueItemID, getSysUserID(), PDRowSupport.now(), id);
			return;
		}
		WorkOrderLineReplacement wolr = new WorkOrderLineReplacement();
		wolr.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		// Only a positive item ID is linked, so -1 or 0 leaves the item to replace null on the new
		// row.
		wolr.setUniqueItemLink(uniqueItemToBeReplacedID > 0 ? new UniqueItemLink(uniqueItemToBeReplacedID) : null);
		wolr.setReplacementUniqueitemLink(new UniqueItemLink(issuedUniqueItemID));
		create(wolr);
	}
}
