package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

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

}
