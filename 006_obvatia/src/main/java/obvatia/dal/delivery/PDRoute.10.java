package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/*
 * Database lookups for routes: route lists for selection, route info for stock
 * counts, route codes, and route queries by plant and driving day.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {
	
	/**
	 * Used to map a stock count's distribution point to its delivery point.
	 */
	private PDDistributionPoint pdDistributionPoint;
	/**
	 * Reads plant system settings, such as PACKINGNOTEOVERVIEWDATE.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * 
	 * @param routeNumber
	 * @param sortSequence
	 * @return list of DTONumber with 1st parameter customer ID and 2nd parameter driving day ID
	 * @throws ServerArchipelException
	 */
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSequence) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();		
		try {	
			String sqlStatement =
				"select RS.CUSTOMER_ID, R.DRIVINGDAY_ID " +
				"  from ROUTE R " +
				"  join ROUTESTOP RS " +
				"    on RS.ROUTE_ID = R.ROUTE_ID " +
				" where R.ROUTENUMBER = ? " +
				"   and R.PLANT_ID = ? " +
				"   and RS.SORTSEQUENCE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeNumber);
			// The plant comes from the session's current plant, not from a parameter, so results
			// depend on the calling session.
			stmt.setLong(2, getSession().getCurrentPlantID());
			stmt.setString(3, sortSequence);
			rs = stmt.executeQuery();
			// One row per matching stop. Several customers can share a sort sequence, so the list
			// may hold more than one entry or none.
			while(rs.next()){
				 result.add(new DTONumber(rs.getInt(1),rs.getInt(2))); 			 	
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result; 		
	}	
	
	/**
	* Get list of Routes with at least 1 packing note for selection.
	* @param date production date or delivery date of the packing notes, depending on system setting PACKINGNOTEOVERVIEWDATE
	* @param pendingNotes only take packing notes with status new or in progress
	* @return List of DTOTSRouteInfo
	 */
	public List<DTOTSRouteInfo> getRoutesForSelection(Date date, boolean pendingNotes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		List<DTOTSRouteInfo> routeList = new ArrayList<>();
		
		try {
			// Distinct removes the duplicate rows produced when one route control has several
			// packing notes. It ends up with one row per route and route control.
			String sqlStatement = "select distinct R.ROUTE_ID," +
					"                 R.ROUTENUMBER," +
					"                 R.DESCRIPTION, "+		
					getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) +
					",                 (select DEP.DESCRIPTION " +
					" from DEPOT DEP " +
					" where DEP.DEPOT_ID = R.DEPOT_ID " +
					" ) DEPOT," +
					"                 RC.PACKINGDEADLINE,"+	
					"                 RC.ROUTECONTROL_ID " +
					"  from PACKINGNOTE PN " +
					"  join ROUTECONTROL RC " +
					"    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
					"  join ROUTE R " +
					"    on RC.ROUTE_ID = R.ROUTE_ID " +
					" where PN.PROCESSBUSINESSUNIT_ID = ? " +
					(getSSPackingNoteOverviewDate() == 0 ? "   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")+
					(pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?, ?) ") +
					" order by RC.PACKINGDEADLINE, R.ROUTENUMBER";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			// The last status bind uses index without incrementing, because it is the final
			// placeholder.
			if(!pendingNotes){
				stmt.setLong(index++, statusPrinted);
				stmt.setLong(index, statusPacked);
			}
			rs = stmt.executeQuery();
			while(rs.next())
			{
				index = 1;
				DTOTSRouteInfo route = new DTOTSRouteInfo(rs.getInt(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDrivingDay(rs.getString(index++));
				route.setDepot(rs.getString(index++));
				route.setDeadline(rs.getTime(index++));
				route.setRouteControlId(rs.getLong(index++));
				
				routeList.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeList;
	}
	
	/**
	 * SystemSetting PACKINGNOTEOVERVIEWDATE
	 * 0 --> productionDate
	 * otherwise --> deliveryDate
	 * @return the setting value, 0 when it cannot be read
	 */
	private int getSSPackingNoteOverviewDate(){
		try{
			return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOVERVIEWDATE");
		}
		catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PACKINGNOTEOVERVIEWDATE");
		}
		
		// Falling back to 0 means production date filtering is used when the setting cannot be
		// read.
		return 0;
	}

	
	/**
	 * Get list of Routes for Report MatBulkPutUpList.
	 * @param plantId
	 * @param drivingDate
	 * @return ArrayList with Routes
	 * @throws ServerArchipelException
	 */
	public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId,Date drivingDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null if the statement fails before the query runs, so callers can receive null
		// instead of an empty list.
		ArrayList<Route> objectList = null;
		int idx = 1;
		try{
			String sqlStmt = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION " +
					" from ROUTE R, ROUTECONTROL RC" +
					" where R.PLANT_ID = ?" +
					"   and RC.ROUTE_ID = R.ROUTE_ID" +
					"   and RC.DRIVINGDATE = ?"+
					" order by R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(idx++,plantId);
			// drivingDate is bound as a full date, with no TRUNC, unlike the packing note query.
			stmt.setDate(idx,drivingDate);
			rs =  stmt.executeQuery();
			objectList = new ArrayList<Route>();
			while(rs.next()){
				 idx = 1;
				 Route route = new Route(rs.getLong(idx++));
				 route.setRouteNumber(rs.getInt(idx++));
				 route.setDescription(rs.getString(idx));
				 
				 objectList.add(route);			
			}
		} catch (Exception sqle){
			ExceptionHandlerServer.handle(sqle);	
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return objectList;
	}
	
	/**
	 * Load the route that is currently in use for the StockCountOrder
	 * @param sco
	 * @param deliveryDay driving day of the route
	 * @param referenceDate date against which the delivery scheme must be active
	 * @return route info, or null when no active scheme is found
	 * @throws ServerArchipelException
	 */
	public DTORouteInfo getScheduledRouteInfoForStockCount(StockCountOrder sco, int deliveryDay, Date referenceDate) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		try{

			/*
			 * Take the first delivery scheme that is active on the reference date, ordered by priority (lowest priority value first).
			 * In 1st instance search on delivery point schemes for the customer/deliveryPoint and in 2nd instance on the customer/no deliveryPoint schemes  
			 */
			
			Connection con = Transaction.getConnection();
			// PRIORITY 1 rows match the stop's delivery point and PRIORITY 2 rows have no delivery
			// point. Sorting on PRIORITY first makes a delivery-point scheme win over a
			// customer-wide one. Within a priority, lower FREQUENCY and then lower ROUTENUMBER
			// come first.
			String sqlStatement = 
					"select FREQUENCY, OFFSETWEEK, ROUTENUMBER, ROUTEDESC\r\n" +
					"  from ((select 1             PRIORITY,\r\n" +
					"                DS.FREQUENCY  FREQUENCY,\r\n" +
					"                DS.OFFSETWEEK OFFSETWEEK,\r\n" +
					"                R.ROUTENUMBER ROUTENUMBER,\r\n" +
					"                R.DESCRIPTION ROUTEDESC\r\n" +
					"           from ROUTESTOP RS\r\n" +
					"           join ROUTE R\r\n" +
					"             on R.ROUTE_ID = RS.ROUTE_ID\r\n" +
					"           join DELIVERYSCHEMESPERSTOP DSPS\r\n" +
					"             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" +
					"                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n" +
					"                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n" +
					"           join DELIVERYSCHEME DS\r\n" +
					"             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n" +
					"          where RS.CUSTOMER_ID = ?\r\n" +
					"            and R.DRIVINGDAY_ID = ?\r\n" +
					"            and RS.DATEACTIVE <= ?\r\n" +
					"            and RS.DELIVERYPOINT_ID = ?)\r\n" +
					"        union all\r\n" +
					"        (select 2             PRIORITY,\r\n" +
					"                DS.FREQUENCY  FREQUENCY,\r\n" +
					"                DS.OFFSETWEEK OFFSETWEEK,\r\n" +
					"                R.ROUTENUMBER ROUTENUMBER,\r\n" +
					"                R.DESCRIPTION ROUTEDESC\r\n" +
					"           from ROUTESTOP RS\r\n" +
					"           join ROUTE R\r\n" +
					"             on R.ROUTE_ID = RS.ROUTE_ID\r\n" +
					"           join DELIVERYSCHEMESPERSTOP DSPS\r\n" +
					"             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" +
					"                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n" +
					"                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n" +
					"           join DELIVERYSCHEME DS\r\n" +
					"             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n" +
					"          where RS.CUSTOMER_ID = ?\r\n" +
					"            and R.DRIVINGDAY_ID = ?\r\n" +
					"            and RS.DATEACTIVE <= ?\r\n" +
					"            and RS.DELIVERYPOINT_ID is null))\r\n" +
					" order by PRIORITY, FREQUENCY, ROUTENUMBER asc";
			stmt = con.prepareStatement(sqlStatement);
			int		idx 			= 1;
			// The stock count holds a distribution point ID, but ROUTESTOP is keyed on delivery
			// point, so it is translated before binding.
			long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(sco.getDpointID());
			// The same customer, day and date are bound twice, once for each half of the union;
			// only the first half takes the delivery point.
			stmt.setLong(idx++, sco.getCustomerID());
			stmt.setInt(idx++, deliveryDay);
			// Stop activity is checked against the order's delivery date, while scheme activity
			// below uses referenceDate, so the two dates may differ.
			stmt.setDate(idx++, sco.getDeliveryDate());
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, sco.getCustomerID());
			stmt.setInt(idx++, deliveryDay);
			stmt.setDate(idx, sco.getDeliveryDate());
			rs = stmt.executeQuery();
			while (rs.next())
			{	
				idx 			   = 1;
				/* get the delivery scheme used at that moment */
				DeliveryScheme ds = new DeliveryScheme();
				ds.setFrequency(rs.getInt(idx++));
				ds.setOffsetWeek(rs.getInt(idx++));
				//check if this scheme is active on the reference date
				if (Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, referenceDate)) {
					/* Get the route info */
					DTORouteInfo routeInfo = new DTORouteInfo();
					routeInfo.setRouteNumber(rs.getLong(idx++));
					routeInfo.setRouteDescription(rs.getString(idx));
					return routeInfo;
				}
			}
			// Reached when no row has a scheme active on referenceDate, including when there are
			// no rows at all.
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null after handling, so callers see the same result as "no active scheme".
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public String getRouteCode(long routeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		
		try {			
			String sqlStmt = "select R.ROUTECODE " +
					"  from ROUTE R " +
					" where R.ROUTE_ID = ? ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			// Only the first row is used. Result stays null when the route ID is unknown or an
			// error is handled.
			if(rs.next()){
				result = rs.getString(1);					
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public long getOriginalRouteIDOfMovedInStop(long movedInStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
					"select R.ROUTE_ID\r\n" +
					"  from STOP S, ROUTECONTROL RC, ROUTE R\r\n" +
					" where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"   and RC.ROUTE_ID = R.ROUTE_ID\r\n" +
					"   and S.MOVEDTOSTOP_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, movedInStopID);
			rs = stmt.executeQuery();

			// If several stops point to this moved-in stop, only the first row's route is
			// returned. -1 means none was found.
			if(rs.next()){
				return rs.getLong(1);
			}
			else{
				return -1;
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was handled. The value -1 is the same as "not found".
		return -1;
	}
	
	public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException{
		long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		// -1 is the sentinel that drops the driving day condition, so any spare route of the plant
		// counts.
		return hasHouseRoute(plantID, -1); //-1 ==> all days
	}
	
	public boolean hasHouseRouteOnDrivingDay(int drivingDayId) throws ServerArchipelException{
		long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		return hasHouseRoute(plantID, drivingDayId);
	}
	
	/**
	 * Checks for ROUTE rows flagged SPAREROUTE = 'Y'. A real driving day of -1 could not be
	 * queried, because it is treated as "all days".
	 */
	private static boolean hasHouseRoute(long plantID, int drivingDayId) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			StringBuilder sqlStatement = new StringBuilder( "select 1 " +
													 "from ROUTE R " +
													 "where R.SPAREROUTE = 'Y' and R.PLANT_ID = ?");
			// The second placeholder exists only when a day is given, so the bind below uses the
			// same condition.
			if (drivingDayId != -1) sqlStatement.append(" and R.DRIVINGDAY_ID = ?");
			stmt = con.prepareStatement(sqlStatement.toString());
			stmt.setLong(1, plantID);
			if (drivingDayId != -1) stmt.setInt(2, drivingDayId);
			rs = stmt.executeQuery();

			return rs.next();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached only after an exception was handled, which reports false.
		return false;
	}
	
	/**
	 * Return all routes where linking a stop can be allowed 
	 * @param plantID
	 * @param drivingDayID the id of current driving day
	 * @param currentRouteID current route id.
	 * @return List of routes
	 * @throws ServerArchipelException 
	 */
	public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException {
		List<Route> routes = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			String sqlStatement = "select R.ROUTE_ID,\r\n" +
					"       R.ROUTENUMBER,\r\n" +
					"       R.DESCRIPTION,\r\n" +
					"       R.PLANT_ID,\r\n" +
					"       DS.DELIVERYSCHEME_ID,\r\n" +
					"       DS.CODE,\r\n" +
					"       DD.DESCRIPTION,\r\n" +
					"       DS.FREQUENCY,\r\n" +
					"       DS.OFFSETWEEK,\r\n" +
					"       R.DISTRICT_ID,\r\n" +
					"       D.CODE,\r\n" +
					"       D.DESCRIPTION,\r\n" +
					"       R.DEPOT_ID,\r\n" +
					"       DP.CODE,\r\n" +
					"       DP.DESCRIPTION,\r\n" +
					"       R.DRIVER_ID,\r\n" +
					"       DRV.EMPLOYEENUMBER,\r\n" +
					"       DRV.NAME,\r\n" +
					"       R.ROUTEMANAGER_ID,\r\n" +
					"       RM.EMPLOYEENUMBER,\r\n" +
					"       RM.NAME,\r\n" +
					"       R.TRUCK_ID,\r\n" +
					"       T.CODE,\r\n" +
					"       T.DESCRIPTION\r\n" +
					"  from ROUTE R\r\n" +
					"  join DELIVERYSCHEME DS\r\n" +
					"    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n" +
					"  join DISTRICT D\r\n" +
					"    on D.DISTRICT_ID = R.DISTRICT_ID\r\n" +
					"  left outer join DELIVERYSCHEME_DESC DD\r\n" +
					"    on DD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
					"   and DD.LANGUAGE_ID = ?\r\n" +
					"  left outer join DEPOT DP\r\n" +
					"    on DP.DEPOT_ID = R.DEPOT_ID\r\n" +
					"  left outer join EMPLOYEE DRV\r\n" +
					"    on DRV.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
					"  left outer join EMPLOYEE RM\r\n" +
					"    on RM.EMPLOYEE_ID = R.ROUTEMANAGER_ID\r\n" +
					"  left outer join TRUCK T\r\n" +
					"    on T.TRUCK_ID = R.TRUCK_ID\r\n" +
					" where R.DRIVINGDAY_ID = ?\r\n" +
					"   and R.PLANT_ID = ?\r\n" +
					"   and R.ROUTE_ID <> ?\r\n" +
					"   and not exists (select 1\r\n" +
					"          from ROUTEEXTRAINFO REI\r\n" +
					"         where REI.ROUTE_ID = R.ROUTE_ID\r\n" +
					"           and REI.MAINROUTE_ID is not null)";

			// Bind order must follow the placeholders: language in the DELIVERYSCHEME_DESC join
			// comes first, then driving day, plant and the excluded current route.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, drivingDayID);
			stmt.setLong(index++, plantID);
			stmt.setLong(index, currentRouteID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));

				route.setPlant(new Plant(rs.getLong(index++)));

				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
				route.getDeliveryScheme().setCode(rs.getString(index++));
				route.getDeliveryScheme().setDescription(rs.getString(index++));
				route.getDeliveryScheme().setFrequency(rs.getInt(index++));
				route.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));

				route.setDistrictPlant(new DistrictPlant(rs.getLong(index++)));
				// The district gets its own Plant instance with the route's plant ID rather than
				// sharing the route's Plant object.
				route.getDistrictPlant().setPlant(new Plant(route.getPlant().getID()));
				route.getDistrictPlant().setCode(rs.getString(index++));
				route.getDistrictPlant().setDescription(rs.getString(index++));

				// Depot, driver, route manager and truck are outer joins. Each is read as an ID
				// followed by two columns, and the object is set only when the ID is not SQL NULL.
				// getLong returns 0 for NULL, so wasNull is the only reliable test.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(index++));
					route.getDepot().setDescription(rs.getString(index++));
				} else {
					// Depot is null, so skip its code and description columns to keep the index in
					// step with the select list; the driver ID is then read from column 16.
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setDriver(new Employee(id));
					route.getDriver().setEmployeeNumber(rs.getLong(index++));
					route.getDriver().setName(rs.getString(index++));
				} else {
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setRouteManager(new Employee(id));
					route.getRouteManager().setEmployeeNumber(rs.getLong(index++));
					route.getRouteManager().setName(rs.getString(index++));
				} else {
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setTruck(new Truck(id));
					route.getTruck().setCode(rs.getString(index++));
					// Truck is the last group, so no index skip is needed when it is null.
					route.getTruck().setDescription(rs.getString(index));
				}

				routes.add(route);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routes;
	}
}
