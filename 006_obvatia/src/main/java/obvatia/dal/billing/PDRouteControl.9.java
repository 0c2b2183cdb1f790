package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	/**
	 * Loads the route controls of active spare routes for the given driving day
	 * and depot that are not yet settled and have invoices of the given business
	 * unit on the given driving date in the current plant.
	 */
	private List<RouteControl> getAllRCForRouteDateSelected(long businessUnitId, int drivingDay, long depotId,
			java.sql.Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		try {

			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE, RC.ROUTECONTROL_ID  from ROUTECONTROL RC  join ROUTE R    on R.ROUTE_ID = RC.ROUTE_ID where R.SPAREROUTE = 'Y'   and R.DRIVINGDAY_ID = ?   and R.ACTIVE = 'Y'   and RC.SETTLEMENTSTATUS < ?   and RC.POCKETPCSTATUS in (?, ?)   and NVL(R.DEPOT_ID, 0) = ?   and RC.ROUTECONTROL_ID in        (select RTC.ROUTECONTROL_ID          from ROUTECONTROL RTC          join ROUTE RT            on RTC.ROUTE_ID = RT.ROUTE_ID          join INVOICEHEADER IH            on IH.ROUTECONTROL_ID = RTC.ROUTECONTROL_ID         where IH.INVOICEBUSINESSUNIT_ID = ?           and RTC.DRIVINGDATE = ?           and RTC.PLANT_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The plant filter comes from the session's current business unit rather than from an
			// argument, so a session without a current business unit fails here.
			long plantID = this.getSession().getCurrentBusinessUnit().getPlant().getID();
			stmt.setInt(index++, drivingDay);
			// The settlement status bound and the two pocket PC statuses are bound as parameters
			// in SQL order: SETTLEMENTSTATUS below 3, POCKETPCSTATUS in (0, 3).
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			// Routes with no depot match when depotId is 0, because the query compares
			// NVL(DEPOT_ID, 0) to this value.
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, businessUnitId);
			stmt.setDate(index++, date);
			stmt.setLong(index++, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(date);
				routeControl.setRoute(route);
				result.add(routeControl);

			}

		} catch (SQLException e) {
			// On a SQL error the handler is called and the rows read so far are returned; if the
			// handler does not throw, callers may get a partial or empty list instead of an error.
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Builds new, not yet stored route controls (id = negated route id) for the
	 * active spare routes of the plant and depot that have no route control with a
	 * driving date after startFromDate and up to date.
	 */
	private static List<RouteControl> getNewRouteControlForRouteSelected(long plantId, long depotId, int drivingDay, java.sql.Date date, java.sql.Date startFromDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {
			// The date window is exclusive at startFromDate and inclusive at date, so a route
			// control exactly on startFromDate does not stop a new one being built.
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE " + "  from ROUTE R " + " where R.DRIVINGDAY_ID = ? "
					+ "   and R.SPAREROUTE = 'Y' " + "   and R.ACTIVE = 'Y' " + "   and NVL(R.DEPOT_ID, 0) = ? " + "   and R.PLANT_ID = ? "
					+ "   and R.ROUTE_ID not in " + "       (select RC.ROUTE_ID " + "          from ROUTECONTROL RC where RC.DRIVINGDATE > ? and RC.DRIVINGDATE <= ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, drivingDay);
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, plantId);
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				// A new route control has no stored id yet, so it carries the negated route id;
				// e.g. route 42 gives id -42, which cannot collide with a stored positive id and
				// lets the route be recovered by negating again.
				RouteControl routeControl = new RouteControl(-route.getID());
				routeControl.setDrivingDate(date);
				routeControl.setOriginalDrivingDate(date);
				routeControl.setRoute(route);
				Plant plant = new Plant(plantId);
				routeControl.setPlant(plant);
				result.add(routeControl);

			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads the active spare routes of the plant and depot, with their route
	 * controls, that either have a route control invoiced by the given business
	 * unit in the period or a route control without any invoice in the period.
	 */
	private static List<RouteControl> getRouteWithRCWithOrWithoutInvoice(long plantId, long depotId, long businessUnitId, int drivingDay, java.sql.Date date, java.sql.Date startFromDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {

			// The first branch uses a strict upper bound on the driving date while the second
			// includes it, so invoiced route controls on the date itself do not qualify a route;
			// the left join with distinct yields one row per route and route control, and a route
			// without any route control returns a route control id of 0 from getLong.
			String sqlStatement = "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE, RTC.ROUTECONTROL_ID   from ROUTE R   left join ROUTECONTROL RTC    on RTC.ROUTE_ID = R.ROUTE_ID where R.DRIVINGDAY_ID = ?    and R.SPAREROUTE = 'Y'    and R.ACTIVE = 'Y'    and NVL(R.DEPOT_ID, 0) = ?    and R.PLANT_ID = ?    and (exists (select 1\r\n                  from ROUTECONTROL RTC\r\n                  join INVOICEHEADER IH\r\n                    on IH.ROUTECONTROL_ID = RTC.ROUTECONTROL_ID\r\n                 where IH.INVOICEBUSINESSUNIT_ID = ?\r\n                   and RTC.ROUTE_ID = R.ROUTE_ID\r\n                   and RTC.DRIVINGDATE > ?\r\n                   and RTC.DRIVINGDATE < ?)\r\n        or exists (select 1\r\n                     from ROUTECONTROL RTC2\r\n                    where RTC2.ROUTE_ID = R.ROUTE_ID\r\n                      and RTC2.DRIVINGDATE > ?\r\n                      and RTC2.DRIVINGDATE <= ?\r\n                      and not exists\r\n                    (select 1\r\n                             from INVOICEHEADER IH2\r\n                            where IH2.ROUTECONTROL_ID = RTC2.ROUTECONTROL_ID)))";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, drivingDay);
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, plantId);
			stmt.setLong(index++, businessUnitId);
			// The window parameters are bound twice because the two exists branches each take the
			// period start and end, in this order.
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));
				// Each row's driving date is set to the requested date, not read from the row, so
				// a route control from earlier in the period is reported with the end date.
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(date);
				routeControl.setOriginalDrivingDate(date);
				routeControl.setRoute(route);
				Plant plant = new Plant(plantId);
				routeControl.setPlant(plant);
				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gets all not yet settled route controls of the plant and depot on the given
	 * date for a credit invoice, ordered by the status of the customer's stop.
	 */
	public ArrayList<RouteControl> getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(long plantId, long depotId, long customerId, java.sql.Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {

			// The left outer join keeps route controls without a stop for the customer; their null
			// status sorts per the database's null ordering, before the route number descending.
			String sqlStatement = "select R.ROUTE_ID,        R.ROUTENUMBER,        R.DESCRIPTION,        R.SPAREROUTE,       RC.ROUTECONTROL_ID   from ROUTECONTROL RC   join ROUTE R     on R.ROUTE_ID = RC.ROUTE_ID  left outer join STOP S  on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ?  where RC.DRIVINGDATE = ?    and RC.SETTLEMENTSTATUS < ?    and RC.POCKETPCSTATUS in (?, ?)    and NVL(R.DEPOT_ID, 0) = ? \t\tand R.PLANT_ID = ?  order by S.STATUS, R.ROUTENUMBER DESC ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, customerId);
			stmt.setDate(index++, date);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, depotId);
			// This is the last parameter, so index is not incremented; the row reading below
			// likewise reads the final column without incrementing.
			stmt.setLong(index, plantId);

			rs = stmt.executeQuery();
			while (rs.next()) {

				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				RouteControl routeControl = new RouteControl(rs.getLong(index));
				routeControl.setDrivingDate(date);
				routeControl.setRoute(route);
				result.add(routeControl);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gets the route control, truck and stock room of the route on the given
	 * driving date.
	 */
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, java.sql.Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		try {

			String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID, " + "  V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " + " AND RC.ROUTE_ID = ? " + " AND RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeID);
			stmt.setDate(2, deliveryDate);

			rs = stmt.executeQuery();

			// Only the first matching row is used; if several route controls of the route share
			// the driving date, which one is returned depends on the database order.
			if (rs.next()) {

				int idx = 1;

				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				long idStockRoom = rs.getLong(idx++);
				// wasNull must be checked right after getLong, since getLong returns 0 for SQL
				// NULL and the next read would reset the flag.
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);

				// The managing business unit, code and name are read only when a stock room
				// exists, so for a truck without a stock room these columns are skipped and left
				// unread.
				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;

		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns null when the route has no route control on that date.
		return vStockRoomPerRoute;
	}

	/**
	 * Gets the route, truck and stock room of the given route control.
	 */
	public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;

		try {
			String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID, " + "  V.STOCKROOM_ID, V.STOCKROOM_CODE "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " + " AND RC.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();

			if (rs.next()) {

				int idx = 1;

				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				// Only the stock room code is available in this query; the managing business unit
				// and name are left unset.
				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns null when the route control id is not present in the view.
		return vStockRoomPerRoute;
	}
}
