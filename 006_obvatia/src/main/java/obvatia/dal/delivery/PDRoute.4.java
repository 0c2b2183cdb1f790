package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access delegate for routes.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {

	public ArrayList getAllRoutesForDayAndSystemUser
    (long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement = 
          "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION "
          + "FROM SYSTEMUSER, BUSINESSUNITSPERUSERGROUP, BUSINESSUNIT, ROUTE "
          + "WHERE SYSTEMUSER.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID "
          + "AND BUSINESSUNIT.BUSINESSUNIT_ID = BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID "
          + "AND ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID "
          + "AND SYSTEMUSER.SYSTEMUSER_ID = ? ";
      // -1 means any day; the filter and its bind are added only for other values.
      if(dayID != -1) {
        sqlStatement += "AND ROUTE.DRIVINGDAY_ID = ? ";
      }
      // In case there is an active route, get only the active routes
      if (activeRoute != null && !"".equals(activeRoute)) {
        sqlStatement += " AND ROUTE.ACTIVE = ?";
      }
      int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(cnt++, sysUserID);
      if(dayID != -1) {
        stmt.setLong(cnt++, dayID);
      }
      if (activeRoute != null && !"".equals(activeRoute)) {
        stmt.setString(cnt++, activeRoute);
      }
			rs = stmt.executeQuery();
			// With dayID -1, every route gets a Day with ID -1.
			Day day = new Day(dayID);
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
        route.setDrivingDay(day);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  public List<Route> getAllRoutesForCustomerForDay
      (long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
	throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
    List<Route> al = null;
		try {
			con = Transaction.getConnection();

      String sqlStatement =
				getAllRoutesForCustomerAndDaySQLColumns(isOrderByDayNo)
        + getAllRoutesForCustomerAndDaySQLFromWhere(dayID, deliveryPointID, isOrderByDayNo, pnDrivingDate);

      stmt = con.prepareStatement(sqlStatement);

      int i =
          bindParamsForAllRoutesForCustomerAndDaySQLColumns(customerID, deliveryPointID, isOrderByDayNo, pnDrivingDate, stmt);

      bindParamsForAllRoutesForCustomerAndDaySQLWhere(customerID, dayID, plantID, deliveryPointID, pnDrivingDate, stmt, i);
      rs = stmt.executeQuery();

      al = new ArrayList<Route>(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route();
				readInfoForAllRoutesForCustomerAndDay(isOrderByDayNo, rs, route);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad
      (long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Route> al = null;
    try {
      con = Transaction.getConnection();

      // The extra TRUCKLOADSTATUS column comes after the base columns, so its date placeholder is
      // bound between the column and WHERE parameters.
      String sqlStatement =
        getAllRoutesForCustomerAndDaySQLColumns(isOrderByDayNo) +
        ", (select RCEI.TRUCKLOADSTATUS\n"
          + "   from ROUTECONTROLEXTRAINFO RCEI\n"
          + "   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\n"
          + "   where RC.ROUTE_ID = ROUTE.ROUTE_ID and RC.DRIVINGDATE = ?) TRUCKLOADSTATUS\n"
          + getAllRoutesForCustomerAndDaySQLFromWhere(dayID, deliveryPointID, isOrderByDayNo, pnDrivingDate);

      stmt = con.prepareStatement(sqlStatement);

      int i =
          bindParamsForAllRoutesForCustomerAndDaySQLColumns(customerID, deliveryPointID, isOrderByDayNo, pnDrivingDate, stmt);

      stmt.setDate(i++, pnDrivingDate);

      bindParamsForAllRoutesForCustomerAndDaySQLWhere(customerID, dayID, plantID, deliveryPointID, pnDrivingDate, stmt, i);
      rs = stmt.executeQuery();

      al = new ArrayList<Route>(rs.getFetchSize());
      while (rs.next()) {
        Route route = new Route();
        i = readInfoForAllRoutesForCustomerAndDay(isOrderByDayNo, rs, route);
        // A null status reads as 0 and the route is kept.
        int truckLoadStatus = rs.getInt(i);
        // Skip routes whose truck load is closed (status 3 or 4)
        if (truckLoadStatus != 4 &&
            truckLoadStatus != 3) {
          al.add(route);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Reads columns in the order of getAllRoutesForCustomerAndDaySQLColumns and returns the index of
   * the first column after them. The caller reads any extra columns from that index.
   */
  private static int readInfoForAllRoutesForCustomerAndDay(boolean isOrderByDayNo, ResultSet rs, Route route)
      throws SQLException {
    int i = 1;
    route.setID(rs.getLong(i++));
    route.setRouteNumber(rs.getInt(i++));
    route.setDescription(rs.getString(i++));
    long id4 = rs.getLong(i++);
    if (rs.wasNull()) {
      route.setDepot(null);
      // Skips DEPOT.CODE and DEPOT.DESCRIPTION so the index stays aligned when the route has no
      // depot.
      i += 2;
    } else {
      route.setDepot(new Depot(id4));
      route.getDepot().setCode(rs.getString(i++));
      route.getDepot().setDescription(rs.getString(i++));
    }
    route.setDrivingDay(new Day(rs.getLong(i++)));
    // Skips the ORDERBYDAYNO column, which exists only in the ordered variant.
    if (isOrderByDayNo) i++;

    // Dummy
    String dp = rs.getString(i++);  // DELIVERYPOINT_ID from ROUTESTOP
    // Falls back to SELECTINCOMBO2 when SELECTINCOMBO is null. Either way both columns are
    // consumed.
    if (rs.wasNull()) {
      dp = rs.getString(i++);  // DELIVERYPOINT_ID from STOP
    } else {
      i++;  // DELIVERYPOINT_ID from STOP
    }
    route.setDummy(dp);
    return i;
  }

  /**
   * Binds the WHERE placeholders starting at index i, in the exact order they appear in
   * getAllRoutesForCustomerAndDaySQLFromWhere. Adding or moving a condition in one method without
   * the other shifts every later parameter.
   */
  private static void bindParamsForAllRoutesForCustomerAndDaySQLWhere
      (long customerID, long dayID, long plantID, long deliveryPointID, Date pnDrivingDate, PreparedStatement stmt, int i)
      throws SQLException {
    stmt.setLong(i++, plantID);
    stmt.setLong(i++, customerID);
    if (dayID > 0) stmt.setLong(i++, dayID);
    stmt.setDate(i++, pnDrivingDate);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    stmt.setLong(i++, customerID);
    stmt.setInt(i++, 1);
    stmt.setInt(i++, 2);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    stmt.setDate(i++, pnDrivingDate);
    if (pnDrivingDate != null) {
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, pnDrivingDate);
      stmt.setInt(i++, 3);
      stmt.setInt(i++, 0);
      stmt.setInt(i++, 4);
      if (deliveryPointID > 0) stmt.setLong(i, deliveryPointID);
    }
  }

  /**
   * Binds the column-list placeholders and returns the next free index. With isOrderByDayNo that
   * is 13 (three day numbers plus nine), otherwise 10; the caller continues binding from there.
   */
  private static int bindParamsForAllRoutesForCustomerAndDaySQLColumns
      (long customerID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate, PreparedStatement stmt)
      throws SQLException {
    int i = 1;
    if (isOrderByDayNo) {
      // The current day of week is bound three times, once for each "?" in the ORDERBYDAYNO
      // decode.
      Date today = Date.valueOf(LocalDate.now());
      int dayNo = ABSDateUtils.getABSDayOfWeek(today);
      stmt.setInt(i++, dayNo);
      stmt.setInt(i++, dayNo);
      stmt.setInt(i++, dayNo);
    }
    stmt.setLong(i++, customerID);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    else stmt.setNull(i++, java.sql.Types.NUMERIC);
    stmt.setLong(i++, customerID);
    stmt.setDate(i++, pnDrivingDate);
    stmt.setLong(i++, customerID);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    else stmt.setNull(i++, java.sql.Types.NUMERIC);
    stmt.setDate(i++, pnDrivingDate);
    stmt.setLong(i++, customerID);
    return i;
  }

  /**
   * Builds the FROM/WHERE tail whose placeholders must match
   * bindParamsForAllRoutesForCustomerAndDaySQLWhere one for one. Optional parts appear only when
   * dayID > 0, deliveryPointID > 0 or pnDrivingDate is non-null, and the binder tests the same
   * conditions in the same order.
   */
  private static String getAllRoutesForCustomerAndDaySQLFromWhere
      (long dayID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate) {
    String stopDeliveryPointCondition = deliveryPointID > 0 ? "  and (S.DELIVERYPOINT_ID = ? or nvl(S.DELIVERYPOINT_ID, 0) = 0) " : "";
    String sqlStatement = "from ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID \n"
        + "where ROUTE.PLANT_ID = ? " + "and ROUTE.ACTIVE = 'Y' "
        + "and (exists "
        + "(select 1 "
        + "from ROUTESTOP RS left outer join STOP S on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
        + "where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID " + (dayID > 0 ? "and ROUTE.DRIVINGDAY_ID = ? " : "")
        + "and RS.DATEINACTIVE > ? " + (deliveryPointID > 0 ? " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) " : "") + ") "
        + "and not exists (select 1"
        + "                   from STOP S, ROUTECONTROL RC"
        + "                  where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
        + "                    and S.CUSTOMER_LINK_ID = ?"
        + "                   and S.STATUS in (?, ?) " + stopDeliveryPointCondition + "                   and RC.DRIVINGDATE = ?) " + (pnDrivingDate != null
        ? "OR"
          + "        ROUTE.ROUTE_ID in"
          + "        (select RC.ROUTE_ID"
          + "            from STOP S, ROUTECONTROL RC"
          + "           where S.CUSTOMER_LINK_ID = ?"
          + "             and RC.DRIVINGDATE = ?"
          + "             and S.STATUS in (?, ?, ?) " + stopDeliveryPointCondition + "            and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
        : "")
        + ")" + (isOrderByDayNo ? " order by ORDERBYDAYNO " : " ");
    return sqlStatement;
  }

  /**
   * ORDERBYDAYNO puts days before today after later days. For example, with today 3, day 5 gives 2
   * and day 1 gives 1 - 3 + 100 = 98. SELECTINCOMBO and SELECTINCOMBO2 yield the delivery point of
   * a matching route stop or stop, or 0 when only a stop without a delivery point exists.
   */
  private static String getAllRoutesForCustomerAndDaySQLColumns(boolean isOrderByDayNo) {
    return "select ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.DRIVINGDAY_ID "
            + (isOrderByDayNo ? " ,decode(sign(ROUTE.DRIVINGDAY_ID - ? ),\n"
              + "              -1,\n"
              + "              (ROUTE.DRIVINGDAY_ID - ? + 100),\n"
              + "              (ROUTE.DRIVINGDAY_ID - ? )) as ORDERBYDAYNO " : " ")
            + ", nvl((select RS.DELIVERYPOINT_ID\n"
              + "             from ROUTESTOP RS\n"
              + "            where RS.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "              and RS.CUSTOMER_ID = ?\n"
              + "              and RS.DELIVERYPOINT_ID = ?\n"
              + "              and rownum = 1),\n"
              + "           (select 0\n"
              + "              from ROUTESTOP RS\n"
              + "             where RS.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "               and RS.CUSTOMER_ID = ?\n"
              + "               and nvl(RS.DELIVERYPOINT_ID, 0) = 0\n"
              + "               and rownum = 1)) SELECTINCOMBO, nvl((select S.DELIVERYPOINT_ID\n"
              + "             from STOP S\n"
              + "             join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
              + "            where RC.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "              and RC.DRIVINGDATE = ?\n"
              + "              and S.CUSTOMER_LINK_ID = ?\n"
              + "              and S.DELIVERYPOINT_ID = ?\n"
              + "              and rownum = 1),\n"
              + "           (select 0\n"
              + "              from STOP S\n"
              + "              join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
              + "             where RC.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "               and RC.DRIVINGDATE = ?\n"
              + "               and S.CUSTOMER_LINK_ID = ?\n"
              + "               and nvl(S.DELIVERYPOINT_ID, 0) = 0\n"
              + "               and rownum = 1)) SELECTINCOMBO2\n";
  }

	public ArrayList getAllActiveCustomersForRoute(long routeID, long businessUnitID, Date date) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
          "select distinct ROUTESTOP.CUSTOMER_ID "
            + "from ROUTESTOP, CUSTOMER "
            + "where ROUTESTOP.ROUTE_ID = ? "
            + "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
            + "and CUSTOMER.ACTIVE = 'Y' "
            + "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) "
            + "and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and NONBUSINESSDAY = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
      stmt.setLong(2, businessUnitID);
      stmt.setDate(3, date);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				genericLoadInfo(cust);
				al.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
    int index = 1;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement =
          "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, ROUTE.DRIVINGDAY_ID, ROUTE.ROUTECODE " +
          "FROM ROUTE WHERE ROUTE.PLANT_ID = ? ";
      // In case there is an active route, get only the active routes
      if (activeRoute != null && !"".equals(activeRoute)) {
        sqlStatement += " AND ACTIVE = ?";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, plantID);
      if (activeRoute != null && !"".equals(activeRoute)) {
        stmt.setString(index++, activeRoute);
      }
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
        index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
        Depot depot = null;
        long depotID = rs.getLong(index++);
        // getLong returns 0 for a NULL DEPOT_ID, and such routes keep a null depot.
        if (depotID != 0) {
          depot = new Depot(depotID);
          genericLoadInfo(depot);
        }
				route.setDepot(depot);
        Day day = new Day(rs.getLong(index++));
        genericLoadInfo(day);
        route.setDrivingDay(day);
        route.setRouteCode(rs.getString(6));
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Returns only routes for the plant that are active
   */
  public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
    int index = 1;
		try {
			con = Transaction.getConnection();
			String sqlStatement =
          "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DEPOT_ID from ROUTE R where R.PLANT_ID = ? and R.ACTIVE = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<Route>(rs.getFetchSize());
			while (rs.next()) {
        index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDepot(new Depot(rs.getInt(index++)));
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Return a list of unique routes for 
   * plant
   * but only one route for each same route number
   */
  public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
    // Passes true for active-only filtering.
    return getAllDistinctRouteNumbersForCombo(plantID, activeRoute, true);
  }

  /**
   * Returns the route on the first day from dayNumber up to 7 that has a stop for this customer
   * and delivery point; if there is none, the nearest earlier day. When nothing matches, an
   * unloaded Route is returned.
   */
  public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

    Route route = new Route();
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement =
          "SELECT DISTINCT R.ROUTE_ID, D.DAYNUMBER FROM ROUTE R, ROUTESTOP S, DAY D "
          + "WHERE R.ROUTE_ID = S.ROUTE_ID "
          + "AND R.PLANT_ID = ? "
          + "AND S.CUSTOMER_ID = ? "
          + "AND S.DELIVERYPOINT_ID = ? "
          + "AND R.DRIVINGDAY_ID = D.DAY_ID "
          + "ORDER BY D.DAYNUMBER";
			stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setLong(2, customerID);
      stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
      HashMap routeDayMap = new HashMap();
			while (rs.next()) {
        // Keyed by day number. When several routes share a day, the one read last wins.
        routeDayMap.put(rs.getByte(2), rs.getLong(1));
			}
      if (!routeDayMap.isEmpty()) {
        Long id = 0L;
        boolean found = false;
        Byte day = dayNumber;

        // Look for the first route on the given day or later in the week
        while (!found && (day < 8) && (day > 0)) {
          id = (Long) routeDayMap.get(day);
          if (id != null) {
            route.setID(id);
            load(route);
            found = true;
          }
          if (!found && (day < 8)) {
            day = Byte.valueOf(Byte.toString((byte) (day + 1)));
          }
        }
        // Otherwise look backwards from the day before the given day
        if (!found) {
          // The backward search starts at dayNumber - 1, since the days from dayNumber onward were
          // already tried.
          day = Byte.valueOf(Byte.toString((byte) (dayNumber - 1)));
          while (!found && (day > 0)) {
            id = (Long) routeDayMap.get(day);
            if (id != null) {
              route.setID(id);
              load(route);
              found = true;
            }
            if (!found && (day > 0)) {
              day = Byte.valueOf(Byte.toString((byte) (day - 1)));
            }
          }
        }
      }
    } catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return route;
	}

}
