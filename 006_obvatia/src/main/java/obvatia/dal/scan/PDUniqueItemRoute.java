/*
 * Persists a unique item's route state in UNIQUEITEMROUTE, keyed by the item's own ID, and calls
 * database procedures that plan delivery and pickup dates and routes. The CRUD part follows the
 * PersistenceDelegate pattern: readRow and bindRow share the COLUMNS order used by loadInfo,
 * getCollection, create and store, and createOrStoreInscan chooses insert or update by first
 * checking whether the row exists. Every determine... overload ends in determine, which passes the
 * inputs to a stored procedure followed by five output parameters. The pickup lookup and
 * getPackingNoteDeliveryInfo build on those planned results.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.billing.BillingSql;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;

@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> {

	/**
	 * Fifteen columns. CREATE adds UNIQUEITEM_ID in front, giving sixteen placeholders; STORE sets
	 * all fifteen and binds UNIQUEITEM_ID at position 16.
	 */
	private static final String COLUMNS = "LASTINDATE, LASTINROUTE_ID, LASTINSTOP_ID, LASTOUTDATE, LASTOUTROUTE_ID, LASTOUTSTOP_ID, PLANNEDOUTDATE, PLANNEDOUTROUTESTOP_ID, PLANNEDOUTROUTE_ID, PLANNEDOUTROUTECONTROL_ID, PLANNEDOUTSTOP_ID, PLANNEDROUTESTOP_ID, PLANNEDROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemRoute() {
		// The table has no ID of its own; each row is keyed by the unique item's ID.
		CREATE = "insert into UNIQUEITEMROUTE (UNIQUEITEM_ID, " + COLUMNS + ") values (" + getParams(16) + ")";
		STORE = "update UNIQUEITEMROUTE set LASTINDATE = ?, LASTINROUTE_ID = ?, LASTINSTOP_ID = ?, LASTOUTDATE = ?, LASTOUTROUTE_ID = ?, LASTOUTSTOP_ID = ?, PLANNEDOUTDATE = ?, PLANNEDOUTROUTESTOP_ID = ?, PLANNEDOUTROUTE_ID = ?, PLANNEDOUTROUTECONTROL_ID = ?, PLANNEDOUTSTOP_ID = ?, PLANNEDROUTESTOP_ID = ?, PLANNEDROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?";
	}

	@Override
	public ArrayList<UniqueItemRoute> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemRoute> list = new ArrayList<>();
		try {
			// "0 = 0" lets the optional filter always be appended with " and ".
			String sqlStatement = "select UNIQUEITEM_ID, " + COLUMNS + " from UNIQUEITEMROUTE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEITEM_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is UNIQUEITEM_ID, which becomes the object's ID; readRow then starts at
				// 2.
				UniqueItemRoute obj = new UniqueItemRoute(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// The row shares the item's key, so "id" maps to UNIQUEITEM_ID.
			return "UNIQUEITEM_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemRoute obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with error code 1403 instead of leaving obj
			// unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueItemRoute obj, int idx) throws SQLException {
		// getDate returns null for SQL NULL, but getLong returns 0, so an empty reference column
		// still yields an object wrapping ID 0.
		obj.setLastInDate(rs.getDate(idx++));
		obj.setLastInRoute(new Route(rs.getLong(idx++)));
		obj.setLastInStop(new RouteStop(rs.getLong(idx++)));
		obj.setLastOutDate(rs.getDate(idx++));
		obj.setLastOutRoute(new Route(rs.getLong(idx++)));
		// The column types differ: last-in stop is read as a RouteStop, while last-out stop and
		// planned-out stop are read as Stop.
		obj.setLastOutStop(new Stop(rs.getLong(idx++)));
		obj.setPlannedOutDate(rs.getDate(idx++));
		obj.setPlannedOutRS(new RouteStop(rs.getLong(idx++)));
		obj.setPlannedOutRoute(new Route(rs.getLong(idx++)));
		obj.setPlannedOutRouteControl(new RouteControl(rs.getLong(idx++)));
		obj.setPlannedOutStop(new Stop(rs.getLong(idx++)));
		obj.setPlannedRS(new RouteStop(rs.getLong(idx++)));
		obj.setPlannedRouteControl(new RouteControl(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the fifteen COLUMNS values from idx onward and returns the next position; null
	 * references bind SQL NULL typed as NUMERIC.
	 */
	private int bindRow(PreparedStatement stmt, UniqueItemRoute obj, long sysUserID, int idx) throws SQLException {
		stmt.setDate(idx++, obj.getLastInDate());
		stmt.setObject(idx++, obj.getLastInRoute() != null ? (Object) obj.getLastInRoute().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getLastInStop() != null ? (Object) obj.getLastInStop().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getLastOutDate());
		stmt.setObject(idx++, obj.getLastOutRoute() != null ? (Object) obj.getLastOutRoute().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getLastOutStop() != null ? (Object) obj.getLastOutStop().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getPlannedOutDate());
		stmt.setObject(idx++, obj.getPlannedOutRS() != null ? (Object) obj.getPlannedOutRS().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPlannedOutRoute() != null ? (Object) obj.getPlannedOutRoute().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPlannedOutRouteControl() != null ? (Object) obj.getPlannedOutRouteControl().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPlannedOutStop() != null ? (Object) obj.getPlannedOutStop().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPlannedRS() != null ? (Object) obj.getPlannedRS().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPlannedRouteControl() != null ? (Object) obj.getPlannedRouteControl().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception {
		// No new ID is drawn. The object's ID, which must already be the unique item's ID, becomes
		// the key.
		long id = obj.getID();
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 15 and returns 16, the UNIQUEITEM_ID position in the where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsUniqueItemRouteForUI(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Stores the route row of the item, creating it when the item has none yet. */
	public void createOrStoreInscan(UniqueItemRoute uir) throws ServerArchipelException {
		// uir's ID must be the item's ID, because both the existence check and the written row are
		// keyed on it.
		if (existsUniqueItemRouteForUI(uir.getID())) {
			store(uir);
		} else {
			create(uir);
		}
	}

	/** Clears the planned outgoing route and date of the item (the mat leaves its planned route). */
	public void updatePlannedOutRouteAndDate(UniqueItem uniqueItem) throws ServerArchipelException {
		// Only the planned-out route and date are cleared; the planned-out route control, stop and
		// route stop keep their values. The current session user and the current time are stamped.
		BillingSql.update("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = null, PLANNEDOUTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueItem.getID());
	}

	public UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date, long plpcID,
			long distributionPointID, String addToLog, boolean fillOnlyPlannedOutDate) throws ServerArchipelException {
		// Passes invoicesGenerated as 0, so already-invoiced route controls are not left out.
		return determineDeliveryDateRouteClean(plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, plpcID, distributionPointID, addToLog, fillOnlyPlannedOutDate, 0);
	}

	/**
	 * The first route delivering clean goods of the type of merchandise to the customer's delivery
	 * point on or after the date; invoicesGenerated 1 leaves out route controls already invoiced.
	 */
	public UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date, long plpcID,
			long distributionPointID, String addToLog, boolean fillOnlyPlannedOutDate, int invoicesGenerated) throws ServerArchipelException {
		// A null addToLog becomes "N". Ten inputs plus invoicesGenerated make eleven parameters,
		// in the order the procedure expects them.
		return determine("PACK_DETERMINEDELIVERYDATE.ROUTECLEAN", fillOnlyPlannedOutDate, plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, plpcID,
				distributionPointID, addToLog != null ? addToLog : "N", invoicesGenerated);
	}

	/** The first route picking up soiled goods of the type of merchandise at the customer's delivery point on or after the date. */
	public UniqueItemRoute determineDeliveryDateRouteSoil(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date, long plpcID,
			long distributionPointID, String addToLog) throws ServerArchipelException {
		// Keeps the full planned route by passing fillOnlyPlannedOutDate as false.
		return determineDeliveryDateRouteSoil(plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, plpcID, distributionPointID, addToLog, false);
	}

	public UniqueItemRoute determineDeliveryDateRouteSoil(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date, long plpcID,
			long distributionPointID, String addToLog, boolean fillOnlyPlannedOutDate) throws ServerArchipelException {
		// invoicesGenerated is fixed at 0 for the soil procedure.
		return determine("PACK_DETERMINEDELIVERYDATE.ROUTESOIL", fillOnlyPlannedOutDate, plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, plpcID,
				distributionPointID, addToLog != null ? addToLog : "N", 0);
	}

	/** The soil route of a private customer's (PWB) delivery point on or after the date. */
	public UniqueItemRoute determineDeliveryDatePWBSoil(long plantID, long customerID, long deliveryPointID, long departmentID, Date date, long distributionPointID, String addToLog,
			boolean fillOnlyPlannedOutDate) throws ServerArchipelException {
		// The type of merchandise is passed as 0 and the plpc ID as -1.
		return determine("PACK_DETERMINEDELIVERYDATE.PWBSOIL", fillOnlyPlannedOutDate, plantID, customerID, deliveryPointID, departmentID, 0, date, -1L, distributionPointID,
				addToLog != null ? addToLog : "N", 0);
	}

	/**
	 * Runs the database procedure that plans the route; its last five parameters return the
	 * planned out date, route, route control, stop and route stop. With fillOnlyPlannedOutDate
	 * only the date is kept.
	 */
	private UniqueItemRoute determine(String procedure, boolean fillOnlyPlannedOutDate, Object... params) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// One placeholder per input plus five outputs; eleven inputs give sixteen
			// placeholders, with the outputs at positions 12 to 16.
			stmt = Transaction.getConnection().prepareCall("{call " + procedure + "(" + getParams(params.length + 5) + ")}");
			int idx = 1;
			for (Object p : params) {
				// setObject leaves the SQL type to the driver, based on each value's Java class.
				stmt.setObject(idx++, p);
			}
			// out remembers the first output position so the results can be read back in
			// registration order.
			int out = idx;
			// The first output is a DATE; the next four are NUMERIC, read as route, route control,
			// stop and route stop, in that order.
			stmt.registerOutParameter(idx++, Types.DATE);
			for (int i = 0; i < 4; i++) {
				stmt.registerOutParameter(idx++, Types.NUMERIC);
			}
			stmt.execute();
			UniqueItemRoute uir = new UniqueItemRoute();
			uir.setPlannedOutDate(stmt.getDate(out++));
			// With fillOnlyPlannedOutDate set, the four references stay unset on the result.
			if (!fillOnlyPlannedOutDate) {
				// getLong returns 0 for a NULL output, so an unplanned leg yields references
				// wrapping ID 0.
				uir.setPlannedOutRoute(new obvatia.bl.delivery.Route(stmt.getLong(out++)));
				uir.setPlannedOutRouteControl(new obvatia.bl.billing.RouteControl(stmt.getLong(out++)));
				uir.setPlannedOutStop(new obvatia.bl.billing.Stop(stmt.getLong(out++)));
				uir.setPlannedOutRS(new obvatia.bl.delivery.RouteStop(stmt.getLong(out)));
			}
			return uir;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler, null is returned, which the callers below check for.
			return null;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The soil route collecting at the distribution point on or after the pick up date. */
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, Date pickUpDate, long distributionPointID) throws ServerArchipelException {
		// Finds the customer (through the department), the delivery point and the department that
		// belong to the distribution point.
		long[] ids = BillingSql.first("select D.CUSTOMER_ID, DP.DELIVERYPOINT_ID, DP.DEPARTMENT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = ?"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID", rs -> new long[] {rs.getLong(1), rs.getLong(2), rs.getLong(3)}, distributionPointID);
		// An unknown distribution point gives null without calling the procedure.
		if (ids == null) {
			return null;
		}
		// The type of merchandise is fixed at 1, the plpc ID at -1 and logging at "N".
		return determineDeliveryDateRouteSoil(plantID, ids[0], ids[1], ids[2], 1, pickUpDate, -1L, distributionPointID, "N");
	}

	/** The planned clean delivery for the customer's distribution point on or after the date, as shown on a manual delivery note. */
	public PackingNoteDeliveryInfoDTO getPackingNoteDeliveryInfo(long customerID, long distributionPointID, long departmentID, int typeOfMerchandise, Date date, long deliveryPointID)
			throws ServerArchipelException {
		PackingNoteDeliveryInfoDTO info = new PackingNoteDeliveryInfoDTO();
		// The plant comes from the session's current business unit, and the full route is
		// requested so the getters below have values.
		UniqueItemRoute uir = determineDeliveryDateRouteClean(getSession().getCurrentBusinessUnit().getPlant().getID(), customerID, deliveryPointID, departmentID, typeOfMerchandise,
				date, -1L, distributionPointID, "N", false);
		// With no planned date, only regularDeliveryDay is set (to false); every other field is
		// left unset.
		if (uir == null || uir.getPlannedOutDate() == null) {
			info.setRegularDeliveryDay(false);
			return info;
		}
		info.setPlannedOutDate(ABSDateUtils.fromDateToLong(uir.getPlannedOutDate()));
		info.setPlannedOutRouteID(uir.getPlannedOutRoute().getID());
		info.setPlannedOutRouteControlID(uir.getPlannedOutRouteControl().getID());
		info.setPlannedOutStopID(uir.getPlannedOutStop().getID());
		// The planned route stop ID is converted to its STOPNUMBER with a separate query and
		// narrowed to int.
		info.setPlannedOutRouteStopNumber((int) BillingSql.longValue("select STOPNUMBER from ROUTESTOP where ROUTESTOP_ID = ?", uir.getPlannedOutRS().getID()));
		// The day is regular only when the planned date equals the requested one: a request for
		// Monday planned for Wednesday gives false.
		info.setRegularDeliveryDay(date.equals(uir.getPlannedOutDate()));
		return info;
	}
}
