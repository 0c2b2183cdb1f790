/*
 * Maps pick list lines to and from the PICKLISTLINE table for the PersistenceDelegate base class,
 * which runs the SQL set in the constructor through create, store, loadInfo and remove. Each write
 * stamps the row with the calling user's ID and the current time. readDataIntoObject turns a row
 * back into a line, and the lookups below reuse it through read. getUnique finds a line by pick
 * list, reservation and stock type, and the unique-item lookup first resolves the item's
 * reservation and then defers to getUnique.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDPickListLine extends PersistenceDelegate<PickListLine> {

	public PDPickListLine() {
		// This column order fixes the parameter order of CREATE and the read order of
		// readDataIntoObject, so all three must change together.
		TABLE_FIELDS = "PICKLISTLINE_ID, CONFIRMEDCOMPLETELY, QTYPICKED, QTYTOPICK, STOCKRESERVATIONPERGRADE_ID, PICKLIST_ID, STOCKTYPE, SYSTEMUSER_ID, TIMESTAMP";
		// The 9 given to getParams matches the nine columns of TABLE_FIELDS.
		CREATE = "insert into PICKLISTLINE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PICKLISTLINE where PICKLISTLINE_ID = ?";
		STORE = "update PICKLISTLINE set CONFIRMEDCOMPLETELY = ?, QTYPICKED = ?, QTYTOPICK = ?, STOCKRESERVATIONPERGRADE_ID = ?, PICKLIST_ID = ?, STOCKTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?";
		REMOVE = "delete from PICKLISTLINE where PICKLISTLINE_ID = ?";
		TABLENAME = "PICKLISTLINE";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the current transaction's connection and is set
		// on the line before binding, so it fills the first column and is the value returned to
		// the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "PICKLISTLINE"));
		BillingSql.bind(stmt, obj.getID(), obj.isConfirmedCompletely(), obj.getQtyPicked(), obj.getQtyToPick(), PDRowSupport.id(obj.getStockReservationPerGrade()), PDRowSupport.id(obj.getPickList()), obj.getStockType(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		// Arguments follow the SET list of STORE, with the ID bound last for the where clause.
		BillingSql.bind(stmt, obj.isConfirmedCompletely(), obj.getQtyPicked(), obj.getQtyToPick(), PDRowSupport.id(obj.getStockReservationPerGrade()), PDRowSupport.id(obj.getPickList()), obj.getStockType(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the line no longer exists; this raises an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PickListLine obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Only 'Y' gives true; 'N', any other text and null all give false.
		obj.setConfirmedCompletely("Y".equals(rs.getString(idx++)));
		obj.setQtyPicked(rs.getInt(idx++));
		obj.setQtyToPick(rs.getInt(idx++));
		obj.setStockReservationPerGrade(PDRowSupport.ref(rs, idx++, StockReservationPerGrade::new));
		obj.setPickList(PDRowSupport.ref(rs, idx++, PickList::new));
		obj.setStockType(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The line of the pick list for the reservation and stock type (only unconfirmed when onlyOpen), or null. */
	public PickListLine getUnique(long pickListID, long stockReservationPerGradeID, int stockType, boolean onlyOpen) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from PICKLISTLINE where PICKLIST_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?"
				+ (onlyOpen ? " and CONFIRMEDCOMPLETELY = 'N'" : ""), this::read, pickListID, stockReservationPerGradeID, stockType);
	}

	/** The line of the pick list for the unique item's reservation and stock type, or null. */
	public PickListLine getRequestedPickListLineForUniqueItem(long pickListID, long uniqueItemID, int stockType, boolean onlyOpen) throws ServerArchipelException {
		long srpgID = BillingSql.longValue("select STOCKRESERVATIONPERGRADE_ID from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?", uniqueItemID);
		return getUnique(pickListID, srpgID, stockType, onlyOpen);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deletePickListLineForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			BillingSql.update("delete from PICKLISTLINE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Row mapper for the lookups: their select lists start with TABLE_FIELDS, so reading begins at
	 * column 1.
	 */
	private PickListLine read(ResultSet rs) throws SQLException {
		PickListLine obj = new PickListLine();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
