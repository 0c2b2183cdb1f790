/*
 * Persists pick lists of a processing stock room in PICKLIST and works on their lines in
 * PICKLISTLINE for confirmation. create, store and readDataIntoObject handle eleven columns in
 * TABLE_FIELDS order, with stock room, route control, status and pick user held as references
 * built from their IDs. isPickListCompletelyConfirmed counts the outstanding lines of a list.
 * processCompletePickingEmpty marks every line of the list confirmed, then closes the header with
 * today's date and the status that AppServerCache gives for "PL" "30".
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * Pick lists of a processing stock room with their lines (PICKLISTLINE).
 */
@Repository
public class PDPickList extends PersistenceDelegate<PickList> {

	public PDPickList() {
		// CREATE and LOAD follow TABLE_FIELDS; STORE updates all columns but the ID, which it
		// takes last.
		TABLE_FIELDS = "PICKLIST_ID, COMPLETIONDATE, ORIGIN, PICKLISTTYPE, PICKLISTNUMBER, PROCESSINGSTOCKROOM_ID, ROUTECONTROL_ID, STATUS_ID, PICKUSER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PICKLIST (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PICKLIST where PICKLIST_ID = ?";
		STORE = "update PICKLIST set COMPLETIONDATE = ?, ORIGIN = ?, PICKLISTTYPE = ?, PICKLISTNUMBER = ?, PROCESSINGSTOCKROOM_ID = ?, ROUTECONTROL_ID = ?, STATUS_ID = ?, PICKUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?";
		REMOVE = "delete from PICKLIST where PICKLIST_ID = ?";
		TABLENAME = "PICKLIST";
	}

	@Override
	public long create(PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "PICKLIST"));
		// The four references are bound as their IDs through PDRowSupport.id, after the new ID and
		// the plain fields, in TABLE_FIELDS order.
		BillingSql.bind(stmt, obj.getID(), obj.getCompletionDate(), obj.getOrigin(), obj.getPickListType(), obj.getPicklistNumber(), PDRowSupport.id(obj.getProcessingStockroom()), PDRowSupport.id(obj.getRouteControl()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getPickUser()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCompletionDate(), obj.getOrigin(), obj.getPickListType(), obj.getPicklistNumber(), PDRowSupport.id(obj.getProcessingStockroom()), PDRowSupport.id(obj.getRouteControl()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getPickUser()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no pick list has this ID, raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickList obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads eleven columns from idx on, so idx 1 returns 12; the references are rebuilt from their
	 * ID columns through PDRowSupport.ref.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, PickList obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCompletionDate(rs.getDate(idx++));
		obj.setOrigin(rs.getInt(idx++));
		obj.setPickListType(rs.getInt(idx++));
		obj.setPicklistNumber(rs.getLong(idx++));
		obj.setProcessingStockroom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setRouteControl(PDRowSupport.ref(rs, idx++, RouteControl::new));
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setPickUser(PDRowSupport.ref(rs, idx++, SysUserProfile::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Looked up by processCompletePickingEmpty for the status ID of "PL" "30" in the session's
	 * locale.
	 */
	private AppServerCache appServerCache;

	/** @return the number of lines of the pick list not confirmed completely */
	public int isPickListCompletelyConfirmed(long pickListID) throws ServerArchipelException {
		// Counts lines whose flag is 'N', narrowed from long to int, so zero means nothing is
		// outstanding. A list of five lines, two of them 'N', gives 2; lines with 'Y' or a null
		// flag are not counted.
		return (int) BillingSql.longValue("select count(*) from PICKLISTLINE where PICKLIST_ID = ? and CONFIRMEDCOMPLETELY = 'N'", pickListID);
	}

	/** Completes the picking of the pick list as it stands: its lines confirmed with what was picked, the list closed (status PL 30). */
	public void processCompletePickingEmpty(long pickListID) throws ServerArchipelException {
		// All lines of the list are set to 'Y', including lines already confirmed, which only get
		// a new user and timestamp; this runs before the header is closed.
		BillingSql.update("update PICKLISTLINE set CONFIRMEDCOMPLETELY = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?",
				getSysUserID(), PDRowSupport.now(), pickListID);
		// The completion date is today's date, and the status ID comes from the cache for "PL"
		// "30" in the session's locale.
		BillingSql.update("update PICKLIST set COMPLETIONDATE = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?",
				Date.valueOf(LocalDate.now()), appServerCache.getStatusID("PL", "30", getSession().getLocale()), getSysUserID(), PDRowSupport.now(), pickListID);
	}
}
