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
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Map;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.util.ABSDateUtils;
import java.sql.Time;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSStringUtils;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.util.ABSCripto;
import obvatia.util.ABSCollectionsUtils;
import java.util.HashMap;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.util.ABSServerUtils;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dto.tla.TLARouteInfoDTO;
import java.sql.CallableStatement;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import java.text.SimpleDateFormat;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.bl.customer.Address;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.dto.DTOTwoIntegers;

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
    // get the select columns for driver
    private String getDriverStr() {
        // Returns two placeholder columns when the driver column is hidden, so the select list
        // keeps the same width and the positional reads in getCollection stay aligned.
        if (!(Boolean) getSessionVariable("SHOWCOLUMNDRIVER")) {
            return " 0, '', ";
        }
        return " EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.NAME, ";
    }

    // get the select columns for truck
    private String getTruckStr() {
        // Returns two placeholder columns when the truck column is hidden, for the same alignment
        // reason as the driver columns.
        if (!(Boolean) getSessionVariable("SHOWCOLUMNTRUCK")) {
            return " 0, '', ";
        }
        return " TRUCK.TRUCK_ID, TRUCK.DESCRIPTION, ";
    }

    // builds the route control query; the list holds the statement, the where clause and, if set, the business unit filter
    private ArrayList getSQLStatementRC(SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) throws ServerArchipelException {
        ArrayList rsList = new ArrayList();
        try {
            setShowColumns(visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);
            // When a SHOW flag is off, each optional table column is replaced by a constant of the
            // same count, so the positional reads in getCollection never shift. Any change to this
            // column list must be made to the rs.getXxx indexes as well.
            String sqlStatement = "SELECT " + "A.ROUTECONTROL_ID," + "A.ROUTE_ID," + "A.ROUTELISTPRINTED," + "A.SOILTICKETSPRINTED," + "A.INVOICESGENERATED," + "A.SOILCOUNTSTATUS, " + "A.SETTLEMENTSTATUS," + "A.PACKINGSTATUS," + "A.ORIGINALDRIVINGDATE," + "A.DRIVINGDATE," + "A.DRIVERNUMBER," + "A.PACKINGDAY_ID," + "A.OVERAGEAMOUNT," + "A.VOUCHERAMOUNT," + "A.TOTALCASHCOLLECTED," + "A.TOTALCODDELAYED," + "A.TOTALCODPAYTHISAMNT," + "A.TOTALCODUNDELIVERED," + "A.TOTALCODPLUSADJ," + "A.TOTALCODMINUSADJ," + "A.TOTALCODPREBILLED," + "A.TOTALCHARGECOLLECTIONS," + "A.TOTALCHARGEPAYTHISAMNT," + "A.TOTALCHARGEUNDELIVERED," + "A.TOTALCHARGEPLUSADJ," + "A.TOTALCHARGEMINUSADJ," + "A.TOTALCHARGEPREBILLED," + "A.RETURNTIME," + "A.RETURNDATE," + "A.STARTTIME," + "A.LOADINGDOCK," + "A.PACKINGDEADLINE," + "A.TRUCKCODE," + "A.SYSTEMUSER_ID," + "A.TIMESTAMP, " + ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "0, 0, " : "ROUTE.ROUTENUMBER, ROUTE.DEPOT_ID,") + ((!(Boolean) getSessionVariable("SHOWDEPOT")) ? "''," : "DEPOT.CODE, ") + getDriverStr() + getTruckStr() + "A.PLANT_ID," + ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''," : " ROUTE.DESCRIPTION, ") + "A.POCKETPCSTATUS, " + "A.STARTMILEAGE, " + "A.ENDMILEAGE, " + "A.STRAIGHTEVENRETURNSTATUS, ";
            // new bundle tags
            if (visibleColumns != null && !"".equals(visibleColumns)) sqlStatement += " 0, '', " + "'', " + " 0, " + "''," + ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "0, " : "ROUTE.PRINTORDERFORM, ") + "0, 0, "; else sqlStatement += "ROUTE.PUTUPREPORTPERCUSTOMER, " + "ROUTE.PUTUPREPORTPERROUTE, " + "ROUTE.PUTUPREPORTPERDEPOT, " + "ROUTE.PUTUPREPORTROUTESTOP, " + "ROUTE.PRINTSOILTICKET," + "ROUTE.PRINTORDERFORM, " + "ROUTE.bundletagsflatw, " + "ROUTE.bundletagsgarm, ";
            sqlStatement += "A.ROUTESETTLEMENTPRINTED, " + "A.ACTIVESTOCKCOMPLETED, " + "A.BULKPUTUPROUTECOMPLETED, " + "A.SAFETYREMARKS, " + ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''," : " ROUTE.SPAREROUTE, ") + " A.OPTIMIZINGSTATUS, " + "A.EXPORTDATE ";
            // Columns 64 and 65 always exist: they hold the two stop counts when BDE is active and
            // the driver column is enabled, and constant zeros otherwise. This keeps every later
            // column index fixed. Both counts take stops with status 0, 3 or 4 whose route stop is
            // missing or of a type other than 1; the second count also needs a soil count or
            // inscan start date.
            if (hasBDE() && (Boolean) getSessionVariable("SHOWCOLUMNNOSTOPS")) {
                sqlStatement += ", (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress ";
            } else sqlStatement += ", 0, 0 ";
            sqlStatement += ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",''" : ", ROUTE.SPLITPERPACKINGDEPT");
            // The delivery scheme columns depend on the SHOWDELIVERYSCHEME flag rather than
            // SHOWCOLUMNROUTE, and they are emptied when that flag is true, the reverse of the
            // other SHOW flags. The DS join in the FROM clause is always present, so the scheme
            // code and its description subquery can be selected whenever they are asked for.
            sqlStatement += (!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",0," : " ,ROUTE.DELIVERYSCHEME_ID, ";
            sqlStatement += (((Boolean) getSessionVariable("SHOWDELIVERYSCHEME")) ? "'',''" : "  DS.CODE,  (select DES.DESCRIPTION from DELIVERYSCHEME_DESC DES where   DES.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and DES.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " ) ");
            sqlStatement += (!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",0," : ", ROUTE.DRIVINGDAY_ID, ";
            sqlStatement += (!(Boolean) getSessionVariable("SHOWCOLUMNDRIVER")) ? "0," : "EMPLOYEE.Mobiledevice_Id,";
            sqlStatement += "A.TRUCKRELOADCALCULATED, " + "A.SORTINGSTATUS, " + " A.TRUCKCODE," + ((!(Boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''" : "ROUTE.PRINTPICKLISTRSC ") + ", A.DELIVERYNOTESPRINTED, A.SCRUTINYSTATUS," +
                    " A.PACKINGNOTEGENERATION ," + " A.LOCKWORKSTATION_ID, A.LOCKTIMESTAMP" +
                    "   FROM ROUTECONTROL A " + ((!(Boolean) getSessionVariable("SHOWCOLUMNTRUCK")) ? "" : "  left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID ") + "  left outer join EMPLOYEE          " + "on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND A.PLANT_ID = EMPLOYEE.PLANT_ID  " + ", ROUTE " + "  left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID  " + ", DELIVERYSCHEME DS  " + "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID  " + "AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";
            // The business unit filter adds one bind parameter in front of those of the where
            // clause, so getCollection binds it first.
            String sqlFiltersBU = null;
            // If an invoice exists in the current session's business unit then show the routecontrol, otherwise also show the routecontrol which has no invoice
            SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
            if (co != null) {
                // Keeps a route control if it has an invoice in the bound business unit or if it
                // has no invoice at all.
                sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) or not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
                sc.removeCondition(co);
            }
            if (sqlFiltersBU != null) sqlStatement += " AND " + sqlFiltersBU;
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // The result list always holds at least the statement and the where clause, where an
            // empty string means no where clause; the business unit filter is a third element only
            // when it is set. If an exception is handled, the list can come back empty.
            sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");
            rsList.add(sqlStatement);
            if (sqlWhere != null) rsList.add(sqlWhere); else rsList.add("");
            if (sqlFiltersBU != null) rsList.add(sqlFiltersBU);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return rsList;
    }

    private String getSQLNumberOfContainers() throws ServerArchipelException {
        // Counts the distinct non-null containers on this route control's packing notes, leaving
        // out notes in the status that the cache resolves for code 40.
        return ", (select count(distinct PNC.CONTAINER_ID)\r\n" + "  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + " where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + "   and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + "   and PNC.CONTAINER_ID is not null\t" + " and PN.STATUS_ID <> " + appServerCache.getStatusID("PN", "40", ServerSessionMgr.getCurrentSession().getLocale()) + ")";
    }

    private String getSQLNumberOfNotProcessedPackingNotes() {
        List<Long> ids = new ArrayList<>();
        try {
            // If a status lookup fails, the error is only logged and the IN list is built from the
            // ids that did resolve.
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "10", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "50", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "60", ServerSessionMgr.getCurrentSession().getLocale())));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        }
        return ", (select count(1)\r\n" + "   from PACKINGNOTE PN\r\n" + "  where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + "    and " + prepareConditionsForSqlInSplitted("PN.STATUS_ID", ids, ids.size()) + "    and not exists\r\n" + "\t(select 1\r\n" + "    from PACKINGNOTECONTAINER PNC\r\n" + "   where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)) ";
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ArrayList<RouteControl> al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        String sqlFiltersBU = null;
        boolean loadExtraInfo = false;
        // The loadExtraInfo flag is removed from the criteria before the query is built, so it
        // never becomes part of the SQL where clause.
        SelectionCriteria.ConditionObject cond = sc != null ? sc.getAndRemoveCondition("loadExtraInfo") : null;
        if (cond != null) loadExtraInfo = (Boolean) cond.getValue();
        try {
            ArrayList rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);
            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1) sqlWhere = (String) rsList.get(1);
            if (rsList.size() > 2) sqlFiltersBU = (String) rsList.get(2);
            stmtRCCollection = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order follows the SQL: first the business unit id, then the where clause
            // variables starting at the next index.
            if (sqlFiltersBU != null) {
                stmtRCCollection.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmtRCCollection, sc);
            }
            rs = stmtRCCollection.executeQuery();
            // The fetch size is only used as the starting capacity of the list; the list still
            // grows for any number of rows.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                RouteControl routecontrol = new RouteControl(id);
                long id2 = rs.getLong(2);
                routecontrol.setRoute(new Route(id2));
                routecontrol.setRouteListPrinted("Y".equals(rs.getString(3)));
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(4)));
                routecontrol.setInvoicesGenStatus(rs.getInt(5));
                routecontrol.setSoilcountstatus(rs.getInt(6));
                routecontrol.setSettlementstatus(rs.getInt(7));
                routecontrol.setPackingstatus(rs.getInt(8));
                routecontrol.setOriginalDrivingDate(rs.getDate(9));
                routecontrol.setDrivingDate(rs.getDate(10));
                Employee driver = null;
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(11));
                routecontrol.setDriver(driver);
                long id12 = rs.getLong(12);
                // A null packing day gives a null Day rather than Day(0).
                if (rs.wasNull()) routecontrol.setPackingDay(null);
                 else routecontrol.setPackingDay(new Day(id12));
                routecontrol.setOverageAmount(rs.getDouble(13));
                routecontrol.setVoucherAmount(rs.getDouble(14));
                routecontrol.setTotalCashCollected(rs.getDouble(15));
                routecontrol.setTotalCodDelayed(rs.getDouble(16));
                routecontrol.setTotalCodPayThisAmnt(rs.getDouble(17));
                routecontrol.setTotalCodUndelivered(rs.getDouble(18));
                routecontrol.setTotalCodPlusAdj(rs.getDouble(19));
                routecontrol.setTotalCodMinusAdj(rs.getDouble(20));
                routecontrol.setTotalCodPreBilled(rs.getDouble(21));
                routecontrol.setTotalChargeCollections(rs.getDouble(22));
                routecontrol.setTotalChargePayThisAmnt(rs.getDouble(23));
                routecontrol.setTotalChargeUndelivered(rs.getDouble(24));
                routecontrol.setTotalChargePlusAdj(rs.getDouble(25));
                routecontrol.setTotalChargeMinusAdj(rs.getDouble(26));
                routecontrol.setTotalChargePreBilled(rs.getDouble(27));
                routecontrol.setReturnTime(rs.getTime(28));
                routecontrol.setReturnDate(rs.getDate(29));
                routecontrol.setStartTime(rs.getTime(30));
                routecontrol.setLoadingDock(rs.getString(31));
                routecontrol.setPackingDeadline(rs.getTime(32));
                // selecting code instead of id
                Truck truck = new Truck();
                truck.setCode(rs.getString(33));
                routecontrol.setTruck(truck);
                routecontrol.setSystemUserID(rs.getLong(34));
                routecontrol.setTimestamp(rs.getTimestamp(35));
                //Handle Extra fields for ROUTE
                routecontrol.getRoute().setRouteNumber(rs.getInt(36));
                long depotID = rs.getLong(37);
                // The depot is set only when ROUTE.DEPOT_ID is not null; with the route column
                // hidden the constant 0 still creates Depot(0).
                if (!rs.wasNull()) {
                    routecontrol.getRoute().setDepot(new Depot(depotID));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(38));
                } else routecontrol.getRoute().setDepot(null);
                //Handle Extra fields for EMPLOYEE
                if (routecontrol.getDriver() != null) {
                    routecontrol.getDriver().setID(rs.getLong(39));
                    routecontrol.getDriver().setName(rs.getString(40));
                }
                //Handle Extra fields for TRUCK
                routecontrol.getTruck().setID(rs.getLong(41));
                routecontrol.getTruck().setDescription(rs.getString(42));
                //Handle extra fields for PLANT
                routecontrol.setPlant(new Plant(rs.getLong(43)));
                //Handle extra fields for ROUTE
                routecontrol.getRoute().setDescription(rs.getString(44));
                routecontrol.setPocketPCStatus(rs.getInt(45));
                routecontrol.setStartMileage(rs.getDouble(46));
                routecontrol.setEndMileage(rs.getDouble(47));
                routecontrol.setStraightEvenReturnStatus(rs.getInt(48));
                routecontrol.getRoute().setPutUpReportPerCustomer(rs.getInt(49));
                routecontrol.getRoute().setPutUpReportPerRoute("Y".equals(rs.getString(50)));
                routecontrol.getRoute().setPutUpReportPerDepot("Y".equals(rs.getString(51)));
                routecontrol.getRoute().setPutUpReportPerRouteStop(rs.getInt(52));
                routecontrol.getRoute().setPrintSoilTicket("Y".equals(rs.getString(53)));
                routecontrol.getRoute().setPrintOrderForm(rs.getInt(54));
                routecontrol.getRoute().setBundleTagsFlatw(rs.getInt(55));
                routecontrol.getRoute().setBundleTagsGarm(rs.getInt(56));
                routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(57)));
                routecontrol.setActiveStockCompleted("Y".equals(rs.getString(58)));
                routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(59)));
                routecontrol.setSafetyRemarks(rs.getString(60));
                routecontrol.getRoute().setSpareRoute("Y".equals(rs.getString(61)));
                routecontrol.setOptimizingStatus(rs.getInt(62));
                Date exportDate = rs.getDate(63);
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
                // These columns are only read when BDE is active. For example, 8 stops with 3 in
                // progress give 100 * 3 / 8 = 37 percent, using integer division, and a zero count
                // gives 0 instead of dividing by zero.
                if (hasBDE()) {
                    routecontrol.setNumberOfStops(rs.getInt(64));
                    int stops = ABSNumberUtils.toInt(rs.getString(65), 0);
                    routecontrol.setStopsInProgress(stops);
                    if (rs.getInt(64) == 0 || stops == 0) routecontrol.setPercentage(0); else routecontrol.setPercentage((100 * stops) / rs.getInt(64));
                }
                routecontrol.getRoute().setSplitPerPackingDept("Y".equals(rs.getString(66)));
                routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67)));
                routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68));
                routecontrol.getRoute().getDeliveryScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(69)));
                routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70)));
                if (routecontrol.getDriver() != null) {
                    // A null mobile device id clears the device rather than creating
                    // MobileDevice(0).
                    long deviceID = rs.getLong(71);
                    if (!rs.wasNull()) routecontrol.getDriver().setMobileDevice(new MobileDevice(deviceID)); else routecontrol.getDriver().setMobileDevice(null);
                }
                routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(72)));
                routecontrol.setSortingStatus(rs.getInt(73));
                routecontrol.setTruckcode(rs.getString(74));
                routecontrol.getRoute().setPrintPickListRSC("Y".equals(rs.getString(75)));
                // Column 76, DELIVERYNOTESPRINTED, is selected but not read here.
                routecontrol.setScrutinyStatus(rs.getInt(77));
                routecontrol.setPackingNoteGeneration(rs.getInt(78));
                routecontrol.setLockWorkstationID(rs.getLong(79));
                routecontrol.setLockTimestamp(rs.getTimestamp(80));
                // Extra information is loaded for each row as it is read, only when the caller
                // asked for it through the criteria.
                loadExtraInfo(loadExtraInfo, routecontrol);
                al.add(routecontrol);
            }
        } catch (SQLException e) {
            // SQL errors go to the server exception handler, and the statement and result set are
            // closed in every case.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtRCCollection != null) stmtRCCollection.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Extra info is loaded only on request. When loading fails, the route control is left with
     * null extra info and the error is only logged, so the caller carries on.
     */
    private void loadExtraInfo(boolean loadExtraInfo, RouteControl routecontrol) {
        if (!loadExtraInfo) {
            return;
        }
        try {
            RouteControlExtraInfo rcExtraInfo = new RouteControlExtraInfo(routecontrol.getID());
            genericLoad(rcExtraInfo, false, RouteControlExtraInfo.class);
            routecontrol.setRouteControlExtraInfo(rcExtraInfo);
        } catch (Exception e) {
            routecontrol.setRouteControlExtraInfo(null);
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /*
     * Stripped down version of getAvailable(), loading only the columns the UI needs.
     */
    public List<RouteControl> getAvailableRouteControl(SelectionCriteria sc) throws ServerArchipelException {
        // This reads a lighter set of columns than loadInfo: ID, route, driving date, route
        // number, plant, route description, driver number, return and settlement status, and
        // driver name.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> al = null;
        try {
            String sqlStatement =
                "select A.ROUTECONTROL_ID, " +
                "       A.ROUTE_ID, " +
                "       A.DRIVINGDATE, " +
                "       ROUTE.ROUTENUMBER, " +
                "       A.PLANT_ID, " +
                "       ROUTE.DESCRIPTION, " +
                "       A.DRIVERNUMBER, " +
                "       A.RETURNSTATUS, " +
                "       A.SETTLEMENTSTATUS, " +
                "       (select E.NAME " +
                "          from EMPLOYEE E " +
                "         where E.EMPLOYEENUMBER = A.DRIVERNUMBER " +
                "           and E.PLANT_ID = A.PLANT_ID) as name " +
                "  from ROUTECONTROL A, ROUTE " +
                " where A.ROUTE_ID = ROUTE.ROUTE_ID ";
            // The criteria clause is joined to the route condition with AND. It is bound only when
            // it is present, so a null clause yields every route control that has a route.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                this.doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<RouteControl>();

            // The reads must follow the select list order. The index starts again at 1 for each
            // row.
            while (rs.next()) {
                int index = 1;
                RouteControl routecontrol = new RouteControl(rs.getLong(index++));

                routecontrol.setRoute(new Route(rs.getLong(index++)));
                routecontrol.setDrivingDate(rs.getDate(index++));
                routecontrol.getRoute().setRouteNumber(rs.getInt(index++));
                routecontrol.setPlant(new Plant(rs.getLong(index++)));
                routecontrol.getRoute().setDescription(rs.getString(index++));

                Employee driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(index++));
                routecontrol.setDriver(driver);

                routecontrol.setReturnStatus(rs.getInt(index++));
                routecontrol.setSettlementstatus(rs.getInt(index++));
                // The driver name comes from a scalar subquery on number and plant, so it is null
                // when no employee matches.
                routecontrol.getDriver().setName(rs.getString(index++));
                al.add(routecontrol);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns what was built so
            // far. That is null when the failure happened before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed here. The connection belongs to the
            // transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return (al);
    }


    /*
     * Loads all properties of the RouteControl. The order of the values read from
     * the result set has to follow the order of the columns in the SQL statement.
     */
    @Override
    public void loadInfo(PreparedStatement stmtPD, RouteControl routecontrol) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> ids = new ArrayList<Long>();

        try {
            // Status IDs are looked up for the session locale. A lookup failure is logged and the
            // load continues.
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "10", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "50", ServerSessionMgr.getCurrentSession().getLocale())));
            ids.add(Long.valueOf(appServerCache.getStatusID("PN", "60", ServerSessionMgr.getCurrentSession().getLocale())));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        }
        try {
            String statement = " select " + TABLE_FIELDS;
            statement +=
                    ", RCT.TRUCK_ID, " +
                    "  RCT.MAXCONTAINERS " + getSQLNumberOfContainers() + getSQLNumberOfNotProcessedPackingNotes();
            // Each CASE gives 1 when every stop of the route control has status 1 and 3 when every
            // stop has status 3, and gives 2 otherwise. For example, stop statuses {1,1} give 1,
            // {3,3} give 3 and {1,3} give 2. A route control with no stops gives 1, because the
            // first count is already 0. The bag tag counts that follow skip extra bags, where
            // extrabag is 'Y'.
            if (hasBagTag()) {
                statement +=
                    ", (select case" + "\n         when (select count(*)" + "\n                  from stop s" +
                    "\n                 where s.unloadingstatus <> 1" +
                    "\n                   and s.routecontrol_id = A.routecontrol_id) = 0 then" + "\n          1" +
                    "\n          when (select count(*)" + "\n                  from stop s" +
                    "\n                 where s.unloadingstatus <> 3" +
                    "\n                   and s.routecontrol_id = A.routecontrol_id) = 0 then" + "\n          3" +
                    "\n          else" + "\n          2" + "\n       end from dual) " +
                    " ,(select case" + "\n         when (select count(*)" + "\n                  from stop s" +
                    "\n                 where s.sortingstatus <> 1" +
                    "\n                   and s.routecontrol_id = A.routecontrol_id) = 0 then" + "\n          1" +
                    "\n          when (select count(*)" + "\n                  from stop s" +
                    "\n                 where s.sortingstatus <> 3" +
                    "\n                   and s.routecontrol_id = A.routecontrol_id) = 0 then" + "\n          3" +
                    "\n          else" + "\n          2" + "\n       end from dual) " +
                    " ,(select count(bt.bagtag_id)" + "\n  from bagtag bt, packingnote pn" +
                    "\n where bt.packingnote_id = pn.packingnote_id" +
                    "\n   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') " +
                    " ,(select count(bt.bagtag_id)" + "\n  from bagtag bt, packingnote pn" +
                    "\n where bt.packingnote_id = pn.packingnote_id" +
                    "\n   and pn.routecontrol_id = A.routecontrol_id" +
                    "\n   and pn.status_id = (select status_id" + "\n                         from status" +
                    "\n                        where statustype = 'PN'" + "\n                          and code = '30')" +
                    " and bt.extrabag = 'N') " +
                    " ,(select count(*)" + "\n  from bagtag bt, stop s" +
                    "\n where bt.pickupstop_id = s.stop_id" + "\n   and s.routecontrol_id = A.routecontrol_id) " +
                    " ,(select count(*)" + "\n  from bagtag bt, stop s" +
                    "\n where bt.pickupstop_id = s.stop_id" + "\n   and s.routecontrol_id = A.routecontrol_id" +
                    "\n   and bt.status = 1) " +
                    " ,(select count(*)" + "\n  from bagtag bt, stop s" +
                    "\n where bt.stop_id = s.stop_id" + "\n   and s.routecontrol_id = A.routecontrol_id) " +
                    " ,(select count(*)" + "\n  from bagtag bt, stop s" +
                    "\n where bt.stop_id = s.stop_id" + "\n   and s.routecontrol_id = A.routecontrol_id" +
                    "\n   and bt.status = 1)";
            }
            if (hasCombinedRouteLogistics()) {
                statement +=
                    ",\t RCEI.MAINROUTECONTROL_ID RCEIMR, " +
                    "   MRC.DRIVINGDATE, " +
                    "\t MRC.PLANT_ID MRCPLANTID, " +
                    "   MRCP.CODE MRPC, " +
                    " \t RRCEI.ROUTE_ID RRCEIROUTEID, " +
                    "   RRCEI.STARTTIME RRCEISTARTTIME, " +
                    "   RRCEI.ENDTIME RRCEIENDTIME, " +
                    "   TMRC.TRUCK_ID TMRCTRUCKID, " +
                    "   TMRC.CODE TMRTRUCKCODE," +
                    "   MRD.EMPLOYEE_ID MRDE, " +
                    "   MRD.EMPLOYEENUMBER MRDENR, " +
                    "   MRD.NAME MRDEN," +
                    "   MRDM.MOBILEDEVICE_ID MRDMM, " +
                    "   MRDM.CODE MRDMC, " +
                    "   MRDM.DESCRIPTION MRDMD, " +
                    "\t REI.ROUTE_ID REIROUTEID, " +
                    "\t REI.MAINROUTE_ID REIMAINROUTEID, " +
                    "\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, " +
                    "   RREI.PLANT_ID RREIPLANTID, " +
                    "  MRP.CODE MPC, " +
                    "\t RREI.STARTTIME RREISTARTTIME, " +
                    "   RREI.ENDTIME RREIENDTIME, " +
                    " \t TREI.TRUCK_ID TREITRUCKID, " +
                    " \t TREI.CODE TREICODE, " +
                    " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, " +
                    " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, " +
                    " \t EREI.NAME EREINAME, " +
                    " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, " +
                    "   MDREI.CODE MDREICODE, " +
                    " \t MDREI.DESCRIPTION MDREIDESCRIPTION, " +
                    "   (case when exists " +
                    "          (select 1 " +
                    "             from ROUTECONTROLEXTRAINFO RCEI " +
                    "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' " +
                    "         else " +
                    "          case when exists (select 1" +
                    "                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI" +
                    "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N' " +
                    "          end " +
                    "    end) as MAINROUTE ";
            }
            if (hasROUTEASSISTANT()) {
                // These three columns come from the download row with the latest start timestamp:
                // its start time, its end time, and the total number of download rows. When no
                // download row exists, all three are null, and the count is read back through
                // getByte as 0.
                statement +=
                        ",(select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID)" +
                        ", (select ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD " +
                        "     where ROUTECONTROL_ID = A.ROUTECONTROL_ID" +
                        "         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID))" +
                        ", (select count(ROUTECONTROLRADOWNLOAD_ID) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID group by ROUTECONTROL_ID) ";
            }
            // The driver is matched by number within the same plant, or by any employee whose
            // WORKSPOT is 1. The truck is matched by code within the plant.
            statement +=
                    "  from ROUTECONTROL A " +
                    "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID " +
                    "  left outer join EMPLOYEE E on A.DRIVERNUMBER = E.EMPLOYEENUMBER and (A.PLANT_ID = E.PLANT_ID or E.WORKSPOT = 1) "
                    + "\t left outer join TRUCK RCT on A.TRUCKCODE = RCT.CODE AND A.PLANT_ID = RCT.PLANT_ID ";
            if (hasCombinedRouteLogistics()) {
                // These joins bring in the main route control, together with its route, truck,
                // driver and mobile device, and the main route from ROUTEEXTRAINFO. All of them
                // are outer joins, so a route control without a main route still returns its
                // single row, with nulls in these columns.
                statement +=
                    "left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" +
                    "    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
                    "  left outer join ROUTECONTROL MRC\r\n" + "    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" +
                    "\t left outer join ROUTE RRCEI\r\n" + "  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID" +
                    "\t left outer join TRUCK TMRC\r\n" + "  \ton MRC.TRUCKCODE = TMRC.CODE" +
                    "  left outer join EMPLOYEE MRD\r\n" + "    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" +
                    "  left outer join MOBILEDEVICE MRDM\r\n" + "    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" +
                    "  left outer join ROUTEEXTRAINFO REI\r\n" + "    on A.ROUTE_ID = REI.ROUTE_ID\r\n" +
                    "  left outer join ROUTE RREI\r\n" + "    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" +
                    "  left outer join TRUCK TREI\r\n" + "    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" +
                    "  left outer join EMPLOYEE EREI\r\n" + "    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" +
                    "  left outer join MOBILEDEVICE MDREI\r\n" + "    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" +
                    "  left outer join PLANT MRCP\r\n" + "    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n" +
                    "  left outer join PLANT MRP\r\n" + "    on MRP.PLANT_ID = RREI.PLANT_ID\r\n";

            }
            // The route control ID is the only bind parameter. The optional fragments add columns
            // and joins but no placeholders.
            statement += " where A.ROUTECONTROL_ID = ? ";
            stmt = Transaction.getConnection().prepareStatement(statement);
            stmt.setLong(1, routecontrol.getID());
            rs = stmt.executeQuery();

            // If the first query returns no row, the result set is replaced by whatever reload
            // returns for the same statement. Every read below assumes that result set is
            // positioned on a row.
            if (!rs.next()) {
                rs.close();
                rs = reload(stmt, routecontrol);
            }

            // Columns are read in the exact order they were selected: the TABLE_FIELDS columns
            // first, then truck ID, max containers, container count and packing note count, and
            // then the optional blocks. If a column is added to or moved in any of these SQL
            // fragments, the reads here must change the same way.
            int idx = 1;
            long id2 = rs.getLong(idx++);
            routecontrol.setRoute(new Route(id2));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));
            Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++));
            routecontrol.setDriver(driver);
            long id12 = rs.getLong(idx++);
            // wasNull is checked right after getLong because getLong returns 0 for SQL null. A
            // missing packing day therefore becomes null instead of a Day with ID 0.
            if (rs.wasNull()) {
                routecontrol.setPackingDay(null);
            } else {
                routecontrol.setPackingDay(new Day(id12));
            }
            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));
            Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));
            routecontrol.setTruck(truck);
            routecontrol.setPlant(new Plant(rs.getLong(idx++)));
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));
            long id37 = rs.getLong(idx++);
            // Same null check as for the packing day, so a route control without an AR balance
            // keeps a null reference.
            if (rs.wasNull()) {
                routecontrol.setARBalance(null);
            } else {
                routecontrol.setARBalance(new ARBalance(id37));
            }
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            routecontrol.setStartMileage(rs.getDouble(idx++));
            routecontrol.setEndMileage(rs.getDouble(idx++));
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setActiveStockCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setSafetyRemarks(rs.getString(idx++));
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
            // getDate already returns null for SQL null. The wasNull check makes that explicit and
            // matches the other nullable reads.
            Date exportDate = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));
            routecontrol.setExpenseparking(rs.getDouble(idx++));
            routecontrol.setExpensetolls(rs.getDouble(idx++));
            routecontrol.setExpensefuel(rs.getDouble(idx++));
            routecontrol.setExpenserepair(rs.getDouble(idx++));
            routecontrol.setExpensefood(rs.getDouble(idx++));
            routecontrol.setExpenselodging(rs.getDouble(idx++));
            routecontrol.setRaandroidversion(rs.getInt(idx++));
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
            // The check ignores case, so both "Y" and "y" mark a relief driver. Any other value,
            // including null, means false.
            routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
            routecontrol.setReturnStatus(rs.getInt(idx++));
            routecontrol.setFlagForRAError(rs.getInt(idx++));
            routecontrol.getRoute().setStartTime(rs.getTime(idx++));
            routecontrol.getRoute().setEndTime(rs.getTime(idx++));
            // This employee ID comes from the EMPLOYEE join in TABLE_FIELDS. Because that join is
            // outer, the ID is null when the driver number matches no employee, and in that case
            // the driver built above, which carries only the number, is kept.
            long employeeID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routecontrol.setDriver(new Employee(employeeID));
                routecontrol.getDriver().setEmployeeNumber(rs.getLong(idx++));
                routecontrol.getDriver().setName(rs.getString(idx++));
            } else {
                // Both columns are still present in the row even when the employee ID is null, so
                // the index has to move past them to keep every later read on its own column.
                idx += 2; // skip employee number and name
            }
            routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpLastTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpUserID(rs.getLong(idx++));

            // The truck ID and max containers come from the TRUCK join on code and plant. When no
            // truck matches, getLong and getInt return 0.
            routecontrol.getTruck().setID(rs.getLong(idx++));
            routecontrol.getTruck().setMaxContainers(rs.getInt(idx++));
            routecontrol.setNumberOfContainers(rs.getLong(idx++));
            routecontrol.setNoOfProcessedPn(rs.getLong(idx++));
            if (hasBagTag()) {
                routecontrol.setUnloadingStatus(rs.getInt(idx++));
                routecontrol.setSortingStatusBag(rs.getInt(idx++));
                routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
                routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
                // This count is derived rather than selected, for example 12 bags generated minus
                // 9 processed gives 3 not processed. The same pattern is used for bags to sort and
                // bags still to be returned and sorted.
                routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
                routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
                routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
                routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
            }
            if (hasROUTEASSISTANT()) {
                // A new download holder is created on every load, even when the route control has
                // no download rows.
                routecontrol.setRouteControlRADownload(new RouteControlRADownload());
                routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setAttemptsDownload(rs.getByte(idx++));
            }
            if (hasCombinedRouteLogistics()) {
                // The helper gets the current index and returns the index after the columns it
                // reads.
                idx = mapResultSetForCombineRouteLogistics(routecontrol, rs, idx);
            }

        } finally {
            // The statement is created by this method, so it is closed here along with its result
            // set. The statement passed in as a parameter is not used.
            DbUtils.close(rs, stmt);
        }
    }


	@Override
	public void loadDetails(RouteControl routeControl) throws ServerArchipelException {

		genericLoad(routeControl.getRoute());

		long idDriver = 0;
		try {
			try {
				// The driver is looked up by employee number within the route control's plant, so
				// the same number in two plants resolves to different ids.
				idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER",
						Long.valueOf(routeControl.getDriver().getEmployeeNumber()), "PLANT_ID",
						Long.valueOf(routeControl.getPlant().getID()));

				routeControl.getDriver().setID(idDriver);
				genericLoadInfo(routeControl.getDriver());
				if (routeControl.getDriver().getMobileDevice() != null) {
					genericLoadInfo(routeControl.getDriver().getMobileDevice());
				}

			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
			}

			long idTruck;
			try {
				idTruck = 0;
				if (routeControl.getTruck() != null && routeControl.getTruck().getCode() != null) {
					idTruck = HelperService.getIDByCode("TRUCK", "TRUCK_ID", "CODE", routeControl.getTruck().getCode(),
							"PLANT_ID", Long.valueOf(routeControl.getPlant().getID()));
					routeControl.getTruck().setID(idTruck);
				}
				// This runs even without a code, so the truck id is reset to 0 in that case and a
				// null truck would throw here.
				routeControl.getTruck().setID(idTruck);
			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (routeControl.getPackingDay() != null) {
			genericLoadInfo(routeControl.getPackingDay());
		}
		if (hasBDE()) {
			loadStopsInfoForBDE(routeControl);
		}
		if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics()) {
			fillRCExtraInfo(routeControl);
		}
		if (hasContainers()) {
			// Truck capacity is read only for a resolved truck, meaning an id above 0.
			if (routeControl.getTruck().getID() > 0) {
				routeControl.getTruck().setMaxContainers((int) pdTruck.getTruckCapacityForRouteControl(routeControl.getID()));
			}
			routeControl.setNumberOfContainers(pdContainer.getNumberOfContainersForRouteControl(routeControl.getID()));
		}

		routeControl.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(routeControl.getID()));
		// The batch lookup is called with one id. A route control missing from the result counts
		// as 0.
		Map<Long, Integer> dnNotAssignedForRouteControl = getDnNotAssignedForRouteControl(List.of(routeControl.getID()));
		routeControl.setDnNotAssignedInteger(dnNotAssignedForRouteControl.getOrDefault(routeControl.getID(), 0));
	}

	/**
	 * Counts the route control's active stops, those with status 0, 3 or 4, and how many of them
	 * have a soil count or inscan start. The percentage is set from those two counts.
	 */
	private void loadStopsInfoForBDE(RouteControl rc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Stops with no routestop, or a routestop whose type is not 1, are counted. Both
			// subqueries share that filter, so the in-progress count never exceeds the total.
			String sqlStatement =
				    "SELECT " +
				        " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
				        "  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
				        "        and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, " +
				        "(select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
				        "where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
				        "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
				        "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress " +
				        " FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, rc.getID());
		rs = stmt.executeQuery();
		if (rs.next()) {
		    int numberOfStops = rs.getInt(1);
		    if (rs.wasNull()) {
		        numberOfStops = 0;
		    }
		    int stopsInProgress = rs.getInt(2);
		    if (rs.wasNull()) {
		        stopsInProgress = 0;
		    }
		    rc.setNumberOfStops(numberOfStops);
		    rc.setStopsInProgress(stopsInProgress);
		    // Checking for zero avoids dividing by zero. Integer division truncates, for example 2
		    // of 3 stops gives 66.
		    if (numberOfStops == 0 || stopsInProgress == 0) {
		    	rc.setPercentage(0);
		    } else {
		    	rc.setPercentage(100 * stopsInProgress / numberOfStops);
		    }
		}
		} catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		} finally {
		try {
		DbUtils.close(rs, stmt);
		} catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		}
		}
}

	/**
	 * Reads the combined-route columns from rs starting at idx and returns the index after the
	 * last one read. Each optional block advances idx by the same number of columns whether or not
	 * its id is null, so the caller's select list must match this layout exactly.
	 */
	private int mapResultSetForCombineRouteLogistics(RouteControl routecontrol, ResultSet rs, int idx) throws SQLException {
		if (routecontrol.getRouteControlExtraInfo() == null) {
			routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
		}

		long crlID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			routecontrol.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(crlID));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDrivingDate(rs.getDate(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setPlant(new Plant(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getPlant().setCode(rs.getString(idx++));

			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setRoute(new Route(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setStartTime(rs.getTime(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setEndTime(rs.getTime(idx++));

			// Truck
			long truckID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setTruck(new Truck(truckID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getTruck().setCode(rs.getString(idx++));
			} else {
				// The truck code column is skipped even when the truck id is null, so every later
				// index stays aligned.
				idx++;
			}

			crlID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDriver(new Employee(crlID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setName(rs.getString(idx++));

				crlID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setMobileDevice(new MobileDevice(crlID));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setCode(rs.getString(idx++));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

			} else {
				// With no driver, skip the five columns that follow: employee number, name, device
				// id, device code and device description.
				idx += 5;
			}
		} else {
			// With no main route control, skip its fourteen columns: date, plant id and code,
			// route id, start and end time, truck id and code, driver id, number and name, device
			// id, code and description.
			idx += 14;
		}

		long reiRouteID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routecontrol.setRouteExtraInfo(null);
			// With no route extra info, skip its fourteen columns so the closing main-route flag
			// is read from the right position: main route id, start date, plant id and code, start
			// and end time, truck id and code, driver id, number and name, device id, code and
			// description.
			idx += 14;
		} else {
			routecontrol.setRouteExtraInfo(new RouteExtraInfo(reiRouteID));
			long reiMainRouteID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().setMainRoute(new Route(reiMainRouteID));
				routecontrol.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setPlant(new Plant(rs.getLong(idx++)));
				routecontrol.getRouteExtraInfo().getMainRoute().getPlant().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setStartTime(rs.getTime(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setEndTime(rs.getTime(idx++));
			} else {
				// With no main route, skip its start date, plant id, plant code, start time and
				// end time.
				idx += 5;
			}
			// Truck
			long truckID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().setTruck(new Truck(truckID));
				routecontrol.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
			} else {
				idx++;
			}

			// Employee
			long employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().setDriver(new Employee(employeeID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
			} else {
				idx += 2;
			}

			// Mobile Device
			long mobileDeviceID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
			} else {
				idx += 2;
			}

		}

		// The column is read as a flag: only "Y" marks the route as a main route, and null or any
		// other value means false.
		routecontrol.setMainRoute("Y".equals(rs.getString(idx++)));
		return idx;
	}

	/**
	 * Binds every ROUTECONTROL column in one fixed order shared by the insert and update
	 * statements. On create, the new id is bound first and the two lock columns are bound as well;
	 * on update, the id is bound last as the WHERE key.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		RouteControl routecontrol = (RouteControl) po;
		int idx = 1;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROL");
			stmt.setLong(idx++, id);
			po.setID(id);
		}

		// A missing plant, or a plant that differs from the route's plant, is only reported.
		// Execution carries on unless the handler throws.
		if (routecontrol.getPlant() == null || routecontrol.getRoute().getPlant() != null
				&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
			Exception exception = new Exception(
					"Attempt to create/update route control with a different plant than the plant of the corresponding route!");
			ExceptionHandlerServer.handle(exception,
					getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null", " ",
					false, true);
		}

		stmt.setLong(idx++, routecontrol.getRoute().getID());
		stmt.setString(idx++, routecontrol.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getInvoicesGenStatus());
		stmt.setInt(idx++, routecontrol.getSoilcountstatus());
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		stmt.setInt(idx++, routecontrol.getPackingstatus());
		stmt.setDate(idx++, routecontrol.getOriginalDrivingDate());
		stmt.setDate(idx++, routecontrol.getDrivingDate());

		Route route = routecontrol.getRoute();
		if (routecontrol.getDriver() != null) {
			// A driver without a valid id or employee number gets both filled in from the driver
			// already stored for this route control. Only the employee number is written.
			if (routecontrol.getDriver().getID() < 0 || routecontrol.getDriver().getEmployeeNumber() <= 0) {
				Employee driver = pdEmployee.getRCDriver(Transaction.getConnection(), routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());

		} else if (route != null && route.getDriver() != null) {
			stmt.setLong(idx++, route.getDriver().getEmployeeNumber());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		if (routecontrol.getPackingDay() == null) {
			if (route != null && route.getPackingDay() != null) {
				stmt.setLong(idx++, route.getPackingDay().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
		} else {
			stmt.setLong(idx++, routecontrol.getPackingDay().getID());
		}
		
		stmt.setDouble(idx++, routecontrol.getOverageAmount());
		stmt.setDouble(idx++, routecontrol.getVoucherAmount());
		stmt.setDouble(idx++, routecontrol.getTotalCashCollected());

		// Cod status
		stmt.setDouble(idx++, routecontrol.getTotalCodDelayed());
		stmt.setDouble(idx++, routecontrol.getTotalCodPayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalCodUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalCodPlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());

		// charge status
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());

		if (routecontrol.getReturnTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getReturnTime());
		}
		stmt.setDate(idx++, routecontrol.getReturnDate());
		if (routecontrol.getStartTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getStartTime());
		}

		// A non-empty loading dock on the route control wins. Otherwise the route's dock is used,
		// and if the route has none, the route control's value, which may be null or empty, is
		// written as it is.
		if ((routecontrol.getLoadingDock() != null && !routecontrol.getLoadingDock().isEmpty()) || route == null
				|| route.getLoadingDock() == null) {
			stmt.setString(idx++, routecontrol.getLoadingDock());
		} else {
			stmt.setString(idx++, route.getLoadingDock());
		}
		if (routecontrol.getPackingDeadline() == null) {
			if (route == null || route.getPackingDeadLine() == null) {
				stmt.setNull(idx++, Types.TIME);
			} else {
				stmt.setTime(idx++, route.getPackingDeadLine());
			}
		} else {
			stmt.setTime(idx++, routecontrol.getPackingDeadline());
		}
		if (routecontrol.getTruck() != null) {
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		} else if (route != null && route.getTruck() != null) {
			stmt.setString(idx++, route.getTruck().getCode());
		} else {
			// With no truck on either the route control or the route, an empty code is written
			// instead of null.
			stmt.setString(idx++, "");
		}
		stmt.setLong(idx++,
				routecontrol.getPlant() != null ? routecontrol.getPlant().getID() : routecontrol.getRoute().getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (routecontrol.getARBalance() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getARBalance().getID());
		}
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		stmt.setString(idx++, routecontrol.isRouteSettlementPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isActiveStockCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());

		if (routecontrol.getExportDate() != null) {
			stmt.setDate(idx++, routecontrol.getExportDate());
		} else {
			stmt.setNull(idx++, Types.DATE);
		}

		stmt.setString(idx++, routecontrol.isTruckReloadCalculated() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());
		// Route Expenses
		stmt.setDouble(idx++, routecontrol.getExpenseparking());
		stmt.setDouble(idx++, routecontrol.getExpensetolls());
		stmt.setDouble(idx++, routecontrol.getExpensefuel());
		stmt.setDouble(idx++, routecontrol.getExpenserepair());
		stmt.setDouble(idx++, routecontrol.getExpensefood());
		stmt.setDouble(idx++, routecontrol.getExpenselodging());
		stmt.setInt(idx++, routecontrol.getRaandroidversion());
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		if (createOperation) {
			if (routecontrol.getLockWorkstationID() > 0) {
			stmt.setLong(idx++, routecontrol.getLockWorkstationID());
			} else {
			stmt.setNull(idx++, Types.NUMERIC);
			}
			if (routecontrol.getLockTimestamp() != null) {
			stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			} else {
			stmt.setNull(idx++, Types.TIMESTAMP);
			}
			
			}
		stmt.setString(idx++, routecontrol.isReliefDriver() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getReturnStatus());
		stmt.setInt(idx++, routecontrol.getFlagForRAError());
		
		// Update only: the id fills the WHERE parameter, which is the last placeholder in the
		// statement.
		if (!createOperation) {
			stmt.setLong(idx, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no row raises SQLException with vendor code 1403, so a missing
		// record is not taken as stored.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	@Override
	protected void actionsAfterStorePO(RouteControl routeControl) throws ServerArchipelException {
		// After every store, the packing notes' deadline is kept in step with the route control's
		// packing deadline.
		pdPackingNote.updateColumn("PACKINGNOTE", "ROUTECONTROL_ID", routeControl.getID(), "DEADLINE",
				routeControl.getPackingDeadline(), Types.TIME);
		if (hasBagTag()) {
			pdBagTag.updateDrivingDate(routeControl.getID());
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception {
		 createOrStore(stmt, po, sysUserID, false);
	}

    @Override
    public String getDBColumnByProperty(String property) {
        // The language id is read from the session on every call, even for properties that do not
        // use it. Calling this method therefore requires a session with a current language.
        String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
        if ("routenr".equals(property)) {
            return "ROUTE.ROUTENUMBER";
        } else if (property.equals("route")) {
            return "R.ROUTENUMBER";
        } else if ("depot".equals(property)) {
            return "DEPOT.CODE";
        } else if ("driver".equals(property)) {
            return "EMPLOYEE.NAME";
        } else if ("drivernumber".equals(property)) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        } else if ("truck".equals(property)) {
            return "TRUCK.DESCRIPTION";
        } else if (property.equals("drivingDate")) {
            return "A.DRIVINGDATE";
        } else if (property.equals("originalDrivingDate")) {
            return "A.ORIGINALDRIVINGDATE";
        } else if (property.equals("packingstatus")) {
            return "A.PACKINGSTATUS";
        } else if (property.equals("settlementstatus")) {
            return "A.SETTLEMENTSTATUS";
        } else if (property.equals("soilcountstatus")) {
            return "A.SOILCOUNTSTATUS";
        } else if (property.equals("invoicesGenerated")) {
            return "A.INVOICESGENERATED";
        } else if (property.equals("soilTicketPrinted")) {
            return "A.SOILTICKETSPRINTED";
        } else if (property.equals("routeListPrinted")) {
            return "A.ROUTELISTPRINTED";
        } else if (property.equals("packingDeadline")) {
            return "A.PACKINGDEADLINE";
        } else if (property.equals("loadingDock")) {
            return "A.LOADINGDOCK";
        } else if (property.equals("startTime")) {
            return "A.STARTTIME";
        } else if (property.equals("returnDate")) {
            return "A.RETURNDATE";
        } else if (property.equals("returnTime")) {
            return "A.RETURNTIME";
        } else if (property.equals("totalChargePreBilled")) {
            return "A.TOTALCHARGEPREBILLED";
        } else if (property.equals("totalChargeMinusAdj")) {
            return "A.TOTALCHARGEMINUSADJ";
        } else if (property.equals("totalChargePlusAdj")) {
            return "A.TOTALCHARGEPLUSADJ";
        } else if (property.equals("totalChargeUndelivered")) {
            return "A.TOTALCHARGEUNDELIVERED";
        } else if (property.equals("totalChargePayThisAmnt")) {
            return "A.TOTALCHARGEPAYTHISAMNT";
        } else if (property.equals("totalChargeCollections")) {
            return "A.TOTALCHARGECOLLECTIONS";
        } else if (property.equals("totalCodPreBilled")) {
            return "A.TOTALCODPREBILLED";
        } else if (property.equals("totalCodMinusAdj")) {
            return "A.TOTALCODMINUSADJ";
        } else if (property.equals("totalCodPlusAdj")) {
            return "A.TOTALCODPLUSADJ";
        } else if (property.equals("totalCodUndelivered")) {
            return "A.TOTALCODUNDELIVERED";
        } else if (property.equals("totalCodPayThisAmnt")) {
            return "A.TOTALCODPAYTHISAMNT";
        } else if (property.equals("totalCodDelayed")) {
            return "A.TOTALCODDELAYED";
        } else if (property.equals("totalCashCollected")) {
            return "A.TOTALCASHCOLLECTED";
        } else if (property.equals("voucherAmount")) {
            return "A.VOUCHERAMOUNT";
        } else if (property.equals("overageAmount")) {
            return "A.OVERAGEAMOUNT";
        } else if (property.equals("plant")) {
            return "A.PLANT_ID";
        } else if (property.equals("routeControlID")) {
            return "A.ROUTECONTROL_ID";
        } else if (property.equals("route_id")) {
            return "A.ROUTE_ID";
        } else if (property.equals("startmileage")) {
            return "A.STARTMILEAGE";
        } else if (property.equals("endmileage")) {
            return "A.ENDMILEAGE";
        } else if (property.equals("straightevenreturnstatus")) {
            return "A.STRAIGHTEVENRETURNSTATUS";
        } else if (property.equals("pocketpcstatus")) {
            return "A.POCKETPCSTATUS";
        } else if (property.equals("routesettlementprinted")) {
            return "A.ROUTESETTLEMENTPRINTED";
        } else if (property.equals("activestockcompleted")) {
            return "A.ACTIVESTOCKCOMPLETED";
        } else if (property.equals("bulkputuproutecompleted")) {
            return "A.BULKPUTUPROUTECOMPLETED";
        } else if (property.equals("OPTIMIZINGSTATUS")) {
            return "A.OPTIMIZINGSTATUS";
        } else if (property.equals("exportdate")) {
            return "A.EXPORTDATE";
        } else if (property.equals("DELIVERYSCHEMECODE")) {
            return "DS.CODE";
        } else if (property.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        } else if (property.equals("truckReloadCalculated")) {
            return "A.TRUCKRELOADCALCULATED";
        } else if (property.equals("sortingStatus")) {
            return "A.SORTINGSTATUS";
        } else if (property.equals("ROUTEMANAGER_NUMBER")) {
            return "MNG.EMPLOYEENUMBER";
        } else if (property.equals("ROUTEMANAGER_NAME")) {
            return "MNG.NAME";
        } else if (property.equals("RELIEFDRIVER")) {
            return "A.RELIEFDRIVER";
        } else if ("bdeScNoStops".equals(property)) {
            // This counts stops with status 0, 3 or 4 that either have no route stop or whose
            // route stop type is not 1. nvl turns a missing routestop_id into 0, so stops without
            // a route stop are counted. The subquery depends on the outer alias a.
            return " (select count(*) "
                 + "from stop st "
                 + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                 + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                 + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";

        } else if ("bdeScStopsInProgress".equals(property)) {
            // These are the same stops as bdeScNoStops, narrowed to those where soil count or
            // inscan has started. This count can never exceed bdeScNoStops.
            return "(select count(*) "
                 + "from stop st "
                 + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                 + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                 + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                 + "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";

        } else if ("bdeScPercentage".equals(property)) {
            // This gives the share of qualifying stops already started, as 0 to 100. A route with
            // no qualifying stops yields 0 instead of dividing by zero. For example, 4 qualifying
            // stops with 3 started gives 100 * 3 / 4 = 75. The numerator must repeat the same
            // filter as bdeScStopsInProgress and the denominator the same filter as bdeScNoStops,
            // or the three values stop agreeing.
            return " ( case when  (select count(*) "
                 + "from stop st "
                 + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                 + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                 + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
                 + " = 0 then 0 "
                 + " else ( "
                 + " 100 * (select count(*) from stop st "
                 + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                 + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                 + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                 + "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) "
                 + " / "
                 + " (select count(*) "
                 + "from stop st "
                 + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                 + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                 + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
                 + " ) "
                 + " end) ";


        } else if (property.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        } else if ("district".equals(property)) {
            return "DI.CODE";
        } else if (property.equals("DEPOTID")) {
            // This uses the table name route, not an A-based alias. The calling query must join
            // ROUTE without aliasing it.
            return "route.depot_id ";

        } else if (property.equals("BTSC_DRIVINGDATE")) {
            // The BTSC_ keys use the aliases rc, r, d and dd rather than A. They are only valid in
            // a query that defines those aliases.
            return "rc.drivingdate";
        } else if (property.equals("BTSC_ROUTENUMBER")) {
            return "r.routenumber";
        } else if (property.equals("BTSC_ROUTEDESCRIPTION")) {
            return "r.description";
        } else if (property.equals("BTSC_PACKINGSTATUS")) {
            return "rc.packingstatus";
        } else if (property.equals("BTSC_ORIGINALDRIVINGDATE")) {
            return "rc.originaldrivingdate";
        } else if (property.equals("BTSC_PACKINGDEADLINE")) {
            return "rc.packingdeadline";
        } else if (property.equals("BTSC_DAYNUMBER")) {
            return "d.daynumber";
        } else if (property.equals("BTSC_DAYCODE")) {
            return "dd.code";
        } else if (property.equals("BTSC_DAYDESCRIPTION")) {
            return "dd.description";
        } else if (property.equals("BTSC_TIMESTAMP")) {
            return "rc.timestamp";
        } else if (property.equals("ScrutinyStatus")) {
            return "A.SCRUTINYSTATUS";
        } else if (property.equals("PackingNoteGeneration")) {
            return "A.PACKINGNOTEGENERATION";
        } else if (property.equals("route.DISTRICT_ID")) {
            return "ROUTE.DISTRICT_ID";
        } else if (property.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        } else if ("plantDistrictManager".equals(property)) {
            return "E.EMPLOYEE_ID";
        } else if ("routeManager".equals(property)) {
            return "RM.EMPLOYEE_ID";
        } else if (property.equals("expenseparking")) {
            return "A.expenseparking";
        } else if (property.equals("expensetolls")) {
            return "A.expensetolls";
        } else if (property.equals("expensefuel")) {
            return "A.expensefuel";
        }  else if (property.equals("expenserepair")) {
            return "A.expenserepair";
        }  else if (property.equals("expensefood")) {
            return "A.expensefood";
        }  else if (property.equals("expenselodging")) {
            return "A.expenselodging";
        } else if (property.equals("raandroidversion")) {
            return "A.raandroidversion";
        } else if (property.equals("emailstatuscntusagerpt")) {
            return "A.EMAILSTATUSCNTUSAGERPT";
        } else if (property.equals("SCHEDULEDSTARTTIME")) {
            return "ROUTE.STARTTIME";
        } else if (property.equals("SCHEDULEDENDTIME")) {
            return "ROUTE.ENDTIME";
        } else if (property.equals("packingDay")) {
            // The code is filtered on the session language. A packing day with no row in that
            // language gives NULL.
            return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " + languageID + ")";
        } else if (property.equals("packingDayDesc")) {
            return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", languageID);
        } else if (property.equals("routeCode")) {
            return "ROUTE.ROUTECODE";
        } else if (property.equals("RETURNSTATUS")) {
            return "A.RETURNSTATUS";
        } else if (property.equals("PLANTID")) {
            return "A.PLANT_ID";
        } else if (property.equals("startRADownloadTimestamp")) {
            // This is the start of the most recent download, or NULL when none exist.
            return " (select max(STARTDOWNLOADTIMESTAMP) "
                    + "      from ROUTECONTROLRADOWNLOAD "
                    + "     where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
        } else if (property.equals("endRADownloadTimestamp")) {
            // This takes the end timestamp of the download with the latest start. It is NULL when
            // there are no downloads, or when the latest one has no end recorded.
            return " (select ENDDOWNLOADTIMESTAMP "
                    + "       from ROUTECONTROLRADOWNLOAD "
                    + "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "        and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) "
                    + "                                        from ROUTECONTROLRADOWNLOAD "
                    + "                                       where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";
        } else if (property.equals("attemptsRADownload")) {
            // Because of the group by, a route control with no download rows yields NULL here
            // rather than 0.
            return " (select count(ROUTECONTROLRADOWNLOAD_ID) "
                    + "       from ROUTECONTROLRADOWNLOAD "
                    + "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "      group by ROUTECONTROL_ID) ";
        } else if (property.equals("routeFinalizationStatus")) {
            // This is a scalar subquery, so it yields NULL when the route control has no extra
            // info row.
            return " (select RCEI2.FINALIZATIONSTATUS "
                    + "       from ROUTECONTROLEXTRAINFO RCEI2 "
                    + "      where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
        }  else {
            // Every property not mapped above is rejected. A new sortable or filterable property
            // needs its own branch here.
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * This loads the route control for a route on a given driving date, with neither the completed
     * nor the invoiced ones filtered out.
     */
    public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate) throws ServerArchipelException {
        return getRouteControlForRouteAndDate(routeID, deliveryDate, false);
    }

    /**
     * Invoiced route controls are still included by this overload.
     */
    public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate,
                                                       boolean excludeCompletedRouteControl) throws ServerArchipelException {
        return getRouteControlForRouteAndDate(routeID, deliveryDate, excludeCompletedRouteControl, false);
    }

    /**
     * Returns null when no row matches or when the query fails after the exception has been passed
     * to the handler. Plant, country and currency are filled only with the ids and decimals
     * selected here.
     */
    public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate,
                                                       boolean excludeCompletedRouteControl, boolean excludeInvoicedRouteControl) throws ServerArchipelException {

        RouteControl routecontrol;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The order of this select list is the contract for the positional reads below.
            // Adding, removing or moving a column means shifting every later rs.get call,
            // including the depot skip of two.
            String sqlStatement =
                    "select RC.ROUTECONTROL_ID, "
                            + "\t\t\t  RC.ROUTE_ID,  "
                            + "\t\t\tRC.ROUTELISTPRINTED,  "
                            + "\t\t\tRC.SOILTICKETSPRINTED,  "
                            + "\t\t\tRC.INVOICESGENERATED,  "
                            + "\t\t\tRC.SOILCOUNTSTATUS,  "
                            + "\t\t\tRC.SETTLEMENTSTATUS,  "
                            + "\t\t\tRC.PACKINGSTATUS,  "
                            + "\t\t\tRC.ORIGINALDRIVINGDATE,  "
                            + "\t\t\tRC.DRIVINGDATE,  "
                            + "\t\t\tRC.PACKINGDAY_ID,  "
                            + "\t\t\tRC.OVERAGEAMOUNT,  "
                            + "\t\t\tRC.VOUCHERAMOUNT,  "
                            + "\t\t\tRC.TOTALCASHCOLLECTED,  "
                            + "\t\t\tRC.TOTALCODDELAYED,  "
                            + "\t\t\tRC.TOTALCODPAYTHISAMNT,  "
                            + "\t\t\tRC.TOTALCODUNDELIVERED, "
                            + "\t\t\tRC.TOTALCODPLUSADJ,  "
                            + "\t\t\tRC.TOTALCODMINUSADJ,  "
                            + "\t\t\tRC.TOTALCODPREBILLED,  "
                            + "\t\t\tRC.TOTALCHARGECOLLECTIONS,  "
                            + "\t\t\tRC.TOTALCHARGEPAYTHISAMNT, "
                            + "\t\t\tRC.TOTALCHARGEUNDELIVERED,  "
                            + "\t\t\tRC.TOTALCHARGEPLUSADJ,  "
                            + "\t\t\tRC.TOTALCHARGEMINUSADJ,  "
                            + "\t\t\tRC.TOTALCHARGEPREBILLED,  "
                            + "\t\t\tRC.RETURNTIME, "
                            + "\t\t\tRC.RETURNDATE,  "
                            + "\t\t\tRC.STARTTIME,  "
                            + "\t\t\tRC.LOADINGDOCK,  "
                            + "\t\t\tRC.PACKINGDEADLINE,  "
                            + "\t\t\tRC.SYSTEMUSER_ID,  "
                            + "\t\t\tRC.TIMESTAMP,  "
                            + "\t\t\tRC.PLANT_ID,  "
                            + "\t\t\tCURRENCY.DECIMALS,  "
                            + "\t\t\tCURRENCY.INVOICEAMOUNTDECIMALS,  "
                            + "\t\t\tROUTE.ROUTENUMBER,  "
                            + "\t\t\tROUTE.DESCRIPTION,  "
                            + "\t\t\tDEPOT.DEPOT_ID,  "
                            + "\t\t\tDEPOT.CODE,  "
                            + "\t\t\tDEPOT.DESCRIPTION,  "
                            + "\t\t\tRC.STRAIGHTEVENRETURNSTATUS,  "
                            + "\t\t\tRC.POCKETPCSTATUS, "
                            + "\t\t\t(select RI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RI where RI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)  "
                            + "from ROUTECONTROL RC  "
                            + "join PLANT on RC.PLANT_ID = PLANT.PLANT_ID  "
                            + "join COUNTRY on PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID  "
                            + "join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID  "
                            + "join ROUTE on ROUTE.ROUTE_ID = RC.ROUTE_ID  "
                            + "left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID "
                            + "where RC.ROUTE_ID = ?   "
                            + "and RC.DRIVINGDATE = ? "
                            + (excludeInvoicedRouteControl ? " and RC.INVOICESGENERATED != 3 " : "")
                            + (excludeCompletedRouteControl ? " and RC.SETTLEMENTSTATUS  != 3 " : "");
            // The flags are written into the SQL text, so each flag combination is a distinct
            // statement.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, routeID);
            // No increment here because this is the last bind parameter. The optional filters add
            // no placeholders.
            stmt.setDate(idx, deliveryDate);

            rs = stmt.executeQuery();

            // Only the first matching row is mapped, and any further rows for the same route and
            // date are ignored. No match returns null.
            if (!rs.next()) {
                return null;
            }

            idx = 1;
            routecontrol = new RouteControl(rs.getLong(idx++));
            routecontrol.setRoute(new Route(rs.getLong(idx++)));
            // Only an exact "Y" counts as printed. NULL or any other value maps to false.
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));

            long packingDayId = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routecontrol.setPackingDay(new Day(packingDayId));
            } else {
                // A NULL PACKINGDAY_ID is not left empty. It falls back to day id 1, so callers
                // always get a packing day.
                routecontrol.setPackingDay(new Day(1L));
            }

            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));

            // Per JDBC, getLong returns 0 for a NULL column, so a missing system user shows up as
            // 0.
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));

            // Country and currency carry no ids. Only the currency decimal settings from the plant
            // country's default currency are set.
            Plant plant = new Plant(rs.getLong(idx++));
            Country country = new Country();
            Currency currency = new Currency();
            currency.setDecimals(rs.getInt(idx++));
            currency.setInvoiceAmountDecimals(rs.getInt(idx++));
            country.setDefaultCurrency(currency);
            plant.setCountry(country);
            routecontrol.setPlant(plant);

            // getInt returns 0 if the route number is NULL.
            routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
            routecontrol.getRoute().setDescription(rs.getString(idx++));

            long depotID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routecontrol.getRoute().setDepot(new Depot(depotID));
                routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
                routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
            } else {
                // Depot code and description are skipped when the depot id is NULL so the index
                // still points at STRAIGHTEVENRETURNSTATUS. The two skipped columns are always
                // NULL in that case, because DEPOT comes from the left outer join.
                idx += 2;
            }

            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            
            // This is the last select column, so idx is read without advancing. The extra info
            // object is created only when the scalar subquery returns a value. A route control
            // with no ROUTECONTROLEXTRAINFO row keeps whatever extra info the constructor left.
            int truckLoadStatus = rs.getInt(idx);
            if (!rs.wasNull()) {
                routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo());
                routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
            }

            return routecontrol;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }

        // This is reached only when the try block did not return, that is, after an exception was
        // handed to the handler.
        return null;
    }

    /**
     * Returns null when no route control exists for the plant code, route number and driving date;
     * only the first row is read.
     */
    public RouteControl getRouteControlForRouteNumberAndDate(String plantCode, int routeNumber, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        RouteControl routeControl = null;

        try {
            // The extra columns after the route control block are read by position after
            // createRouteControlObject, so their order here must match the reads below.
            sqlStatement = "select " + getRouteControlColumnsForSQL() +
                    ", \t\t\tCURRENCY.DECIMALS, " +
                    " \t\t\tCURRENCY.INVOICEAMOUNTDECIMALS, " +
                    " \t\t\tR.ROUTENUMBER, " +
                    " \t\t\tR.DESCRIPTION, " +
                    " \t\t\tR.DAYSBEFORETOGENERATEGARMDELN, " +
                    " \t\t\tDEPOT.DEPOT_ID, " +
                    " \t\t\tDEPOT.CODE, " +
                    " \t\t\tDEPOT.DESCRIPTION " +
                    " from ROUTECONTROL RC " +
                    " join PLANT P on RC.PLANT_ID = P.PLANT_ID " +
                    " join COUNTRY on P.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
                    " join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID " +
                    " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " +
                    " left outer join DEPOT on DEPOT.DEPOT_ID = R.DEPOT_ID " +
                    "\tleft outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and R.PLANT_ID = EMPLOYEE.PLANT_ID" +
                    " where P.CODE = ? " +
                    "  and R.ROUTENUMBER = ? " +
                    "  and RC.DRIVINGDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, plantCode);
            stmt.setInt(2, routeNumber);
            stmt.setDate(3, drivingDate);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;

                routeControl = new RouteControl();

                index = createRouteControlObject(rs, routeControl, index);

                Country country = new Country();
                Currency currency = new Currency();
                // Country and currency are built fresh and only carry the currency decimals; no
                // IDs are filled in.
                currency.setDecimals(rs.getInt(index++));
                currency.setInvoiceAmountDecimals(rs.getInt(index++));
                country.setDefaultCurrency(currency);
                routeControl.getPlant().setCountry(country);

                routeControl.getRoute().setRouteNumber(rs.getInt(index++));
                routeControl.getRoute().setDescription(rs.getString(index++));
                routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++));

                // A depot is attached only when the outer join found one. Code and description are
                // read only then, which is fine because they are the last columns.
                long depotID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.getRoute().setDepot(new Depot(depotID));
                    routeControl.getRoute().getDepot().setCode(rs.getString(index++));
                    routeControl.getRoute().getDepot().setDescription(rs.getString(index));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeControl;
    }

    private static String getRouteControlColumnsForSQL() {
        return "RC.ROUTECONTROL_ID," +
                " RC.ROUTE_ID," +
                " RC.ROUTELISTPRINTED," +
                " RC.SOILTICKETSPRINTED, " +
                " RC.INVOICESGENERATED, " +
                " RC.SOILCOUNTSTATUS, " +
                " RC.SETTLEMENTSTATUS, " +
                " RC.PACKINGSTATUS, " +
                " \t\t\tRC.ORIGINALDRIVINGDATE, " +
                " RC.DRIVINGDATE," +
                " RC.PACKINGDAY_ID," +
                " 1," +
                " RC.OVERAGEAMOUNT," +
                " RC.VOUCHERAMOUNT," +
                " RC.TOTALCASHCOLLECTED," +
                " RC.TOTALCODDELAYED, " +
                " \t\t\tRC.TOTALCODPAYTHISAMNT," +
                " RC.TOTALCODUNDELIVERED," +
                " RC.TOTALCODPLUSADJ," +
                " RC.TOTALCODMINUSADJ," +
                " RC.TOTALCODPREBILLED," +
                " RC.TOTALCHARGECOLLECTIONS, " +
                " \t\t\tRC.TOTALCHARGEPAYTHISAMNT," +
                " RC.TOTALCHARGEUNDELIVERED," +
                " RC.TOTALCHARGEPLUSADJ," +
                " RC.TOTALCHARGEMINUSADJ," +
                " RC.TOTALCHARGEPREBILLED, " +
                " \t\t\tRC.RETURNTIME," +
                " RC.RETURNDATE," +
                " RC.STARTTIME," +
                " RC.LOADINGDOCK," +
                " RC.PACKINGDEADLINE," +
                " RC.SYSTEMUSER_ID," +
                " RC.TIMESTAMP," +
                " RC.PLANT_ID, " +
                " \t\t\tRC.STRAIGHTEVENRETURNSTATUS, " +
                " RC.POCKETPCSTATUS";
    }

    /**
     * Reads the columns in exactly the order listed by getRouteControlColumnsForSQL, starting at
     * index, and returns the next unread index so callers can continue with their own columns. Any
     * change to the column list must be mirrored here.
     */
    private static int createRouteControlObject(ResultSet rs, RouteControl routeControl, int index) throws SQLException {
        routeControl.setID(rs.getLong(index++));
        routeControl.setRoute(new Route(rs.getLong(index++)));
        // Only the string "Y" counts as printed; null or any other value gives false.
        routeControl.setRouteListPrinted(("Y".equals(rs.getString(index++))) ? true : false);
        routeControl.setSoilTicketPrinted(("Y".equals(rs.getString(index++))) ? true : false);
        routeControl.setInvoicesGenStatus(rs.getInt(index++));
        routeControl.setSoilcountstatus(rs.getInt(index++));
        routeControl.setSettlementstatus(rs.getInt(index++));
        routeControl.setPackingstatus(rs.getInt(index++));
        routeControl.setOriginalDrivingDate(rs.getDate(index++));
        routeControl.setDrivingDate(rs.getDate(index++));

        // Both this value and the next column can set the packing day; when both are non-null the
        // second one wins.
        long id11 = rs.getLong(index++);
        if (!rs.wasNull()) {
            routeControl.setPackingDay(new Day(id11));
        }
        long id12 = rs.getLong(index++);
        if (!rs.wasNull()) {
            routeControl.setPackingDay(new Day(id12));
        }

        routeControl.setOverageAmount(rs.getDouble(index++));
        routeControl.setVoucherAmount(rs.getDouble(index++));
        routeControl.setTotalCashCollected(rs.getDouble(index++));
        routeControl.setTotalCodDelayed(rs.getDouble(index++));
        routeControl.setTotalCodPayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalCodUndelivered(rs.getDouble(index++));
        routeControl.setTotalCodPlusAdj(rs.getDouble(index++));
        routeControl.setTotalCodMinusAdj(rs.getDouble(index++));
        routeControl.setTotalCodPreBilled(rs.getDouble(index++));
        routeControl.setTotalChargeCollections(rs.getDouble(index++));
        routeControl.setTotalChargePayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalChargeUndelivered(rs.getDouble(index++));
        routeControl.setTotalChargePlusAdj(rs.getDouble(index++));
        routeControl.setTotalChargeMinusAdj(rs.getDouble(index++));
        routeControl.setTotalChargePreBilled(rs.getDouble(index++));

        // Times are only set when the column is non-null, so the object keeps its prior value
        // otherwise.
        Time timex;
        timex = rs.getTime(index++);
        if (!rs.wasNull()) {
            routeControl.setReturnTime(timex);
        }
        routeControl.setReturnDate(rs.getDate(index++));
        timex = rs.getTime(index++);
        if (!rs.wasNull()) {
            routeControl.setStartTime(timex);
        }
        routeControl.setLoadingDock(rs.getString(index++));

        Time packingDate = rs.getTime(index++);
        if (!rs.wasNull()) {
            routeControl.setPackingDeadline(packingDate);
        }

        routeControl.setSystemUserID(rs.getLong(index++));
        routeControl.setTimestamp(rs.getTimestamp(index++));

        //fill meta data
        Plant plant = new Plant(rs.getLong(index++));
        routeControl.setPlant(plant);

        routeControl.setStraightEvenReturnStatus(rs.getInt(index++));
        routeControl.setPocketPCStatus(rs.getInt(index++));
        return index;
    }

    public void lockRouteControl(long routeControlID) throws ServerArchipelException {
        lockRouteControl(routeControlID, "");
    }

    //locks routecontrol; waitForLock is appended to the "for update" clause (e.g. NOWAIT)
    public void lockRouteControl(long routeControlID, String waitForLock) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update " + waitForLock;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);

            // The result is not read; the query is run only to take the row lock.
            stmt.executeQuery();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns true as soon as the route control has a note other than packingNoteID in the
     * selected statuses. isDeliveryNote takes precedence over isPackingNote: delivery means packed
     * or printed (PN 25, 30), packing note means new only (10), neither means new or in progress
     * (10, 20). An internalBUId of 0 or less skips the business unit filter.
     */
    public boolean hasRouteControlPackingNotes(long routeControlID, long packingNoteID, boolean isDeliveryNote, boolean isPackingNote, long internalBUId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // Status IDs are looked up by code in the session locale and concatenated as numbers, so
        // they go into the SQL text rather than as parameters.
        long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
        long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

        try {
            sqlStatement = "select distinct P.PACKINGNOTE_ID from PACKINGNOTE P, ROUTECONTROL R ";

            if (isDeliveryNote) {
                sqlStatement = sqlStatement + "where P.STATUS_ID in (" + statusPacked + ", " + statusPrinted + ") and ";
            } else {
                if (isPackingNote) {
                    sqlStatement = sqlStatement + "where P.STATUS_ID = " + statusPackingNote + " and ";
                } else {
                    sqlStatement = sqlStatement + "where P.STATUS_ID in (" + statusPackingNote + ", " + statusInProgress + ") and ";
                }
            }

            sqlStatement = sqlStatement + "P.ROUTECONTROL_ID = R.ROUTECONTROL_ID and ";
            // The business unit parameter is appended only for a positive ID, and must be bound at
            // index 2 under the same condition below.
            sqlStatement = sqlStatement + "R.ROUTECONTROL_ID = ? " + ((internalBUId > 0) ? " and P.INTERNALPROCESSINGBU_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            if (internalBUId > 0) {
                stmt.setLong(2, internalBUId);
            }

            rs = stmt.executeQuery();

            // any packing note other than packingNoteID -> exit from the method
            while (rs.next()) {
                long pnID = rs.getLong(1);

                if (pnID != packingNoteID) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    // *************************
    //  UPDATE routeControl status
    // *************************

    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException {
        updateStatusOfRouteControlAfterProcessingNote(pn, false);
    }

    //updates routecontrol packingstatus for main business unit
    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn, boolean throwRCLockedException) throws ServerArchipelException {
        if (pn.getRouteControl() != null) {
            int updatePackingStatusSS = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS");
            boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

            int newRcPackingStatus;
            RouteControl rc = pn.getRouteControl();

            long rcInvoicesGenStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "INVOICESGENERATED", rc.getID());

            //  No other packed or printed notes: RC packing status becomes 3
            newRcPackingStatus = -1;

            // The note being processed is excluded from the check, so a route control whose only
            // packed or printed note is this one still moves to status 3.
            if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, -1)) {
                newRcPackingStatus = 3;
            }

            //  No other open (status 10 or 20) notes: RC packing status becomes 4
            if (((rcInvoicesGenStatus > 1L) ||
                    (updatePackingStatusSS == 0) ||
                    (isAMM && (rcInvoicesGenStatus == 3L))) &&
                    !hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, -1)) {
                newRcPackingStatus = 4;
            }

            try {
                // The NOWAIT lock makes a concurrent holder of this route control fail at once
                // instead of blocking, so the failure lands in the catch below and either becomes
                // a user-facing error or is only logged, depending on throwRCLockedException.
                lockAndGetUpdateInfo(rc, "NOWAIT");

                //update rc packingstatus!!!
                if (newRcPackingStatus > 0) {
                    updateRouteControlPackingStatus(rc.getID(), newRcPackingStatus);
                }
            } catch (Exception ex) {
                // When the lock fails the packing status update is skipped, but the internal
                // business unit update further down still runs if the exception is only logged.
                if (throwRCLockedException) {
                    DTORouteDeliveryDateInfo dtoInfo = getRouteInfoForRouteControl(pn.getRouteControl().getID());

                    // If the route info can't be loaded, the exception is still thrown, with an
                    // empty message.
                    String msgErr = (dtoInfo != null) ? "RouteControl for Route number " + dtoInfo.getRouteNumber() +
                            " on Driving date " + ABSDateUtils.formatSimpleDate(dtoInfo.getDeliveryDate()) +
                            " is used by another process. \n Packing Note can not be processed." : "";

                    throw new ServerArchipelException(msgErr, ex.getMessage(), ex);
                } else {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }

            //updates routecontrol packingstatus for internal business unit
            updateInternalBUPackingStatusAfterProcessingNote(pn);
        }
    }
    //------------------- updateStatusOfRouteControlAfterProcessingNote

    //updates routecontrol packingstatus for internal business unit
    private void updateInternalBUPackingStatusAfterProcessingNote(PackingNote pn) throws ServerArchipelException {
        // Runs only with the INTERNALCALC module and when the note has an internal processing
        // business unit; its ID limits both checks to that unit's notes.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && pn.getInternalProcessingBU() != null) {
            int internalPackingStatus = -1;

            // notes in status 10 or 20
            if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, pn.getInternalProcessingBU().getID())) {
                internalPackingStatus = 4;
            } else {
                // packed or printed notes
                if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, pn.getInternalProcessingBU().getID())) {
                    internalPackingStatus = 3;
                }
            }

            if (internalPackingStatus > 0) {
                updateRouteControlPackingStatusCodeForInternalBU(pn.getRouteControl().getID(), internalPackingStatus, pn.getInternalProcessingBU().getID());
            }
        }
    }
    //----------------- updateInternalBUPackingStatusAfterProcessingNote

    public void updateRouteControlAfterCancelInvoice(RouteControl routeControl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;

        try {

            sqlStatement = "update ROUTECONTROL set "
                    + " ROUTELISTPRINTED =  ?,"
                    + " SOILTICKETSPRINTED = ?,"
                    + " SOILCOUNTSTATUS = ?,"
                    + " INVOICESGENERATED = ?, "
                    + ((routeControl.getPocketPCStatus() == 3) ? " POCKETPCSTATUS = ?," : "")
                    + " SYSTEMUSER_ID = ?,"
                    + " TIMESTAMP = ? "
                    + " where ROUTECONTROL_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            // Parameter positions shift by one when the POCKETPCSTATUS placeholder is present,
            // hence the running index.
            int idx = 1;
            stmt.setString(idx++, "N");
            stmt.setString(idx++, "N");
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 1);

            if (routeControl.getPocketPCStatus() == 3) {
                stmt.setInt(idx++, 0);
            }

            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx, routeControl.getID());

            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        //--------------- updateRouteControlAfterCancelInvoice
    }

    public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
        updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, packingStatus, Types.NUMERIC);
    }

    /**
     * Lists route controls on the plant that serve the customer, are not at packing status 4, and
     * still have new or in-progress notes for the business unit. Sorted by route number, then
     * driving date.
     */
    public ArrayList getOutstandingRecords(long customerID, long plantID, long buID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {
            long statusPNNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusPNInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            // DISTINCT is needed because several stops or notes of one route control would
            // otherwise repeat it.
            sqlStatement = "SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE " +
                    "FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN " +
                    "WHERE STOP.CUSTOMER_LINK_ID = ? AND " +
                    "STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
                    "ROUTECONTROL.PACKINGSTATUS <> ? AND " +
                    "PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
                    "PN.STATUS_ID in (?, ?) AND " +
                    "PN.PROCESSBUSINESSUNIT_ID = ? AND " +
                    "ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND ROUTE.PLANT_ID = ? " +
                    "ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // 4 is the packing status that marks a route control as fully done, so those are left
            // out.
            stmt.setInt(2, 4);
            stmt.setLong(3, statusPNNew);
            stmt.setLong(4, statusPNInProgress);
            stmt.setLong(5, buID);
            stmt.setLong(6, plantID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                RouteControl rc = new RouteControl(rs.getLong(1));
                rc.setRoute(new Route());
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.setDrivingDate(rs.getDate(3));
                al.add(rc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return al;
    }


	public ArrayList getOutstandingNotInvoicedRecords(long customerID,
			long buID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList notInvoiced = new ArrayList();
		try {
			// Packing notes in status PN 10, 20 or 30 count as outstanding. The three IDs go into
			// an IN list, so their binding order does not matter.
			long statusPNNew = appServerCache.getStatusID(
					"PN", "10", getSession()
							.getLocale());
			long statusPNInProgress = appServerCache.getStatusID(
					"PN", "20", getSession()
							.getLocale());
			long statusPNProcessed = appServerCache.getStatusID(
					"PN", "30", getSession()
							.getLocale());
			sqlStatement = "SELECT ROUTECONTROL.ROUTECONTROL_ID, "
					+ "ROUTE.ROUTENUMBER, "
					+ "ROUTECONTROL.DRIVINGDATE, "
					+ "ROUTE.DESCRIPTION FROM ROUTE, ROUTECONTROL "
					+ "WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID "
					+ "AND ROUTECONTROL.PACKINGSTATUS > 0 "
					+ "AND ROUTECONTROL.ROUTECONTROL_ID in "
					+ "(select PACKINGNOTE.ROUTECONTROL_ID "
					+ "FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE "
					+ "WHERE INVOICEBUSINESSUNIT_ID = ? "
					+ "and nvl(INVOICEHEADER_ID, 0) = 0 "
					+ "AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
					+ "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "AND  DEPARTMENT.CUSTOMER_ID = ? "
					+ "and PACKINGNOTE.STATUS_ID in (?, ?, ?) "
					+ "AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "
					+ "  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				notInvoiced.add(rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On error, the handler runs and the rows read so far are returned.
			return notInvoiced;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return notInvoiced;
	}
	private DTORouteControlPackingStatus loadRouteControlPackingNoteStatus(
			long routeControlID, long internalBusinessUnitID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int countStatusNew = 0;
		int countStatusInProgress = 0;
		int countStatusPacked = 0;
		int countStatusProcessed = 0;
		int countStatusCancelled = 0;

		// The DTO is created with ID -1, and its counters stay 0 for codes that have no packing
		// notes or when the query fails.
		DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(
				-1L);

		try {
			// The IN list limits the codes to 10, 20, 25, 30 and 40, so the default case below
			// only ever receives "40". The business unit filter is added only for a positive ID,
			// and it takes the last placeholder.
			sqlStatement = ""
					+ "select S.CODE, count(P.PACKINGNOTE_ID)\n" + "  from PACKINGNOTE P, ROUTECONTROL R, STATUS S\n"
							+ " where P.STATUS_ID = S.STATUS_ID\n"
							+ "   and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID\n"
							+ "   and R.ROUTECONTROL_ID = ?\n"
							+ "   and S.CODE in (?, ?, ?, ?, ?)\n"
							+ (internalBusinessUnitID > 0 ? " and P.INTERNALPROCESSINGBU_ID = ? "
									: "") + " group by S.CODE";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");

			if (internalBusinessUnitID > 0)
				stmt.setLong(idx, internalBusinessUnitID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The column index is reset for every row: column 1 is the status code and column
				// 2 is its count.
				idx = 1;
				switch (rs.getString(idx++)) {
				case "10":
					countStatusNew = rs.getInt(idx);
					break;

				case "20":
					countStatusInProgress = rs.getInt(idx);
					break;

				case "25":
					countStatusPacked = rs.getInt(idx);
					break;

				case "30":
					countStatusProcessed = rs.getInt(idx);
					break;

				default:
					countStatusCancelled = rs.getInt(idx);
				}
			}

			dtoRouteControlPackingStatus.updateCounters(countStatusNew,
					countStatusInProgress, countStatusPacked,
					countStatusProcessed, countStatusCancelled);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dtoRouteControlPackingStatus;
	}

	/**
	 * Returns true if this business unit already has an invoice for the route control, or if the
	 * route control has no invoices at all. It returns false if only other business units invoiced
	 * it, or on error.
	 */
	public boolean canInvoiceForBU(long routeControlID, long buID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select count(*) "
					+ "from INVOICEHEADER "
					+ "where ROUTECONTROL_ID = ? "
					+ "and INVOICEBUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					return true;
			// The first statement is closed here because the variables are reused. The finally
			// block closes only the second pair.
			rs.close();
			stmt.close();
			sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next())
				if (rs.getInt(1) == 0)
					return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean result = false;
		try {
			// Matches a route control in POCKETPCSTATUS 1 or 3, or in 0 when its driver has a PDA
			// number or a mobile device. Counting by a single ROUTECONTROL_ID gives 0 or 1, so ==
			// 1 means it matches.
			stmt = con.prepareStatement("select count(rc.routecontrol_id) \tfrom routecontrol rc \twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and \t\t\t\t  rc.pocketpcstatus = 0) or \t\t\t\trc.pocketpcstatus = 1 or       rc.pocketpcstatus = 3) and \t\t\t\trc.routecontrol_id = ?");

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			rs.next();
			result = rs.getInt(1) == 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public List<RouteControl> getRouteControlforPDA(long employeeNr, long plantID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> routeControls = null;
		boolean settlementActive = systemSettingsAndModulesMgr
				.getBooleanSettingValue("SETTLEMENTACTIVE");
		try {
			// PLANT_ID is bound three times: truck, employee and route control all belong to the
			// same plant. Only status 3 routes are listed, and when settlement is active only
			// those with SETTLEMENTSTATUS 1. The list stays null if an error occurs before the
			// query runs.
			stmt = con.prepareStatement(
					"select RC.ROUTECONTROL_ID,       E.NAME,       T.DESCRIPTION,       RC.ROUTE_ID,       RCI.PAYMENTCOLLECTIONCONFIRM  from ROUTECONTROL RC  left outer join TRUCK T    on RC.TRUCKCODE = T.CODE   and T.PLANT_ID = ?  left outer join ROUTEEXTRAINFO RCI    on RC.ROUTE_ID = RCI.ROUTE_ID, EMPLOYEE E where RC.DRIVERNUMBER = ?   and RC.POCKETPCSTATUS = ?   and E.EMPLOYEENUMBER = RC.DRIVERNUMBER   and E.PLANT_ID = ?   and RC.PLANT_ID = ?\n"
							+ (settlementActive ? "   and RC.SETTLEMENTSTATUS = ?\n" : "\n")
							+ " order by RC.DRIVINGDATE");
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			stmt.setLong(3, 3);
			stmt.setLong(4, plantID);
			stmt.setLong(5, plantID);
			if (settlementActive) {
				stmt.setLong(6, 1);
			}

			rs = stmt.executeQuery();
			// The fetch size is used only as an initial capacity, and the list grows as rows are
			// added.
			routeControls = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				// The driver name and truck description come from this query's joins and overwrite
				// what loadInfo set. They are copied only when loadInfo produced the objects.
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				if (rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if (rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}
				RouteExtraInfo rei = new RouteExtraInfo(rs.getLong(4));
				rei.setPaymentCollectionConfirm(rs.getInt(5));
				rc.setRouteExtraInfo(rei);

				routeControls.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControls;
	}

	/**
	 * Option 1 marks the route ready for transfer (0 -> 3), option 2 resets it (3 -> 0), and any
	 * other value moves 1 -> 3. Each WHERE also checks the current status, so a call on a route
	 * control in another state updates no rows and raises no error.
	 */
	public void updateMarkTransfer(long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		try {
			if (option == 1) {
				// The BDE stop clean-up runs before the status update. It selects on
				// POCKETPCSTATUS = 0, so it must see the route control before it moves to 3.
				if (hasBDE())
					updateMarkTransferForBDE(routeControlID);
				sqlStatement = getMarkReadyForTransferQuery(packingNoteObligated, hasOnlyPickStops, combinedRouteLogistics);
			} else if (option == 2)
				sqlStatement = ("UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0" 
						+ updateFlagForRAError("FLAGFORRAERROR")
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3");
			else {
				sqlStatement = ("UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3"
						+ updateFlagForRAError("FLAGFORRAERROR")
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1");

			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			// Only the combined-logistics option 1 query has a fourth placeholder, for
			// MAINROUTECONTROL_ID. Binding it in any other case would fail.
			if ((option == 1) && combinedRouteLogistics) {
				stmt.setLong(index, routeControlID);
			}
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public void updateMarkReadyForTransfer(long routeControlID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = ("UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3"
						+ updateFlagForRAError("RC.FLAGFORRAERROR")
						+ "\r\n      \t\t RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\r\n"
						+ "      \t\t WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns ", column = 0, ". Its leading and trailing commas let it sit between the
	 * POCKETPCSTATUS assignment and SYSTEMUSER_ID, so it clears the RA error flag in every
	 * transfer update.
	 */
	private static String updateFlagForRAError(String columnName)
	{
		return ", " + columnName + " = 0, ";
	}

	/**
	 * Builds the option 1 update, which moves route controls from POCKETPCSTATUS 0 to 3. With
	 * combined route logistics the WHERE has two placeholders: the main route control and every
	 * route control linked to it through ROUTECONTROLEXTRAINFO.MAINROUTECONTROL_ID. The caller
	 * must bind the ID twice, after the system user and timestamp.
	 */
	private static String getMarkReadyForTransferQuery(
			boolean packingNoteObligated, boolean hasOnlyPickStops, boolean combinedRouteLogistics) {
		
		
		// The PACKINGSTATUS >= 2 condition applies only when packing notes are obligated and the
		// route has stops other than pick stops. Otherwise the status can move regardless of
		// packing.
		String packigStatusCheck = hasOnlyPickStops || !packingNoteObligated ? "" : "and PACKINGSTATUS >= 2 ";
		return (
				"UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3" 
						+ updateFlagForRAError("RC.FLAGFORRAERROR")
						+ " RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ? "
						+ (combinedRouteLogistics ?
							" where (RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" + 
							"    or (RC.ROUTECONTROL_ID in\r\n" + 
							"       (select RCEI.ROUTECONTROL_ID\r\n" + 
							"           from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
							"          where RCEI.MAINROUTECONTROL_ID = ?) and\r\n" + 
							"       RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n"
								: " WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck)
				);
	}



	/**
	 * When the DELETENOTVISITEDSTOPS setting is on, deletes the not visited stops of the route control
	 * that have no packing note, even return or invoice, and whose customer either has no delayed even
	 * exchange product active on the driving date or has no standard delivery line that is valid for
	 * the driving date.
	 */

	public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtRC = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSDL = null;
		PreparedStatement stmtPLPC = null;
		ResultSet rsRC = null;
		ResultSet rs = null;
		ResultSet rsSDL = null;
		ResultSet rsPLPC = null;
		try {
			int deleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			// -1 means the "*" size definition could not be found. The SDL query then matches
			// sizes exactly and binds no wildcard parameter.
			long sizeStarID = -1;
			try {
				sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			} catch (Exception e) {
				sizeStarID = -1;
			}
			Date drivingDate = null;
			// No row, meaning the status is not 0 or packing is below 2, leaves drivingDate null,
			// and the method does nothing.
			String sqlStatementRC = "SELECT "
					+ " DRIVINGDATE "
					+ " FROM ROUTECONTROL "
					+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";
			stmtRC = con.prepareStatement(sqlStatementRC);
			stmtRC.setLong(1, routeControlID);
			rsRC = stmtRC.executeQuery();
			if (rsRC.next()) drivingDate = rsRC.getDate(1);
			if (drivingDate != null) {
				// Candidate stops are route stops whose status is not 1 or 3 and that have no
				// packing note, straight even return or invoice header.
				String sqlStatement = " select stop_id from stop s "
						+ " where s.routestop_id is not null and s.status not in ( 1, 3) "
						+ " and s.routecontrol_id = ? and \n"
						+ " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n"
						+ " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id ) "
						+ " and not exists (select ih.stop_id\n from invoiceheader ih\n where ih.stop_id = s.stop_id)";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
				String sqlStatementPLPC = "select plpc.productlistpercustomer_id " +
						" from  \n"
						+ "                 productlistpercustomer plpc, stop s  where \n"
						+ "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n"
						+ "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n"
						+ "                  plpc.dateactive <= ? and plpc.dateinactive > ?   " ;
				stmtPLPC = con.prepareStatement(sqlStatementPLPC);
				String sqlStatementSDL = "select sdl.standarddeliveryline_id " +
						" from     productlistpercustomer plpc, productlistperdistribpoint plpd, \n"
						+ "    standarddeliveryline sdl, stop s  where \n"
						+ "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n"
						+ "    plpc.dateactive <= ? and plpc.dateinactive > ? and "
						+ "    plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n"
						+ "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n"
						+ (sizeStarID != -1 ? " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
						"    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n")
						+ "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n"
						+ "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n"
						+ "    sdl.dateactive <= ? and sdl.dateinactive > ? " ;

				stmtSDL = con.prepareStatement(sqlStatementSDL);
				while (rs.next()) {
					long stopid = rs.getLong(1);
					stmtPLPC.setLong(1, stopid);
					stmtPLPC.setDate(2, drivingDate);
					stmtPLPC.setDate(3, drivingDate);
					// The previous result set is closed before the same statement is re-executed
					// for the next stop.
					if (rsPLPC != null) rsPLPC.close();
					rsPLPC = stmtPLPC.executeQuery();
					// A customer with no active delayed-even-exchange product on the driving date
					// loses the stop at once when the setting is non-zero. With the setting at 0
					// it falls through to the SDL check, which still deletes nothing.
					if (!rsPLPC.next() && deleteNotVisitedStops != 0) deleteStop(stopid);
					else {
						int idx = 1;
						// Bind order follows the query text: stop, PLPC dates, the optional "*"
						// size ID, then SDL dates. Skipping the size ID when it is -1 keeps the
						// indexes aligned.
						stmtSDL.setLong(idx++, stopid);
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (sizeStarID != -1) {
							stmtSDL.setLong(idx++, sizeStarID);
						}
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (rsSDL != null) rsSDL.close();
						rsSDL = stmtSDL.executeQuery();
						boolean plpcValid = true;
						boolean deleteStop = true;
						// The loop ends at the first line that has no temporary stop on the
						// driving date while no earlier line had one, and the stop is kept. Once
						// any line has such a stop, plpcValid stays false, so later lines cannot
						// keep it. No lines at all means the stop is deleted.
						while (rsSDL.next() && deleteStop) {
							StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
							sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
							if (sdl.hasYearWeekStop(drivingDate)
									|| sdl.hasWeekStop(drivingDate)
									|| sdl.hasDateStop(drivingDate)) plpcValid = false;
							if (plpcValid) deleteStop = false;
						}
						if (deleteStop && deleteNotVisitedStops != 0)
							deleteStop(stopid);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;

		} finally {
			DbUtils.close(rsSDL, stmtSDL);
			DbUtils.close(rsPLPC, stmtPLPC);
			DbUtils.close(rs, stmt);
			DbUtils.close(rsRC, stmtRC);
		}
	}

	public void deleteStop(long stopId) throws ServerArchipelException {
		try {
			pdStop.remove(stopId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Returns null, not an empty list, when the route has no route control with packing status
	 * other than 4; callers must check for null.
	 */
	public ArrayList getNotCompletePackingRouteControls(long routeID)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// Declare a list of route controls
		ArrayList result = null;
		try {
			String sqlStmt = "select rc.routecontrol_id, rc.drivingdate "
					+ "from routecontrol rc " + "where rc.route_id = ? "
					+ "and rc.packingstatus <> 4 ";// packing not completed yet

			stmt = con.prepareStatement(sqlStmt);
			RouteControl rc = null;

			stmt.setLong(1, routeID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				rc.setDrivingDate(rs.getDate(2));
				// The list is created lazily, so it stays null when no row matches.
				if (result == null)
					result = new ArrayList();
				result.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/*
	 * The method returns the first route control of the given route with a
	 * driving date on or after the given date
	 */

	public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// Declare the return RouteControl
		RouteControl rc = null;
		try {
			String sqlStmt = "select rc.routecontrol_id \n "
					+ "from routecontrol rc, route r \n "
					+ "where rc.route_id = r.route_id \n "
					+ "      and rc.drivingdate >= ? \n " + "      and r.route_id = ? \n "
					+ "order by rc.drivingdate asc ";

			stmt = con.prepareStatement(sqlStmt);
			stmt.setDate(1, minDrivingDate);
			stmt.setLong(2, routeID);

			rs = stmt.executeQuery();

			// Only the earliest matching driving date is used; the query orders ascending so the
			// first row is the one wanted.
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	public void updateExportDate(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?,  "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// The export date is the current date only; the timestamp column keeps the full time
			// of the change.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(4, routeControlID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

	public int getNumberOfStops(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			// Counts stops with status 0, 3 or 4, leaving out those linked to a route stop of type
			// 1. A stop with no route stop (NULL or 0) is always counted; the outer join keeps
			// such stops in the result.
			sqlStatement = "select count(*) "
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// count(*) always returns exactly one row, so next() is not tested.
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public int getStopsInProgress(long routeControlID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			// Same stop set as getNumberOfStops, further limited to stops where soil counting or
			// inscanning has started.
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public int getPercentage(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int nos = 0;
		int sip = 0;
		int result = 0;
		try {
			sqlStatement = "select count(*)"
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			nos = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Runs the same count as getStopsInProgress. The statement and result set from the first
		// query are closed in its finally block before being reassigned here.
		try {
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			sip = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Guards against division by zero when the route control has no counted stops. Integer
		// division truncates: 2 of 3 stops in progress gives 200 / 3 = 66.
		if (nos == 0)
			result = 0;
		else
			result = 100 * sip / nos;

		return result;
	}

	public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// define the result list
		ArrayList al = null;
		try {
			String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER, "
					+ " PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,  "
					+ " STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE " + " ";

			// An empty id list adds no WHERE clause, so every row of the view is returned.
			if (!routeControlIds.isEmpty()) {
				sqlString += " WHERE "
						+ prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID",
								routeControlIds);
			}

			stmt = con.prepareStatement(sqlString);

			rs = stmt.executeQuery();
			// create a new "list"
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// for each row of the result set, create a new instance
				// and fill in its fields
				int idx = 1;
				VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				// Only the exact value "Y" counts as true; NULL or any other value gives false.
				vStockRoomPerRoute.getRoute().setPrintPickListRSC(
						"Y".equals(rs.getString(idx++)));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				// getLong returns 0 for a NULL column, so wasNull is checked right after the read
				// to tell a missing stock room apart from id 0; the check must stay directly after
				// this getLong.
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(
							new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				// Same NULL check as for the stock room; wasNull only refers to the most recent
				// getter call, so no other read may be placed between these two lines.
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(
							new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);

				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom()
							.setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
					idx++;
				}

				al.add(vStockRoomPerRoute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// clean up
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Update the field sortingstatus in the routecontrol table, for the
	 * routecontrol ids given.
	 * 
	 * action - selects the new sorting status and the sorting status the
	 * rows must currently have
	 * 
	 */
	public void updateRouteControlSortingStatus(ArrayList routes, int action)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		if (routes == null || routes.isEmpty())
			return;
		// build a comma separated string from the collection of route control
		// IDs
		Iterator it = routes.iterator();
		StringBuilder result = new StringBuilder("");
		while (it.hasNext()) {
			// The ids are cast to Long and written into the SQL text rather than bound, so every
			// element of routes must be a Long or a ClassCastException is thrown.
			ABSStringUtils.concatenateStringsToStringBuilder(result,
					new String[]{((Long) it.next()).longValue() + ", "});
		}
		String routeControlIDs = result.toString();
		// Every id is followed by ", ", so the last two characters are cut off; for ids 5 and 7
		// the text "5, 7, " becomes "5, 7". The early return for an empty list keeps substring
		// from getting a negative end.
		routeControlIDs = routeControlIDs.substring(0,
				routeControlIDs.length() - 2);
		try {
			sqlStatement = "UPDATE ROUTECONTROL SET SORTINGSTATUS = ?,  "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in ("
					+ routeControlIDs + ")";

			stmt = con.prepareStatement(sqlStatement);

			// Each action sets the new status (parameter 1) and the status rows must currently
			// have (parameter 4): 0 moves 0 to 1, 1 moves 1 to 0, 2 moves 2 to 1. Any other action
			// leaves parameters 1 and 4 unbound, so executeUpdate fails and the catch block rolls
			// back.
			switch (action) {
				case 0 :
					stmt.setLong(1, 1L);
					stmt.setLong(4, 0L);
					break;
				case 1 :
					stmt.setLong(1, 0L);
					stmt.setLong(4, 1L);
					break;
				case 2 :
					stmt.setLong(1, 1L);
					stmt.setLong(4, 2L);
					break;
				default :
					break;
			}
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate,
			long routeNumber) throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try {
			sqlStatement = ""
					+ "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r "
					+ "where r.ROUTE_ID=rc.ROUTE_ID "
					+ "and rc.SETTLEMENTSTATUS = 1 "
					+ "and rc.PLANT_ID = ? "
					+ "and rc.DRIVINGDATE > ? "
					+ "and r.ROUTENUMBER = ? "
					+ "and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) "
					+ "order by rc.DRIVINGDATE asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setDate(2, drivingDate);
			stmt.setLong(3, routeNumber);

			rs = stmt.executeQuery();
			// The driving date condition is strictly after the given date, unlike
			// getRCForOptimizingStatus which includes it. Only the earliest matching route control
			// is loaded; null is returned when none matches.
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc)
			throws ServerArchipelException {
		// Get a connection to the database
		Connection con = Transaction.getConnection();
		// Declare a statement
		PreparedStatement stmt = null;
		// define a ResultSet for the results
		ResultSet rs = null;
		// define the result list
		ArrayList al = null;

		try {

			// Returns only route control ids as Long values. The extra conditions come from the
			// selection criteria and are bound only when a WHERE clause was built.
			String sqlStatement = " SELECT A.ROUTECONTROL_ID "
					+ " FROM ROUTECONTROL A, ROUTE " + " WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";

			// append the string with the WHERE clause of the sql join sc
			String sqlWhere = getSQLWhere(sc);

			// "'Append' the WHERE clause to the SELECT statement"
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// set bind variables values in the String sql
				doBindVariables(stmt, sc);

			} // end if "there are bind variables"

			// execute the String sql as a SQL statement
			rs = stmt.executeQuery();

			// create a new "list"
			al = new ArrayList(rs.getFetchSize());

			// allocate a long instance (id field)
			Long id = null;

			while (rs.next()) {
				id = rs.getLong(1);
				al.add(id);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(
			SelectionCriteria sc, long custID, long routeID)
			throws ServerArchipelException {
		return getAllRouteControlsForSpecialOrders(sc, custID, routeID, false, false);
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(
			SelectionCriteria sc, long custID, long routeID, boolean assignRoute,
			boolean manualInvoice) throws ServerArchipelException {
		// Get a connection to the database
		Connection con = null;
		// Declare a statement
		PreparedStatement stmt = null;

		// define a ResultSet for the results
		ResultSet rs = null;

		// define a empty ArrayList
		ArrayList<RouteControl> al = new ArrayList<>();

		try {

			con = Transaction.getConnection();

			rs = null;

			String sqlStatement = " SELECT DISTINCT R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,"
					+ " A.ROUTECONTROL_ID, A.DRIVINGDATE" +

					"   FROM ROUTE R, ROUTECONTROL A" +

					"  WHERE A.ROUTE_ID = R.ROUTE_ID " +

					(!assignRoute
							? "   AND NOT EXISTS (SELECT 1" + "           FROM STOP S"
									+ "          WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID"
									+ "            AND S.Customer_Link_Id = ?"
									+ "            AND S.Status in (?, ?, ?)) "
							: "") +

					(manualInvoice
							? " AND EXISTS (SELECT 1" + "           FROM STOP S"
									+ "          WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID"
									+ "            AND S.Customer_Link_Id = ?"
									+ "            AND S.Status in (?, ?, ?)) "
							: "") +

					"   AND A.PLANT_ID = ?" + "    AND A.SETTLEMENTSTATUS = ?"
					+ "    AND A.POCKETPCSTATUS <> ? ";

			// A routeID of -1 or lower means no route filter; the same test must guard the
			// matching bind below or the parameter indexes shift.
			if (routeID > -1) {
				sqlStatement += " AND R.ROUTE_ID = ? ";
			}

			// append the string with the WHERE clause of the sql join sc
			String sqlWhere = getSQLWhere(sc);

			// "'Append' the WHERE clause to the SELECT statement"
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Bind order must follow the order the optional fragments appear in the SQL text: the
			// NOT EXISTS customer and status values, then the EXISTS ones, then plant, settlement
			// status and pocket PC status, then the route id, then the selection criteria starting
			// at the current index.
			if (!assignRoute) {
				stmt.setLong(index++, custID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
			}

			if (manualInvoice) {
				stmt.setLong(index++, custID);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant()
					.getID());
			// Settlement status must equal 1 and the pocket PC status must differ from 1.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);

			if (routeID > -1) {
				stmt.setLong(index++, routeID);
			}

			if (sqlWhere != null) {
				// set bind variables values in the String sql
				doBindVariables(index, stmt, sc);
			} // end if "there are bind variables"

			// execute the String sql as a SQL statement
			rs = stmt.executeQuery();

			// create a new "list"
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				index = 1;
				Route r = new Route(rs.getLong(index++));
				r.setRouteNumber(rs.getInt(index++));
				r.setDescription(rs.getString(index++));
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(r);
				al.add(rc);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(
			long plantId, long customerId, Date date, boolean spareRoute)
			throws ServerArchipelException {
		// A depot id of 0 means the customer has no active route stop; it is passed on unchanged.
		long depotId = getDepotIdForCustomer(customerId);
		if (spareRoute) {
			return getRouteControlsForSpareRoute(plantId, depotId, date);
		} else {
			return getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(
					plantId, depotId, customerId, date);
		}
	}

	private List<RouteControl> getRouteControlsForSpareRoute(long plantId,
			long depotId, Date date) throws ServerArchipelException {
		int drivingDay = ABSDateUtils.getABSDayOfWeek(date);
		// Without a house route on that day of the week no spare route control can be offered, so
		// the other queries are skipped.
		if (!pdRoute.hasHouseRouteOnDrivingDay(drivingDay))
			return Collections.<RouteControl>emptyList();
		// set start from date to today - 15 days
		Date startFromDate = ABSDateUtils.getDateMinusDays(Date.valueOf(LocalDate.now()),
				15);
		long businessUnitId = getSession().getCurrentBusinessUnit().getID();
		List<RouteControl> rcList1 = getAllRCForRouteDateSelected(businessUnitId,
				drivingDay, depotId, date);
		List<RouteControl> rcList2 = getRouteWithRCWithOrWithoutInvoice(plantId, depotId,
				businessUnitId, drivingDay, date, startFromDate);
		List<RouteControl> rcList3 = getNewRouteControlForRouteSelected(plantId, depotId,
				drivingDay, date, startFromDate);

		// keep only the first route control per route number
		Set<Integer> routeNumbers = new HashSet<>();

		// The lists are merged in a fixed order: route controls for the selected date first, then
		// existing ones with or without invoice, then new ones. HashSet.add returns false for a
		// route number already seen, so only the first route control per route number survives and
		// earlier lists win.
		return Stream.of(rcList1, rcList2, rcList3).flatMap(Collection::stream)
				.filter(rc -> routeNumbers.add(rc.getRoute().getRouteNumber()))
				.collect(Collectors.toList());
	}

	/**
	 * Find the depot ID of an active route stop of the given customer, 0 if
	 * there is none.
	 */
	private static long getDepotIdForCustomer(long customerId)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long depotId = 0;

		try {
			// NVL over the scalar subquery makes the query return one row even when no route stop
			// matches, giving 0 instead of an empty result. ROWNUM < 2 keeps the subquery to one
			// row when the customer has several active route stops, so which depot is returned
			// then is not defined.
			sqlStatement = "select \r\n"
					+ "    NVL(\r\n"
					+ "        (select R.DEPOT_ID\r\n"
					+ "         from ROUTESTOP RS\r\n"
					+ "         join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID\r\n"
					+ "         where RS.CUSTOMER_ID = ?\r\n"
					+ "           and RS.DATEACTIVE <= SYSDATE\r\n"
					+ "           and RS.DATEINACTIVE > SYSDATE\r\n"
					+ "           and ROWNUM < 2), \r\n" + "        0\r\n"
					+ "    ) as DEPOT_ID\r\n" + "from dual";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				depotId = rs.getLong(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return depotId;
	}

	/**
	 * Loads the route controls of active spare routes for the given driving day
	 * and depot that are not yet settled and have invoices of the given business
	 * unit on the given driving date in the current plant.
	 */
	private List<RouteControl> getAllRCForRouteDateSelected(long businessUnitId, int drivingDay, long depotId,
			java.sql.Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		try {

			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE, RC.ROUTECONTROL_ID  from ROUTECONTROL RC  join ROUTE R    on R.ROUTE_ID = RC.ROUTE_ID where R.SPAREROUTE = 'Y'   and R.DRIVINGDAY_ID = ?   and R.ACTIVE = 'Y'   and RC.SETTLEMENTSTATUS < ?   and RC.POCKETPCSTATUS in (?, ?)   and NVL(R.DEPOT_ID, 0) = ?   and RC.ROUTECONTROL_ID in        (select RTC.ROUTECONTROL_ID          from ROUTECONTROL RTC          join ROUTE RT            on RTC.ROUTE_ID = RT.ROUTE_ID          join INVOICEHEADER IH            on IH.ROUTECONTROL_ID = RTC.ROUTECONTROL_ID         where IH.INVOICEBUSINESSUNIT_ID = ?           and RTC.DRIVINGDATE = ?           and RTC.PLANT_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The plant filter comes from the session's current business unit rather than from an
			// argument, so a session without a current business unit fails here.
			long plantID = this.getSession().getCurrentBusinessUnit().getPlant().getID();
			stmt.setInt(index++, drivingDay);
			// The settlement status bound and the two pocket PC statuses are bound as parameters
			// in SQL order: SETTLEMENTSTATUS below 3, POCKETPCSTATUS in (0, 3).
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			// Routes with no depot match when depotId is 0, because the query compares
			// NVL(DEPOT_ID, 0) to this value.
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, businessUnitId);
			stmt.setDate(index++, date);
			stmt.setLong(index++, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(date);
				routeControl.setRoute(route);
				result.add(routeControl);

			}

		} catch (SQLException e) {
			// On a SQL error the handler is called and the rows read so far are returned; if the
			// handler does not throw, callers may get a partial or empty list instead of an error.
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Builds new, not yet stored route controls (id = negated route id) for the
	 * active spare routes of the plant and depot that have no route control with a
	 * driving date after startFromDate and up to date.
	 */
	private static List<RouteControl> getNewRouteControlForRouteSelected(long plantId, long depotId, int drivingDay, java.sql.Date date, java.sql.Date startFromDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {
			// The date window is exclusive at startFromDate and inclusive at date, so a route
			// control exactly on startFromDate does not stop a new one being built.
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE " + "  from ROUTE R " + " where R.DRIVINGDAY_ID = ? "
					+ "   and R.SPAREROUTE = 'Y' " + "   and R.ACTIVE = 'Y' " + "   and NVL(R.DEPOT_ID, 0) = ? " + "   and R.PLANT_ID = ? "
					+ "   and R.ROUTE_ID not in " + "       (select RC.ROUTE_ID " + "          from ROUTECONTROL RC where RC.DRIVINGDATE > ? and RC.DRIVINGDATE <= ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, drivingDay);
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, plantId);
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				// A new route control has no stored id yet, so it carries the negated route id;
				// e.g. route 42 gives id -42, which cannot collide with a stored positive id and
				// lets the route be recovered by negating again.
				RouteControl routeControl = new RouteControl(-route.getID());
				routeControl.setDrivingDate(date);
				routeControl.setOriginalDrivingDate(date);
				routeControl.setRoute(route);
				Plant plant = new Plant(plantId);
				routeControl.setPlant(plant);
				result.add(routeControl);

			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads the active spare routes of the plant and depot, with their route
	 * controls, that either have a route control invoiced by the given business
	 * unit in the period or a route control without any invoice in the period.
	 */
	private static List<RouteControl> getRouteWithRCWithOrWithoutInvoice(long plantId, long depotId, long businessUnitId, int drivingDay, java.sql.Date date, java.sql.Date startFromDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {

			// The first branch uses a strict upper bound on the driving date while the second
			// includes it, so invoiced route controls on the date itself do not qualify a route;
			// the left join with distinct yields one row per route and route control, and a route
			// without any route control returns a route control id of 0 from getLong.
			String sqlStatement = "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE, RTC.ROUTECONTROL_ID   from ROUTE R   left join ROUTECONTROL RTC    on RTC.ROUTE_ID = R.ROUTE_ID where R.DRIVINGDAY_ID = ?    and R.SPAREROUTE = 'Y'    and R.ACTIVE = 'Y'    and NVL(R.DEPOT_ID, 0) = ?    and R.PLANT_ID = ?    and (exists (select 1\r\n                  from ROUTECONTROL RTC\r\n                  join INVOICEHEADER IH\r\n                    on IH.ROUTECONTROL_ID = RTC.ROUTECONTROL_ID\r\n                 where IH.INVOICEBUSINESSUNIT_ID = ?\r\n                   and RTC.ROUTE_ID = R.ROUTE_ID\r\n                   and RTC.DRIVINGDATE > ?\r\n                   and RTC.DRIVINGDATE < ?)\r\n        or exists (select 1\r\n                     from ROUTECONTROL RTC2\r\n                    where RTC2.ROUTE_ID = R.ROUTE_ID\r\n                      and RTC2.DRIVINGDATE > ?\r\n                      and RTC2.DRIVINGDATE <= ?\r\n                      and not exists\r\n                    (select 1\r\n                             from INVOICEHEADER IH2\r\n                            where IH2.ROUTECONTROL_ID = RTC2.ROUTECONTROL_ID)))";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, drivingDay);
			stmt.setLong(index++, depotId);
			stmt.setLong(index++, plantId);
			stmt.setLong(index++, businessUnitId);
			// The window parameters are bound twice because the two exists branches each take the
			// period start and end, in this order.
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);
			stmt.setDate(index++, startFromDate);
			stmt.setDate(index++, date);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));
				// Each row's driving date is set to the requested date, not read from the row, so
				// a route control from earlier in the period is reported with the end date.
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(date);
				routeControl.setOriginalDrivingDate(date);
				routeControl.setRoute(route);
				Plant plant = new Plant(plantId);
				routeControl.setPlant(plant);
				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gets all not yet settled route controls of the plant and depot on the given
	 * date for a credit invoice, ordered by the status of the customer's stop.
	 */
	public ArrayList<RouteControl> getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(long plantId, long depotId, long customerId, java.sql.Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> result = new ArrayList<RouteControl>();
		try {

			// The left outer join keeps route controls without a stop for the customer; their null
			// status sorts per the database's null ordering, before the route number descending.
			String sqlStatement = "select R.ROUTE_ID,        R.ROUTENUMBER,        R.DESCRIPTION,        R.SPAREROUTE,       RC.ROUTECONTROL_ID   from ROUTECONTROL RC   join ROUTE R     on R.ROUTE_ID = RC.ROUTE_ID  left outer join STOP S  on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ?  where RC.DRIVINGDATE = ?    and RC.SETTLEMENTSTATUS < ?    and RC.POCKETPCSTATUS in (?, ?)    and NVL(R.DEPOT_ID, 0) = ? \t\tand R.PLANT_ID = ?  order by S.STATUS, R.ROUTENUMBER DESC ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, customerId);
			stmt.setDate(index++, date);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, depotId);
			// This is the last parameter, so index is not incremented; the row reading below
			// likewise reads the final column without incrementing.
			stmt.setLong(index, plantId);

			rs = stmt.executeQuery();
			while (rs.next()) {

				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setSpareRoute("Y".equals(rs.getString(index++)));

				RouteControl routeControl = new RouteControl(rs.getLong(index));
				routeControl.setDrivingDate(date);
				routeControl.setRoute(route);
				result.add(routeControl);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gets the route control, truck and stock room of the route on the given
	 * driving date.
	 */
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, java.sql.Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		try {

			String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID, " + "  V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " + " AND RC.ROUTE_ID = ? " + " AND RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeID);
			stmt.setDate(2, deliveryDate);

			rs = stmt.executeQuery();

			// Only the first matching row is used; if several route controls of the route share
			// the driving date, which one is returned depends on the database order.
			if (rs.next()) {

				int idx = 1;

				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				long idStockRoom = rs.getLong(idx++);
				// wasNull must be checked right after getLong, since getLong returns 0 for SQL
				// NULL and the next read would reset the flag.
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);

				// The managing business unit, code and name are read only when a stock room
				// exists, so for a truck without a stock room these columns are skipped and left
				// unread.
				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;

		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns null when the route has no route control on that date.
		return vStockRoomPerRoute;
	}

	/**
	 * Gets the route, truck and stock room of the given route control.
	 */
	public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;

		try {
			String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID, " + "  V.STOCKROOM_ID, V.STOCKROOM_CODE "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " + " AND RC.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();

			if (rs.next()) {

				int idx = 1;

				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);

				// Only the stock room code is available in this query; the managing business unit
				// and name are left unset.
				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns null when the route control id is not present in the view.
		return vStockRoomPerRoute;
	}
	
	/*
	 * Loads the imported route controls of the current plant, optionally
	 * restricted to those with pending route assistant transactions.
	 */
	public List<RouteControl> getImportedRouteControls(
			final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;

		boolean showPendingOnly = false;
		// Falls back to -1 when the session has no business unit or plant, which matches no
		// PLANT_ID row, so the result is then an empty list rather than all plants.
		long plantID = (getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null) ? //
				getSession().getCurrentBusinessUnit().getPlant().getID() : -1;

		try {
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n" + "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n" + "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending                  \n"
					+ "       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2 "
					+ "   AND A.PLANT_ID = " + plantID;

			if (sc != null) {
				// The showPendingOnly condition is not a real column, so it is taken out of the
				// criteria before getSQLWhere builds the clause; the passed criteria object is
				// changed by this.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// Unboxes the condition value, so a showPendingOnly condition holding null
					// throws and is routed to the exception handler.
					showPendingOnly = (Boolean) co.getValue();
					sc.removeCondition(co);
				}
			}
			// Keeps only route controls whose count of transactions with a status outside 2 and 4
			// is above zero, the same rule used for totalPending.
			if (showPendingOnly) {
				sqlStatement = sqlStatement
						+ " AND (select count(rat.routeassistanttransaction_id)"
						+ "from routeassistanttransaction rat\n"
						+ "          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";

			}

			// The first placeholder in the statement is the DAY_DESC language ID, so it is bound
			// as parameter 1 and any criteria bind variables start at 2.
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The criteria clause is appended after the fixed conditions, so its placeholders
				// come after the language placeholder and must keep that order in doBindVariables.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();

			// The list is created only after the query runs, so a caller sees null rather than an
			// empty list when preparing or executing fails.
			al = new ArrayList<RouteControl>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				// Column positions are reset for each row and must follow the SELECT list order
				// exactly; for example the first pending count is column 17 whether or not depot
				// and driver are present.
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(),
								rs.getString(idx++));
				id = rs.getLong(idx++);
				// wasNull refers to the last column read, so it must be checked right after the
				// depot ID and before any other getter is called.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot()
							.setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot()
							.setDescription(rs.getString(idx++));
				} else {
					// The depot columns are read in pairs after the ID, so a null depot still has
					// to advance the index past code and description, or the district columns
					// would be read from the wrong positions.
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(
						new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant()
						.setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant()
						.setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver()
							.setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver()
							.setName(rs.getString(idx++));
				} else {
					// Same skip for a route with no driver: the six pending counts follow, so the
					// index must move past employee number and name to land on the first count.
					idx += 2;
				}
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				// totalPending counts every pending transaction type, not just the five types
				// above, so it can exceed their sum.
				routecontrol.setTotalPending(rs.getInt(idx++));

				if (!al.add(routecontrol)) {
					break;
				}
			}
		} catch (Exception e) {
			// Errors are passed to the handler instead of being rethrown here; if it returns, the
			// method yields null for a failure before the list was created or a partial list
			// after.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads the basics route information for the passed route control id
	 * 
	 * @param routeControlID id of the RouteControl
	 * @return {@link RouteControl} loaded or NULL
	 */
	public RouteControl loadRouteControlMinInfo(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			String sqlStatement = "select A.ROUTECONTROL_ID,\r\n"
					+ "       A.ROUTE_ID,\r\n" + "       A.DRIVINGDATE,\r\n"
					+ "       A.ORIGINALDRIVINGDATE,\r\n"
					+ "       R.ROUTENUMBER,\r\n" + "       A.PLANT_ID,\r\n"
					+ "       R.DESCRIPTION,\r\n" + "       A.PACKINGSTATUS,\r\n"
					+ "       A.BULKPUTUPFIRSTTIMESTAMP,\r\n"
					+ "       R.DAYSBEFORETOGENERATEGARMDELN,\r\n"
					+ "       R.TWOWEEKLYSOILTURNAROUND, "
					+ "      R.DRIVINGDAY_ID\r\n"
					+ "  from ROUTECONTROL A, ROUTE R\r\n"
					+ " where A.ROUTE_ID = R.ROUTE_ID\r\n"
					+ "   and A.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// The index is set once outside the row check because at most one row is read for the
			// single route control ID.
			int index = 1;
			if (rs.next()) {
				long id = rs.getLong(index++);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(index++);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(index++));
				routecontrol.setOriginalDrivingDate(rs.getDate(index++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(index++));
				routecontrol.setPlant(new Plant(rs.getLong(index++)));
				routecontrol.getRoute().setDescription(rs.getString(index++));
				routecontrol.setPackingstatus(rs.getInt(index++));
				routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++));
				routecontrol.getRoute().setDaysBeforeToGenerateGarmDelN(
						rs.getInt(index++));
				// Only the exact value "Y" counts as true; null or any other value gives false.
				routecontrol.getRoute().setTwoWeeklySoilTurnaround(
						"Y".equals(rs.getString(index++)));
				// The last column is read without incrementing, since driving day ID is the final
				// field in the SELECT.
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(index)));

				// Transactions are loaded only when the route control row exists, so a null return
				// means no row matched.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(
						routecontrol.getID(),
						RouteAssistantTransaction.class));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Fills the extra info in place; on any failure the extra info is cleared and the error only
	 * logged, so callers never get an exception from here.
	 */
	private void fillRCExtraInfo(RouteControl routeControl) {
		// extra info
		try {
			routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(
					routeControl.getID()));
			genericLoad(routeControl.getRouteControlExtraInfo(), false,
					RouteControlExtraInfo.class);

			if (hasCombinedRouteLogistics()) {
				routeControl.getRouteControlExtraInfo().setMainRouteControl(
						pdRouteControlExtraInfo
								.getMainRouteControl(routeControl.getID()));
								
				// An already set route extra info is kept and not reloaded.
				if (routeControl.getRouteExtraInfo() == null) {
					routeControl.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(routeControl.getRoute().getID()));
				}
			}

		} catch (Exception e) {
			routeControl.setRouteControlExtraInfo(null);
			ExceptionHandlerServer.handleWithLogOnly(e,
					"");
		}
	}

	/**
	 * @param routeControlID id of the imported RouteControl
	 * @return RouteControl or null
	 * @throws ServerArchipelException
	 */
	public RouteControl getImportedRouteControlInfo(final long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		// Uses -1 when no plant is in the session, so the lookup then finds no route control.
		long plantID = (getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null) ? //
				getSession().getCurrentBusinessUnit().getPlant().getID() : -1;

		try {
			String sqlStatement = getStatementForImportedRouteControlInfo(
					routeControlID, plantID);
			stmt = con.prepareStatement(sqlStatement);

			// The language ID is the only placeholder; plant and route control IDs are written
			// into the SQL text by getStatementForImportedRouteControlInfo.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			// Only the first row is read; a route control that is not imported, not on the current
			// plant or missing returns null.
			if (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(),
								rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot()
							.setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot()
							.setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(
						new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant()
						.setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant()
						.setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver()
							.setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver()
							.setName(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Builds the same query as getImportedRouteControls, with the route control ID as an extra
	 * filter, so the column order and the reading code in both methods must stay in step.
	 */
	private String getStatementForImportedRouteControlInfo(
			final long routeControlID, final long plantID) {
		return "SELECT A.ROUTECONTROL_ID,\n"
				+ "       A.ROUTE_ID,\n"
				+ "       A.DRIVINGDATE,\n"
				+ "       R.ROUTENUMBER,\n"
				+ "       R.DESCRIPTION,\n"
				+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
				+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
				+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
				+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
				+ "      \n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)) totalPending                  \n"
				+ "       \n"
				+ "  FROM ROUTECONTROL A, \n"
				+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
				+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
				+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
				+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
				+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
				+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
				+ "   AND DP.Plant_Id = R.Plant_Id\n"
				+ "   AND A.Pocketpcstatus = 2 "
				+ "   AND A.PLANT_ID = " + plantID + "   AND A.Routecontrol_Id = " + routeControlID;
	}
	
	@Override
	@SuppressWarnings({ "all" })
	public List dynamicGetCollection(final SelectionCriteria sc) throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		String sqlWhere = null;
		boolean dnNotAssign = false;
		boolean shouldGenerateSoilTicketForRouteControl = false;
		boolean isNumberOfContainersColumnVisible = false;
		boolean isNumberOfNotProcessedPNColumnVisible = false;
		boolean isNumberOfEstimatedContainersColumnVisible = false;
		boolean hasKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
		boolean ssContainerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
		boolean hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);

		try {
			// Columns 81 and 7 are read before the visible-column set is rewritten below. They are
			// not mapped from the main result set; they drive the follow-up lookups after the row
			// loop.
			dnNotAssign = sc.getVisibleColumns().contains(81);
			shouldGenerateSoilTicketForRouteControl = sc.getVisibleColumns().contains(7);
			// The remove and add calls change sc in place. Every later contains check and
			// getVisibleColumns(sc, 113) therefore sees the adjusted set.
			removeSelectionCriteriaVisibleColumns(sc);
			addSelectionCriteriaVisibleColumns(sc);

			// Columns 99, 106 and 107 are taken out of the set so the generic column builder does
			// not emit them. This method appends its own SQL for them through
			// getSQLNumberOfContainers and getSQLNumberOfNotProcessedPackingNotes.
			if (sc.getVisibleColumns().contains(99)) {
				isNumberOfContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(99));
			}

			if (sc.getVisibleColumns().contains(106)) {
				isNumberOfNotProcessedPNColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(106));
			}
			// Column 107 pulls in the container count, the truck columns and the not-processed
			// packing-note count. All three must stay in step with the reads after the packing
			// status.
			if(sc.getVisibleColumns().contains(107)) {
				isNumberOfEstimatedContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(107));
			}
			boolean servicedPlant = false;
			// servicedPlant is a pseudo-condition, not a real column. It is removed from sc so
			// getSQLWhere does not turn it into a predicate. It switches the join to
			// ROUTECONTROLINTERNALBU and selects RBU.PACKINGSTATUS instead of A.PACKINGSTATUS.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("servicedPlant");
			if (co != null) {
				servicedPlant = (boolean)co.getValue();
				sc.removeCondition(co);
			}
			// The optional joins below must be added under exactly the same module flags that
			// decide which select columns and reads appear. A flag that adds columns without its
			// join, or the reverse, breaks the SQL or shifts the column indexes.
			sqlStatement = " FROM ROUTECONTROL A "+
					(servicedPlant ? " join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = A.ROUTECONTROL_ID and RBU.INTERNALPROCESSINGBU_ID = ? " : "") +
					" left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID " +
					" left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) "
					+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? "" :
					" left outer join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID ") + (hasCombinedRouteLogistics ? "" 
							+ " left outer join ROUTECONTROL MRC on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" + 
							"	left outer join ROUTE RRCEI on RRCEI.ROUTE_ID = MRC.ROUTE_ID " + 
							" left outer join TRUCK TMRC on MRC.TRUCKCODE = TMRC.CODE " + 
							" left outer join EMPLOYEE MRD on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" + 
							" left outer join MOBILEDEVICE MRDM on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" + 
							" left outer join PLANT MRCP on MRCP.PLANT_ID = RRCEI.PLANT_ID" : "") 
					+ ",    ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
					+ "         left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID "
					+ "        left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID " 
					+ (hasCombinedRouteLogistics 
							? "         left outer join ROUTEEXTRAINFO REI on ROUTE.ROUTE_ID = REI.ROUTE_ID " 
									+ "        left outer join ROUTE RREI on REI.MAINROUTE_ID = RREI.ROUTE_ID " 
									+ "         left outer join TRUCK TREI on RREI.TRUCK_ID = TREI.TRUCK_ID " 
									+ "         left outer join EMPLOYEE EREI on RREI.DRIVER_ID = EREI.EMPLOYEE_ID " 
									+ "         left outer join MOBILEDEVICE MDREI on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID " 
									+ "         left outer join PLANT MRP on MRP.PLANT_ID = ROUTE.PLANT_ID " : "")
					+ ", DELIVERYSCHEME DS ";
			// This fixed join condition always comes before the user's where clause. Any
			// conditions from getSQLWhere are therefore appended with AND.
			sqlStatement = sqlStatement.concat(" where A.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "	and DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.PLANT_ID = ROUTE.PLANT_ID ");
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// The position of every select item is significant. The row loop reads them by a
			// running index in this exact order. Adding, removing or reordering an item means
			// changing the reads to match.
			String sqlStatement1 =" A.ROUTECONTROL_ID, A.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, "
					+ " ROUTE.PRINTORDERFORM, ROUTE.DELIVERYSCHEME_ID, ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, "
					+ " REMP.MOBILEDEVICE_ID, A.ROUTELISTPRINTED, A.SOILTICKETSPRINTED, A.INVOICESGENERATED, A.SOILCOUNTSTATUS, "
					+ " A.SETTLEMENTSTATUS ,A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED, A.FLAGFORRAERROR, "
					+ " A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID, A.SCRUTINYSTATUS, A.OPTIMIZINGSTATUS, "
					+ " A.POCKETPCSTATUS, A.STRAIGHTEVENRETURNSTATUS, "
					+ " EMPLOYEE.EMPLOYEE_ID EMP10, EMPLOYEE.PLANT_ID EMP20, EMPLOYEE.EMPLOYEENUMBER EMP30, "
					+ " EMPLOYEE.NAME EMP40, EMPLOYEE.SEARCHNAME EMP50, EMPLOYEE.DATEACTIVE EMP60, EMPLOYEE.SYSTEMUSER_ID EMP70, EMPLOYEE.DATEINACTIVE EMP80, "
					+ " EMPLOYEE.TIMESTAMP EMP90, EMPLOYEE.PDANUMBER EMP100, EMPLOYEE.MOBILEDEVICE_ID EMP110, EMPLOYEE.WORKSPOT EMP120, EMPLOYEE.EMPLOYEEFUNCTION_ID EMP130, "
					+ " EMPLOYEE.PHONENO EMP140, EMPLOYEE.MOBILENO EMP150, EMPLOYEE.FAXNO EMP160, EMPLOYEE.EMAIL EMP170, EMPLOYEE.REMARK EMP180, "
					+ " EMPLOYEE.POAPPROVALPINCODE EMP190, EMPLOYEE.RELIEFDRIVER EMP200, "
					+ " (select count(1)\r\n" + 
					"   from STOP ST\r\n" + 
					"  where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID \r\n" + 
					"    and ST.STATUS not in (?, ?, ?)\r\n" + 
					"    and ST.STOPTYPE != ?) "
					+ (hasCombinedRouteLogistics ?
							  ",	(case\r\n" + 
							  "         when exists\r\n" + 
							  "          (select 1\r\n" + 
							  "                 from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
							  "                where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then\r\n" + 
							  "          'Y'\r\n" + 
							  "         else\r\n" + 
							  "          case\r\n" + 
							  "            when exists (select 1\r\n" + 
							  "                    from ROUTEEXTRAINFO REI\r\n" + 
							  "                   where REI.MAINROUTE_ID = A.ROUTE_ID) then\r\n" + 
							  "             'Y'\r\n" + 
							  "            else\r\n" + 
							  "             'N'\r\n" + 
							  "          end\r\n" + 
							  "       end) as MAINROUTECRL10 \r\n" : "")
					+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? "" : "" + 
							  ",      RCEI.ROUTECONTROL_ID RCEI10,\r\n" + 
							  "       RCEI.BULKPACKINGSTATUS RCEI20,\r\n" + 
							  "       RCEI.BULKPACKINGSTART RCEI30,\r\n" + 
							  "       RCEI.BULKPACKINGEND RCEI40,\r\n" + 
							  "       RCEI.BULKPACKEDSYSTEMUSER_ID RCEI50,\r\n" + 
							  "       RCEI.SYSTEMUSER_ID RCEI60,\r\n" + 
							  "       RCEI.TIMESTAMP RCEI70,\r\n" + 
							  "       RCEI.TRUCKLOADSTATUS RCEI80,\r\n" + 
							  "       RCEI.TRUCKLOADSTARTTIMESTAMP RCEI90,\r\n" + 
							  "       RCEI.TRUCKLOADENDTIMESTAMP RCEI100,\r\n" + 
							  "       RCEI.TRUCKLOADEDSYSTEMUSER_ID RCEI110,\r\n" + 
							  "       RCEI.SOILCOUNTREVIEW RCEI120,\r\n" + 
							  "       RCEI.ARDEBTREVIEW RCEI130,\r\n" + 
							  "       RCEI.INVOICEADJUSTMENTREVIEW RCEI140,\r\n" + 
							  "       RCEI.NEXTROUTEREVIEW RCEI150,\r\n" + 
							  "       RCEI.TAXSTATUS RCEI160,\r\n" + 
							  "       RCEI.VERTEXQUOTEBATCHID RCEI170,\r\n" + 
							  "       RCEI.VERTEXPOSTINGBATCHID RCEI180,\r\n" + 
							  "       (select VBC.BATCHID\r\n" + 
							  "          from VERTEXBATCHCONTROL VBC\r\n" + 
							  "         where VBC.BATCHID = RCEI.VERTEXPOSTINGBATCHID\r\n" + 
							  "           and VBC.BATCHSTATUS != ?) RCEI190, \r\n" + 
							  "       RCEI.MAINROUTECONTROL_ID RCEI200\r\n" ) 
                    ;
			
			// Packing status comes from the business-unit row when filtering by the serviced
			// plant. Either way it is one column, so the read at the packing status stays the
			// same.
			if(!servicedPlant) {
				sqlStatement1 = sqlStatement1.concat(", A.PACKINGSTATUS ");
			}
			else {
				sqlStatement1 = sqlStatement1.concat(", RBU.PACKINGSTATUS ");
			}
					
			// The order of these optional pieces is fixed: containers, truck, not-processed
			// packing notes, tax status, then the combined route logistics block. The reads after
			// the packing status follow this same order.
			sqlStatement1 = sqlStatement1 + ((!isNumberOfContainersColumnVisible && !isNumberOfEstimatedContainersColumnVisible) ? "" : 
				getSQLNumberOfContainers())
					+ (hasKNT && ssContainerRecordingActive || isNumberOfEstimatedContainersColumnVisible ? ", TRUCK.TRUCK_ID, TRUCK.MAXCONTAINERS " : "")
					+ ((!isNumberOfNotProcessedPNColumnVisible && !isNumberOfEstimatedContainersColumnVisible) ? "" : getSQLNumberOfNotProcessedPackingNotes())
					+(hasVertexTax() ? " , RCEI.TAXSTATUS" : "")
					+ (hasCombinedRouteLogistics 
							? ", \t RCEI.MAINROUTECONTROL_ID RCEIMR, " + 
							  "   MRC.DRIVINGDATE, " + 
							  "\t MRC.PLANT_ID MRCPLANTID, " + 
							  "   MRCP.CODE MRPC, " + 
							  " \t RRCEI.ROUTE_ID RRCEIROUTEID, " + 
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
							  "   RREI.ENDTIME RREIENDTIME, " + 
							  " \t TREI.TRUCK_ID TREITRUCKID, " + 
							  " \t TREI.CODE TREICODE, " + 
							  " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, " + 
							  " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, " + 
							  " \t EREI.NAME EREINAME, " + 
							  " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, " + 
							  "   MDREI.CODE MDREICODE, " + 
							  " \t MDREI.DESCRIPTION MDREIDESCRIPTION, " + 
							  "   (case when exists " + 
							  "          (select 1 " + 
							  "             from ROUTECONTROLEXTRAINFO RCEI " + 
							  "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' " + 
							  "         else " + 
							  "          case when exists (select 1 " + 
							  "                    \t\t\t\t \tfrom ROUTEEXTRAINFO REI " + 
							  "                   \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N' " + 
							  "          end " + 
							  "    end) as MAINROUTE " 							: "");
							
			// This array holds flags for visible column ids up to 113, indexed by column id. The
			// generic builder selects the matching columns after the fixed ones, in ascending id
			// order, and the reads further down follow that order.
			boolean[] columns = getVisibleColumns(sc, 113);
			final boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// These optimizer hints are passed through to the dynamic SQL as given.
			String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";
			String myStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.ROUTECONTROL_ID", this, null, sqlHint);
			stmtRCCollection = con.prepareStatement(myStatement);
			// Binds run in statement order: select-list placeholders, then the serviced plant,
			// then the where values, then the row-window values.
			int index = 1;
			if (sc.getBeginRow() != 0L) {
				// stop statuses and stop type excluded from the stop count, then the Vertex batch status
				stmtRCCollection.setInt(index++, 1);
				stmtRCCollection.setInt(index++, 2);
				stmtRCCollection.setInt(index++, 4);				
				stmtRCCollection.setInt(index++, 2);
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					stmtRCCollection.setInt(index++, 7);
				}
			}
			if(servicedPlant) {
				// This is bound after the select-list values because the RBU join placeholder sits
				// in the FROM clause.
				stmtRCCollection.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			if (sqlWhere != null) {
				// Where binding starts at the current index, so it must come after every earlier
				// placeholder.
				this.doBindVariables(index, stmtRCCollection, sc);
			}
			this.doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ArrayList();
			// For a count query the result is a single-element list holding the count, not route
			// controls.
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}
			// The IDs are collected in row order for the batch lookups that run after the loop.
			final List<Long> routeControlIds = new ArrayList<>();
			while (rs.next()) {
				int i = 1;
				final long id = rs.getLong(i++);
				
				routeControlIds.add(id);
				final RouteControl routecontrol = new RouteControl(id);
				routecontrol.setDTORoute(rs.getLong(i++), rs.getInt(i++), rs.getString(i++), "Y".equals(rs.getString(i++)), rs.getInt(i++), new DeliveryScheme(rs.getLong(i++)));
				routecontrol.setRoute(new Route(routecontrol.getDTORoute().getID()));
				routecontrol.getRoute().setSpareRoute(routecontrol.getDTORoute().isSpareRoute());
				final long idDepot = rs.getLong(i++);			
				// The depot is attached only when column 3 is visible. Its code is read later
				// under the same flag, and that read checks the depot exists.
				if (columns[3] && !rs.wasNull()) {
					routecontrol.getDTORoute().setDepot(new Depot(idDepot));
				}
				routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));

				// When the route has no driver, the mobile-device column that follows is skipped
				// so the index stays aligned.
				final long idRouteDriver = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.getDTORoute().setDriver(new DTOEmployee(idRouteDriver));
					final long deviceID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.getDTORoute().getDriver().setDTOMobile(new DTONumber(deviceID));
					}
				} else {
					i++;
				}
				
				routecontrol.setRouteListPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setInvoicesGenStatus(rs.getInt(i++));
				routecontrol.setSoilcountstatus(rs.getInt(i++));
				routecontrol.setSettlementstatus(rs.getInt(i++));
				final long packingDayID = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.setPackingDay(new Day(packingDayID));
				}
				
				routecontrol.setPlant(new Plant(rs.getLong(i++)));
				routecontrol.setLoadingDock(rs.getString(i++));
				routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(i++)));
				routecontrol.setFlagForRAError(rs.getInt(i++));
				
	            routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(i++));
	            routecontrol.setBulkPutUpLastTimestamp(rs.getTimestamp(i++));
	            routecontrol.setBulkPutUpUserID(rs.getLong(i++));
				routecontrol.setScrutinyStatus(rs.getInt(i++));
				routecontrol.setOptimizingStatus(rs.getInt(i++));
				routecontrol.setPocketPCStatus(rs.getInt(i++));
				routecontrol.setStraightEvenReturnStatus(rs.getInt(i++));

				// The driver block selects EMP10 to EMP200, which is 20 columns. If EMP10 is null,
				// the other 19 are skipped below.
				final long driverID = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.setDriver(new Employee(driverID));
					routecontrol.getDriver().setPlant(new Plant(rs.getLong(i++)));
					routecontrol.getDriver().setEmployeeNumber(rs.getLong(i++));
					routecontrol.getDriver().setName(rs.getString(i++));
					routecontrol.getDriver().setSearchName(rs.getString(i++));
					routecontrol.getDriver().setDateActive(rs.getDate(i++));
					routecontrol.getDriver().setSystemUserID(rs.getLong(i++));
					routecontrol.getDriver().setDateInactive(rs.getDate(i++));
					routecontrol.getDriver().setTimestamp(rs.getTimestamp(i++));
					routecontrol.getDriver().setPDANumber(rs.getInt(i++));
					final long mobileDeviceID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
					}
					routecontrol.getDriver().setWorkspot(rs.getInt(i++));
					routecontrol.getDriver().setEmployeeFunction(new EmployeeFunction(rs.getLong(i++)));
					routecontrol.getDriver().setPhoneNo(rs.getString(i++));
					routecontrol.getDriver().setMobileNo(rs.getString(i++));
					routecontrol.getDriver().setFaxNo(rs.getString(i++));
					routecontrol.getDriver().setEmail(rs.getString(i++));
					routecontrol.getDriver().setRemark(rs.getString(i++));
					
					// The PO approval pincode is stored encrypted and decrypted here for each row.
					String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(i++));
					// "EMPTY" stands for no pincode
					if("EMPTY".equals(poApprovalPincode)) {
						poApprovalPincode = null;
					}
					routecontrol.getDriver().setPoApprovalPincode(poApprovalPincode);
					
					routecontrol.getDriver().setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));
					
					// This DTO carries only the ID and name. The number is filled from column 11
					// further down when that column is visible.
					routecontrol.setDTODriver(new DTOEmployee(routecontrol.getDriver().getID(), 0L, routecontrol.getDriver().getName()));
					if (routecontrol.getDriver().getMobileDevice() != null) {
						routecontrol.getDTODriver().setDTOMobile(new DTONumber(routecontrol.getDriver().getMobileDevice().getID()));
					}
				} else {
					i += 19;
				}
				// This count covers stops outside the excluded statuses and stop type. Zero such
				// stops marks the route control as having only pick stops.
				routecontrol.setHasOnlyPickStops(rs.getInt(i++) == 0);
				
				if (hasCombinedRouteLogistics) {
					routecontrol.setMainRoute("Y".equals(rs.getString(i++)));
				}
				// This RCEI block covers RCEI10 to RCEI200, which is 20 columns. When RCEI10 is
				// null, the remaining 19 are skipped so later reads stay aligned.
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					final long routeControlExtraInfoID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControlExtraInfoID));
						routecontrol.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
						Timestamp bulkPackingStartTimestamp = rs.getTimestamp(i++);
						if (bulkPackingStartTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setBulkPackingStart(bulkPackingStartTimestamp.toLocalDateTime());
						}
						Timestamp bulkPackingEndTimestamp = rs.getTimestamp(i++);
						if (bulkPackingEndTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setBulkPackingEnd(bulkPackingEndTimestamp.toLocalDateTime());
						}
						routecontrol.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setTimestamp(rs.getTimestamp(i++));
						routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(i++));
						Timestamp truckLoadStartTimestamp = rs.getTimestamp(i++);
						if (truckLoadStartTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadStartTimestamp(truckLoadStartTimestamp.toLocalDateTime());
						}
						Timestamp truckLoadEndTimestamp = rs.getTimestamp(i++);
						if (truckLoadEndTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadEndTimestamp(truckLoadEndTimestamp.toLocalDateTime());
						}
						routecontrol.getRouteControlExtraInfo().setTruckLoadedSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setSoilCountReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setAccountsReceivableReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setInvoiceAdjustmentReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setNextRoutePreview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
						routecontrol.getRouteControlExtraInfo().setVertexQuoteBatchId(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setVertexPostingBatchId(rs.getLong(i++));
						// The batch status subquery is read only when a posting batch ID is
						// present. Otherwise its column is skipped.
						if (!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setBatchControlForDistributionStatus(rs.getInt(i++));
						}else {
							i++;
						}
						long mainRouteControlID = rs.getLong(i++);
						if (!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(mainRouteControlID));
						}
					} else {
						i += 19;
					}
				}
			
				// From here on, the reads follow the order of the optional pieces appended after
				// the packing status.
				routecontrol.setPackingstatus(rs.getInt(i++));
				if (isNumberOfContainersColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routecontrol.setNumberOfContainers(rs.getLong(i++));
				}
				if ( (hasKNT && ssContainerRecordingActive) || isNumberOfEstimatedContainersColumnVisible) {
					long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setTruck(new Truck(truckID));
						// With no truck joined, the MAXCONTAINERS column is skipped so the index
						// still advances by two.
						routecontrol.getTruck().setMaxContainers(rs.getInt(i++));
					} else {
						i++;
					}
				}
				
				if (isNumberOfNotProcessedPNColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routecontrol.setNoOfProcessedPn(rs.getLong(i++));
				}
				
				// With bulk packing active, this replaces any extra-info object built from the
				// RCEI columns above with one keyed by the route control ID.
				if (hasBULKPACKINGASSISTANT()) {
					routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
				}
				if (hasVertexTax()) {
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					// This reads the separate RCEI.TAXSTATUS column appended for Vertex. It comes
					// after the container and packing-note columns.
					routecontrol.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
				}
				
				if(hasCombinedRouteLogistics) {
					// The combined logistics reader returns the next index, so the columns after
					// it stay aligned.
					i = mapResultSetForCombineRouteLogistics(routecontrol, rs, i);
				}
				// These additional columns come before the numbered visible columns.
				if (extraColumns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				if (extraColumns[1]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				
				// Additional columns 2 and 3 share one truck ID and code pair. When the ID is
				// null, the code column is skipped.
				if (extraColumns[2] || extraColumns[3]) {
					final long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
					} else {
						i++;
					}
				}
				
				if (extraColumns[4]) {
					final long managerID = rs.getLong(i++);
					if (!rs.wasNull() && routecontrol.getDTORoute() != null) {
						routecontrol.getDTORoute().setRouteManager(new Employee(managerID));
					}
				}
				
				if (columns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}

				// Column 1 is selected but not mapped. It is skipped only to keep the index
				// aligned.
				if (columns[1]) {
					i++;
				}
				// The depot code is read only if a depot was attached from the depot ID. Otherwise
				// the column is skipped.
				if (columns[3]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getDepot() != null) {
						routecontrol.getDTORoute().getDepot().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}

				
				if (columns[5]) {
					routecontrol.setPackingDeadline(rs.getTime(i++));
				}
				
				if (columns[11]) {
					if (routecontrol.getDTODriver() != null) {
						routecontrol.getDTODriver().setNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}

				if (columns[12]) {
					routecontrol.setStartTime(rs.getTime(i++));
				}
				if (columns[13]) {
					routecontrol.setReturnDate(rs.getDate(i++));
				}
				if (columns[14]) {
					routecontrol.setReturnTime(rs.getTime(i++));
				}
				if (columns[15]) {
					routecontrol.setTotalChargePreBilled(rs.getDouble(i++));
				}
				if (columns[16]) {
					routecontrol.setTotalChargeMinusAdj(rs.getDouble(i++));
				}
				if (columns[17]) {
					routecontrol.setTotalChargePlusAdj(rs.getDouble(i++));
				}
				if (columns[18]) {
					routecontrol.setTotalChargeUndelivered(rs.getDouble(i++));
				}
				if (columns[19]) {
					routecontrol.setTotalChargePayThisAmnt(rs.getDouble(i++));
				}
				if (columns[20]) {
					routecontrol.setTotalChargeCollections(rs.getDouble(i++));
				}
				if (columns[21]) {
					routecontrol.setTotalCodPreBilled(rs.getDouble(i++));
				}
				if (columns[22]) {
					routecontrol.setTotalCodMinusAdj(rs.getDouble(i++));
				}
				if (columns[23]) {
					routecontrol.setTotalCodPlusAdj(rs.getDouble(i++));
				}
				if (columns[24]) {
					routecontrol.setTotalCodUndelivered(rs.getDouble(i++));
				}
				if (columns[25]) {
					routecontrol.setTotalCodPayThisAmnt(rs.getDouble(i++));
				}
				if (columns[26]) {
					routecontrol.setTotalCodDelayed(rs.getDouble(i++));
				}
				if (columns[27]) {
					routecontrol.setTotalCashCollected(rs.getDouble(i++));
				}
				if (columns[28]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[29]) {
					routecontrol.setOverageAmount(rs.getDouble(i++));
				}
				if (columns[30]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				// Column 31 is selected but not mapped. It is skipped only to keep the index
				// aligned.
				if (columns[31]) {
					i++;
				}
				if (columns[32]) {
					routecontrol.setSystemUserID(rs.getLong(i++));
				}
				if (columns[33]) {
					routecontrol.setTimestamp(rs.getTimestamp(i++));
				}
				if (columns[34]) {
					routecontrol.setStartMileage(rs.getDouble(i++));
				}
				if (columns[35]) {
					routecontrol.setEndMileage(rs.getDouble(i++));
				}
				if (columns[38]) {
					routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[39]) {
					routecontrol.setActiveStockCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[40]) {
					routecontrol.setExportDate(rs.getDate(i++));
				}
				if (columns[41]) {
					routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[42]) {
					routecontrol.setSafetyRemarks(rs.getString(i++));
				}
				if (columns[43]) {
					if (routecontrol.getDTOTruck() != null) {
						routecontrol.getDTOTruck().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				
				if (columns[45]) {
					// When no delivery scheme is present, the column is skipped rather than read,
					// so the index advances either way.
					if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
						routecontrol.getDTORoute().getDeliveryScheme().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}

				if (columns[46]) {
					if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
						routecontrol.getDTORoute().getDeliveryScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
					} else {
						i++;
					}
				}
				
				if (columns[47]) {
					routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[50]) {
					routecontrol.setNumberOfStops(rs.getInt(i++));
				}
				if (columns[51]) {
					routecontrol.setStopsInProgress(rs.getInt(i++));
				}
				if (columns[52]) {
					routecontrol.setPercentage(rs.getInt(i++));
				}
				if (columns[53]) {
					routecontrol.setSortingStatus(rs.getInt(i++));
				}
				if (columns[54]) {
					routecontrol.setUnloadingStatus(rs.getInt(i++));
				}
				if (columns[55]) {
					routecontrol.setSortingStatusBag(rs.getInt(i++));
				}
				if (columns[56]) {
					routecontrol.setNoOfBagsGenerated(rs.getInt(i++));
				}
				if (columns[57]) {
					routecontrol.setNoOfBagsProcessed(rs.getInt(i++));
				}
				// This value is derived and reads no column. For example, 10 bags generated and 4
				// processed give 6 not processed. It depends on columns 56 and 57 being visible as
				// well.
				if (columns[58]) {
					routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
				}
				if (columns[59]) {
					routecontrol.setNoOfBagsReceived(rs.getInt(i++));
				}
				
				if (columns[60]) {
					routecontrol.setNoOfBagsSorted(rs.getInt(i++));
				}
				if (columns[61]) {
					// This value is derived and reads no column. For example, 12 bags received and
					// 9 sorted give 3 to sort.
					routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
				}
				if (columns[62]) {
					routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
				}
				if (columns[63]) {
					routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
				}
				if (columns[64]) {
					// This value is derived and reads no column. For example, 5 bags to be
					// returned and 2 sorted give 3 left to sort.
					routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
				}
				if (columns[65]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
						routecontrol.getDTORoute().getRouteManager().setEmployeeNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}
				if (columns[66]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
						routecontrol.getDTORoute().getRouteManager().setName(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[68]) {
					routecontrol.setPackingNoteGeneration(rs.getInt(i++));
				}
				
				if (columns[71]) {
					routecontrol.setExpenseparking(rs.getDouble(i++));
				}
				if (columns[72]) {
					routecontrol.setExpensetolls(rs.getDouble(i++));
				}
				if (columns[73]) {
					routecontrol.setExpensefuel(rs.getDouble(i++));
				}
				if (columns[74]) {
					routecontrol.setExpenserepair(rs.getDouble(i++));
				}
				if (columns[75]) {
					routecontrol.setExpensefood(rs.getDouble(i++));
				}
				if (columns[76]) {
					routecontrol.setExpenselodging(rs.getDouble(i++));
				}
				if (columns[77]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[79]) {
					routecontrol.setRaandroidversion(rs.getInt(i++));
				}
				if (columns[80]) {
					routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(i++));
				}
				if (columns[83]) {
					routecontrol.getDTORoute().setStartTime(rs.getTime(i++));
				}
				if (columns[84]) {
					routecontrol.getDTORoute().setEndTime(rs.getTime(i++));
				}
				// The packing-day code and description are added only when the column is not null.
				// The row must also have a packing day from PACKINGDAY_ID.
				if (columns[86]) {
					final String packingDayCode = rs.getString(i++);
					if (!rs.wasNull()) {
						routecontrol.getPackingDay().addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayCode));
					}
				}
				if (columns[87]) {
					final String packingDayDesc = rs.getString(i++);
					if (!rs.wasNull()) {
						routecontrol.getPackingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayDesc));
					}
				}
				
				if (columns[89]) {
					routecontrol.getDTORoute().setRouteCode(rs.getString(i++));
				}
				if (columns[90]) {
					routecontrol.setReturnStatus(rs.getInt(i++));
				}
				
				// Columns 91 to 94 are mapped only under the bulk packing module. In that case the
				// extra info was already created above.
				if(hasBULKPACKINGASSISTANT()) {
					if(columns[91]) {
						routecontrol.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
					}
					if(columns[92]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setBulkPackingStart(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[93]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setBulkPackingEnd(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[94]) {	
						routecontrol.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
					}
				}
				if(hasTRUCKLOADASSISTANT()) {
					// Truck load values need an extra-info object, so one is created when none
					// exists yet.
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					if(columns[95]) {
						final int truckLoadStatus = rs.getInt(i++);
						if(!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
						}
					}
					if(columns[96]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setTruckLoadStartTimestamp(t != null ? t.toLocalDateTime() : null );
					}
					if(columns[97]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setTruckLoadEndTimestamp(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[98]) {
						final long loadedBySystemUserID = rs.getLong(i++);
						if(!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadedSystemUserID(loadedBySystemUserID);
						}
					}
				}
				if (columns[108]) {
					routecontrol.setSettlementOrigin(rs.getInt(i++));
				}
				// The download object is created whenever the route assistant module is active,
				// even if none of its columns are visible.
				if (hasROUTEASSISTANT()) {
					if (routecontrol.getRouteControlRADownload() == null) {
						routecontrol.setRouteControlRADownload(new RouteControlRADownload());
					}
					if (columns[109]) {
						routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[110]) {
						routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[111]) {
						routecontrol.getRouteControlRADownload().setAttemptsDownload(rs.getByte(i++));
					}
				}
				
				// Column 112 is the last read. It needs an extra-info object, so one is created
				// when missing.
				if(columns[112]) {
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					routecontrol.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(i++));
				}
				
				al.add(routecontrol);

			}
			
			// Route controls with no entry in the map get 0 not-assigned delivery notes.
			if(dnNotAssign) {
				final Map<Long, Integer> dnNotAssignedByRouteControlId = getDnNotAssignedForRouteControl(routeControlIds);
				al.stream().forEach(rc -> ((RouteControl)rc).setDnNotAssignedInteger(dnNotAssignedByRouteControlId.getOrDefault(((RouteControl)rc).getID(), 0)));
			}
			
			if (shouldGenerateSoilTicketForRouteControl) {
				// Membership is tested with contains, so it depends on how RouteControl defines
				// equals.
				final List<RouteControl> shouldGenerateSoilTicketForRouteControlList = pdSoilTicket.getMissingSoilTicketRouteControls(routeControlIds);
				al.stream().forEach(rc -> ((RouteControl)rc).setShouldGenerateSoilTickets(shouldGenerateSoilTicketForRouteControlList.contains(rc)));
			}
			// When settlement is inactive, the progression percentage comes from a separate
			// per-plant query. A missing plant condition passes -1. Map entries for route controls
			// not in this page are ignored.
			if(!systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE")) {
				final Map<Long, Double> routeControlPnPercentageList;
				co = sc.getConditionForField("plant");
				final long plantID = (co != null) ? (long)co.getValue() : -1;
				routeControlPnPercentageList = getRouteControlProcessedPNPercetange(plantID, servicedPlant);
					
				for (final Map.Entry<Long, Double> routeControlPnPercentage : routeControlPnPercentageList.entrySet()) {
					final RouteControl rc = (RouteControl)al.stream().filter(route -> routeControlPnPercentage.getKey() == ((RouteControl)route).getID()).findAny().orElse(null);
					if(rc != null) {
					rc.setProgressionPercentage(routeControlPnPercentage.getValue());
					}
				}
			}
		} catch (Exception e) {
			// Exceptions go to the server handler. The list built so far, or null, is still
			// returned after the finally block closes the result set and statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtRCCollection);
		}
		return al;
	}

	private Map<Long, Double> getRouteControlProcessedPNPercetange(long plantID, boolean servicedPlant) throws ServerArchipelException {
		Map<Long, Double> routeControlPnPercentage = new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {					
			// Status codes are resolved to IDs through the cache for the session locale and
			// concatenated into the SQL as numbers, so only the plant and business unit ids are
			// bound parameters.
			final long packingNoteStatusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			final long packingNoteStatusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
			final long packingNoteStatusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			
			// The sum/count is a fraction between 0 and 1, not a percentage: 3 of 4 packing notes
			// completed or packed gives 0.75. Cancelled notes are excluded from both numerator and
			// denominator.
			String sqlStatement = "select RC.ROUTECONTROL_ID,\r\n" + 
								"       sum(case when PN.STATUS_ID in("+ packingNoteStatusCompleted + ", " + packingNoteStatusPacked + ") then 1 else 0 end) / count(*)\r\n" + 
								"  from ROUTECONTROL RC\r\n" + 
								"  join ROUTE R\r\n" + 
								"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" + 
								"  join STOP SP\r\n" + 
								"    on RC.ROUTECONTROL_ID = SP.ROUTECONTROL_ID\r\n" + 
								"  join PACKINGNOTE PN\r\n" + 
								"    on SP.STOP_ID = PN.STOP_ID\r\n" + 
								(servicedPlant ? "join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
								"\t\t\t\tand RBU.INTERNALPROCESSINGBU_ID = ?\r\n" : "") + 
								"   where R.PLANT_ID = ?\r\n" + 
								"   and PN.STATUS_ID != " + packingNoteStatusCancelled + "\r\n" + 
								"   and SP.STATUS not in ( 1 , 2 ) \r\n" + 
								(servicedPlant ? "and exists\r\n" + 
								"      (select 1\r\n" + 
								"               from CUSTOMERACTIVITIES CA\r\n" + 
								"              where CA.CUSTOMER_ID = SP.CUSTOMER_LINK_ID\r\n" + 
								"                and CA.INTERNALPROCESSINGBU_ID = ?)\r\n" : "") + 
								(servicedPlant ? " and RBU.PACKINGSTATUS " : "and RC.PACKINGSTATUS ") + " = 3\r\n" + 
								" group by RC.ROUTECONTROL_ID";
			
			// Placeholder order follows the SQL text: with servicedPlant it is business unit
			// (join), plant, business unit (exists subquery); without it only the plant. Changing
			// the string layout means changing this binding order too.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (servicedPlant) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			stmt.setLong(index, plantID);
			if (servicedPlant) {
				index++;
				stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Route controls with no matching packing notes never get a row, so callers must
				// treat a missing key as no data rather than zero.
				routeControlPnPercentage.put(rs.getLong(1), rs.getDouble(2));
			}
			
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeControlPnPercentage;
	} 
	
	/**
	 * Remove some columns that are not necessary to render 
	 */
	private static void removeSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		// Values are boxed so List.remove removes the element with that value instead of the
		// element at that position.
		sc.getVisibleColumns().remove(Integer.valueOf(2)); // RouteNumber
		sc.getVisibleColumns().remove(Integer.valueOf(49)); // isSpareRoute
		sc.getVisibleColumns().remove(Integer.valueOf(9));
		sc.getVisibleColumns().remove(Integer.valueOf(10));
		sc.getVisibleColumns().remove(Integer.valueOf(8));
		sc.getVisibleColumns().remove(Integer.valueOf(7));
		sc.getVisibleColumns().remove(Integer.valueOf(6));
		sc.getVisibleColumns().remove(Integer.valueOf(4));
		sc.getVisibleColumns().remove(Integer.valueOf(44));
		sc.getVisibleColumns().remove(Integer.valueOf(31));
		sc.getVisibleColumns().remove(Integer.valueOf(82)); // reliefDriver
		sc.getVisibleColumns().remove(Integer.valueOf(81));
 
	}
	
	/**
	 * Add to the selection criteria some columns that are necessary to do different functionalities 
	 */
	private void addSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		
		// Columns 56 and 57 are counts needed beside column 58, and 59/60 beside 61, so they are
		// added whenever the dependent column is shown.
		if (sc.getVisibleColumns().contains(58)) {
			addVisibleColumnToSelectionCriteria(sc, 56);
			addVisibleColumnToSelectionCriteria(sc, 57);
		}
		if (sc.getVisibleColumns().contains(61)) {
			addVisibleColumnToSelectionCriteria(sc, 59);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		// Column 64 pulls in 62 and 60; 60 may already have been added by the 61 branch, which the
		// contains check absorbs.
		if (sc.getVisibleColumns().contains(64)) {
			addVisibleColumnToSelectionCriteria(sc, 62);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		addVisibleColumnToSelectionCriteria(sc,69);
		addVisibleColumnToSelectionCriteria(sc,70);
		addVisibleColumnToSelectionCriteria(sc,71);//EXPENSEPARKING
		addVisibleColumnToSelectionCriteria(sc,72);//EXPENSETOLLS
		addVisibleColumnToSelectionCriteria(sc,73);//EXPENSEFUEL
		addVisibleColumnToSelectionCriteria(sc,74);//EXPENSEREPAIR
		addVisibleColumnToSelectionCriteria(sc,75);//EXPENSEFOOD
		addVisibleColumnToSelectionCriteria(sc,76);//EXPENSELODGING
		addVisibleColumnToSelectionCriteria(sc,77);
		addVisibleColumnToSelectionCriteria(sc,78);
		addVisibleColumnToSelectionCriteria(sc,79);//ANDROIDVERSION
	}
	
	/**
	 * Keeps the visible column list free of duplicates; adding an index already present is a
	 * no-op.
	 */
	private void addVisibleColumnToSelectionCriteria(SelectionCriteria sc, int visibleColum) {
		if (!sc.getVisibleColumns().contains(visibleColum)) {
			sc.getVisibleColumns()
				.add(visibleColum);
		}
	}	
	
	/**
	 * Returns per route control id
	 * 1: If there are DN not assigned not linkable 
	 * 2: If there are DN not assigned that are linkable 
	 * Route controls without DN not assigned have no entry.
	 */
	private Map<Long, Integer> getDnNotAssignedForRouteControl(List<Long> routeControlIds) throws ServerArchipelException {
		
		Map<Long, Integer> dnNotAssignedByRouteControlId = new HashMap<>();
		
		// A null or empty id list returns an empty map without querying, which also avoids an
		// empty IN clause.
		if (ABSCollectionsUtils.isEmpty(routeControlIds)) {
			return dnNotAssignedByRouteControlId;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			long statusPackingNote =appServerCache.getStatusID("PN", "10", getSession().getLocale());
			long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			
			String sqlStatement =
					 "with PNINFO as \n" + 
					 " (select P.DELIVERYPOINT_ID, P.DELIVERYDATE, BU.PLANT_ID \n" +
					 "    from PACKINGNOTE P, BUSINESSUNIT BU \n" +
					 "   where P.ROUTECONTROL_ID is null \n" + 
					 "     and P.STOP_ID is null \n" + 
					 "     and P.INVOICESTATUS = 0 \n" + 
					 "     and P.STATUS_ID in (" + statusPackingNote + ", " + statusInProgress + ", " + statusPrinted + ") \n" +
					 "     and P.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID) \n" +
					 "select RC.ROUTECONTROL_ID,\n" + 
					 "       max(case \n" + 
					 "             when (RC.DRIVINGDATE > PN.DELIVERYDATE) then 1 \n" + 
					 "             when (RC.DRIVINGDATE < PN.DELIVERYDATE) then -1 \n" + 
					 "             else 0 \n" + 
					 "           end) \n" +
					 "  from ROUTECONTROL RC, STOP S, PNINFO PN \n" +
					 " where RC.ROUTECONTROL_ID in (" + getParams(routeControlIds.size()) + ") \n" + 
					 "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
					 "   and S.STATUS in (0, 3) \n" + 
					 "   and PN.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID \n" + 
					 "   and RC.PLANT_ID = PN.PLANT_ID \n" + 
					 "   and (RC.DRIVINGDATE >= PN.DELIVERYDATE or RC.DRIVINGDATE >= ?) \n" +
					 " group by RC.ROUTECONTROL_ID";
	
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			for (long routeControlID : routeControlIds) {
				stmt.setLong(index++, routeControlID);
			}
	
			// Bound after all ids because this placeholder comes last in the statement; today's
			// date is taken from the server clock.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				long routeControlId = rs.getLong(1);
				int dnNotAssigned = rs.getInt(2);
				// The SQL yields the largest date comparison per route control: 1 when driving
				// date is after some delivery date, 0 when equal, -1 only when every matching note
				// is delivered later. Any value of 0 or more maps to 2 (linkable), -1 maps to 1
				// (not linkable).
				dnNotAssignedByRouteControlId.put(routeControlId, dnNotAssigned >= 0 ? 2 : 1);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dnNotAssignedByRouteControlId;
	}
	
	/**
	 * Returns true if at least one route control has DN not assigned and flags each matching
	 * element in rclist. Elements whose row is missing keep their previous flag.
	 */
	public boolean calculateDnNotLinked(ArrayList<RouteControl> rclist) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		
		boolean notLinked = false;
		
		String sqlStatement = 
				"select RC.ROUTECONTROL_ID, F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\n" +
						"from ROUTECONTROL rc\nwhere " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", rclist.size());
		
		List<Long> routeControlIDList = rclist.stream()
				.map(RouteControl::getID)
				.collect(Collectors.toList());

		try {
			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(idx++, routeControlIDList.get(i));
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				
				// Relies on RouteControl equality by ID; a returned id that is absent from rclist
				// makes indexOf return -1 and get throws, which is then routed to the exception
				// handler.
				rclist.get(rclist.indexOf(new RouteControl(rs.getLong(1)))).setDnNotAssigned(rs.getInt(2) > 0);
				if (rs.getInt(2) > 0)
					notLinked = true;
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return notLinked;
	}

	public void calculateDnNotLinkedForOneRoute(RouteControl routeControl) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = 
				"select F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\r\n" + 
						"  from ROUTECONTROL RC\r\n" + 
						" where RC.ROUTECONTROL_ID = ?";
		
	
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControl.getID());
			
			
			rs = stmt.executeQuery();
			// Only ever sets the flag to true; a result of zero or no row leaves the existing
			// value unchanged.
			if (rs.next() && (rs.getInt(1) > 0))
				routeControl.setDnNotAssigned(true);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}	
	
	@Override
	public String getDBColumnNameByIndex(int index) {

		long languageID = getSession().getCurrentLanguage().getID();

		switch(index) {
			case 0:
				return "A.DRIVINGDATE";
			case 1:
				// Day of week number from the driving date; its numbering depends on the database
				// session's territory setting.
				return "TO_CHAR(A.DRIVINGDATE, 'D')";
			case 2:
				return "ROUTE.ROUTENUMBER";
			case 3:
				return "DEPOT.CODE";
			case 4:
				return "A.PACKINGSTATUS";
			case 5:
				return "A.PACKINGDEADLINE";
			case 6:
				return "A.SETTLEMENTSTATUS";
			case 7:
				return "A.SOILCOUNTSTATUS";
			case 8:
				return "A.INVOICESGENERATED";
			case 9:
				return "A.ROUTELISTPRINTED";
			case 10:
				return "A.SOILTICKETSPRINTED";
			case 11:
				return "A.DRIVERNUMBER";
			case 12:
				return "A.STARTTIME";
			case 13:
				return "A.RETURNDATE";
			case 14:
				return "A.RETURNTIME";
			case 15:
				return "A.TOTALCHARGEPREBILLED";
			case 16:
				return "A.TOTALCHARGEMINUSADJ";
			case 17:
				return "A.TOTALCHARGEPLUSADJ";
			case 18:
				return "A.TOTALCHARGEUNDELIVERED";
			case 19:
				return "A.TOTALCHARGEPAYTHISAMNT";
			case 20:
				return "A.TOTALCHARGECOLLECTIONS";
			case 21:
				return "A.TOTALCODPREBILLED";
			case 22:
				return "A.TOTALCODMINUSADJ";
			case 23:
				return "A.TOTALCODPLUSADJ";
			case 24:
				return "A.TOTALCODUNDELIVERED";
			case 25:
				return "A.TOTALCODPAYTHISAMNT";
			case 26:
				return "A.TOTALCODDELAYED";
			case 27:
				return "A.TOTALCASHCOLLECTED";
			case 28:
				return "A.VOUCHERAMOUNT";
			case 29:
				return "A.OVERAGEAMOUNT";
			case 30:
				return "A.ORIGINALDRIVINGDATE";
			case 32:
				return "A.SYSTEMUSER_ID";
			case 33:
				return "A.TIMESTAMP";
			case 34:
				return "A.STARTMILEAGE";
			case 35:
				return "A.ENDMILEAGE";
			case 38:
				return "A.ROUTESETTLEMENTPRINTED";
			case 39:
				return "A.ACTIVESTOCKCOMPLETED";
			case 40:
				return "A.EXPORTDATE";
			case 41:
				return "A.BULKPUTUPROUTECOMPLETED";
			case 42:
				return "A.SAFETYREMARKS";
			case 43:
				return "A.TRUCKCODE";
			case 44:
				return "ROUTE.DESCRIPTION";
			case 45: //DeliveryScheme
				return "DS.CODE";
			case 46: //DeliverySchemeDescription
				return getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
			case 47:
				return "A.DELIVERYNOTESPRINTED";
			case 49:
				return "ROUTE.SPAREROUTE";
			case 50:
				return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";
			case 51:
				return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
			case 52:
				// Percentage of countable stops with soil count or inscan started; the first
				// branch returns 0 when there are no such stops, avoiding a division by zero.
				return " ( select case " + 
						"when  (select count(*) from stop st " + 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id " + 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " + 
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " + 
						" = 0 then 0 " + 
						" else " + 
						"( " + 
						" 100 * (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) " + 
						" /  (select count(*) from stop st " + 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id " + 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " + 
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " +  
						" ) " +
						" end from dual) ";
			case 53:
				return "A.SORTINGSTATUS";
			case 54:
				// 1 when every stop has unloading status 1, 3 when every stop has status 3,
				// otherwise 2. A route control with no stops matches the first branch and gives 1.
				return " (select case\n" + 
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
						"       end from dual) ";
			case 55:
				// Same rule as the unloading summary, applied to stop sorting status.
				return " (select case\n" + 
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
						"       end from dual) ";
			case 56: //Bagtags of the route's packing notes (extrabag = N)
				return " (select count(bt.bagtag_id)\n" + 
						"  from bagtag bt, packingnote pn\n" + 
						" where bt.packingnote_id = pn.packingnote_id\n" + 
						"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
			case 57: //Of which ready (packing note status 30, extrabag = N)
				return " (select count(bt.bagtag_id)\n" + 
						"  from bagtag bt, packingnote pn\n" + 
						" where bt.packingnote_id = pn.packingnote_id\n" + 
						"   and pn.routecontrol_id = A.routecontrol_id\n" + 
						"   and pn.status_id = (select status_id\n" + 
						"                         from status\n" + 
						"                        where statustype = 'PN'\n" + 
						"                          and code = '30') and bt.extrabag = 'N') ";
			case 59: //Pickup Bagtags
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.pickupstop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id) ";
			case 60: //Of which with status = 1
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.pickupstop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id\n" + 
						"   and bt.status = 1) ";
			case 62: // total bagtag (with stop) 
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.stop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id) ";
			case 63: //Of which with status = 1
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.stop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id\n" + 
						"   and bt.status = 1) ";
			case 65:
				return "MNG.EMPLOYEENUMBER";
			case 66:
				return "MNG.NAME";
			case 68:
				return "A.PACKINGNOTEGENERATION";
			case 71:
				return "A.EXPENSEPARKING";
			case 72:
				return "A.EXPENSETOLLS";
			case 73:
				return "A.EXPENSEFUEL";
			case 74:
				return "A.EXPENSEREPAIR";
			case 75:
				return "A.EXPENSEFOOD";
			case 76:
				return "A.EXPENSELODGING";
			case 77:
				return "A.VOUCHERAMOUNT";
			case 79:
				return "A.RAANDROIDVERSION";
			case 80:
				return "A.EMAILSTATUSCNTUSAGERPT";
			case 82:
				return "A.RELIEFDRIVER";
			case 83:
				return "ROUTE.STARTTIME";
			case 84:
				return "ROUTE.ENDTIME";
			case 86: //PackingDayDescription
				// Language id is a number from the session, concatenated directly into the
				// subselect.
				return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " + languageID + ")";
			case 87: //PackingDay
				return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", String.valueOf(languageID));
			case 89: //RouteCode
				return "ROUTE.ROUTECODE";
			case 90: //ReturnStatus
				return "A.RETURNSTATUS";
			case 91: //BulkPackingStatus
				return "RCEI.BULKPACKINGSTATUS";
			case 92: //BulkPackingStart
				return "RCEI.BULKPACKINGSTART";
			case 93: //BulkPackingEnd
				return "RCEI.BULKPACKINGEND";
			case 94: //BulkPackedSystemUser
				return "RCEI.BULKPACKEDSYSTEMUSER_ID";
			case 95: //TruckLoadStatus
				return "RCEI.TRUCKLOADSTATUS";
			case 96: //TruckLoadStart
				return "RCEI.TRUCKLOADSTARTTIMESTAMP";
			case 97: //TruckLoadEnd
				return "RCEI.TRUCKLOADENDTIMESTAMP";
			case 98: //TruckLoaded SystemUser
				return "RCEI.TRUCKLOADEDSYSTEMUSER_ID";
			case 108: //SETTLEMENTORIGIN
				return "A.SETTLEMENTORIGIN";
			case 109: //RouteStartTimeRA
				return " (select max(STARTDOWNLOADTIMESTAMP)       " +
						"from ROUTECONTROLRADOWNLOAD      " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
			case 110: //RouteEndTimeRA
				// End time of the most recent download, found by its maximum start timestamp; two
				// downloads sharing that start timestamp would return more than one row and make
				// the subquery fail.
				return " (select ENDDOWNLOADTIMESTAMP        " +
						"from ROUTECONTROLRADOWNLOAD       " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID         " +
						"and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)                                         " +
						"from ROUTECONTROLRADOWNLOAD                                        " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";
			case 111: //DownloadAttempts
				// With no downloads the grouped count returns no row, so the column is null rather
				// than 0.
				return " (select count(ROUTECONTROLRADOWNLOAD_ID)        " +
						"from ROUTECONTROLRADOWNLOAD       " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID       " +
						"group by ROUTECONTROL_ID) ";
			case 112: //FINALIZATIONSTATUS
				return " (select RCEI2.FINALIZATIONSTATUS        " +
						"from ROUTECONTROLEXTRAINFO RCEI2       " +
						"where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
			default:
		}

		return "";
	}

	public RouteControl getRouteControlForOutscanSortBatch(Date plannedDate, long custID, long plantID) throws ServerArchipelException {

		Connection		con   = Transaction.getConnection();
		PreparedStatement	stmt  = null;
		ResultSet       rs    = null;
		int               idx = 1;
		RouteControl		rc  = null;

		try {


			// Returns the first route control on the planned date and plant that has a stop for
			// the customer whose status is neither 1 nor 2. Several matches come back in no
			// defined order, and no match returns null.
			String sql = 
					"select RC.ROUTECONTROL_ID\n" +
							"  from ROUTECONTROL RC\n" +
							"  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID\n" +
							" where RC.DRIVINGDATE = ?\n" +
							" and R.PLANT_ID = ?\n" +
					"   and exists (select 1\n" +
					"          from STOP S\n" +
					"         where S.CUSTOMER_LINK_ID = ?\n" +
					"           and S.STATUS <> ?\n" +
					"           and S.STATUS <> ?\n" +
					"           and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";

			stmt = con.prepareStatement(sql);
			idx = 1;

			stmt.setDate(idx++, plannedDate);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, custID);
			// stop statuses 1 and 2 are not counted as a visit
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);

			rs = stmt.executeQuery();

			if (rs.next())
				rc = new RouteControl(rs.getLong(1));

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs,stmt);

		}

		return rc;

	}

	public double getMileagePrevDay(String truckCode, Date routeControlDate) throws ServerArchipelException {
        
	       Connection con   = Transaction.getConnection();
	       PreparedStatement stmt = null;
	       ResultSet rs = null;
	       double endMileage = 0.0;

	            try 
	            {
	                // Rows are sorted newest first, so the first row is the end mileage of the
	                // most recent earlier driving date for the truck. If there is no earlier date,
	                // the result is 0.0.
	                String sqlString = " SELECT RC.Endmileage " +
	                                   " FROM  ROUTECONTROL RC " + 
	                                   " WHERE RC.TRUCKCODE =  ?  " +
	                                   " AND RC.DRIVINGDATE  < ? " +
	                                   " ORDER BY RC.DRIVINGDATE DESC";
	                
	                stmt = con.prepareStatement(sqlString);
	                
	                stmt.setString(1, truckCode);
	                stmt.setDate(2, routeControlDate);
	               

	                rs = stmt.executeQuery();

	                
	                if (rs.next())
	                	endMileage = rs.getDouble(1) ;  
	        } 
	        catch (Exception e) 
	        {
	        	ExceptionHandlerServer.handle(e);
	        }                        
	        finally
	        {
	           DbUtils.close(rs,stmt);
	        }

		return endMileage;
	}

	
	
	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String statusCode = "-1";
		try {
			
			// Returns the lowest of the packing note status codes 10, 20 and 30 as a string.
			// Because the codes are strings, min compares them as text. When no such packing note
			// exists, coalesce gives "-1", and "-1" is also the result if the query fails.
			String sqlStatement = "select coalesce(" +
					
					 "( select min (s.code) "+
					 "from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') "+
					 "and p.status_id = s.status_id "+
					 "and p.routecontrol_id = r.routecontrol_id "+
					 "and r.routecontrol_id = ?), '-1' ) from dual";
					
			
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
			stmt.setLong(idx, routeControlID);
			rs  = stmt.executeQuery();
			if (rs.next())
				statusCode = rs.getString(1);
		}
		catch(Exception e){
			
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return statusCode;
	}

	/**
	 * movedIN has no effect, and the result of the recalculation is discarded.
	 */
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean movedIN) throws ServerArchipelException {
		
		updateRouteControlPackingStatus(routeControl);
	}
	
	public Date getLastVisitedOnDate(long routeStopID)throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Only driving dates up to today count, so stops planned in the future are ignored.
			// The newest matching date is returned, and null means the stop was never visited or
			// the query failed.
			String sqlStatement = "select rc.drivingdate\n"+
					"  from stop s, routecontrol rc\n"+
					 " where s.routestop_id = ?\n"+
					 "   and s.routecontrol_id = rc.routecontrol_id\n"+
					  "   and rc.drivingdate <= ? \n"+ 
					"   and s.status <> ?\n"+
					  "   and s.status <> ?\n"+
					  "   order by rc.drivingdate desc";
			
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
			stmt.setLong(idx++, routeStopID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			
			rs  = stmt.executeQuery();
			if (!rs.next())
				return null;
			
			return rs.getDate(1);
			
		}
		catch(Exception e){
			
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
		
		
	}

	/**
	 * @return the hasBagTag
	 */
	public boolean hasBagTag() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
	}

	/**
	 * @return the hasBULKPACKINGASSISTANT
	 */
	public boolean hasBULKPACKINGASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
	}
	/**
	 * @return the hasTRUCKLOADASSISTANT
	 */
	public boolean hasTRUCKLOADASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT);
	}
	
	/**
	 * @return the hasVertexTax
	 */
	public boolean hasVertexTax() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
	}
	
	/**
	 * @return whether the UNFCUSTOM module is active
	 */
	public boolean hasUnfCustom() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
	}

	private boolean hasContainers() throws ServerArchipelException {
		// Container recording needs both the setting and the KNT module.
		return systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE") &&
				systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
	}
	
	/**
	 * @return the hasCombinedRouteLogistics
	 */
	public boolean hasCombinedRouteLogistics() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
	}
	
	/**
	 * @return the hasROUTEASSISTANT
	 */
	public boolean hasROUTEASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT);
	}

	
	
	public void updateBulkPutUpGeneratedTs(RouteControl routeControl) throws ServerArchipelException {
        Connection   con  = Transaction.getConnection();
        PreparedStatement stmt = null;

        int idx;
        try {

           // The first timestamp is set once; later calls only move the last timestamp
           String sqlStatement = " update ROUTECONTROL RC " +
                                 "   set  RC.BULKPUTUPLASTTIMESTAMP = case " +
                                 "                  when RC.BULKPUTUPFIRSTTIMESTAMP is not null then ? " +
                                 "                         else " +
                                 "                       RC.BULKPUTUPLASTTIMESTAMP " +
                                 "                  end, " +
                                 "   RC.BULKPUTUPFIRSTTIMESTAMP = case " +
                                 "                  when RC.BULKPUTUPFIRSTTIMESTAMP is null then ? " +
                                 "                         else " +
                                 "                       RC.BULKPUTUPFIRSTTIMESTAMP " +
                                 "                  end, " +
                                 "   RC.BULKPUTUPSYSTEMUSER_ID = ? " +
                                 " where  RC.ROUTECONTROL_ID = ? ";
         
               

            stmt = con.prepareStatement(sqlStatement);
            idx  = 1;
            
            // Both placeholders get the current time. Only one of them takes effect per row,
            // depending on whether FIRST is null.
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx, routeControl.getID());

            long rows = stmt.executeUpdate();
            logger.debug("updateBulkPutUpGeneratedTs, rows updated=" + rows);

        } catch (Exception e) {
        	// Failures are only logged, so callers see no exception and cannot tell whether a row
        	// was updated.
        	ExceptionHandlerServer.handleWithLogOnly(e, "updateBulkPutUpGeneratedTs: " + e.getMessage());

        } finally {
        	DbUtils.close(stmt);
        }
   }

	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
        Connection   con    = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        Timestamp bulkPutupTimes = null;
        long routeId = routeControl.getRoute().getID();
        Date drivingDate = new Date(routeControl.getDrivingDate().getTime());
     // Find one week earlier date
       Date sevenDaysAgo =  ABSDateUtils.getDatePlusDays(drivingDate, -7);

        int idx;
        try {

            String sqlStatement = "select RC.BULKPUTUPFIRSTTIMESTAMP " +
                                  "  from ROUTECONTROL RC " + 
                                  "  where RC.ROUTE_ID = ? " +
                                  "   and RC.DRIVINGDATE = ? ";


            stmt = con.prepareStatement(sqlStatement);
            idx  = 1;
            stmt.setLong(idx++, routeId);
            stmt.setDate(idx, sevenDaysAgo);
            
            rs = stmt.executeQuery();

            if (rs.next()) 
            	bulkPutupTimes = rs.getTimestamp(1);
            	
        }
        catch (Exception e) {
        	
        	ExceptionHandlerServer.handleWithLogOnly(e, "getBulkPutUpTimestampOneWeekEarlier: " + e.getMessage());
        }
        finally {
                   	
            DbUtils.close(rs,stmt);
        }

        return bulkPutupTimes;

	}
	
	public void updatePackingStatusAfterPNProcessing( ArrayList<Long> routeControls)throws ServerArchipelException {
		
		
		updatePackingStatusAfterPNProcessing(routeControls, -1L);
		
	}
	


	
	public void updatePackingStatusAfterPNProcessing( ArrayList<Long> routeControls, long pnIDToExclude)throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		int idx;
		try
		{

		// packing note statuses 30 and 40 both count as done
		String sqlStatement = " update ROUTECONTROL A\n set A.PACKINGSTATUS = 4 where not exists\n" +
				 " (select 1 from PACKINGNOTE PN, STATUS S\n" +
				 " \twhere PN.STATUS_ID = S.STATUS_ID\n" +
				 " \tand S.STATUSTYPE ='PN' and S.CODE not in (30, 40 ) \n" +
				 " and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
				 (pnIDToExclude > 0L ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " " )  + " )\n" +
			" and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID)\n" + 
				 " and A.PACKINGSTATUS <>  4 and " + // set all not yet completed route controls to completed
		
		prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", routeControls.size()); 


		 
		stmt = con.prepareStatement(sqlStatement);

		for(int i=0; i<routeControls.size();i++)
				 stmt.setLong(i+1, routeControls.get(i));
			
			
		idx = 1;
		
			 long rows = stmt.executeUpdate();
			 
			logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
			
			// The first statement is closed here because stmt is reassigned in the loop below. The
			// finally block only closes the last statement.
			DbUtils.close(stmt);
			

			// the same update per internal business unit of each route control
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				
				List<Long> internalBuList;
				for(long rcID :routeControls ) {
					internalBuList = getInternalBUListForRouteControl(rcID);
					for(long internalBuID:internalBuList) {
						// The per-BU check differs from the route-level one. At least one packing
						// note of that BU must have code 30, so a BU whose packing notes are all
						// code 40 stays unchanged.
						sqlStatement = " update ROUTECONTROLINTERNALBU a\n set A.PACKINGSTATUS = 4 where not exists\n" +
								"\t\t(select 1 from PACKINGNOTE PN, STATUS S\n" +
								" \t\twhere PN.STATUS_ID = S.STATUS_ID\n" +
								" \t\tand S.STATUSTYPE = 'PN' and S.CODE not in (30, 40 ) \n" +
								" \t\tand PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
								(pnIDToExclude > 0L ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ")  +
								" and PN.INTERNALPROCESSINGBU_ID = ?)\n " +
								"and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID and PN.INTERNALPROCESSINGBU_ID = ? "+
								"\t\t\t\t\t\t\tand PN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = 30))"+
								" and A.PACKINGSTATUS <>  4 and A.ROUTECONTROL_ID = ? and a.INTERNALPROCESSINGBU_ID = ?";

						stmt = con.prepareStatement(sqlStatement);

						// The order of the four bindings follows the placeholders: BU in NOT
						// EXISTS, BU in EXISTS, then route control and BU on the target row.
						idx = 1;
						stmt.setLong(idx++, internalBuID);
						stmt.setLong(idx++, internalBuID);
						stmt.setLong(idx++, rcID);
						stmt.setLong(idx++, internalBuID);

						stmt.executeUpdate();

						DbUtils.close(stmt);
					}
				}
			}

		}
		catch(Exception e)
		{
             ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
		}
		finally
		{
			
			DbUtils.close(stmt);
		}
	}

	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl( SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> al = new ArrayList<RouteControl> ();
		
		// The cancelled status ID is placed straight into the SQL text, so the total bag count
		// leaves out packing notes with that status.
		long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		
		
		try {
			String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, r.route_id, "+
					"       r.routenumber, "+
					"       r.description, "+
					"       (select count(1) "+
					"          from packingnote pn "+
					"         where pn.routecontrol_id = rc.routecontrol_id "+ 
                    "and pn.status_id <> " + statusPNCancelled + ") totalBags, "+ // cancelled packing notes are not counted in the total bags
					"       (select count(1) "+
					"          from packingnote pn "+
					"         where pn.routecontrol_id = rc.routecontrol_id "+
					"           and pn.status_id = (select s.status_id "+
					"                                 from status s "+
					"                                where s.statustype = 'PN' "+
					"                                 and s.code = 30)) bagsProcessed, "+
					"       (select /* index (BT XIF3BAGTAG) */ count(1) "+
					"          from packingnote pn, bagtag bt "+
					"         where pn.packingnote_id = bt.packingnote_id "+
					"           and pn.routecontrol_id = rc.routecontrol_id "+
					"           and bt.stay_id in (select st.stay_id "+
					"                               from stay st "+
					"                              where st.staytype = 6 "+
					"                               and st.staynr in (20, 30))) bagsTransferred, "+
					"       rc.packingstatus, "+
					"       rc.originaldrivingdate, "+
					"       rc.packingdeadline, "+
					"       d.day_id, d.daynumber, "+
					"       dd.code, "+
					"       dd.description, rc.systemuser_id, rc.timestamp "+ 
					"  from routecontrol rc, route r, day d, day_desc dd "+
					" where rc.route_id = r.route_id "+ 
					"   and r.drivingday_id = d.day_id "+
					"   and dd.day_id = d.day_id "+
					"   and dd.language_id = " + getSession().getCurrentLanguage().getID() + 
					"   and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

			
			// A value of -1 turns off that side of the date window. Otherwise the window is today
			// minus daysBefore up to today plus daysAfter. For example, 3 and 2 on the 10th give
			// the 7th through the 12th.
			if (daysBefore != -1)
				sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
			
			if (daysAfter != -1)
				sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
			
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
				
		 stmt = con.prepareStatement(sqlStatement);

		 int idx = 1;
		 
		 // The criterion value must be changed to its numeric code before doBindVariables runs.
		 // The getSQLWhere call above only builds the text, and the value bound later is the one
		 // that must be numeric. If the text matches none of the four, it is left unchanged.
		 SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
		 
		 if (co != null) {
			 
			 // map the displayed packing status text to its numeric code
			 String packingStatus = (String) co.getValue();
			 
			 if (packingStatus.equals("Not Put Up Printed"))
				 co.setValue(1);
			 
			 else if (packingStatus.equals("Put Up Printed"))
				 co.setValue(2);
			 
			 else if (packingStatus.equals("In Progress"))
				 co.setValue(3);
			 
			 else if (packingStatus.equals("Completed"))
				 co.setValue(4);
			 
			 
		 }
		 
		
		 
		 // The date placeholders come first in the SQL, so they are bound before the criteria, and
		 // idx carries on from them.
		 if (daysBefore != -1)
			 stmt.setDate(idx++,ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -daysBefore)) ;
		 
		 if (daysAfter != -1)
			 stmt.setDate(idx++,ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), daysAfter)) ;
		 
		if (sqlWhere != null)
			doBindVariables(idx, stmt, sc);
		 
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				// The read order must match the select list exactly: the three counts, then
				// packing status, dates, day and user fields.
				int index = 1;
				
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.getRoute().setDescription(rs.getString(index++));
				
				rc.setNoOfBagsGenerated(rs.getInt(index++));
				rc.setNoOfBagsProcessed(rs.getInt(index++));
				rc.setNoOfBagsReceived(rs.getInt(index++));
				
				rc.setPackingstatus(rs.getInt(index++));
				rc.setOriginalDrivingDate(rs.getDate(index++));
				rc.setPackingDeadline(rs.getTime(index++));
				rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
				rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
				rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

				rc.setSystemUserID(rs.getLong(index++));
				rc.setTimestamp(rs.getTimestamp(index++));
				
				al.add(rc);
			}
			
		 
		}
		catch(Exception e) {
			
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;	
		
		
	}

	/**
	 * Returns null for a null route control. With INTERNALCALC, each internal BU is recalculated
	 * and saved first. After that the status without a BU is always calculated. A result of 0 or
	 * below is returned but never saved.
	 */
	public DTORouteControlPackingStatus updateRouteControlPackingStatus (RouteControl rc) throws ServerArchipelException  {


		if (rc == null)
			return null;

		boolean hasScrutinyModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		int ssUpdatePackingStatus = 0;

		try{
			// If the setting cannot be read, 0 is used and the error is only logged.
			ssUpdatePackingStatus = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEPACKINGSTATUS");
		}	catch (Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			ssUpdatePackingStatus = 0;
		}


		if (hasInternalCalc){
			/* Retrieve list of internal BU for routeControl */
			List<Long> internalBuList = getInternalBUListForRouteControl(rc.getID());
			for(long internalBuID:internalBuList) {
				DTORouteControlPackingStatus dtoRouteControlPackingStatus = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus , internalBuID);
				if (dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() > 0)
					updateRouteControlPackingStatusCodeForInternalBU(rc.getID(), dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() , internalBuID);
			}

		}

		// update route control packing status without internal BU id
		DTORouteControlPackingStatus dtoRouteControlPackingStatusProcessBU = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus, -1L);

		if (dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate() > 0)
			updateRouteControlPackingStatus(rc.getID(),dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate());

		return dtoRouteControlPackingStatusProcessBU;
	}

    //derives the route's packing status from its packing note counters
    private DTORouteControlPackingStatus calculateRoutePackingStatusAfterUpdate(RouteControl rc, boolean checkIfScrutinyModuleInProd, int ssUpdatePackingStatus, long internalBusinessUnitID) throws ServerArchipelException {
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = loadRouteControlPackingNoteStatus(rc.getID(), internalBusinessUnitID);
        int packingStatus = -1;

        // Without any of the first four counters the route is treated as status 1; the checks
        // below run in priority order and the first match decides the status.
        if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, true, false)) {
            packingStatus = 1;            
        } else {
            if (dtoRouteControlPackingStatus.hasCounters(false, true, false, false, false)) {
                packingStatus = 3;
            } else {
                if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false, false)) {
                    packingStatus = 2;                        
                    // Status 2 is raised to 3 when the third or fourth counter is also present.
                    if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true, false)) {
                        packingStatus = 3;
                    }
                } else {
                    // With the scrutiny module the status rests only on skipped stops: 1 if any
                    // exist, else 2.
                    if (checkIfScrutinyModuleInProd) {
                        boolean skipedStops = this.hasSkipedStops(rc.getID());
                        packingStatus = skipedStops ? 1 : 2;

                    } else {
                        if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true, true)) {
                            // When ssUpdatePackingStatus is 1, status 4 also needs invoice
                            // generation status 3; otherwise the status stays unset.
                            if (ssUpdatePackingStatus == 1) {
                                if (rc.getInvoicesGenStatus() == 3) {
                                    packingStatus = 4;
                                }
                            } else {
                                packingStatus = 4;
                            }
                        }
                    }
                }
            }            
        }
        
        // -1 means no rule matched, and the DTO's status after update is then left untouched.
        if(packingStatus > -1){
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(packingStatus);
        }
          
        return dtoRouteControlPackingStatus;                
    }
    
    /**
     * Sets the packing status only on the row for this route control and internal processing
     * business unit.
     */
    public void updateRouteControlPackingStatusCodeForInternalBU(long routecontrolID, int packingstatus, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
       
        String sqlStatement = "update ROUTECONTROLINTERNALBU RCBU set RCBU.PACKINGSTATUS = ? "
                + "where RCBU.ROUTECONTROL_ID = ?  and RCBU.INTERNALPROCESSINGBU_ID = ?";



        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, packingstatus);
            stmt.setLong(idx++, routecontrolID);
            stmt.setLong(idx, businessUnitID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            // Errors are passed to the shared handler, so the statement is closed in finally on
            // both paths.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * True when the route control has at least one packing note and at least one stop whose
     * scrutiny status is outside the two excluded values.
     */
    public boolean hasSkipedStops(long routecontrolID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;
        try {            
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) "
                    + "FROM PACKINGNOTE PN, STOP S "
                    + "WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
                    + "AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            // scrutiny statuses left out of the count
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routecontrolID);
            rs = stmt.executeQuery();
            // A COUNT query always returns exactly one row, so next is not checked.
            rs.next();
            result = rs.getInt(1) > 0;                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Route numbers are matched inclusively on both ends, and only route controls whose current
     * driving date equals the given date are returned.
     */
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<>();

        try {

            String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE  FROM ROUTECONTROL RC, ROUTE R"
                    + " where  r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID and  RC.DRIVINGDATE = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }    
    
    /**
     * Lowers the connected user count by one and marks the bulk put-up route as completed,
     * stamping the current session user and time.
     */
    public void completeRouteForOutscanBulk(long routeControlId) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;       
       
        String sqlStatement = "update routecontrol rc\n" +
                                "   set rc.noofconnectedusers = rc.noofconnectedusers - 1, "
                                + "  rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ? \n" +
                                " where rc.routecontrol_id = ?";
        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }                
    }
    
     /**
      * Adds or removes one connected user on every listed route control in a single statement.
      */
     public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        StringBuilder routeIDs = new StringBuilder("");
        
        try {
            con = Transaction.getConnection();
            
            // Builds a comma-separated id list from each BulkPutUpRouteView; an empty list yields
            // "in ()", which the database rejects.
            for(int i = 0; i< routeList.size(); i++){
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if(i < routeList.size()-1) routeIDs.append(",");
            }
        
            String sqlStatement = "update routecontrol rc\n" +
                        (increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1," : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,") + "\n" +
                                "   rc.timestamp=?, rc.systemuser_id = ? \n" +
                                " where rc.routecontrol_id in ("  + routeIDs.toString() + ")";

        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }   
        
    }

    /**
     * Links packing notes that have no stop yet to the matching stops of this route control, first
     * for stops with a fixed delivery point, then for stops without one.
     */
    public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
        updateNotConnectedNotes(routeControlId, true);
        updateNotConnectedNotes(routeControlId, false);        
    }

    /**
     * Runs once per stop group: true selects stops with a delivery point, false those without, and
     * only the true case binds the extra deliverypoint parameter.
     */
    private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        
        try {
            con = Transaction.getConnection();

            String sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n"
                    + "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n"
                    + "FROM stop s, routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + (fixedDeliveryPoint   ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            String sqlStatementUpdate = "UPDATE packingnote a \n"
                    + "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n"
                    + "WHERE a.packingnote_id IN \n"
                    + "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n"
                    + "       WHERE pn.stop_id IS NULL \n"
                    + "             AND pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "             AND dp.department_id = d.department_id \n"
                    + "             AND pn.processbusinessunit_id = b.businessunit_id \n"
                    + "             AND pn.route_id = ? \n"
                    + "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n"
                    + "             AND d.customer_id = ? \n"
                    + "             AND b.plant_id = ? \n"
                    + (fixedDeliveryPoint   ? "             AND pn.deliverypoint_id = ? \n" : "")
                    + "       ) ";
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);
            Stop s = null;
            RouteControl rc = null;
            // One timestamp is taken before the loop so every note updated in this call gets the
            // same value.
            Timestamp sysDateTime = Timestamp.valueOf(LocalDateTime.now());
            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;
                // The route control columns repeat on every row, so they are read from the first
                // row only and skipped afterwards to keep the column index aligned.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    // Skips the four route control columns so the stop columns start at index 5.
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing delivery
                // point as null rather than an id of 0.
                long dipId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }

                s.setRouteControl(rc);

                // The update statement is prepared once and reused for every stop row, so
                // parameters are reset before each bind.
                stmtUpdate.clearParameters();
                
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID()); //Stop_id
                stmtUpdate.setInt(idx++, s.getStopNumber());  //Stopnumber
                stmtUpdate.setLong(idx++, s.getRouteControl().getID()); //Routecontrol_id
                stmtUpdate.setLong(idx++, getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID()); //Route_id
                // A note matches on either the driving date or the original driving date, so both
                // are bound.
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());   //Deliverydate
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());  //Deliverydate
                stmtUpdate.setLong(idx++, s.getCustomer().getID());  //Customer_id
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID()); //Plant_id
                // Only bound when the query carries the extra deliverypoint_id condition; binding
                // it otherwise would exceed the parameter count.
                if (fixedDeliveryPoint) {
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());  //Delivery_point_id
                }
                stmtUpdate.executeUpdate();

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdate);
        }
    }

    public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        List<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
            // The cancelled invoice status id is concatenated into the cash-collected subqueries
            // below, so invoices in that status are left out of both cash totals.
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", ServerSessionMgr.getCurrentSession().getLocale());
            // At least one condition is required besides the driving date path; an empty criteria
            // would leave a dangling " and " with no predicate after it.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!"); //NOI18N
            }
            con = Transaction.getConnection();

            String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
                    + "       A.drivingdate,\n"
                    + "       A.originaldrivingdate,\n"
                    + "       r.ROUTE_ID,\n"
                    + (hasUNFCUSTOM ? "r.routecode, \n" : "")
                    + "       r.routenumber,\n"
                    + "       r.DESCRIPTION,\n"
                    + "       emp.employee_id,\n"
                    + "       emp.employeenumber driverNumber,\n"
                    + "       emp.name driverName, EMP.MOBILEDEVICE_ID, \n"
                    + "       A.pocketpcstatus,\n"
                    + "       A.settlementstatus,\n"
                    + "       A.starttime,\n"
                    + "       A.returntime,\n"
                    + "       A.endmileage,\n"
                    + "       A.startmileage,\n"
                    + "       A.totalcodprebilled,\n"
                    + "       A.totalchargeprebilled,\n"
                    + "       A.totalcodplusadj,\n"
                    + "       A.totalcodminusadj,\n"
                    + "       A.totalchargeplusadj,\n"
                    + "       A.totalchargeminusadj,\n"
                    + "       A.totalcodpaythisamnt,\n"
                    + "       A.totalchargepaythisamnt,\n"
                    + "(select sum(IHE.OPENPAYMENTVALUEUSED)\n"
                    + "          from INVOICEHEADER IH\n"
                    + "          join INVOICEHEADEREXTRAINFO IHE\n"
                    + "            on IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
                    + "           and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID) PAIDINADVANCEUSED,"
                    + "(select sum(CASE\n"
                    + "             WHEN il.adjustmentreason_id IS NULL THEN\n"
                    + "              nvl(il.amount, 0)\n"
                    + "             ELSE\n"
                    + "              nvl(il.adjustedamount, 0)\n"
                    + "           END) loss_ruin_amt\n"
                    + "  from invoiceline il, invoiceheader ih\n"
                    + " where il.invoiceheader_id = ih.invoiceheader_id\n"
                    + "   and il.extend = 'Y'\n"
                    + "   and il.invoicelinetype_id in (7, 9, 10)\n"
                    + "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n"
                    + " (select sum(IH.CASHCOLLECTED)\r\n"
                    + "    from INVOICEHEADER IH\r\n"
                    + "   where IH.ORIGINALCOLLECTIONTYPE = 1\r\n"
                    + "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n"
                    + "     and IH.DOCUMENTTYPE = 1\r\n"
                    + "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCASHCOLLECTED,\r\n"
                    + " (select sum(IH.CASHCOLLECTED)\r\n"
                    + "    from INVOICEHEADER IH\r\n"
                    + "   where IH.ORIGINALCOLLECTIONTYPE = 2\r\n"
                    + "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n"
                    + "     and IH.DOCUMENTTYPE = 1\r\n"
                    + "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCHARGECOLLECTIONS,"
                    + "       A.totalcodundelivered,\n"
                    + "       A.totalchargeundelivered,\n"
                    + "       A.totalcoddelayed,\n"
                    + "       A.voucheramount,\n"
                    + "       A.safetyremarks,\n"
                    + "       r.depot_id,\n"
                    + "       DEPOT.Code,\n"
                    + "       DEPOT.DESCRIPTION,\n"
                    + "       r.DISTRICT_ID,\n"
                    + "       DI.CODE,\n"
                    + "       DI.DESCRIPTION,\n"
                    + "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n"
                    + "       r.Truck_Id,\n"
                    + "       TRUCK.Code,\n"
                    + "       TRUCK.Description,\n"
                    + "       r.routemanager_id, rm.employeenumber, rm.name,\n"
                    + "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.approvalstatus = 0 ) transactionsForApproval,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.approvalstatus = 2) rejectedTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n"
                    + "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.SOILCOUNTSTATUS, A.RETURNSTATUS,\n"
                    + "     A.systemuser_id, A.timestamp, RXI.ROUTECONTROL_ID, RXI.SOILCOUNTREVIEW, RXI.ARDEBTREVIEW, RXI.INVOICEADJUSTMENTREVIEW, RXI.WEARERMAINTENANCEREVIEW, RXI.CONTACTSREVIEW, RXI.NEXTROUTEREVIEW, RXI.TAXSTATUS\n"
                    + "  FROM ROUTECONTROL A\n"
                    + "       left outer join (select A2.routecontrol_ID,\n"
                    + "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n"
                    + "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n"
                    + "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n"
                    + "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n"
                    + "           on A.routecontrol_id = x.routecontrol_ID\n"
                    + "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID \n"
                    + "\t\t\tleft outer join ROUTECONTROLEXTRAINFO RXI on A.ROUTECONTROL_ID = RXI.ROUTECONTROL_ID, \n"
                    + "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n"
                    + "    ROUTE r\n"
                    + "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n"
                    + "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
                    + "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n"
                    + " WHERE A.ROUTE_ID = r.ROUTE_ID\n"
                    + "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n"
                    + "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n"
                    + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n"
                    + "   and DP.Plant_Id = A.Plant_Id  \n";

            // The driving date is taken out of the generic criteria and bound separately through
            // TRUNC, so the comparison ignores the time part of the supplied value.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate"); //NOI18N
            Date drivingDate = null;

            if (co != null) {
                drivingDate = (Date) co.getValue();
                // driving date condition...
                sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
                // Removed so getSQLWhere does not emit a second predicate for the same field.
                conditions.removeCondition(co);
            }

            // Any conditions still left after the driving date is removed are appended here; if
            // only the driving date was given, getSQLWhere gets an empty criteria.
            sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions)); //NOI18N
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER "); //NOI18N

            stmt = con.prepareStatement(sqlStatement);

            // The driving date placeholder appears before the generic where clause, so it must
            // take bind index 1 and the remaining variables start after it.
            int startIndex = 1;
            if (co != null) {
                stmt.setDate(startIndex++, drivingDate);
            }

            doBindVariables(startIndex, stmt, conditions);
            rs = stmt.executeQuery();

            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            long id = -1L;
            while (rs.next()) {
                // Columns are read by position, so idx must advance in exactly the order of the
                // SELECT list; every optional column or skipped branch has to move it by the same
                // count, or each later field reads the wrong column.
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                // routecode is in the SELECT only when the UNFCUSTOM module is present, so the
                // read is guarded by the same flag; otherwise every later index would be off by
                // one.
                if (hasUNFCUSTOM) {
                    rc.getRoute().setRouteCode(rs.getString(idx++));
                }
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.setDriver(new Employee(id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                    long mobileDeviceId = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        rc.getDriver().setMobileDevice(new MobileDevice(mobileDeviceId));
                    }
                } else {
                    rc.setDriver(null);
                    idx++; // for employee number
                    idx++; // for name
                    idx++; // for Mobile Device
                }
                rc.setPocketPCStatus(rs.getInt(idx++));
                rc.setSettlementstatus(rs.getInt(idx++));

                // The same start time column is read twice, once as a time and once as a
                // timestamp, so the index is captured once and idx moves only one step.
                int startTimeIndex = idx++;
                rc.setStartTime(rs.getTime(startTimeIndex));
                rc.setStartTimestamp(rs.getTimestamp(startTimeIndex));
                int returnTimeIndex = idx++;
                rc.setReturnTime(rs.getTime(returnTimeIndex));
                rc.setReturnTimestamp(rs.getTimestamp(returnTimeIndex));

                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));
                rc.setPaidInAdvanceUsed(rs.getDouble(idx++));
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));

                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));

                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                } else {
                    rc.getRoute().setDepot(null);
                    idx++;
                    idx++;
                }

                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    rc.setDTOTruck(null);
                    idx++; // for truck code
                    idx++; // for truck description
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                } else {
                    rc.getRoute().setRouteManager(null);
                    idx++;
                    idx++;
                }

                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                rc.setSoilcountstatus(rs.getInt(idx++));
                rc.setReturnStatus(rs.getInt(idx++));

                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));

                RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(idx++));
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(idx++)));
                // Tax status is the last column, so idx is not incremented here; adding a column
                // after it requires idx++ again.
                routeControlExtraInfo.setTaxStatus(rs.getInt(idx));
                rc.setRouteControlExtraInfo(routeControlExtraInfo);

                // The per-invoice sums replace the adjustment, pay-this and undelivered totals
                // just read from ROUTECONTROL, so these fields end up holding invoice-derived
                // values, not the stored ones.
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(rc);
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

                ret.add(rc);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Returns distinct employee records, which are route managers or district managers
     * depending on the routeCheckInFilter condition.
     *
     * @param sc
     * @return Collection/ArrayList of Employee objects.
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = ""; //NOI18N

        try {
            int routeCheckInFilter = 0;
            // The filter is a control value, not a column, so it is removed before the remaining
            // conditions are turned into SQL.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter"); //NOI18N
            if (co != null) {
                routeCheckInFilter = (Integer) co.getValue();
                sc.removeCondition(co);
            }
            if (routeCheckInFilter == 1) { // for route manager...
                sqlStatement = "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n"
                        + "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n"
                        + " where A.ROUTE_ID = R.ROUTE_ID\n"
                        + "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            } else if (routeCheckInFilter == 2) { // for district manager...
                sqlStatement = "select distinct(E.employee_id),  E.employeenumber, E.name\n"
                        + "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n"
                        + " where A.ROUTE_ID = R.ROUTE_ID \n"
                        + "   and R.DISTRICT_ID = DI.DISTRICT_ID\n"
                        + "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n"
                        + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n"
                        + "   and DP.Plant_Id = A.Plant_Id\n";
            }

            String sqlWhere = getSQLWhere(sc);
            // getSQLWhere may return null when nothing is left, in which case neither the AND
            // clause nor the bind step is used.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere); //NOI18N
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList();

            int idx = 1;
            Employee emp = null;
            while (rs.next()) {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Same as the two-argument form with duplicates kept.
     */
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList) throws ServerArchipelException {
        return getAllCustomerForRC(routeControlList, false);
    }

    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            // A null or empty list returns null, not an empty list, so callers must check for
            // null.
            if (routeControlList == null || routeControlList.isEmpty()) {
                return list;
            }

            if (distinct) {
                sqlStatement = "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            } else {
                sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }

            // Builds "(id1, id2, ..., idN)": the last element gets ")" instead of ", ", e.g. ids 5
            // and 8 give "(5, 8)". The ids are numbers written straight into the SQL, so only the
            // status is a bind variable.
            StringBuilder rcIDs = new StringBuilder("(");
            Iterator<RouteControl> it = routeControlList.iterator();

            int index = 1;
            while (it.hasNext()) {
                RouteControl rc = it.next();

                ABSStringUtils.concatenateStringsToStringBuilder(rcIDs, new String[]{rc.getID() + (index == routeControlList.size() ? ")" : ", ")});
                index++;
            }

            sqlStatement = sqlStatement + rcIDs.toString();

            stmt = con.prepareStatement(sqlStatement);
            // stops with status 2 are excluded
            stmt.setInt(1, 2);

            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }

	/**
	 * Status 0 and 3 are the stops counted as neither moved out nor cancelled.
	 */
	private static final String selectAllCustomerForNonMovedOutOrCancelledStopsForRouteControl = "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
	private static final String updateRouteControlWorkstationLock = "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";
	
	private static final String selectInvoicesForAttaching = "SELECT IH.INVOICEHEADER_ID\n"
			+ "  FROM INVOICEHEADER IH\n"
			+ " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n"
			+ "   AND IH.DOCUMENTTYPE = ?\n"
			+ "   AND IH.INVOICETYPE = ?\n"
			+ "   AND IH.INVOICEDATE <= ?\n"
			+ "   AND IH.ROUTE_ID = ?\n"
			+ "   AND IH.STOP_ID IS NULL\n"
			+ "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";
	
	private static final String sqlQueryUpdateRouteControlPocketPcStatus = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = ?, " +
	" SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
	
	private static final String sqlQueryGetBusinessUnitIDForRouteControl = "select distinct bu.businessunit_id \n" + 
			"from routecontrol rc, customer c, businessunit bu, plant p \n" + 
			"where rc.route_id = ? \n" + 
			"and rc.plant_id = p.plant_id \n" +  
			"and bu.plant_id = p.plant_id \n" +  
			"and c.customer_id = ? \n";	
	
	private static final String sqlQueryUpdateRouteControlEmailCNTUsageRpt = "UPDATE routecontrol rc\n"
			+ "   set rc.emailstatuscntusagerpt = ?, \n"
			+ "       rc.systemuser_id = ?, \n"
			+ "       rc.timestamp =?  \n"
			+ " WHERE rc.routecontrol_id = ?";
	
	private static final String sqlQueryExistsPickUpContainersForThisDateAndCustomer = "SELECT COUNT(1)\r\n"
			+ "  FROM PICKEDUPCONTAINERS PC\r\n"
			+ "  JOIN STOP S\r\n"
			+ "    ON PC.STOP_ID = S.STOP_ID\r\n"
			+ "  JOIN ROUTECONTROL RC\r\n"
			+ "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
			+ " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n"
			+ "   AND RC.DRIVINGDATE = ?";

	/**
	 * Returns all unique customers for the NON-Movedout or NON-cancelled stops for a route control
	 * @param routeControl
	 * @return List<Customer>
	 * @throws ServerArchipelException
	 */
	public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> list = null;
		String sqlStatement = null;
		try {
			sqlStatement = selectAllCustomerForNonMovedOutOrCancelledStopsForRouteControl;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControl.getID());
			rs = stmt.executeQuery();
			list = new ArrayList<Customer>();
			while (rs.next()) {
				Customer cust = new Customer();
				cust.setID(rs.getLong(1));
				list.add(cust);
			}
			// Returns customers holding only their ID; other fields are not loaded.
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return Collections.emptyList();
	}

	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = updateRouteControlWorkstationLock;
			stmt = con.prepareStatement(sqlStatement);

			// Unlock clears both the workstation and the timestamp; lock stamps the current
			// session workstation and the current time.
			if (unlock) {
				stmt.setNull(1, Types.NUMERIC);
				stmt.setNull(2, Types.TIMESTAMP);
			} else {
				stmt.setLong(1, getSession().getWorkstation().getID());
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			}
			stmt.setLong(3, routeControlID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Assigns Invoices to the Route Control
	 * @param routeControl
	 * @param routeStop
	 * @throws ServerArchipelException
	 */
	public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		double totalCodPreBilled = 0.0;
		double totalCodPayThisAmnt = 0.0;
		double totalCodPlusAdj = 0.0;
		double totalCodMinusAdj = 0.0;
		double totalChargePreBilled = 0.0;
		double totalChargePayThisAmnt = 0.0;
		double totalChargePlusAdj = 0.0;
		double totalChargeMinusAdj = 0.0;
		try {
			final String sqlStatement = selectInvoicesForAttaching;
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Only invoices of document type 1, invoice type 2 and status code "1" that are dated
			// on or before the driving date, belong to this route and customer and have no stop
			// yet are attached, so each invoice is attached at most once.
			stmt.setLong(idx++, routeStop.getCustomer().getID());
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setDate(idx++, routeControl.getDrivingDate());
			stmt.setLong(idx++, routeControl.getRoute().getID());
			stmt.setString(idx++, "1"); // status code
			rs = stmt.executeQuery();
			while (rs.next()) {
				found = true;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
				genericLoad(ih);
				// The stop is built from the route stop's system user ID, and every invoice found
				// gets the same stop.
				Stop stop = new Stop(routeStop.getSystemUserID());
				genericLoad(stop);
				ih.setStop(stop);
				ih.setRouteControl(routeControl);
				genericStore(ih);
				// Payment method 1 feeds the COD totals and 2 the charge totals; any other method
				// attaches the invoice without touching totals. The pre-billed amount is added
				// both as pre-billed and as pay-this amount.
				if (routeStop.getCustomer().getPaymentMethod() == 1) {
					totalCodPreBilled += ih.getPreBilledAmount();
					totalCodPayThisAmnt += ih.getPreBilledAmount();
					totalCodPlusAdj += ih.getTotalPlusAdjustment();
					totalCodMinusAdj += ih.getTotalMinusAdjustment();
				}
				if (routeStop.getCustomer().getPaymentMethod() == 2) {
					totalChargePreBilled += ih.getPreBilledAmount();
					totalChargePayThisAmnt += ih.getPreBilledAmount();
					totalChargePlusAdj += ih.getTotalPlusAdjustment();
					totalChargeMinusAdj += ih.getTotalMinusAdjustment();
				}
			}
			// Totals are added to the freshly loaded route control only when at least one invoice
			// was attached, so nothing is reloaded otherwise; the new totals are not stored here.
			if (found) {
				this.load(routeControl);
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
				routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
				routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
				routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
				routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Updates the pocket PC status of the given route controls
	 * @param routeControlIDs comma separated route control IDs
	 */
	public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			List<Long> ids = new ArrayList<>();
			if (routeControlIDs != null) {
				// Each comma separated part must be a number once trimmed; a blank part such as in
				// "1,,2" throws and is passed to the exception handler, so no row is updated.
				for (String id : routeControlIDs.split(",")) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
			// Null or no IDs leaves the table untouched, and no empty IN list is ever built.
			if (ids.isEmpty()) {
				return;
			}
			sqlStatement = sqlQueryUpdateRouteControlPocketPcStatus +
			" WHERE ROUTECONTROL_ID in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, pocketPCStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			int index = 4;
			for (Long id : ids) {
				stmt.setLong(index++, id);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns a BusinessUnitID for a routecontrol and a customer
	 * @throws ServerArchipelException
	 */
	public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The driving date condition and its third parameter are added only when a date is
			// given, so both must change together.
			sqlStatement = sqlQueryGetBusinessUnitIDForRouteControl + (drivingDate != null ? 
					"and rc.drivingdate = ? \n" : "");			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			if (drivingDate != null) {
				stmt.setDate(3, drivingDate);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns -1 when no row matches; on error the handler runs first. The query has no join
		// to the customer table, so the customer ID only filters that table.
		return -1;
	}
	
	public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = sqlQueryUpdateRouteControlEmailCNTUsageRpt;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, value);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Compares the BDE code with the company short name, ignoring case.
	 */
	private boolean hasBDE() {
		return CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
	}
	
	public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// with checkForStatusNotApplicable the status stays 0 when the stops' statuses add up to 0
			sqlStatement = "UPDATE routecontrol rc\r\n"
					+ "   SET rc.emailstatuscntusagerpt =\r\n"
					+ (checkForStatusNotApplicable
							? "       (case when\r\n"
							+ "        ? = (select sum(s.emailstatuscntusagerpt)\r\n"
							+ "               from stop s\r\n"
							+ "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n"
							+ "        else\r\n"
							: "")
					+ "        (select min(s.emailstatuscntusagerpt)\r\n"
					+ "           from stop s\r\n"
					+ "          where s.routecontrol_id = rc.routecontrol_id\r\n"
					+ "            and s.emailstatuscntusagerpt > ?) "
					+ (checkForStatusNotApplicable ? " end ), " : ", ")
					+ "       rc.systemuser_id = ?,\r\n"
					+ "       rc.timestamp =? \r\n"
					+ " WHERE rc.routecontrol_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
            // The two extra parameters exist only in the CASE branch; binding them otherwise
            // shifts every later index and fails the statement.
            if (checkForStatusNotApplicable) {
            	stmt.setInt(idx++, 0);
            	stmt.setInt(idx++, 0);
            }
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	

    @Override
	protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
		// A driver already set is kept; otherwise the route's default driver is used when there is
		// one.
		Employee driver = obj.getDriver();
		if (driver == null) {
			Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
			if (routeDriver != null) {
				obj.setDriver(routeDriver);
			}
		}
	}
	
	public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = sqlQueryExistsPickUpContainersForThisDateAndCustomer;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distrPointID);
			stmt.setDate(2, collectionDate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// COUNT always returns one row, so this is true when any picked up container
				// exists for that distribution point on the driving date.
				return (rs.getLong(1) > 0);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public void updatePackingStatusAfterPNReduce(ArrayList<Long> pnIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Route controls are picked through packing notes in the "PN" status with code "10",
			// and their packing status is set to 2.
			long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			String sqlStatement = 
					"update ROUTECONTROL A\n" +
					"   set A.PACKINGSTATUS = ?, A.SYSTEMUSER_ID = ?, A.TIMESTAMP = ?\n" +
					" where A.ROUTECONTROL_ID in (select distinct PN.ROUTECONTROL_ID\n" +
					"                               from PACKINGNOTE PN\n" + 
					"                              where PN.STATUS_ID = ? and\n" + 
					prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) +
					")";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, statusPN);
			for (int i=0; i < pnIDs.size(); i++) {
				stmt.setLong(index++, pnIDs.get(i));
			}
			long rows = stmt.executeUpdate();
			logger.debug("updatePackingStatusAfterPNReduce, rows updated="+rows);
		} catch (Exception e) {
			// Errors are only logged and not thrown again, so the caller continues even if nothing
			// was updated.
			ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, Date deliveryDateDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A set, so the same route control reached through two different customers is added only
		// once.
		Set<RouteControl> al = new HashSet<>();
		long customerID = -1;
		long previousCustomerID = -1;
		try {
			// The ABS max date means no delivery date was chosen; then every route control driven
			// from today onward is taken instead of one exact date.
			boolean selectionByDeliveryDate = ABSDateUtils.compareSQLDates(deliveryDateDate, ABSDateUtils.getABSMaxDate()) != 0;
			String sqlStatement =
					" select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n" +
					"  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n" +
					" where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n" +
					"   and RC.ROUTE_ID = R.ROUTE_ID \n" +
					"   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
			if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n"; 
				sqlStatement += "   and C.CUSTOMERNUMBER >= ? \n"; 
			}
			if (chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ? \n"; 
			}
			if (masterAccountID > 0) {
				sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n"; 
			}
			sqlStatement += 
					"   and S.STATUS not in (?, ?) \n" +
					"   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n" +
					"   and RC.INVOICESGENERATED = ? \n" +
					" order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bound in the same order the conditions were appended: max for the upper bound first,
			// then min; both must be positive or the range is ignored.
			if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
				stmt.setLong(index++, maxCustomerNumber);
				stmt.setLong(index++, minCustomerNumber);
			}
			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}
			if (masterAccountID > 0) {
				stmt.setLong(index++, masterAccountID);
			}
			// Stops with status 1 or 2 are left out; only route controls with INVOICESGENERATED =
			// 1 qualify.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			if (selectionByDeliveryDate) {
				stmt.setDate(index++, deliveryDateDate);
			} else {
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			stmt.setInt(index++, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				customerID = rs.getLong(index++);
				// only the first route control of each customer is taken
				if (previousCustomerID != -1 && customerID == previousCustomerID) continue; 
				RouteControl rc = new RouteControl(rs.getLong(index++));
				this.load(rc);
				rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));
				al.add(rc);
				previousCustomerID = customerID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The set loses the ORDER BY order, so the returned list has no defined order even though
		// rows were read sorted by customer and driving date.
		return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
	}	

	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns 0 when the stop is not found.
		int result = 0;
		try {
			stmt = con.prepareStatement("select RC.POCKETPCSTATUS " +
				"  from ROUTECONTROL RC, STOP S " +
				" where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
				"   and S.STOP_ID = ? ");
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Several stops may have moved to this stop; the latest driving date among their route
		// controls wins, and null means none was found.
		String sql = "select max(rc.drivingdate) " + 
					" from routecontrol rc\r\n" + 
					" where rc.routecontrol_id in "
					+ "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Settled means settlement status 3.
		String sql = "select count(*)\r\n" + 
				"  from ROUTECONTROL RC\r\n" + 
				" where RC.ROUTECONTROL_ID = ?\r\n" + 
				"   and RC.SETTLEMENTSTATUS = ?\r\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			stmt.setInt(2, 3);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) > 0; 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Here statuses 3 and 4 both count as settled.
		String sql = 
				"select 1 \n" +
				"  from ROUTECONTROL RC \n" +
				" where RC.ROUTECONTROL_ID = ? \n" + 
				"   and RC.SETTLEMENTSTATUS in (?, ?)\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true; 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

    /**
     * Returns the route controls of a plant department and delivery date with
     * their packed and parked percentages for PA.
     */
    public List<PARouteControlDTO> getRouteControlListForPA(long plantDepartmentID,
	    long deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PARouteControlDTO> routeControlList = new ArrayList<PARouteControlDTO>();

		// Status IDs are resolved per call from the cache with the session locale, since the SQL
		// compares against IDs and not codes.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusinProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		String sqlStatement;
		int index;
		try {
			sqlStatement =
					" select RC.ROUTECONTROL_ID, " +
							"R.ROUTENUMBER, " +
							"R.DESCRIPTION, " +
							"RC.PACKINGDEADLINE, " +
							"RC.PACKINGDAY_ID, " +
							"sum(case " +
							"    when PN.STATUS_ID = ? then " +
							"     1 " +
							"    else " +
							"     0 " +
							"  end) PROCESSED, " +
							"sum(case " +
							"      when PN.STATUS_ID = ? and PN.PARKEDBYEMPLOYEE_ID is not null then " +
							"       1 " +
							"      else " +
							"       0 " +
							"   end) PARKED, " +
							"sum(case " +
							"     when PN.STATUS_ID != ? then " +
							"      1 " +
							"     else " +
							"      0 " +
							"   end) TOTAL" +
							"	from PACKINGNOTE PN inner join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID " +
							"inner join ROUTE R " + " on R.ROUTE_ID = RC.ROUTE_ID " + "where RC.DRIVINGDATE = TRUNC(?) and PN.PLANTDEPARTMENT_ID = ? and PN.STATUS_ID != ? " +
							" group by RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, RC.PACKINGDAY_ID " +
							" order by PACKINGDEADLINE, ROUTENUMBER";

			// Six placeholders in SQL order: processed, in-progress and cancelled status for the
			// three sums, then driving date, plant department, and cancelled status again for the
			// WHERE clause. TOTAL excludes cancelled notes, and the WHERE clause already drops
			// them.
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, statusinProgress);
			stmt.setLong(index++, statusCancelled);
	     	// The date is truncated in SQL as well, so only the day part of deliveryDate matters.
	     	stmt.setDate(index++, ABSDateUtils.fromLongToDate(deliveryDate));
			stmt.setLong(index++, plantDepartmentID);
			stmt.setLong(index++, statusCancelled);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;

				PARouteControlDTO paRouteControlDTO = new PARouteControlDTO();

				paRouteControlDTO.setRouteControlId(rs.getLong(index++));
				paRouteControlDTO.setRouteNumber(rs.getLong(index++));
				paRouteControlDTO.setRouteDescription(rs.getString(index++));
				paRouteControlDTO.setPackingDeadline(ABSServerUtils
						.getHourOfDay(ABSDateUtils.fromTimestampToDate(rs.getTimestamp(index++))));
				paRouteControlDTO.setPackingDay(rs.getInt(index++));

				final float processedPackingNote = rs.getFloat(index++);
				final float parkedPackingNotes = rs.getFloat(index++);
				final float totalPnNumber = rs.getFloat(index++);

				// TOTAL is never zero here because each group holds at least one non-cancelled
				// note; float division keeps fractions, e.g. 3 of 7 is 42.857 and rounds to 43.
				float packedPercent = (processedPackingNote * 100 / totalPnNumber);
				float parkedPercent = (parkedPackingNotes * 100 / totalPnNumber);

				// any share below one percent is shown as 1 instead of being rounded to 0
				paRouteControlDTO.setPackedPercent(packedPercent > 0 && packedPercent < 1 ? 1 : Math.round(packedPercent));
				// Above 99 and below 100 rounds to 100 the same way, so a route can show 100
				// before every note is processed.
				paRouteControlDTO.setParkedPercent(parkedPercent > 0 && parkedPercent < 1 ? 1 : Math.round(parkedPercent));

				routeControlList.add(paRouteControlDTO);

			}
		} catch (SQLException e) {
			// SQL errors are passed to the shared handler; if it returns without throwing, the
			// rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlList;
	}

	/**
	 * Get the Route ID for a given RouteControlID
	 */
	public long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;

		try {
			sqlStatement =
					"select rc.ROUTE_ID " +
							"from ROUTECONTROL rc " +
							"where rc.ROUTECONTROL_ID =?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			// Returns 0 when no route control has that ID; callers cannot tell that apart from a
			// route whose ID is 0.
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;

	}

	/**
	 * Get the Route ID for a given RouteControlBulkPackingID
	 */
	public long getRouteIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;

		try {
			sqlStatement =
					"select RC.ROUTE_ID " +
							"  from ROUTECONTROLBULKPACKING RCBP, ROUTECONTROL RC " +
							" where RCBP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
							"   and RCBP.ROUTECONTROLBULKPACKING_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlBulkPackingID);

			rs = stmt.executeQuery();
			// Returns 0 when the bulk packing row or its route control does not exist.
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	/**
	 * Get the route number, route description and driving date for a given RouteControlID
	 */
	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteDeliveryDateInfo result = null;

		try {
			sqlStatement =
					"select R.ROUTENUMBER, " +
							"       R.DESCRIPTION, " +
							"       RC.DRIVINGDATE " +
							"  from ROUTECONTROL RC " +
							"  join ROUTE R " +
							"    on R.ROUTE_ID = RC.ROUTE_ID " +
							" where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			// Result stays null when the route control or its route is missing.
			if (rs.next()) {
				result = new DTORouteDeliveryDateInfo();
				result.setRouteNumber(rs.getLong(1));
				result.setRouteDescription(rs.getString(2));
				result.setDeliveryDate(rs.getDate(3));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


    /**
     * Update Return Status. Setting the completed status (3) fails when the route is already completed.
     */
    public void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Only the completed status (3) is guarded. Other status values overwrite RETURNSTATUS
        // unconditionally, even on a completed route.
        boolean changeToCompleteStatusIfIsNotCompletedYet = (newReturnStatus == 3);
        try {
            String sqlStatement = "update ROUTECONTROL "
                    + "   set RETURNSTATUS = ?, "
                    + "        SYSTEMUSER_ID = ?, "
                    + "        TIMESTAMP = ? "
                    + " where ROUTECONTROL_ID = ? "
                    + (changeToCompleteStatusIfIsNotCompletedYet ? " and RETURNSTATUS <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, newReturnStatus);
            stmt.setLong(2, this.getSysUserID());
            // The application server's local time is stored, not the database time.
            stmt.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, routeControlID);
            if (changeToCompleteStatusIfIsNotCompletedYet) {
                // Binds the completed value, so the update matches only rows not yet completed.
                stmt.setInt(5, 3);
            }
            int rows = stmt.executeUpdate();
            // Zero rows also happens when routeControlID does not exist. That case is reported as
            // already completed too.
            if (rows == 0 && changeToCompleteStatusIfIsNotCompletedYet) {
                // Thrown inside the try, so it goes through ExceptionHandlerServer like any other
                // failure.
                throw new ServerArchipelException("Route Already Completed");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Returns available route controls for a driving date whose pocketpcstatus is 2, filtered by
	 * plant and depot. A plant or depot of 0 or less means no filter on plant; for depot it adds
	 * the alternative condition below.
	 */
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID)
	        throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		if (plantID > 0) {
			sc.addEqualCondition("PLANTID", plantID);
		}
		if (depotID > 0) {
			sc.addEqualCondition("DEPOTID", depotID);
		} else {
			// Without a depot, a condition on DEPOTID with a null value is used instead of
			// equality.
			sc.addCondition("DEPOTID", 13, null, 9);
		}
		sc.addEqualCondition("pocketpcstatus", 2);
		// Condition type 1 on drivingDate with the given date.
		sc.addCondition("drivingDate", 1, drivingDate, 9);
		return getAvailableRouteControl(sc);
	}

	/**
	 * This method returns route control to display in BPA view
	 * If plantDepartmentID is 0 we retrieve common route controls list, otherwise return plant department route controls
	 */
	public List<BPARouteControlDTO> getRouteControlsForBPA(long plantID, long date, long plantDepartmentID) throws ServerArchipelException{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO> routeControlsList = new ArrayList<BPARouteControlDTO>();
		int index = 1;

		try {
			// Quantities are grouped per customer, resolved by the product's
			// BULKPACKINGACTIVESTOCKTYPE: 1 uses the delivering customer, 2 uses the related
			// customer picked by CUSTOMERRELATED, and anything else groups under null. Only put-up
			// types 2 and 4 are counted. A route with zero quantity to deliver gets 0 percent.
			sqlStatement =
					"select Z.ROUTECONTROL_ID,\r\n" +
							"       RTC.PACKINGDEADLINE,\r\n" +
							"       RTC.INVOICESGENERATED,\r\n" +
							"       R.ROUTENUMBER,\r\n" +
							"       R.ROUTECODE,\r\n" +
							"       R.DESCRIPTION,\r\n" +
							"       DEP.DESCRIPTION DEPOT,\r\n" +
							(plantDepartmentID > 0 ?
									"       case\r\n" +
											"         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n" +
											"          100\r\n" +
											"         when RCBPD.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n" +
											"          99\r\n" +
											"         else\r\n" +
											"          Z.PERC_PACKED\r\n" +
											"       end,\r\n" +
									"       RCBPD.BULKPACKINGSTATUS,\r\n" :
									"       case\r\n" +
											"         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" +
											"          100\r\n" +
											"         when RCE.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n" +
											"          99\r\n" +
											"         else\r\n" +
											"          Z.PERC_PACKED\r\n" +
											"       end,\r\n" +
									"       RCE.BULKPACKINGSTATUS,\r\n") +
							"       SU.FULLNAME\r\n" +
							"  from (select Q.ROUTECONTROL_ID,\r\n" +
							"               case sum(Q.TODELIVERQTY)\r\n" +
							"                 when 0 then\r\n" +
							"                  0\r\n" +
							"                 else\r\n" +
							"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n" +
							"               end PERC_PACKED\r\n" +
							"          from (select X.ROUTECONTROL_ID,\r\n" +
							"                       X.CUSTOMER_ID,\r\n" +
							"                       X.PRODUCT_ID,\r\n" +
							"                       X.SIZEDEFINITION_ID,\r\n" +
							"                       X.FINISHINGMETHOD_ID,\r\n" +
							"                       X.TODELIVERQTY,\r\n" +
							"                       LEAST(X.TODELIVERQTY,\r\n" +
							"                             NVL((select sum(NVL(RB.QUANTITYPACKED, 0))\r\n" +
							"                                   from ROUTECONTROLBULKPACKING RB\r\n" +
							"                                  where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
							"                                    and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
							"                                    and RB.SIZEDEFINITION_LINK_ID =\r\n" +
							"                                        X.SIZEDEFINITION_ID\r\n" +
							"                                    and RB.FINISHINGMETHOD_ID =\r\n" + (plantDepartmentID > 0 ?
											"                                        X.FINISHINGMETHOD_ID\r\n" +
											"                                    and RB.PLANTDEPARTMENT_ID =\r\n" +
											"                                        X.PLANTDEPARTMENT_ID),\r\n" :
											"                                        X.FINISHINGMETHOD_ID),\r\n" ) +
							"                                 0)) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" +
							"                  from (select RC.ROUTECONTROL_ID,\r\n" +
							"                               case\r\n" +
							"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" +
							"                                  C.CUSTOMER_ID\r\n" +
							"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" +
							"                                  DECODE(C.CUSTOMERRELATED,\r\n" +
							"                                         1,\r\n" +
							"                                         C.CUSTOMER_ID,\r\n" +
							"                                         2,\r\n" +
							"                                         C.BILLTOCUSTOMER,\r\n" +
							"                                         3,\r\n" +
							"                                         C.MASTERACCOUNT_ID,\r\n" +
							"                                         4,\r\n" +
							"                                         C.COMMONCUSTOMER_ID,\r\n" +
							"                                         5,\r\n" +
							"                                         C.OTHERCUSTOMER_ID,\r\n" +
							"                                         0,\r\n" +
							"                                         null,\r\n" +
							"                                         null)\r\n" +
							"                                 else\r\n" +
							"                                  null\r\n" +
							"                               end CUSTOMER_ID,\r\n" +
							"                               PNL.PRODUCT_ID,\r\n" +
							"                               PNL.SIZEDEFINITION_ID,\r\n" +
							"                               PNL.FINISHINGMETHOD_ID,\r\n" +
							"                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n" +
							(plantDepartmentID > 0 ? "								 ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
							"                          from ROUTECONTROL RC\r\n" +
							"                          join PACKINGNOTE PN\r\n" +
							"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"                           and PN.STATUS_ID <> ?\r\n" +
							"                          join PACKINGNOTELINE PNL\r\n" +
							"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
							"                          join PRODUCT P\r\n" +
							"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
							"                          join DISTRIBUTIONPOINT DP\r\n" +
							"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" +
							"                               PN.DISTRIBUTIONPOINT_ID\r\n" +
							"                          join DEPARTMENT D\r\n" +
							"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
							"                          join CUSTOMER C\r\n" +
							"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
							"                         where RC.PLANT_ID = ?\r\n" +
							"                           and RC.DRIVINGDATE = ?\r\n" +
							"                           and PNL.PUTUPTYPE in (2, 4)\r\n" +
							(plantDepartmentID > 0 ? "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") +
							"                         group by RC.ROUTECONTROL_ID,\r\n" +
							"                                  case\r\n" +
							"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" +
							"                                     C.CUSTOMER_ID\r\n" +
							"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" +
							"                                     DECODE(C.CUSTOMERRELATED,\r\n" +
							"                                            1,\r\n" +
							"                                            C.CUSTOMER_ID,\r\n" +
							"                                            2,\r\n" +
							"                                            C.BILLTOCUSTOMER,\r\n" +
							"                                            3,\r\n" +
							"                                            C.MASTERACCOUNT_ID,\r\n" +
							"                                            4,\r\n" +
							"                                            C.COMMONCUSTOMER_ID,\r\n" +
							"                                            5,\r\n" +
							"                                            C.OTHERCUSTOMER_ID,\r\n" +
							"                                            0,\r\n" +
							"                                            null,\r\n" +
							"                                            null)\r\n" +
							"                                    else\r\n" +
							"                                     null\r\n" +
							"                                  end,\r\n" +
							"                                  PNL.PRODUCT_ID,\r\n" +
							"                                  PNL.SIZEDEFINITION_ID,\r\n" +
							"                                  PNL.FINISHINGMETHOD_ID\r\n" +
							(plantDepartmentID > 0 ? 	"                                 ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
							"									) X) Q\r\n" +
							"         group by Q.ROUTECONTROL_ID) Z\r\n" +
							"  join ROUTECONTROL RTC\r\n" +
							"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID   and RTC.SETTLEMENTSTATUS = ?\r\n" +
							"  join ROUTE R\r\n" +
							"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" +
							"  left outer join DEPOT DEP\r\n" +
							"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" +
							(plantDepartmentID > 0 ? "  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" +
							"    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
							"   and RCBPD.PLANTDEPARTMENT_ID = ?" : "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
									"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n") +
							"  left join SYSTEMUSER SU\r\n" +
							(plantDepartmentID > 0 ? "    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n":"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n") + " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" +
							"          R.ROUTENUMBER\r\n";

			// The statement text varies with plantDepartmentID, so the number and order of
			// placeholders do too. With a department there are nine: three status values for the
			// packed-percent case, the cancelled packing note status, plant, driving date,
			// department, settlement status, department again. Without one there are seven, and
			// the two department slots drop out. Any change to the SQL text must be matched here.
			stmt = con.prepareStatement(sqlStatement);

			// Both branches bind the same values: statuses 3 and 4 report the route as 100 percent
			// packed, and status 2 caps a fully packed route at 99. The only difference is which
			// table the status comes from, per department or per route.
			if (plantDepartmentID > 0) {
				stmt.setInt(index++,3);
				stmt.setInt(index++,4);
				stmt.setInt(index++,2);
			} else {
				stmt.setInt(index++,3);
				stmt.setInt(index++,4);
				stmt.setInt(index++,2);
			}

			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			// Only route controls whose SETTLEMENTSTATUS equals 1 are listed.
			stmt.setInt(index++,1);
			if (plantDepartmentID > 0) {
				// The last bind has no increment because nothing follows it; it fills the RCBPD
				// join on plant department.
				stmt.setLong(index, plantDepartmentID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;

				BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));

				// The deadline is ordered by time of day only, since its date part is subtracted
				// in the ORDER BY.
				final Timestamp ts = rs.getTimestamp(index++);
				// packing deadline as HHMM
				bpaRouteControl.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts)) * 100 + ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts)));
				bpaRouteControl.setInvoicesGeneratedStatus(rs.getInt(index++));

				bpaRouteControl.setRouteNumber(rs.getInt(index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription(rs.getString(index++));
				bpaRouteControl.setDepotDescription(rs.getString(index++));
				// PERC_PACKED is rounded to two decimals in SQL and truncated to a short here,
				// e.g. 87.66 becomes 87. The packed quantity per line is capped at the quantity to
				// deliver, so the value stays between 0 and 100.
				bpaRouteControl.setPackedPercent(rs.getShort(index++));
				// A missing bulk-packing row yields a null status, which getInt reads as 0.
				bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));
				// The user name comes from a left join and is null when no bulk-packing user is
				// recorded.
				bpaRouteControl.setBulkPackingUserName(rs.getString(index++));

				routeControlsList.add(bpaRouteControl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControlsList;
	}
	
	public List<BPARouteControlDTO> getRouteControlsForStepPacking( final long plantID, final long date, int packingStep) throws ServerArchipelException {
		
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO>routeControlsList = new ArrayList<>();
		
		// status of cancelled packing notes
		final long statusCancelled = appServerCache.getStatusID( "PN", "40", getSession().getLocale());
		BPARouteControlDTO bpaRouteControl = null;
		
		int index=1;
		
		try {
			// Any packingStep other than 1 selects the step 2 query, including 0 or negative
			// values.
			sqlStatement = (packingStep == 1) ? getRouteControlsBPAQueryForStep1() : getRouteControlsBPAQueryForStep2();
			stmt = con.prepareStatement( sqlStatement);
			
			// Placeholders are bound in the order they appear in the chosen SQL text, so any edit
			// to either query's placeholders must be mirrored here. This first one is the packing
			// note status filter shared by both queries.
			stmt.setLong( index++, statusCancelled);
			
			if( packingStep == 1) {
				stmt.setInt( index++, 1);			
			}
			else {
				// Step 2 binds three values for the stock type IN list (1, 2, 3), then stock type
				// 1 and the cancelled status again for the NOT EXISTS subquery that checks for
				// step-1 lines.
				stmt.setInt( index++, 1);
				stmt.setInt( index++, 2);
				stmt.setInt( index++, 3);
				stmt.setInt( index++, 1);
				stmt.setLong( index++, statusCancelled);
			}
			
			// These four trailing binds are common to both queries: driving date, packing status
			// lower bound (strictly greater than 1), plant, and settlement status 1 in the outer
			// join.
			stmt.setDate( index++, ABSDateUtils.fromLongToDate( date));
			stmt.setInt( index++, 1);
			stmt.setLong( index++, plantID);
			stmt.setInt( index++, 1);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				
				index=1;
				bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));
				final Timestamp ts = rs.getTimestamp(index++);
				// deadline as hhmm
				bpaRouteControl.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts))*100+ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts)));
				bpaRouteControl.setInvoicesGeneratedStatus( rs.getInt( index++));
				bpaRouteControl.setRouteNumber( rs.getInt( index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription( rs.getString( index++));
				bpaRouteControl.setDepotDescription( rs.getString( index++));
				// PERC_PACKED is rounded to one decimal in SQL but read as a short here, so the
				// fraction is lost; 87.5 comes back as a whole number.
				bpaRouteControl.setPackedPercent( rs.getShort( index++));
				bpaRouteControl.setBulkPackingStatus( rs.getInt( index++));
				bpaRouteControl.setBulkPackingUserName( rs.getString( index++));
				
				routeControlsList.add(bpaRouteControl);	            
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return routeControlsList;  
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeControlsList;
	}

	/**
	 * Step 1 counts bulk packing rows per route, customer, product, size and finishing method. A
	 * group with no rows counts as 1 to deliver and 0 packed, so it lowers the route's percentage
	 * rather than dropping out.
	 */
	private String getRouteControlsBPAQueryForStep1() {
		return
	  "select Z.ROUTECONTROL_ID,\r\n" + 
	  "       RTC.PACKINGDEADLINE,\r\n" + 
	  "       RTC.INVOICESGENERATED,\r\n" + 
	  "       R.ROUTENUMBER,\r\n" + 
	  "       R.ROUTECODE,\r\n" + 
	  "       R.DESCRIPTION,\r\n" + 
	  "       DEP.DESCRIPTION DEPOT,\r\n" + 
	  "       Z.PERC_PACKED,\r\n" + 
	  "       RCE.BULKPACKINGSTATUS,\r\n" +
	  "       SU.FULLNAME\r\n" +
	  "  from (select Q.ROUTECONTROL_ID,\r\n" + 
	  "               case sum(Q.TODELIVERQTY)\r\n" + 
	  "                 when 0 then\r\n" + 
	  "                  0\r\n" + 
	  "                 else\r\n" + 
	  "                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" + 
	  "               end PERC_PACKED\r\n" + 
	  "          from (select X.ROUTECONTROL_ID,\r\n" + 
	  "                       X.CUSTOMER_ID,\r\n" + 
	  "                       X.PRODUCT_ID,\r\n" + 
	  "                       X.SIZEDEFINITION_ID,\r\n" + 
	  "                       X.FINISHINGMETHOD_ID,\r\n" + 
	  "                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" + 
	  "                             from ROUTECONTROLBULKPACKING RB\r\n" + 
	  "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	  "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	  "                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	  "                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	  "                                  X.SIZEDEFINITION_ID\r\n" + 
	  "                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	  "                                  X.FINISHINGMETHOD_ID),\r\n" + 
	  "                           1) TODELIVERQTY,\r\n" + 
	  "                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" + 
	  "                             from ROUTECONTROLBULKPACKING RB\r\n" + 
	  "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	  "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	  "                              and RB.QUANTITYPACKED is not null\r\n" + 
	  "                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	  "                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	  "                                  X.SIZEDEFINITION_ID\r\n" + 
	  "                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	  "                                  X.FINISHINGMETHOD_ID),\r\n" + 
	  "                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" + 
	  "                  from (select RC.ROUTECONTROL_ID,\r\n" + 
	  "                               C.CUSTOMER_ID,\r\n" + 
	  "                               PNL.PRODUCT_ID,\r\n" + 
	  "                               PNL.SIZEDEFINITION_ID,\r\n" + 
	  "                               PNL.FINISHINGMETHOD_ID,\r\n" + 
	  "                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n" + 
	  "                          from ROUTECONTROL RC\r\n" + 
	  "                          join PACKINGNOTE PN\r\n" + 
	  "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
	  "                           and PN.STATUS_ID <> ?\r\n" + 
	  "                          join PACKINGNOTELINE PNL\r\n" + 
	  "                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	  "                          join PRODUCT P\r\n" + 
	  "                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	  "                           and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" + 
	  "                          join DISTRIBUTIONPOINT DP\r\n" + 
	  "                            on DP.DISTRIBUTIONPOINT_ID =\r\n" + 
	  "                               PN.DISTRIBUTIONPOINT_ID\r\n" + 
	  "                          join DEPARTMENT D\r\n" + 
	  "                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
	  "                          join CUSTOMER C\r\n" + 
	  "                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
	  "                         where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	  "                           and RC.DRIVINGDATE = ?\r\n" + 
	  "                           and PNL.PUTUPTYPE in (2, 4)\r\n" + 
	  "                           and RC.PACKINGSTATUS > ?\r\n" + 
	  "                           and RC.PLANT_ID = ?\r\n" + 
	  "                         group by RC.ROUTECONTROL_ID,\r\n" + 
	  "                                  C.CUSTOMER_ID,\r\n" + 
	  "                                  PNL.PRODUCT_ID,\r\n" + 
	  "                                  PNL.SIZEDEFINITION_ID,\r\n" + 
	  "                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" + 
	  "         group by Q.ROUTECONTROL_ID) Z\r\n" + 
	  "  join ROUTECONTROL RTC\r\n" + 
	  "    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID" +
	  "   and RTC.SETTLEMENTSTATUS = ?\r\n" +
	  "  join ROUTE R\r\n" + 
	  "    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + 
	  "  left outer join DEPOT DEP\r\n" + 
	  "    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + 
	  "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
	  "    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	  "  left join SYSTEMUSER SU\r\n" + 
	  "    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" + 
	  " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" + 
	  "          R.ROUTENUMBER\r\n";
	}
	
	/**
	 * Step 2 counts bulk pack stop rows instead. A group with no stops counts as 0 to deliver, and
	 * a route whose total is 0 shows 0 percent instead of failing on a division by zero.
	 */
	private String getRouteControlsBPAQueryForStep2() {
		return
	"select Z.ROUTECONTROL_ID,\r\n" + 
	"       RTC.PACKINGDEADLINE,\r\n" + 
	"       RTC.INVOICESGENERATED,\r\n" + 
	"       R.ROUTENUMBER,\r\n" + 
	"       R.ROUTECODE,\r\n" + 
	"       R.DESCRIPTION,\r\n" + 
	"       DEP.DESCRIPTION DEPOT,\r\n" + 
	"       Z.PERC_PACKED,\r\n" + 
	"       RCE.BULKPACKINGSTATUS,\r\n" + 
	"       SU.FULLNAME\r\n" + 
	"  from (select Q.ROUTECONTROL_ID,\r\n" + 
	"               case sum(Q.TODELIVERQTY)\r\n" + 
	"                 when 0 then\r\n" + 
	"                  0\r\n" + 
	"                 else\r\n" + 
	"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" + 
	"               end PERC_PACKED\r\n" + 
	"          from (select X.ROUTECONTROL_ID,\r\n" + 
	"                       X.CUSTOMER_ID,\r\n" + 
	"                       X.PRODUCT_ID,\r\n" + 
	"                       X.SIZEDEFINITION_ID,\r\n" + 
	"                       X.FINISHINGMETHOD_ID,\r\n" + 
	"                       NVL((select sum(1)\r\n" + 
	"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" + 
	"                             join STOP S\r\n" + 
	"                               on S.STOP_ID = RB.STOP_ID\r\n" + 
	"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	"                                  X.SIZEDEFINITION_ID\r\n" + 
	"                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	"                                  X.FINISHINGMETHOD_ID),\r\n" + 
	"                           0) TODELIVERQTY,\r\n" + 
	"                       NVL((select sum(case\r\n" + 
	"                                        when RB.QUANTITYPACKED is null then\r\n" + 
	"                                         0\r\n" + 
	"                                        else\r\n" + 
	"                                         1\r\n" + 
	"                                      end)\r\n" + 
	"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" + 
	"                             join STOP S\r\n" + 
	"                               on S.STOP_ID = RB.STOP_ID\r\n" + 
	"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	"                                  X.SIZEDEFINITION_ID\r\n" + 
	"                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	"                                  X.FINISHINGMETHOD_ID),\r\n" + 
	"                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" + 
	"                  from (select RC.ROUTECONTROL_ID,\r\n" + 
	"                               C.CUSTOMER_ID,\r\n" + 
	"                               PNL.PRODUCT_ID,\r\n" + 
	"                               PNL.SIZEDEFINITION_ID,\r\n" + 
	"                               PNL.FINISHINGMETHOD_ID\r\n" + 
	"                          from ROUTECONTROL RC\r\n" + 
	"                          join PACKINGNOTE PN\r\n" + 
	"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
	"                           and PN.STATUS_ID <> ?\r\n" + 
	"                          join PACKINGNOTELINE PNL\r\n" + 
	"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	"                          join PRODUCT P\r\n" + 
	"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	"                           and P.BULKPACKINGACTIVESTOCKTYPE in (?, ?, ?)\r\n" + 
	"                          join DISTRIBUTIONPOINT DP\r\n" + 
	"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" + 
	"                               PN.DISTRIBUTIONPOINT_ID\r\n" + 
	"                          join DEPARTMENT D\r\n" + 
	"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
	"                          join CUSTOMER C\r\n" + 
	"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
	"                         where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	"                           and (exists (select 1\r\n" + 
	"                                          from ROUTECONTROLBULKPACKING RCBP\r\n" + 
	"                                         where RCBP.ROUTECONTROL_ID =\r\n" + 
	"                                               RC.ROUTECONTROL_ID\r\n" + 
	"                                           and not exists\r\n" + 
	"                                         (select 1\r\n" + 
	"                                                  from ROUTECONTROLBULKPACKING RCBP2\r\n" + 
	"                                                 where RCBP2.ROUTECONTROL_ID =\r\n" + 
	"                                                       RC.ROUTECONTROL_ID\r\n" + 
	"                                                   and RCBP.TYPE = 1\r\n" + 
	"                                                   and RCBP2.QUANTITYPACKED is null)) or\r\n" + 
	"                                not exists\r\n" + 
	"                                (select 1\r\n" + 
	"                                   from PACKINGNOTELINE PNL,\r\n" + 
	"                                        PRODUCT         P,\r\n" + 
	"                                        PACKINGNOTE     PN\r\n" + 
	"                                  where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	"                                    and P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	"                                    and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" + 
	"                                    and PN.STATUS_ID <> ?\r\n" + 
	"                                    and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	"                                    and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))\r\n" + 
	"                           and RC.DRIVINGDATE = ?\r\n" + 
	"                           and RC.PACKINGSTATUS > ?\r\n" + 
	"                           and RC.PLANT_ID = ?\r\n" + 
	"                         group by RC.ROUTECONTROL_ID,\r\n" + 
	"                                  C.CUSTOMER_ID,\r\n" + 
	"                                  PNL.PRODUCT_ID,\r\n" + 
	"                                  PNL.SIZEDEFINITION_ID,\r\n" + 
	"                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" + 
	"         group by Q.ROUTECONTROL_ID) Z\r\n" + 
	"  join ROUTECONTROL RTC\r\n" + 
	"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	"   and RTC.SETTLEMENTSTATUS = ?\r\n" + 
	"  join ROUTE R\r\n" + 
	"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + 
	"  left outer join DEPOT DEP\r\n" + 
	"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + 
	"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
	"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	"  left join SYSTEMUSER SU\r\n" + 
	"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" + 
	" order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" + 
	"          R.ROUTENUMBER\r\n";
	}

	
	/**
	 * Runs the stored procedure with the plant process, plant, log job and session user IDs, and
	 * returns the numeric value it writes to the fifth parameter. SQL errors from the call
	 * propagate to the caller; only errors while closing the statement are logged and swallowed.
	 */
	public int processFillRouteStatusControl(final PlantProcess plantProcess) throws SQLException {
		
		
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		// result of the stored procedure, returned through its output parameter
		int processingResult = 0;
		
		try{
			stmt = conn.prepareCall("{call fillroutestatuscontrol(?, ?, ?, ?, ? )}");
			
			int index=1;
			stmt.setLong(index++, plantProcess.getID());
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			// The fifth parameter is set to 0 and then registered as output, and its value is read
			// back after execute.
			stmt.setInt(index, processingResult);
			stmt.registerOutParameter(index, Types.NUMERIC);
			
			stmt.execute();
			processingResult = stmt.getInt(index);
		}
		finally{
			try{DbUtils.close(stmt);}catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e,"");};
		}
		
		return processingResult;
	}
	
	/**
	 * Returns null when no route control has the given ID, or when an error occurs before a row is
	 * read. Truck, route and driver use outer joins, so those fields can be null while the row
	 * still comes back.
	 */
	public TLARouteInfoDTO getRouteBasicInfoForTLA(final long routeControlID) throws ServerArchipelException {

		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		TLARouteInfoDTO result = null;
		
		int index=1;
		
		try {
			sqlStatement =
	"select R.ROUTENUMBER,\r\n" +
	"       R.STARTTIME,\r\n" +
	"       RC.DRIVINGDATE,\r\n" +
	"       R.DESCRIPTION,\r\n" +
	"       T.DESCRIPTION,\r\n" +
	"       E.NAME,\r\n" +
	"       RC.PACKINGSTATUS\r\n" +
	"  from ROUTECONTROL RC\r\n" +
	"  left outer join TRUCK T\r\n" +
	"    on T.PLANT_ID = RC.PLANT_ID\r\n" +
	"   and T.CODE = RC.TRUCKCODE\r\n" +
	"  left outer join ROUTE R\r\n" +
	"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
	"  left outer join EMPLOYEE E\r\n" +
	"    on RC.DRIVERNUMBER = E.EMPLOYEENUMBER\r\n" +
	" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement( sqlStatement);
			// The same index that bound the single parameter is reused as the column cursor, so it
			// must still be 1 here; binding with index++ above would shift every column read below
			// by one.
			stmt.setLong(index, routeControlID);
			

			rs = stmt.executeQuery();
			if(rs.next()){
				result = new TLARouteInfoDTO();
				// A null ROUTENUMBER is read by getLong as 0, so the route becomes "0" rather than
				// null.
				result.setRoute(String.valueOf(rs.getLong(index++)));
				final Timestamp date = rs.getTimestamp( index++);
				if( date != null) {
					result.setStartTime(getTimeFormattedForTLA( ABSDateUtils.fromTimestampToLong( date)));
				}
				else {
					result.setStartTime( null);
				}
				result.setDrivingDate(getDateFormattedForTLA(ABSDateUtils.fromDateToLong( rs.getDate( index++))));
				result.setRouteDescription(rs.getString(index++));
				
				result.setTruckDescription(rs.getString( index++));
				result.setDriverName(rs.getString(index++));
				// packing status 4 means packing is complete
				result.setPackingComplete(rs.getInt(index) == 4);
				// This runs a second lookup for each result, on the same connection, while the
				// result set is still open.
				result.setTruckCapacityExceeding(getTruckExceedingCapacity(routeControlID));
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return result;  
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	public long getTruckExceedingCapacity(long routeControlID) throws ServerArchipelException {
		long truckExceedingCapacity = 0;
		int truckLoadingStatus = pdRouteControlExtraInfo.getRouteControlTruckLoadingStatus(routeControlID);
		// With loading status 3 or 4 no query is run and 0 is returned, so callers cannot tell
		// this case apart from a truck that has room.
		if (truckLoadingStatus == 3 || truckLoadingStatus == 4)
			return truckExceedingCapacity;

		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			long statusPackedID = appServerCache.getStatusID("PN", "25", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			// Allowed capacity is the truck's container maximum minus the route's deduction;
			// needed capacity counts each container once across the route control's packing notes
			// in the two status codes, leaving out the three origins bound below and container
			// types flagged to be excluded.
			sqlStatement = "select (T.MAXCONTAINERS - R.QTYDEDUCTFROMTRUCKCAPA) as MAX_CAPACITY,\r\n" + 
					"       (select count(distinct PNC.CONTAINER_ID)\r\n" + 
					"          from PACKINGNOTECONTAINER PNC\r\n" + 
					"          join PACKINGNOTE PN\r\n" + 
					"            on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"          join CONTAINERTYPE CT\r\n" + 
					"            on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + 
					"          join CONTAINER C\r\n" + 
					"            on PNC.CONTAINER_ID = C.CONTAINER_ID" + 
					"         where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"           and PN.STATUS_ID in ("+statusPackedID+", "+statusProcessedID+")\r\n" + 
					"   \t\t\t\t and PN.ORIGIN not in (?, ?, ?)\r\n" + 
					"           and CT.EXCLUDEFROMTRUCKCAPACALC <> 'Y') as NEEDED_CAPACITY\r\n" + 
					"  from TRUCK T\r\n" + 
					"  left outer join ROUTECONTROL RC\r\n" + 
					"    on T.PLANT_ID = RC.PLANT_ID\r\n" + 
					"   and T.CODE = RC.TRUCKCODE\r\n" + 
					"  left outer join ROUTE R\r\n" + 
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" + 
					" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These three values fill the ORIGIN "not in" list and must stay in that order before
			// the route control id, because the placeholders are numbered by position.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 12);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			// No matching row leaves the result at 0.
			if (rs.next()){
				long maxCapacity = rs.getLong(1);
				long neededCapacity = rs.getLong(2);
				// Only the overflow is reported: with 20 allowed containers and 23 needed this
				// gives 3, and with 23 allowed and 20 needed it gives 0, never a negative.
				truckExceedingCapacity = (maxCapacity >= neededCapacity ? 0 : (neededCapacity-maxCapacity));
			}
		}catch(Exception ex){
			// Errors are passed to the handler; if it returns normally the method still returns 0.
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}	

		return truckExceedingCapacity;

	}

	private static  String getDateFormattedForTLA(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");
		return sdf.format(ABSDateUtils.fromLongToDate(date));
	}

	private static String getTimeFormattedForTLA(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		return sdf.format(ABSDateUtils.fromLongToTimestamp(timestamp));
	}

	public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORouteInfoForAssignToRoute> list = new ArrayList<DTORouteInfoForAssignToRoute>();

		try {
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER,\n" + 
					"       R.DESCRIPTION,\n" + 
					"       (select E.NAME from EMPLOYEE E where E.EMPLOYEE_ID = R.DRIVER_ID),\n" + 
					"       S.STOPNUMBER\n" + 
					"  from ROUTECONTROL RC, STOP S, ROUTE R\n" + 
					" where R.ROUTE_ID = RC.ROUTE_ID\n" + 
					"   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"   and S.CUSTOMER_LINK_ID = ?\n" + 
					"   and S.STATUS <> ?\n" + 
					"   and S.STATUS <> ?\n" + 
					"   and RC.PLANT_ID = ?\n" + 
					"   and RC.DRIVINGDATE = ?\n";

			// The delivery point filter and its parameter are added only for a positive id; stops
			// with no delivery point (null or 0) still match, so for an id of 0 or less every
			// delivery point of the customer matches.
			if (deliveryPointId > 0)
				sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?))\n";
			
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			// Results are limited to the plant of the session's current business unit, not a plant
			// passed by the caller.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setDate(idx++, deliveryDate);
			
			// This bind must follow the same condition as the SQL text above, or the placeholder
			// count and the bound values differ.
			if (deliveryPointId > 0)
				stmt.setLong(idx++, deliveryPointId);

			rs = stmt.executeQuery();

			while(rs.next()) {
				idx = 1;
				DTORouteInfoForAssignToRoute routeInfo = null;
				routeInfo = new DTORouteInfoForAssignToRoute(rs.getLong(idx++));
				routeInfo.setRouteNumber(rs.getLong(idx++));
				routeInfo.setRouteDescription(rs.getString(idx++));
				routeInfo.setDriverName(rs.getString(idx++));
				routeInfo.setStopNumber(rs.getInt(idx));
				list.add(routeInfo);
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;

	}


	/**
	 * Returns routecontrolID if routecontrol for previousWeek is found , else returns -1
	 * 
	 * @param routeControlID
	 * @param checkPocketPCStatus
	 * @param checkSettlementStatus
	 * @param checkReturnStatus
	 * @param isTwoWeeklySoilTurnaround
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getRouteControlForPreviousWeek(long routeControlID, boolean checkPocketPCStatus, boolean checkSettlementStatus, boolean checkReturnStatus, boolean isTwoWeeklySoilTurnaround ) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// The previous route control is the one on the same route whose original driving date
			// is 7 days earlier, or 14 days for a two-weekly soil turnaround.
			int noDaysFrom = (isTwoWeeklySoilTurnaround ? 14: 7) ;
			String sqlStatement = "select RC.ROUTECONTROL_ID "
					+ "  from ROUTECONTROL RC "
					+ " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in"
					+ "        (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE - " + noDaysFrom +" "
					+ "         from ROUTECONTROL RC2 "
					+ "         where RC2.ROUTECONTROL_ID = ?) "
					+ (checkPocketPCStatus  ? "   and RC.POCKETPCSTATUS = ? " : "")
					+ (checkReturnStatus ? "   and RC.RETURNSTATUS <> ? " : "")
					+ (checkSettlementStatus ? "   and RC.SETTLEMENTSTATUS > ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			// Binds happen only for the flags that are set, so the index advances only as far as
			// the filters that were added.
			if (checkPocketPCStatus)
				stmt.setInt(index++, 2);
			if (checkReturnStatus)
				stmt.setInt(index++, 3);
			if (checkSettlementStatus)
				stmt.setInt(index, 2);
			rs = stmt.executeQuery();
			
			// Only the first row is used; -1 means none was found or an error was handled.
			if (rs.next())
				return rs.getLong(1);
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	public void createRouteControlInternalBU(long routeControlId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try{
			con = Transaction.getConnection();
			// One row is inserted per distinct internal processing business unit among the
			// customers that have stops on this route control, all with packing status 1, the
			// current system user and the database time; customers with no such unit add nothing.
			String sqlStatement = "insert into ROUTECONTROLINTERNALBU RCBU\n" + 
					"  (ROUTECONTROL_ID, INTERNALPROCESSINGBU_ID, PACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)\n" + 
					"  (select distinct ?, CA.INTERNALPROCESSINGBU_ID, ?, ?, sysdate\n" + 
					"     from STOP S, CUSTOMERACTIVITIES CA\n" + 
					"    where CA.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" + 
					"      and S.ROUTECONTROL_ID = ?\n" + 
					"      and CA.INTERNALPROCESSINGBU_ID is not null)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, getSysUserID());
			// The route control id is bound twice: once as the inserted value and once in the stop
			// filter.
			stmt.setLong(idx, routeControlId);
			stmt.executeUpdate();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns next routecontrol for specified routecode and currentDrivingDate.
	 * @param routeCode
	 * @param currentDrivingDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public RouteControl getNextRouteControlByCode(String routeCode, Date currentDrivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only driving dates strictly after the given date count, and the earliest such one in
			// the session plant is taken; null means no later route control exists.
			String sqlStatement = "select RC.ROUTECONTROL_ID\n" + 
					"          from ROUTECONTROL RC, ROUTE R\n" + 
					"         where RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"           and R.ROUTECODE = ?\n" + 
					"           and RC.DRIVINGDATE > ?\n" + 
					"           and RC.PLANT_ID = ?\n" + 
					"         order by RC.DRIVINGDATE asc\n" + 
					"fetch first 1 rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, routeCode);
			stmt.setDate(index++, currentDrivingDate);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();
			if(rs.next()) {
				return new RouteControl(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get the next available date to credit invoice, with house account route
	 * @param plantId
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public Long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long plantId, long customerId) throws ServerArchipelException {
		// The search starts tomorrow and moves one day at a time for up to 14 more days, so at
		// most 15 dates are tried; tomorrow being empty leads on to the day after, and so on.
		Date nextAvailableDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1);

		List<RouteControl> result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);

		int  maxDaysToCheck = 14;
		int daysChecked = 0;
		while (result.isEmpty() && daysChecked < maxDaysToCheck) {
			nextAvailableDate = ABSDateUtils.getDatePlusDays(nextAvailableDate, 1);
			result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
			daysChecked++;
		}

		// -999 marks that no route control was found in the whole window, rather than a date.
		if (result.isEmpty())
			return -999L;
		else
			return ABSDateUtils.fromDateToLong(nextAvailableDate);

	}

	public Long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long plantId, long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Route controls strictly after today are ordered by driving date and only the
			// earliest is read.
			String sqlStatement = "select RC.DRIVINGDATE\n" + 
					"from ROUTECONTROL RC join  STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"where RC.SETTLEMENTSTATUS != ?\n" + 
					"and RC.POCKETPCSTATUS in (?, ?)\n" + 
					"and S.CUSTOMER_LINK_ID = ?\n" + 
					"and S.STATUS in (?, ?)\n" + 
					"and R.PLANT_ID = ?\n" + 
					"and RC.DRIVINGDATE > ?\n" + 
					"order by RC.DRIVINGDATE asc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The values bind in placeholder order: settlement status not 3, pocket PC status 0 or
			// 3, the customer, stop status 0 or 3, the plant and today's date.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, plantId);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (rs.next()){
				return ABSDateUtils.fromDateToLong(rs.getDate(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When nothing matches, or an error is handled, tomorrow's date is returned in place of a
		// found one.
		return ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now().plusDays(1)));
		
	}

	/**
	 * returns driving date of routecontrol
	 * @param routeControlID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public Date getDrivingDate(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql = "select rc.drivingdate "
				+ "  from routecontrol rc "
				+ " where rc.routecontrol_id = ?";

		try{

			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDate(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		// Null is returned when the route control id has no row.
		return null;

	}

	private List<Long> getInternalBUListForRouteControl(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> internalBUList = new ArrayList<Long>();
		try{
			String sqlStatement = "select RBU.INTERNALPROCESSINGBU_ID"
					+ " from ROUTECONTROLINTERNALBU RBU"
					+ " where RBU.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			while (rs.next()){
				internalBUList.add(rs.getLong(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return internalBUList;
	}

	public void updateSettlementStatusNotStartedUsingTheBatchID(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update  ROUTECONTROL RC\n" + 
					" set RC.SETTLEMENTSTATUS = ? "
					+ " where exists ( select 1 from ROUTECONTROLEXTRAINFO RCE where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and RCE.VERTEXPOSTINGBATCHID = ? )";

			stmt = con.prepareStatement(sqlStatement);
			// Every route control linked through its extra info to this posting batch gets
			// settlement status 1.
			stmt.setLong(1, 1L);
			stmt.setLong(2, batchID);
			stmt.executeUpdate();
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
	}

	public long getRouteControlForVBC(long vertexBatchID, boolean lock) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// With lock set the rows are locked with "for update nowait", so a row already locked
			// by another session makes the query fail at once instead of waiting; the failure goes
			// to the handler and -1 follows.
			String sqlStatement = "select ROUTECONTROL_ID "+ 
					"  from ROUTECONTROL RC "
					+ " where exists "
					+ " (select 1 "
					+ "    from ROUTECONTROLEXTRAINFO RCE "
					+ "   where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
					+ "      and RCE.VERTEXQUOTEBATCHID = ?) "
					+(lock ?"for update nowait":"");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, vertexBatchID);
			rs = stmt.executeQuery();
			// Only the first matching route control is returned; -1 when there is none.
			if (rs.next())
				return rs.getLong(1);

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return -1;

	}

	public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Counts this customer's bill-to invoices of type 1 with real collection type 1 whose
		// route control has pocket PC status 1; any count above zero gives true.
		String sqlStatement = "select count(1)\n" + 
				"  from INVOICEHEADER IH\n" + 
				"  join ROUTECONTROL RC\n" + 
				"    on IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
				"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" + 
				"   and IH.INVOICETYPE = ?\n" + 
				"   and RC.POCKETPCSTATUS = ?\n" + 
				"   and IH.REALCOLLECTIONTYPE = ?";

		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, 1L);
			stmt.setLong(3, 1L);
			stmt.setLong(4, 1L);
			rs = stmt.executeQuery();
			if (rs.next())
				return (rs.getLong(1) > 0);

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		try {
			// Candidates are route controls of automatic-settlement routes in the session plant
			// with settlement status 1 and pocket PC status 2, newest id first.
			String sqlStatement =	"select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER \r\n" + 
					"  from ROUTECONTROL RC \r\n" + 
					"  join ROUTE R \r\n" + 
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" + 
					" where R.AUTOMATICSETTLEMENT = 'Y' \r\n" + 
					"   and RC.SETTLEMENTSTATUS = ? \r\n" + 
					"   and RC.POCKETPCSTATUS = ? \r\n" + 
					"   and RC.PLANT_ID = ? \r\n" + 
					" order by RC.ROUTECONTROL_ID desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()){
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControl.setRoute(new Route());
				// Only the route number is loaded into a new Route; its other fields stay unset.
				routeControl.getRoute().setRouteNumber(rs.getInt(3));
				result.add(routeControl);
			}

		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public void loadSalesNoteCustomerList(RouteControl routeControl,  long invoiceBU) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList salesNoteCustomerList = new ArrayList();
		try{
			long statusPackingNoteID = appServerCache.getStatusID("PN", "10", 	getSession().getLocale());
			long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			// Collects the customer of each packing note with origin 11 in one of the three status
			// codes for this business unit and route control; a customer appears once per matching
			// note, so duplicates are possible.
			String sqlStatement = "select C.CUSTOMER_ID " + 
					"  from PACKINGNOTE PN " + 
					"  join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID " + 
					"  join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID " + 
					"  join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID " + 
					"  join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID " + 
					" where PN.ORIGIN = ? "
					+ "   and PN.STATUS_ID in (?, ?, ?) "
					+ "   and PN.PROCESSBUSINESSUNIT_ID = ? "
					+ "   and PN.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 11);
			stmt.setLong(2, statusPackingNoteID);
			stmt.setLong(3, statusInProgressID);
			stmt.setLong(4, statusProcessedID);
			stmt.setLong(5, invoiceBU);
			stmt.setLong(6, routeControl.getID());
			rs = stmt.executeQuery();
			while (rs.next()){
				salesNoteCustomerList.add(rs.getLong(1));
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		// The list is set even after a handled error, so the route control then gets whatever was
		// read, possibly an empty list.
		routeControl.setSalesNoteCustomerList(salesNoteCustomerList);
	}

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

    ///////////////////////////////////////////////////
    //////////	LO DTO SOLO	X BPA    \\\\\\\\\\\\\\\\\\
    ///////////////////////////////////////////////////

    public List<BPARouteControlDTO> getRouteControlsForBPAPackByStop(
            long plantID, long date, long plantDepartmentID) throws ServerArchipelException {

        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BPARouteControlDTO> routeControlsList = new ArrayList<>();
        int index = 1;

        try {
            // Returns one row per route control of the plant on the given driving date.
            // PERC_PACKED is packed over to-deliver quantity summed per route control, rounded to
            // 2 decimals, with 0 when nothing is to be delivered to avoid a division by zero; for
            // example 30 packed of 40 gives 75. When plantDepartmentID > 0 the to-deliver subquery
            // also matches the department, but the packed subquery does not.
            sqlStatement = "select Z.ROUTECONTROL_ID,\r\n" + "       RTC.PACKINGDEADLINE,\r\n"
                    + "       RTC.INVOICESGENERATED,\r\n" + "       R.ROUTENUMBER,\r\n" + "       R.ROUTECODE,\r\n"
                    + "       R.DESCRIPTION,\r\n" + "       DEP.DESCRIPTION DEPOT,\r\n"
                    + ((plantDepartmentID > 0) ?
                    "       case\r\n" + "         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n"
                            + "          100\r\n"
                            + "         when RCBPD.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n"
                            + "          99\r\n" + "         else\r\n" + "          Z.PERC_PACKED\r\n"
                            + "       end,\r\n" + "       RCBPD.BULKPACKINGSTATUS,\r\n" :
                    "       case\r\n" + "         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" + "          100\r\n"
                            + "         when RCE.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n"
                            + "          99\r\n" + "         else\r\n" + "          Z.PERC_PACKED\r\n"
                            + "       end,\r\n" + "       RCE.BULKPACKINGSTATUS,\r\n")
                    + "       SU.FULLNAME\r\n" + "  from (select Q.ROUTECONTROL_ID,\r\n"
                    + "               case sum(Q.TODELIVERQTY)\r\n" + "                 when 0 then\r\n"
                    + "                  0\r\n" + "                 else\r\n"
                    + "                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n"
                    + "               end PERC_PACKED\r\n" + "          from (select X.ROUTECONTROL_ID,\r\n"
                    + "                       X.CUSTOMER_ID,\r\n" + "                       X.PRODUCT_ID,\r\n"
                    + "                       X.SIZEDEFINITION_ID,\r\n"
                    + "                       X.FINISHINGMETHOD_ID,\r\n"
                    + "                       NVL((select sum(RB.QUANTITYTOBEPACKED)\r\n"
                    + "                             from ROUTECONTROLBULKPACKSTOP RB\r\n"
                    + "                             join STOP S\r\n"
                    + "                               on S.STOP_ID = RB.STOP_ID\r\n"
                    + "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n"
                    + "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n"
                    + "                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n"
                    + "                              and RB.SIZEDEFINITION_LINK_ID =\r\n"
                    + "                                  X.SIZEDEFINITION_ID\r\n"
                    + "                              and RB.FINISHINGMETHOD_ID =\r\n" + ((plantDepartmentID > 0) ?
                    "                                        X.FINISHINGMETHOD_ID\r\n"
                            + "                                    and RB.PLANTDEPARTMENT_ID =\r\n"
                            + "                                        X.PLANTDEPARTMENT_ID),\r\n"
                    : "                                        X.FINISHINGMETHOD_ID),\r\n") + "                           0) TODELIVERQTY,\r\n"
                    + "                       NVL((select sum(RB.QUANTITYPACKED)\r\n"
                    + "                             from ROUTECONTROLBULKPACKSTOP RB\r\n"
                    + "                             join STOP S\r\n"
                    + "                               on S.STOP_ID = RB.STOP_ID\r\n"
                    + "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n"
                    + "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n"
                    + "                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n"
                    + "                              and RB.SIZEDEFINITION_LINK_ID =\r\n"
                    + "                                  X.SIZEDEFINITION_ID\r\n"
                    + "                              and RB.FINISHINGMETHOD_ID =\r\n"
                    + "                                  X.FINISHINGMETHOD_ID),\r\n"
                    + "                           0) PACKEDQTY\r\n" + "                  from (select RC.ROUTECONTROL_ID,\r\n"
                    + "                               C.CUSTOMER_ID,\r\n"
                    + "                               PNL.PRODUCT_ID,\r\n"
                    + "                               PNL.SIZEDEFINITION_ID,\r\n"
                    + "                               PNL.FINISHINGMETHOD_ID\r\n"
                    + ((plantDepartmentID > 0) ? "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + "                          from ROUTECONTROL RC\r\n"
                    + "                          join PACKINGNOTE PN\r\n"
                    + "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                    + "                           and PN.STATUS_ID <> ?\r\n"
                    + "                          join PACKINGNOTELINE PNL\r\n"
                    + "                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                    + "                          join PRODUCT P\r\n"
                    + "                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n"
                    + "                          join DISTRIBUTIONPOINT DP\r\n"
                    + "                            on DP.DISTRIBUTIONPOINT_ID =\r\n"
                    + "                               PN.DISTRIBUTIONPOINT_ID\r\n"
                    + "                          join DEPARTMENT D\r\n"
                    + "                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
                    + "                          join CUSTOMER C\r\n"
                    + "                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
                    + "                         where PNL.PUTUPTYPE in (?, ?)\r\n"
                    + "                           and RC.DRIVINGDATE = ?\r\n"
                    + "                           and RC.PLANT_ID = ?\r\n" + ((plantDepartmentID > 0) ?
                    "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "")
                    + "                         group by RC.ROUTECONTROL_ID,\r\n"
                    + "                                  C.CUSTOMER_ID,\r\n"
                    + "                                  PNL.PRODUCT_ID,\r\n"
                    + "                                  PNL.SIZEDEFINITION_ID,\r\n"
                    + "                                  PNL.FINISHINGMETHOD_ID\r\n"
                    + ((plantDepartmentID > 0) ? "                                 ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + "                                  ) X) Q\r\n"
                    + "         group by Q.ROUTECONTROL_ID) Z\r\n" + "  join ROUTECONTROL RTC\r\n"
                    + "    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
                    + "   and RTC.SETTLEMENTSTATUS = ?\r\n" + "  join ROUTE R\r\n"
                    + "    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + "  left outer join DEPOT DEP\r\n"
                    + "    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + ((plantDepartmentID > 0) ?
                    "  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n"
                            + "    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
                            + "   and RCBPD.PLANTDEPARTMENT_ID = ?"
                    : "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n"
                    + "    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n") + "  left join SYSTEMUSER SU\r\n"
                    + ((plantDepartmentID > 0) ? "    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n"
                    : "    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n")
                    + " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting  \r\n"
                    + "          R.ROUTENUMBER\r\n";

            // Placeholder order must follow the text order of the SQL, which changes with
            // plantDepartmentID: three status values in the select list, the packing-note status,
            // two put-up types, driving date, plant, the department filter only when
            // plantDepartmentID > 0, settlement status, then the department join key only when
            // plantDepartmentID > 0. Adding a "?" anywhere means moving the matching bind to the
            // same position.
            stmt = con.prepareStatement(sqlStatement);

            // bulk packing status values used in the percentage case expression
            if (plantDepartmentID > 0) {
                // Both branches bind the same three statuses because each case expression has the
                // same shape; only the table it reads (RCBPD or RCE) differs. The first two map
                // the percentage to 100 and the third caps a computed 100 at 99.
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            } else {
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            }
            // Binds the packing-note status excluded by "PN.STATUS_ID <> ?", so notes in that
            // status contribute no lines.
            stmt.setLong(index++,
                    appServerCache.getStatusID("PN", "40",
                            this.getSession().getLocale()));

            // put-up types
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
            stmt.setLong(index++, plantID);

            // Filters packing notes to the department; it must come before the settlement status
            // because the WHERE of the innermost subquery precedes the outer join in the text.
            if (plantDepartmentID > 0)
                stmt.setLong(index++, plantDepartmentID);

            // settlement status
            stmt.setInt(index++, 1);

            // Second use of plantDepartmentID, for the RCBPD join condition; it is the last
            // placeholder, so index is not advanced.
            if (plantDepartmentID > 0)
                stmt.setLong(index, plantDepartmentID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
                bpaRouteControl.setRouteControlId(rs.getLong(index++));

                // packingDeadline
                java.sql.Timestamp ts = rs.getTimestamp(index++);
                // Stores the deadline as an HHMM integer, e.g. 14:05 becomes 1405.
                bpaRouteControl.setPackingDeadline(
                        ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts)) * 100 + ABSServerUtils
                                .getMinute(ABSDateUtils.fromTimestampToDate(ts)));
                bpaRouteControl.setInvoicesGeneratedStatus(rs.getInt(index++));
                bpaRouteControl.setRouteNumber(rs.getInt(index++));
                bpaRouteControl.setRouteCode(rs.getString(index++));
                bpaRouteControl.setRouteDescription(rs.getString(index++));
                bpaRouteControl.setDepotDescription(rs.getString(index++));

                // The percentage may carry two decimals; getShort drops the fraction, so 99.75
                // becomes 99.
                bpaRouteControl.setPackedPercent(rs.getShort(index++));
                // The status and user name come from an outer join; with no matching row getInt
                // gives 0 and getString gives null.
                bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));

                bpaRouteControl.setBulkPackingUserName(rs.getString(index));
                routeControlsList.add(bpaRouteControl);
            }
        } catch (Exception ex) {
            // All exceptions go through the shared handler, so on failure the list gathered so far
            // is returned only if the handler does not throw.
            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeControlsList;
    }

    /**
     * Looks up an existing route control for the route and driving date and copies its ID,
     * invoice-generation status and packing status into the passed object. When no row matches,
     * the object is left unchanged, so callers can tell by its ID whether one exists. Only the
     * first row is read if several match.
     */
    public void checkRouteControlAlreadyCreatedAndLoadInfo(RouteControl routeControl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlString = "select RC.ROUTECONTROL_ID, " + "\t\t\t RC.INVOICESGENERATED, "
                + "\t\t\t RC.PACKINGSTATUS " + "\tfrom ROUTECONTROL RC  " + "where RC.ROUTE_ID = ?"
                + "    and RC.DRIVINGDATE = ? ";

        try {
            stmt = con.prepareStatement(sqlString);

            int idx = 1;

            stmt.setLong(idx++, routeControl.getRoute().getID());
            stmt.setDate(idx, routeControl.getDrivingDate());

            rs = stmt.executeQuery();

            if (rs.next()) {
                routeControl.setID(rs.getLong(1));
                routeControl.setInvoicesGenStatus(rs.getInt(2));
                routeControl.setPackingstatus(rs.getInt(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the driver of the route control that owns the route transaction, matched by employee
     * number against DRIVERNUMBER; null when there is no transaction, no driver number or no
     * matching employee.
     */
    public Employee getDriverEmployeeFromRouteControl(long routeTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee driver = null;

        try {
            String sqlStatement = "select EMP.EMPLOYEE_ID, EMP.EMPLOYEENUMBER, EMP.NAME "
                    + " from ROUTECONTROL RC  " + "join ROUTETRANSACTION RT  "
                    + "  on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + "  join EMPLOYEE EMP  "
                    + "  on EMP.EMPLOYEENUMBER = RC.DRIVERNUMBER"
                    + " where RT.ROUTETRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeTransactionID);

            rs = stmt.executeQuery();

            int idx = 1;

            if (rs.next()) {
                driver = new Employee(rs.getLong(idx++));
                driver.setEmployeeNumber(rs.getLong(idx++));
                driver.setName(rs.getString(idx));

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return driver;
    }

    /**
     * Marks the given route controls as settled in one statement. A null or empty list does
     * nothing, which also keeps the IN clause from being built with zero values.
     */
    public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin)
            throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(routeControlIDs)) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // SETTLEMENTSTATUS is written only when settlementStatus > 0 and SETTLEMENTORIGIN only
            // when settlementOrigin >= 0, so 0 and -1 respectively leave those columns untouched.
            // The binds below must test the same conditions to keep placeholders aligned.
            String sqlStatement = "update ROUTECONTROL " + "                  set "
                    + ((settlementStatus > 0) ? "SETTLEMENTSTATUS = ?, " : " ") + "                       "
                    + ((settlementOrigin >= 0) ? "SETTLEMENTORIGIN = ?, " : " ") + "                       "
                    + "SYSTEMUSER_ID = ?, " + "                       "
                    + "TIMESTAMP = ?,                        AUTOMATICRTAPPROVAL = ?                 where "
                    + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", routeControlIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            if (settlementStatus > 0) {
                stmt.setLong(idx++, settlementStatus);
            }

            if (settlementOrigin >= 0) {
                stmt.setInt(idx++, settlementOrigin);
            }

            // User, time and the automatic-approval flag set to 1 are always written.
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(idx++, 1);

            // The IDs are bound in list order after the fixed values, matching the placeholders
            // the split IN condition generated for routeControlIDs.size() entries.
            for (Long rcID : routeControlIDs) {
                stmt.setLong(idx++, rcID);
            }

            stmt.executeUpdate();

        } catch (SQLException ex) {
            // Only SQLException is routed to the handler; other runtime exceptions propagate to
            // the caller.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the route control for the same route exactly seven days after the given one's original
     * driving date, limited to the session's current plant. Returns null when none exists; if
     * several match, the first row returned is used.
     */
    public RouteControl getRouteControlForNextWeek(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID " + " from ROUTECONTROL RC"
                    + " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in"
                    + "       (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE + 7"
                    + "          from ROUTECONTROL RC2" + "         where RC2.ROUTECONTROL_ID = ?)"
                    + "   and RC.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return new RouteControl(rs.getLong(1));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

	/**
	 * Loads the given route controls with their plant, driver, route, depot and extra
	 * information, ordered by driving date and route number.
	 */
	public List<RouteControl> getRouteControls(final List<Long> rcList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();

		// The ONLYPICKUPSTOPS subquery holds the first four bind parameters. They come before the
		// ID list in the where clause, so they must be bound first.
		String sqlStatement = "select A.ROUTECONTROL_ID,\r\n" + 
				"       A.ORIGINALDRIVINGDATE,\r\n" + 
				"       A.DRIVINGDATE,\r\n" + 
				"       A.EXPORTDATE,\r\n" + 
				"       A.PACKINGSTATUS,\r\n" + 
				"       A.POCKETPCSTATUS,\r\n" + 
				"       A.SOILCOUNTSTATUS,\r\n" + 
				"       A.SETTLEMENTSTATUS,\r\n" + 
				"       A.STRAIGHTEVENRETURNSTATUS,\r\n" + 
				"       A.INVOICESGENERATED,\r\n" + 
				"       A.SCRUTINYSTATUS,\r\n" + 
				"       A.SORTINGSTATUS,\r\n" + 
				"       A.OPTIMIZINGSTATUS,\r\n" + 
				"       A.STARTTIME,\r\n" + 
				"       A.RETURNTIME,\r\n" + 
				"       A.BULKPUTUPFIRSTTIMESTAMP,\r\n" + 
				"       T.TRUCK_ID,\r\n" + 
				"       T.CODE,\r\n" + 
				"       T.DESCRIPTION,\r\n" + 
				"       A.PLANT_ID,\r\n" + 
				"       P.CODE,\r\n" + 
				"       P.NAME,\r\n" + 
				"       PAD.ADDRESS_ID,\r\n" + 
				"       PAD.STREET,\r\n" + 
				"       PAD.ZIPCODE,\r\n" + 
				"       PAD.CITY,\r\n" + 
				"       PAD.STATE,\r\n" + 
				"       PAD.COUNTY,\r\n" + 
				"       PAD.STREET2,\r\n" + 
				"       PAD.HOUSENUMBER,\r\n" + 
				"       PAD.HOUSENUMBEREXT,\r\n" + 
				"       PAD.LATITUDE,\r\n" + 
				"       PAD.LONGITUDE,\r\n" + 
				"       RCD.EMPLOYEE_ID,\r\n" + 
				"       RCD.EMPLOYEENUMBER,\r\n" + 
				"       RCD.NAME,\r\n" + 
				"       MD.MOBILEDEVICE_ID,\r\n" + 
				"       MD.CODE,\r\n" + 
				"       MD.DESCRIPTION,\r\n" + 
				"       R.ROUTE_ID,\r\n" + 
				"       R.ROUTENUMBER,\r\n" + 
				"       R.ROUTECODE,\r\n" + 
				"       R.DRIVINGDAY_ID,\r\n" + 
				"       R.DAYSBEFORETOGENERATEGARMDELN,\r\n" + 
				"       R.PRINTPICKLISTRSC,\r\n" + 
				"       R.PUTUPREPORTROUTESTOP,\r\n" + 
				"       R.SPLITPERPACKINGDEPT,\r\n" + 
				"       R.PUTUPREPORTPERCUSTOMER,\r\n" + 
				"       R.PUTUPREPORTPERROUTE,\r\n" + 
				"       R.PUTUPREPORTPERDEPOT, \r\n" +
				"       R.PRINTORDERFORM,\r\n" + 
				"       R.PRINTSOILTICKET,\r\n" + 
				"       R.SPAREROUTE,\r\n" + 
				"       R.STARTTIME,\r\n" + 
				"       R.ENDTIME,\r\n" + 
				"       R.TWOWEEKLYSOILTURNAROUND,\r\n" + 
				"       DS.DELIVERYSCHEME_ID,\r\n" + 
				"       DS.CODE,\r\n" + 
				"       DS.FREQUENCY,\r\n" + 
				"       DS.OFFSETWEEK,\r\n" + 
				"       DS.DEFAULTDELIVERYSCHEME,\r\n" + 
				"       RD.EMPLOYEE_ID,\r\n" + 
				"       RD.EMPLOYEENUMBER,\r\n" + 
				"       RD.NAME,\r\n" + 
				"       D.DEPOT_ID,\r\n" + 
				"       D.CODE,\r\n" + 
				"       D.DESCRIPTION,\r\n" + 
				"       DAD.ADDRESS_ID,\r\n" + 
				"       DAD.STREET,\r\n" + 
				"       DAD.ZIPCODE,\r\n" + 
				"       DAD.CITY,\r\n" + 
				"       DAD.STATE,\r\n" + 
				"       DAD.COUNTY,\r\n" + 
				"       DAD.STREET2,\r\n" + 
				"       DAD.HOUSENUMBER,\r\n" + 
				"       DAD.HOUSENUMBEREXT,\r\n" + 
				"       DAD.LATITUDE,\r\n" + 
				"       DAD.LONGITUDE,\r\n" + 
				"       RCE.TAXSTATUS,\r\n" + 
				"       RCE.TRUCKLOADSTATUS,\r\n" + 
				"       case\r\n" + 
				"         when exists (select 1\r\n" + 
				"                 from STOP ST\r\n" + 
				"                where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
				"                  and ST.STATUS not in (?, ?, ?)\r\n" + 
				"                  and ST.STOPTYPE <> ?) then\r\n" + 
				"          'N'\r\n" + 
				"         else\r\n" + 
				"          'Y'\r\n" + 
				"       end ONLYPICKUPSTOPS,\n" +
				"       A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID ";

		
		// Each block is an extra group of columns after BULKPUTUPSYSTEMUSER_ID. It is read back
		// under the same hasBagTag() check, so the check and the column order must match here and
		// in the loop.
		if (hasBagTag()) {
			// Each status case gives 1 when no stop of the route control has a status other than
			// 1, which includes having no stops at all. It gives 3 when every stop has 3, and 2
			// for any mix. The six counts after it are read as generated, processed, received,
			// sorted, to be returned, and to be returned sorted.
			sqlStatement += ",\r\n" + 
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
					"       end from dual) "+
					" ,(select case\n" + 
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
					"       end from dual) "+ 
				" ,(select count(bt.bagtag_id)\n" + 
				"  from bagtag bt, packingnote pn\n" + 
				" where bt.packingnote_id = pn.packingnote_id\n" + 
				"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') "+ 
				" ,(select count(bt.bagtag_id)\n" + 
				"  from bagtag bt, packingnote pn\n" + 
				" where bt.packingnote_id = pn.packingnote_id\n" + 
				"   and pn.routecontrol_id = A.routecontrol_id\n" + 
				"   and pn.status_id = (select status_id\n" + 
				"                         from status\n" + 
				"                        where statustype = 'PN'\n" + 
				"                          and code = '30') and bt.extrabag = 'N') "+ 
				" ,(select count(*)\n" + 
				"  from bagtag bt, stop s\n" + 
				" where bt.pickupstop_id = s.stop_id\n" + 
				"   and s.routecontrol_id = A.routecontrol_id) "+ 
				" ,(select count(*)\n" + 
				"  from bagtag bt, stop s\n" + 
				" where bt.pickupstop_id = s.stop_id\n" + 
				"   and s.routecontrol_id = A.routecontrol_id\n" + 
				"   and bt.status = 1) "  +
				" ,(select count(*)\n" + 
				"  from bagtag bt, stop s\n" + 
				" where bt.stop_id = s.stop_id\n" + 
				"   and s.routecontrol_id = A.routecontrol_id) "+ 
				" ,(select count(*)\n" + 
				"  from bagtag bt, stop s\n" + 
				" where bt.stop_id = s.stop_id\n" + 
				"   and s.routecontrol_id = A.routecontrol_id\n" + 
				"   and bt.status = 1)";
			
		}

		// These columns are read by mapResultSetForCombineRouteLogistics, starting at the index
		// reached after the bag tag columns. Their order and count must match that method.
		if (hasCombinedRouteLogistics()) {
			sqlStatement += ",\r\n" +
					"\t RCEI.MAINROUTECONTROL_ID RCEIMR, " +

					"   MRC.DRIVINGDATE, " +
					"\t MRC.PLANT_ID MRCPLANTID, " +
					"   MRCP.CODE MRPC, " +

					" \t RRCEI.ROUTE_ID RRCEIROUTEID, " +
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
					"   RREI.ENDTIME RREIENDTIME, " + 
					" \t TREI.TRUCK_ID TREITRUCKID, " +
					" \t TREI.CODE TREICODE, " +
					" \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, " +
					" \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, " +
					" \t EREI.NAME EREINAME, " +
					" \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, " +
					"   MDREI.CODE MDREICODE, " + 
					" \t MDREI.DESCRIPTION MDREIDESCRIPTION, " + 
					"   (case when exists" +
					"           (select 1" +
					"              from ROUTECONTROLEXTRAINFO RCEI" +
					"             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'" + 
					"          else" + 
					"           case when exists (select 1" + 
					"                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI" +
					"                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'" +
					"           end" + 
					"     end) as MAINROUTE ";
		}
		
		// This is the last optional column, so it is read after every other block.
		if (hasUnfCustom()) {
			sqlStatement += ", RCE.FINALIZATIONSTATUS ";
		}
		
		
		// PLANT is the only inner join, so a route control without a plant row is not returned.
		// Every other join is outer, and its columns may come back as SQL NULL.
		sqlStatement += " from ROUTECONTROL A\r\n" + 
				"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
				"    on RCE.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
				"  join PLANT P\r\n" + 
				"    on P.PLANT_ID = A.PLANT_ID\r\n" + 
				"  left outer join ADDRESS PAD\r\n" + 
				"    on PAD.ADDRESS_ID = P.ADDRESS_ID\r\n" + 
				"  left outer join ROUTE R\r\n" + 
				"    on A.ROUTE_ID = R.ROUTE_ID\r\n" + 
				"  left outer join DELIVERYSCHEME DS\r\n" + 
				"    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n" + 
				"  left outer join EMPLOYEE RD\r\n" + 
				"    on RD.EMPLOYEE_ID = R.DRIVER_ID\r\n" + 
				"  left outer join EMPLOYEE RCD\r\n" + 
				"    on RCD.EMPLOYEENUMBER = A.DRIVERNUMBER\r\n" + 
				"   and RCD.PLANT_ID = A.PLANT_ID\r\n" + 
				"  left outer join DEPOT D\r\n" + 
				"    on D.DEPOT_ID = R.DEPOT_ID\r\n" + 
				"  left outer join ADDRESS DAD\r\n" + 
				"    on DAD.ADDRESS_ID = D.ADDRESS_ID\r\n" + 
				"  left outer join MOBILEDEVICE MD\r\n" + 
				"    on MD.MOBILEDEVICE_ID = RCD.MOBILEDEVICE_ID\r\n" + 
				"  left outer join TRUCK T\r\n" + 
				"    on (T.CODE = A.TRUCKCODE and T.PLANT_ID = A.PLANT_ID)";

		// These joins back the combined route logistics columns. They must only be added together
		// with that column block.
		if (hasCombinedRouteLogistics()) {
			sqlStatement += " left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
					"  left outer join ROUTECONTROL MRC\r\n" + 
					"    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" + 
					"\t left outer join ROUTE RRCEI\r\n" + 
					"  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID" +

					"\t left outer join TRUCK TMRC\r\n" + 
					"  \ton MRC.TRUCKCODE = TMRC.CODE " +
					
					" left outer join EMPLOYEE MRD\r\n" + 
					"    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" + 
					"  left outer join MOBILEDEVICE MRDM\r\n" + 
					"    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" + 
					"  left outer join ROUTEEXTRAINFO REI\r\n" + 
					"    on A.ROUTE_ID = REI.ROUTE_ID\r\n" + 
					"  left outer join ROUTE RREI\r\n" + 
					"    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" + 
					"  left outer join TRUCK TREI\r\n" + 
					"    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" + 
					"  left outer join EMPLOYEE EREI\r\n" + 
					"    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" + 
					"  left outer join MOBILEDEVICE MDREI\r\n" + 
					"    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" +
					"  left outer join PLANT MRCP\r\n" +
					"    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n"  +
					"  left outer join PLANT MRP\r\n" +
					"    on MRP.PLANT_ID = RREI.PLANT_ID\r\n"
					;	
		}
		
		// One placeholder is added for each ID in rcList. They are bound after the four stop
		// parameters, in list order.
		sqlStatement += " where " + prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", rcList.size());
		
		sqlStatement += " order by A.DRIVINGDATE, R.ROUTENUMBER";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These three values are the stop statuses excluded by the subquery, and 2 is the
			// pickup stop type. The subquery yields 'N' when some stop is outside those statuses
			// and is not a pickup, and 'Y' otherwise.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 2 /* pickup */);

			for (int i = 0; i < rcList.size(); i++) {
				stmt.setLong(index++, rcList.get(i));
			}
		
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The index restarts at the first column for every row. Each branch must then step
				// past exactly the columns it does not read, so the later columns stay aligned.
				index = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setOriginalDrivingDate(rs.getDate(index++));
				routeControl.setDrivingDate(rs.getDate(index++));
				routeControl.setExportDate(rs.getDate(index++));
				routeControl.setPackingstatus(rs.getInt(index++));

				routeControl.setPocketPCStatus(rs.getInt(index++));
				routeControl.setSoilcountstatus(rs.getInt(index++));
				routeControl.setSettlementstatus(rs.getInt(index++));
				routeControl.setStraightEvenReturnStatus(rs.getInt(index++));
				routeControl.setInvoicesGenStatus(rs.getInt(index++));
				routeControl.setScrutinyStatus(rs.getInt(index++));
				routeControl.setSortingStatus(rs.getInt(index++));
				routeControl.setOptimizingStatus(rs.getInt(index++));

				routeControl.setStartTime(rs.getTime(index++));
				routeControl.setReturnTime(rs.getTime(index++));
				routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++));

				// If there is no matching truck, its code and description columns are skipped, 2
				// in all.
				long truckID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeControl.setTruck(new Truck(truckID));
					routeControl.getTruck().setCode(rs.getString(index++));
					routeControl.getTruck().setDescription(rs.getString(index++));
				} else 
					index += 2;
				

				// The plant address is created even when the outer join finds no address. getLong
				// then returns 0 for the NULL ID.
				routeControl.setPlant(new Plant(rs.getLong(index++)));
				routeControl.getPlant().setCode(rs.getString(index++));
				routeControl.getPlant().setName(rs.getString(index++));
				routeControl.getPlant().setAddress(new Address(rs.getLong(index++)));
				routeControl.getPlant().getAddress().setStreet(rs.getString(index++));
				routeControl.getPlant().getAddress().setZipCode(rs.getString(index++));
				routeControl.getPlant().getAddress().setCity(rs.getString(index++));
				routeControl.getPlant().getAddress().setState(rs.getString(index++));
				routeControl.getPlant().getAddress().setCounty(rs.getString(index++));
				routeControl.getPlant().getAddress().setStreet2(rs.getString(index++));
				routeControl.getPlant().getAddress().setHouseNr(rs.getLong(index++));
				routeControl.getPlant().getAddress().setHouseNrExt(rs.getString(index++));
				routeControl.getPlant().getAddress().setLatitude(rs.getString(index++));
				routeControl.getPlant().getAddress().setLongitude(rs.getString(index++));

				// If there is no driver, five columns are skipped: employee number, name, and the
				// three mobile device columns.
				final long employeeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeControl.setDriver(new Employee(employeeID));
					routeControl.getDriver().setEmployeeNumber(rs.getLong(index++));
					routeControl.getDriver().setName(rs.getString(index++));
					
					
					// If the driver has no mobile device, its code and description columns are
					// skipped.
					long mobileDeviceID = rs.getLong(index++);
					if (!rs.wasNull()) {
						routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
						routeControl.getDriver().getMobileDevice().setCode(rs.getString(index++));
						routeControl.getDriver().getMobileDevice().setDescription(rs.getString(index++));
					}else
						index += 2;

				} else
					index += 5;
					

				// The route is always created. With no joined route, getLong and getInt give 0 for
				// the NULL columns, and the boolean flags become false, since null is never "Y".
				routeControl.setRoute(new Route(rs.getLong(index++)));
				routeControl.getRoute().setRouteNumber(rs.getInt(index++));
				routeControl.getRoute().setRouteCode(rs.getString(index++));
				routeControl.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
				routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++));

				routeControl.getRoute().setPrintPickListRSC("Y".equals(rs.getString(index++)));
				routeControl.getRoute().setPutUpReportPerRouteStop(rs.getInt(index++));

				routeControl.getRoute().setSplitPerPackingDept("Y".equals(rs.getString(index++)));
				routeControl.getRoute().setPutUpReportPerCustomer(rs.getInt(index++));
				routeControl.getRoute().setPutUpReportPerRoute("Y".equals(rs.getString(index++)));
				routeControl.getRoute().setPutUpReportPerDepot("Y".equals(rs.getString(index++)));

				routeControl.getRoute().setPrintOrderForm(rs.getInt(index++));
				routeControl.getRoute().setPrintSoilTicket("Y".equals(rs.getString(index++)));
				routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index++)));
				routeControl.getRoute().setStartTime(rs.getTime(index++));
				routeControl.getRoute().setEndTime(rs.getTime(index++));
				routeControl.getRoute().setTwoWeeklySoilTurnaround("Y".equals(rs.getString(index++)));

				routeControl.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
				routeControl.getRoute().getDeliveryScheme().setCode(rs.getString(index++));
				routeControl.getRoute().getDeliveryScheme().setFrequency(rs.getInt(index++));
				routeControl.getRoute().getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
				routeControl.getRoute().getDeliveryScheme().setDefault("Y".equals(rs.getString(index++)));

				// The route shares the route control's Plant instance rather than a separate copy.
				routeControl.getRoute().setPlant(routeControl.getPlant());
				
				// If the route has no default driver, its number and name columns are skipped.
				long routeEmployeeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeControl.getRoute().setDriver(new Employee(routeEmployeeID));
					routeControl.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
					routeControl.getRoute().getDriver().setName(rs.getString(index++));
				} else 
					index += 2;
				
				// If the route has no depot, 13 columns are skipped: code, description, and the 11
				// address columns.
				long depotID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeControl.getRoute().setDepot(new Depot(depotID));
					routeControl.getRoute().getDepot().setCode(rs.getString(index++));
					routeControl.getRoute().getDepot().setDescription(rs.getString(index++));
			
					// If the depot has no address, 10 columns are skipped: every address column
					// after ADDRESS_ID.
					long addressID = rs.getLong(index++);
					if (!rs.wasNull()) {
						routeControl.getRoute().getDepot().setAddress(new Address(addressID));
						routeControl.getRoute().getDepot().getAddress().setStreet(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setZipCode(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setCity(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setState(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setCounty(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setStreet2(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setHouseNr(rs.getLong(index++));
						routeControl.getRoute().getDepot().getAddress().setHouseNrExt(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setLatitude(rs.getString(index++));
						routeControl.getRoute().getDepot().getAddress().setLongitude(rs.getString(index++));
					} else
						index += 10;
					
				} else 
					index += 13;
			

				// A NULL TAXSTATUS is treated as having no extra info row, and the truck load
				// status column is skipped. The extra info is keyed by the route control ID.
				int taxStatus = rs.getInt(index++);
				if (!rs.wasNull()) {
					routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
					routeControl.getRouteControlExtraInfo().setTaxStatus(taxStatus);
					routeControl.getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(index++));
				}  else
					index++;
				
				routeControl.setHasOnlyPickStops("Y".equals(rs.getString(index++)));
				
				routeControl.setBulkPutUpLastTimestamp(rs.getTimestamp(index++));
				// getLong returns 0 when no bulk put-up user is set.
				routeControl.setBulkPutUpUserID(rs.getLong(index++));
				
				if (hasBagTag()) {
					routeControl.setUnloadingStatus(rs.getInt(index++));
					routeControl.setSortingStatusBag(rs.getInt(index++));
					routeControl.setNoOfBagsGenerated(rs.getInt(index++));
					routeControl.setNoOfBagsProcessed(rs.getInt(index++));
					// The not-yet-processed count is derived here, not selected. For example, 10
					// generated and 7 processed gives 3. The "to sort" and "to be returned to
					// sort" counts below are derived the same way.
					routeControl.setNoOfBagsNotProcessed(routeControl.getNoOfBagsGenerated() - routeControl.getNoOfBagsProcessed());
					routeControl.setNoOfBagsReceived(rs.getInt(index++));
					routeControl.setNoOfBagsSorted(rs.getInt(index++));
					routeControl.setNoOfBagsToSort(routeControl.getNoOfBagsReceived() - routeControl.getNoOfBagsSorted());
					routeControl.setNoOfBagsToBeReturned(rs.getInt(index++));
					routeControl.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
					routeControl.setNoOfBagsToBeReturnedToSort(routeControl.getNoOfBagsToBeReturned() - routeControl.getNoOfBagsToBeReturnedSorted());
				}
				
				if (hasCombinedRouteLogistics()) {
					// The helper reads its own columns and returns the index that follows them.
					// That return value must be used so the finalization column is read at the
					// right position.
					index = mapResultSetForCombineRouteLogistics(routeControl, rs, index);
				}
				
				if (hasUnfCustom()) {
					// Finalization status needs an extra info object, so one is created here if
					// TAXSTATUS was NULL.
					if (routeControl.getRouteControlExtraInfo() == null)
						routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
					routeControl.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(index++));
				}
				result.add(routeControl);				

			}
	
		} catch (SQLException ex) {
			// A database error goes to the server exception handler. If that handler returns, the
			// method returns the rows mapped so far.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The result set and statement are closed here. The connection belongs to the
			// surrounding Transaction and is left open.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

    /**
     * True when another route control for the same route and driving date exists. The row with
     * routeControlID is excluded, so an existing route control can be checked against its own
     * route and date without matching itself.
     */
    public boolean existsDifferentRouteControlForRouteAndDrivingDate(long routeControlID, long routeID, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + " where RC.ROUTE_ID = ?\r\n"
                + "   and RC.DRIVINGDATE = ?\r\n"
                + "   and RC.ROUTECONTROL_ID <> ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setDate(index++, drivingDate);
            stmt.setLong(index, routeControlID);
            rs = stmt.executeQuery();
            // Only the presence of a row matters. The select list is a constant.
            return rs.next();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns instead of throwing.
        return false;
    }

    /**
     * Route controls of the current plant driven in the previous Monday to Sunday week that have
     * SETTLEMENTSTATUS other than 3 and INVOICESGENERATED equal to 3. Newest IDs come first.
     */
    public List<RouteControl> getAllPreviousWeekRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> result = new ArrayList<RouteControl>();
        int index = 1;
        try {
            //Filter should select route controls of previous week that can be settled
            String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join ROUTE R \r\n"
                + "    on R.ROUTE_ID = RC.ROUTE_ID \r\n"
                + " where RC.SETTLEMENTSTATUS <> 3 \r\n"
                + "\t\tand RC.INVOICESGENERATED = 3 \r\n"
                + "   and RC.DRIVINGDATE >= ?\r\n"
                + "   and RC.DRIVINGDATE <= ?\r\n"
                + "   and RC.PLANT_ID = ?\r\n"
                + " order by RC.ROUTECONTROL_ID desc\r\n";
            stmt = con.prepareStatement(sqlStatement);
            // Example: if today is a Wednesday, one week ago is last Wednesday. The first day of
            // that week is the Monday two days earlier, and the window runs from that Monday to
            // the Sunday six days later, both ends inclusive.
            Date oneWeekAgo = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -7);
            Date prevWeekMonday = ABSDateUtils.getDateABSFirstDayOfWeek(oneWeekAgo);
            Date prevWeekSunday = ABSDateUtils.getDatePlusDays(prevWeekMonday, 6);
            stmt.setDate(index++, prevWeekMonday);
            stmt.setDate(index++, prevWeekSunday);
            // The plant comes from the session's current business unit, so results depend on who
            // is calling.
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The bind index is reused as the column index. It restarts at 1 for each row.
                index = 1;
                RouteControl routeControl = new RouteControl(rs.getLong(index++));
                routeControl.setDrivingDate(rs.getDate(index++));
                // Only the route number is loaded. The Route is otherwise empty.
                routeControl.setRoute(new Route());
                routeControl.getRoute().setRouteNumber(rs.getInt(index));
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
     * Unlike most methods here, this one rethrows every failure as ServerArchipelException.
     * Callers therefore see a timeout or lock wait as an exception rather than a silent zero. The
     * returned count is 0 when no row has the given ID.
     */
    public int updateSettlementStatusWithTimeout(long routeControlID, int settlementStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update ROUTECONTROL RC\r\n"
                + " set RC.SETTLEMENTSTATUS = ?,\r\n"
                + "  \t\tRC.SYSTEMUSER_ID = ?, "
                + " \t\tRC.TIMESTAMP = ? where RC.ROUTECONTROL_ID = ?\r\n";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(index++, settlementStatus);
            // Records the acting system user and the current time along with the new status.
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, routeControlID);
            // The statement is given one second before the driver cancels it, so a row held by
            // another transaction makes this fail quickly instead of blocking.
            stmt.setQueryTimeout(1);
            return stmt.executeUpdate();
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads the current settlement status, with the same one-second limit as the update.
     */
    public int getUpdatedSettlementStatus(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RC.SETTLEMENTSTATUS\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + " where RC.ROUTECONTROL_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setQueryTimeout(1);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // status 1 when no route control was found or the query failed
        return 1;
    }

    /**
     * Route controls on the given routes with SETTLEMENTSTATUS 2 or 1 that carry either a
     * non-cancelled invoice of document type 1 for the customer or a non-cancelled packing note at
     * one of the customer's delivery points.
     */
    public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
        List<RouteControl> routeControls = new ArrayList<RouteControl>();
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlString;
        try {

            sqlString = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE\r\n"
                + "\t  from ROUTECONTROL RC\r\n"
                + "\t where " + prepareConditionsForSqlInSplitted("RC.ROUTE_ID", routeIDs, routeIDs.size())
                + "\t   and (exists (select 1\r\n"
                + "\t                  from INVOICEHEADER IH\r\n"
                + "\t                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t                 and ih.status_id != ? \r\n"
                + "\t\t\t\t\t\t\t\t\t and ih.documenttype = ? \r\n"
                + "\t                   and  IH.DELTOCUSTOMER_LINK_ID = ?) or exists\r\n"
                + "\t        (select 1\r\n"
                + "\t           from PACKINGNOTE PN, DELIVERYPOINT DP\r\n"
                + "\t          where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t          and pn.status_id != ? \r\n"
                + "\t            and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
                + "\t            and DP.CUSTOMER_ID = ?))\r\n"
                + "\t   and RC.SETTLEMENTSTATUS in (?, ?) ";

            stmt = conn.prepareStatement(sqlString);

            // Cancelled status IDs are resolved through the cache by type and code for the session
            // locale. They are bound as values rather than written into the SQL.
            long statusCancelledInvoice = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            long statusCancelledPackingNote = appServerCache.getStatusID("PN", "40", getSession().getLocale());

            // Binding order must follow the placeholders: cancelled invoice status, document type
            // 1, customer, cancelled packing note status, customer again, then settlement statuses
            // 2 and 1.
            int idx = 1;
            stmt.setLong(idx++, statusCancelledInvoice);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, statusCancelledPackingNote);
            stmt.setLong(idx++, customerID);
            stmt.setInt(idx++, 2);
            stmt.setInt(idx, 1);
            rs = stmt.executeQuery();

            while (rs.next()) {
                RouteControl routeControl = new RouteControl(rs.getLong(1));
                routeControl.setDrivingDate(rs.getDate(2));
                routeControls.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControls;
    }

    /**
     * True when the route control has at least one stop for this customer and delivery point whose
     * status is neither 1 nor 2.
     */
    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(1) "
                + "  from STOP S "
                + " where S.ROUTECONTROL_ID = ? "
                + "   and S.DELIVERYPOINT_ID = ? "
                + "   and S.CUSTOMER_LINK_ID = ? "
                + "   and S.STATUS <> 1"
                + "   and S.STATUS <> 2";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1) > 0;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Takes row locks on the given route controls for the current transaction. The locks are held
     * until that transaction ends.
     */
    public void lockRouteControls(List<Long> routeControlIDs) throws ServerArchipelException {
        // A null or empty list does nothing, and no statement is issued.
        if (routeControlIDs == null || routeControlIDs.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID"
                + "  from ROUTECONTROL RC where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs.size()) + "  for update nowait";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // One placeholder per ID, bound in list order.
            for (int i = 0; i < routeControlIDs.size(); i++) {
                stmt.setLong(index++, routeControlIDs.get(i));
            }
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

   
    /**
     * Builds an extra condition on RS.CUSTOMER_ID. For [5, 7] it returns " and RS.CUSTOMER_ID in
     * (5, 7) ". A null or empty list gives an empty string, so no customer restriction is applied.
     */
    private String getCustomerFilter(List<Long> customers) {
        StringBuilder result = new StringBuilder("");
        if (customers != null && !customers.isEmpty()) {
            ABSStringUtils.concatenateStringsToStringBuilder(result,
                    " and RS.CUSTOMER_ID in (");
            for (int i = 0; i < customers.size(); i++) {
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        String.valueOf(customers.get(i))
                        + ((i == customers.size() - 1) ? "" : ", "));
            }

            ABSStringUtils.concatenateStringsToStringBuilder(result,
                    ") ");
        }
        return result.toString();
    }
     /**
      * Route controls whose original driving date is the given date, optionally limited to routes
      * that stop at the given customers, each with its route details filled in.
      */
     public ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(Date deliveryDate, List<Long> customers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        ArrayList<RouteControl> routeControls = new ArrayList<>();
        int index = 1;
        String sqlIn = getCustomerFilter(customers);
        try {
            // DISTINCT is needed because the join with ROUTESTOP yields one row per stop of the
            // route.
            String sqlStatement = " select DISTINCT (RC.ROUTECONTROL_ID),\n"
                + "                RC.POCKETPCSTATUS,\n                RC.PACKINGSTATUS,\n                RC.SOILCOUNTSTATUS,\n                RC.ROUTE_ID,\n"
                + "                RC.INVOICESGENERATED,\n                RC.PLANT_ID, \n"
                + "\t\t\t\t\t\t\t\t R.ROUTENUMBER, R.DESCRIPTION, R.DRIVER_ID, R.TRUCK_ID, R.PACKINGDAY_ID, R.PACKINGDEADLINE, R.LOADINGDOCK \n"
                + "  from ROUTECONTROL RC,\n\t\t\t\tROUTE R,\n"
                + "       ROUTESTOP RS\n"
                + " where RC.ROUTE_ID = RS.ROUTE_ID\n\t\tand RC.ROUTE_ID = R.ROUTE_ID \n"
                + "   and RC.ORIGINALDRIVINGDATE = ? \n" + sqlIn;
            stmt = con.prepareStatement(sqlStatement);
            // The date is the only bind parameter. Customer IDs are already part of the SQL text.
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                rc = new RouteControl(rs.getLong(index++));
                rc.setPocketPCStatus(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setSoilcountstatus(rs.getInt(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.setInvoicesGenStatus(rs.getInt(index++));
                rc.setPlant(new Plant(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                rc.getRoute().setDriver(new Employee(rs.getLong(index++)));
                // getLong returns 0 for a null column. wasNull turns a missing driver, truck or
                // packing day into null instead of an object with ID 0.
                if (rs.wasNull()) {
                    rc.getRoute().setDriver(null);
                }
                rc.getRoute().setTruck(new Truck(rs.getLong(index++)));
                if (rs.wasNull()) {
                    rc.getRoute().setTruck(null);
                }
                rc.getRoute().setPackingDay(new Day(rs.getLong(index++)));
                if (rs.wasNull()) {
                    rc.getRoute().setPackingDay(null);
                }
                rc.getRoute().setPackingDeadLine(rs.getTime(index++));
                rc.getRoute().setLoadingDock(rs.getString(index));
                // The route shares the route control's Plant object.
                rc.getRoute().setPlant(rc.getPlant());
                routeControls.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControls;
    }


    /**
     * Packing status and bulk packing status for the customer's route on the given original
     * driving date. Returns null when there is no such route control.
     */
    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(Date deliveryDate, long customerID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOTwoIntegers result = null;
        try {
            sqlStatement = "select RC.PACKINGSTATUS, RCEI.BULKPACKINGSTATUS\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join ROUTE R\r\n"
                + "    on RC.ROUTE_ID = R.ROUTE_ID\r\n"
                + "  join ROUTESTOP RS\r\n"
                + "    on RC.ROUTE_ID = RS.ROUTE_ID\r\n"
                + "  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n"
                + "    on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n"
                + " where RC.ORIGINALDRIVINGDATE = ?"
                + "   and RS.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            // Only the first row is read, even if several route controls match.
            if (!rs.next()) {
                return result;
            }

            index = 1;
            result = new DTOTwoIntegers(rs.getInt(index++), rs.getInt(index));


        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Default invoice business units of the customers stopped at by the latest route control of
     * the route that is on or before drivingDate and has at least one stop. The result is empty
     * when no such route control exists.
     */
    public List<Long> getCustomersBusinessUnitIDsFromRoute(long routeID, java.util.Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> businessUnitIDs = new ArrayList<Long>();
        try {
            String sqlStatement = "select distinct C.DEFAULTINVOICEBUSINESSUNIT_ID "
                + "  from STOP S, CUSTOMER C "
                + " where S.ROUTECONTROL_ID = "
                + "       (select RC.ROUTECONTROL_ID "
                + "          from ROUTECONTROL RC "
                + "         where RC.ROUTE_ID = ? "
                + "          and exists (select 1 "
                + "                  from STOP S "
                + "                 where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
                + "           and RC.DRIVINGDATE <= ? "
                + "         order by RC.DRIVINGDATE desc "
                + "         fetch first 1 ROWS only) "
                + "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            // Converts the java.util.Date by its milliseconds into the java.sql.Date the driver
            // expects.
            stmt.setDate(2, new Date(drivingDate.getTime()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                businessUnitIDs.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnitIDs;
    }

    /**
     * Sets FLAGFORRAERROR on all listed route controls. Only the flag value is bound.
     */
    public void updateRouteControlsFlagForRAError(List<Long> routeControlIds, int flagStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update ROUTECONTROL RC\n"
                + "   set RC.FLAGFORRAERROR = ?\n"
                + " where "
                + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIds, routeControlIds.size());
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, flagStatus);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Earliest route control, from today on, with settlement status 1, pocket PC status 0 or 3,
     * and a stop for the customer whose status is not 1, 3 or 4. Returns -1 when none is found.
     */
    public long getNextRouteControlForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routeControlID = -1;
        int index = 1;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join STOP S\r\n"
                + "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
                + " where RC.SETTLEMENTSTATUS = 1\r\n"
                + "   and RC.POCKETPCSTATUS in (0, 3)\r\n"
                + "   and RC.DRIVINGDATE >= ?\r\n"
                + "   and S.STATUS not in (1, 3, 4)\r\n"
                + "   and S.CUSTOMER_LINK_ID = ?\r\n"
                + " order by RC.DRIVINGDATE asc\r\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, customerID);
            // The bind index is reset so it can be reused as the column index.
            index = 1;
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeControlID = rs.getLong(index);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControlID;
    }

    /**
     * Status flags of one route control. When no row matches, the DTO is returned with its
     * defaults.
     */
    public RouteControlStatusDTO getPackingAndInvoiceGeneratedStatus(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControlStatusDTO routeControlStatusDTO = new RouteControlStatusDTO();
        try {
            // PASTSOILTICKETS checks for printed soil tickets on the same route within the seven
            // days up to this driving date. EXISTSOILTICKETS checks for soil tickets on this route
            // control itself.
            String sqlStatement = "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, RCEI.TAXSTATUS, RC.POCKETPCSTATUS, RC.SOILCOUNTSTATUS, RC.SOILTICKETSPRINTED, "
                + "       (select 1 from SOILTICKET ST "
                + "          join ROUTECONTROL RCSOILTICKETS on RCSOILTICKETS.ROUTECONTROL_ID = ST.ROUTECONTROL_ID "
                + "         where RCSOILTICKETS.SOILTICKETSPRINTED = 'Y' and RCSOILTICKETS.ROUTE_ID = RC.ROUTE_ID "
                + "           and RCSOILTICKETS.DRIVINGDATE between (RC.DRIVINGDATE - 7) and RC.DRIVINGDATE "
                + "           and ROWNUM = 1) PASTSOILTICKETS, "
                + "       (select 1 from SOILTICKET ST "
                + "          where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and ROWNUM = 1) EXISTSOILTICKETS "
                + "  from ROUTECONTROL RC "
                + "  left outer join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                + " where RC.ROUTECONTROL_ID = " + routeControlID;
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                routeControlStatusDTO.setPackingStatus(rs.getInt(index++));
                routeControlStatusDTO.setInvoicesGenerated(rs.getInt(index++));
                // TAXSTATUS comes from the left outer join, so a route control without extra info
                // reads as 0.
                routeControlStatusDTO.setTaxStatus(rs.getInt(index++));
                routeControlStatusDTO.setPocketPcStatus(rs.getInt(index++));
                routeControlStatusDTO.setSoilTicketStatus(rs.getInt(index++));
                routeControlStatusDTO.setSoilTicketsPrinted(rs.getString(index++));

                // the soil ticket sub-selects yield 1 when a ticket exists, null otherwise
                rs.getInt(index++);
                routeControlStatusDTO.setPastSoilTicket(!rs.wasNull());

                rs.getInt(index);
                routeControlStatusDTO.setExistSoilTicket(!rs.wasNull());

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControlStatusDTO;
    }

	/**
	 * Returns one route control ready for finalization in the given plant, skipping any ID in
	 * routeControlsWithErrors so that a control that already failed is not picked again. Returns
	 * null when nothing matches or when the query fails.
	 */
	public RouteControl getRouteControlForRouteFinalizationProcess(long plantID, List<Long> routeControlsWithErrors)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// Column order matters: the route control columns come first, then the five extra
			// columns, read back in exactly this order below.
			String sqlStatement = "select  " + getRouteControlColumnsForSQL()
					+ ",       RCE.TAXSTATUS, " + "       RCE.FINALIZATIONSTATUS, " + "       R.ROUTENUMBER, "
					+ "       R.DRIVER_ID, " + "       E.MOBILEDEVICE_ID  " + " from ROUTECONTROL RC"
					+ "   left outer join ROUTECONTROLEXTRAINFO RCE on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID"
					+ "   left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
					+ "   left join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID" + "  where RC.PLANT_ID = ? "
					+ "   and RC.INVOICESGENERATED = 3"
					+ "   and RC.POCKETPCSTATUS = 0" + "   and RC.SETTLEMENTSTATUS = 1"
					+ "   and RCE.TAXSTATUS = 2"
					+ "   and RCE.FINALIZATIONSTATUS = 0"
					+ (ABSCollectionsUtils.isEmpty(routeControlsWithErrors) ? ""
							: "   and " + prepareConditionsForSqlNotInSplitted("RC.ROUTECONTROL_ID",
									routeControlsWithErrors.size(), 999))
					+ " fetch first row only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plantID);

			for (Long rcId : routeControlsWithErrors) {
				stmt.setLong(index++, rcId);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			index = 1;

			RouteControl routeControl = new RouteControl();

			// Returns the next unread column index, so the extra columns are read from where the
			// route control columns end.
			index = createRouteControlObject(rs, routeControl, index);
			RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControl.getID());
			routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
			routeControlExtraInfo.setFinalizationStatus(rs.getInt(index++));
			routeControl.setRouteControlExtraInfo(routeControlExtraInfo);

			// These are left joins, so a route without a driver or device yields 0 from getLong
			// rather than null.
			routeControl.getRoute().setRouteNumber(rs.getInt(index++));
			routeControl.getRoute().setDriver(new Employee(rs.getLong(index++)));
			routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(index++)));

			return routeControl;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Lists the route controls in the plant whose invoices are all taxed. Returns an empty list
	 * when nothing matches or the query fails.
	 */
	public List<RouteControl> getRouteControlsWithPendingTaxationStatus(long plantID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RouteControl> routeControls = new ArrayList<>();
		try {
			// The CTE counts each route control's invoices and how many carry one of the listed
			// tax statuses. A control qualifies only when both counts are equal, for example 5
			// invoices with 5 taxed. A control with no invoices gets null counts from the left
			// join, and null = null is not true, so it is left out.
			String sqlStatement = "with INVOICESINFOPERROUTECONTROL as\r\n" + " (select IH.ROUTECONTROL_ID,\r\n"
					+ "         count(*) as NUMBEROFINVOICES,\r\n"
					+ "         sum(case\r\n               when IHE.TAXSTATUS = "
					+ "2" + " or IHE.TAXSTATUS = "
					+ "4" + " \t\t\t\t\t\t\t\t\t or IHE.TAXSTATUS = "
					+ "5"
					+ " then\r\n                1\r\n               else\r\n                0\r\n             end) as NUMBEROFINVOICESTAXED\r\n"
					+ "    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\r\n"
					+ "   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\r\n"
					+ "   group by IH.ROUTECONTROL_ID)\r\n" + "select RC.ROUTECONTROL_ID,\r\n"
					+ "       RC.DRIVINGDATE,\r\n" + "       RC.POCKETPCSTATUS,\r\n"
					+ "       RC.INVOICESGENERATED,\r\n" + "       RC.ROUTE_ID,\r\n" + "       R.DRIVER_ID,\r\n"
					+ "       E.MOBILEDEVICE_ID,\r\n" + "       R.ROUTENUMBER\r\n" + "  from ROUTECONTROL RC\r\n"
					+ "  join ROUTECONTROLEXTRAINFO RCE\r\n"
					+ "    on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID\r\n" + "  left join ROUTE R\r\n"
					+ "    on R.ROUTE_ID = RC.ROUTE_ID\r\n" + "  left join EMPLOYEE E\r\n"
					+ "    on E.EMPLOYEE_ID = R.DRIVER_ID\r\n"
					+ "  left join INVOICESINFOPERROUTECONTROL\r\n"
					+ "    on INVOICESINFOPERROUTECONTROL.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ " where RC.PLANT_ID = ?\r\n" + "   and RC.INVOICESGENERATED = "
					+ "3" + "\r\n" + "   and RCE.FINALIZATIONSTATUS = "
					+ "1" + "\r\n" + "   and RCE.TAXSTATUS = "
					+ "2" + "\r\n"
					+ "   and INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICES = INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICESTAXED";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(idx++));
				routeControl.setDrivingDate(rs.getDate(idx++));
				routeControl.setPocketPCStatus(rs.getInt(idx++));
				routeControl.setInvoicesGenStatus(rs.getInt(idx++));
				routeControl.setRoute(new Route(rs.getLong(idx++)));
				routeControl.getRoute().setDriver(new Employee(rs.getLong(idx++)));
				routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(idx++)));
				// The last column has no increment because nothing is read after it.
				routeControl.getRoute().setRouteNumber(rs.getInt(idx));
				routeControls.add(routeControl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControls;
	}

	/**
	 * Moves the control back only if it is still in the expected status, so calling it again, or
	 * calling it for a control in another status, updates no rows.
	 */
	public void updateRouteControlForReopenTruck(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The status values are formatted into the SQL text before preparing; only the three
			// question marks are bound below.
			String sqlStatement = ("update ROUTECONTROL RC\n" + "   set RC.POCKETPCSTATUS = %d, RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\n"
					+ " where RC.ROUTECONTROL_ID = ?\n" + "   and RC.POCKETPCSTATUS = %d")
					.formatted(0, 3);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
		this.pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID,
				"WEARERMAINTENANCEREVIEW", "Y", Types.CHAR);
	}

	/**
	 * True when the route already has a control on that original driving date whose bulk packing
	 * status differs from the listed value. Also returns false when the query fails.
	 */
	public boolean existsRouteControlBulkPackedForPreviousWeek(long routeID, Date originalDrivingDate)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlString = "select RC.ROUTECONTROL_ID\r\n" + "  from ROUTECONTROL RC\r\n"
				+ "  join ROUTECONTROLEXTRAINFO RCEI\r\n"
				+ "    on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + " where RC.ROUTE_ID = ?\r\n"
				+ " and RC.ORIGINALDRIVINGDATE = ?\r\n" + " and RCEI.BULKPACKINGSTATUS != "
				+ "1";

		try {
			stmt = con.prepareStatement(sqlString);

			int idx = 1;

			stmt.setLong(idx++, routeID);
			stmt.setDate(idx, originalDrivingDate);

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * If a matching stop remains, the update touches no rows and the status stays unchanged.
	 */
	public void updateRouteControlSoilCountStatusCompleted(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only completes the soil count when no relevant stop is still waiting for its count to start
			String sqlStatement = ("  update ROUTECONTROL RC\n" + "set RC.SOILCOUNTSTATUS = %d,\n"
					+ "    RC.SYSTEMUSER_ID = ?,\n" + "    RC.TIMESTAMP = ?\n" + "   where RC.ROUTECONTROL_ID = ?\n"
					+ "     and not exists (select 1\n" + "            from STOP S\n"
					+ "           where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + "             and S.STATUS in (%d, %d, %d)\n"
					+ "             and S.SOILCOUNTSTARTDATE is null)\n")
					.formatted(3, 0, 3, 4);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Picks the most recent route control driving on or before soilCountDate for the customer in
	 * the current plant. The route's driving day must be one of the customer's delivery days that
	 * is not a delivery day of the department.
	 */
	public RouteControl determinePickUpRouteControlForCustomer(long customerID, long departmentID, long deliveryPointID,
			Date soilCountDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The first argument to formatted fills the two excluded stop statuses, the next two fill
		// the excluded stop types, and the last fills SERVICES. NVL treats a null stop type as 0
		// before the exclusion test.
		final String sqlString = ("select RC.ROUTECONTROL_ID,\n" + "\t\t\t RC.SOILCOUNTSTATUS\n"
				+ "  from ROUTECONTROL RC\n" + "  join STOP ST\n" + "    on RC.ROUTECONTROL_ID = ST.ROUTECONTROL_ID\n"
				+ "  join ROUTESTOP RS\n" + "    on RS.ROUTESTOP_ID = NVL(ST.ROUTESTOP_ID, 0)\n" + "  join ROUTE RT\n"
				+ "    on RS.ROUTE_ID = RT.ROUTE_ID\n" + " where ST.CUSTOMER_LINK_ID = ?\n"
				+ "   and RC.PLANT_ID = ?\n" + "   and ST.CUSTOMER_LINK_ID = RS.CUSTOMER_ID\n"
				+ "   and RC.PLANT_ID = RT.PLANT_ID\n" + "   and NVL(ST.DELIVERYPOINT_ID, 0) = NVL(RS.DELIVERYPOINT_ID, 0)\n"
				+ "   and ST.STATUS not in (%d, %d)\n" + "   and NVL(ST.STOPTYPE, 0) not in (%d, %d)\n"
				+ "   and ST.SERVICES = %d\n" + "   and TRUNC(RC.DRIVINGDATE) <= TRUNC(?)\n"
				+ "   and (ST.DELIVERYPOINT_ID is null or ST.DELIVERYPOINT_ID = ?)\n" + "   and RT.DRIVINGDAY_ID in\n"
				+ "       ((select CDD.DAY_ID\n" + "           from CUSTOMERDELIVERYDAY CDD\n"
				+ "          where CDD.CUSTOMER_ID = ST.CUSTOMER_LINK_ID\n" + "        ) minus\n"
				+ "        (select DD.DAY_ID from DELIVERYDAY DD where DD.DEPARTMENT_ID = ?))\n"
				+ " order by RC.DRIVINGDATE desc\n" + " fetch first row only\n")
				.formatted(1, 2, 4, 1, 0);

		try {
			stmt = con.prepareStatement(sqlString);
			// Bindings follow the placeholder order in the SQL: customer, plant, date, delivery
			// point, department.
			int idx = 1;

			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, getSession().getCurrentPlantID());
			stmt.setDate(idx++, soilCountDate);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, departmentID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			idx = 1;
			RouteControl rc = new RouteControl(rs.getLong(idx++));
			rc.setSoilcountstatus(rs.getInt(idx));
			return rc;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns, in ascending order, the distinct driving dates from one month before today up to
	 * today on which the customer had a stop of the given type or with one of the given statuses.
	 */
	public List<Date> getRouteControlDrivingDatesForCancelledOrMovedStops(long customerID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date> routeControlDrivingDateList = new ArrayList<>();
		try {
			String sqlStatement = "select distinct RC.DRIVINGDATE\n"
					+ " from ROUTESTOP RS, STOP S, ROUTECONTROL RC\n" + "where RS.ROUTESTOP_ID = S.ROUTESTOP_ID\n"
					+ "  and RS.ROUTE_ID = RC.ROUTE_ID\n" + "  and (RS.STOPTYPE = ? or S.STATUS in (?, ?))\n"
					+ "  and RC.DRIVINGDATE between ADD_MONTHS(TRUNC(?), -1) and TRUNC(?)\n"
					+ "  and S.CUSTOMER_LINK_ID = ?\n" + "  and RC.PLANT_ID = ?\n" + "order by RC.DRIVINGDATE";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// These three values fill, in order, the stop type and the two stop statuses.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			// Today's date is bound twice: once for the lower bound shifted back one month and
			// once for the upper bound. TRUNC makes both ends whole days, and between includes
			// both ends.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				routeControlDrivingDateList.add(rs.getDate(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControlDrivingDateList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlDrivingDateList;
	}

}
