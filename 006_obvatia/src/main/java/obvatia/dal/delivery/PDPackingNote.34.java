package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Repository;

/**
 * Data-access methods for packing notes, covering updates, lookups by customer,
 * distribution point and delivery date, and loading of their headers and items.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private PDSizeDefinition pdSizeDefinition;


    public void updatePackingNoteWithBulkPackingNoteNull(PackingNote pn) throws ServerArchipelException{
        String sql ="update PACKINGNOTE PN\n" +
                    "   set PN.BULKPACKINGNOTE_ID = ?,\n" +
                    "       PN.SYSTEMUSER_ID      = ?,\n" +
                    "       PN.TIMESTAMP          = ?\n" +
                    " where PN.PACKINGNOTE_ID = ?";

        Connection con = Transaction.getConnection();
        try ( PreparedStatement stmt = con.prepareStatement(sql);) {

            // Clears the link to a bulk packing note while recording who changed it and when.
            stmt.setNull(1, Types.NUMERIC);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, pn.getID());

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns the bulk note a child note number points to, unless that bulk note has status code
     * 40; null when none is found.
     */
    public PackingNote getBulkPackingNoteForChild(long childPackingNoteNumber) throws ServerArchipelException {

        String sql = "SELECT BPN.PACKINGNOTE_ID \r\n" + 
                    "  FROM PACKINGNOTE BPN, STATUS S\r\n" + 
                    " WHERE BPN.PACKINGNOTE_ID =\r\n" + 
                    "       (SELECT PN.BULKPACKINGNOTE_ID\r\n" + 
                    "          FROM PACKINGNOTE PN\r\n" + 
                    "         WHERE PN.NOTENUMBER = ?)\r\n" + 
                    "         AND S.STATUS_ID = BPN.STATUS_ID\r\n" + 
                    "         AND S.CODE <> 40\r\n" + 
                    "         AND S.STATUSTYPE = 'PN'";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        PackingNote bulkPackingNote = new PackingNote();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, childPackingNoteNumber);
            rs = stmt.executeQuery();
            // No row means the child has no bulk note, or the bulk note is excluded by status.
            if (!rs.next()) {
                return null;
            } else {
                bulkPackingNote.setID(rs.getLong(1));
                load(bulkPackingNote);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }finally {
            DbUtils.close(rs, stmt);
        }
        return bulkPackingNote;
    }

    public void updatePackingNoteSignatureForDelNotes(long stopID, String dnNumbers) throws ServerArchipelException {

        String sqlStatement;

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            sqlStatement = " update packingnote pn " +
                           "set pn.signed = ?, " +
                           "pn.systemuser_id = ?, " +
                           "pn.timestamp = ?, " +
                           "pn.deliverysignature_id = ? " +
                           "where pn.stop_id = ?";

            // one bind parameter per comma-separated note number
            String[] noteNumbers = dnNumbers != null ? dnNumbers.split(",") : new String[0];
            // With no note numbers the list becomes "in (null)", which is valid SQL but matches no
            // row, so nothing is updated.
            StringBuilder placeholders = new StringBuilder(noteNumbers.length == 0 ? "null" : "");
            for (int i = 0; i < noteNumbers.length; i++) {
                placeholders.append(i == 0 ? "?" : ", ?");
            }

            // Only the placeholder list is concatenated into the SQL, never the numbers
            // themselves, so the statement text depends only on how many numbers are given.
            sqlStatement+=" and pn.notenumber in (" + placeholders + ")";

            stmt = conn.prepareStatement(sqlStatement);

            stmt.setString(1, "Y");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            // The stop ID is bound twice: once as the delivery signature ID and once to select
            // notes on that stop.
            stmt.setLong(4, stopID);
            stmt.setLong(5, stopID);
            for (int i = 0; i < noteNumbers.length; i++) {
                // Note-number parameters start at index 6, after the five fixed bind values; each
                // number is trimmed so "1, 2" binds "1" and "2".
                stmt.setString(6 + i, noteNumbers[i].trim());
            }

            stmt.executeUpdate();

        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public boolean hasDeliveryScansForPackingNote(long packingNoteNumber) throws ServerArchipelException {

        String sql;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            sql = "SELECT 1 FROM SCAN S WHERE S.DELIVERYNOTENUMBER = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, packingNoteNumber);

            rs = stmt.executeQuery();

            // Any single scan with this delivery note number is enough; the row content is not
            // read.
            if (!rs.next())
                return false;

            return true;

        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns false both when no line qualifies and when the query fails after the handler
     * returns.
     */
    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        String sqlStatement;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        try {

            sqlStatement =  "select count(1)\n" +
                            "  from PACKINGNOTE PN\n" +
                            "  join PACKINGNOTELINE PNL\n" +
                            "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                            "  join DISTRIBUTIONPOINT DP\n" +
                            "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "  join DEPARTMENT D\n" +
                            "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                            "  join CUSTOMER C\n" +
                            "   on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "where PN.PACKINGNOTE_ID = ?\n" +
                            "  and ((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n" +
                            "      (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?))";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, packingNoteID);
            // Customers with DELNOTEFORBULKPUTUPITEMS above 0 can print when a line has put-up
            // type up to 2; others only when a line has put-up type up to 1.
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();
            if (!rs.next())
                return false;

            // count(1) always returns one row, so the result decides only by whether any
            // qualifying line exists.
            return rs.getLong(1) > 0;

        }catch(SQLException e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException {
        return existsPackingNoteForDistributionPoint(distributionPointId, deliveryPointId, deliveryDate, true);
    }

    /**
     * Finds a status 20 packing note for the distribution point, delivery point and date; only the
     * first row is used if several match.
     */
    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate, boolean forCleanroomBatch) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        PackingNote pn = null;

        try{

            conn = Transaction.getConnection();

            String sqlStatement =
                    "   SELECT PN.PACKINGNOTE_ID\n" +
                    "   FROM PACKINGNOTE PN\n" +
                    "   WHERE    PN.STATUS_ID = ?\n" +
                    "   AND PN.DISTRIBUTIONPOINT_ID = ?\n" +
                    "   AND PN.DELIVERYPOINT_ID = ? \n" +
                    "   AND PN.ORIGINALDELIVERYDATE >= ?\n" +
                    (forCleanroomBatch ? "   AND PN.CLEANROOMBATCH = 'Y'\n" : "") +
                    "   AND PN.DELIVERYDATE = ?\n";

            stmt = conn.prepareStatement(sqlStatement);

            stmt.setLong(1, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(2, distributionPointId);
            stmt.setLong(3, deliveryPointId);
            // The same date binds both the original delivery date lower bound and the exact
            // delivery date.
            stmt.setDate(4, deliveryDate);
            stmt.setDate(5, deliveryDate);

            rs = stmt.executeQuery();

            if (rs.next()) {

                packingNoteID = rs.getLong(1);

                pn = new PackingNote(packingNoteID);

                loadInfo(pn);

                // The distribution point, department and customer are loaded one level at a time,
                // each relying on the previous load having set the next reference.
                genericLoadInfo(pn.getDistributionPoint());
                genericLoadInfo(pn.getDistributionPoint().getDepartment());
                genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer());

                pn.setAllPackingNoteLines(
                        genericLoadAll(pn.getID(), PackingNoteLine.class));

            }
            return pn;

        }catch(SQLException ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    private void loadPackingNoteBatchNumbers(Connection con, PackingNote packingNote) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<String> allBatchesConnectedToPN = new ArrayList<>();

        String sqlStatement =
               " select distinct CB.CLEANROOMBATCHNUMBER" +
               "  from CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCH CB" +
               "  where CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID" +
               "   and CBC.PACKINGNOTE_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNote.getID());

            rs = stmt.executeQuery();

            while (rs.next()){
                // Batch numbers are read as numbers and stored as text.
                allBatchesConnectedToPN.add(String.valueOf(rs.getLong(1)));
            }
            packingNote.setCleanroomBatchNumbersList(allBatchesConnectedToPN);

        }catch(SQLException e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Assigns each stop to its customer's packing notes for that route and driving date, touching
     * only notes in status 10, 20, 30 or 60 that have no stop yet.
     */
    public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
        if (stops == null || stops.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int count = 0;
        int batchSize = 100;

        String sql = "update packingnote" +
                     " set stop_id = ?," +
                     "systemuser_id = ?," +
                     "timestamp = ?," +
                     "routecontrol_id = ?," + 
                     "stopnumber = ?" +
                     " where packingnote_id in" +
                     " (select a.packingnote_id from packingnote a, distributionpoint b,department c, status s" +
                     " where a.deliverydate = ?" +
                     " and a.distributionpoint_id = b.distributionpoint_id" +
                     " and b.department_id = c.department_id" +
                     " and c.customer_id = ?" +
                     " and a.status_id = s.status_id" +
                     " and a.route_id = ?" +
                     " and (s.code = ? or s.code = ? or s.code = ? or s.code = ?)" +
                     " and nvl(a.stop_id, 0) = 0" +
                     " and (a.deliverypoint_id = ? OR 1 = ?)" + // 1 = 1 matches any delivery point when the stop has none
                     " )";

        try {
            stmt = con.prepareStatement(sql);

            for (Stop stop : stops) {
                // A stop without a route stop or delivery point gets -1, which no delivery point
                // row is expected to carry.
                long deliveryPointID = stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null
                                       ? stop.getRouteStop().getDeliveryPoint().getID()
                                       : -1;

                int idx = 1;
                stmt.setLong(idx++, stop.getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(idx++, stop.getRouteControl().getID());
                stmt.setInt(idx++, stop.getStopNumber());
                
                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
                stmt.setLong(idx++, stop.getCustomer().getID());
                // This line still dereferences the route stop, so a stop whose route stop is null
                // fails here even though the delivery point check above allows it.
                stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());
                stmt.setString(idx++, "10");
                stmt.setString(idx++, "20");
                stmt.setString(idx++, "30");
                stmt.setString(idx++, "60");
                stmt.setLong(idx++, deliveryPointID);

                // Binding 2 makes "1 = ?" false so the delivery point must match; binding 1 makes
                // it true so any delivery point matches when the stop has none (ID -1).
                if (deliveryPointID > 0) {
                    stmt.setLong(idx++, 2L);
                } else {
                    stmt.setLong(idx++, 1L);
                }

                stmt.addBatch();

                count++;
                // Every 100 stops the pending batch is sent to keep it bounded; the final
                // executeBatch sends the remainder, e.g. 250 stops give batches of 100, 100 and
                // 50.
                if (count % batchSize == 0) {
                    stmt.executeBatch();
                }
            }
            // Runs even when the count is an exact multiple of the batch size; the batch is then
            // empty.
            stmt.executeBatch();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public PackingNote getPackingNoteForExchangeCart(ExchangeCart exchangeCart, Date deliveryDate) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        try {

            con = Transaction.getConnection();

            String sqlStatement =
                    " select PN.PACKINGNOTE_ID" +
                    "   from PACKINGNOTE PN" +
                    " where PN.DISTRIBUTIONPOINT_ID = ?" +
                    " AND PN.ORIGIN in (?, ?)" +
                    "  and PN.STATUS_ID in (?,?, ?)" +
                    " and PN.DELIVERYDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);

            long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

            int index = 1;
            stmt.setLong(index++, exchangeCart.getDistributionPoint().getID());
            // Origins 0 and 22 are both accepted; the three status IDs are codes 10, 20 and 30.
            stmt.setLong(index++, 0);
            stmt.setLong(index++, 22L);
            stmt.setLong(index++, statusPackingNote);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusCompleted);
            // The last parameter uses index without increment since nothing follows.
            stmt.setDate(index, deliveryDate);

            rs = stmt.executeQuery();

            // Only the first matching note is loaded; others for the same point and date are
            // ignored.
            if (rs.next()) {
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return packingNote;
    }

    public void updatePackingNoteForExchangeCart(long packingNoteID, String referenceNumber) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;

        try {
            sqlStatement = " update packingnote pn " +
                           "set pn.referencenumber = ?, " +
                           "pn.status_id = ?, " +
                           "pn.systemuser_id = ?, " +
                           "pn.timestamp = ? " +
                           "where pn.packingnote_id = ?";

            // Setting a reference number always moves the note to status 20.
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            stmt = conn.prepareStatement(sqlStatement);

            stmt.setString(1, referenceNumber);
            stmt.setLong(2, statusInProgress);
            stmt.setLong(3, this.getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(5, packingNoteID);

            stmt.executeUpdate();

        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(stmt);
        }
    }

    public void loadDetailsForContainerScan(PackingNote packingNote)throws ServerArchipelException{
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            con = Transaction.getConnection();

            String sqlStatement =
                    "select R.ROUTE_ID," +
                    "        R.ROUTENUMBER," +
                    "        R.DESCRIPTION," +
                    "        DP.DISTRIBUTIONPOINT_ID," +
                    "        DP.DISTRIBUTIONPOINTNUMBER," +
                    "        DP.DESCRIPTION," +
                    "        DEP.DEPARTMENT_ID," +
                    "        DEP.DEPARTMENTNUMBER," +
                    "        DEP.DESCRIPTION," +
                    "        C.CUSTOMER_ID," +
                    "        C.CUSTOMERNUMBER," +
                    "        C.NAME," +
                    "        C.OWNEDCONTAINER," +
                    "        C.DEBTOR_ID," +
                    "        C.MASTERACCOUNT_ID" +
                    "   from PACKINGNOTE PN" +
                    "   join DISTRIBUTIONPOINT DP" +
                    "     on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" +
                    "   join DEPARTMENT DEP" +
                    "     on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
                    "   join CUSTOMER C" +
                    "     on C.CUSTOMER_ID = DEP.CUSTOMER_ID" +
                    "   left outer join ROUTE R" +
                    "     on R.ROUTE_ID = PN.ROUTE_ID" +
                    "  where PN.PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingNote.getID());
            rs = stmt.executeQuery();
            if (rs.next()){
                int idx = 1;

                long id = rs.getLong(idx++);

                // wasNull checks the route ID just read; the left outer join leaves it null when
                // the note has no route.
                if (! rs.wasNull()){
                    packingNote.setRoute(new Route(id));
                    packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
                    packingNote.getRoute().setDescription(rs.getString(idx++));
                }
                else{
                    // When the route is null its number and description columns are skipped, so
                    // the later columns keep their positions.
                    idx += 2;
                }


                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().setDescription(rs.getString(idx++));

                packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                customer.setOwnedContainer(rs.getInt(idx++));
                customer.setDebtor(new Debtor(rs.getLong(idx++)));
                customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));

                packingNote.getDistributionPoint().getDepartment().setCustomer(customer);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns null when no note matches or when an error is handled.
     */
    public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;
        try {

            // The size start ID acts as a wildcard: passing it omits the size filter so any size
            // of the product matches.
            long sizeStartID = pdSizeDefinition.getSizeStarID();

            con = Transaction.getConnection();

            String sqlStatement =
            		   "select pn.packingnote_id\r\n" +
            		    "  from packingnote       pn,\r\n" +
            		    "       packingnoteline   pl,\r\n" +
            		    "       department        d,\r\n" +
            		    "       distributionpoint dp\r\n" +
            		    " where d.customer_id = ?\r\n" +
            		    "   and dp.department_id = d.department_id\r\n" +
            		    "   and pn.distributionpoint_id = dp.distributionpoint_id\r\n" +
            		    "   and pn.deliverydate >= ?\r\n" +
            		    "   and pn.status_id in\r\n" +
            		    "       (select s.status_id\r\n" +
            		    "          from STATUS s\r\n" +
            		    "         where s.statustype = 'PN'\r\n" +
            		    "           and s.code in ('10', '20', '50'))\r\n" +
            		    "   and pl.packingnote_id = pn.packingnote_id\r\n" +
            		    "   and pl.product_id = ?\r\n" +
            		    ((sizeID != sizeStartID)? "   and pl.sizedefinition_id = ? " : "") +
            		    "   and pl.finishingmethod_id = ? order by pn.packingnote_id desc";
            		    
            stmt = con.prepareStatement(sqlStatement);

            int indx = 1;

            stmt.setLong(indx++, customerID);
            stmt.setDate(indx++, deliveryDate);
            stmt.setLong(indx++, productID);
            // Must mirror the condition used when building the SQL, or the bind indexes shift and
            // the finishing method lands on the wrong parameter.
            if(sizeID != sizeStartID)
                stmt.setLong(indx++, sizeID);
            stmt.setLong(indx++, fmID);

            rs = stmt.executeQuery();
            if (rs.next()){
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNote;
    }

    public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException {
        // Status code 30 is used both to pick the last two delivery dates and to select the
        // headers for them.
        long statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        List<Date> lastTwoDeliveryDates = getLastTwoDeliveryDaysForCustomer(customerID, statusID);
        List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(customerID, statusID, lastTwoDeliveryDates);
        fillPackingNoteItemsForPackingNotes(customerID, packingNoteHeaderDTOs);
        return packingNoteHeaderDTOs;
    }

    private void fillPackingNoteItemsForPackingNotes(long customerID, List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs) throws ServerArchipelException {
        // An empty header list skips the item query entirely.
        if(packingNoteHeaderDTOs == null || packingNoteHeaderDTOs.isEmpty()) {
            return;
        }

        List<Long> noteNumbers = packingNoteHeaderDTOs.stream().map(LAPackingNoteHeaderDTO::getNoteNumber).collect(Collectors.toList());
        // The cast relies on Collectors.toList returning an ArrayList, which the standard library
        // does not guarantee.
        List<LAPackingNoteItemDTO> packingNoteItemDTOs = getPackingNotesItemsForCustomerAndDeliveryNotes(customerID, (ArrayList) noteNumbers);
        Map<Long, List<LAPackingNoteItemDTO>> packingNoteItemsGroupedByNoteNumber = packingNoteItemDTOs.stream().collect(Collectors.groupingBy(LAPackingNoteItemDTO::getNoteNumber));
        // A header with no items gets null from the map rather than an empty list.
        packingNoteHeaderDTOs.stream().forEach(packingNote -> packingNote.setPackingNoteItems(packingNoteItemsGroupedByNoteNumber.get(packingNote.getNoteNumber())));
    }

}
