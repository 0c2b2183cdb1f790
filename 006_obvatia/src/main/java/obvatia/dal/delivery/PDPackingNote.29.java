package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SendReportsFromServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private DeliveryService deliveryService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns the bag tags of every route, concatenated in list order. Duplicates across routes
     * are not removed. An empty list gives an empty result.
     */
    public ArrayList getBagTagsForRouteControls(List<RouteControl> routes,
            String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        Iterator it = routes.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl) it.next();
            all.addAll(getBagTagsForRouteControl(rc, minPlantDep, maxPlantDep));
        }
        return all;
    }

    public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());
        // When fromGeneration is set, the extra COUNT subquery comes first in the SQL, so its
        // placeholders (the IDs, then the two excluded statuses) must be bound before the outer
        // query's. Reordering either part shifts every later index.
        String sqlStatement = "SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, SUBSTR( BT.PRIMARYID, -2, 2), BT.EXTRABAG "
                + ((fromGeneration)
                ? ", (SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.PACKINGNOTE_ID IN "
                + addMarksInSQLStatement(packingNoteIDs.size()) + " AND "
                + "PNN.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID AND "
                + "BTT.PACKINGNOTE_ID = PNN.PACKINGNOTE_ID AND "
                + "PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') "
                : "")
                + "FROM PACKINGNOTE PN, BAGTAG BT WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND "
                + "PN.STATUS_ID NOT IN (?, ?) AND "
                + "PN.PACKINGNOTE_ID IN " + addMarksInSQLStatement(packingNoteIDs.size())
                + " ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            Iterator it = packingNoteIDs.iterator();
            // Parameter order has to follow the SQL text: subquery IDs, subquery statuses, outer
            // statuses, outer IDs. The iterator is reset before the second pass over the same IDs.
            if (fromGeneration) {
                while (it.hasNext()) {
                    stmt.setLong(i++, (Long) it.next());
                }
                stmt.setLong(i++, (long) statusIDCANCELLED);
                stmt.setLong(i++, (long) statusIDPrepackingnote);
            }

            stmt.setLong(i++, (long) statusIDCANCELLED);
            stmt.setLong(i++, (long) statusIDPrepackingnote);
            it = packingNoteIDs.iterator();
            while (it.hasNext()) {
                stmt.setLong(i++, (Long) it.next());
            }
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                i = 1;
                BagTag bt = new BagTag();
                // Each row gets its own PackingNote carrying only the note number and the delivery
                // point ID. Rows of the same note do not share one object.
                bt.setPackingNote(new PackingNote());
                bt.getPackingNote().setNoteNumber(rs.getLong(i++));
                bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
                // SUBSTR(..., -2, 2) keeps only the last two characters of the primary ID, so the
                // BagTag holds just that suffix, not the full ID.
                bt.setPrimaryID(rs.getString(i++));
                bt.setExtraBag("Y".equals(rs.getString(i++)));
                if (fromGeneration) {
                    // The fifth column exists only when fromGeneration is set. It holds, for the
                    // note's delivery point, the number of non-extra bags across all given notes
                    // that are not in status 40 or 60.
                    bt.setPriority(rs.getInt(i++));
                }
                al.add(bt);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Moves the given notes from status 30 to status 40, but only those with no lines and no
     * containers. Notes in any other status are left unchanged.
     */
    public void updateStatusEmptyPackingNotes(ArrayList<Long> pnEmptyIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long rows;
        String sqlStatement = "";
        // The IN clause is built before the empty check, with size zero when the list is empty.
        // The update itself runs only when there is at least one ID.
        String inClause = prepareConditionsForSqlInSplitted("pn.packingnote_id", pnEmptyIDs.size());
        try {
            if (!pnEmptyIDs.isEmpty()) {
                sqlStatement = "update PACKINGNOTE PN "
                        //Update status
                        + "   set pn.status_id = ?, pn.systemuser_id = ?, pn.timestamp = ? "
                        //Only packing notes in the given status
                        + " where pn.status_id = ? "
                        //The packing note must not contain packingnotelines 
                        + "   and not exists"
                        + " (select 1 "
                        + "          from packingnoteline pl "
                        + "         where pl.packingnote_id = pn.packingnote_id) "
                        //The packing note must not contain containers
                        + "   and not exists "
                        + " (select 1 "
                        + "          from packingnotecontainer pc "
                        + "         where pc.packingnote_id = pn.packingnote_id) "
                        //The packing note must be one of the ones passed
                        + "and   " + inClause;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, deliveryService.getStatus("PN", "40").getID());
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(4, deliveryService.getStatus("PN",
                        "30").getID());
                // Indexes 1 to 4 are the fixed SET and WHERE values. The IDs bound here start at
                // 5, in the same order as the placeholders from prepareConditionsForSqlInSplitted.
                int i = 5;
                Iterator itVar = pnEmptyIDs.iterator();
                while (itVar.hasNext()) {
                    stmt.setLong(i++, (Long) itVar.next());
                }
                // The row count can be lower than the number of IDs, because notes that still have
                // lines or containers, or that are not in status 30, are skipped.
                rows = stmt.executeUpdate();
                logger.debug("updateStatusEmptyPackingNotes, updated " + rows + " rows.");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True if either module is present. Budget management invoicing counts the same as textile
     * controlling here.
     */
    private boolean hasTextileControlling() {
        boolean hasTextileControlling;
        boolean hasBudgetMgmInvoicing;
        hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        hasBudgetMgmInvoicing = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);

        return hasTextileControlling || hasBudgetMgmInvoicing;
    }

    /**
     * Selects the plant's notes in status PN/30 whose pdfarchived flag is N. It does not change
     * that flag; the parameters passed in are not used in this method.
     */
    public ArrayList<PackingNote> exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer,
            long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNote> packingNotesToBeExported = new ArrayList();
        String sqlStatement = "select pn.packingnote_id, pn.notenumber,\n"
                + "       pbu.code,\n"
                + "       ibu.code,\n"
                + "       c.customer_id,\n"
                + "       c.customernumber,\n"
                + "       dep.departmentnumber,\n"
                + "       distp.distributionpointnumber,\n"
                + "       pn.deliverydate,  \t\t\tc.name, c.legacycustomernumber "
                + "  from packingnote       pn,\n"
                + "       businessunit      pbu,\n"
                + "       businessunit      ibu,\n"
                + "       customer          c,\n"
                + "       deliverypoint     delp,\n"
                + "       department        dep,\n"
                + "       distributionpoint distp\n"
                + " where pn.processbusinessunit_id = pbu.businessunit_id\n"
                + "   and pn.invoicebusinessunit_id = ibu.businessunit_id\n"
                + "   and pn.deliverypoint_id = delp.deliverypoint_id\n"
                + "   and delp.customer_id = c.customer_id\n"
                + "   and pn.distributionpoint_id = distp.distributionpoint_id\n"
                + "   and distp.department_id = dep.department_id\n"
                + "   and pbu.plant_id = ?\n" // @1
                + "   and pn.status_id = (select status_id\n"
                + "                         from status s\n"
                + "                        where s.statustype = ?\n" // @2
                + "                          and s.code = ?)\n" // @3
                + "   and pn.pdfarchived = ?\n"; // @4
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The four bindings follow the @1 to @4 markers in the SQL. Changing the query means
            // keeping these in the same order.
            stmt.setLong(index++, (long) plantID);
            stmt.setString(index++, "PN");
            stmt.setString(index++, "30");
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();
            PackingNote note = null;
            while (rs.next()) {
                index = 1;
                note = new PackingNote(rs.getLong(index++));
                // Populate main note object fields
                note.setNoteNumber(rs.getLong(index++));
                BusinessUnit processingBU = new BusinessUnit();
                processingBU.setCode(rs.getString(index++));

                note.setProcessBU(processingBU);

                BusinessUnit invoicingBU = new BusinessUnit();
                invoicingBU.setCode(rs.getString(index++));
                note.setInvoiceBU(invoicingBU);

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));

                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                // The customer is reached only through distributionPoint, then department, then
                // customer. The note holds no direct customer reference here.
                department.setCustomer(customer);

                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDepartment(department);

                note.setDistributionPoint(distributionPoint);

                note.setDeliveryDate(rs.getDate(index++));
                department.getCustomer().setName(rs.getString(index++));
                department.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
                packingNotesToBeExported.add(note);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error, whatever notes were read before the failure are returned, not null.
            return packingNotesToBeExported;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNotesToBeExported;
    }

    /**
     * Returns the first matching note, or null. The note matches on distribution point, original
     * delivery date, origin 0 or 22, no clean-room batch, plant department and the straight/even
     * return flag.
     */
    public PackingNote getPackingNoteFound(long distributionPointID,
            Date deliveryDate,
            long plantDepartmentID,
            boolean straightEvenReturn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote pn = null;
        long cancellStatusID;
        String sqlStatement = null;
        try {
            cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
            sqlStatement = "select PN.PACKINGNOTE_ID "
                    + "from PACKINGNOTE PN "
                    + "where PN.DISTRIBUTIONPOINT_ID = ? "
                    + "and PN.ORIGINALDELIVERYDATE = ? "
                    + "and PN.ORIGIN in (?, ?) "
                    + "and PN.CLEANROOMBATCH = 'N' "
                    + "and PN.PLANTDEPARTMENT_ID = ? "
                    + "and ((PN.STATUS_ID != ?) or "
                    + " exists (select 1 from PACKINGNOTE A where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID and  A.STATUS_ID !=? ) "
                    + "or (PN.SEQUENCENUMBER = ? and PN.standardDeliveryIncluded > 0)  ) "
                    + " and PN.STRAIGHTEVENRETURN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 22);
            stmt.setLong(idx++, plantDepartmentID);
            stmt.setLong(idx++, cancellStatusID);
            // The same cancel status is bound twice: once for the note and once for its bulk note.
            stmt.setLong(idx++, cancellStatusID);
            stmt.setByte(idx++, (byte) 2);
            stmt.setString(idx++, (straightEvenReturn) ? "Y" : "N");
            rs = stmt.executeQuery();
            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                loadInfo(pn);
                pn.setAllPackingNoteLines(
                        genericLoadAll(pn.getID(), PackingNoteLine.class));
            }
        } catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
            return pn;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Fills in status ID, code, factory description and timestamp on the given note and returns
     * the same object. If no row is found, the note is left untouched.
     */
    public PackingNote loadPackingNoteStatus(PackingNote pn) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "SELECT S.STATUS_ID, S.CODE, PN.TIMESTAMP, S.FACTORYDESCRIPTION FROM PACKINGNOTE PN, STATUS S WHERE PN.STATUS_ID = S.STATUS_ID AND PN.PACKINGNOTE_ID = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, pn.getID());
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                pn.setStatus(new Status(rs.getLong(index++)));
                pn.getStatus().setCode(rs.getString(index++));
                pn.setTimestamp(rs.getTimestamp(index++));
                pn.getStatus().setFactoryDescription(rs.getString(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return pn;
    }

    /**
     * Removes every note lock held by the device's packing assistant workstation, not just the
     * lock on one note.
     */
    public void unlockPackingNote(long mobileDeviceID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sqlStatement;
        try {
            conn = Transaction.getConnection();
            sqlStatement = " delete from workstationpnlock wl "
                    + " where wl.workstation_id =      "
                    + "  (select md.packingassistantworkstation_id "
                    + "          from mobiledevice md "
                    + "         where md.mobiledevice_id = ?) ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, mobileDeviceID);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True if some other workstation holds a lock on the note. This is false when the device's own
     * workstation holds it, when there is no lock, and after an error.
     */
    public boolean isPackingNoteLockedByAnotherWorkstation(long mobileDeviceID,
            long packingNoteID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            sqlStatement = " select * "
                    + " from workstationpnlock wl, mobiledevice md "
                    + " where wl.workstation_id <> md.packingassistantworkstation_id "
                    + " and wl.packingnote_id = ? "
                    + " and md.mobiledevice_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setLong(2, mobileDeviceID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Dates on which the article was delivered on printed (30) notes to this distribution point,
     * through stops in status 0 or 3 with no reason code. Each key maps to itself, so the map
     * works as a set.
     */
    public Map<Long, Long> getVisitedDays(long distributionpointID,
            long productID,
            long sizeID,
            long finishingmethodID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            sqlStatement = " select DISTINCT rc.drivingdate "
                    + "   from routecontrol rc, stop st, packingnote pn, packingnoteline pnl "
                    + " where st.routecontrol_id = rc.routecontrol_id "
                    + "   and pn.routecontrol_id = rc.routecontrol_id "
                    + "   and pn.stop_id = st.stop_id "
                    + "   and pnl.packingnote_id = pn.packingnote_id "
                    + "   and pn.status_id = ? "
                    + "   and pn.distributionpoint_id = ? "
                    + "   and pnl.product_id = ? "
                    + "   and pnl.sizedefinition_id = ? "
                    + "   and pnl.finishingmethod_id = ? "
                    + "   and st.status in (?, ?) "
                    + "   and st.reasoncode_id is null "
                    + " order by 1 asc ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusPrinted);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingmethodID);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);

            Map<Long, Long> hm = new HashMap<Long, Long>();

            rs = stmt.executeQuery();
            while (rs.next()) {
                Long lDate = ABSDateUtils.fromDateToLong(rs.getDate(1));
                hm.put(lDate, lDate);
            }
            return hm;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns the ID of an open (status 20) note for today or later, or -1 if there is none. With
     * several matches, which one comes first depends on the database, since there is no ORDER BY.
     */
    public long existsPackingNoteForDistribPoint(long plantDepID,
            long distributionPointID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        String sqlStatement;
        try {
            conn = Transaction.getConnection();
            sqlStatement
                    = "SELECT PN.PACKINGNOTE_ID\n"
                    + "  FROM PACKINGNOTE PN\n"
                    + " WHERE PN.PLANTDEPARTMENT_ID = ?\n"
                    + "   AND PN.STATUS_ID = ?\n"
                    + "   AND PN.DISTRIBUTIONPOINT_ID = ?\n"
                    + "   AND PN.DELIVERYDATE >= TRUNC(SYSDATE)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, plantDepID);
            stmt.setLong(2, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(3, distributionPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteID;
    }

    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        try {
            sqlStatement
                    = "  select pn.packingnote_id \n"
                    + "    from packingnote pn\n"
                    + "   where pn.notenumber = ?\n"
                    + "     and pn.plantdepartment_id = ?\n"
                    + "     and pn.status_id in (select s.status_id\n"
                    + "                            from status s\n"
                    + "                           where s.statustype = 'PN'\n"
                    + "                             and s.code in (10, 20))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);
            stmt.setLong(2, wsPlantDepID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                load(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * A note number is assumed to identify one note. If several match, the first row returned is
     * used. With loadInfo false, only the ID is set.
     */
    public PackingNote getPackingNoteByNumber(long noteNumber, boolean loadInfo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        try {
            sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.NOTENUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                if (loadInfo) {
                    load(pn);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }
}
