package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

// Persistence delegate for routes.
@Repository
public class PDRoute extends PersistenceDelegate<Route> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;

    @Override
    public ArrayList<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Route> al = null;
        // The module flag is read once and used both to build the SELECT list and to decide
        // whether the extra main-route columns are read back, so the two stay in step for the
        // whole call.
        boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        try {
            // visible column 44 is the main-route indicator
            String sql0 = "select distinct A.ROUTE_ID, "
                                + "                A.ROUTENUMBER, "
                                + "                A.ROUTECODE, "
                                + "                A.DESCRIPTION, "
                                + "                P.PLANT_ID, "
                                + "                P.CODE, "
                                + "                P.NAME, "
                                + "                A.DRIVINGDAY_ID, "
                                + "                DAY.DAYNUMBER, "
                                + "                DAY_DESC.DESCRIPTION, "
                                + "                DEPOT.DEPOT_ID, "
                                + "                DEPOT.CODE, "
                                + "                DEPOT.DESCRIPTION, "
                                + "                A.CODEONLABEL, "
                                + "                EMPLOYEE.EMPLOYEE_ID, "
                                + "                EMPLOYEE.EMPLOYEENUMBER, "
                                + "                EMPLOYEE.NAME, "
                                + "                TRUCK.TRUCK_ID, "
                                + "                TRUCK.CODE, "
                                + "                TRUCK.DESCRIPTION, "
                                + "                A.STARTTIME, "
                                + "                A.ENDTIME, "
                                + "                A.PACKINGDAY_ID, "
                                + "                DAY_DESC2.DESCRIPTION, "
                                + "                A.PACKINGDEADLINE, "
                                + "                A.LOADINGDOCK, "
                                + "                A.SYSTEMUSER_ID, "
                                + "                A.TIMESTAMP, "
                                + "                A.PUTUPREPORTPERCUSTOMER, "
                                + "                A.PUTUPREPORTPERROUTE, "
                                + "                A.PUTUPREPORTPERDEPOT, "
                                + "                A.PUTUPREPORTROUTESTOP, "
                                + "                A.PRINTSOILTICKET, "
                                + "                A.PRINTORDERFORM, "
                                + "                A.BUNDLETAGSFLATW, "
                                + "                A.BUNDLETAGSGARM, "
                                + "                A.ACTIVE, "
                                + "                SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID, "
                                + "                SORTBATCHDEFINITION.BATCHNUMBER, "
                                + "                SORTBATCHDEFINITION.DESCRIPTION, "
                                + "                A.COMMISSIONPAYABLEDRIVER, "
                                + "                A.SPAREROUTE, "
                                + "                A.AUTOMATICSETTLEMENT, "
                                + "                A.SPLITPERPACKINGDEPT, "
                                + "                D.DELIVERYSCHEME_ID, "
                                + "                D.CODE, "
                                + "                DES.DESCRIPTION, "
                                + "                A.PRINTPICKLISTRSC, "
                                + "                A.PRINTMOUNTINGORDER, "
                                + "                A.PRINTDISMOUNTINGORDER, "
                                + "                A.PRINTSALESNOTES, "
                                + "                A.PRINTTRANSPORTLABELS, "
                                + "                A.COLOR, "
                                + "                A.TEXTCOLOR, "
                                + "                DI.DISTRICT_ID, "
                                + "                DI.CODE, "
                                + "                DI.DESCRIPTION, "
                                + "                RM.EMPLOYEE_ID, "
                                + "                RM.EMPLOYEENUMBER, "
                                + "                RM.NAME, "
                                + "                E.EMPLOYEE_ID, "
                                + "                E.EMPLOYEENUMBER, "
                                + "                E.NAME " + (sc.getVisibleColumns().contains(Integer.valueOf(44)) ? ", (select count(1)\r\n" + "     from ROUTEEXTRAINFO RE\r\n"
                                                                                                                   + "    where RE.MAINROUTE_ID = A.ROUTE_ID) MAIN_ROUTE" : "")
                                + (combinedRouteLogistics ? "               ,B.ROUTE_ID,\r\n"
                                                            + "                REI.MAINROUTESTARTDATE,\r\n"
                                                            + "                B.DEPOT_ID,\r\n"
                                                            + "                BD.CODE,\r\n"
                                                            + "                BD.DESCRIPTION,\r\n"
                                                            + "                B.DRIVER_ID,\r\n"
                                                            + "                BDR.EMPLOYEENUMBER,\r\n"
                                                            + "                BDR.NAME,\r\n"
                                                            + "                B.TRUCK_ID,\r\n"
                                                            + "                BT.CODE,\r\n"
                                                            + "                BT.DESCRIPTION,\r\n"
                                                            + "                B.DISTRICT_ID,\r\n"
                                                            + "                BDI.CODE,\r\n"
                                                            + "                BDI.DESCRIPTION,\r\n"
                                                            + "                B.ROUTEMANAGER_ID,\r\n"
                                                            + "                BRM.EMPLOYEENUMBER,\r\n"
                                                            + "                BRM.NAME,\r\n"
                                                            + "                B.COMMISSIONPAYABLEDRIVER" : "")
                                + "  from ROUTE A "
                                + "  left outer join DELIVERYSCHEME D "
                                + "    on D.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                                + "  left outer join DEPOT "
                                + "    on A.DEPOT_ID = DEPOT.DEPOT_ID "
                                + "  left outer join EMPLOYEE "
                                + "    on A.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID "
                                + "  left outer join TRUCK "
                                + "    on A.TRUCK_ID = TRUCK.TRUCK_ID "
                                + "  left outer join SORTBATCHDEFINITION "
                                + "    on A.SORTBATCHDEFINITION_ID = "
                                + "       SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID "
                                + "  left outer join EMPLOYEE RM "
                                + "    on A.ROUTEMANAGER_ID = RM.EMPLOYEE_ID "
                                + "  left outer join DAY_DESC DAY_DESC "
                                + "    on A.DRIVINGDAY_ID = DAY_DESC.DAY_ID "
                                + "   and DAY_DESC.LANGUAGE_ID = ? "
                                + "  left outer join DAY_DESC DAY_DESC2 "
                                + "    on A.PACKINGDAY_ID = DAY_DESC2.DAY_ID "
                                + "   and DAY_DESC2.LANGUAGE_ID = ? " + (combinedRouteLogistics ? "  left outer join ROUTEEXTRAINFO REI\r\n"
                                                                                                   + "    on REI.ROUTE_ID = A.ROUTE_ID\r\n"
                                                                                                   + "  left outer join ROUTE B\r\n"
                                                                                                   + "    on B.ROUTE_ID = REI.MAINROUTE_ID\r\n"
                                                                                                   + "  left outer join DEPOT BD\r\n"
                                                                                                   + "    on BD.DEPOT_ID = B.DEPOT_ID\r\n"
                                                                                                   + "  left outer join EMPLOYEE BDR\r\n"
                                                                                                   + "    on BDR.EMPLOYEE_ID = B.DRIVER_ID\r\n"
                                                                                                   + "  left outer join TRUCK BT\r\n"
                                                                                                   + "    on BT.TRUCK_ID = B.TRUCK_ID\r\n"
                                                                                                   + "  left outer join DISTRICT BDI\r\n"
                                                                                                   + "    on BDI.DISTRICT_ID = B.DISTRICT_ID\r\n"
                                                                                                   + "  left outer join EMPLOYEE BRM\r\n"
                                                                                                   + "    on BRM.EMPLOYEE_ID = B.ROUTEMANAGER_ID\r\n" : "") + "  left outer join DELIVERYSCHEME_DESC DES "
                                + "    on DES.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                                + "   and DES.LANGUAGE_ID = ?, day, DISTRICT DI, DISTRICTPLANT DP "
                                + "  left outer join PLANT P "
                                + "    on DP.PLANT_ID = P.PLANT_ID, EMPLOYEE E " + " where A.DRIVINGDAY_ID = DAY.DAY_ID "
                                + "   and A.DISTRICT_ID = DI.DISTRICT_ID "
                                + "   and DI.DISTRICT_ID = DP.DISTRICT_ID "
                                + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID "
                                + "   and DP.PLANT_ID = A.PLANT_ID ";
            // Keys used here are control flags rather than table filters. They are removed from
            // the criteria before getSQLWhere, so they are never turned into generic WHERE text or
            // bind variables.
            boolean orderByRouteId = false;
            SelectionCriteria.ConditionObject criteria = sc.getConditionForField("orderByRouteId");
            if (criteria != null) {
                orderByRouteId = true;
                sc.removeCondition(criteria);
            }
            // DEPOT
            criteria = sc.getConditionForField("DEPOT");
            if (criteria != null) {
                sql0 += " and A.DEPOT_ID = " + ((Long) criteria.getValue()).longValue() + "\n";
                sc.removeCondition(criteria);
            }

            String sqlWhere = getSQLWhere(sc);

            // The ORDER BY is added only when other criteria remain. With no remaining criteria
            // the rows come back in no guaranteed order. By default rows are ordered by
            // driving-day number, and by route id only when the orderByRouteId flag was passed.
            if (sqlWhere != null) {
                sql0 = sql0.concat(" AND " + sqlWhere + (!orderByRouteId ? " order by DAY.DAYNUMBER" : " order by A.ROUTE_ID"));
            }
            stmt = con.prepareStatement(sql0);
            // language
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                // Generic criteria bind from index 4 because indexes 1 to 3 are taken by the
                // language parameters.
                doBindVariables(4, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<Route>();
            while (rs.next()) {
                // Columns are read strictly by position, so this sequence must match the SELECT
                // list exactly. The MAIN_ROUTE column comes after E.NAME, and the
                // combined-logistics columns come after that.
                int idx = 1;
                Route r = new Route(rs.getLong(idx++));
                r.setRouteNumber(rs.getInt(idx++));
                r.setRouteCode(rs.getString(idx++));
                r.setDescription(rs.getString(idx++));
                r.setPlant(new Plant(rs.getLong(idx++)));
                r.getPlant().setCode(rs.getString(idx++));
                r.getPlant().setName(rs.getString(idx++));
                r.setDrivingDay(new Day(rs.getLong(idx++)));
                r.getDrivingDay().setDayNumber(rs.getByte(idx++));
                r.getDrivingDay().setDescription(rs.getString(idx++));
                // For each optional joined entity the id is read first. If it is SQL NULL (tested
                // with wasNull, not with 0), its description columns are skipped so that idx stays
                // aligned with the SELECT list.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setDepot(new Depot(id));
                    r.getDepot().setCode(rs.getString(idx++));
                    r.getDepot().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setCodeOnLabel(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setDriver(new Employee(id));
                    r.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    r.getDriver().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setTruck(new Truck(id));
                    r.getTruck().setCode(rs.getString(idx++));
                    r.getTruck().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setStartTime(rs.getTime(idx++));
                r.setEndTime(rs.getTime(idx++));
                // The packing day selects only a description, not a day number, so a NULL id skips
                // a single column here instead of two.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setPackingDay(new Day(id));
                    r.getPackingDay().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                }
                r.setPackingDeadLine(rs.getTime(idx++));
                r.setLoadingDock(rs.getString(idx++));
                r.setSystemUserID(rs.getLong(idx++));
                r.setTimestamp(rs.getTimestamp(idx++));
                r.setPutUpReportPerCustomer(rs.getInt(idx++));
                r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
                r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
                r.setPutUpReportPerRouteStop(rs.getInt(idx++));
                r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
                r.setPrintOrderForm(rs.getInt(idx++));
                r.setBundleTagsFlatw(rs.getInt(idx++));
                r.setBundleTagsGarm(rs.getInt(idx++));
                r.setActive("Y".equals(rs.getString(idx++)));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setSortBatchDefinition(new SortBatchDefinition(id));
                    r.getSortBatchDefinition().setBatchNumber(rs.getInt(idx++));
                    r.getSortBatchDefinition().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
                r.setSpareRoute("Y".equals(rs.getString(idx++)));
                r.setAutoSettle("Y".equals(rs.getString(idx++)));
                r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
                // The delivery scheme is always built. A NULL id reads as 0 through getLong,
                // giving a DeliveryScheme with id 0 and null code and description.
                r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                r.getDeliveryScheme().setCode(rs.getString(idx++));
                r.getDeliveryScheme().setDescription(rs.getString(idx++));
                r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
                r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
                r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
                r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
                r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
                r.setColor(rs.getString(idx++));
                r.setTextColor(rs.getInt(idx++));
                // The district comes from the inner-joined DISTRICT table, so it is always present
                // and needs no null check. Its id is stored as the DistrictPlant id.
                r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                r.getDistrictPlant().setCode(rs.getString(idx++));
                r.getDistrictPlant().setDescription(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setRouteManager(new Employee(id));
                    r.getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    r.getRouteManager().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                // The district-plant employee comes from the inner join on EMPLOYEE E, so it is
                // always present for rows that pass the WHERE clause.
                r.getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                r.getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                r.getDistrictPlant().getEmployee().setName(rs.getString(idx++));
                // This test must agree with the one that added the MAIN_ROUTE subquery. The int 44
                // autoboxes to the same Integer. A count above zero means other routes name this
                // route as their main route.
                if (sc.getVisibleColumns().contains(44)) {
                    r.setMainRoute(rs.getInt(idx++) > 0);
                }
                // These columns exist only when the module is active. Reading them without the
                // module would run past the end of the SELECT list.
                if (combinedRouteLogistics) {
                    id = rs.getLong(idx++);
                    // RouteExtraInfo is created only when the route has a main route. With no main
                    // route, getRouteExtraInfo stays unset and the remaining combined columns are
                    // left unread, which is harmless because nothing follows them.
                    if (!rs.wasNull()) {
                        r.setRouteExtraInfo(new RouteExtraInfo(r.getID()));
                        r.getRouteExtraInfo().setMainRoute(new Route(id));
                        r.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDepot(new Depot(id));
                            r.getRouteExtraInfo().getMainRoute().getDepot().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDepot().setDescription(rs.getString(idx++));
                        } else {
                            // Two columns (code and description) are skipped for each absent
                            // main-route entity, mirroring the two-column skips used for the route
                            // itself.
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDriver(new Employee(id));
                            r.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setTruck(new Truck(id));
                            r.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getTruck().setDescription(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDistrictPlant(new DistrictPlant(id));
                            r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setRouteManager(new Employee(id));
                            r.getRouteExtraInfo().getMainRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                            r.getRouteExtraInfo().getMainRoute().getRouteManager().setName(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        // This is the last column in the row, so idx is deliberately not advanced.
                        r.getRouteExtraInfo().getMainRoute().setCommisionPayableDriver("Y".equals(rs.getString(idx)));
                    }
                }
                // Flex fields are loaded with an extra call for each route row, so large result
                // sets cost one extra lookup per route.
                dialogFlexFieldPDHelper.loadFlexFields(r, "Route");

                al.add(r);
            }
        } catch (Exception ex) {
            // Failures are passed to the server exception handler. If that happens before the list
            // is created, the method returns null rather than an empty list.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Route obj) throws Exception {
        ResultSet rs = null;
        try {
            Route r = obj;
            stmt.setLong(1, r.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at column 2. The driver is then loaded in full because this query
                // returns only its id.
                readDataIntoObject(rs, r, 2);
                if (r.getDriver() != null) {
                    genericLoadInfo(r.getDriver());
                }
            } else
                throw new SQLException("", "", 1403); //$NON-NLS-1$
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public int readDataIntoObject(ResultSet rs, Route po, int idx) throws SQLException {
        Route r = po;
        // Plant is set first because the DistrictPlant built below copies the plant id from it.
        r.setPlant(new Plant(rs.getLong(idx++)));
        r.setDrivingDay(new Day(rs.getLong(idx++)));
        r.setRouteNumber(rs.getInt(idx++));
        r.setRouteCode(rs.getString(idx++));
        r.setDescription(rs.getString(idx++));
        // Here an id of 0 means absent. SQL NULL also reads as 0 through getLong, so both cases
        // clear the reference, and idx is still advanced so later columns keep their position.
        if (rs.getLong(idx) == 0) {
            r.setDepot(null);
            idx++;
        } else
            r.setDepot(new Depot(rs.getLong(idx++)));
        r.setCodeOnLabel(rs.getString(idx++));
        if (rs.getLong(idx) == 0) {
            r.setDriver(null);
            idx++;
        } else
            r.setDriver(new Employee(rs.getLong(idx++)));

        if (rs.getLong(idx) == 0) {
            r.setTruck(null);
            idx++;
        } else
            r.setTruck(new Truck(rs.getLong(idx++)));

        r.setStartTime(rs.getTime(idx++));
        r.setEndTime(rs.getTime(idx++));

        if (rs.getLong(idx) == 0) {
            r.setPackingDay(null);
            idx++;
        } else
            r.setPackingDay(new Day(rs.getLong(idx++)));

        r.setPackingDeadLine(rs.getTime(idx++));
        r.setLoadingDock(rs.getString(idx++));
        r.setSystemUserID(rs.getLong(idx++));
        r.setTimestamp(rs.getTimestamp(idx++));
        r.setPutUpReportPerCustomer(rs.getInt(idx++));
        r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
        r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
        r.setPutUpReportPerRouteStop(rs.getInt(idx++));
        r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
        r.setPrintOrderForm(rs.getInt(idx++));
        r.setBundleTagsFlatw(rs.getInt(idx++));
        r.setBundleTagsGarm(rs.getInt(idx++));
        r.setActive("Y".equals(rs.getString(idx++)));
        if (rs.getLong(idx) == 0) {
            r.setSortBatchDefinition(null);
            idx++;
        } else
            r.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(idx++)));
        r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
        r.setSpareRoute("Y".equals(rs.getString(idx++)));
        r.setAutoSettle("Y".equals(rs.getString(idx++)));
        r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
        // The delivery scheme is always created, even when its id is 0.
        r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
        r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
        r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
        r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
        r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
        r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
        // A nonzero district id builds a DistrictPlant linked to a new Plant with the route's
        // plant id, rather than to the same Plant instance.
        if (rs.getLong(idx) != 0) {
            r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
            r.getDistrictPlant().setPlant(new Plant(r.getPlant().getID()));
        } else {
            r.setDistrictPlant(null);
            idx++;
        }
        if (rs.getLong(idx) == 0) {
            r.setRouteManager(null);
            idx++;
        } else
            r.setRouteManager(new Employee(rs.getLong(idx++)));
        r.setColor(rs.getString(idx++));
        r.setTextColor(rs.getInt(idx++));
        r.setRouteHandling(rs.getInt(idx++));
        r.setDaysBeforeToGenerateGarmDelN(rs.getInt(idx++));
        r.setQtyDeductFromTruckCapa(rs.getInt(idx++));
        // The final column is read without advancing idx, so the return value is the index of the
        // last column read, not the next free one. For example, starting at 2, the method reads 44
        // columns and returns 45.
        r.setTwoWeeklySoilTurnaround("Y".equals(rs.getString(idx)));

        return idx;

    }
}
