package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

	/**
	 * Loads the customer's route stops together with their route and return route. The optional
	 * filters add SQL text and placeholders in pairs, so the binding block below must follow the
	 * same conditions in the same order. On any error the handler is called and null is returned,
	 * not an empty list.
	 */
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord, boolean futureStops) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering for futureStops: prio is 0 for stops already active and 1 for stops that
			// start later, so current stops come first. Among future stops noOfDaysBetween holds
			// the days until activation: a stop active 3 days from now sorts before one active 10
			// days from now. Because sysdate carries a time of day, that value is fractional. For
			// current stops it holds the driving day id instead.
			final String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, R.ROUTECODE, RS.SORTSEQUENCE, " +
					"RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " +
					getCFsDescriptionSubSelect("RETR.DRIVINGDAY_ID", "DAY") + " , " +
				    "RS.STOPTYPE , RS.STOPNUMBER, RS.DELIVERYPOINT_ID, RS.CONTAINERNO " +
  				    (futureStops ? ", decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, R.DRIVINGDAY_ID) noOfDaysBetween " : "") +
				    ", R.CODEONLABEL, RS.CONTAINERNO " +
					"from ROUTESTOP RS, ROUTE R, ROUTE RETR where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = R.ROUTE_ID and " +
					"RS.RETURNROUTE_ID = RETR.ROUTE_ID and exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and " + 
					"CDD.DAY_ID = R.DRIVINGDAY_ID and " +
					((typeOfMerchandise == 2 || typeOfMerchandise == 1) ?
					"CDD.TYPEOFMERCHADISE = ? and " : "") +
					"CDD.DELIVERYTYPE in ('D', 'B')) and " +
					(futureStops ? "trunc(RS.Dateinactive) >? " : "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ") +
					(deliveryPointID == -1 ? "" : deliveryPointID >= 0 ? "and RS.DELIVERYPOINT_ID = ? " : deliveryPointID == -2 ? "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 " : "") +
					(futureStops ? "order by prio, noOfDaysBetween, R.ROUTENUMBER" : "order by R.DRIVINGDAY_ID");
			// Filter rules for typeOfMerchandise: only 1 or 2 adds a merchandise filter, and any
			// other value matches every delivery day.
			stmt = con.prepareStatement(sqlStatement);
			{
				int i = 1;
				// The language id binds first because the only placeholder ahead of the customer
				// filter sits in the day description sub-select.
				stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				stmt.setLong(i++, customerID);
				if (typeOfMerchandise == 2 || typeOfMerchandise == 1) {
					stmt.setInt(i++, typeOfMerchandise);
				}
				// With futureStops only the "not yet inactive" bound exists. Otherwise today must
				// also fall on or after the activation date, so today is bound twice.
				stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				if (!futureStops) {
					stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				}
				if (deliveryPointID >= 0) {
					stmt.setLong(i++, deliveryPointID);
				}
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows as rows are read.
			final ArrayList<RouteStop> al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				final RouteStop routeStop = new RouteStop(rs.getLong(idx++));
				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
				routeStop.getRoute().setDescription(rs.getString(idx++));
				routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routeStop.getRoute().setRouteCode(rs.getString(idx++));
				routeStop.setSortSequence(rs.getShort(idx++));
				routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
				routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
				routeStop.getReturnRoute().setDescription(rs.getString(idx++));
				routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				// The description sub-select yields one column, stored as the return route's
				// driving-day description in the session language.
				routeStop.getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				routeStop.setStopType(rs.getInt(idx++));
				routeStop.setStopNumber(rs.getInt(idx++));
				final long idDeliveryPoint = rs.getLong(idx++);
				// Only stops with a delivery point get one loaded
				if (idDeliveryPoint > 0) {
					final DeliveryPoint deliveryPoint = new DeliveryPoint(idDeliveryPoint);
					genericLoadInfo(deliveryPoint);
					routeStop.setDeliveryPoint(deliveryPoint);
				}
				routeStop.setContainerNumber(rs.getString(idx++));
				// Column positions must stay in step with the select list. The two computed
				// ordering columns exist only when futureStops is set.
				if (futureStops) { // skip the prio and noOfDaysBetween columns
					++idx;
					++idx;
				}
				routeStop.getRoute().setCodeOnLabel(rs.getString(idx++));
				routeStop.setContainerNumber(rs.getString(idx++));
				al.add(routeStop);
				// With justFirstRecord only the first row in sort order is kept, so the ORDER BY
				// decides which stop wins.
				if (justFirstRecord) {
					break;
				}
			}
			return al;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		RouteStop routeStop = (RouteStop)po;
		// Builds the message shown when saving fails: the localized "Route_Stop" label, the stop,
		// and the "cannot_be_saved_1" text.
		return getResourceBundle().getString("Route_Stop") + ' ' + routeStop + ' ' + getResourceBundle().getString("cannot_be_saved_1");
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties throw, so every property a caller filters on must be listed here.
		if (property.equals("ROUTE")) {
			return "ROUTE_ID";
		} else if (property.equals("CUSTOMER")) {
			return "CUSTOMER_ID";
		} else if (property.equals("ROUTEID")) {
			return "A.ROUTE_ID";
		} else if (property.equals("CUSTOMERNUMBER")) {
			return "CUSTOMER.CUSTOMERNUMBER";
		} else if (property.equals("CUSTOMERACTIVE")) {
			return "CUSTOMER.ACTIVE";
		} else if (property.equals("ONLYACTIVE")) {
			// Returns a whole clause, not a column name. The caller must append it and bind one
			// date for its placeholder. Both ends are inclusive here, unlike the queries in this
			// class that exclude the inactive date.
			return " AND ? between TRUNC(A.DATEACTIVE) and TRUNC(A.DATEINACTIVE) ";
		}
		throw new IllegalArgumentException("Wrong property : "+property);
	}

	/**
	 * Get a routeStop for a specified customer and route
	* @param customerID ID of a customer
	 * @param routeID Route ID
	 * @return A RouteStop, 'null' if no RouteStop has been found for the customerID & routeID combination
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException {
		// Passing no date means no activity filter, so the stop with the lowest stop number is
		// returned, whether active or not.
		return getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, null);
	}

	/**
	 * Get a routeStop for a specified customer and route
	* @param customerID ID of a customer
	 * @param routeID Route ID
	* @param dateActive Date of activation
	 * @return A RouteStop, 'null' if no RouteStop has been found for the customerID, routeID & dateActive combination
	 */
	public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date dateActive) throws ServerArchipelException {
		// Only the first row is read; with several matches the lowest stop number is returned. A
		// given date must fall on or after the activation date and before the inactivation date.
		// On error, null is returned, the same as when nothing is found.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select ROUTESTOP_ID, DATEACTIVE, DATEINACTIVE, STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, " +
					"CHARGEDELIVERYFEE from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? ";
			if (dateActive != null) {
				sqlStatement += "and trunc(ROUTESTOP.DATEACTIVE) <= ? and trunc(ROUTESTOP.DATEINACTIVE) > ? ";
			}
			sqlStatement += "order by STOPNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			stmt.setLong(idx++, customerID);
			if (dateActive != null) {
				stmt.setDate(idx++, dateActive);
				stmt.setDate(idx, dateActive);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			idx = 1;
			final RouteStop routeStop = new RouteStop(rs.getLong(idx++));
			routeStop.setActiveDate(rs.getDate(idx++));
			routeStop.setInactiveDate(rs.getDate(idx++));
			routeStop.setStopNumber(rs.getInt(idx++));
			final long delivPointID = rs.getLong(idx++);
			// wasNull separates a missing delivery point from id 0, which getLong would also
			// return for a NULL column.
			if (!rs.wasNull()) {
				routeStop.setDeliveryPoint(new DeliveryPoint(delivPointID));
			}
			long contactPersonID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setContactPerson(new ContactPerson(contactPersonID));
			}
			routeStop.setStopType(rs.getInt(idx++));
			// CHARGEDELIVERYFEE is read as an int and stored as the delivery fee.
			routeStop.setDeliveryFee(rs.getInt(idx));
			return routeStop;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Get the active instructions for a CURRENTLY in use route list
	 * @param routeStopID Route stop ID
	 * @param date Date of route list
	 * @return Instructions
	 */
	public String getActiveRouteListInstructions(long routeStopID, Date date) throws ServerArchipelException {
		// Instructions count only while the date lies in the instruction period, with both ends
		// inclusive. Dates are compared without trunc, so a time part on the stored dates shifts
		// the bounds.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"select RS.ROUTELISTINSTRUCTIONS  from ROUTESTOP RS  where RS.ROUTESTOP_ID = ?  " +
					"and RS.INSTRUCTIONSSTARTDATE <= ?  and RS.INSTRUCTIONSENDDATE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setDate(index++, date);
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return getStrFromReader(rs.getCharacterStream(1));
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns 0 both when no stop matches and on error. If several stops match, only the first
	 * row's count is used.
	 */
	public int getNumberOfPrintedSoilTickets(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = 
					"select r.soiltickets from ROUTESTOP r where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			stmt.setInt(3,stopNumber);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if this stop number is already in use for the route and return the id of the existing RouteStop
	 */								
	public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		return isRouteStopDefinedForCustomer(customerID, routeID, stopNumber, false);
	}

	/*
	 * With onlyactive set, only route stops active today are considered.
	 */
		public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber, boolean onlyactive) throws ServerArchipelException {
		// Returns the id of a matching stop, or -1 when none exists or the query fails. Without
		// onlyactive, past and future stops count as well.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Today is bound for both ends: activation on or before today, inactivation strictly after
		// today.
		final Date today = java.sql.Date.valueOf(LocalDate.now());
		try {
			String sqlStatement =
					"select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.ROUTE_ID = ? " +
					"and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
			if(onlyactive) {
				sqlStatement = sqlStatement + "and trunc(RS.dateactive) <= ? " +
					  "and trunc(RS.dateinactive) > ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setInt(2, stopNumber);
			stmt.setLong(3, customerID);
			if(onlyactive) {
				stmt.setDate(4, today);
				stmt.setDate(5, today);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

/**
 * Check if this stop number is already in use for the route for another customer
 */								
	public boolean isRouteStopDefinedForAnotherCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		// Any row for a different customer counts, whatever its active dates. Errors return false.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = 
					"select * from ROUTESTOP RS where RS.ROUTE_ID = ? " +
					"and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
			stmt = con.prepareStatement(sqlStatement);                                                              
			stmt.setLong(1, routeID);
			stmt.setInt(2, stopNumber);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if at least one route stop that is not yet inactive exists for this route
	 */
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		// Compares against sysdate including the time of day, so a stop that becomes inactive
		// later today still counts.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if there are other stops with garment delivery days as customer type, except for the given stopid
	 */
	public boolean existsOtherStopsWithGarmentDeliveryDays(long customerID, long routeStopID) throws ServerArchipelException {
		// Stops are linked to the customer's delivery days with merchandise type 2 through the
		// route's driving day; active dates are not checked. The stop with routeStopID is left
		// out.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"select count(*) from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD where RS.CUSTOMER_ID = ? " + 
					"and RS.ROUTESTOP_ID != ? " + 
					"and RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = CDD.DAY_ID " +
					"and CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.TYPEOFMERCHADISE = 2 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeStopID);
			rs = stmt.executeQuery();
			// count(*) always yields one row, so this branch guards only an unexpected empty
			// result.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return (rs.getInt(1) != 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns stops active today, ordered by stop number. On error, the rows collected so far are
	 * returned rather than null.
	 */
	public ArrayList getRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		final Date today = java.sql.Date.valueOf(LocalDate.now());
		try {
			final String sqlStatement =
					" select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, " +
					"DATEINACTIVE  from ROUTESTOP  where ROUTESTOP.ROUTE_ID = ? " +
					"and ROUTESTOP.CUSTOMER_ID = ?  AND ROUTESTOP.DATEACTIVE <= ? " +
					"AND ROUTESTOP.DATEINACTIVE > ?  order by STOPNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteStop routeStop = new RouteStop(rs.getLong(1));
				routeStop.setRoutListInstructions(rs.getString(2));
				routeStop.setStopNumber(rs.getInt(3));
				routeStop.setActiveDate(rs.getDate(4));
				routeStop.setInactiveDate(rs.getDate(5));
				al.add(routeStop);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	
	/**
	 * True if any stop exists for this customer and route, whatever its dates. Errors return
	 * false.
	 */
	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result=false;
		try {
			final String sqlStatement =
					"select STOPNUMBER from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ?  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}		

	/**
	 * Get the number of Route stops for a customer landing on the same weekday
	 */
	public int getNoOfRouteStopsForCustomerAndDay(long customerID, long dayID, long routeStopID) throws ServerArchipelException {
		// Counts stops not yet inactive after today, future ones included, on routes driven on the
		// given day. The stop with routeStopID is excluded so an existing stop is not counted
		// against itself. Errors return 0.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = 
					"select count(*) from ROUTESTOP RS, ROUTE R where " + 
					"RS.ROUTE_ID = R.ROUTE_ID and RS.ROUTESTOP_ID <> ? and " + 
					"RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? and trunc(RS.Dateinactive) >?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, dayID);
			stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Get the number of Route stops for a customer
	*/
	
	public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID) throws ServerArchipelException {
		return getNoOfRouteStopsForCustomer(customerID, delPointID, plantID, false);
	}
	
	/**
	 * A delPointID above 0 counts stops for that delivery point plus stops that have none; 0 or
	 * less counts all. Only routes of the given plant are counted.
	 */
	public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID, boolean onlyActive) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select count(*) from ROUTESTOP RS, ROUTE R where RS.CUSTOMER_ID = ? " +
					"AND RS.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? ";
			if (delPointID > 0) {
				sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
			}
			if (onlyActive) {
				sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, plantID);
			if (delPointID > 0) {
				stmt.setLong(idx++, delPointID);
			}
			if (onlyActive) {
				stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Get the instructions for the route list of the given route stop
	 * @param routeStopID Route stop ID
	 * @return Instructions
	 */
	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			// Returns null both when the stop does not exist and when reading fails.
			if (!rs.next()) {
				return null;
			}
			return getStrFromReader(rs.getCharacterStream(1));
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * FOR UPDATE holds a row lock on the stop until the current transaction ends; it also reads
	 * the last user and timestamp.
	 */
	static private String getLockAndGetUpdateInfo() {
		return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
	}
	
	/**
	 * Locks every stop of the route until the transaction ends, so concurrent changes to that
	 * route's stops wait.
	 */
	private static String getLockOnRouteID() {
	  return "select 1 from ROUTESTOP where route_id = ? for update";
	}
}
