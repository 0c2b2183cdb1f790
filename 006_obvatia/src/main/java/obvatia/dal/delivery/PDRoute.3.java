package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for routes: loading route details, inserting a route
 * and querying routes for a given day.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route>{

	private PDRouteExtraInfo pdRouteExtraInfo;
	
	private PDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public void loadDetails(Route obj)  
		throws ServerArchipelException{
		Route r = obj;
		if (r.getPlant() != null) 
			this.genericLoadInfo(r.getPlant());
		if(r.getDriver() != null)
			this.genericLoadInfo(r.getDriver());
		if (r.getDrivingDay() != null)
			this.genericLoadInfo(r.getDrivingDay());
		if (r.getPackingDay() != null)
			this.genericLoadInfo(r.getPackingDay());
		if (r.getTruck() != null)
			this.genericLoadInfo(r.getTruck());
		if (r.getDepot() != null)
			this.genericLoadInfo(r.getDepot());
		if (r.getSortBatchDefinition() != null)
			this.genericLoadInfo(r.getSortBatchDefinition());
		if (r.getDeliveryScheme() != null)
			this.genericLoadInfo(r.getDeliveryScheme());
		if (r.getDistrictPlant() != null)
			this.genericLoadInfo(r.getDistrictPlant());
		if (r.getRouteManager() != null)
			this.genericLoadInfo(r.getRouteManager());
		// Extra info is loaded when combined route logistics is licensed. With only the route
		// assistant module, it is loaded only when settlement is active for the session.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) || (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) && systemSettingsAndModulesMgr.isSettlementActive(this.getSession()))){
			r.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(r.getID()));
		}

		// Link information is populated only with combined route logistics, after the extra info
		// has been set above.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)){	
			pdRouteExtraInfo.populateInfoAboutLinkToRoute(r);
		}

		this.dialogFlexFieldPDHelper.loadFlexFields(r, "Route");
	}

	@Override
	public long create(PreparedStatement stmt, Route obj, long sysUserID) 
		throws Exception{
		Route r = obj;
		long id = 0;
		int idx = 1;
		
		// The ID is taken from the ROUTE sequence before binding, so it is placeholder 1 and is
		// also written back to the route. A failed execute still leaves the ID set on obj.
		id = this.getTableNextID(Transaction.getConnection(), "ROUTE");
		stmt.setLong(idx++, id);
		obj.setID(id);

		// plant
		stmt.setLong(idx++, r.getPlant().getID());
		
		//driving day
		stmt.setLong(idx++, r.getDrivingDay().getID());
		
		//route number
		stmt.setInt(idx++, r.getRouteNumber());
		
		//route code
		stmt.setString(idx++, r.getRouteCode());
		
		//description
		stmt.setString(idx++, r.getDescription());
		
		//depot
		if	(r.getDepot() == null)
			stmt.setNull(idx++, Types.NUMERIC);
			else
			stmt.setLong(idx++, r.getDepot().getID());
		
		//code on label
		stmt.setString(idx++, r.getCodeOnLabel());
		
		//driver
		if	(r.getDriver() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getDriver().getID());
		
		//truck
		if	(r.getTruck() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getTruck().getID());
		
		//start time
		stmt.setTime(idx++, r.getStartTime());
		
		//end time
		stmt.setTime(idx++, r.getEndTime());
		
		//packing day
		if (r.getPackingDay() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getPackingDay().getID());
		
		//packing dead line.
		stmt.setTime(idx++, r.getPackingDeadLine());
		
		//Loading dock
		stmt.setString(idx++, r.getLoadingDock());
		
		//User ID
		stmt.setLong(idx++, sysUserID);
		
		//Created datetime
		stmt.setTimestamp(idx++,
			Timestamp.valueOf(LocalDateTime.now()));
		
		//Put-up report per customer
		stmt.setInt(idx++, r.getPutUpReportPerCustomer());
		
		//Put-up report per route
		stmt.setString(idx++, r.isPutUpReportPerRoute() ? "Y" : "N");
		
		//Put-up report per Depot
		stmt.setString(idx++, r.isPutUpReportPerDepot() ? "Y" : "N");
		
		stmt.setInt(idx++, r.getPutUpReportPerRouteStop());

		// SoilTicket	
		stmt.setString(idx++, r.isPrintSoilTicket() ? "Y" : "N");
		
		stmt.setInt(idx++, r.getPrintOrderForm());
		stmt.setInt(idx++, r.getBundleTagsFlatw());
		stmt.setInt(idx++, r.getBundleTagsGarm());
		stmt.setString(idx++, r.isActive() ? "Y" : "N");
		
		if	(r.getSortBatchDefinition() != null)
			stmt.setLong(idx++, r.getSortBatchDefinition().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		
		stmt.setString(idx++, r.isCommisionPayableDriver() ? "Y" : "N");
		
		stmt.setString(idx++, r.isSpareRoute() ? "Y" : "N");
		
		stmt.setString(idx++, r.isAutoSettle() ? "Y" : "N");
		
		stmt.setString(idx++, r.isSplitPerPackingDept() ? "Y" : "N");
		
		//Delivery Scheme
		stmt.setLong(idx++, r.getDeliveryScheme().getID());
		
		stmt.setString(idx++, r.isPrintPickListRSC() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintMoutingOrders() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintDismountingOrders() ? "Y" : "N");
		
		stmt.setString(idx++, r.isPrintSalesNotes() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintTransportLabels() ? "Y" : "N");
		
		stmt.setLong(idx++, r.getDistrictPlant().getID());
		
		//Route Manager
		if (r.getRouteManager()!= null)
			stmt.setLong(idx++, r.getRouteManager().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		
		stmt.setString(idx++, r.getColor());
		stmt.setInt(idx++, r.getTextColor());
		stmt.setInt(idx++, r.getRouteHandling());
		stmt.setInt(idx++,r.getDaysBeforeToGenerateGarmDelN());
		stmt.setInt(idx++,r.getQtyDeductFromTruckCapa());
		// This is the last placeholder, so idx is not incremented. Its value must equal the number
		// of columns in the insert statement prepared by the caller.
		stmt.setString(idx, r.isTwoWeeklySoilTurnaround() ? "Y" : "N");
		
		stmt.execute();
		return id;
	}

	public ArrayList getAllRoutesForDay(long dayID, String activeRoute) 
		throws ServerArchipelException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "SELECT DISTINCT " +
			"ROUTE.ROUTE_ID, " +//1
			"ROUTE.ROUTENUMBER, " +//2
			"ROUTE.DESCRIPTION "+//3
			"FROM ROUTE ";
			

				// -1 means no day filter. The WHERE or AND prefix for the active flag depends on
				// whether the day clause was added.
				if (dayID != -1)
				sqlStatement += "WHERE ROUTE.DRIVINGDAY_ID = ? ";

				if (activeRoute != null && !"".equals(activeRoute)) {

					if (dayID != -1)
						sqlStatement += " AND ROUTE.ACTIVE = ?";
					else
						sqlStatement += " WHERE ROUTE.ACTIVE = ?";
				}
				
			
						
			int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			// driving day
			if (dayID != -1) {
				stmt.setLong(cnt++,dayID);
				}

			if (activeRoute != null && !"".equals(activeRoute)) {
				stmt.setString(cnt++, activeRoute);

			}
			
			rs = stmt.executeQuery();
			// Every returned route shares one Day instance built from dayID, even when dayID is
			// -1.
			Day day = new Day(dayID);
			// getFetchSize is only a sizing hint for the list, not the row count.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(day);
				
				al.add(route);				
			}
			
		}catch(Exception e){
			// On an exception the handler is called and al may still be null, so callers can
			// receive null instead of an empty list.
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}

	public long getRouteIDForSimulateInscan(long dayID, long customerID, long plantID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// ROWNUM = 1 limits the result to one route when the customer has stops on several
			// routes for the day; which one is returned is not defined.
			String sqlStatement = "select distinct R.ROUTE_ID\n"+
								          "  from ROUTE R, ROUTESTOP S, DAY D\n"+
								         " where R.ROUTE_ID = S.ROUTE_ID\n"+
								           "   and R.PLANT_ID = ?\n"+
								           "   and S.CUSTOMER_ID = ?\n"+
								           "   and R.DRIVINGDAY_ID = D.DAY_ID\r\n" + 
								           "   and D.DAY_ID = ?\n"+
								           "   and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, customerID);			
			stmt.setLong(idx, dayID);
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				// -1 signals that no route was found, and it is also returned after a handled
				// exception.
				return -1;
			}
			else
			{
				return rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Packing-day variant: no driven-date, district or manager filters; -1 manager numbers disable
	 * the employee filter.
	 */
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay)
	throws ServerArchipelException{
		return this.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, null, null, null, -1, -1,isPackingDay);
	}

	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute)
	throws ServerArchipelException
	{
		// A null date disables the "Driven" filter.
		return this.getAllRoutesForDay(dayID, plantID, activeRoute, null);
	}

	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate)
	throws ServerArchipelException
	{
		return this.getAllRoutesForDayDistrictRouteManager (dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, null, null, -1, -1);
	}
	
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute,
			Date onlyDrivenRoutesAtDate, String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo)
	throws ServerArchipelException
	{
		return this.getAllRoutesForDayDistrictRouteManager (dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, 
														minDistrictCode, maxDistrictCode, minRouteMgrNo, maxRouteMgrNo, false);
	}
	
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, 
			Date onlyDrivenRoutesAtDate, String minDistrictCode, String maxDistrictCode, 
			long minRouteMgrNo, long maxRouteMgrNo, boolean isPackingDay)
	throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ArrayList al = null;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String active = activeRoute;
			int year=0;
			int week=0;

			if	(onlyDrivenRoutesAtDate != null)
			{
				year	= ABSDateUtils.getYearNumberOfWeek(onlyDrivenRoutesAtDate);
				week 	= ABSDateUtils.getWeekNumber(onlyDrivenRoutesAtDate);
				
				/* 
				 * The filter "Driven" takes routes where the frequency and
				 * offset week is a driving week; only active routes are
				 * considered, so the value is forced to 'Y'.
				 */
				active = "Y";
				String sql2 = " select distinct ds.frequency, ds.offsetweek \n" +
							  " from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
							  " where dss.routestop_id = rs.routestop_id \n" +
							  "       and rs.route_id = ? \n" +
							  "       and dss.day_id = ? \n" +
							  "       and dss.deliveryscheme_id = ds.deliveryscheme_id \n" +
							  " order by ds.frequency ";
				
				stmt2 = con.prepareStatement(sql2);
			}

			// The district filter needs both bounds. The manager filter needs both numbers to be
			// zero or more, so -1 turns it off.
			boolean districtSelection = ( minDistrictCode != null && maxDistrictCode != null );
			boolean employeeSelection = ( minRouteMgrNo >= 0 && maxRouteMgrNo >= 0 );

			String sqlStatement = "SELECT ROUTE.ROUTE_ID, "+ //1
			"ROUTE.ROUTENUMBER, " +	//2
			"ROUTE.DESCRIPTION, " +	//3
			"ROUTE.DEPOT_ID, " + //4
			"DEPOT.CODE," +//5
			"DEPOT.DESCRIPTION," +//6
			"ROUTE.DELIVERYSCHEME_ID, " +//7
			"ROUTE.ROUTECODE "+//8
			"FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
			(districtSelection ? ", DISTRICT D " : "") +
			(employeeSelection ? ", EMPLOYEE EMP " : "") +
			"WHERE ";

			// The PACKINGDAY_ID branch is reached only when dayID is not -1 and isPackingDay is
			// true; the else binds to the inner if. A dayID of -1 skips the day filter entirely.
			if	(dayID != -1)
				if (! isPackingDay)
				sqlStatement += "\tROUTE.DRIVINGDAY_ID = ? AND ";
			else
					sqlStatement += "  ROUTE.PACKINGDAY_ID = ? AND ";				

			sqlStatement += " ROUTE.PLANT_ID = ?";

			if (active != null && !"".equals(active))
				sqlStatement += " AND ACTIVE = ?";

			// The EXISTS clause drops routes that have no stop delivery schemes for their driving
			// day before the per-week check in Java is applied.
			if	(onlyDrivenRoutesAtDate != null)
				sqlStatement += "  and exists \n "+
								"          (select 1 \n "+
								"          from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n "+
								"          where dss.routestop_id = rs.routestop_id \n "+
								"                and rs.route_id = route.route_id \n "+
								"                and dss.day_id = route.drivingday_id \n "+
								"                and dss.deliveryscheme_id = ds.deliveryscheme_id) \n ";

			if	( districtSelection )
				sqlStatement += " AND (D.DISTRICT_ID = ROUTE.DISTRICT_ID) AND (D.CODE >= ?) AND (D.CODE <= ?) ";
			if	( employeeSelection )
				sqlStatement += " AND (ROUTE.ROUTEMANAGER_ID = EMP.EMPLOYEE_ID) AND (EMP.EMPLOYEENUMBER >= ?) AND (EMP.EMPLOYEENUMBER <= ?) ";

			int idx = 1;
			// Placeholders are bound in the same order they were appended to the SQL: day, plant,
			// active flag, district range, then manager-number range. Changing the order of the
			// appends means changing these binds as well.
			stmt = con.prepareStatement(sqlStatement);
			// driving day
			if (dayID != -1)
				stmt.setLong(idx++, dayID);

			stmt.setLong(idx++, plantID);
			
			if (active != null && !"".equals(active))
				stmt.setString(idx++, active);
			
			if	( districtSelection )
			{
				stmt.setString(idx++, minDistrictCode);
				stmt.setString(idx++, maxDistrictCode);
			}
			if	( employeeSelection )
			{
				stmt.setLong(idx++, minRouteMgrNo);
				stmt.setLong(idx++, maxRouteMgrNo);
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				boolean addRoute = true;
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
				
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id4));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				} 
				
				// route code
				route.setRouteCode(rs.getString(8));							
				
				// For the "Driven" filter a route is kept only if one of its stop delivery schemes
				// for this day has the ISO-style year and week of onlyDrivenRoutesAtDate as a
				// delivery week. The loop stops at the first match.
				if	(onlyDrivenRoutesAtDate != null)
				{
					addRoute = false;

					stmt2.setLong(1, route.getID());
					// The scheme query is bound with the dayID argument, while the EXISTS clause
					// in the main query compares against ROUTE.DRIVINGDAY_ID. With dayID of -1
					// this parameter no longer matches the day used by the main query.
					stmt2.setLong(2, dayID);
					rs2 = stmt2.executeQuery();

					while	(!addRoute && rs2.next())
						addRoute = deliverySchemeProcedures
								.isWeekDeliveryWeek(year, week, rs2.getInt(1), rs2.getInt(2));
				}

				if	(addRoute)
					al.add(route);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// The second result set and statement are closed separately because DbUtils.close
				// only receives the first pair. rs2 is reopened per route, so only the last one is
				// still open here.
				if	(rs2 != null) rs2.close();
				if	(stmt2 != null) stmt2.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}
	
	/**
	 * Returns the routes of the given driving day and plant whose delivery
	 * scheme is active on the given driving date and that have no route
	 * control yet for that date.
	 */
	public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, Date drivingDay)
	throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
		Route route = null;
		
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String active = activeRoute;			

			String sqlStatement = "SELECT ROUTE.ROUTE_ID, "+ //1
			"ROUTE.ROUTENUMBER, " +	//2
			"ROUTE.DESCRIPTION, " +	//3
			"ROUTE.DEPOT_ID, " + //4
			"DEPOT.CODE," +//5
			"DEPOT.DESCRIPTION," +//6
			"ROUTE.DELIVERYSCHEME_ID, " +//7
			"DS.OFFSETWEEK, " +//8
			"DS.FREQUENCY " +//9
			"FROM DELIVERYSCHEME DS, ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
			"WHERE ROUTE.DRIVINGDAY_ID = ? AND ROUTE.PLANT_ID = ? AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";		
			// ACTIVE is left unqualified; ROUTE is the only joined table expected to have this
			// column.
			if (active != null && !"".equals(active))
				sqlStatement += " AND ACTIVE = ?";

			// exclude routes that already have a route control for the original driving date
			sqlStatement += 
				"   and not ROUTE.ROUTE_ID in ( " +
				"            select A.ROUTE_ID from ROUTECONTROL A where A.ORIGINALDRIVINGDATE = ? and A.PLANT_ID = ? " + 
				"   ) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dayID);
			stmt.setLong(idx++, plantID);
			if (active != null && !"".equals(active))
				stmt.setString(idx++, active);			
			// The driving date and plant are bound last because the NOT IN subquery is appended
			// after the active filter.
			stmt.setDate(idx++,  drivingDay);
			stmt.setLong(idx++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<Route>(rs.getFetchSize());
			
			while (rs.next()) {
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
				
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id4));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				} 
				
				route.getDeliveryScheme().setOffsetWeek(rs.getInt(8));
				route.getDeliveryScheme().setFrequency(rs.getInt(9));
				route.setPlant(new Plant(plantID));	
				
				// The scheme's offset week and frequency must be set before this check. Routes
				// whose scheme is inactive on drivingDay are filtered out in Java, not in SQL.
				if (deliverySchemeProcedures.isDeliverySchemeActive(route.getDeliveryScheme(), drivingDay))
					al.add(route);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
