package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID)
        throws ServerArchipelException {
        // Removes only the scans of this item that are not linked to any packing note.
        deleteAllDeliveryScansConectedToUniqueItem(uniqueitemID, -1L);
    }
    
    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID, long packingNoteID)
        throws ServerArchipelException {
        deleteAllDeliveryScansConectedToUniqueItem(uniqueitemID, packingNoteID, false);
    }

    /**
     * Both statements run on the shared transaction connection. Commit and rollback are left to
     * the caller. Errors go to ExceptionHandlerServer instead of returning a status.
     */
    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID, long packingNoteID, boolean exceptOutscanNoDelivery8)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // A packingNoteID of -1 selects the unassigned scans, those with a null or 0 packing
            // note, rather than all scans of the item. Any other value, including 0, is bound and
            // matched exactly.
            String sqlStatement =
                "delete FROM DELIVERYSCAN where UNIQUEITEM_LINK_ID = ?  " +
                    ((packingNoteID != -1L) ? " and nvl(PACKINGNOTE_ID, 0) = ? " : " and nvl(PACKINGNOTE_ID, 0) = 0  ");
            // The flag keeps rows whose OUTSCANNODELIVERY is 8. The value is bound as the last
            // parameter, after the optional packing note id.
            if (exceptOutscanNoDelivery8) sqlStatement += " and OUTSCANNODELIVERY <> ? ";  
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueitemID);
            if (packingNoteID != -1L) stmt.setLong(idx++, packingNoteID);
            if (exceptOutscanNoDelivery8) stmt.setInt(idx++, 8);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            // The SCAN reset runs only for a real packing note, and only after the DELIVERYSCAN
            // delete. It clears the delivery note number on scans of this item that point to that
            // note's NOTENUMBER.
            if (packingNoteID != -1L) {
                sqlStatement = "update SCAN S \n" +
                    "   set S.Deliverynotenumber = null \n" +
                    " where S.Uniqueitem_Link_Id = ? \n" +
                    "   and S.Deliverynotenumber = \n" +
                    "       (select PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)";
                stmt = con.prepareStatement(sqlStatement);

                idx = 1;
                stmt.setLong(idx++, uniqueitemID);
                stmt.setLong(idx++, packingNoteID);
                stmt.executeUpdate();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public ArrayList getDeliveryScansStatusNotAssigned(long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        this.getSession().getCurrentLanguage().getID();

        try {
            // Returns unique item ids, boxed as Long, of stock scans that are not yet on a packing
            // note and whose item status is UI code 30. Returns null if the query fails.
            String sqlStatement =
                "select u.uniqueitem_id from deliveryscan d, uniqueitem u, status s where d.uniqueitem_link_id = u.uniqueitem_id and nvl(d.packingnote_id, 0) = 0 and d.businessunit_id = ? and d.distributionpoint_link_id = ? and d.deliverypoint_link_id = ? " +
                    "and d.fromstock = 'Y' and u.status_id = s.status_id and s.statustype = 'UI' and s.code = '30' ";
            // A routeControlID of 0 or less does not mean "any route". It restricts the result to
            // scans that have no route control at all.
            if (routeControlID > 0L)
                sqlStatement += "and d.routecontrol_id = ? ";
            else
                sqlStatement += "and nvl(d.routecontrol_id, 0) = 0 ";
            if (plantDepartmentID > 0L)
                sqlStatement += "and d.plantdepartment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            stmt.setLong(2, distributionPointID);
            stmt.setLong(3, deliveryPointID);
            // Placeholder positions shift with the optional filters. The plant department goes to
            // index 5 when a route control filter is present, otherwise to index 4. Keep this in
            // step with the string built above.
            if (routeControlID > 0L) {
                stmt.setLong(4, routeControlID);
                if (plantDepartmentID > 0L)
                    stmt.setLong(5, plantDepartmentID);
            } else if (plantDepartmentID > 0L) {
                stmt.setLong(4, plantDepartmentID);
            }
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(rs.getLong(1));
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Given a routecontrol_id, this function returns the route_id, the routenumber of that route and the delivering day
     */
    public PersistentObject getDeliveryScanInfoForDispatchCards(long routeControlID, long langID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            String sqlStatement =
                "select r.route_id, r.routenumber, r.drivingday_id, " +
                "        (select dd.code from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) from routecontrol rc, route r where rc.routecontrol_id = ? and r.route_id = rc.route_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, langID);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                r.setRouteNumber(rs.getInt(2));
                Day d = new Day(rs.getLong(3));
                // The description code comes from a scalar subquery. It is null when the day has
                // no description in the given language.
                d.addCode(new DescriptionObject('X', new Language(langID), rs.getString(4)));
                r.setDrivingDay(d);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    public int getNoOfGarmentsInLocker(long packingnoteID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Scans marked with any non-zero OUTSCANNODELIVERY are excluded from this count.
            // getNoOfLockers does not apply that filter.
            String sqlStatement =
                "select count(*) from deliveryscan where packingnote_id = ? and locker_id is not null and outscannodelivery = 0";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getNoOfLockers(long packingnoteID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                "select count(distinct locker_id) from deliveryscan where packingnote_id = ? and locker_id is not null ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Both "packingNote" and "PACKINGNOTE_ID" map to the same column. Any other property is
        // rejected with IllegalArgumentException.
        if (property.equals("packingNote"))
            return "PACKINGNOTE_ID";
        else if (property.equals("batchnumber"))
            return "BATCHNUMBER";
        else if (property.equals("PRODUCT_LINK_ID"))
            return "PRODUCT_LINK_ID";
        else if (property.equals("UNIQUEITEM_LINK_ID"))
            return "UNIQUEITEM_LINK_ID";
        else if (property.equals("PACKINGNOTE_ID"))
            return "PACKINGNOTE_ID";

        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }


    /**
     * Η ρουτίνα αυτή αποσυνδέει από το PackingNote όλα τα άρθρα του που είχαν καταχωρηθεί ως WEScan
     * (υπάρχει WeARE Employment).
     * @param packingNoteID PackingNote για το οποίο ακυρώνεται η διαδικασία δημιουργίας του
     * @param uniqueItemID αν είναι θετικό, η ενημέρωση περιορίζεται σε αυτό το άρθρο
     * @return Πλήθος Rows στο DELIVERYSCAN που ενημερώνονται
     * @throws ServerArchipelException Error
     */
    public int restoreAllForCancelPackingNote(long packingNoteID, long uniqueItemID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Only scans linked to a wearer employment are detached from the note. They are
            // stamped with the current user and time. A uniqueItemID of 0 or less applies this to
            // every such scan of the note.
            String sqlStatement = "UPDATE deliveryscan SET packingnote_id = NULL, systemuser_id = ?, timestamp = ? WHERE packingnote_id = ? AND weareremployment_link_id IS NOT NULL " +
                (uniqueItemID > 0L ? " AND uniqueitem_link_id = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, packingNoteID);
            if(uniqueItemID > 0L) stmt.setLong(4, uniqueItemID);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void removeAllForPackingNote(long packingNoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "delete from deliveryscan where packingnote_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    public int getRealDeliveredQty(long wEmplID, long customerID, long productID, long sizeDefID, long finMethID, boolean checkForChargeWashing, List deliveryNotes)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {            
            // A null or empty list returns 0 before any statement is prepared.
            if (deliveryNotes == null || deliveryNotes.isEmpty()) return 0;
            String sqlStatement =
                " select count(A.PACKINGNOTE_ID)\r\n" +
                "   from DELIVERYSCAN A, PACKINGNOTELINE PNL " +
                "  where A.PACKINGNOTE_ID = ? \r\n" +
                "        and A.PRODUCT_LINK_ID = ? and A.SIZEDEFINITION_LINK_ID = ? and A.FINISHINGMETHOD_ID = ? " +
                "        and (A.WEAREREMPLOYMENT_LINK_ID = ? " + (customerID == -1L ? " ) " :
                    "        or nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and " +
                    "        A.DISTRIBUTIONPOINT_LINK_ID in (select dip.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dip, DEPARTMENT dep " +
                    "                                    where dip.DEPARTMENT_ID = dep.DEPARTMENT_ID and dep.CUSTOMER_ID = ? )) ") +
                    (checkForChargeWashing ? "   and A.CHARGEWASHING = 'Y' " : " ") +
                "   and A.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                "   and PNL.PRODUCT_ID = A.PRODUCT_LINK_ID\r\n" +
                "   and PNL.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\r\n" +
                "   and PNL.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID\r\n" +
                "   and PNL.INVOICEHEADER_ID is null ";
            // Only scans whose packing note line matches on product, size and finishing method and
            // is not yet invoiced are counted.
            stmt = con.prepareStatement(sqlStatement);
            int totalDeliveryScans = 0;
            // One prepared statement is re-bound and run once per packing note, and the counts are
            // summed. For example, notes with 3 and 2 matching scans give 5. Every element must be
            // a PackingNote.
            for (int i = 0; i < deliveryNotes.size(); i++) {
                int index = 1;
                long pnID = ((PackingNote)deliveryNotes.get(i)).getID();
                stmt.setLong(index++, pnID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefID);
                stmt.setLong(index++, finMethID);
                stmt.setLong(index++, wEmplID);
                if (customerID != -1L) {
                    stmt.setLong(index++, customerID);
                }

                rs = stmt.executeQuery();
                if (rs.next())
                    totalDeliveryScans += rs.getInt(1);
            }
            return totalDeliveryScans;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existsDeliveryScanforProduct(long productID, long sizeDefID, long finMethID, long pnID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Each filter is applied only when its id is above -1. The pnID clause has no trailing
            // "and", so pnID must be given. Otherwise the built SQL ends with a dangling "and" or
            // an empty where.
            String sqlStatement =
                "select 1 from DUAL\n" +
                    "where exists\n" +
                    "(select 1 from DELIVERYSCAN A\n" +
                    " where " + ((productID > -1L) ? "A.PRODUCT_LINK_ID = ? and\n" : "") +
                    ((sizeDefID > -1L) ? "A.SIZEDEFINITION_LINK_ID = ? and\n" : "") +
                    ((finMethID > -1L) ? "A.FINISHINGMETHOD_ID = ? and\n" : "") +
                    ((pnID > -1L) ? "A.PACKINGNOTE_ID = ? " : "") + ")";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (productID > -1L) stmt.setLong(index++, productID);
            if (sizeDefID > -1L) stmt.setLong(index++, sizeDefID);
            if (finMethID > -1L) stmt.setLong(index++, finMethID);
            if (pnID > -1L) stmt.setLong(index++, pnID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A filter is used only when its id is above -1. TRANSACTIONTYPE_ID 2 and rownum 1 are
            // always applied, so at most one row is read to answer the existence question.
            String sqlStatement =
                "select 1 from SCAN S where " +
                    ((deliveryNoteNumber > -1L) ? "S.DELIVERYNOTENUMBER = ? and \n" : "") +
                    ((productLinkId > -1L) ? "S.PRODUCT_LINK_ID = ? and \n" : "") +
                    ((sizeDefinitionLinkId > -1L) ? "S.SIZEDEFINITION_LINK_ID = ? and \n" : "") +
                    " S.TRANSACTIONTYPE_ID = 2 and rownum = 1 ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (deliveryNoteNumber > -1L) stmt.setLong(index++, deliveryNoteNumber);
            if (productLinkId > -1L) stmt.setLong(index++, productLinkId);
            if (sizeDefinitionLinkId > -1L) stmt.setLong(index, sizeDefinitionLinkId);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    public ArrayList getOutstandingRecords(long customerID, long buID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Each row is a list of department number, product code and count. The list is empty when
        // there are no rows or the query fails.
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                "select D.DEPARTMENTNUMBER, E.CODE, COUNT(*) " +
                    "from DELIVERYSCAN A, DISTRIBUTIONPOINT C, DEPARTMENT D, PRODUCT E, UNIQUEITEM U " +
                    "WHERE A.BUSINESSUNIT_ID = ? " +
                    "AND A.CUSTOMER_LINK_ID = ? " +
                    "AND A.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID " +
                    "AND nvl(A.PACKINGNOTE_ID, 0) = 0 " +
                    "AND U.PRODUCT_ID = E.PRODUCT_ID " +
                    "AND A.DISTRIBUTIONPOINT_LINK_ID = C.DISTRIBUTIONPOINT_ID " +
                    "AND C.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                    " group by D.DEPARTMENTNUMBER, E.CODE " +
                    " order by D.DEPARTMENTNUMBER, E.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, buID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList line = new ArrayList();
                line.add(rs.getInt(1));
                line.add(rs.getString(2));
                line.add(rs.getInt(3));

                result.add(line);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void deleteOrUpdateDeliveryScansFromOutscanSortBatch(long uniqueitemID, java.sql.Timestamp scanTime, int outScanNoDelivery)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            // An outScanNoDelivery of 0 deletes the open scans. A positive value keeps them and
            // only marks them. A negative value builds the UPDATE but binds no value for its first
            // three placeholders, so the parameter indexes no longer line up.
            if(outScanNoDelivery == 0){
                sqlStatement = "DELETE FROM DELIVERYSCAN ";
            }else{
                sqlStatement = "UPDATE DELIVERYSCAN SET OUTSCANNODELIVERY = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? ";
            }
            // Only scans not yet on a packing note are touched. nvl treats a null PACKINGNOTE_ID
            // the same as 0.
            sqlStatement += " where uniqueitem_link_id = ? and trunc(scantimestamp) = ? and nvl(packingnote_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if(outScanNoDelivery > 0){
                stmt.setInt(idx++, outScanNoDelivery);
                stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(idx++, this.getSysUserID());
            }
            stmt.setLong(idx++, uniqueitemID);
            Date scanTimestamp = null;
            if(scanTime == null){
                scanTimestamp = Date.valueOf(LocalDate.now());
            }else{
                // The nanosecond fraction is added as whole milliseconds on top of getTime(). The
                // date is then bound with setDate, so only the calendar day is matched against
                // trunc(scantimestamp). Example: 10:15:30.250 on a given day matches every scan
                // from that day that has no packing note.
                scanTimestamp = new Date(scanTime.getTime() + scanTime.getNanos() / 1000000);
            }
            stmt.setDate(idx++, scanTimestamp);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private PDPackingNote pdPackingNote;
    
    public Date getDeliveryDateForDeliveryNoteOnDeliveryScans(long uniqueitemID, long uniqueItemBUID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date deliveryDate = null;
        try {
            long buID = -1L;
            String sqlStatement = null;
            if (this.getSession().getCurrentBusinessUnit() != null)
                buID = this.getSession().getCurrentBusinessUnit().getID();
            // A positive uniqueItemBUID takes priority over the session's business unit. If
            // neither is set, buID stays -1 and the business unit filter is left out of both the
            // outer query and the subquery.
            if (uniqueItemBUID > 0L) buID = uniqueItemBUID;
            // Only scans at the item's latest scan timestamp are read. If several rows share that
            // timestamp, the last one read with a packing note decides the date. Null packing note
            // ids are skipped.
            sqlStatement =
                " select ds.packingnote_id from deliveryscan ds " + 
                " where ds.uniqueitem_link_id = ? " + 
                ((buID < 0L) ? "" : " and ds.businessunit_id = ? ") + 
                "   and ds.scantimestamp = " + 
                "       (select max(d2.scantimestamp)\n" + 
                "          from deliveryscan d2\n" + 
                "         where d2.uniqueitem_link_id = ? " + 
                ((buID < 0L) ? "" : " and d2.businessunit_id = ? ") + ")";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueitemID);
            if (buID >= 0L) stmt.setLong(idx++, buID);
            stmt.setLong(idx++, uniqueitemID);
            if (buID >= 0L) stmt.setLong(idx++, buID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull())
                    deliveryDate = pdPackingNote.getDeliveryDate(id);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return deliveryDate;
    }

}
