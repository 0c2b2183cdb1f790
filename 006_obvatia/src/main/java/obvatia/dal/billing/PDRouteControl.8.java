package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	private PDStop pdStop;

	private PDRoute pdRoute;

	public void deleteStop(long stopId) throws ServerArchipelException {
		try {
			pdStop.remove(stopId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Returns null, not an empty list, when the route has no route control with packing status
	 * other than 4; callers must check for null.
	 */
	public ArrayList getNotCompletePackingRouteControls(long routeID)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// Declare a list of route controls
		ArrayList result = null;
		try {
			String sqlStmt = "select rc.routecontrol_id, rc.drivingdate "
					+ "from routecontrol rc " + "where rc.route_id = ? "
					+ "and rc.packingstatus <> 4 ";// packing not completed yet

			stmt = con.prepareStatement(sqlStmt);
			RouteControl rc = null;

			stmt.setLong(1, routeID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				rc.setDrivingDate(rs.getDate(2));
				// The list is created lazily, so it stays null when no row matches.
				if (result == null)
					result = new ArrayList();
				result.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/*
	 * The method returns the first route control of the given route with a
	 * driving date on or after the given date
	 */

	public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// Declare the return RouteControl
		RouteControl rc = null;
		try {
			String sqlStmt = "select rc.routecontrol_id \n "
					+ "from routecontrol rc, route r \n "
					+ "where rc.route_id = r.route_id \n "
					+ "      and rc.drivingdate >= ? \n " + "      and r.route_id = ? \n "
					+ "order by rc.drivingdate asc ";

			stmt = con.prepareStatement(sqlStmt);
			stmt.setDate(1, minDrivingDate);
			stmt.setLong(2, routeID);

			rs = stmt.executeQuery();

			// Only the earliest matching driving date is used; the query orders ascending so the
			// first row is the one wanted.
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	public void updateExportDate(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?,  "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// The export date is the current date only; the timestamp column keeps the full time
			// of the change.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(4, routeControlID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

	public int getNumberOfStops(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			// Counts stops with status 0, 3 or 4, leaving out those linked to a route stop of type
			// 1. A stop with no route stop (NULL or 0) is always counted; the outer join keeps
			// such stops in the result.
			sqlStatement = "select count(*) "
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// count(*) always returns exactly one row, so next() is not tested.
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public int getStopsInProgress(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			// Same stop set as getNumberOfStops, further limited to stops where soil counting or
			// inscanning has started.
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public int getPercentage(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int nos = 0;
		int sip = 0;
		int result = 0;
		try {
			sqlStatement = "select count(*)"
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			nos = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Runs the same count as getStopsInProgress. The statement and result set from the first
		// query are closed in its finally block before being reassigned here.
		try {
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			sip = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Guards against division by zero when the route control has no counted stops. Integer
		// division truncates: 2 of 3 stops in progress gives 200 / 3 = 66.
		if (nos == 0)
			result = 0;
		else
			result = 100 * sip / nos;

		return result;
	}

	public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// define the result list
		ArrayList al = null;
		try {
			String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER, "
					+ " PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,  "
					+ " STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE " + " ";

			// An empty id list adds no WHERE clause, so every row of the view is returned.
			if (!routeControlIds.isEmpty()) {
				sqlString += " WHERE "
						+ prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID",
								routeControlIds);
			}

			stmt = con.prepareStatement(sqlString);

			rs = stmt.executeQuery();
			// create a new "list"
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// for each row of the result set, create a new instance
				// and fill in its fields
				int idx = 1;
				VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				// Only the exact value "Y" counts as true; NULL or any other value gives false.
				vStockRoomPerRoute.getRoute().setPrintPickListRSC(
						"Y".equals(rs.getString(idx++)));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				// getLong returns 0 for a NULL column, so wasNull is checked right after the read
				// to tell a missing stock room apart from id 0; the check must stay directly after
				// this getLong.
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(
							new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				// Same NULL check as for the stock room; wasNull only refers to the most recent
				// getter call, so no other read may be placed between these two lines.
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(
							new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);

				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
					idx++;
				}

				al.add(vStockRoomPerRoute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// clean up
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Update the field sortingstatus in the routecontrol table, for the
	 * routecontrol ids given.
	 * 
	 * action - selects the new sorting status and the sorting status the
	 * rows must currently have
	 * 
	 */
	public void updateRouteControlSortingStatus(ArrayList routes, int action)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		if (routes == null || routes.isEmpty())
			return;
		// build a comma separated string from the collection of route control
		// IDs
		Iterator it = routes.iterator();
		StringBuilder result = new StringBuilder("");
		while (it.hasNext()) {
			// The ids are cast to Long and written into the SQL text rather than bound, so every
			// element of routes must be a Long or a ClassCastException is thrown.
			ABSStringUtils.concatenateStringsToStringBuilder(result,
					new String[]{((Long) it.next()).longValue() + ", "});
		}
		String routeControlIDs = result.toString();
		// Every id is followed by ", ", so the last two characters are cut off; for ids 5 and 7
		// the text "5, 7, " becomes "5, 7". The early return for an empty list keeps substring
		// from getting a negative end.
		routeControlIDs = routeControlIDs.substring(0,
				routeControlIDs.length() - 2);
		try {
			sqlStatement = "UPDATE ROUTECONTROL SET SORTINGSTATUS = ?,  "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in ("
					+ routeControlIDs + ")";

			stmt = con.prepareStatement(sqlStatement);

			// Each action sets the new status (parameter 1) and the status rows must currently
			// have (parameter 4): 0 moves 0 to 1, 1 moves 1 to 0, 2 moves 2 to 1. Any other action
			// leaves parameters 1 and 4 unbound, so executeUpdate fails and the catch block rolls
			// back.
			switch (action) {
				case 0 :
					stmt.setLong(1, 1L);
					stmt.setLong(4, 0L);
					break;
				case 1 :
					stmt.setLong(1, 0L);
					stmt.setLong(4, 1L);
					break;
				case 2 :
					stmt.setLong(1, 1L);
					stmt.setLong(4, 2L);
					break;
				default :
					break;
			}
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate,
			long routeNumber) throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try {
			sqlStatement = ""
					+ "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r "
					+ "where r.ROUTE_ID=rc.ROUTE_ID "
					+ "and rc.SETTLEMENTSTATUS = 1 "
					+ "and rc.PLANT_ID = ? "
					+ "and rc.DRIVINGDATE > ? "
					+ "and r.ROUTENUMBER = ? "
					+ "and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) "
					+ "order by rc.DRIVINGDATE asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setDate(2, drivingDate);
			stmt.setLong(3, routeNumber);

			rs = stmt.executeQuery();
			// The driving date condition is strictly after the given date, unlike
			// getRCForOptimizingStatus which includes it. Only the earliest matching route control
			// is loaded; null is returned when none matches.
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// define the result list
		ArrayList al = null;

		try {

			// Returns only route control ids as Long values. The extra conditions come from the
			// selection criteria and are bound only when a WHERE clause was built.
			String sqlStatement = " SELECT A.ROUTECONTROL_ID "
					+ " FROM ROUTECONTROL A, ROUTE " + " WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";

			// append the string with the WHERE clause of the sql join sc
			String sqlWhere = getSQLWhere(sc);

			// "'Append' the WHERE clause to the SELECT statement"
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// set bind variables values in the String sql
				doBindVariables(stmt, sc);

			} // end if "there are bind variables"

			// execute the String sql as a SQL statement
			rs = stmt.executeQuery();

			// create a new "list"
			al = new ArrayList(rs.getFetchSize());

			// allocate a long instance (id field)
			Long id = null;

			while (rs.next()) {
				id = rs.getLong(1);
				al.add(id);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(
			SelectionCriteria sc, long custID, long routeID)
			throws ServerArchipelException {
		return getAllRouteControlsForSpecialOrders(sc, custID, routeID, false, false);
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(
			SelectionCriteria sc, long custID, long routeID, boolean assignRoute,
			boolean manualInvoice) throws ServerArchipelException {
		// Get a connection to the database
		Connection con = null;
		// Declare a statement
		PreparedStatement stmt = null;

		// define a ResultSet for the results
		ResultSet rs = null;

		// define a empty ArrayList
		ArrayList<RouteControl> al = new ArrayList<>();

		try {

			con = Transaction.getConnection();

			rs = null;

			String sqlStatement = " SELECT DISTINCT R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,"
					+ " A.ROUTECONTROL_ID, A.DRIVINGDATE" +

					"   FROM ROUTE R, ROUTECONTROL A" +

					"  WHERE A.ROUTE_ID = R.ROUTE_ID " +

					(!assignRoute
							? "   AND NOT EXISTS (SELECT 1" + "           FROM STOP S"
									+ "          WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID"
									+ "            AND S.Customer_Link_Id = ?"
									+ "            AND S.Status in (?, ?, ?)) "
							: "") +

					(manualInvoice
							? " AND EXISTS (SELECT 1" + "           FROM STOP S"
									+ "          WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID"
									+ "            AND S.Customer_Link_Id = ?"
									+ "            AND S.Status in (?, ?, ?)) "
							: "") +

					"   AND A.PLANT_ID = ?" + "    AND A.SETTLEMENTSTATUS = ?"
					+ "    AND A.POCKETPCSTATUS <> ? ";

			// A routeID of -1 or lower means no route filter; the same test must guard the
			// matching bind below or the parameter indexes shift.
			if (routeID > -1) {
				sqlStatement += " AND R.ROUTE_ID = ? ";
			}

			// append the string with the WHERE clause of the sql join sc
			String sqlWhere = getSQLWhere(sc);

			// "'Append' the WHERE clause to the SELECT statement"
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Bind order must follow the order the optional fragments appear in the SQL text: the
			// NOT EXISTS customer and status values, then the EXISTS ones, then plant, settlement
			// status and pocket PC status, then the route id, then the selection criteria starting
			// at the current index.
			if (!assignRoute) {
				stmt.setLong(index++, custID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
			}

			if (manualInvoice) {
				stmt.setLong(index++, custID);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant()
					.getID());
			// Settlement status must equal 1 and the pocket PC status must differ from 1.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);

			if (routeID > -1) {
				stmt.setLong(index++, routeID);
			}

			if (sqlWhere != null) {
				// set bind variables values in the String sql
				doBindVariables(index, stmt, sc);
			} // end if "there are bind variables"

			// execute the String sql as a SQL statement
			rs = stmt.executeQuery();

			// create a new "list"
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				index = 1;
				Route r = new Route(rs.getLong(index++));
				r.setRouteNumber(rs.getInt(index++));
				r.setDescription(rs.getString(index++));
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(r);
				al.add(rc);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(
			long plantId, long customerId, Date date, boolean spareRoute)
			throws ServerArchipelException {
		// A depot id of 0 means the customer has no active route stop; it is passed on unchanged.
		long depotId = getDepotIdForCustomer(customerId);
		if (spareRoute) {
			return getRouteControlsForSpareRoute(plantId, depotId, date);
		} else {
			return getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(
					plantId, depotId, customerId, date);
		}
	}

	private List<RouteControl> getRouteControlsForSpareRoute(long plantId,
			long depotId, Date date) throws ServerArchipelException {
		int drivingDay = ABSDateUtils.getABSDayOfWeek(date);
		// Without a house route on that day of the week no spare route control can be offered, so
		// the other queries are skipped.
		if (!pdRoute.hasHouseRouteOnDrivingDay(drivingDay))
			return Collections.<RouteControl>emptyList();
		// set start from date to today - 15 days
		Date startFromDate = ABSDateUtils.getDateMinusDays(Date.valueOf(LocalDate.now()),
				15);
		long businessUnitId = getSession().getCurrentBusinessUnit().getID();
		List<RouteControl> rcList1 = getAllRCForRouteDateSelected(businessUnitId,
				drivingDay, depotId, date);
		List<RouteControl> rcList2 = getRouteWithRCWithOrWithoutInvoice(plantId, depotId,
				businessUnitId, drivingDay, date, startFromDate);
		List<RouteControl> rcList3 = getNewRouteControlForRouteSelected(plantId, depotId,
				drivingDay, date, startFromDate);

		// keep only the first route control per route number
		Set<Integer> routeNumbers = new HashSet<>();

		// The lists are merged in a fixed order: route controls for the selected date first, then
		// existing ones with or without invoice, then new ones. HashSet.add returns false for a
		// route number already seen, so only the first route control per route number survives and
		// earlier lists win.
		return Stream.of(rcList1, rcList2, rcList3).flatMap(Collection::stream)
				.filter(rc -> routeNumbers.add(rc.getRoute().getRouteNumber()))
				.collect(Collectors.toList());
	}

	/**
	 * Find the depot ID of an active route stop of the given customer, 0 if
	 * there is none.
	 */
	private static long getDepotIdForCustomer(long customerId)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long depotId = 0;

		try {
			// NVL over the scalar subquery makes the query return one row even when no route stop
			// matches, giving 0 instead of an empty result. ROWNUM < 2 keeps the subquery to one
			// row when the customer has several active route stops, so which depot is returned
			// then is not defined.
			sqlStatement = "select \r\n"
					+ "    NVL(\r\n"
					+ "        (select R.DEPOT_ID\r\n"
					+ "         from ROUTESTOP RS\r\n"
					+ "         join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID\r\n"
					+ "         where RS.CUSTOMER_ID = ?\r\n"
					+ "           and RS.DATEACTIVE <= SYSDATE\r\n"
					+ "           and RS.DATEINACTIVE > SYSDATE\r\n"
					+ "           and ROWNUM < 2), \r\n" + "        0\r\n"
					+ "    ) as DEPOT_ID\r\n" + "from dual";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				depotId = rs.getLong(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return depotId;
	}

}
