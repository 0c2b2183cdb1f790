package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.bl.delivery.StopProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access routines for route stops.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

	private DeliveryService deliveryService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Only the id is known here, so parent 0 and a route stop built from that id stand in for
		// the full object.
		actionsBeforeRemove(0L, new RouteStop(id));
	}
	
	@Override
	protected void actionsBeforeRemove(long parentID, RouteStop po) throws ServerArchipelException {
		RouteStop rs = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			//Step 1: Remove all link to existing stops
			{
				// Stops are unlinked before the delete so no stop still refers to the removed
				// route stop.
				String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, rs.getID());
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}

		// The route stop and its route are loaded so the sort batch check sees the current data;
		// the remove id alone is not enough.
		loadInfo((RouteStop) rs);
		genericLoadInfo(rs.getRoute());

		boolean useSystemSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
		if (useSystemSorting)
			deliveryService.checkCanChangeRouteStopSortBatch((RouteStop) rs, getResourceBundle().getString("msgDeleteNotPossibble"));

	}

	
	public ArrayList getRouteStopsForCustomerAndPlant(long customerID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList routeStops = new ArrayList();
		try {
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE "
			        + "where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? "
			        + "AND ROUTE.PLANT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// A failed query returns null, not an empty list, so callers must tell an error apart
			// from no matches.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}

	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SortBatchDefinitionContentDTO> al = new ArrayList<SortBatchDefinitionContentDTO>(100);
		boolean hasKLHCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM);

		try {
			con = Transaction.getConnection();
			String sqlStatement =
				"select RS.ROUTESTOP_ID,\n" +
				"       RS.STOPNUMBER,\n" +
				"       C.CUSTOMER_ID,\n" +
				"       C.CUSTOMERNUMBER,\n" +
				"       C.NAME,\n" +
				"       C.VISITADDRESS_ID,\n" +
				"       RS.DELIVERYPOINT_ID,\n" +
				"       RS.ROUTE_ID,\n" +
				"       R.ROUTENUMBER,\n" +
				"       R.DESCRIPTION,\n" +
				"       RS.DATEACTIVE,\n" +
				"       RS.DATEINACTIVE\n" +
				(hasKLHCUSTOM ? 
				"       ,SBDD.SORTBATCHDEFINITIONDETAIL_ID\n" + 
				"       ,SBDD.SEQUENCENUMBER\n" 
				: "") +
				
				"  from ROUTESTOP RS, ROUTE R, CUSTOMER C" +
				(hasKLHCUSTOM ? 
						", SORTBATCHDEFINITIONDETAIL SBDD\n" 
						: "" ) +
				" where (RS.SPECIFICSORTBATCHDEFINITION_ID = ?\n" +  
				" or (R.SORTBATCHDEFINITION_ID = ? and\n" + 
				"       RS.SPECIFICSORTBATCHDEFINITION_ID is null) )\n" + 
				"   and RS.ROUTE_ID = R.ROUTE_ID\n" + 
				"   and RS.CUSTOMER_ID = C.CUSTOMER_ID\n"+  
				(hasKLHCUSTOM ?  
				"and SBDD.SORTBATCHDEFINITION_ID = ?\n" +
				"   and SBDD.ROUTESTOP_ID = RS.ROUTESTOP_ID\n " + 
				"order by SBDD.SEQUENCENUMBER" 
				: "");
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Placeholders are bound in text order: the first two are the specific-definition and
			// route-definition checks; the third exists only with KLHCUSTOM and filters the detail
			// rows.
			int idx = 1;
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx, batchID);
			if (hasKLHCUSTOM) {
				idx++;
				stmt.setLong(idx, batchID);
			}

			rs = stmt.executeQuery();
			rs.setFetchSize(100);

			while (rs.next()) {
				// Column positions mirror the select list: 12 columns normally, 14 with KLHCUSTOM.
				// Every skipped group must still advance idx so later reads stay aligned.
				idx = 1;
				SortBatchDefinitionContentDTO sortBatchDefinitionContent = new SortBatchDefinitionContentDTO();
				sortBatchDefinitionContent.setRouteStopID(rs.getLong(idx++));
				sortBatchDefinitionContent.setStopNumber(rs.getInt(idx++));

				
				long customerID = rs.getLong(idx++);
				// wasNull must be checked right after the getLong it refers to; getLong returns 0
				// for SQL NULL.
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setCustomerID(customerID);
					sortBatchDefinitionContent.setCustomerNumber(rs.getLong(idx++));
					sortBatchDefinitionContent.setCustomerName(rs.getString(idx++));
	
					Address visitadr = new Address(rs.getLong(idx++));
					genericLoadInfo(visitadr);
					sortBatchDefinitionContent.setVisitAddress(visitadr);
				} else {
					// Skips NUMBER, NAME and VISITADDRESS_ID when the customer is null, so the
					// next read lands on DELIVERYPOINT_ID (column 7).
					idx += 3;
				}


				DeliveryPoint deliveryPoint = null;
				long delivPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliveryPoint = new DeliveryPoint(delivPointID);
					genericLoadInfo(deliveryPoint);
				}
				sortBatchDefinitionContent.setDeliveryPoint(deliveryPoint);

				long routeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setRouteID(routeID);
					sortBatchDefinitionContent.setRouteNumber(rs.getInt(idx++));
					sortBatchDefinitionContent.setRouteDescription(rs.getString(idx++));
				} else {
					// Skips ROUTENUMBER and DESCRIPTION so the date reads land on columns 11 and
					// 12.
					idx += 2;
				}

				sortBatchDefinitionContent.setRouteStopDateActive(rs.getDate(idx++));
				sortBatchDefinitionContent.setRouteStopDateInactive(rs.getDate(idx++));
				
				if (hasKLHCUSTOM) {
					sortBatchDefinitionContent.setSortBatchDefinitionDetailID(rs.getLong(idx++));
					sortBatchDefinitionContent.setSequenceNumber(rs.getShort(idx));
				}
				al.add(sortBatchDefinitionContent);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The result stays null if getting the connection or running the query fails.
		ArrayList al = null;		

		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			// The first branch counts contents with expectation level 2 per stop and customer. The
			// second adds the remaining stops with a count of 0, but only when that stop and
			// customer has no level-2 row in the batch, so no stop appears in both branches. Rows
			// are ordered by route id, route number and stop number.
			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, " +
					"C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
							+ "\tFROM SORTBATCHCONTENTS SC, CUSTOMER C , ROUTE R, ROUTESTOP RS " 
							+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.ROUTE_ID = R.ROUTE_ID AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  AND SC.SORTBATCH_ID  = ?  " 
							+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  "
							+ "UNION   "
							+ "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
							+ "from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
							+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.ROUTE_ID = R.ROUTE_ID  AND SC.SORTBATCH_ID  = ?  AND " 
							+ "(NOT EXISTS( SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID FROM SORTBATCHCONTENTS S1 WHERE    " +
							" S1.EXPECTATIONLEVEL = 2 AND SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND    " +
							" SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID ) )   " 
							+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  ORDER BY 3, 4, 5 ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);
			
			rs = stmt.executeQuery();
			// getFetchSize is only a starting capacity for the list; it does not limit the number
			// of rows.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				RouteStop routestop = new RouteStop(rs.getLong(1));
				Route route = null;
				if (rs.getLong(3) != 0) {
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));

				}
				routestop.setRoute(route);
				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;
				// The customer is built only when the route id (column 3) is non-zero; a zero id
				// in column 2 does not skip it.
				if (rs.getLong(3) != 0) {
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));

					Address visitadr = new Address(rs.getLong(8));
					genericLoadInfo(visitadr);
					cust.setVisitAddress(visitadr);
				}
				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				if (rs.getLong(10) != 0) {
					delpnt = new DeliveryPoint(rs.getLong(10));
					genericLoadInfo(delpnt);
				}
				routestop.setDeliveryPoint(delpnt);
				
				// Column 11 holds the level-2 count, or 0 from the second union branch.
				routestop.setSortBatchInscanned(rs.getLong(11));
				
				al.add(routestop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	protected void actionsBeforeStore(RouteStop po) throws ServerArchipelException {
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = (RouteStop)po;
		Route route = newRouteStop.getRoute();
		oldRouteStop.setRoute(route);
		// The old values are read from the database into a separate object that shares the new
		// route, so the old and new periods can be compared.
		loadInfo(oldRouteStop);
		genericLoadInfo(route);

		boolean useSystemSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
		if (useSystemSorting) {
			deliveryService.checkCanChangeRouteStopSortBatch(oldRouteStop, getResourceBundle().getString("msgChangeSDNotPossibble"));
			// Sort batch contents are moved before the date adjustments below.
			deliveryService.moveSortBatchContents(oldRouteStop, newRouteStop, false);
		}

		try {
			//do not establish linkage
			// linkage is established from the dalStop itself
			loadInfo(oldRouteStop);
			genericLoadInfo(route);
			// Add stops for a period that the new dates extend
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0) {
				addRouteStops(newRouteStop, newRouteStop.getActiveDate(), oldRouteStop.getActiveDate());
			}
			// When the inactive date moves later, stops are added for the gap from the old end up
			// to the new end.
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) > 0) {
				addRouteStops(newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop.getInactiveDate());
			}

			// Only cancel when record changed
			List stops = null;
			Stop stop = null;
			// A later active date cancels stops from the old start; only the active date is set,
			// so the inactive date stays open.
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					rs.setInactiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				// If getStopsToBeCancelled throws, the error is only logged and no stops are
				// cancelled for that side.
				if (stops != null) {
					Iterator it = stops.iterator();
					while (it.hasNext()) {
						stop = (Stop) it.next();
						Main.getBean(StopProcessor.class).cancelStop(stop.getID(), true);
					}
				}

			}
			// An earlier inactive date cancels stops beyond the new end; only the inactive date is
			// set.
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					rs.setActiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				if (stops != null) {
					Iterator it = stops.iterator();
					while (it.hasNext()) {
						stop = (Stop) it.next();
						Main.getBean(StopProcessor.class).cancelStop(stop.getID(), true);
					}
				}

			}
			if (newRouteStop.getCustomer().isAllowAutomaticSales())
				endStandardDeliveries(newRouteStop);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

	}
	
	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) from routestop rs, route r " +
					"where rs.route_id = r.route_id " +
					"      and rs.customer_id = ? " +
					"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) " +
					"     and r.drivingday_id = ? " +
					"      and r.plant_id = ? " +
					"      and trunc(rs.dateactive) <= ?\n" +
					"       and trunc(rs.dateinactive) > ? GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, deliveryPointID);
			stmt.setLong(3, dayID);
			stmt.setLong(4, plantID);
			stmt.setDate(5, drivingDate);
			stmt.setDate(6, drivingDate);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
				
			RouteStop rst = new RouteStop();
			Route route = new Route();
			
			while (rs.next()) {
				// Both the route stop and the route take the route id from column 1; no route stop
				// id is selected.
				rst = new RouteStop(rs.getLong(1));
				
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				
				// Column 4 is the lowest stop number of this customer on the route.
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				
				al.add(rst);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	public ArrayList getFutureStops(RouteStop routeStop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = 
				"select rs.routestop_id from routestop rs, route r\n" +
				"where rs.customer_id = ?\n" +
				"and rs.deliverypoint_id = ?\n" +
				"and rs.route_id = r.route_id\n" +
				"and r.drivingday_id = ?\n" +
				"and rs.dateinactive > ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStop.getCustomer().getID());
			stmt.setLong(2, routeStop.getDeliveryPoint().getID());
			stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
			// Only route stops that end after this one ends are returned; the delivery point must
			// match exactly, so a null delivery point id matches nothing.
			stmt.setDate(4, routeStop.getInactiveDate());
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			
			while (rs.next()) {
				al.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
		
	}

	public DeliveryPoint getBussHrsPerStop (Stop stop) throws ServerArchipelException {
		return getBussHrsPerStop(stop, -1L);
	}

	public DeliveryPoint getBussHrsPerStop (Stop stop, long customerId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		DeliveryPoint dp = null;

		try {
			con = Transaction.getConnection();
			
			// The check reads the delivery point through the route stop, but the query uses the
			// stop's own delivery point.
			if (stop != null && stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp where dp.deliverypoint_id = ? ");
				stmt.setLong(1, stop.getDeliveryPoint().getID());

				rs = stmt.executeQuery();
				if (rs.next())
					dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
				
			} else {
				// With no delivery point, the first delivery point of the customer by code is
				// used. The -1 customer id from the one-argument overload applies only when stop
				// is null.
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp where dp.customer_id = ? order by dp.code ");
				if (stop != null)
					stmt.setLong(1, stop.getCustomer().getID());
				else
					stmt.setLong(1, customerId);

				rs = stmt.executeQuery();
				if (rs.next())
					dp = new DeliveryPoint(rs.getLong(1));
			}
			
			if (dp == null)
				return null;
			
			// The break times are read from the row that made dp non-null, so this must happen
			// before the result set is closed.
			dp.setBreakStartTime(rs.getTime(2));
			dp.setBreakEndTime(rs.getTime(3));
			
			DbUtils.close(rs, stmt);
			
			stmt = con.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n" +
	                                    "             from deliverypoint dp, deliverypointopeninghour dph, day d \n" +
	                                     "             where dp.deliverypoint_id = ? and \n" +  
	                                     "             dp.deliverypoint_id = dph.deliverypoint_id \n" +
	                                     "             and dph.day_id = d.day_id \n");
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				DeliveryPointOpeningHour dph = new DeliveryPointOpeningHour(dp.getID());
				dph.setDay(new Day(rs.getLong(1)));
				dph.getDay().setDayNumber(rs.getByte(2));
				dph.setStartTime(rs.getTime(3));
				dph.setEndTime(rs.getTime(4));
				al.add(dph);
			}
			dp.setOpeningHours(al);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dp;
	}
}
