package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
        // The final argument is passed to updateColumn as given.
        updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, packingStatus, 2);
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


}
