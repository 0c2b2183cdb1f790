package obvatia.dal.billing;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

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

}
