package obvatia.dal.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.CorrectionNoteValidationCode;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * Finds the latest packing note for the container whose status is not "30" or "40"
     * If no such packing note is found it returns -1
     *
     * @param containerID
     * @return packingNoteID
     */
    public long getExistingPackingNoteIDForContainerScanECA(long containerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Rows are ordered newest delivery date first, and only the first row is read, so the
            // latest note wins. -1 is returned when there is no row, or after the handler returns
            // from an exception.
            String sqlStatement = "select PN.PACKINGNOTE_ID\r\n"
                    + "  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n"
                    + " where PNC.CONTAINER_ID = ?\r\n"
                    + "   and PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                    + "   and PN.STATUS_ID not in (?, ?)\r\n"
                    + " order by PN.DELIVERYDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, containerID);
            // Status IDs for "30" and "40" are resolved with the default locale, not the session
            // locale.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", Locale.getDefault()));
            stmt.setLong(index, appServerCache.getStatusID("PN", "40", Locale.getDefault()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1L;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get the validation code when trying to correct packing note
     * It checks if the invoice header is generated or correction note is already created
     *
     * @param packingNoteID
     * @return
     * @throws ServerArchipelException
     */
    public CorrectionNoteValidationCode getCorrectionNoteValidationCode(long packingNoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One row from DUAL carries two 0/1 flags. The same note ID is bound to all three
            // placeholders.
            String sqlStatement = "select case\n"
                    + "         when exists (select 1\n"
                    + "                 from PACKINGNOTELINE PNL\n"
                    + "                where PNL.PACKINGNOTE_ID = ?\n"
                    + "                  and PNL.INVOICEHEADER_ID is not null) then\n"
                    + "          1\n"
                    + "         else\n"
                    + "          0\n"
                    + "       end as INVOICED,\n"
                    + "       case\n"
                    + "         when exists (select 1\n"
                    + "                 from PACKINGNOTE PN\n"
                    + "                where PN.CORRECTIONFORNOTE_ID = ?\n"
                    + "                   or PN.CORRECTEDNOTENUMBER = \n"
                    + "                      (select PN1.NOTENUMBER\n"
                    + "                         from PACKINGNOTE PN1\n"
                    + "                        where PN1.PACKINGNOTE_ID = ?)) then\n"
                    + "          1\n"
                    + "         else\n"
                    + "          0\n"
                    + "       end as CORRECTED\n"
                    + "  from DUAL";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                // Invoicing is checked first, so when a note is both invoiced and corrected the
                // error wins over the warning.
                boolean isAlreadyInvoiced = rs.getInt(index++) == 1;
                if (isAlreadyInvoiced) {
                    return CorrectionNoteValidationCode.ERROR_DELIVERY_NOTE_ALREADY_INVOICED;
                }
                boolean isAlreadyCorrected = rs.getInt(index) == 1;
                if (isAlreadyCorrected) {
                    return CorrectionNoteValidationCode.WARNING_DELIVERY_NOTE_ALREADY_CORRECTED;
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached when neither flag is set, when no row is read, or when the handler
        // returns from an SQLException.
        return CorrectionNoteValidationCode.OK;
    }

    /**
     * Prepare packing note for insert of correction note
     *
     * @param correctionNote
     * @throws ServerArchipelException
     */
    public void actionsBeforeCreateCorrectionNote(PackingNote correctionNote) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The original note is found by note number, taken from the correction note's
            // corrected note number.
            String sqlStatement = "select PN.TRANSPORTARTICLE_ID, PN.DELIVERYPOINT_ID\n"
                    + "  from PACKINGNOTE PN\n"
                    + " where PN.NOTENUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, correctionNote.getCorrectedNoteNumber());
            rs = stmt.executeQuery();
            // With no matching note, transport article and delivery point stay as they were. The
            // status ID below is still resolved.
            if (rs.next()) {
                int index = 1;
                correctionNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
                correctionNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index)));
            }
            // The status ID is derived from the status code using the session locale. getStatus()
            // must not be null here.
            Status correctionNoteStatus = correctionNote.getStatus();
            correctionNoteStatus.setID(
                    appServerCache.getStatusID("PN", correctionNoteStatus.getCode(), getSession().getLocale()));
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Give the package note status value as in progress (20)
     *
     * @param packingNoteID
     * @return
     */
    public POUpdateInfo updatePackingNoteStatusInProgress(long packingNoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int updatedRows = 0;
        // The time is cut to whole seconds, and the same value is both written to the row and
        // returned in POUpdateInfo, so the caller holds exactly what was stored.
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        try {
            long statusInProgressID = appServerCache
                    .getStatusID("PN", "20", Locale.getDefault());
            long statusNewID = appServerCache
                    .getStatusID("PN", "10", Locale.getDefault());
            long statusPackedID = appServerCache
                    .getStatusID("PN", "25", Locale.getDefault());

            // The update is conditional. It claims a note only if it is new ("10"), packed ("25"),
            // or in progress ("20") but parked by an employee. Any other state updates 0 rows. The
            // status IDs come from the cache as numbers, so they are joined into the SQL text
            // instead of being bound.
            String sqlStatement = "update PACKINGNOTE PN\r\n"
                    + "   set PN.STATUS_ID           = " + statusInProgressID + ",\r\n"
                    + "       PN.SYSTEMUSER_ID       = ?,\r\n"
                    + "       PN.TIMESTAMP           = ?,\r\n"
                    + "       PN.PARKEDBYEMPLOYEE_ID = null\r\n"
                    + " where PN.PACKINGNOTE_ID = ?\r\n"
                    + "   and (PN.STATUS_ID = " + statusNewID + "\r\n"
                    + "    or PN.STATUS_ID = " + statusPackedID + "\r\n"
                    + "    or (PN.STATUS_ID = " + statusInProgressID + " and PN.PARKEDBYEMPLOYEE_ID is not null))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, currentTimestamp);
            stmt.setLong(index, packingNoteID);
            updatedRows = stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        // Zero updated rows means the guard did not match, for example because the note is already
        // in progress and not parked. In that case the stored update info from getPOUpdateInfo is
        // returned instead of this user's.
        if (updatedRows > 0) {
            return new POUpdateInfo(getSysUserID(), currentTimestamp);
        }

        return getPOUpdateInfo(packingNoteID);
    }

    public void autoAdjustNumberOfColli(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update PACKINGNOTE PN\r\n"
                    + "   set PN.NUMBEROFCOLLI =\r\n"
                    + "       (select GREATEST(1, count(1))\r\n"
                    + "          from PACKINGNOTECONTAINER PNC\r\n"
                    + "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID),\r\n"
                    + "       PN.SYSTEMUSER_ID = ?,\r\n"
                    + "       PN.TIMESTAMP     = ?\r\n"
                    + " where PN.PACKINGNOTE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteID);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Gets RouteControl with InvoicesGenerated status, by pn ID
     *
     * @param packingnoteID
     * @return RouteControl object with InvoicesGenerated status
     * @throws ServerArchipelException
     */
    public RouteControl getRouteControlWithInvoicesGeneratedStatus(long packingnoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // When no row is found or an exception is handled, a RouteControl with ID -1 is returned.
        RouteControl routeControl = new RouteControl(-1L);
        try {
            String sqlStatement = "        select PN.ROUTECONTROL_ID,\n"
                    + "               (select RC.INVOICESGENERATED\n"
                    + "                  from ROUTECONTROL RC\n"
                    + "                 where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID)\n"
                    + "          from PACKINGNOTE PN\n"
                    + "         where PN.PACKINGNOTE_ID = ?\n";
            // index is 1 for the single parameter and is then reused to read columns 1 and 2.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index, packingnoteID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Columns are read in order: the route control ID, then its INVOICESGENERATED
                // value. A null route control reads as 0.
                routeControl.setID(rs.getLong(index++));
                routeControl.setInvoicesGenStatus(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return routeControl;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControl;
    }

    /**
     * Returns true if there is a customer for the packingnote passsed, on the current route
     *
     * @param currentNoteNumber
     * @param currentRouteControlID
     * @return true if there is a customer for the packingnote passsed, on the current route
     */
    public boolean existsCustomerForPNOnCurrentRoute(String currentNoteNumber, long currentRouteControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            // A stop with no delivery point matches every delivery point of its customer. A stop
            // with a delivery point must match the note's one. Notes of origin 3, 6 or 12 are
            // excluded.
            sqlStatement = "select 1\r\n"
                    + "  from PACKINGNOTE PN, DELIVERYPOINT DP\r\n"
                    + " where PN.NOTENUMBER = ?\r\n"
                    + "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
                    + "   and DP.CUSTOMER_ID in\r\n"
                    + "       (select S.CUSTOMER_LINK_ID\r\n"
                    + "          from ROUTECONTROL RC, STOP S\r\n"
                    + "         where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
                    + "           and RC.ROUTECONTROL_ID = ?\r\n"
                    + "           and (S.DELIVERYPOINT_ID is null or\r\n"
                    + "               S.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID))\r\n"
                    + "   and PN.ORIGIN not in (?, ?, ?)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, currentNoteNumber);
            stmt.setLong(index++, currentRouteControlID);
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 6);
                stmt.setInt(index, 12);
            rs = stmt.executeQuery();

            // Any matching row makes the result true.
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Get packing note
     *
     * @param packingNoteID
     * @return {@link PackingNote}
     * @throws ServerArchipelException
     */
    public PackingNote getPackingNoteMinimalInfo(long packingNoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The note always comes back with its ID set. If no row exists, the other fields are left
        // unset.
        PackingNote pn = new PackingNote(packingNoteID);
        String sqlStatement = "      select PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE, PN.STATUS_ID\n" +
                "        from PACKINGNOTE PN\n" +
                "       where PN.PACKINGNOTE_ID = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);
            // idx is 1 for the parameter and is then reused as the column index 1 to 3.
            int idx = 1;
            stmt.setLong(idx, packingNoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setStatus(new Status(rs.getLong(idx)));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Returns packing note number if the container is multipal PN on that route
     *
     * @param containerID
     * @return packing note number if one is found, otherwise 0
     * @throws ServerArchipelException
     */
    public long getPackingNoteNumberForMultipleCotainersForTLA(long containerID, long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner join on CONTAINER uses the PNC column, so only notes that have this
            // container linked can match.
            String sqlStatement = "select PN.NOTENUMBER\r\n"
                    + "  from PACKINGNOTE PN\r\n"
                    + "  left join PACKINGNOTECONTAINER PNC\r\n"
                    + "    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n"
                    + "  join CONTAINER C\r\n"
                    + "    on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n"
                    + " where C.CONTAINER_ID = ?\r\n"
                    + "   and PN.ROUTECONTROL_ID = ?\r\n"
                    + "   and (select count(1)\r\n"
                    + "          from PACKINGNOTECONTAINER\r\n"
                    + "         where PN.PACKINGNOTE_ID = PACKINGNOTECONTAINER.PACKINGNOTE_ID) > 1\r\n"
                    + "   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n"
                    + "  \tand PN.ORIGIN not in (?, ?, ?)\r\n"
                    + " order by case\r\n"
                    + "            when (select count(*)\r\n"
                    + "                    from PACKINGNOTECONTAINER\r\n"
                    + "                    join CONTAINER\r\n"
                    + "                      on CONTAINER.CONTAINER_ID =\r\n"
                    + "                         PACKINGNOTECONTAINER.CONTAINER_ID\r\n"
                    + "                   where PACKINGNOTECONTAINER.PACKINGNOTE_ID =\r\n"
                    + "                         PN.PACKINGNOTE_ID\r\n"
                    + "                     and CONTAINER.STAY_ID <> ?) = 0 then\r\n"
                    + "             1\r\n"
                    + "            else\r\n"
                    + "             0\r\n"
                    + "          end,\r\n"
                    + "          (select count(*)\r\n"
                    + "             from PACKINGNOTECONTAINER\r\n"
                    + "             join CONTAINER\r\n"
                    + "               on CONTAINER.CONTAINER_ID = PACKINGNOTECONTAINER.CONTAINER_ID\r\n"
                    + "            where PACKINGNOTECONTAINER.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                    + "              and CONTAINER.STAY_ID <> ?)\r\n"
                    + " fetch first 1 row only";
            int index = 1;
            // The stay ID is bound twice, once for each of the two subqueries in ORDER BY.
            long stayID = appServerCache.getStayID(2, 61, getSession().getLocale());
            long statusProcessedID = appServerCache.getStatusID("PN", "30", Locale.getDefault());
            long statusPackedID = appServerCache.getStatusID("PN", "25", Locale.getDefault());
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, containerID);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, statusProcessedID);
            stmt.setLong(index++, statusPackedID);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 12);
            stmt.setLong(index++, stayID);
            stmt.setLong(index++, stayID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // 0 is returned when no note qualifies.
        return 0L;
    }

    /**
     * Returns true if a packing note of the container, with status "25" or "30" and no truck load
     * timestamp, is linked to a route other than the given one
     *
     * @param containerID
     * @param currentRouteControlID
     * @return true if such a packing note is found
     */
    public boolean existsCustomerForPNOnCurrentRoute(long containerID, long currentRouteControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        try {
            // Any returned row makes the result true. Only notes with status "25" or "30", no
            // truck load timestamp and another route control count.
            sqlStatement = "select distinct PN.ROUTECONTROL_ID\r\n"
                    + "  from PACKINGNOTE PN, STATUS S, PACKINGNOTECONTAINER PNC\r\n"
                    + " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n"
                    + "   and PNC.CONTAINER_ID = ?\r\n"
                    + "   and PN.DELIVERYDATE >= (? -7)\r\n"
                    + "   and PN.TRUCKLOADTIMESTAMP is null\r\n"
                    + "   and PN.STATUS_ID = S.STATUS_ID\r\n"
                    + "   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n"
                    + "   and PN.ROUTECONTROL_ID != ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(1, containerID);
            stmt.setDate(0, null);
            stmt.setLong(2, currentRouteControlID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "25", getSession().getLocale()));
            stmt.setLong(index, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Unlink packingnotes from route and from stop entities
     *
     * @param packingNoteID
     * @throws ServerArchipelException
     */
    public void unlinkPackingNoteFromRoute(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only route control and stop are cleared. Route ID and stop number keep their values.
            String sqlStatement = "update PACKINGNOTE PN\n"
                    + "   set PN.ROUTECONTROL_ID = null,\n"
                    + "       PN.STOP_ID         = null,\n"
                    + "       PN.SYSTEMUSER_ID   = ?,\n"
                    + "       PN.TIMESTAMP       = ?\n"
                    + " where PN.PACKINGNOTE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Clears route control, stop, route ID and stop number for every listed note in one statement.
     */
    public void unlinkPackingNoteFromRouteAndStop(List<Long> packingNoteIds) throws ServerArchipelException {
        // A null or empty list returns before any SQL is built, so no WHERE clause without IDs is
        // produced.
        if (ABSCollectionsUtils.isEmpty(packingNoteIds)) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The IDs go into the SQL text through prepareConditionsForSqlInSplitted, so only the
            // two leading placeholders are bound.
            String sqlStatement = "update PACKINGNOTE PN "
                    + "   set PN.ROUTECONTROL_ID = null, "
                    + "       PN.STOP_ID         = null, "
                    + "       PN.ROUTE_ID        = null, "
                    + "       PN.STOPNUMBER      = null, "
                    + "       PN.SYSTEMUSER_ID   = ?, "
                    + "       PN.TIMESTAMP       = ?  "
                    + "where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNoteIds, packingNoteIds.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns customer ID by packing note id
     *
     * @param packingNoteID
     * @return customer ID by packing note id
     */
    public long getCustomerForPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The customer is reached through the distribution point's department. -1 is returned when
        // any link in the chain is missing.
        String sqlStatement = "select D.CUSTOMER_ID\n" +
                "  from PACKINGNOTE PN\n" +
                "  join DISTRIBUTIONPOINT DP\n" +
                "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" +
                "  join DEPARTMENT D\n" +
                "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
                " where PN.PACKINGNOTE_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1L;
            }

            return rs.getLong(1); //Customer ID

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    /**
     * Update packing notes with linked information;
     * These include: route control, stop, route, stop number;
     * and computes: delivery date
     *
     * @param packingNoteIDs
     * @throws ServerArchipelException
     */
    public void linkPackingNotesToRouteAndStop(List<Long> packingNoteIDs, long routeControlID, Stop stop) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // Route ID and delivery date are copied from the route control by subquery, so
        // routeControlID is bound three times. The delivery date becomes that route's driving
        // date.
        String sqlStatement = "update PACKINGNOTE PN\n" +
                "   set PN.ROUTECONTROL_ID = ?,\n" +
                "       PN.STOP_ID         = ?,\n" +
                "       PN.ROUTE_ID       =\n" +
                "       (select RC.ROUTE_ID from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?),\n" +
                "       PN.STOPNUMBER      = ?,\n" +
                "       PN.DELIVERYDATE   =\n" +
                "       (select RC.DRIVINGDATE\n" +
                "          from ROUTECONTROL RC\n" +
                "         where RC.ROUTECONTROL_ID = ?),\n" +
                "       PN.SYSTEMUSER_ID   = ?,\n" +
                "       PN.TIMESTAMP       = ?\n" +
                " where PN.PACKINGNOTE_ID = ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Each note adds one batch entry that shares the same route control and stop. An empty
            // list runs an empty batch.
            for (long packingNoteID : packingNoteIDs) {
                int index = 1;
                stmt.setLong(index++, routeControlID);
                stmt.setLong(index++, stop.getID());
                stmt.setLong(index++, routeControlID);
                stmt.setLong(index++, stop.getStopNumber());
                stmt.setLong(index++, routeControlID);
                stmt.setLong(index++, getSysUserID());
                // The timestamp is taken per entry, so notes in one batch may differ by a fraction
                // of a second.
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(index, packingNoteID);
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
