package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

/**
 * Persistence for packing notes; every statement runs on the connection of the current
 * Transaction, so commit and rollback belong to the caller.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    public void updatePackingNoteStatusInProgressForPackingNotesLinkedToBulk(long bulkPackingNoteID) throws
            ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int index;
        // Truncated to whole seconds so the stored timestamp carries no fractional part.
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now()
                                                                  .truncatedTo(ChronoUnit.SECONDS));
        try {
            long statusInProgressID = appServerCache.getStatusID("PN", "20", Locale.getDefault());
            long statusNewID = appServerCache.getStatusID("PN", "10", Locale.getDefault());
            long statusPackedID = appServerCache.getStatusID("PN", "25", Locale.getDefault());

            // Status IDs are concatenated in as numbers from the cache; only the user, timestamp
            // and bulk ID are bound. Notes that are new, packed, or in progress but parked move to
            // in progress and lose the parking employee; in-progress notes with no parker are left
            // alone, so a repeat call changes nothing new.
            String sqlStatement = "update PACKINGNOTE PN\r\n" + "   set PN.STATUS_ID           = " + statusInProgressID +
                    ",\r\n" + "       PN.SYSTEMUSER_ID       = ?,\r\n" + "       PN.TIMESTAMP           = ?,\r\n" +
                    "       PN.PARKEDBYEMPLOYEE_ID = null\r\n" + " where PN.BULKPACKINGNOTE_ID = ?\r\n" +
                    "   and (PN.STATUS_ID = " + statusNewID + "\r\n" + "    or PN.STATUS_ID = " + statusPackedID + "\r\n" +
                    "    or (PN.STATUS_ID = " + statusInProgressID + " and PN.PARKEDBYEMPLOYEE_ID is not null))";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, currentTimestamp);
            // index stays at 3 here; the bind order must match the three ? in the statement.
            stmt.setLong(index, bulkPackingNoteID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns packed notes with at least one row for the container, ordered by note number; an
     * empty list if none match.
     */
    public List<PackingNote> getPackedPackingNotesForContainer(long containerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        PackingNote packingNote;
        List<PackingNote> packedPNList = new ArrayList<>();
        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID,\n" + "       PN.DELIVERYDATE,\n" +
                    "       PN.DISTRIBUTIONPOINT_ID,\n" + "       D.DEPARTMENT_ID,\n" + "       PN.NOTENUMBER,\n" +
                    "       PN.DELIVERYPOINT_ID,\n" + "       D.CUSTOMER_ID,\n" + "       PN.TRANSPORTARTICLE_ID\n" +
                    "  from PACKINGNOTE PN\n" + "  join DISTRIBUTIONPOINT DP\n" +
                    "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + "  join DEPARTMENT D\n" +
                    "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + " where PN.STATUS_ID = ?\n" +
                    "   and exists (select 1\n" + "          from PACKINGNOTECONTAINER PNC\n" +
                    "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                    "           and PNC.CONTAINER_ID = ?)\n" + " order by PN.NOTENUMBER\n";

            stmt = Transaction.getConnection()
                          .prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, appServerCache.getStatusID("PN", "25", Locale.getDefault()));
            stmt.setLong(index, containerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Column reads must follow the select list order exactly.
                index = 1;
                // The constructor and setID both read column 1; index only advances on the setID
                // read, so the columns that follow start at 2.
                packingNote = new PackingNote(rs.getLong(index));
                packingNote.setID(rs.getLong(index++));
                packingNote.setDeliveryDate(rs.getDate(index++));
                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                packingNote.getDistributionPoint()
                        .setDepartment(new Department(rs.getLong(index++)));
                packingNote.setNoteNumber(rs.getLong(index++));
                packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                packingNote.getDeliveryPoint()
                        .setCustomer(new Customer(rs.getLong(index++)));
                // The department gets the same Customer instance as the delivery point, since the
                // query reads CUSTOMER_ID only once from DEPARTMENT.
                packingNote.getDistributionPoint()
                        .getDepartment()
                        .setCustomer(packingNote.getDeliveryPoint()
                                             .getCustomer());
                packingNote.setTransportArticle(new TransportArticle(rs.getLong(index)));
                packedPNList.add(packingNote);
            }
        } catch (SQLException e) {
            // After a handled SQL error, the rows read so far are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packedPNList;
    }
}
