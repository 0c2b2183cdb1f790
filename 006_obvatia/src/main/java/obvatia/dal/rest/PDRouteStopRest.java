/*
 * Looks up and adjusts ROUTESTOP rows for REST use, checking each stop's active window against
 * today's date. The overridden base-class hooks do no work. Each method takes its connection from
 * Transaction and closes its JDBC objects in finally. After handing an exception to
 * ExceptionHandlerServer, a method returns null or 0, or returns nothing for the update.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RouteStopCountDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStopRest extends PersistenceDelegate<RouteStop> {
	@Override
	public ArrayList<RouteStop> getCollection(SelectionCriteria aSelectionCriteria)
			throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement aPreparedStatement, RouteStop aRouteStop, long aSysUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement aPreparedStatement, RouteStop aRouteStop) throws Exception {
	}

	@Override
	public void store(PreparedStatement aPreparedStatement, RouteStop aRouteStop, long aSysUserID) throws Exception {
	}

	/**
	 * Picks the best stop for a route, stop number and customer, and reports how many stops
	 * matched in total. The first computed column ranks a matching delivery point 1, a stop
	 * without a delivery point 2, and any other 3; the second ranks stops active today first.
	 * Example: with delpID 7, an inactive stop on point 7 (1,2) wins over an active stop with no
	 * point (2,1). When delpID is not positive, stops with no point rank 1.
	 */
	public RouteStopCountDTO getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, int stopNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());

		try
		{
			String sqlStatement = "select case\n"
					+ "\t\t    when RS.DELIVERYPOINT_ID " + (delpID > 0 ? " = ?\n" : " is null\n")
					+ "  \t\t\tthen 1\n"
					+ "\t\t\t\twhen RS.DELIVERYPOINT_ID is null\n"
					+ "\t\t\t\tthen 2\n"
					+ "  \t\t\telse 3\n"
					+ "\tend\n"
					+ ", case\n"
					+ "\t\t    when RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ?\n"
					+ "  \t\t\tthen 1\n"
					+ "  \t\t\telse 2\n"
					+ "\tend\n"
					+ " , RS.ROUTESTOP_ID, RS.DELIVERYPOINT_ID, RS.DATEACTIVE, RS.DATEINACTIVE, count(*) over() as COUNTRS\n"
					+ "from ROUTESTOP RS\n"
					+ "where RS.ROUTE_ID = ?\n"
					+ "and RS.STOPNUMBER = ?\n"
					+ "and RS.CUSTOMER_ID = ?\n";

			// matching delivery point first, then currently active stops
			sqlStatement += "order by 1, 2";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			if(delpID > 0) {
				stmt.setLong(idx ++, delpID);
			}

			stmt.setDate(idx ++, currentDate);
			stmt.setDate(idx ++, currentDate);
			stmt.setLong(idx ++, routeID);
			stmt.setInt(idx ++, stopNumber);
			stmt.setLong(idx, customerID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			// Reading starts at column 3 because columns 1 and 2 exist only for sorting. A NULL
			// DELIVERYPOINT_ID is read as 0 by getLong.
			idx = 3;
			RouteStopCountDTO routeStop = new RouteStopCountDTO();
			routeStop.setRouteStopID(rs.getLong(idx++));
			routeStop.setDeliveryPointID(rs.getLong(idx++));
			routeStop.setActiveDate(rs.getDate(idx++));
			routeStop.setInactiveDate(rs.getDate(idx++));
			routeStop.setCountRouteStop(rs.getInt(idx));

			return routeStop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns a stop on the route with this stop number that is active today, counting
	 * DATEINACTIVE equal to today. Only the first row is read, and the query has no ORDER BY, so
	 * it does not set which row that is when several match.
	 */
	public RouteStop getOneActiveRouteStopForStopNumberAndRoute(long routeID, long stopNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID\n" +
							"from ROUTESTOP RS\n" +
							"where RS.ROUTE_ID = ?\n" +
							" and RS.STOPNUMBER = ?\n" +
							" and RS.DATEACTIVE <= ?\n" +
							" and RS.DATEINACTIVE >= ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index ++, routeID);
			stmt.setLong(index ++, stopNumber);
			stmt.setDate(index ++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			index = 1;
			RouteStop routeStop = new RouteStop(rs.getLong(index ++));
			routeStop.setCustomer(new Customer(rs.getLong(index ++)));
			long delPointId = rs.getLong(index);
			// The delivery point is set only when the column was not NULL, so a stop without one
			// keeps no DeliveryPoint.
			if (!rs.wasNull()) {
				routeStop.setDeliveryPoint(new DeliveryPoint(delPointId));
			}

			return routeStop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the stops active today with the same route and stop number, using the same inclusive
	 * window as getOneActiveRouteStopForStopNumberAndRoute.
	 */
	public int getNoOfActiveRouteStopNumberForSameRoute(long routeID, long stopNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select count(1)\r\n" +
					"  from ROUTESTOP RS\r\n" +
					" where RS.ROUTE_ID = ?\r\n" +
					"   and RS.STOPNUMBER = ?\r\n" +
					"   and RS.DATEACTIVE <= ?\r\n" +
					"   and RS.DATEINACTIVE >= ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index ++, routeID);
			stmt.setLong(index ++, stopNumber);
			stmt.setDate(index ++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();

			// An aggregate count always yields one row, so this next() always lands on a row.
			rs.next();
			return rs.getInt(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * A minutes value of zero or less leaves its column unchanged. User and timestamp are always
	 * written. Example: travel 0 and service 15 bind service, user, timestamp and id. The session
	 * user is read before the try, so a failure there does not reach the handler.
	 */
	public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes, int serviceMinutes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			String sqlStatement =
					"update ROUTESTOP\n" +
					"set\n" +
					(travelMinutes > 0 ? "TRAVELMINUTES = ?,\n":"") +
					(serviceMinutes > 0 ? " SERVICEMINUTES = ?,\n":"") +
					"SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
					"where ROUTESTOP_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			if (travelMinutes > 0) {
				stmt.setInt(index ++, travelMinutes);
			}
			if (serviceMinutes > 0) {
				stmt.setInt(index ++, serviceMinutes);
			}
			stmt.setLong(index ++, sysUserID);
			stmt.setTimestamp(index ++, timeStamp);
			stmt.setLong(index, routeStopID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
