package obvatia.dal.delivery;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRoute extends PersistenceDelegate<Route> {

    /**
	 * Loads a route stop together with its route
	 * 
	 * @param routeStopId
	 *            the id of the route stop
	 * @param routeId
	 *            the id of the route
	 * @param routeStopActiveDate
	 *            the driving date used to look up the stop
	 * @return the route stop with its route set, or null if none was found
	 */
	public RouteStop getRouteStopInfo(long routeStopId, long routeId,
			java.sql.Date routeStopActiveDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =

			"select R.ROUTE_ID,\n"
					+ "       R.PLANT_ID,\n"
					+ "       R.DRIVINGDAY_ID,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       R.DEPOT_ID,\n"
					+ "       R.SYSTEMUSER_ID,\n"
					+ "       R.CODEONLABEL,\n"
					+ "       R.TIMESTAMP,\n"
					+ "       R.DRIVER_ID,\n"
					+ "       E.EMPLOYEENUMBER,\n"
					+ "       R.TRUCK_ID,\n"
					+ "       T.CODE,\n"
					+ "       R.STARTTIME,\n"
					+ "       R.ENDTIME,\n"
					+ "       R.PACKINGDAY_ID,\n"
					+ "       R.PACKINGDEADLINE,\n"
					+ "       R.LOADINGDOCK,\n"

					+ "       RS.ROUTESTOP_ID,\n"
					// Subqueries
					+ "       (select min(S.STOP_ID)\n"
					+ "          from STOP S, ROUTECONTROL RC\n"
					+ "         where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
					+ "           and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
					+ "           and RC.ROUTE_ID = R.ROUTE_ID\n"
					+ "           and RC.DRIVINGDATE = TRUNC(?)\n"
					+ "           and S.STATUS = (select min(S.STATUS)\n"
					+ "                             from STOP S, ROUTECONTROL RC\n"
					+ "                            where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
					+ "                              and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
					+ "                              and RC.ROUTE_ID = R.ROUTE_ID\n"
					+ "                              and RC.DRIVINGDATE = TRUNC(?))) STOP_ID,\n"
					+ "       RS.STOPNUMBER,\n" + "       RS.DATEACTIVE,\n"
					+ "       RS.DATEINACTIVE,\n"
					+ "       R.SORTBATCHDEFINITION_ID,\n"
					+ "       RS.SPECIFICSORTBATCHDEFINITION_ID,\n"
					+ "       RS.CHARGEDELIVERYFEE,\n" + "       R.ACTIVE,\n"
					+ "       RS.ROUTELISTINSTRUCTIONS,\n"
					+ "       RS.DELIVERYPOINT_ID,\n"
					+ "       RS.CONTACTPERSON_ID,\n"
					+ "       RS.SOILTICKETS\n"
					+ "  from ROUTE R left outer join  EMPLOYEE E on  E.EMPLOYEE_ID = R.DRIVER_ID \n"
					+ "  left outer join  TRUCK T on T.TRUCK_ID = R.TRUCK_ID, ROUTESTOP RS\n"

					+ " where  RS.ROUTESTOP_ID = ?\n" + "   and R.ROUTE_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The same driving date fills both subquery placeholders, the outer min(STOP_ID) and
			// the inner min(STATUS), in that order before the two ids.
			stmt.setDate(idx++, routeStopActiveDate);
			stmt.setDate(idx++, routeStopActiveDate);
			stmt.setLong(idx++, routeStopId);
			stmt.setLong(idx++, routeId);

			rs = stmt.executeQuery();

			// Only the first row is used; the query filters on exact route stop and route ids, so
			// at most one row is expected per pair.
			if (!rs.next())
				return null;

			idx = 1;

			// Columns are read strictly by position; the order here must match the select list
			// exactly, including the skips below.
			Route route = new Route(rs.getLong(idx++));
			route.setPlant(new Plant(rs.getLong(idx++)));
			route.setDrivingDay(new Day(rs.getLong(idx++)));
			route.setRouteNumber(rs.getInt(idx++));
			route.setDescription(rs.getString(idx++));
			route.setDepot(new Depot(rs.getLong(idx++)));
			route.setSystemUserID(rs.getLong(idx++));
			route.setCodeOnLabel(rs.getString(idx++));
			route.setTimestamp(rs.getTimestamp(idx++));
			// When the driver id is null, the employee number column must still be stepped over so
			// later positions stay aligned.
			long id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				route.setDriver(new Employee(id));
				route.getDriver().setEmployeeNumber(rs.getLong(idx++));
			} else
				idx++;
			// Same rule as the driver: a null truck id skips the truck code column.
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				route.setTruck(new Truck(id));
				route.getTruck().setCode(rs.getString(idx++));
			} else
				idx++;
			route.setStartTime(rs.getTime(idx++));
			route.setEndTime(rs.getTime(idx++));
			long packingDayID = rs.getLong(idx++);
			// A zero or null packing day leaves the packing day unset, since getLong returns 0 for
			// SQL null.
			if (packingDayID > 0)
				route.setPackingDay(new Day(packingDayID));
			route.setPackingDeadLine(rs.getTime(idx++));
			route.setLoadingDock(rs.getString(idx++));

			RouteStop routeStop = new RouteStop(rs.getLong(idx++));
			// STOP_ID is the lowest stop id among the stops with the lowest status for this stop,
			// route and driving date; it reads as 0 when no such stop exists.
			routeStop.setStopID(rs.getLong(idx++));
			routeStop.setStopNumber(rs.getInt(idx++));
			routeStop.setActiveDate(rs.getDate(idx++));
			routeStop.setInactiveDate(rs.getDate(idx++));
			// Read with getInt and widened to long, so ids beyond the int range would not be
			// returned intact; wasNull tells a missing definition apart from an id of 0.
			long idSortBatchDefinition = rs.getInt(idx++);
			if (!rs.wasNull()) {
				route.setSortBatchDefinition(new SortBatchDefinition(
						idSortBatchDefinition));
			}

			long idSpecificSortBatchDefinition = rs.getInt(idx++);
			if (!rs.wasNull()) {
				routeStop
						.setSpecificSortBatchDefinition(new SortBatchDefinition(
								idSpecificSortBatchDefinition));
			}
			routeStop.setDeliveryFee(rs.getInt(idx++));
			// Only "Y" in any case marks the route active; null or any other value is inactive.
			route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
			routeStop.setRoutListInstructions(getStrFromReader(rs
					.getCharacterStream(idx++)));
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setContactPerson(new ContactPerson(id));
			}
			routeStop.setSoilTickets(rs.getInt(idx++));

			routeStop.setRoute(route);

			return routeStop;

		} catch (Exception e) {
			// Errors go to the handler and the caller gets null, the same result as when nothing
			// is found.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
	/**
	 * Returns only the first matching route active on the delivery date, or null when none matches
	 * or an error is handled.
	 */
	public Route getRouteForDistributionPointAndDay(long distributionPointID, int dayID,
			java.sql.Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Route route = null;
		try {

			String sqlStatement = 
				"select R.ROUTE_ID, R.ROUTENUMBER\r\n"
						+ "  from ROUTESTOP         RS,\r\n"
						+ "       ROUTE             R,\r\n"
						+ "       CUSTOMER          C,\r\n"
						+ "       DEPARTMENT        D,\r\n"
						+ "       DISTRIBUTIONPOINT DP\r\n"
						+ " where RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
						+ "   and RS.ROUTE_ID = R.ROUTE_ID\r\n"
						+ "   and C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
						+ "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
						+ "   and (DP.DELIVERYPOINT_ID = RS.DELIVERYPOINT_ID or\r\n"
						+ "       RS.DELIVERYPOINT_ID is null)\r\n"
						+ "   and DP.DISTRIBUTIONPOINT_ID = ?\r\n"
						+ "   and R.DRIVINGDAY_ID = ?\r\n"
						+ "   and RS.DATEACTIVE <= ?\r\n"
						+ "   and RS.DATEINACTIVE > ?";
						
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, dayID);
			stmt.setDate(index++, deliveryDate);
			// The same date is bound twice: the stop must be active on or before it and inactive
			// strictly after it.
			stmt.setDate(index, deliveryDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Still null here after a handled exception.
		return route;
	}

	
	/**
	 * A customerId of zero or less lists all routes for the date; a positive one limits the result
	 * to stops of that customer and adds stop id and number columns.
	 */
	public List<DTOTSRouteExtraInfo> getRoutesForSelection(Date date, long customerId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<DTOTSRouteExtraInfo> routeList = new ArrayList<DTOTSRouteExtraInfo>();
		
		try {
			String sqlStatement 
				= "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,\n" 
					+ "E.NAME, TR.CODE, TR.DESCRIPTION, RC.ROUTECONTROL_ID\n";
			
			// This condition must agree with the binding and reading steps below, which check
			// customerId > 0 again to keep placeholder and column positions in step.
			if (customerId > 0)
				sqlStatement  += ", ST.STOP_ID, ST.STOPNUMBER\n";
			
			// Added after the optional stop columns, so its position is 8 without a customer and
			// 10 with one.
			sqlStatement += ", (select RCEI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RCEI where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\n";

			sqlStatement  
				+= "from ROUTE R join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"join STOP ST on ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"left outer join TRUCK TR on R.TRUCK_ID = TR.TRUCK_ID\n" + 
					"left outer join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID\n" +
					"where RC.DRIVINGDATE = ?\n"
					+ (customerId > 0 ?  "and ST.CUSTOMER_LINK_ID = ?\n" : "")
					+ "and ST.STATUS in (0, 3)";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, date);
			// Only bound when the extra where clause was appended; otherwise the date is the sole
			// parameter.
			if (customerId > 0)
				stmt.setLong(index++, customerId);
			rs = stmt.executeQuery();
			DTOTSRouteExtraInfo route;
			while (rs.next()) {
				index  = 1;
				route = new DTOTSRouteExtraInfo(rs.getLong(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDriverName(rs.getString(index++));
				route.setTruckCode(rs.getString(index++));
				route.setTruckDescription(rs.getString(index++));
				route.setRouteControlId(rs.getLong(index++));
				
				if (customerId > 0) {
					route.setStopId(rs.getLong(index++));
					route.setStopNumber(rs.getInt(index++));
					
				}
				
				// Skip routes whose truck load status is 3 or 4
				int truckLoadStatus = rs.getInt(index);
				// A null truck load status reads as 0, so routes without extra info are kept.
				if (truckLoadStatus != 4 && truckLoadStatus != 3)
					routeList.add(route);
			}
		}
		catch (Exception e) {
			// On error the rows collected so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeList;
	}
	
}
