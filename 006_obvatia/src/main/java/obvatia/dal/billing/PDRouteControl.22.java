package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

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

}
