package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteExtraInfo;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	public final static String NULL_PASSWORD = "EMPTY";
	
	private PDEmployee pdEmployee;
	
	private PDInvoiceHeader pdInvoiceHeader;
	
	private PDStop pdStop;
	
	private PDBagTag pdBagTag;
	
	private PDContainer pdContainer;
	
	private PDTruck pdTruck;
	
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	
	private PDRouteExtraInfo pdRouteExtraInfo;
	
	private PDPackingNote pdPackingNote;
	
	private PDSoilTicket pdSoilTicket;
	
	private PDRoute pdRoute;
	
	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Eight correlated subqueries, one column each, read by position after the table fields. The
	 * first two roll up the stops' unloading and sorting status: 1 when no stop differs from 1, 3
	 * when no stop differs from 3, otherwise 2. A route control with no stops gets 1, because the
	 * first count is already zero.
	 */
	private static final String BAG_TAG_FIELDS = "" +
			"(select case\n" +
                            	"         when (select count(*)\n" +
                            	"                  from stop s\n" +
                            	"                 where s.unloadingstatus <> 1\n" +
                            	"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
                            	"          1\n" +
                            	"          when (select count(*)\n" +
                            	"                  from stop s\n" +
                            	"                 where s.unloadingstatus <> 3\n" +
                            	"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
                            	"          3\n" +
                            	"          else\n" +
                            	"          2\n" +
                            	"       end from dual) " +
                " ," +
                
                "(select case\n" +
                "         when (select count(*)\n" +
                "                  from stop s\n" +
                "                 where s.sortingstatus <> 1\n" +
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
                "          1\n" +
                "          when (select count(*)\n" +
                "                  from stop s\n" +
                "                 where s.sortingstatus <> 3\n" +
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
                "          3\n" +
                "          else\n" +
                "          2\n" +
                "       end from dual) " +
                
                " ," +
                "(select count(bt.bagtag_id)\n" +
                "  from bagtag bt, packingnote pn\n" +
                " where bt.packingnote_id = pn.packingnote_id\n" +
                "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') " +
                
                " ," +
                "(select count(bt.bagtag_id)\n" +
                "  from bagtag bt, packingnote pn\n" +
                " where bt.packingnote_id = pn.packingnote_id\n" +
                "   and pn.routecontrol_id = A.routecontrol_id\n" +
                "   and pn.status_id = (select status_id\n" +
                "                         from status\n" +
                "                        where statustype = 'PN'\n" +
                "                          and code = '30') and bt.extrabag = 'N') " +
                " ," +
                "(select count(*)\n" +
                "  from bagtag bt, stop s\n" +
                " where bt.pickupstop_id = s.stop_id\n" +
                "   and s.routecontrol_id = A.routecontrol_id)" +
                "  ," +
                "(select count(*)\n" +
                "  from bagtag bt, stop s\n" +
                " where bt.pickupstop_id = s.stop_id\n" +
                "   and s.routecontrol_id = A.routecontrol_id\n" +
                "   and bt.status = 1)" +
                "  ," +
                "(select count(*)\n" +
                "  from bagtag bt, stop s\n" +
                " where bt.stop_id = s.stop_id\n" +
                "   and s.routecontrol_id = A.routecontrol_id)" +
                "  ," +
                "(select count(*)\n" +
                "  from bagtag bt, stop s\n" +
                " where bt.stop_id = s.stop_id\n" +
                "   and s.routecontrol_id = A.routecontrol_id\n" +
                "   and bt.status = 1)";


	/**
	 * The MAINROUTE column is 'Y' in two cases: some ROUTECONTROLEXTRAINFO row names this route
	 * control as its main route control, or some ROUTEEXTRAINFO row names this route as main route
	 * with a start date before the driving date. Otherwise it is 'N'.
	 */
	private static final String COMBINED_ROUTE_LOGIGSTICS_FIELDS = 	""
			+ "\t RCEI.MAINROUTECONTROL_ID RCEIMR, " + 
			"   MRC.DRIVINGDATE, " + 
			"\t MRC.PLANT_ID MRCPLANTID, " + 
			"   MRCP.CODE MRPC,  " + 
			"\t RRCEI.ROUTE_ID RRCEIROUTEID, " + 
			"   RRCEI.STARTTIME RRCEISTARTTIME, " + 
			"   RRCEI.ENDTIME RRCEIENDTIME, " + 
			"   TMRC.TRUCK_ID TMRCTRUCKID, " + 
			"   TMRC.CODE TMRTRUCKCODE, " + 
			"  MRD.EMPLOYEE_ID MRDE, " + 
			"   MRD.EMPLOYEENUMBER MRDENR, " + 
			"   MRD.NAME MRDEN, " + 
			"  MRDM.MOBILEDEVICE_ID MRDMM, " + 
			"   MRDM.CODE MRDMC, " + 
			"   MRDM.DESCRIPTION MRDMD, " + 
			"\t REI.ROUTE_ID REIROUTEID, " + 
			"\t REI.MAINROUTE_ID REIMAINROUTEID, " + 
			"\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, " + 
			"   RREI.PLANT_ID RREIPLANTID, " + 
			"  MRP.CODE MPC, " + 
			"\t RREI.STARTTIME RREISTARTTIME, " + 
			"   RREI.ENDTIME RREIENDTIME,  " + 
			"\t TREI.TRUCK_ID TREITRUCKID,  " + 
			"\t TREI.CODE TREICODE,  " + 
			"\t EREI.EMPLOYEE_ID EREIEMPLOYEEID,  " + 
			"\t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER,  " + 
			"\t EREI.NAME EREINAME,  " + 
			"\t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, " + 
			"   MDREI.CODE MDREICODE,  " + 
			"\t MDREI.DESCRIPTION MDREIDESCRIPTION, " + 
			"   (case when exists " + 
			"          (select 1 " + 
			"             from ROUTECONTROLEXTRAINFO RCEI " + 
			"            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' " + 
			"         else " + 
			"          case when exists (select 1 " + 
			"                    \t\t\t\t \tfrom ROUTEEXTRAINFO REI " + 
			"                   \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N' " + 
			"          end " + 
			"    end) as MAINROUTE ";

	/**
	 * These three columns give the latest download start, the end time of that same latest
	 * download, and the number of downloads. With no downloads, the grouped count returns no row,
	 * so that column reads as NULL rather than 0.
	 */
	private static final String COMBINED_ROUTECONTROL_RA_DOWNLOAD_FIELDS = "" +
			"(select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID), " +
			"(select ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD      where ROUTECONTROL_ID = A.ROUTECONTROL_ID         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID)), " +
			"(select count(ROUTECONTROLRADOWNLOAD_ID) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID group by ROUTECONTROL_ID) ";

	public PDRouteControl() {
		// Values are bound by position, so the setter order must follow this column list exactly.
		// Adding a column needs both a name and a matching "?".
		CREATE = "insert into ROUTECONTROL (routecontrol_id, route_id, routelistprinted, soilticketsprinted, "
				+ "invoicesgenerated, soilcountstatus " + "\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id "
				+ "\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered "
				+ "\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered "
				+ "\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime "
				+ "\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp "
				+ "\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted "
				+ "\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated"
				+ ", sortingStatus, deliverynotesprinted  "
				+ ", scrutinystatus, packingnotegeneration, noofconnectedusers  "
				+ ", expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt"
				+ ", LOCKWORKSTATION_ID, LOCKTIMESTAMP  "
				+ ", RELIEFDRIVER, returnstatus, flagforraerror) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
				+ ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + ", ?, ?, ?, ?, ?, ?, ? " + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// routecontrol_id is the last parameter. LOCKWORKSTATION_ID and LOCKTIMESTAMP are written
		// on insert but never changed by this update.
		STORE = "update ROUTECONTROL set route_id = ?, routelistprinted = ?, soilticketsprinted = ?, invoicesgenerated = ?,  "
				+ "\tsoilcountstatus = ?, settlementstatus = ?, packingstatus = ?, originaldrivingdate = ?, drivingdate = ?, drivernumber = ?,  "
				+ "\tpackingday_id = ?, overageamount = ?, voucheramount = ?, totalcashcollected = ?, totalcoddelayed = ?, totalcodpaythisamnt = ?,  "
				+ "\ttotalcodundelivered = ?, totalcodplusadj = ?, totalcodminusadj = ?, totalcodprebilled = ?, totalchargecollections = ?, totalchargepaythisamnt = ?,  "
				+ "\ttotalchargeundelivered = ?, totalchargeplusadj = ?, totalchargeminusadj = ?, totalchargeprebilled = ?, returntime = ?, returndate = ?,  "
				+ "\tstarttime = ?, loadingdock = ?, packingdeadline = ?, truckcode = ?, plant_id = ?, systemuser_id = ?,  "
				+ "\ttimestamp = ?, arbalance_id = ?, pocketpcstatus = ?, startmileage = ?, endmileage = ?, straightevenreturnstatus = ?,  "
				+ "\troutesettlementprinted = ?, activestockcompleted = ?, bulkputuproutecompleted = ?, safetyremarks = ?, optimizingStatus = ?,  "
				+ "exportdate = ?, truckreloadcalculated = ?, sortingStatus = ?, deliverynotesprinted = ?, scrutinystatus = ?, packingnotegeneration = ?, noofconnectedusers = ?,  "
				+ "expenseparking = ?, expensetolls = ?, expensefuel = ?, expenserepair = ?, expensefood = ?, expenselodging = ?, raandroidversion = ?, emailstatuscntusagerpt = ?,  "
				+ "reliefdriver = ?, returnstatus = ?, flagforraerror = ?  where routecontrol_id = ? ";

		// Result columns are read by index, so new fields go at the end. The columns after
		// flagforraerror come from the joined ROUTE and EMPLOYEE rows.
		TABLE_FIELDS = " A.route_id, A.routelistprinted, A.soilticketsprinted, A.invoicesgenerated, A.soilcountstatus "
				+ "\t, A.settlementstatus, A.packingstatus, A.originaldrivingdate, A.drivingdate, A.drivernumber, A.packingday_id "
				+ "\t, A.overageamount, A.voucheramount, A.totalcashcollected, A.totalcoddelayed, A.totalcodpaythisamnt, A.totalcodundelivered "
				+ "\t, A.totalcodplusadj, A.totalcodminusadj, A.totalcodprebilled, A.totalchargecollections, A.totalchargepaythisamnt, A.totalchargeundelivered "
				+ "\t, A.totalchargeplusadj, A.totalchargeminusadj, A.totalchargeprebilled, A.returntime, A.returndate, A.starttime "
				+ "\t, A.loadingdock, A.packingdeadline, A.truckcode, A.plant_id, A.systemuser_id, A.timestamp "
				+ "\t, A.arbalance_id, A.pocketpcstatus, A.startmileage, A.endmileage, A.straightevenreturnstatus, A.routesettlementprinted "
				+ "\t, A.activestockcompleted, A.bulkputuproutecompleted, A.safetyremarks, A.optimizingStatus, A.exportdate, A.truckreloadcalculated "
				+ " , A.sortingStatus, A.deliverynotesprinted, A.scrutinystatus, A.packingnotegeneration, A.noofconnectedusers "
				+ " , A.expenseparking, A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.raandroidversion, A.emailstatuscntusagerpt "
				+ " , A.LOCKWORKSTATION_ID, A.locktimestamp, A.reliefdriver, A.returnstatus, A.flagforraerror"
				+ " , R.STARTTIME, R.ENDTIME, E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID ";

		LOAD = "\tselect " + TABLE_FIELDS + "\tfrom ROUTECONTROL A "
				+ "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "
				+ "  left outer join EMPLOYEE E on A.DRIVERNUMBER = E.EMPLOYEENUMBER and (A.PLANT_ID = E.PLANT_ID or E.WORKSPOT = 1) "
				+ "\twhere A.routecontrol_id = ? ";

		REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

		// "for update" keeps the row locked until the surrounding transaction ends, so the
		// timestamp check and the later write see the same row.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL where routecontrol_id = ? for update";

		additionalColumnsByRowNum = new Object[][] {{1, "A.DRIVINGDATE"}, 
													{31, "A.ORIGINALDRIVINGDATE"},
													{43, "TRUCK.TRUCK_ID"}, {43, "TRUCK.DESCRIPTION"},
													{65, 66, "ROUTE.ROUTEMANAGER_ID"}};
	}

	@Override
	protected void actionsAfterCreatePO(RouteControl obj) throws ServerArchipelException {
		RouteControl rc = obj;

		// Stops are created first, so the steps below already find this route control's stops.
		pdStop.createStopsForRouteControl(rc);
		// The internal BU rows are created only when INTERNALCALC is licensed and SCRUTINY is not.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY) && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			createRouteControlInternalBU(rc.getID());
		}

		updateRouteControlPackingStatus(rc);
		
		boolean hasCombineRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		if(rc != null && hasCombineRouteLogistics) {
			// A route control that is not a virtual route of a main route may itself be the main route
			if(!updateMainRouteControlID(rc.getID())) {
				updateVirtualRoutes(rc.getID());
			}
		}
	}
	
	/**
	 * Finds a route control on the same original driving date whose route is the main route of
	 * this route control's route. That link is recorded in ROUTECONTROLEXTRAINFO: the existing row
	 * is updated, or a new one is created. Only the first matching row is used. Returns true only
	 * when a main route control was found.
	 */
	private boolean updateMainRouteControlID(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasRouteControlExtraInfo = false;
		long mainRouteControlID = -1;
		try {
			String sqlStatement = "select RC.ROUTECONTROL_ID, RCEI.ROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  join ROUTECONTROL RCV\r\n" + 
					"    on RC.ORIGINALDRIVINGDATE = RCV.ORIGINALDRIVINGDATE\r\n" + 
					"  join ROUTEEXTRAINFO REI\r\n" + 
					"    on RCV.ROUTE_ID = REI.ROUTE_ID\r\n" + 
					"  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"    on RCV.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
					" where REI.MAINROUTE_ID = RC.ROUTE_ID\r\n" + 
					"   and RCV.ROUTECONTROL_ID = ?";
						
		
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			
			
			if(rs.next()) {
				index = 1;
				mainRouteControlID = rs.getLong(index++);
				// getLong yields 0 for SQL NULL, so wasNull is what tells whether the outer join
				// found an extra-info row.
				rs.getLong(index);
				final boolean isNull = rs.wasNull();
				if(!isNull) {
					hasRouteControlExtraInfo = true;
				}
			}
			
		} catch (SQLException e) {
			// If the handler returns instead of throwing, mainRouteControlID stays -1 and nothing
			// is linked, so false is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if(mainRouteControlID > -1) {
			if(hasRouteControlExtraInfo) {				
				pdRouteControlExtraInfo.updateMainRouteControl(routeControlID, mainRouteControlID);
			} else {
				RouteControlExtraInfo rcei = new RouteControlExtraInfo(routeControlID);
				rcei.setMainRouteControl(new RouteControl(mainRouteControlID));
				pdRouteControlExtraInfo.create(rcei);
			}
		}		
		return (mainRouteControlID != -1);
	}
	
	/**
	 * The reverse of updateMainRouteControlID: this route control is the main one. Every route
	 * control on the same original driving date whose route has this route as main route is
	 * collected. Each one is split by whether it already has an extra-info row.
	 */
	private void updateVirtualRoutes(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> routeControlsWithExtraInfo = new ArrayList<Long>();
		List<Long> routeControlsWithoutExtraInfo = new ArrayList<Long>();
		
		try {
			String sqlStatement = "select RCV.ROUTECONTROL_ID, RCEI.ROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  join ROUTECONTROL RCV\r\n" + 
					"    on RC.ORIGINALDRIVINGDATE = RCV.ORIGINALDRIVINGDATE\r\n" + 
					"  join ROUTEEXTRAINFO REI\r\n" + 
					"    on RCV.ROUTE_ID = REI.ROUTE_ID\r\n" + 
					"  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"    on RCV.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
					" where REI.MAINROUTE_ID = RC.ROUTE_ID\r\n" + 
					"   and RC.ROUTECONTROL_ID = ?";
						
		
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			
			
			while(rs.next()) {
				index = 1;
				final long virtualRouteControlID = rs.getLong(index++);
				rs.getLong(index);
				final boolean isNull = rs.wasNull();
				if(!isNull) {
					routeControlsWithExtraInfo.add(virtualRouteControlID);
				} else {
					routeControlsWithoutExtraInfo.add(virtualRouteControlID);
				}
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Rows that do not exist yet must be inserted, because an update would silently match
		// nothing for them.
		if(!routeControlsWithoutExtraInfo.isEmpty()) {
			createRouteControlExtraInfo(routeControlID, routeControlsWithoutExtraInfo);
		}
		if(!routeControlsWithExtraInfo.isEmpty()) {
			updateRouteControlExtraInfo(routeControlID, routeControlsWithExtraInfo);
		}
		
	}
	
	private void createRouteControlExtraInfo(long routeControlID, List<Long> routeControlsWithoutExtraInfo) throws ServerArchipelException {
		for(Long l : routeControlsWithoutExtraInfo) {
			long virtualRcID = l;
			RouteControlExtraInfo rcei = new RouteControlExtraInfo(virtualRcID);
			rcei.setMainRouteControl(new RouteControl(routeControlID));
			pdRouteControlExtraInfo.create(rcei);			
		}
	}
	
	
	private void updateRouteControlExtraInfo(long routeControlID, List<Long> routeControlsWithExtraInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"   set RCEI.MAINROUTECONTROL_ID = ?\r\n" + 
					" where "
					+ prepareConditionsForSqlInSplitted("RCEI.ROUTECONTROL_ID", routeControlsWithExtraInfo.size());
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeControlID);
			// The list is non-empty here because the caller checks it first.
			for(int i = 0; i < routeControlsWithExtraInfo.size(); i++) {
				stmt.setLong(index++, routeControlsWithExtraInfo.get(i));
			}
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	/***********************************************************************
	 * User Preferences
	 *
	 * Method: setShowColumns() reads the comma separated list of columns the user wants to see and stores
	 * in session variables which column groups are to be made visible. Without a list all groups are shown.
	 **********************************************************************/
	private void setShowColumns(String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) {

		// With no preference list at all, every column group is shown.
		if (visibleColumns == null || "".equals(visibleColumns)) {
			setSessionVariable("SHOWCOLUMNROUTE", true);
			setSessionVariable("SHOWCOLUMNDRIVER", true);
			setSessionVariable("SHOWCOLUMNTRUCK", true);
			setSessionVariable("SHOWCOLUMNNOSTOPS", true);
			setSessionVariable("SHOWDELIVERYSCHEME", true);
			setSessionVariable("SHOWDEPOT", true);
		} else {
			if (!",".equals(visibleColumns))
				visibleColumns = "," + visibleColumns + ",";
			setSessionVariable("SHOWCOLUMNROUTE", isVisibleCol(visibleColumns, 2) || isVisibleCol(visibleColumns, 3)
					|| isVisibleCol(visibleColumns, 44) || isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46)
					|| isVisibleCol(visibleColumns, idxRouteSpare));
			// The driver column group is always visible, whatever the list holds.
			setSessionVariable("SHOWCOLUMNDRIVER", true);
			setSessionVariable("SHOWCOLUMNTRUCK", isVisibleCol(visibleColumns, 43));
			setSessionVariable("SHOWCOLUMNNOSTOPS", isVisibleCol(visibleColumns, indexOfNoStops)
					|| isVisibleCol(visibleColumns, indexOfStopsInProgress) || isVisibleCol(visibleColumns, indexOfPercentage));
			// This second assignment replaces the value set above. The stored SHOWCOLUMNROUTE
			// therefore depends only on columns 45 and 46, and the next line reads this final
			// value.
			setSessionVariable("SHOWCOLUMNROUTE", isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46));
			setSessionVariable("SHOWDEPOT ", ((Boolean) getSessionVariable("SHOWCOLUMNROUTE") && isVisibleCol(visibleColumns, 3)));
		}
	}

}
