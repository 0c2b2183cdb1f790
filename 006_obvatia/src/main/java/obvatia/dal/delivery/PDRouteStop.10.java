package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop>{
	
	/**
	 * Inactivates Route Stop.
	 * 
	 * @param routeStopID
	 * @param dateInactiveForRouteStop
	 * @throws ServerArchipelException
	 */
	public void inactivateRouteStop(long routeStopID, Date dateInactiveForRouteStop) throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try{
			sqlStatement = "update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";

			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			// An inactive date later than today, or none at all, is replaced by today, so a stop
			// can never be set to go inactive in the future.
			if (dateInactiveForRouteStop == null || ABSDateUtils.compareSQLDates(dateInactiveForRouteStop, currentDate) == 1) {
				stmt.setDate(i++, currentDate);
			} else {
				stmt.setDate(i++, dateInactiveForRouteStop);
			}
			stmt.setLong(i++ , getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, routeStopID);
			stmt.executeUpdate();
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			return;
		}
		finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
	}	
		
	//getting the route with the lowest route ID if customer is linked to more then 1 route
	public Route getMinRouteForCustomer(long customerID, Date endDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			final String sqlStatement = 
				"select t.route_id, t.routenumber from routestop r, route t where r.customer_id = ? " +
				"and r.route_id = t.route_id and r.dateactive <= ? and r.dateinactive > ? order by 1 asc" ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, endDate);
			rs = stmt.executeQuery();
			// Results are ordered by route_id, so the first row is the lowest route ID. The stop
			// must be active on or before endDate and inactive strictly after it.
			if (!rs.next()) return null;

			Route route = new Route(rs.getLong(1));
			route.setRouteNumber(rs.getInt(2));
			return route;
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	//getting the route stops based on route, stop number and delivery point
		public ArrayList getRouteStopForCustRouteDelPoint(int stopNumber,long routeID, DeliveryPoint deliveryPoint) throws ServerArchipelException {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList routeStops = new ArrayList();

			try{
				final String sqlStatement =
					" SELECT RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.STOPNUMBER, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.Dateactive, RS.Dateinactive " +
					" FROM ROUTESTOP RS " +
					" WHERE RS.ROUTE_ID = ? " +
					"   AND RS.STOPNUMBER = ? " +
					(deliveryPoint!=null?" AND ((RS.DELIVERYPOINT_ID IS NULL) or (RS.DELIVERYPOINT_ID =  ?)) ":" ");
				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				long id;
				stmt.setLong(i++, routeID);
				stmt.setInt(i++,stopNumber);
				if (deliveryPoint!=null)
					stmt.setLong(i++,deliveryPoint.getID());

				rs = stmt.executeQuery();
				RouteStop routeStop = null;
				while (rs.next()){
					i = 1;
					id = rs.getLong(i++);
					routeStop = new RouteStop(id);
					routeStop.setRoute(new Route(rs.getLong(i++)));
					routeStop.setStopNumber(rs.getInt(i++));
					routeStop.setCustomer(new Customer(rs.getLong(i++)));
					long deliveryPointID = rs.getLong(i++);
					// getLong returns 0 for SQL NULL, so wasNull tells a missing delivery point
					// apart from ID 0.
					if (rs.wasNull())
						routeStop.setDeliveryPoint(null);
					else
						routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					routeStop.setActiveDate(rs.getDate(i++));
					routeStop.setInactiveDate(rs.getDate(i++));
					routeStops.add(routeStop);
				}
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
				return null;
			}
			finally {
				DbUtils.close(rs,stmt);
			}

			return routeStops;
		}
		/*
		Updates the travel and service minutes of a route stop.
		 */
		public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes , int serviceMinutes) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			// The session user is resolved before the try block, so a failure there is not caught
			// by the handler below.
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

			try{
				String sqlStatement = "update ROUTESTOP\n" +
						"set TRAVELMINUTES = ?, SERVICEMINUTES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
						"where ROUTESTOP_ID = ?";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Set travelminutes and serviceminutes
				stmt.setInt(index++, travelMinutes);
				stmt.setInt(index++, serviceMinutes);
				// Set relevant information
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timeStamp);
				// Set where statement
				stmt.setLong(index, routeStopID);

				stmt.executeUpdate();
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return;
			}finally {
				DbUtils.close(stmt);
			}
		}

	/**
	 * Returns the CFDeliverySchemes and Routes for the given Customer from the database.
	 *
	 * @param customerID The ID of the Customer from which we want to find its
	 * 					 CFDeliverySchemes and Routes.
	 *
	 * @param departmentID The ID of the Department.
	 *
	 * @return The List with CustomerDeliveryScheme from which we can determine
	 * 		   which Routes the Customer is ridden.
	 *
	 * @throws ServerArchipelException If something went wrong in
	 * 								   retrieving the CFDeliverySchemes and Routes
	 * 								   from the database.
	 */
	public List<CustomerDeliveryScheme> getCustomerAndDeliverySchemesForDateField(long customerID, long departmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerDeliveryScheme> al = new ArrayList<>();
		RouteStop rstop = null;

		final Date currentDate = Date.valueOf(LocalDate.now());
		long prevDeliverySchemesID = -1;
		long prevDayID = -1;

		final List<Class<?>> toCacheObjectsList = Arrays.asList(
				RouteStop.class, Route.class, Customer.class,
				Address.class, DeliveryPoint.class,
				DeliveryPointOpeningHour.class, DescriptionObject.class
		);
		try {
			// Caching is switched on for these classes only while the rows are read. The finally
			// block always switches it off, even if the query fails.
			Transaction.startCaching(toCacheObjectsList);

			String sqlStatement = buildSQLQueryForCustomerAndDeliverySchemesForDateField(departmentID);

			stmt = con.prepareStatement(sqlStatement);
			bindParameters(stmt, departmentID, customerID, currentDate);
			rs = stmt.executeQuery();
			// With the left outer join, a scheme and day with no matching route stop still yields
			// one row, with null route-stop columns.
			while (rs.next()) {

				CustomerDeliveryScheme customerdeliveryscheme = processResultSetForCustomerAndDeliverySchemesForDateField(rs, customerID, currentDate);

				// Update the existing element in the list and add RouteStop to the list
				if ((prevDeliverySchemesID == customerdeliveryscheme.getID())
						&& (prevDayID == customerdeliveryscheme.getDay().getID())) {
					if (!al.isEmpty()) {
						CustomerDeliveryScheme prevCustomerdeliveryscheme = al.get(al.size() - 1);
						ArrayList<RouteStop> routeStops = prevCustomerdeliveryscheme.getDay().getRouteStops();
						if (routeStops == null)
							routeStops = new ArrayList<>();
						// This adds rstop, which is declared null above and never reassigned, not
						// the route stop of the current row.
						routeStops.add(rstop);
						prevCustomerdeliveryscheme.getDay().setRouteStops(routeStops);
						prevCustomerdeliveryscheme.addRoute(rstop);
					}
				} else {
					al.add(customerdeliveryscheme);
				}
				prevDeliverySchemesID = customerdeliveryscheme.getID();
				prevDayID = customerdeliveryscheme.getDay().getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Errors from stopping the cache are handled separately, so a failure here still
				// lets the result set and statement be closed.
				Transaction.stopCachingForObjects(toCacheObjectsList);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return al;
	}

	/**
	 * The %S placeholder is filled by String.format after the string is fully built, so no literal
	 * percent sign may be added to this SQL.
	 */
	private String buildSQLQueryForCustomerAndDeliverySchemesForDateField(long departmentID) {
		String sqlStatement =
				"select A.DELIVERYSCHEME_ID,\n" +
				"       B.CODE,\n" +
				"       %S,\n" +
				"       B.FREQUENCY,\n" +
				"       B.OFFSETWEEK,\n" +
				"       A.DAY_ID,\n" +
				"       DAY.DAYNUMBER,\n" +
				"       A.SYSTEMUSER_ID,\n" +
				"       A.TIMESTAMP,\n" +
				"       A.ACTIVE,\n" +
				"       RS_ALL.ROUTESTOP_ID,\n" +
				"       RS_ALL.STOPNUMBER,\n" +
				"       RS_ALL.DATEACTIVE,\n" +
				"       RS_ALL.DATEINACTIVE,\n" +
				"       RS_ALL.DELIVERYPOINT_ID,\n" +
				"       RS_ALL.CUSTOMER_ID,\n" +
				"       RS_ALL.DAY_ID\n" +
				"  from CUSTOMERDELIVERYSCHEME A\n" +
				"  left outer join (select RS.STOPNUMBER,\n" +
				"                          RS.DATEACTIVE,\n" +
				"                          RS.DATEINACTIVE,\n" +
				"                          RS.DELIVERYPOINT_ID,\n" +
				"                          RS.CUSTOMER_ID,\n" +
				"                          RS.ROUTESTOP_ID,\n" +
				"                          CDS.DELIVERYSCHEME_ID,\n" +
				"                          CDS.DAY_ID\n" +
				"                     from ROUTESTOP RS\n" +
				"                     join DELIVERYSCHEMESPERSTOP DS\n" +
				"                       on DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
				"                     join ROUTE R\n" +
				"                       on R.ROUTE_ID = RS.ROUTE_ID\n" +
				"                     join CUSTOMERDELIVERYSCHEME CDS\n" +
				"                       on R.DRIVINGDAY_ID = CDS.DAY_ID\n" +
				"                      and CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n" +
				"                      and CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
				"                    where ((TRUNC(RS.DATEACTIVE) <= ?\n" +
				"                            and ? <= TRUNC(RS.DATEINACTIVE))\n" +
				"                           or TRUNC(RS.DATEACTIVE) > ?)) RS_ALL\n" +
				"   on RS_ALL.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID\n" +
				"  and RS_ALL.CUSTOMER_ID = A.CUSTOMER_ID\n" +
				"  and RS_ALL.DAY_ID = A.DAY_ID\n" +
				"join DELIVERYSCHEME B\n" +
				"  on A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID\n" +
				"join day\n" +
				"  on A.DAY_ID = DAY.DAY_ID\n" +
				"where A.CUSTOMER_ID = ?\n";

		// Filter by the the departmentID if it exists.
		if (departmentID > 0) {
			// This clause adds one more bind parameter. bindParameters must bind departmentID
			// under the same departmentID > 0 condition, or the placeholder count will not match.
			sqlStatement += "    and A.DAY_ID not in\n"
						  + "  (select D.DAY_ID from DELIVERYDAY D where D.DEPARTMENT_ID = ?)\n";
		}

		sqlStatement +=	"order by A.DELIVERYSCHEME_ID, A.DAY_ID";

		// Insert the description attribute of the DescriptionObject of the DeliveryScheme
		return String.format(sqlStatement, getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID", "DELIVERYSCHEME"));
	}

	/**
	 * The binding order follows the placeholders in the built SQL: first the language ID used in
	 * the description sub-select, then the current date three times for the active window, then
	 * the customer, and finally the optional department.
	 */
	private void bindParameters(PreparedStatement stmt, long departmentID, long customerID, Date currentDate) throws SQLException {
		int idx = 1;

		stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
		stmt.setDate(idx++, currentDate);
		stmt.setDate(idx++, currentDate);
		stmt.setDate(idx++, currentDate);
		stmt.setLong(idx++, customerID);
		// Filter by the the departmentID if it exists.
		if (departmentID > 0) {
			stmt.setLong(idx, departmentID);
		}
	}

	/**
	 * Column positions must match the select list: scheme columns 1 to 10, then route-stop columns
	 * from 11. createRouteStopFromResultSet continues from the index reached here.
	 */
	private CustomerDeliveryScheme processResultSetForCustomerAndDeliverySchemesForDateField(ResultSet rs, long customerID, Date currentDate) throws SQLException {
		int idx = 1;

		final CustomerDeliveryScheme customerdeliveryscheme = new CustomerDeliveryScheme(rs.getLong(idx++));

		customerdeliveryscheme.setCode(rs.getString(idx++));
		final DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
		final ArrayList<DescriptionObject> descr = new ArrayList<>();
		descr.add(dob);
		customerdeliveryscheme.setAllDescriptions(descr);
		customerdeliveryscheme.setFrequency(rs.getInt(idx++));
		customerdeliveryscheme.setOffsetWeek(rs.getInt(idx++));
		customerdeliveryscheme.setCustomerID(customerID);
		customerdeliveryscheme.setDay(new Day(rs.getLong(idx++)));
		// The day number is narrowed to a byte, so only values from -128 to 127 keep their value.
		customerdeliveryscheme.getDay().setDayNumber((byte) rs.getInt(idx++));
		customerdeliveryscheme.setSystemUserID(rs.getLong(idx++));
		customerdeliveryscheme.setTimestamp(rs.getTimestamp(idx++));
		customerdeliveryscheme.setActive("Y".equals(rs.getString(idx++)));

		RouteStop routeStop = createRouteStopFromResultSet(rs, idx);

		// Only put the route stop on the day when it is active now or becomes active later.
		if ((ABSDateUtils.compareSQLDates(routeStop.getActiveDate(), currentDate) <= 0
				&& ABSDateUtils.compareSQLDates(currentDate, routeStop.getInactiveDate()) <= 0)
				|| ABSDateUtils.compareSQLDates(currentDate, routeStop.getActiveDate()) < 0) {
			customerdeliveryscheme.getDay().setRouteStops(new ArrayList<RouteStop>());
			customerdeliveryscheme.getDay().getRouteStops().add(routeStop);
		}

		// The route stop is added to the scheme's routes even when the date check above kept it
		// off the day.
		customerdeliveryscheme.addRoute(routeStop);

		return customerdeliveryscheme;
	}

	private RouteStop createRouteStopFromResultSet(ResultSet rs, int idx) throws SQLException {
		RouteStop routeStop = new RouteStop(rs.getLong(idx++));
		routeStop.setStopNumber(rs.getInt(idx++));
		routeStop.setActiveDate(rs.getDate(idx++));
		routeStop.setInactiveDate(rs.getDate(idx++));

		// Set the deliverypoint to null if we get 'null'.
		long deliveryPoint = rs.getLong(idx);
		if (rs.wasNull()) {
			routeStop.setDeliveryPoint(null);
		} else {
			routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
		}

		return routeStop;
	}


	public void updateRouteStopForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{

			sqlStatement = "update routestop r\n" +
					"   set r.contactperson_id = ?\n" +
					" where r.contactperson_id = ?\n" +
					"   and r.dateinactive > trunc(sysdate)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	public Map<Integer,Object> callOnlineRouteChange(
			Date startDate,
			Date oldStartDate,
			long customerNumber,
			String deliveryPointCode, 
			int drivingDay,
			long routeNumber, 
			String depotCode, 
			int stopNumber, 
			String delScheme,
			int newDrivingDay,
			long newRouteNumber, 
			int newStopNumber, 
			String newDelScheme, 
			int sortSequence)throws SQLException{
		Connection conn = null;
		CallableStatement stmt = null;

		Map<Integer,Object> map = new HashMap<Integer, Object>();

		conn = Transaction.getConnection();
		try{

			// The nineteen placeholders are bound strictly by position: in 1 to 16, out 17 and 18,
			// then the user ID in 19. Adding or reordering a parameter means shifting every later
			// index, and the two out-parameter reads below.
			stmt = conn.prepareCall("{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			int idx = 1;
			stmt.setDate(idx++, startDate);
			stmt.setDate(idx++, oldStartDate);
			stmt.setLong(idx++, customerNumber);
			stmt.setString(idx++, deliveryPointCode);
			// Plant code of the current business unit.
			stmt.setString(idx++, getSession().getCurrentBusinessUnit().getPlant().getCode());
			stmt.setInt(idx++, drivingDay);
			stmt.setLong(idx++, routeNumber);
			stmt.setString(idx++, depotCode);
			stmt.setInt(idx++, stopNumber);
			stmt.setString(idx++, delScheme);
			stmt.setInt(idx++, newDrivingDay);
			stmt.setLong(idx++, newRouteNumber);
			stmt.setInt(idx++, newStopNumber);
			stmt.setString(idx++, newDelScheme);
			// Parameter 15 is always bound to an empty string; only sortSequence, at 16, comes
			// from the caller.
			stmt.setString(idx++, "");
			stmt.setInt(idx++, sortSequence);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
			// The map is keyed one lower than the out-parameter positions, so key 16 holds
			// out-parameter 17 (VARCHAR) and key 17 holds out-parameter 18 (INTEGER). Callers read
			// these keys.
			map.put(16, stmt.getString(17));
			map.put(17, stmt.getInt(18));
		}
		finally {
			DbUtils.close(stmt);
		}
		return map;
	}

	/**
	 * Retrieves the routestops of a route and adds these to a route in a non-saved RouteControl.
	 *
	 * @param routeID The ID for which the RouteControl is to be created.
	 * @return Returns an ArrayList<RouteStop> to the RouteControl from the given route.
	 * @throws ServerArchipelException If retrieving the routestops fails.
	 */
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		//Routestop list to return.
		final ArrayList<RouteStop> routeStops = new ArrayList<>();

		try{
			//Retrieve the specific values needed for the RouteStop-object and its based Customer-object from the RouteStop Table.
			final String sqlStatement =
					"SELECT rs.routestop_id,\n" +
					"       rs.customer_id,\n" +
					"       rs.dateactive,\n" +
					"       rs.dateinactive,\n" +
					"       rs.stoptype,\n" +
					"       rs.stopnumber,\n" +
					"       rs.chargedeliveryfee,\n" +
					"       rs.instructionsstartdate,\n" +
					"       rs.instructionsenddate,\n" +
					"       rs.routelistinstructions,\n" +
					"       rs.deliverypoint_id,\n" +
					"       rs.contactperson_id,\n" +
					"       c.active,\n" +
					"       c.dateinactive,\n" +
					"       rs.sortsequence \n" +
					"   FROM routestop rs\n" +
					"  JOIN customer c\n" +
					"    on c.customer_id = rs.customer_id\n" +
					" WHERE rs.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, routeID);

			rs = stmt.executeQuery();

			RouteStop routeStop;
			long id;
			Customer cust;

			while(rs.next()){
				i = 1;
				id = rs.getLong(i++);

				routeStop = new RouteStop(id);
				routeStop.setRoute(new Route(routeID));

				cust = new Customer(rs.getLong(i++));

				routeStop.setActiveDate(rs.getDate(i++));
				routeStop.setInactiveDate(rs.getDate(i++));
				routeStop.setStopType(rs.getInt(i++));
				routeStop.setStopNumber(rs.getInt(i++));
				routeStop.setDeliveryFee(rs.getInt(i++));
				routeStop.setInstructionsStartDate(rs.getDate(i++));
				routeStop.setInstructionsEndDate(rs.getDate(i++));
				routeStop.setRoutListInstructions(rs.getString(i++));

				// If DeliveryPoint ID is greater than 0, then continue with setting the DeliveryPoint of the RouteStop.
				id = rs.getLong(i++);
				if (id > 0) {
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				}

				// If ContactPerson ID is greater than 0, then continue with setting the ContactPerson of the RouteStop.
				id = rs.getLong(i++);
				if (id > 0) {
					routeStop.setContactPerson(new ContactPerson(id));
				}

				// Sets the Customer's active flag and its inactive date.
				cust.setActive("Y".equals(rs.getString(i++)));
				cust.setDateInactive(rs.getDate(i++));
				routeStop.setCustomer(cust);

				//This value shows where on the route list this specific RouteStop is listed on.
				routeStop.setSortSequence(rs.getShort(i++));

				routeStops.add(routeStop);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}

		return routeStops;
	}
}
