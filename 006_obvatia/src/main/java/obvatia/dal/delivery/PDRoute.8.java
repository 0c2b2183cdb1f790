package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRoute extends PersistenceDelegate<Route> {

	@SuppressWarnings("rawtypes")
	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria no query is built; null is returned, not an empty list.
		if (sc == null || sc.getNoConditions() == 0) {
			return null;
		}

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement descstmt = null;
		ResultSet rs = null;
		ResultSet rsDesc = null;
		ArrayList result = null;
		Date date = null;
		int day = 0;
		boolean selectOnLastInRoute = false;
		boolean selectOnPlannedOutRoute = false;

		try {

			// Search for the date condition
			SelectionCriteria.ConditionObject co = sc.getConditionForField("date");
			if (co != null) {
				date = (Date) co.getValue();
				sc.removeCondition(co);
			}
			
			// Search for the day condition
			co = sc.getConditionForField("DRIVINGDAY");
			if (co != null) {
				day = ((Integer) co.getValue()).intValue();
				sc.removeCondition(co);
			}
			// Search for selectOnLastInRoute condition
			co = sc.getConditionForField("selectionOnLastInRoute");
			if (co != null) {
				selectOnLastInRoute = true;
				sc.removeCondition(co);
			}
			// Search for selectOnPlannedOutRoute condition
			co = sc.getConditionForField("selectionOnPlannedOutRoute");
			if (co != null) {
				selectOnPlannedOutRoute = true;
				sc.removeCondition(co);
			}

			String sqlStatement = "select ROUTENUMBER, BATCHNUMBER, DAYNUMBER, \n\t\t\t\t               DESCRIPTION, CODE, GARMENTSOILSCANNED, DEPOTDESC, SORTBATCHDESC \n"; 			
			// The last-in flag takes precedence when both are set; when neither is set there is no
			// view to query and null is returned.
			if (selectOnLastInRoute) {
				sqlStatement += "                     from V_SCANSBYROUTE_PICKUP A \n"
						+ "                      where DAYNUMBER = ? \n"
						+ "                     AND LASTINDATE = ? \n";
			} else if (selectOnPlannedOutRoute) {				
				sqlStatement += "                     from V_SCANSPERROUTE_DELIVERY A \n"
						+ "                      where DAYNUMBER = ? \n"
						+ "                     AND PLANNEDOUTDATE =? \n";
			} else {
				return null;
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The generated where clause is joined with "AND" and no added space, so it has to
				// begin with its own whitespace.
				sqlStatement += "AND" + sqlWhere + "\n";
			}

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			if (selectOnLastInRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			} else if (selectOnPlannedOutRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			}

			if (sqlWhere != null) {
				// Bind numbering for the generic conditions continues at 3, after the day and
				// date.
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			result = new ArrayList();

			// CF DESCRIPTION for day
			String descStatement = "SELECT "
					+ getCFsDescriptionSubSelect("d.day_id", "day", String
							.valueOf(getSession().getCurrentLanguage().getID()))
					+ "FROM DAY D \nWHERE D.DAYNUMBER = ?";
			descstmt = conn.prepareStatement(descStatement);
			descstmt.setInt(1, day);

			while (rs.next()) {
				int indx = 1;
				Route r = new Route();
				r.setRouteNumber(rs.getInt(indx++));
				r.setSortBatchDefinition(new SortBatchDefinition());
				r.getSortBatchDefinition().setBatchNumber(rs.getInt(indx++));
				r.setDrivingDay(new Day());
				r.getDrivingDay().setDayNumber(rs.getByte(indx++));
				r.setDescription(rs.getString(indx++));
				r.setDepot(new Depot());
				r.getDepot().setCode(rs.getString(indx++));
				// The GARMENTSOILSCANNED column is stored in printOrderForm; the column order here
				// has to match the select list.
				r.setPrintOrderForm(rs.getInt(indx++));
				r.getDepot().setDescription(rs.getString(indx++));
				r.getSortBatchDefinition().setDescription(rs.getString(indx++));
				// cf description for day
				try {
					rsDesc = descstmt.executeQuery();
					if (rsDesc.next()) {
						r.getDrivingDay().setAllDescriptions(
								getSession().getCurrentLanguage(),
								rsDesc.getString(1));
					}
					// A row is added even when no day description is found; the inner finally
					// closes the description result set on every pass.
					result.add(r);
				} finally {
					if (rsDesc != null) {
						rsDesc.close();
					}
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (descstmt != null) {
					descstmt.close();
				}
			} catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}

	
	
	/**
	 * Return as a string of characters a sequence of the driving day numbers of the routes that have routestops
	 * from a certain customer and plant.
	 * */
	public String getAllDrivingsDaysForCustAndPlant(long custID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer allDays = new StringBuffer("");
		try {
			String sqlStatement = "select distinct r.drivingday_id, d.daynumber   \n" + 
				"   from route r, routestop rs , day d  \n" +
				"   where  r.plant_id = ?  and rs.route_id = r.route_id and rs.customer_id = ? " + 
				" and   d.day_id = r.drivingday_id order by 2" ;
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, custID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				allDays.append(rs.getInt(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allDays.toString();
	}

	
	/**
	 * Returns a list of the driving day IDs of the routes 
	 * with a certain route number and plant.
	*/	
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allDays = new ArrayList();
		try {
			String sqlStatement = "select r.drivingday_id   from route r  where r.plant_id = ?  "
									+ "  and r.routenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setInt(idx++, routeNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				allDays.add(Integer.valueOf(rs.getInt(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allDays;
	}
	
	/**
	 * Loads the route, then the driver and truck only when they are set. Errors go to the
	 * exception handler and are not thrown on.
	 */
	public void loadInfoForCreateRouteControl(Route obj) throws ServerArchipelException {
		try {
			loadInfo(obj);
			Route r = (Route) obj;
			if (r.getDriver() != null) {
				genericLoadInfo(r.getDriver());
			}
			if (r.getTruck() != null) {
				genericLoadInfo(r.getTruck());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
		
	/**
	 * Return the route for the given driving day that has a routestop of the
	 * specified customer active on the planned date
	 * 
	 * @param driveDay
	 * @param custId
	 * @param plannedDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public Route getRouteIDForOutscanSortBatch(int driveDay, long custId, Date plannedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route result = null;
		String sql = "select r.route_id\n" + "  from route r\n"
				+ " where r.drivingday_id = ?\n" + "   and exists (select 1\n"
				+ "          from routestop rs\n"
				+ "         where rs.customer_id = ?\n"
				+ "           and rs.dateactive <= ?\n"
				+ "           and ? < rs.dateinactive\n"
				+ "           and r.route_id = rs.route_id)";

		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, driveDay);
			stmt.setLong(2, custId);
			stmt.setDate(3, plannedDate);
			stmt.setDate(4, plannedDate);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new Route(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the pickup stop and the return stop for a bag tag. Without a pickup date, or when no
	 * pickup stop is found, the return date is taken from the delivery scheme starting from
	 * tomorrow or from the pickup date plus two days.
	 */
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long customerID, Date pickUpDate, Route pickUpRoute,
			long deliveryPointID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList(2);
		
		RouteControl pickUpRouteControl = null;
		RouteControl returnRouteControl = null;
		
		Route returnRoute = null;		
		Date returnDate = null;
		
		RouteStop returnRouteStop = null;
		
		Stop pickUpStop = null;
		Stop returnStop = null;
		
		DeliverySchemeProcedures deliverySchemeProcedures = (DeliverySchemeProcedures) Main.getBean(DeliverySchemeProcedures.class);
		
		int index;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "";
			index = 1;
			
			if(pickUpDate != null) {
				// collect route info for pickup date
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID,\n" + 
				"                R.ROUTE_ID,\n" + 
				"                R.ROUTENUMBER,\n" + 
				"                R.DESCRIPTION,\n" + 
				"                S.STOP_ID,\n" + 
				"                S.ROUTESTOP_ID,\n" + 
				"                nvl(RS.RETURNROUTE_ID, \n" + 
				"                (SELECT rs1.returnroute_id\n" + 
				"                   FROM  routestop rs1\n" + 
				"                  WHERE rs1.customer_id = s.customer_link_id\n" + 
				"                  and rs1.route_id = r.route_id " + 
				"                 and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                  and rownum <= 1)),\n" + 
				"               nvl((SELECT RR.ROUTENUMBER\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.ROUTENUMBER\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DESCRIPTION\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.Description\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DRIVINGDAY_ID\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.Drivingday_Id\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.PACKINGDEADLINE\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.PACKINGDEADLINE\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DELIVERYSCHEME_ID\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.DELIVERYSCHEME_ID\n" + 							
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)) \n" +
				"FROM ROUTECONTROL RC, ROUTE R, STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND RC.ROUTE_ID = R.ROUTE_ID AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?)" +
				"AND S.STATUS <> ? AND S.STATUS <> ? AND S.STATUS <> ? AND S.CUSTOMER_LINK_ID = ? AND RC.DRIVINGDATE = ? ";
				
				if(pickUpRoute != null) {
					sqlStatement += " AND R.ROUTE_ID = ? ";
				}
				// Ordering by ROUTESTOP_ID makes the first row, the only one read, repeatable when
				// several stops match.
				sqlStatement += "ORDER BY  S.ROUTESTOP_ID ";
				
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				// Binds follow the placeholder order: delivery point, the three excluded stop
				// statuses 1, 2 and 4, customer, pickup date, and the route id only when
				// pickUpRoute was given.
				stmt.setLong(index ++, deliveryPointID);
				stmt.setInt(index ++, 1);
				stmt.setInt(index ++, 2);
				stmt.setInt(index ++, 4);
				stmt.setLong(index ++, customerID);
				stmt.setDate(index ++, pickUpDate);
				
				if(pickUpRoute != null) {
					stmt.setLong(index ++, pickUpRoute.getID());
				}
				
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					int i = 1;
					//pick up route control
					pickUpRouteControl = new RouteControl(rs.getLong(i++));
					//pick up route 
					pickUpRouteControl.setRoute(new Route(rs.getLong(i++)));
					pickUpRouteControl.getRoute().setRouteNumber(rs.getInt(i++));
					pickUpRouteControl.getRoute().setDescription(rs.getString(i++));
					//pick up stop
					pickUpStop = new Stop(rs.getLong(i++));
					pickUpStop.setRouteControl(pickUpRouteControl);
					//route stop_id
					long routeStopID = rs.getLong(i++);
					// A null ROUTESTOP_ID means the stop is not tied to a route stop; the return
					// date then comes from the delivery scheme instead of the return route
					// columns. The column index only advances on the non-null path.
					if(!rs.wasNull()) {
						//return route
						returnRoute = new Route(rs.getLong(i++));
						// A null return route id leaves returnRoute set but its other columns
						// unread, and returnDate stays null, so the route stop lookup further down
						// runs with a null date.
						if(!rs.wasNull()) {
							returnRoute.setRouteNumber(rs.getInt(i++));
							returnRoute.setDescription(rs.getString(i++));
							returnRoute.setDrivingDay(new Day(rs.getLong(i++)));
							returnRoute.setPackingDeadLine(rs.getTime(i++));
							returnRoute.setDeliveryScheme(new DeliveryScheme(rs.getLong(i++)));
							
							//return date
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int) returnRoute.getDrivingDay().getID());
							Date today = Date.valueOf(LocalDate.now());					
							// The next return date is computed from today, not from the pickup
							// date, using the return route's driving day as a Java day of week.
							returnDate = getNextDateforRoute(customerID, dayNo, routeStopID, today);
						}
					} else {
						// no route stop found
						// get date based on delivery scheme
						try {
							// The search starts two days after the pickup date; a failure here is
							// handled locally so the pickup stop already read is still returned.
							returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}	
					}
				} else {
					// pick up route not found 
					// get date based on delivery scheme
					returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
				}
			} else {
				// no pick up date
				// get date based on delivery scheme
				returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1), customerID, 0L, 0, true, 0L, false);		
			}
			// returnRouteStop is never set before this point, so this lookup always runs and
			// decides, for returnDate and the session's plant, which route the return stop belongs
			// to.
			if(returnRouteStop == null) {				
				returnRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(returnDate, customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant(), 0L);
			}
			
			if(returnRouteStop != null) {
				returnStop = new Stop();
				returnStop.setRouteControl(new RouteControl());
				returnStop.getRouteControl().setDrivingDate(returnDate);
				returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
				
				//does a stop exist on the return date?
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.DRIVINGDAY_ID, R.DELIVERYSCHEME_ID, R.COLOR, R.TEXTCOLOR, R.DESCRIPTION, R.PACKINGDEADLINE," +
				"S.STOP_ID, S.STATUS, S.MOVEDTOSTOP_ID FROM ROUTECONTROL RC, ROUTE R, STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" +
				" AND RC.ROUTE_ID = R.ROUTE_ID AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?) AND S.CUSTOMER_LINK_ID = ? AND R.ROUTE_ID = ? " +
				" AND RC.ORIGINALDRIVINGDATE = ? ORDER BY S.STATUS ";
				

				// The pickup query's result set and statement are closed before the statement
				// variable is reused; otherwise they would stay open until the method ends.
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(sqlStatement);
				boolean dateFound = false;
				int i = 0;
				
				// Tries at most 14 return dates; each pass that finds a planned stop (status 1)
				// moves returnDate on to the route's next date and queries again, so the loop ends
				// on the first moved, other-status or missing stop, or after 14 tries.
				while(!dateFound &&  i < 14) {
					i ++;
					// Each pass closes the previous pass's result set before the same prepared
					// statement runs again with the updated returnDate.
					DbUtils.close(rs);
					index = 1;
					stmt.setLong(index ++, deliveryPointID);
					stmt.setLong(index ++, customerID);
					stmt.setLong(index ++, returnRouteStop.getRoute().getID());
					stmt.setDate(index ++, returnDate);
					rs = stmt.executeQuery();
					if(rs.next()) {
						index = 1;
						returnRouteControl = new RouteControl(rs.getLong(index ++));
						returnDate = rs.getDate(index ++);					
						returnRouteControl.setDrivingDate(returnDate);
						returnRouteStop.getRoute().setDrivingDay(new Day(rs.getLong(index ++)));
						returnRouteStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index ++)));
						returnRouteStop.getRoute().setColor(rs.getString(index ++));
						returnRouteStop.getRoute().setTextColor(rs.getInt(index ++));
						returnRouteStop.getRoute().setDescription(rs.getString(index ++));
						returnRouteStop.getRoute().setPackingDeadLine(rs.getTime(index ++));
						
						long stopID = rs.getLong(index ++);
						returnStop = new Stop(stopID);
						returnStop.setRouteControl(returnRouteControl);
						returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
						returnStop.setCustomer(new Customer(customerID));
						
						returnStop.setStopNumber(0);
						
						int status = rs.getInt(index ++);
						returnStop.setStatus(status);
						
						// A planned stop on this date does not hold the return: the date is pushed
						// to the next driving date of the route stop and a fresh, unsaved Stop
						// replaces the one read, so the caller sees no stop id for that date.
						if(status == 1) {							
							//Status is planned. update next possible date
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int) returnRouteStop.getRoute().getDrivingDay().getID());
							returnDate = getNextDateforRoute(customerID, dayNo, returnRouteStop.getID(), returnDate);
							returnStop = new Stop();
							returnStop.setRouteControl(new RouteControl());							
							returnStop.getRouteControl().setDrivingDate(returnDate);
							returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());							
							returnStop.getRouteControl().setDrivingDate(returnDate);

						} else if(status == 2) { 
							// stop was moved: return the stop it was moved to
							stopID = rs.getLong(index ++);
							returnStop = getStopInfo(stopID);						
							dateFound = true;
							
						} else {
							//Status isn't relevant. Status will be returned as 0
							returnStop.setStatus(0);
							dateFound = true;
						} 
						
					} else {
						//No stop exists
						dateFound = true;
					} 
				}
			}
			// The list always holds the pickup stop at index 0 and the return stop at index 1 when
			// this point is reached; either may be null, and an exception before here leaves the
			// list empty.
			al.add(0, pickUpStop);
			al.add(1, returnStop);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return al;	
		
	}
}
