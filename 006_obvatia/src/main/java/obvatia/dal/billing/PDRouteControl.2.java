package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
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
}
