package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.la.LAPackingNoteLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PackingNote
 * ------------------------------------------
 * PersistenceDelegate<PackingNote>
 * ------------------------------------------
 * transaction management is done outside of
 * delegate
 * ------------------------------------------
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote>
{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns null when the date list is null, empty or longer than two. Callers get a list only
     * for one or two dates.
     */
    private List<LAPackingNoteHeaderDTO> getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(long customerID, long statusID, List<Date> lastTwoDeliveryDates)
            throws ServerArchipelException {
        List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = null;


        if (lastTwoDeliveryDates != null) {
            if (lastTwoDeliveryDates.size() == 2) {
                // Index 0 is the most recent date, because getLastTwoDeliveryDaysForCustomer sorts
                // descending.
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer(lastTwoDeliveryDates.get(0), lastTwoDeliveryDates.get(1), customerID, statusID);
            } else if (lastTwoDeliveryDates.size() == 1) {
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer((Date) lastTwoDeliveryDates.get(0), null, customerID, statusID);
            }

        }
        return packingNoteHeaderDTOs;
    }

    public List<Date> getLastTwoDeliveryDaysForCustomer(long customerID, long statusID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Date> days = new ArrayList<Date>();

        try {
            con = Transaction.getConnection();

            // Distinct delivery dates from today back to four days ago, newest first. ROWNUM is
            // applied outside the ordered subquery, so it keeps the two latest dates rather than
            // two arbitrary ones. The result holds 0, 1 or 2 dates.
            String sqlStatement =
                    "select X.DELIVERYDATE\r\n" +
                            "  from (select DISTINCT P.DELIVERYDATE" +
                            "           from PACKINGNOTE P, DISTRIBUTIONPOINT DP, DEPARTMENT D" +
                            "          where DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID" +
                            "            and D.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
                            "            and D.CUSTOMER_ID = ?" +
                            "            and P.DELIVERYDATE BETWEEN TRUNC(SYSDATE) - 4 AND TRUNC(SYSDATE)" +
                            "            and P.STATUS_ID = ?" +
                            "          group by P.DELIVERYDATE" +
                            "          order by P.DELIVERYDATE desc) x" +
                            "  where ROWNUM <= 2 ";
            stmt = con.prepareStatement(sqlStatement);

            int indx = 1;

            stmt.setLong(indx++, customerID);
            stmt.setLong(indx++, statusID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                days.add(rs.getDate(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the statement and result set are closed here. The connection belongs to the
            // surrounding transaction.
            DbUtils.close(rs, stmt);
        }
        return days;
    }

    /**
     * Only lines with a scanned quantity above zero are returned, and that quantity becomes the
     * expected quantity. A header is created only when a note has at least one such line.
     */
    public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(Date deliveryDate1, Date deliveryDate2, long customerID, long statusID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LAPackingNoteHeaderDTO> packingNoteHeaders = new ArrayList<LAPackingNoteHeaderDTO>();
        long lastDeliveryNoteNumber = -1L;


        try {
            // The number of date placeholders must match the setDate calls below. It is two when
            // deliveryDate2 is given and one otherwise.
            String sqlStatement =
                    "select DN.NOTENUMBER," +
                            "        DN.DISTRIBUTIONPOINT_ID   CONSPOINT_ID," +
                            "        DN.DELIVERYDATE," +
                            "        LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID," +
                            "        DNL.PACKINGSEQUENCE," +
                            "        DNL.SCANNEDQTY            EXPECTEDQTY" +
                            "   from DEPARTMENT        DP," +
                            "        DISTRIBUTIONPOINT CP," +
                            "        PACKINGNOTE       DN," +
                            "        PACKINGNOTELINE   DNL," +
                            "        LACUSTOMERPRODUCT LACP" +
                            "  where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
                            "    and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID" +
                            "    and DNL.PACKINGNOTE_ID = DN.PACKINGNOTE_ID" +
                            "    and LACP.CUSTOMER_ID = DP.CUSTOMER_ID" +
                            "    and LACP.PRODUCT_ID = DNL.PRODUCT_ID" +
                            "    and LACP.SIZEDEFINITION_ID = DNL.SIZEDEFINITION_ID" +
                            "    and LACP.FINISHINGMETHOD_ID = DNL.FINISHINGMETHOD_ID" +
                            "    and DP.CUSTOMER_ID = ?" +
                            "    and DN.STATUS_ID = ?" +
                            "    and DNL.SCANNEDQTY > 0 " +
                            (deliveryDate2 != null ? "   and ((DN.DELIVERYDATE = ?) or (DN.DELIVERYDATE = ?)) " : "   and DN.DELIVERYDATE = ? ") +
                            " order by DN.DELIVERYDATE, DN.NOTENUMBER, DNL.PACKINGSEQUENCE ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            stmt.setDate(index++, deliveryDate1);
            if (deliveryDate2 != null) {
                stmt.setDate(index++, deliveryDate2);
            }

            rs = stmt.executeQuery();
            // This placeholder is never added to the result. lastDeliveryNoteNumber starts at -1,
            // so the first row always creates a real header before any line is attached.
            LAPackingNoteHeaderDTO packingNote = new LAPackingNoteHeaderDTO();

            while (rs.next()) {
                long noteNumber = rs.getLong(1);

                // Rows for one note arrive together because the query orders by delivery date,
                // then note number. A new header starts whenever the note number changes. The same
                // note number on two delivery dates gives two separate headers.
                if ((lastDeliveryNoteNumber == -1) || (lastDeliveryNoteNumber != noteNumber)) {
                    packingNote = new LAPackingNoteHeaderDTO();
                    packingNote.setNoteNumber(noteNumber);
                    packingNote.setCustomerID(customerID);
                    packingNote.setConsumptionPointID(rs.getLong(2));
                    packingNote.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(3)));
                    packingNote.setPackingNoteLines(new ArrayList<LAPackingNoteLineDTO>());
                    packingNoteHeaders.add(packingNote);

                    lastDeliveryNoteNumber = noteNumber;
                }

                LAPackingNoteLineDTO packingNoteLine = new LAPackingNoteLineDTO();
                packingNoteLine.setNoteNumber(noteNumber);
                packingNoteLine.setCustomerProductID(rs.getLong(4));
                packingNoteLine.setPackingSequence(rs.getInt(5));
                packingNoteLine.setExpectedQty(rs.getInt(6));

                packingNote.getPackingNoteLines().add(packingNoteLine);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteHeaders;
    }

    public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(long customerID, ArrayList noteNumbers)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LAPackingNoteItemDTO packingNoteItem = null;
        List<LAPackingNoteItemDTO> packingNoteItems = new ArrayList<LAPackingNoteItemDTO>();


        try {
            con = Transaction.getConnection();

            int ssPrimaryOrSecondaryID;


            try {
                // Chooses which ID column is aggregated. A value of 1 uses UNIQUEITEM.PRIMARYID.
                // Any other value joins SECONDARYUNIQUEITEM and uses SECONDARYID.
                ssPrimaryOrSecondaryID = systemSettingsAndModulesMgr.getIntSettingValue("PRIMARYORSECONDARYIDLA");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("Error_setting") + "PRIMARYORSECONDARYIDLA");
                // If the setting cannot be read, the error is only logged and primary IDs are
                // used.
                ssPrimaryOrSecondaryID = 1;
            }

            // One row per note number and customer product. All scanned item IDs of that pair are
            // concatenated with ';' into a single CLOB.
            String sqlStatement =
                    "select /*+index (sc XIE25SCAN) */" +
                            "  DN.NOTENUMBER," +
                            "  LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID," +
                            "  rtrim(xmlagg(XMLELEMENT(e," + (ssPrimaryOrSecondaryID == 1 ? " UI.PRIMARYID " : " SUI.SECONDARYID ") + ", ';').EXTRACT('//text()')).GetClobVal(), ',') IDCODES" +
                            "   from DEPARTMENT        DP," +
                            "        DISTRIBUTIONPOINT CP," +
                            "        PACKINGNOTE       DN," +
                            "        SCAN              SC," +
                            "        UNIQUEITEM        UI, " +
                            (ssPrimaryOrSecondaryID == 1 ? "" : "       SECONDARYUNIQUEITEM SUI, ") +
                            "       LACUSTOMERPRODUCT LACP" +
                            "  where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
                            "    and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID" +
                            "    and SC.CUSTOMER_LINK_ID = DP.CUSTOMER_ID" +
                            "    and SC.DELIVERYNOTENUMBER = DN.NOTENUMBER" +
                            "    and SC.TRANSACTIONTYPE_ID = 2" +
                            "    and UI.UNIQUEITEM_ID = SC.UNIQUEITEM_LINK_ID " +
                            (ssPrimaryOrSecondaryID == 1 ? "" : "   and SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID") +
                            "   and LACP.CUSTOMER_ID = DP.CUSTOMER_ID" +
                            "    and LACP.PRODUCT_ID = SC.PRODUCT_LINK_ID" +
                            "    and LACP.SIZEDEFINITION_ID = SC.SIZEDEFINITION_LINK_ID" +
                            "    and LACP.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID" +
                            "    and DP.CUSTOMER_ID = ?" +
                            "    and " + prepareConditionsForSqlInSplitted("DN.NOTENUMBER", noteNumbers, noteNumbers.size()) +
                            " group by DN.NOTENUMBER, LACP.LACUSTOMERPRODUCT_ID " +
                            " order by DN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNoteItem = new LAPackingNoteItemDTO();

                packingNoteItem.setNoteNumber(rs.getLong(1));
                packingNoteItem.setCustomerProductID(rs.getLong(2));
                Clob clob = rs.getClob(3);

                if (clob != null) {
                    // Drop the last character of the aggregate, which is the ';' written after the
                    // final ID. The SQL rtrim only strips commas, so the trailing separator
                    // survives until here. For IDs A and B the CLOB reads "A;B;" and this yields
                    // "A;B".
                    packingNoteItem.setIdCode(clob.getSubString(1, (int) clob.length() - 1));
                }
                packingNoteItems.add(packingNoteItem);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteItems;
    }

    public void updateEmployeeID(List<Long> packingNoteIDs, long employeeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // The ID list is written into the SQL text, so only the three SET values are bound.
            // The system user and timestamp are stamped along with the employee.
            sqlStatement = "update PACKINGNOTE set EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " +
                    PersistenceDelegate.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", packingNoteIDs, packingNoteIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, employeeID);
            stmt.setLong(index++, getSysUserID());
            // This is the last parameter, so the index is not advanced.
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void blockOutscanForAllLinkedToCustomerPackingNote(long parentPackingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Sets AVAILABLEFOROUTSCAN to 1 on every note that points to the given bulk note. The
            // bulk note itself is excluded by PACKINGNOTE_ID <> BULKPACKINGNOTE_ID.
            sqlStatement = "update PACKINGNOTE PN set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? where PN.PACKINGNOTE_ID <> PN.BULKPACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setInt(index++, 1);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, parentPackingNoteID);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void blockOutscanForCustomerPackingNote(long childPackingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // The subquery resolves the child's bulk note. That note is updated only while
            // AVAILABLEFOROUTSCAN is 0 and ORIGIN is 16, so repeated calls change nothing once it
            // is set.
            sqlStatement =
                    "update PACKINGNOTE PN\n" +
                            "   set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" +
                            " where PN.PACKINGNOTE_ID = \n" +
                            "       (select PN1.BULKPACKINGNOTE_ID\n" +
                            "          from PACKINGNOTE PN1\n" +
                            "         where PN1.PACKINGNOTE_ID = ?)\n" +
                            " \t\t\tand PN.AVAILABLEFOROUTSCAN = ?\n" +
                            "\t\t\t\tand PN.ORIGIN = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The bind order follows the placeholders: the new flag 1, then user, timestamp, child
            // ID, the required current flag 0 and origin 16.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, childPackingNoteID);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 16);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the bulk note ID only when it differs from the note itself and the bulk note has
     * ORIGIN 16. Otherwise it returns -1.
     */
    public long getPNLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT PN.BULKPACKINGNOTE_ID " +
                    "  FROM PACKINGNOTE PN " +
                    " WHERE PN.PACKINGNOTE_ID = ? " +
                    "   AND PN.BULKPACKINGNOTE_ID IS NOT NULL " +
                    "   AND PN.BULKPACKINGNOTE_ID = " +
                    "       (SELECT PN1.PACKINGNOTE_ID " +
                    "          FROM PACKINGNOTE PN1 " +
                    "         WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " +
                    "           AND PN1.ORIGIN = ? " +
                    "           AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID )";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingNoteID);
            stmt.setInt(2, 16);

            rs = stmt.executeQuery();

            if (!rs.next())
                return -1;

            return rs.getLong(1);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler returns instead of throwing, so callers also see -1 in
        // that case.
        return -1;
    }

    /**
     * Checks for any weighing ticket line of the customer and category that has no invoice header.
     * Tickets whose status code is '40' are ignored.
     */
    public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, Date endDate, int invoiceMethod)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select wl.weighingticketline_id\r\n" +
                            "  from weighingticket wt, weighingticketline wl, status s\r\n" +
                            " where wt.customer_id = ?\r\n" +
                            "   and wt.status_id = s.status_id and s.code <> '40' " +
                            ((invoiceMethod == 2 || invoiceMethod == 4) ? " and wt.soilticket = 'Y'" : "") +
                            ((invoiceMethod == 3) ? " and wt.soilticket <> 'Y'" : "") +
                            (endDate == null ? "" : "   and wt.weighingdate > ? ") +
                            "   and wl.weighingticket_id = wt.weighingticket_id\r\n" +
                            "   and wl.weighingcategory_id = ?\r\n" +
                            "   and wl.invoiceheader_id is null";

            stmt = con.prepareStatement(sqlStatement);

            // the date parameter is only present when an end date is given
            int index = 1;
            stmt.setLong(index++, customerId);
            if (endDate != null)
                stmt.setDate(index++, endDate);
            // The category is always the last parameter. Its index is 2 or 3 depending on endDate.
            stmt.setLong(index, wcId);

            rs = stmt.executeQuery();

            // The first row is enough to answer the question.
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Return true if standard delivery is already processed from distribution point on given date
     *
     * @param distributionPointID
     * @param deliveryDate
     * @return true if standard delivery is already processed
     * @throws ServerArchipelException
     */
    public boolean isStandardDeliveryProcessedOnPackingNote(long distributionPointID, Date deliveryDate, long plantDepartmentID, long bulkPackingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            // The status with code "40" in the PN group is the cancel status. It is bound three
            // times below, once for each CASE branch that tests a status.
            long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());

            // A note counts as processed in three cases, all limited to the same distribution
            // point, original delivery date, origin 0 or 22, non-cleanroom batch and plant
            // department. The first is a non-cancelled note that has a line with a standard
            // amount, or that includes standard delivery. The second is a cancelled note with
            // sequence number 2 and a positive STANDARDDELIVERYINCLUDED. The third is a note whose
            // bulk note is not cancelled and that has such a line.
            sqlStatement = "select 1\r\n" +
                    "  from PACKINGNOTE PN\r\n" +
                    " where PN.DISTRIBUTIONPOINT_ID = ?\r\n" +
                    "   and PN.ORIGINALDELIVERYDATE = ?\r\n" +
                    "   and PN.ORIGIN in (?, ?)\r\n" +
                    "   and PN.CLEANROOMBATCH = 'N'\r\n" +
                    "   and PN.PLANTDEPARTMENT_ID = ?\r\n" +
                    "   and (case\r\n" +
                    "         when PN.STATUS_ID <> ? and exists\r\n" +
                    "          (select 1\r\n" +
                    "                 from PACKINGNOTELINE PNL\r\n" +
                    "                where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
                    "                  and (PNL.STANDARDAMOUNT > 0 or\r\n" +
                    "                      PN.STANDARDDELIVERYINCLUDED = 1)) then\r\n" +
                    "          1\r\n" +
                    "         when PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and\r\n" +
                    "              PN.STANDARDDELIVERYINCLUDED > 0 then\r\n" +
                    "          1\r\n" +
                    "         when (exists (select 1\r\n" +
                    "                         from PACKINGNOTE PKNT\r\n" +
                    "                        where PKNT.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" +
                    "                          and PKNT.STATUS_ID <> ?) and exists\r\n" +
                    "               (select 1\r\n" +
                    "                  from PACKINGNOTELINE PNL\r\n" +
                    "                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
                    "                   and (PNL.STANDARDAMOUNT > 0 or\r\n" +
                    "                       PN.STANDARDDELIVERYINCLUDED = 1))) then\r\n" +
                    "          1\r\n" +
                    "         else\r\n" +
                    "          0\r\n" +
                    "       end) = 1";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            // The two ORIGIN values fill the IN list in this order.
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 22);
            stmt.setLong(index++, plantDepartmentID);
            stmt.setLong(index++, cancellStatusID);
            stmt.setLong(index++, cancellStatusID);
            // This is the sequence number for the cancelled-note branch.
            stmt.setByte(index++, (byte) 2);
            stmt.setLong(index++, cancellStatusID);

            rs = stmt.executeQuery();

            index = 1;

            // The existence of any matching row is the answer.
            return rs.next();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

}
