package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportInfoVO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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

    private void updateInvoiceStatusMax1000Rec(List<Long> packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
        // A null or empty list returns at once, so no statement is prepared and no batch runs.
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return;
        }
        // Callers must split larger sets into chunks of at most 1000 IDs; a larger list is
        // rejected here rather than split.
        if (packingNoteIDs.size() > 1000) {
            throw new ServerArchipelException("no more than 1000 records");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        try {
            // The stop columns are added only when an invoice stop is given, so the bind positions
            // in the loop below shift by four depending on invoiceStop.
            String sqlStatement = "update PACKINGNOTE set INVOICESTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n"
                    + (invoiceStop != null
                    ? ", ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?\n" : "")
                    + "where PACKINGNOTE_ID = ? and INVOICESTATUS <> ?";
            stmt2 = con.prepareStatement(sqlStatement);

            String sqlCount = "with PNLLINESCOUNT as\n"
                    + "(select PNL.PACKINGNOTE_ID,\n"
                    + "        count(1) TOTALLINES,\n"
                    + "        count(case when PNL.INVOICEHEADER_ID is not null then 1 end) INVOICEDLINES\n"
                    + "  from PACKINGNOTELINE PNL\n"
                    + "  where PNL.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n"
                    + "  group by PNL.PACKINGNOTE_ID),\n"
                    + "PNCLINESCOUNT as\n"
                    + "(select PNC.PACKINGNOTE_ID,\n"
                    + "        count(1) TOTALCONTAINERLINES,\n"
                    + "        count(case when PNC.INVOICEHEADER_ID is not null then 1 end) INVOICEDCONTAINERLINES\n"
                    + "  from PACKINGNOTECONTAINER PNC\n"
                    + "  where PNC.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n"
                    + "  group by PNC.PACKINGNOTE_ID)\n"
                    + "select PN.PACKINGNOTE_ID,\n"
                    + "      nvl(PNLLINESCOUNT.INVOICEDLINES, 0) + nvl(PNCLINESCOUNT.INVOICEDCONTAINERLINES, 0),\n"
                    + "      nvl(PNLLINESCOUNT.TOTALLINES, 0) + nvl(PNCLINESCOUNT.TOTALCONTAINERLINES, 0)\n"
                    + "from PACKINGNOTE PN\n"
                    + "left outer join PNLLINESCOUNT on PN.PACKINGNOTE_ID = PNLLINESCOUNT.PACKINGNOTE_ID\n"
                    + "left outer join PNCLINESCOUNT on PN.PACKINGNOTE_ID = PNCLINESCOUNT.PACKINGNOTE_ID\n"
                    + "where PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size());

            stmt = con.prepareStatement(sqlCount);
            int i = 1;
            // The count query repeats the same IN list three times (two CTEs and the outer
            // select), so the IDs are bound three times in order; with 1000 IDs this fills
            // parameters 1 to 3000.
            for (int times = 0; times < 3; times++) {
                for (long pnID : packingNoteIDs) {
                    stmt.setLong(i++, pnID);
                }
            }
            rs = stmt.executeQuery();

            int idx;
            while (rs.next()) {
                idx = 1;
                long pnId = rs.getLong(idx++);
                // Invoiced and total counts sum packing note lines and container lines; a note
                // with neither yields 0 and 0 and so status 0.
                int invoiceStatus = calculatePNInvoiceStatus(
                        rs.getInt(idx++), // invoiced lines and container lines
                        rs.getInt(idx));  // total lines and container lines
                // A note with nothing invoiced (status 0) is skipped, so this method never resets
                // a note's status back to 0.
                if (invoiceStatus > 0) {
                    idx = 1;
                    stmt2.setLong(idx++, invoiceStatus); // new INVOICESTATUS
                    stmt2.setLong(idx++, getSession().getSysUserProfile().getID()); // SYSTEMUSER_ID
                    stmt2.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); // TIMESTAMP
                    if (invoiceStop != null) {
                        stmt2.setLong(idx++, invoiceStop.getRouteControl().getID()); // ROUTECONTROL_ID
                        stmt2.setLong(idx++, invoiceStop.getRouteControl().getRoute().getID()); // ROUTE_ID
                        stmt2.setLong(idx++, invoiceStop.getID()); // STOP_ID
                        stmt2.setInt(idx++, invoiceStop.getStopNumber()); // STOPNUMBER
                    }
                    stmt2.setLong(idx++, pnId); // WHERE PACKINGNOTE_ID = ...
                    // Binding the new status into the WHERE clause leaves rows that already have
                    // this status untouched, so their user and timestamp are not rewritten.
                    stmt2.setLong(idx, invoiceStatus); // WHERE INVOICESTATUS <> ...
                    stmt2.addBatch();
                }
            }
            // Runs once after the loop; if no note qualified the batch is empty.
            stmt2.executeBatch();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmt2);
        }
    }

    // 1 = partially invoiced, 2 = fully invoiced, 0 = nothing invoiced
    private int calculatePNInvoiceStatus(int noOfInvoicedRecords, int totalNoOfRecords) {
        // Example: 3 of 5 invoiced gives 1, 5 of 5 gives 2, 0 of 5 or 0 of 0 gives 0.
        if (noOfInvoicedRecords > 0 && noOfInvoicedRecords < totalNoOfRecords) {
            return 1;
        } else if (noOfInvoicedRecords > 0 && noOfInvoicedRecords == totalNoOfRecords) {
            return 2;
        } else {
            return 0;
        }
    }

    public ArrayList<Long> getPackingNotesForDeletedTestInvoices(ArrayList invoiceHeaders) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> packingNoteIDs = new ArrayList<>();
        try {
            // The invoice header IDs are written into the SQL text instead of bound, so the
            // statement has no parameters to set.
            String sqlIHID = getEquivalentINStatement("INVOICEHEADER_ID", invoiceHeaders, false);

            String sqlStatement = "select distinct pn.packingnote_id \n"
                    + " from packingnote pn, packingnoteline pnl  \n"
                    + "   where pn.packingnote_id = pnl.packingnote_id and \n" + sqlIHID;
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNoteIDs.add(rs.getLong(1));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteIDs;
    }

    public boolean isPackingNoteOnPickList(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "  select count(1) "
                    + "    from picklistlineorigin pllo "
                    + "   where pllo.baselinetype = ? "
                    + "     and upper(pllo.baselinetable) = ? "
                    + "     and exists (select 1 "
                    + "                   from packingnoteline pnl "
                    + "                  where pnl.packingnote_id = ? "
                    + "                    and pnl.packingnoteline_id = pllo.baselinetable_link_id)";
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            // 90 is the base line type used for packing note lines in PICKLISTLINEORIGIN; both
            // pick list checks must use the same value.
            stmt.setLong(idx++, 90L);
            // The table name is compared in upper case because the query uppercases BASELINETABLE.
            stmt.setString(idx++, "PACKINGNOTELINE");
            stmt.setLong(idx++, pnID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public boolean isPackingNoteLineOnPickList(long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "  select count(1) "
                    + "    from picklistlineorigin pllo "
                    + "   where pllo.baselinetype = ? "
                    + "     and upper(pllo.baselinetable) = ? "
                    + "     and pllo.baselinetable_link_id = ? ";
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Same base line type and table name as isPackingNoteOnPickList, here matched directly
            // on a single line ID.
            stmt.setLong(idx++, 90L);
            stmt.setString(idx++, "PACKINGNOTELINE");
            stmt.setLong(idx++, pnlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public ArrayList getPackingNotesForExportPDS(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Status codes "20" and "10" are resolved to IDs through the cache per locale; both are
        // matched when looking for an existing note.
        long pnInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long pnPackingNoteID = appServerCache.getStatusID("PN", "10", getSession().getLocale());

        ArrayList list = new ArrayList();

        try {
            String sqlStatement = "select distinct "
                    + "\t\t\t\tcoalesce((select min(pn.packingnote_id) "
                    + "                   from packingnote pn "
                    + "                  where pn.processbusinessunit_id = "
                    + "                        ser.processbusinessunit_id "
                    + "                    and pn.distributionpoint_id = ser.distributionpoint_id "
                    + "                    and pn.stop_id = ser.stop_id "
                    + "                    and pn.status_id in (?, ?) "
                    + "                    and pn.origin in (?,?) "
                    + "                    and pn.invoicebusinessunit_id = "
                    + "                        ca.invoicebusinessunit_id"
                    + "                 ), "
                    + "                -1), "
                    + "       rc.drivingdate, "
                    + "       dip.remarkondeliverynote, "
                    + "       ser.distributionpoint_id, "
                    + "       dip.deliverypoint_id, "
                    + "       ser.processbusinessunit_id, "
                    + "       rc.route_id, "
                    + "       s.stop_id, "
                    + "       ca.invoicebusinessunit_id, "
                    + "       ser.pickupdate,"
                    + "       coalesce( "
                    + "           (select pdd.plantdepartment_id "
                    + "              from packingdepartmentdefinition pdd, "
                    + "                   businessunit                bu "
                    + "             where pdd.plant_id = bu.plant_id "
                    + "               and bu.businessunit_id = ser.processbusinessunit_id "
                    + "               and pdd.productgroup_id = pg.productgroup_id "
                    + "            ), "
                    + "            ( "
                    + "            select min(pdd.plantdepartment_id) "
                    + "              from packingdepartmentdefinition pdd, "
                    + "                   businessunit                bu "
                    + "             where pdd.plant_id = bu.plant_id "
                    + "               and bu.businessunit_id = ser.processbusinessunit_id "
                    + "            ) "
                    + "        ), "
                    + "       coalesce( "
                    + "           (select sd.transportarticle_id "
                    + "              from standarddelivery sd "
                    + "             where sd.distributionpoint_id = ser.distributionpoint_id "
                    + "               and sd.sequencenumber = 1 "
                    + "           ), "
                    + "           (select ta.transportarticle_id "
                    + "              from transportarticle ta "
                    + "             where ta.defaulttransportarticle = 'Y' "
                    + "           ) "
                    + "       ), "
                    + "       ser.product_id, "
                    + "       ser.sizedefinition_id, "
                    + "\t\t\t\tser.finishingMethod_id, "
                    + "\t\t\t\ts.customer_link_id, "
                    + "       coalesce((select pps.packingsequence "
                    + "                   from plantproductsettings pps, businessunit bu "
                    + "                  where bu.businessunit_id = ser.processbusinessunit_id "
                    + "                    and pps.plant_id = bu.plant_id "
                    + "                    and pps.product_id = ser.product_id), "
                    + "                 p.packingsequence), "
                    + "\t\t\t\tser.deliveryscheme_id "
                    + "  from routecontrol       rc, "
                    + "       stop               s, "
                    + "       straightevenreturn ser, "
                    + "       customeractivities ca, "
                    + "       department         d, "
                    + "       distributionpoint  dip, "
                    + "       product            p, "
                    + "       productgroup       pg "
                    + " where rc.routecontrol_id = ? "
                    + "   and s.routecontrol_id = rc.routecontrol_id "
                    + "   and s.status <> ? "
                    + "   and s.status <> ? "
                    + "   and ser.stop_id = s.stop_id "
                    + "   and ser.product_id = p.product_id "
                    + "   and p.productgroup_id = pg.productgroup_id "
                    + "   and ca.customer_id = d.customer_id "
                    + "   and ca.processbusinessunit_id = ser.processbusinessunit_id "
                    + "   and ca.activity_id = pg.activity_id "
                    + "   and dip.distributionpoint_id = ser.distributionpoint_id "
                    + "   and dip.department_id = d.department_id "
                    + " ";
            // Bind order follows the placeholders: two note statuses and two origins in the
            // subquery, then the route control and the two excluded stop statuses.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pnInProgressID);
            stmt.setLong(idx++, pnPackingNoteID);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 22);
            stmt.setLong(idx++, routeControlID);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                // The first column is -1 when no matching packing note exists for this stop,
                // distribution point and business units.
                PackingNote pn = new PackingNote(rs.getLong(idx++)); // existing PACKINGNOTE_ID or -1

                // Create an ExportInfoVO variable (to hold data from STRAIGHTEVENRETURN)
                ExportInfoVO dummy = new ExportInfoVO();
                pn.setDummyExportInfo(dummy);

                // Only a new note is filled from the query; an existing one keeps its stored
                // values except the pickup date.
                if (pn.getID() == -1) {     // packing note not found, create it
                    pn.setDeliveryDate(rs.getDate(idx++));  // RC.DRIVINGDATE
                    pn.setRemark(rs.getString(idx++));      // DIP.REMARKONDELIVERYNOTE
                    pn.setStatus(new Status(pnInProgressID));
                    pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++))); // SER.DISTRIBUTIONPOINT_ID
                    pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));     // DIP.DELIVERYPOINT_ID
                    pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));          // SER.PROCESSBUSINESSUNIT_ID
                    pn.setRoute(new Route(rs.getLong(idx++)));                     // RC.ROUTE_ID
                    pn.setStop(new Stop(rs.getLong(idx++)));                       // S.STOP_ID
                    pn.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));          // CA.INVOICEBUSINESSUNIT_ID
                    pn.setRouteControl(new RouteControl(routeControlID));
                    pn.setOriginalDate(rs.getDate(idx++)); // SER.PICKUPDATE
                    // A new note's end date for use starts equal to its pickup date.
                    pn.setEndDateForUse(pn.getOriginalDate());
                    pn.setSequenceNumber((byte) 1);
                    pn.setShowOnInvoiceAppendix(false);
                    pn.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                    pn.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                } else {                    // packing note found
                    // Skips the eight columns from driving date to invoice business unit, so the
                    // pickup date is read from column 10.
                    idx += 8;
                    pn.setOriginalDate(rs.getDate(idx++)); // SER.PICKUPDATE
                    // Skips plant department and transport article so the dummy fields below read
                    // from column 13 in both branches.
                    idx += 2;
                }
                dummy.setProductID(rs.getLong(idx++));
                dummy.setSizeID(rs.getLong(idx++));
                dummy.setFinMethodID(rs.getLong(idx++));
                dummy.setCustomerID(rs.getLong(idx++));

                dummy.setPackingSequence(rs.getInt(idx++));
                dummy.setDeliverySchemeID(rs.getLong(idx++));
                list.add(pn);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
        if (packingNotes == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        ArrayList rc = packingNotes;
        ArrayList tmpProcessed = new ArrayList();

        try {
            while (!rc.isEmpty()) {
                // IDs are queried in chunks of at most 100 so the IN list stays bounded.
                int sizeListUsed = Math.min(100, rc.size());
                String sqlStatement = "select pn.packingnote_id, "
                        + "     r.route_id, \n"
                        + "     r.bundletagsflatw, r.bundletagsgarm \n "
                        + "from packingnote pn, route r --,routecontrol rc \n "
                        + " where pn.packingnote_id in " + addMarksInSQLStatement(sizeListUsed) + " and \n "
                        + "       pn.route_id = r.route_id ";
                stmt = con.prepareStatement(sqlStatement);

                int index = 1;


                Iterator iter = rc.iterator();
                Object obj;
                int idx = 1;
                while (iter.hasNext()) {
                    obj = iter.next();
                    // Elements that are neither PackingNote nor PackingNoteVO bind nothing,
                    // leaving a placeholder unset for that chunk.
                    if (obj instanceof PackingNote) {
                        stmt.setLong(index++, ((PackingNote) obj).getID());
                    } else if (obj instanceof PackingNoteVO) {
                        stmt.setLong(index++, ((PackingNoteVO) obj).getID());
                    }
                    // idx counts the elements taken into this chunk; the loop stops after
                    // sizeListUsed items.
                    idx++;
                    tmpProcessed.add(obj);
                    if (idx > sizeListUsed) {
                        break;
                    }
                }
                Iterator rcTmp = tmpProcessed.iterator();
                while (rcTmp.hasNext()) {
                    obj = rcTmp.next();
                    // Processed elements are removed from the caller's list, which is the same
                    // list as rc, so the outer loop advances and the caller's list is empty on
                    // success.
                    if (packingNotes.contains(obj)) {
                        packingNotes.remove(obj);
                    }
                }
                tmpProcessed.clear();

                rs = stmt.executeQuery();
                while (rs.next()) {
                    PackingNote pn = new PackingNote(rs.getLong(1));
                    pn.setRoute(new Route(rs.getLong(2)));
                    pn.getRoute().setBundleTagsFlatw(rs.getInt(3));
                    pn.getRoute().setBundleTagsGarm(rs.getInt(4));
                    al.add(pn);
                }
                // Each chunk closes its own statement before the next one is prepared; the finally
                // block closes the last one.
                if (stmt != null) {
                    DbUtils.close(stmt);
                }
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure null is returned, matching the null returned for a null input.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public List<Long> getPackingNotesToMove(long oldStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<Long> pnIDs = new ArrayList<>();

        try {
            sqlStatement = "select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, oldStopID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                pnIDs.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnIDs;
    }

    public Map<Long, List<Long>> getPackingNotesPerStop(List<Stop> stopList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Map<Long, List<Long>> packingNotesPerStop = new HashMap<>();

        try {
            sqlStatement = "select PN.STOP_ID, PN.PACKINGNOTE_ID\n"
                    + "from PACKINGNOTE PN\n"
                    + "where " + prepareConditionsForSqlInSplitted("PN.STOP_ID", stopList.size());
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            for (Stop stop : stopList) {
                stmt.setLong(idx++, stop.getID());
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                Long stopID = rs.getLong(idx++);
                // Rows are grouped by stop; stops without packing notes get no entry in the map.
                List<Long> pnIdList = packingNotesPerStop.get(stopID);
                if (pnIdList == null) {
                    pnIdList = new ArrayList<>();
                    packingNotesPerStop.put(stopID, pnIdList);
                }
                pnIdList.add(rs.getLong(idx));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNotesPerStop;

    }

    public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Status codes "30" and "20" are resolved to IDs and put into the SQL text, not bound.
            long statusIDProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            long statusIDProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.STOPNUMBER, "
                    + " C.SUPPRESSPRINTDELNOTE "
                    + " from PACKINGNOTE PN, PLANTDEPARTMENT PD,"
                    + "DISTRIBUTIONPOINT DP, DEPARTMENT DEP,"
                    + "CUSTOMER C "
                    + "where PN.STATUS_ID IN ( " + statusIDProcessed + " , " + statusIDProgress + " ) "
                    + "AND PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
                    + "and PN.ROUTECONTROL_ID = ? "
                    + "AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                    + "AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "AND DEP.CUSTOMER_ID = C.CUSTOMER_ID  "
                    + "AND C.SUPPRESSPRINTDELNOTE = 'N'";

            // Stop number order follows sortAsc; the origin is a tiebreaker within one stop.
            sqlStatement += " ORDER BY PN.STOPNUMBER " + ((!sortAsc) ? " DESC " : " ") + ", PN.ORIGIN ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                al.add(rs.getLong(1));
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure an empty list is returned rather than null.
            return new ArrayList();

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updatePackingNoteDeliveryDate(long packingNoteID, Date newDate, boolean updateTimestamp) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // The user and timestamp columns are set only when updateTimestamp is true, which
            // moves the packing note ID from the second to the fourth parameter.
            sqlStatement = "update packingnote set deliverydate = ?"
                    + (updateTimestamp ? ", systemuser_id = ?,timestamp = ? " : " ")
                    + "where packingnote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, newDate);
            if (updateTimestamp) {
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            }
            stmt.setLong(index++, packingNoteID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
