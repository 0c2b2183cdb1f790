package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public RouteControl getRouteControlInfoForMarkReadyForTransfer(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
				"select E.EMPLOYEE_ID,\r\n" +
				"       E.MOBILEDEVICE_ID,\r\n" +
				"       case\r\n" +
				"         when exists (select ST.STOPTYPE\r\n" +
				"                 from STOP ST\r\n" +
				"                where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"                  and ST.STATUS not in (?, ?, ?)\r\n" +
				"                  and ST.STOPTYPE <> ?) then\r\n" +
				"          0\r\n" +
				"         else\r\n" +
				"          1\r\n" +
				"       end HASONLYPICKUPSTOPS,\r\n" +
				"       RC.DRIVINGDATE,\r\n" +
				"       RC.PACKINGSTATUS,\r\n" +
				"       RC.POCKETPCSTATUS,\r\n" +
				"       RC.SETTLEMENTSTATUS,\r\n" +
				"       RC.INVOICESGENERATED,\r\n" +
				"       RC.ROUTE_ID,\r\n" +
				"       R.SPAREROUTE\r\n" +
				"  from ROUTECONTROL RC\r\n" +
				"  join ROUTE R\r\n" +
				"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" +
				"  left join EMPLOYEE E\r\n" +
				"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" +
				" where RC.ROUTECONTROL_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds the three STOP statuses excluded by "not in (?, ?, ?)"; a stop in status 1, 2
			// or 4 does not count against the pickup-only check.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			// The fourth placeholder is the stop type compared with "<>". Any remaining stop of
			// another type makes HASONLYPICKUPSTOPS 0, and no remaining stop at all makes it 1.
			stmt.setInt(index++, 2);
			// The route control ID is the fifth and last placeholder, so index is not incremented
			// after it.
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next() == false)
				return null;
			index = 1;
			RouteControl routeControl = new RouteControl(routeControlID);
			long employeeID = rs.getLong(index++);
			if(!rs.wasNull())
				routeControl.setDriver(new Employee(employeeID));
			// Because of the left join on EMPLOYEE, the employee and mobile device columns are
			// null when no employee matches the driver number.
			long mobileDeviceID = rs.getLong(index++);
			// A non-null mobile device implies a matched employee row, so the driver set above
			// exists when getDriver() is called here.
			if(!rs.wasNull())
				routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
			routeControl.setHasOnlyPickStops(rs.getInt(index++) == 1);
			routeControl.setDrivingDate(rs.getDate(index++));
			routeControl.setPackingstatus(rs.getInt(index++));
			routeControl.setPocketPCStatus(rs.getInt(index++));
			routeControl.setSettlementstatus(rs.getInt(index++));
			routeControl.setInvoicesGenStatus(rs.getInt(index++));
			routeControl.setRoute(new Route(rs.getLong(index++)));
			// Only the exact value "Y" marks a spare route; null or any other value gives false.
			routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index)));
			return routeControl;
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing, so callers
		// get null both for a missing row and for a handled SQL error.
		return null;
	}

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		// The base removal actions run first, and only then are the virtual routes detached from
		// the removed main route control.
		super.actionsAfterRemovePO(id);
		// with combined route logistics, detach the virtual routes from the removed main route control
		boolean hasCombineRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		if (hasCombineRouteLogistics) {
			unlinkVirtualRoutes(id);
		}
	}

	/**
	 * Sets MAINROUTECONTROL_ID to null on every extra-info row that points at the given route
	 * control, so no row keeps a reference to a removed main route control. No rows matching is
	 * not an error.
	 */
	private void unlinkVirtualRoutes(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
				"update ROUTECONTROLEXTRAINFO RCEI\r\n" +
				"   set RCEI.MAINROUTECONTROL_ID = null\r\n" +
				" where RCEI.MAINROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.executeUpdate();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * return the virtual route controls ids for the given main routecontrol
	 */
	public List<Long> getVirtualRouteControlsIDsList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		List<Long> routeControls = new ArrayList<>();
		try {
			final String sqlStatement =
				"select RCEI.ROUTECONTROL_ID\r\n" +
				"  from ROUTECONTROLEXTRAINFO RCEI\r\n" +
				" where RCEI.MAINROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, mainRouteControlID);
			rs = stmt.executeQuery();
			// The same index, 1, is both the parameter position and the result column, which works
			// because the query has exactly one of each. The list keeps the database row order,
			// and it is empty when nothing matches or an SQL error is handled.
			while(rs.next())
				routeControls.add(rs.getLong(index));
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;

	}

	/**
	 * returns all the main/virtual routes with the number of stops with 0 stop number
	 */
	public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		Map<RouteControl, Integer> routeControls = new HashMap<>();
		try {
			final String sqlStatement =
				"select S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER, count(S.STOP_ID)\r\n" +
				"  from ROUTECONTROL RC\r\n" +
				"  join STOP S\r\n" +
				"    on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"  join PLANT P\r\n" +
				"    on P.PLANT_ID = RC.PLANT_ID\r\n" +
				"  join ROUTE R\r\n" +
				"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
				" where (RC.ROUTECONTROL_ID = ? or\r\n" +
				"       RC.ROUTECONTROL_ID in\r\n" +
				"       (select RCEI.ROUTECONTROL_ID\r\n" +
				"           from ROUTECONTROLEXTRAINFO RCEI\r\n" +
				"          where RCEI.MAINROUTECONTROL_ID = ?))\r\n" +
				"   and S.STOPNUMBER = 0\r\n" +
				" group by S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, mainRouteControlID);
			// The main ID is bound twice: once to match the main route control itself and once to
			// find its virtual route controls.
			stmt.setLong(index, mainRouteControlID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				index = 1;
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setPlant(new Plant());
				rc.getPlant().setCode(rs.getString(index++));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				// RouteControl is the map key, so the way RouteControl defines equality and
				// hashing decides whether two rows can collide.
				routeControls.put(rc, rs.getInt(index));
			}
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	/**
	 * returns the main route control to be seen in route list
	 */
	public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		RouteControl routeControl = null;
		try {
			final String sqlStatement =
				"select RC.ROUTECONTROL_ID,\r\n" +
				"       RC.OPTIMIZINGSTATUS\r\n" +
				"  from ROUTECONTROL RC\r\n" +
				" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, mainRouteControlID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				index = 1;
				routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setOptimizingStatus(rs.getInt(index));
			}
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControl;
	}

    /**
     * returns for each route from routeControlIDs the number of stops with 0 stop number
     */
    public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        Map<Long, Integer> routes = new HashMap<>();
        // Returns before any SQL is built, because an empty list would produce an IN condition
        // with no placeholders.
        if (routeControlIDs.isEmpty())
            return routes;
        try {
            final String sqlStatement =
                "select S.ROUTECONTROL_ID, count(1)\r\n" +
                "  from STOP S\r\n" +
                " where S.STOPNUMBER = 0\r\n" +
                "   and " + prepareConditionsForSqlInSplitted("S.ROUTECONTROL_ID", routeControlIDs.size()) + 
                " group by S.ROUTECONTROL_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (int i = 0; i < routeControlIDs.size(); i++) {
                stmt.setLong(idx++, routeControlIDs.get(i));             
            }
            rs = stmt.executeQuery();
            while(rs.next()) {
                index = 1;
                long routeControlID = rs.getLong(index++);
                routes.put(routeControlID, rs.getInt(index));
            }
        } catch(SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routes;
    }

	/**
	 * return the route controls for a virtual route or the main route control.
	 */
	public Set<Long> getRouteControlsForVirtualOrMainRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		Set<Long> routeControls = new HashSet<>();
		// The input ID is always in the result, even when it has no extra-info rows or an SQL
		// error is handled.
		routeControls.add(routeControlID);
		try {
			final String sqlStatement =
				"select RCEI.ROUTECONTROL_ID, RCEI.MAINROUTECONTROL_ID\r\n" +
				"  from ROUTECONTROLEXTRAINFO RCEI\r\n" +
				" where RCEI.MAINROUTECONTROL_ID = ?\r\n" +
				"    or RCEI.MAINROUTECONTROL_ID =\r\n" +
				"       (select RCEI2.MAINROUTECONTROL_ID\r\n" +
				"          from ROUTECONTROLEXTRAINFO RCEI2\r\n" +
				"         where RCEI2.ROUTECONTROL_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				index = 1;
				routeControls.add(rs.getLong(index++));
				routeControls.add(rs.getLong(index));
			}
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	/**
	 * check if the routecontrol is virtual or split route
	 */
	public boolean isVirtualRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A route control counts as virtual when its own extra info names a main route control
			// or when its route's extra info names a main route. A nonexistent ID returns false.
			final String sqlStatement =
				"select 1\r\n" +
				"  from ROUTECONTROL RC\r\n" +
				" where RC.ROUTECONTROL_ID = ?\r\n" +
				"   and ((exists (select 1\r\n" +
				"                   from ROUTECONTROLEXTRAINFO RCEI\r\n" +
				"                  where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"                    and RCEI.MAINROUTECONTROL_ID is not null)) or\r\n" +
				"       (exists (select 1\r\n" +
				"                   from ROUTEEXTRAINFO REI\r\n" +
				"                  where REI.ROUTE_ID = RC.ROUTE_ID\r\n" +
				"                    and REI.MAINROUTE_ID is not null)))";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Return the routecontrol with the route data needed for Vertex tax decisions
	 */
	public RouteControl getRouteControlMinimalInfoForVertexTax(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try {
			// The Vertex tax lookup needs only the route control, plant, route, route code and
			// depot.
			sqlStatement =
				"select RC.ROUTECONTROL_ID, RC.PLANT_ID, R.ROUTE_ID, R.ROUTECODE, R.DEPOT_ID\n" +
				"  from ROUTECONTROL RC\n" +
				"  join ROUTE R\n" +
				"    on R.ROUTE_ID = RC.ROUTE_ID\n" +
				" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				rc = new RouteControl(rs.getLong(index++));
				rc.setPlant(new Plant(rs.getLong(index++)));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteCode(rs.getString(index++));
				long depotID = rs.getLong(index);
				// getLong returns 0 for a null DEPOT_ID, so a depot is attached only for a
				// positive ID.
				if(depotID > 0) {
					rc.getRoute().setDepot(new Depot(depotID));
				}
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}
	public List<RouteControl> getSettledRouteControlsForAutoGeneration() throws ServerArchipelException {
		// The setting gives how many working days back to look. The result is the earliest driving
		// date that qualifies.
		int noOfWorkingDaysInThePast = this.systemSettingsAndModulesMgr.getIntSettingValue("AUTOGENERATEROUTECONTROL");
		LocalDate lastWorkingDay = ABSDateUtils.getDateMinusWorkingDays(LocalDate.now(), noOfWorkingDaysInThePast);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<>();
		try {
			final String sqlStatement =
					" select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER, R.DESCRIPTION \r\n"
					+ " from ROUTECONTROL RC, ROUTE R \r\n"
					+ " where RC.SETTLEMENTSTATUS = 3 and RC.PLANT_ID = ? \r\n"
					+ " and RC.DRIVINGDATE >= ? \r\n"
					+ " and RC.ROUTE_ID = R.ROUTE_ID \r\n"
					+ " and not exists\r\n"
					+ " (select RC1.ROUTECONTROL_ID\r\n"
					+ "          from ROUTECONTROL RC1\r\n"
					+ "         where RC1.DRIVINGDATE = RC.DRIVINGDATE + 7 \r\n"
					+ " \t\t\t\t\tand RC1.ROUTE_ID = RC.ROUTE_ID) \r\n"
					+ " order by RC.ROUTECONTROL_ID desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setDate(index, Date.valueOf(lastWorkingDay));
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				// loadInfo may leave the route unset, so the route number and description are
				// copied only when a route is present.
				loadInfo(routeControl);
				if (routeControl.getRoute() != null) {
					routeControl.getRoute().setRouteNumber(rs.getInt(3));
					routeControl.getRoute().setDescription(rs.getString(4));
				}
				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Return the list of invoiceIds with the status of Pocket and Settlement of the routeControl where exist
	 */
	public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceHeaderDetails> invoiceWithRCList = new ArrayList<>();
		try {
			final String sqlStatement =
					"select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, RC.POCKETPCSTATUS, RC.SETTLEMENTSTATUS\n" +
							"  from INVOICEHEADER IH, ROUTECONTROL RC\n" +
							" where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
							"   and " + PersistenceDelegate.prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", idOfselectedInvoicesToAssign.size()) ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (int i = 0; i < idOfselectedInvoicesToAssign.size(); i++) {
				stmt.setLong(idx++, idOfselectedInvoicesToAssign.get(i));
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// Java evaluates constructor arguments left to right, so column 1 is the invoice
				// header ID and column 2 is the invoice number.
				DTOInvoiceHeaderDetails invoiceHeaderWithRC = new DTOInvoiceHeaderDetails(rs.getLong(index++), rs.getLong(index++));
				invoiceHeaderWithRC.setPocketStatus(rs.getLong(index++));
				invoiceHeaderWithRC.setSettlementStatus(rs.getInt(index));
				invoiceWithRCList.add(invoiceHeaderWithRC);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceWithRCList;
	}

	/**
	 * Get all the necessary data from routecontrol to generate one-off ordering for the selected routecontrol
	 */
	public RouteControl getRouteControlMinInfoForOneOffOrdering(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		int index = 1;
		try {
			final String sqlStatement =
			"select RC.ROUTE_ID, RC.DRIVINGDATE, T.TRUCK_ID, E.EMPLOYEE_ID\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  left outer join TRUCK T\r\n" +
					"    on T.CODE = RC.TRUCKCODE\r\n" +
					"  left outer join EMPLOYEE E\r\n" +
					"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" +
					" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				routecontrol = new RouteControl(routeControlID);
				routecontrol.setRoute(new Route(rs.getLong(index++)));
				routecontrol.setDrivingDate(rs.getDate(index++));
				long id = rs.getLong(index++);
				if(!rs.wasNull())
					routecontrol.setTruck(new Truck(id));
				id = rs.getLong(index);
				if(!rs.wasNull())
					routecontrol.setDriver(new Employee(id));
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Checks if one of the selected routes has already been settled.
	 */
	public boolean hasRoutesAlreadySettled(List<Long> routeControlIDList) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final int SETTLED_STATUS = 3;
		boolean existRoutesAlreadySettled = false;
		try {
			// count(1) always returns exactly one row, so the result is true only when at least
			// one listed route control has the settled status.
			final String sqlStatement = " select count(1) "
					+ " from ROUTECONTROL RC where RC.SETTLEMENTSTATUS = ? "
					+ " and " + PersistenceDelegate.prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID",
					routeControlIDList.size());

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The status placeholder comes before the IN placeholders, so the ID binding continues
			// from position 2.
			stmt.setLong(index++, SETTLED_STATUS);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				existRoutesAlreadySettled = rs.getInt(1) >= 1;
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existRoutesAlreadySettled;
	}
}
