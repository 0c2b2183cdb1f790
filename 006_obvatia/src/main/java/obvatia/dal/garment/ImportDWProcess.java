/*
 * Imports data from the OUT_ transfer tables into the application's own tables in four passes that
 * importDW runs in a fixed order: wearers, work orders, contact persons, then delivery notes. Each
 * pass writes a header to a shared ScheduledProcessLogFile and skips its work when
 * out_transfer_control shows no newer data. Otherwise it reads the transfer rows whose TIMESTAMP
 * is after the plant process's last run, resolves the numbers and codes they hold to database IDs,
 * writes or updates records, and logs one line per record plus a footer with counts. A record's
 * outcome is kept as a numeric flag in one of its fields (noOfLockers, minWearerEmploymentSeq or
 * availability), which the matching getErrorMessage method turns into resource-bundle text. The
 * session, resource bundle, data-access objects and sizeStarID are instance state shared by all
 * passes, and importDW loads sizeStarID before the work-order pass reads it.
 */
package obvatia.dal.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each request for this bean, so the session
 * and resource bundle captured during initialisation belong to the session that is current at that
 * moment.
 */
@Service
@Scope("prototype")
public class ImportDWProcess implements MethodObject {

    /**
     * Used by innerUpdateContactPerson to update a contact person's name, invoice flag and phone.
     */
    private PDContactPerson pdContactPerson;

    /**
     * Holds every text written to the log; the constructor loads it for the session locale, and
     * each msg_ key is read from it.
     */
    ABSResourceBundle res = null;
    /**
     * Read once when the instance is built. Its locale drives the resource bundle and every status
     * lookup in appServerCache, and its system user ID is stamped on each direct SQL update.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    /**
     * Data-access objects for the records that each pass reads or writes. Each one is called
     * directly, so all of them must be set before importDW runs.
     */
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDTransportArticle pdTransportArticle;
    private PDPlantDepartment pdPlantDepartment;
    private PDSizeDefinition pdSizeDefinition;
    private PDPackingNote pdPackingNote;
    private PDLocker pdLocker;
    private PDWearer pdWearer;
    private PDWearerInventory pdWearerInventory;
    private PDWearerFunction pdWearerFunction;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private PDReasonCode pdReasonCode;
    private PDWearerEmployment pdWearerEmployment;
    private PDGarmentDispenser pdGarmentDispenser;
    private PDPlantProcess pdPlantProcess;
    private PDOrderPriority pdOrderPriority;
    private PDStockRoom pdStockRoom;

    /**
     * Translates a status group and code, such as group WO with code 40, into a status ID. It is
     * used for the packing-note status and for every work-order status comparison.
     */
    private AppServerCache appServerCache;

    /**
     * ID of the size definition that pdSizeDefinition reports as the size star. A product-list
     * entry with this size matches a work-order line of the same product whatever its size, unless
     * an entry with the exact size exists.
     */
    private long sizeStarID;

    private final static boolean debug = false;


    /**
     * Loads the ImportDWProcess_Res bundle in the locale of the session field, whose initialiser
     * runs before this constructor body.
     */
    public ImportDWProcess() throws ServerArchipelException {
        res = ABSResourceBundle.getBundle("ImportDWProcess_Res", session.getLocale());
    }

    /**
     * Imports wearers, work orders, contact persons and delivery notes from the OUT_ transfer tables.
     * <p>
     * 1- Wearers
     * From out_wearers
     * <p>
     * 2- Workorders (of Wearers)
     * From out_iohead, out_iolines and out_iosjabl
     * <p>
     * 3- Contactpersons (of Customers)
     * From out_rename
     * <p>
     * 4- Delivery notes
     * From out_intdeliv
     * <p>
     * Table out_transfer_control holds the latest timestamp of each table.
     * A part is skipped when that timestamp is not after the last run of the plant process.
     *
     * @param plantprocess
     * @param plantprocessLastRun
     * @throws ServerArchipelException
     */
    public void importDW(
            PlantProcess plantprocess,
            Timestamp plantprocessLastRun
    ) throws ServerArchipelException {

        // Kept null until the log is created, so the finally block ends only a log that exists.
        ScheduledProcessLogFile logOk = null;
        boolean skip = false;

        Timestamp ts = null;
        Timestamp ts1 = null;
        Timestamp ts2 = null;
        int settingLogDestination = -1;


        try {

            // Loaded first because the work-order pass compares product-list entries with it.
            sizeStarID = pdSizeDefinition.getSizeStarID();

            // The log destination setting comes from the plant of the session's current business
            // unit. The log created next is given the process's log file name, the last run as
            // text and the process log of this plant process.
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

            //log file final creation
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantprocessLastRun),
                    null,
                    3,
                    pdPlantProcess.getAbsProcessLogForPlantProcess(plantprocess.getID()),
                    settingLogDestination);


            // Maps each transfer table name, as stored in out_transfer_control, to its latest
            // timestamp; the keys read below must match those names exactly. When the control
            // table has no rows the map is null, the first get throws, and the catch below ends
            // the run before any pass.
            Hashtable transfer = getTransferControlData();


            //wearers ....................
            ts = (Timestamp) transfer.get("OUT_WEARERS");

            // Example: a last run at 10:00 and an OUT_WEARERS timestamp of 09:30 give a negative
            // comparison. Skip is then true, and the wearer pass writes only its header and the
            // skip message.
            skip = (ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0); //Need only to check if the current timestamp is after the last schedule timestamp

            // Wearers are imported before work orders, and each wearer is handled in its own
            // committing transaction. Work orders in this run can therefore already be matched to
            // wearers added just now.
            importWearers(logOk, ts, skip, plantprocessLastRun);

            //workorders ....................
            ts = (Timestamp) transfer.get("OUT_IOHEAD");
            // A work order spans three tables, so all three timestamps are read.
            ts1 = (Timestamp) transfer.get("OUT_IOLINES");
            ts2 = (Timestamp) transfer.get("OUT_IOSJABL");

            // The pass is skipped when any one of the three tables has no data after the last run,
            // so all three must have changed. For example, new OUT_IOHEAD and OUT_IOLINES rows
            // combined with an older OUT_IOSJABL timestamp still skip the pass.
            skip = (ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0) ||
                    (ABSDateUtils.compareTimestamps(ts1, plantprocessLastRun, true) <= 0) ||
                    (ABSDateUtils.compareTimestamps(ts2, plantprocessLastRun, true) <= 0);


            // Only the OUT_IOHEAD timestamp reaches the pass, where it is shown in the header.
            importWorkOrders(logOk, ts, skip, plantprocess, plantprocessLastRun);

            //contactpersons ....................
            ts = (Timestamp) transfer.get("OUT_RENAME");

            skip = (ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0); //Need only to check if the current timestamp is after the last schedule timestamp
            // Contact persons come third; their skip test uses the OUT_RENAME timestamp alone.
            importContactPersons(logOk, ts, skip, plantprocessLastRun);

            //deliverynotes ....................
            ts = (Timestamp) transfer.get("OUT_INTDELIV");

            skip = (ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0); //Need only to check if the current timestamp is after the last schedule timestamp
            // Delivery notes come last; their skip test uses the OUT_INTDELIV timestamp alone.
            importDeliveryNotes(logOk, ts, skip, plantprocessLastRun);

        } catch (Exception ex) {
            // Each pass catches the exceptions raised inside it. Failures that reach this point
            // therefore come from the setup steps, the transfer lookup or the timestamp
            // comparisons, and the remaining passes do not run.
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            // Ends the log whether the passes finished or an exception was handled above.
            if (logOk != null)
                logOk.end();
        }
    }

    /**
     * Reads out_transfer_control into a Hashtable from table name to latest timestamp. It returns
     * null when the table has no rows. On a query error it returns whatever was read before the
     * error, which is null if the error came first.
     */
    private Hashtable getTransferControlData() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        Hashtable result = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select transfer_table, latest_timestamp from out_transfer_control");

            while (rs.next()) {
                // Created on the first row, so an empty control table yields null.
                if (result == null) result = new Hashtable();
                Timestamp ts = rs.getTimestamp(2);
                //A missing timestamp is taken as now
                if (rs.wasNull()) ts = Timestamp.valueOf(LocalDateTime.now());
                // Now lies after any past last run, so a table without a timestamp is never
                // skipped.
                result.put(rs.getString(1), ts);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************

    /**
     * Imports ContactPersons.
     * A reference to contactpersons is the native key of <em>OUT_RENAME</em>
     *
     * @param logOk
     * @param latestTimestamp
     * @param skip
     * @param processLastRunDate
     * @throws ServerArchipelException
     */
    private void importContactPersons(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip,
                                      Timestamp processLastRunDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Counts of updated and refused rows, written in the footer.
        int noUpd = 0;
        int noErr = 0;

        try {
            // The header is written even when the pass is skipped, so the log always shows each
            // pass and the timestamp it was judged by.
            writeContactPersonHeader(logOk, latestTimestamp, skip);
            if (skip) {
                return;
            }

            // natural key of out_rename
            // customer number and contactperson number

            String sqlStatement = "select (select b.code from businessunit b, customer c \n" +
                    "          where b.businessunit_id = c.defaultbusinessunit_id and o.customer_number = c.customernumber) bu, \n" +
                    "       (select c.customer_id from customer c where o.customer_number = c.customernumber) customer_id, \n" +
                    "       (select cp.contactperson_id from contactperson cp, customer c \n" +
                    "          where o.contact_id = cp.contactpersonnumber and o.customer_number = c.customernumber and cp.customer_id = c.customer_id) contactperson_id,\n" +
                    "       o.customer_number, o.contact_id,\n" +
                    "       o.contactperson_name, (case o.contact_id when 30 then 'Y' else 'N' end), o.phone \n" +
                    " from out_rename o \n" +
                    "  where o.TIMESTAMP > ? order by o.customer_number, o.contact_id";

            // Scalar subqueries resolve the business-unit code, customer ID and contact person ID
            // for each row. An unknown customer or contact therefore yields null columns instead
            // of dropping the row, and the row can still be logged as an error. Column 7 is 'Y'
            // only for contact_id 30 and becomes invoiceCP. Rows come in customer then contact
            // order, which is also the order of the log lines.
            stmt = con.prepareStatement(sqlStatement);
            // Only rows changed after the last run are read; the table's latest timestamp serves
            // only the skip test and the header.
            stmt.setTimestamp(1, processLastRunDate);
            rs = stmt.executeQuery();

            while (rs.next()) {

                // 0 means the row can be updated, 1 that the customer number is unknown, and 2
                // that the customer has no contact person with that number.
                int errNo = 0;

                String buCode = rs.getString(1);

                // customer not found
                rs.getLong(2);
                // The customer ID is read only so that wasNull can show whether the customer
                // subquery found a match.
                if (rs.wasNull()) {
                    errNo = 1;
                }

                // contact person not found for customer
                long cpID = rs.getLong(3);
                if (rs.wasNull()) {
                    // An unknown customer also leaves the contact person null, so the first error
                    // found is kept: such a row stays at 1 instead of becoming 2.
                    errNo = (errNo == 0 ? 2 : errNo);
                }

                String customerNumber = rs.getString(4);
                String cpNumber = rs.getString(5);
                String cpName = rs.getString(6);
                String invoiceCP = rs.getString(7);
                String cpPhone = rs.getString(8);

                // Each resolved row goes through the proxy to innerUpdateContactPerson, whose
                // annotation asks for a new transaction that commits. An exception from it ends
                // the loop through the catch below, and the footer is then not written.
                if (errNo == 0) {
                    //Avoids self invocation issue forwarding call to Spring AOP proxy (inner transaction commits before outer transaction)
                    runThroughProxy(this).innerUpdateContactPerson(cpID, cpName, invoiceCP, cpPhone);
                    noUpd++;
                } else {
                    noErr++;
                }

                // Every row is logged in query order, whether it was updated or refused.
                writeContactPersonLine(logOk, buCode, customerNumber, cpNumber, errNo);
            }
            // Reached only when the loop ends without an exception.
            writeContactPersonFooter(logOk, noUpd, noErr);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Runs one contact person update in its own transaction that commits (REQUIRES_NEW with
     * doCommit). It is public so that the Spring proxy can intercept the call from
     * importContactPersons.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerUpdateContactPerson(long cpID, String cpName, String invoiceCP, String cpPhone)
            throws ServerArchipelException {
        // The data-access method takes the invoice flag and phone before the name, unlike this
        // method's parameter order.
        pdContactPerson.updateContactPerson(cpID, invoiceCP, cpPhone, cpName);
    }

    /**
     * Writes the pass title and the latest transfer timestamp, then either the skip message or two
     * column-heading lines and a 130-dash rule. The column widths 10, 10, 8 and 8 match those in
     * writeContactPersonLine, so headings and data line up.
     */
    private void writeContactPersonHeader(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
            throws Exception {
        logOk.addMessageLinePlusNewLine(res.getString("msg_3"));
        logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp);
        if (skip) {
            logOk.addMessageLinePlusNewLine(res.getString("msg_5"));
            logOk.addMessageLinePlusNewLine("");
        } else {

            logOk.addMessageLinePlusNewLine("");

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_8"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_11"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 8, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        }
    }

    /**
     * Closes the pass with a rule, the updated and error counts, and two blank lines that separate
     * it from the next pass's header.
     */
    private void writeContactPersonFooter(ScheduledProcessLogFile logOk, int noUpd, int noErr) throws Exception {
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msg_12") + " " + noUpd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr);
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine("");
    }

    /**
     * Writes one padded line per OUT_RENAME row: business-unit code, customer number, contact
     * number, then either the updated text or the error label followed by the text for errNo. A
     * null business-unit code, which occurs when the customer is unknown, prints as blank.
     */
    private void writeContactPersonLine(ScheduledProcessLogFile logOk, String buCode, String customerNumber,
                                        String contactPersonNumber, int errNo)
            throws ServerArchipelException {

        String errMsg = "";
        if (errNo == 1) errMsg = res.getString("msg_14");
        if (errNo == 2) errMsg = res.getString("msg_15");

        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(buCode != null ? buCode : " ", 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(customerNumber, 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(contactPersonNumber, 8, ' ') + " "
                + (errNo == 0 ? res.getString("msg_Updated") : (res.getString("msg_Error") + ": " + errMsg)));
    }

    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************

    /**
     * Imports DeliveryNotes.
     * A reference to deliverynotes is the native key of <em>OUT_INTDELIV</em>
     *
     * @param logOk
     * @param latestTimestamp
     * @param skip
     * @param processLastRunDate
     * @throws ServerArchipelException
     */
    private void importDeliveryNotes(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip,
                                     Timestamp processLastRunDate)
            throws ServerArchipelException {
        Transaction.getConnection();
        session.getSysUserProfile().getID();

        int noUpd = 0;
        int noErr = 0;
        // Notes built from the transfer rows, keyed by SHIPMENTLIST_NUMBER; null when the transfer
        // query returns no rows.
        Hashtable notes = null;
        // Packing notes built from refused rows, one per row, logged after the created notes.
        ArrayList errors = new ArrayList();
        // Distinct reference numbers of refused notes. Its size, not the number of refused rows,
        // is added to the error count.
        ArrayList errorsNoteNumbers = new ArrayList();

        try {
            // The header is written even when the pass is skipped.
            writeDeliveryNoteHeader(logOk, latestTimestamp, skip);
            if (skip) {
                return;
            }

            //Get data from table out_intdeliv, one line per row
            notes = getDeliveryNotesFromOUTTable(errors, errorsNoteNumbers, processLastRunDate);

            // notes stays null only when the query returned no rows or failed before the first
            // one. errorsNoteNumbers is then empty, so the footer shows zero and zero.
            if (notes == null) {
                writeDeliveryNoteFooter(logOk, 0, errorsNoteNumbers.size());
                return;
            }

            //Get info from other tables (customer...) and create the packing notes
            int[] result = importDeliveryNotesInfo(logOk, notes);
            noUpd = result[0];
            noErr = result[1];

            if (errors != null && !errors.isEmpty()) {

                // Example: three refused rows of note 100 and one of note 200 add 2 to the error
                // count, while all four rows are logged below. Rows refused with flag 4 are logged
                // but never enter errorsNoteNumbers, so they add nothing to the count.
                noErr += errorsNoteNumbers.size();

                Iterator it = errors.iterator();
                while (it.hasNext()) {
                    writeDeliveryNoteLine(logOk, (PackingNote) it.next(), null);
                }
            }
            writeDeliveryNoteFooter(logOk, noUpd, noErr);
        } catch (Exception ex) {
            // An exception here ends the pass without writing the footer.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Groups the OUT_INTDELIV rows changed after the last run into one PackingNote per
     * SHIPMENTLIST_NUMBER. Each row becomes a line with an insert flag, the legacy product code
     * and the delivered amount. Customer and department stay as legacy-number text for
     * importDeliveryNotesInfo to resolve. A row with a missing value is refused, the note it
     * belongs to is dropped from the result, and the refused row goes to errors. Returns null when
     * no row is read.
     */
    private Hashtable getDeliveryNotesFromOUTTable(ArrayList errors, ArrayList errorsNoteNumbers, Timestamp processLastRunDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        PackingNote pnNew;
        PackingNote pn;
        Hashtable notes = null;
        PackingNoteLine pnl;

        // Log flags (stored in noOfLockers).
        // 0 = successful transfer
        // 1 = customer number not available
        // 2 = department number not available
        // 3 = product number not available
        // 4 = same note number with another customer or department
        // 15 to 18 = year, week, day or delivered amount not available
        int err = 0;

        long customerNumber;
        long departmentNumber;
        String pnNumber;
        int year;
        int week;
        int day;
        String productNumber;
        int deliveredAmount;
        List lines;

        // order by used to notice a change of department / distribution point
        String sqlStatement = "select O.SHIPMENTLIST_NUMBER,\r\n" +
                "       O.CUSTOMER_NUMBER,\r\n" +
                "       O.DEPARTMENT_NUMBER,\r\n" +
                "       O.PRODUCT_NUMBER,\r\n" +
                "       O.DELIVERY_YEAR,\r\n" +
                "       O.DELIVERY_WEEK,\r\n" +
                "       O.DELIVERY_DAY,\r\n" +
                "       O.DELIVERED_AMOUNT\r\n" +
                "  from OUT_INTDELIV O\r\n" +
                " where O.TIMESTAMP > ?\r\n" +
                " order by O.SHIPMENTLIST_NUMBER desc,\r\n" +
                "          O.CUSTOMER_NUMBER,\r\n" +
                "          O.DEPARTMENT_NUMBER,\r\n" +
                "          O.PRODUCT_NUMBER";
        try {

            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, processLastRunDate);

            rs = stmt.executeQuery();

            while (rs.next()) {

                // Created on the first row, so a null result tells the caller there were no rows.
                if (notes == null) {
                    notes = new Hashtable();
                }
                // The flag is reset for each row. The first missing column sets it, and later
                // missing columns leave it unchanged.
                err = 0;

                pnNumber = rs.getString(1);
                customerNumber = rs.getLong(2);
                if (rs.wasNull()) {
                    err = 1;
                    // -999 keeps the refused row loggable: it is turned into the customer number
                    // text shown in the log line.
                    customerNumber = -999;
                }
                departmentNumber = rs.getLong(3);
                if (rs.wasNull()) {
                    // Example: a row missing both customer and department keeps flag 1, because
                    // only a zero flag is replaced.
                    err = (err == 0 ? 2 : err);
                    departmentNumber = -999;
                }
                productNumber = rs.getString(4);
                if (rs.wasNull()) {
                    err = (err == 0 ? 3 : err);
                }
                year = rs.getInt(5);
                if (rs.wasNull()) {
                    err = (err == 0 ? 15 : err);
                }

                week = rs.getInt(6);
                if (rs.wasNull()) {
                    err = (err == 0 ? 16 : err);
                }

                day = rs.getInt(7);
                if (rs.wasNull()) {
                    err = (err == 0 ? 17 : err);
                }

                deliveredAmount = rs.getInt(8);
                if (rs.wasNull()) {
                    err = (err == 0 ? 18 : err);
                    deliveredAmount = -999;
                }

                // A fresh note is built for every row. It becomes the header of a new note, the
                // entry logged for a refused row, or only a holder of this row's customer and
                // department for comparison with the note already collected.
                pnNew = new PackingNote();
                pnNew.setReferenceNumber(pnNumber);
                pnNew.setNoOfLockers(err);
                pnNew.setDistributionPoint(new DistributionPoint());
                pnNew.getDistributionPoint().setDepartment(new Department());
                // Numbers are stored as text built with String.valueOf, so the later equals
                // comparisons never meet null, and -999 appears as text.
                pnNew.getDistributionPoint().getDepartment().setLegacyDepartmentCode(String.valueOf(departmentNumber));
                pnNew.getDistributionPoint().getDepartment().setCustomer(new Customer());
                pnNew.getDistributionPoint().getDepartment().getCustomer().setLegacyCustomerNumber(String.valueOf(customerNumber));

                if (err != 0) {
                    // There is an error.
                    // Remove the created but incomplete packing note from the hashtable
                    // to avoid it be imported.

                    if (notes.get(pnNumber) != null) {
                        // Dropping the note built so far keeps a note with a refused row out of
                        // the import, even when its earlier rows were valid.
                        notes.remove(pnNumber);
                    }
                    // Each note number is recorded once, however many of its rows are refused.
                    if (!errorsNoteNumbers.contains(pnNumber)) {
                        errorsNoteNumbers.add(pnNumber);
                    }
                    // Every refused row is kept for its own log line.
                    errors.add(pnNew);
                    continue;
                }

                //Get PackingNote from the Hashtable

                pn = (PackingNote) notes.get(pnNumber);
                /*
                 * PackingNote is new
                 */
                if (pn == null) {

                    // Year, week and day come from the note's first valid row; later rows with the
                    // same number do not change them.
                    pnNew.setYear(year);
                    pnNew.setWeek(week);
                    pnNew.setDayNumber(day);

                    // The delivery date is built from year, week and day, with the day first
                    // converted from the ABS numbering to Java's by fromABSToJavaDayOfWeek.
                    pnNew.setDeliveryDate(ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day)));

                    // Original and production dates start equal to the delivery date;
                    // importDeliveryNotesInfo later sets the production date to today.
                    pnNew.setOriginalDate(pnNew.getDeliveryDate());
                    pnNew.setProductionDate(pnNew.getDeliveryDate());
                    pnl = new PackingNoteLine();
                    pnl.setPackingNote(pnNew);

                    // Insert flag
                    pnl.setDbFlag('I');

                    pnl.setProduct(new Product());
                    // Only the legacy code is known here; importDeliveryNotesInfo uses it to look
                    // up the product ID, packing sequence and put-up type.
                    pnl.getProduct().setLegacyProductCode(productNumber);
                    pnl.setDeliveredAmount(deliveredAmount);

                    // The list stays on the note, and later rows with the same number append to
                    // it.
                    lines = new ArrayList();
                    lines.add(pnl);

                    pnNew.setAllPackingNoteLines(lines);
                    notes.put(pnNumber, pnNew);
                    continue;
                }
                /**
                 * packing note is not NEW
                 */
                if (!pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode().equals(pnNew.getDistributionPoint().getDepartment().getLegacyDepartmentCode()) ||
                        !pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber().equals(pnNew.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber())) {
                    // The PACKINGNOTE is encountered again but with another department or customer.
                    // Impossible to match lines with the right PACKINGNOTE header.
                    pnNew.setNoOfLockers(4);
                    // Only this row is refused, with flag 4. The note collected so far keeps its
                    // lines and is still imported.
                    errors.add(pnNew);
                    continue;
                }

                // PACKINGNOTE is found again. The line data of this record is added to the list of lines.
                pnl = new PackingNoteLine();
                // The line belongs to the note already collected, not to the fresh note built for
                // this row.
                pnl.setPackingNote(pn);
                // Insert flag
                pnl.setDbFlag('I');
                pnl.setProduct(new Product());
                pnl.getProduct().setLegacyProductCode(productNumber);
                pnl.setDeliveredAmount(deliveredAmount);

                lines = pn.getAllPackingNoteLines();
                lines.add(pnl);
                pnNew.setAllPackingNoteLines(lines);
            }
        } catch (Exception ex) {
            // A read error ends the loop; the notes collected up to that point are still returned
            // and imported.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return notes;
    }

    /**
     * Resolves each collected note against the database and creates it. For every note it finds
     * one customer by legacy number, one department by legacy code, the department's first
     * distribution point, the plant department and transport article, the route stop and the
     * customer's product list. It then resolves each line's product, custom codes, bundle size and
     * packing location. Each note is created, processed and committed on its own, and failures are
     * logged with a flag in noOfLockers. Returns {created notes, errors}.
     */
    @SuppressWarnings("null")
    private int[] importDeliveryNotesInfo(ScheduledProcessLogFile logOk, Hashtable notes)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmtC = null;
        PreparedStatement stmtDep = null;
        PreparedStatement stmtDip = null;
        PreparedStatement stmtRoute = null;
        PreparedStatement stmtP = null;
        PreparedStatement stmtPS = null;
        PreparedStatement stmtPPSS = null;
        PreparedStatement stmtSDL = null;

        ResultSet rsC = null;
        ResultSet rsDep = null;
        ResultSet rsDip = null;
        ResultSet rsRoute = null;
        ResultSet rsP = null;
        ResultSet rsPS = null;
        ResultSet rsPPSS = null;
        ResultSet rsSDL = null;

        // Fetched once and used for every note whose standard delivery names no transport article.
        TransportArticle defTransportArticle = pdTransportArticle.getDefaultTransportArticle();

        PackingNote pn;
        PackingNoteLine pnl;

        ArrayList plpcs;

        int noUpd = 0;
        int noErr = 0;
        // Log flags (stored in noOfLockers).
        // 0 = successful transfer
        // 5 = customer not available
        // 6 = customer's department not available
        // 7 = department's distribution point not available
        // 8 = multiple customers with same number
        // 9 = multiple departments with same code
        // 10 = no product list for customer
        // 11 = product not available
        // 12 = multiple products with same code
        // 99 = unexpected exception

        int count = 0;

        // These IDs are reused across notes; each is set again from the queries for the current
        // note before it is read.
        long customerID = -1;
        long depID = -1;
        long dipID = -1;
        long buID = -1;
        long plantDeptID = -1;
        long delPointID = -1;
        long transpArticleID = -1;
        long invoiceBUID = -1;
        long plantID = -1;
        long productID = -1;

        short occ = 0;
        String remark = null;
        String buCode = "";

        try {

            // Finds customers by legacy number, with their default business unit, its code, plant
            // and plant department, and the lowest invoice business unit among the customer's
            // activities. This statement and those below are prepared once and reused for every
            // note.
            stmtC = con.prepareStatement("select customer_id, defaultbusinessunit_id, plant_id, plantdepartment_id, \n" +
                    "       (select min(ca.invoicebusinessunit_id) from customeractivities ca where customer.customer_id = ca.customer_id), \n" +
                    "       businessunit.code \n" +
                    "from customer, businessunit where legacycustomernumber = ? and defaultbusinessunit_id = businessunit_id");
            // Finds the customer's departments with this legacy code, together with their plant
            // department and occupancy.
            stmtDep = con.prepareStatement("select department_id, plantdepartment_id, occupancy \n" +
                    "from department d where customer_id = ? and legacydepartmentcode = ?");
            // Lists the department's distribution points by number. The outer join to the standard
            // delivery of sequence 1 keeps a point that has none, leaving its plant department and
            // transport article null.
            stmtDip = con.prepareStatement("select d.distributionpoint_id, d.remarkonpackingnote, d.deliverypoint_id, s.plantdepartment_id, s.transportarticle_id \n" +
                    "from distributionpoint d left outer join standarddelivery s \n" +
                    "                         on d.distributionpoint_id = s.distributionpoint_id and s.sequencenumber = 1\n" +
                    "where department_id = ? \n" +
                    "order by distributionpointnumber");
            // Finds the route and stop number for the customer's delivery point on a given driving
            // day.
            stmtRoute = con.prepareStatement("select r.route_id, rs.stopnumber\n" +
                    "from route r, routestop rs\n" +
                    "where r.route_id = rs.route_id and rs.customer_id = ? and\n" +
                    "      rs.deliverypoint_id = ? and r.drivingday_id = ?");
            // Finds products by legacy code. COALESCE prefers the plant's own packing sequence and
            // falls back to the product's when the plant has no setting.
            stmtP = con.prepareStatement("select P.PRODUCT_ID,\r\n" +
                    "       COALESCE(PPS.PACKINGSEQUENCE, P.PACKINGSEQUENCE),\r\n" +
                    "       P.PUTUPTYPE\r\n" +
                    "  from PRODUCT P\r\n" +
                    "  left outer join PLANTPRODUCTSETTINGS PPS\r\n" +
                    "    on P.PRODUCT_ID = PPS.PRODUCT_ID\r\n" +
                    "   and PPS.PLANT_ID = ?\r\n" +
                    " where P.LEGACYPRODUCTCODE = ?\r\n");
            // Packing amount of the product size, the last fallback for the bundle size.
            stmtPS = con.prepareStatement("select ps.packingamount from productsize ps where ps.product_id = ? and ps.sizedefinition_id = ?");
            // Plant-specific packing amount, tried before the product size's own.
            stmtPPSS = con.prepareStatement("select ppss.packingamount from plantproductsizesettings ppss \n" +
                    "where ppss.plant_id = ? and ppss.product_id = ? and ppss.sizedefinition_id = ?");
            // Finds the standard delivery line for the distribution point, product, size and
            // finishing method that is active on the note's delivery date.
            stmtSDL = con.prepareStatement("select SDL.STANDARDDELIVERYLINE_ID, SDL.LOCATION, SDL.REMARKFORPACKINGINSTRUCTIONS " +
                    "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP " +
                    "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID AND " +
                    "PLPDP.DISTRIBUTIONPOINT_ID = ? AND " +
                    "PLPDP.PRODUCT_ID = ? AND " +
                    "PLPDP.SIZEDEFINITION_ID = ? AND " +
                    "PLPDP.FINISHINGMETHOD_ID = ? AND " +
                    "? between SDL.DATEACTIVE AND SDL.DATEINACTIVE");

            // Hashtable enumeration follows no key order, so notes are created and logged in an
            // order unrelated to their numbers.
            Enumeration it = notes.keys();

            while (it.hasMoreElements()) {
                pn = (PackingNote) notes.get(it.nextElement());
                // Set packing note equal to valid.
                pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", session.getLocale())));

                //0.1 Customer
                pn.setNoOfLockers(0);
                // Counting rows separates a missing customer (flag 5) from a duplicated number
                // (flag 8). With exactly one row, that row's values are used.
                count = 0;
                stmtC.setString(1, pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber());
                rsC = stmtC.executeQuery();
                while (rsC.next()) {
                    customerID = rsC.getLong(1);
                    buID = rsC.getLong(2);
                    plantID = rsC.getLong(3);
                    plantDeptID = rsC.getLong(4);
                    // -999 marks a null plant department, so the customer gets none.
                    if (rsC.wasNull()) plantDeptID = -999;
                    invoiceBUID = rsC.getLong(5);
                    // -999 marks a customer without activities; the invoice business unit then
                    // stays the default one.
                    if (rsC.wasNull()) invoiceBUID = -999;
                    buCode = rsC.getString(6);
                    count++;
                }
                if (count == 0) {
                    // Customer does not exist
                    pn.setNoOfLockers(5);
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                    continue;
                } else if (count > 1) {
                    // multiple customers with same customernumber
                    pn.setNoOfLockers(8);
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                    continue;
                }

                // Business unit and plant are set before the department checks, so a note refused
                // later still logs its business-unit code.
                pn.setProcessBU(new BusinessUnit(buID));
                pn.getProcessBU().setPlant(new Plant(plantID));
                pn.getProcessBU().setCode(buCode);

                // The invoice business unit starts as the default one and may be replaced after
                // the route lookup.
                pn.setInvoiceBU(new BusinessUnit(buID));

                pn.getDistributionPoint().getDepartment().getCustomer().setID(customerID);
                if (plantDeptID != -999)
                    pn.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(plantDeptID));

                //0.2 Department
                count = 0;
                stmtDep.setLong(1, customerID);
                stmtDep.setString(2, pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode());

                rsDep = stmtDep.executeQuery();
                // As with customers, exactly one row is required: zero rows give flag 6 and more
                // than one give flag 9.
                while (rsDep.next()) {
                    depID = rsDep.getLong(1);
                    plantDeptID = rsDep.getLong(2);
                    if (rsDep.wasNull()) plantDeptID = -999;
                    occ = rsDep.getShort(3);
                    count++;
                }
                if (count == 0) {
                    // Department not available
                    pn.setNoOfLockers(6);
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                    continue;
                } else if (count > 1) {
                    // multiple departments with same departmentnumber
                    pn.setNoOfLockers(9);
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                    continue;
                }

                pn.getDistributionPoint().getDepartment().setID(depID);
                // plantDeptID now holds the department's value, or -999 when it has none,
                // replacing the customer's value.
                if (plantDeptID != -999)
                    pn.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(plantDeptID));

                //0.3 Distribution point
                count = 0;
                // Only the first distribution point, the one with the lowest number, is used.
                stmtDip.setLong(1, depID);
                rsDip = stmtDip.executeQuery();
                if (rsDip.next()) {
                    dipID = rsDip.getLong(1);
                    remark = rsDip.getString(2);
                    // The delivery point of that distribution point is used for the note and for
                    // the route lookup.
                    delPointID = rsDip.getInt(3);
                    plantDeptID = rsDip.getLong(4);
                    // From here on, plantDeptID and transpArticleID hold the standard delivery's
                    // values, or -999 when the point has none.
                    if (rsDip.wasNull()) plantDeptID = -999;
                    transpArticleID = rsDip.getLong(5);
                    if (rsDip.wasNull()) transpArticleID = -999;


                    count++;
                }
                if (count == 0) {
                    // Department's distribution point not available
                    pn.setNoOfLockers(7);
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                    continue;
                }

                pn.getDistributionPoint().setID(dipID);
                // The production date becomes today, replacing the delivery date set when the note
                // was read.
                pn.setProductionDate(Date.valueOf(LocalDate.now()));
                pn.setRemark(remark);
                pn.setDeliveryPoint(new DeliveryPoint(delPointID));
                // The plant department comes from the first level that has one: standard delivery,
                // department, customer, then the plant's default. Example: no standard-delivery
                // value but a department value gives the department's.
                if (plantDeptID != -999)
                    pn.setPlantDepartment(new PlantDepartment(plantDeptID));
                else if (pn.getDistributionPoint().getDepartment().getPlantDepartment() != null)
                    pn.setPlantDepartment(pn.getDistributionPoint().getDepartment().getPlantDepartment());
                else if (pn.getDistributionPoint().getDepartment().getCustomer().getPlantDepartment() != null)
                    pn.setPlantDepartment(pn.getDistributionPoint().getDepartment().getCustomer().getPlantDepartment());
                else
                    pn.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(plantID));


                // Without a transport article on the standard delivery, the default fetched before
                // the loop is used.
                if (transpArticleID != -999) {
                    pn.setTransportArticle(new TransportArticle(transpArticleID));
                } else {
                    pn.setTransportArticle(defTransportArticle);
                }

                pn.setProcessBU(new BusinessUnit(buID));
                pn.getProcessBU().setPlant(new Plant(plantID));
                pn.getProcessBU().setCode(buCode);

                // Fixed values for every imported note: origin 9, neither straight-even nor clean
                // return, no consignment note and corrected note number 0. The occupancy comes
                // from the department.
                pn.setOrigin(9);
                pn.setStraightEvenReturn(false);
                pn.setOccupancy(occ);
                pn.setConsignmentNoteID(-1);
                pn.setCleanReturn(false);
                pn.setCorrectedNoteNumber(0);

                //0.4 Route and drivingday
                stmtRoute.setLong(1, customerID);
                // The driving day is the note's day number. A note without a matching route stop
                // is still created, only without a route.
                stmtRoute.setLong(2, delPointID);
                stmtRoute.setInt(3, pn.getDayNumber());
                rsRoute = stmtRoute.executeQuery();
                // Only the first matching route stop is used.
                if (rsRoute.next()) {
                    pn.setRoute(new Route(rsRoute.getLong(1)));
                    pn.setStopNumber(rsRoute.getInt(2));
                }

                // The invoice unit set earlier is replaced with the customer's lowest invoice
                // unit, unless the customer has no activities.
                if (invoiceBUID != -999)
                    pn.setInvoiceBU(new BusinessUnit(invoiceBUID));


                // 0.5 PRODUCT LIST PER CUSTOMER
                plpcs = pdProductListPerCustomer.getCollection(null, customerID,
                        false, false,
                        false, false,
                        pn.getDeliveryDate());

                // Without a product list valid on the delivery date, the whole note is refused
                // with flag 10 and nothing is created.
                if (plpcs != null && !plpcs.isEmpty()) {

                    // An iterator is used so that refused lines can be removed while the other
                    // lines continue.
                    Iterator itl = pn.getAllPackingNoteLines().iterator();
                    while (itl.hasNext()) {
                        pnl = (PackingNoteLine) itl.next();

                        String productLegacyCode = pnl.getProduct().getLegacyProductCode();

                        // A product is accepted only when the legacy code matches exactly one row.
                        count = 0;
                        stmtP.setLong(1, plantID);
                        stmtP.setString(2, productLegacyCode);
                        rsP = stmtP.executeQuery();
                        while (rsP.next()) {

                            productID = rsP.getLong(1);

                            // Packing sequence and put-up type are set from each row read, so the
                            // values are kept only when the count is one.
                            pnl.setPackingSequence(rsP.getInt(2));
                            pnl.setPutUpType(rsP.getInt(3));
                            count++;
                        }
                        // A refused line is logged with flag 11 or 12 and removed. The note
                        // continues with its other lines, and its flag is reset before it is
                        // created.
                        if (count != 1) {
                            // Product not available or multiple!
                            pn.setNoOfLockers(count == 0 ? 11 : 12);
                            writeDeliveryNoteLine(logOk, pn, pnl);
                            noErr++;
                            itl.remove();
                            continue;
                        }

                        pnl.setProduct(new Product(productID));
                        pnl.getProduct().setLegacyProductCode(productLegacyCode);


                        // The size definition with code '-' and the finishing method with code
                        // 'STD' are looked up by code for every line. Each is set only when found,
                        // that is, when its ID is above zero.
                        long sizeDefinitionID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "-");
                        if(sizeDefinitionID > 0) pnl.setSizeDefinition(new SizeDefinition(sizeDefinitionID));

                        long finishingMethodID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", "STD");
                        if(finishingMethodID > 0) pnl.setFinishingMethod(new FinishingMethod(finishingMethodID));

                        // Entries are matched on product, size and finishing method. The loop does
                        // not stop at a match, so with several matches the last one's custom code,
                        // description and bundle size are kept. A non-zero specific put-up type
                        // replaces the product's.
                        Iterator itp = plpcs.iterator();
                        while (itp.hasNext()) {
                            ProductListPerCustomer plpc = (ProductListPerCustomer) itp.next();
                            if (
                                    plpc.getProduct().getID() == productID
                                            &&
                                            plpc.getSizeDefinition().getID() == sizeDefinitionID
                                            &&
                                            plpc.getFinishingMethod().getID() == finishingMethodID

                            ) {
                                pnl.setCustomCode(plpc.getCustomCode());
                                pnl.setCustomDesc(plpc.getCustomDescription());
                                pnl.setBundleQty(plpc.getCustomBundleSize());
                                if (plpc.getSpecificPutUpType() != 0)
                                    pnl.setPutUpType(plpc.getSpecificPutUpType());
                            }
                        }

                        // The amount to deliver starts equal to the delivered amount read from the
                        // transfer row.
                        pnl.setToBeDeliveredAmount(pnl.getDeliveredAmount());

                        pnl.setOrigin(9);
                        //Bundle size to packing note line
                        if (pnl.getBundleQty() == 0) {

                            // Bundle size falls back in order: product-list entry, plant product
                            // size setting, product size. Example: an entry with 0 and a plant
                            // setting of 10 give 10; with no plant setting and a product size of
                            // 12, the result is 12.
                            stmtPPSS.setLong(1, plantID);
                            stmtPPSS.setLong(2, pnl.getProduct().getID());
                            stmtPPSS.setLong(3, pnl.getSizeDefinition().getID());

                            rsPPSS = stmtPPSS.executeQuery();
                            if (rsPPSS.next()) {
                                pnl.setBundleQty(rsPPSS.getInt(1));
                            }

                        }
                        // Reached with a zero bundle size only when the plant setting was missing
                        // or zero.
                        if (pnl.getBundleQty() == 0) {


                            stmtPS.setLong(1, pnl.getProduct().getID());
                            stmtPS.setLong(2, pnl.getSizeDefinition().getID());

                            rsPS = stmtPS.executeQuery();
                            if (rsPS.next()) {

                                pnl.setBundleQty(rsPS.getInt(1));
                            }

                        }

                        // Location and packing-instruction remark come from the first standard
                        // delivery line active on the delivery date; without one they stay unset.
                        stmtSDL.setLong(1, pn.getDistributionPoint().getID());
                        stmtSDL.setLong(2, pnl.getProduct().getID());
                        stmtSDL.setLong(3, pnl.getSizeDefinition().getID());
                        stmtSDL.setLong(4, pnl.getFinishingMethod().getID());
                        stmtSDL.setDate(5, pn.getDeliveryDate());
                        rsSDL = stmtSDL.executeQuery();

                        if (rsSDL.next()) {

                            pnl.setLocation(rsSDL.getString(2));
                            pnl.setRemarkForPackingInstructions(rsSDL.getString(3));
                        }

                    }


                    // Creation, processing and commit are grouped per note, so a failure rolls
                    // back only this note and the loop continues.
                    try {
                        // Packing note line available, create records.
                        pn.setNoOfLockers(0);
                        // The flag was reset just before, so a note that lost lines is logged as
                        // new; the remaining lines are stored with it.
                        pdPackingNote.create(pn);

                        //packingnote processing
                        Main.getBean(PackingNoteProcessor.class).process(pn.getID(), new Plant(plantID), false, true);

                        // The commit follows processing, so the note and its processing are
                        // committed together.
                        Transaction.commit();
                        noUpd++;

                        // Created notes log one line per stored line, after the commit.
                        Iterator itx = pn.getAllPackingNoteLines().iterator();
                        while (itx.hasNext()) {
                            writeDeliveryNoteLine(logOk, pn, (PackingNoteLine) itx.next());
                        }

                    } catch (Exception ex) {
                        // Rolls back this note's work; its message is added to the log and the
                        // note is logged with flag 99.
                        Transaction.rollback();
                        ExceptionHandlerServer.addToLog(ex.getMessage(), true);
                        pn.setNoOfLockers(99);
                        writeDeliveryNoteLine(logOk, pn, null);
                        noErr++;
                        continue;
                    }


                } else {
                    // 0.5a no PRODUCT LIST PER CUSTOMER
                    pn.setNoOfLockers(10);
                    // The note is refused with flag 10 and counts as one error.
                    writeDeliveryNoteLine(logOk, pn, null);
                    noErr++;
                }
            }
        } catch (Exception ex) {
            // A failure outside the per-note block rolls back and stops the loop; the counts
            // gathered so far are still returned.
            Transaction.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The statements were re-executed per note or per line. JDBC closes a statement's
            // previous result set each time it runs again, so only the last result set of each is
            // left to close here.
            DbUtils.close(rsC, stmtC);
            DbUtils.close(rsDep, stmtDep);
            DbUtils.close(rsDip, stmtDip);
            DbUtils.close(rsRoute, stmtRoute);
            DbUtils.close(rsP, stmtP);
            DbUtils.close(rsPS, stmtPS);
            DbUtils.close(rsPPSS, stmtPPSS);
            DbUtils.close(rsSDL, stmtSDL);
        }

        int[] result = {noUpd, noErr};

        return result;
    }

    /**
     * Turns a noOfLockers flag into its log text. 0 gives the new-note text, 99 the
     * unexpected-exception text, and any other unknown value an empty string.
     */
    private String getErrorMessageDeliveryNote(int err) {
        switch (err) {
            case 0:
                return res.getString("msg_New");
            case 1:
                return res.getString("msg_16");
            case 2:
                return res.getString("msg_17");
            case 3:
                return res.getString("msg_18");
            case 4:
                return res.getString("msg_19");
            case 5:
                return res.getString("msg_20");
            case 6:
                return res.getString("msg_21");
            case 7:
                return res.getString("msg_22");
            case 8:
                return res.getString("msg_23");
            case 9:
                return res.getString("msg_24");
            case 10:
                return res.getString("msg_25");
            case 11:
                return res.getString("msg_26");
            case 12:
                return res.getString("msg_27");
            case 13:
                return res.getString("msg_28");
            case 14:
                return res.getString("msg_29");
            case 15:
                return res.getString("msg_30");
            case 16:
                return res.getString("msg_31");
            case 17:
                return res.getString("msg_32");
            case 18:
                return res.getString("msg_33");
            case 99:
                return res.getString("msg_UNEXPECTED_EXCEPTION");
            default:
                return "";
        }
    }

    /**
     * Same layout as the other headers, with column widths 10, 10, 10, 10, 5, 5, 5, 5, 14 and 8
     * that match writeDeliveryNoteLine.
     */
    private void writeDeliveryNoteHeader(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
            throws Exception {
        logOk.addMessageLinePlusNewLine(res.getString("msg_34"));
        logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp);
        if (skip) {
            logOk.addMessageLinePlusNewLine(res.getString("msg_5"));
            logOk.addMessageLinePlusNewLine("");
        } else {
            logOk.addMessageLinePlusNewLine("");

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_35"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_36"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_37"), 5, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_38"), 5, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_39"), 5, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_40"), 5, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_41"), 14, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        }
    }

    /**
     * Footer with the created and error counts, then two blank lines.
     */
    private void writeDeliveryNoteFooter(ScheduledProcessLogFile logOk, int noUpd, int noErr) throws Exception {
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msg_43") + " " + noUpd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr);
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine("");
    }

    /**
     * Logs one padded line for a note, plus one of its lines when pnl is given. A note refused
     * before its customer was found has no process business unit and prints 'null' in that column.
     * Any flag above zero adds the error label before the flag's text, so only flag 0 prints the
     * plain new-note text.
     */
    private void writeDeliveryNoteLine(ScheduledProcessLogFile logOk, PackingNote pn, PackingNoteLine pnl)
            throws ServerArchipelException {
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(pn.getProcessBU() == null ? "null" : pn.getProcessBU().getCode(), 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(pn.getReferenceNumber(), 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getNoteNumber()), 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber(), 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode(), 5, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getYear()), 5, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getWeek()), 5, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getDayNumber()), 5, ' ') + " "
                + (pnl != null
                ? ABSStringUtils.rightPadAndTrim(pnl.getProduct().getLegacyProductCode(), 14, ' ') + " "
                : ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")
                + (pn.getNoOfLockers() > 0
                ? res.getString("msg_Error") + ": "
                : "")
                + getErrorMessageDeliveryNote(pn.getNoOfLockers()));
    }

    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************

    /**
     * Imports Wearers.
     * A reference to wearers is the native key of <em>OUT_WEARERS</em> for a customer.
     *
     * @param logOk
     * @param latestTimestamp
     * @param skip
     * @param processLastRunDate
     * @throws ServerArchipelException
     */
    private void importWearers(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, Timestamp processLastRunDate)
            throws ServerArchipelException {
        Transaction.getConnection();
        session.getSysUserProfile().getID();

        // Counts of added, updated and refused wearers.
        int noAdd = 0;
        int noUpd = 0;
        int noErr = 0;
        ArrayList wearers = null;

        try {
            writeWearerHeader(logOk, latestTimestamp, skip);
            if (skip) {
                return;
            }

            // Builds unsaved Wearer objects from OUT_WEARERS; the result is null when no row was
            // read.
            wearers = getWearersFromOUTTable(processLastRunDate);

            // With no rows read, the footer shows three zeros.
            if (wearers == null) {
                writeWearerFooter(logOk, 0, 0, 0);
                return;
            }

            // result holds the added, updated and refused counts, in that order.
            int[] result = importWearersInfo(logOk, wearers);
            noAdd = result[0];
            noUpd = result[1];
            noErr = result[2];

            writeWearerFooter(logOk, noAdd, noUpd, noErr);
        } catch (Exception ex) {
            // An exception here ends the pass without a footer.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Turns each OUT_WEARERS row changed after the last run into a Wearer with exactly one
     * employment of sequence 1. Customer, department, function, delivery point and locker hold
     * only numbers and codes, which processWearer resolves. Returns null when no row was read, and
     * on an error the wearers read up to that point.
     */
    private ArrayList getWearersFromOUTTable(Timestamp processLastRunDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList wearers = null;

        Wearer w;
        WearerEmployment we;
        ArrayList employments;

        try {

            // The remark is cut to its first 80 characters by substr. Rows come in customer then
            // wearer order, which is also the order of processing and logging.
            String sqlStatement = "select w.customer_number, w.wearer_number, w.name, w.short_name, w.admin_number, w.sex,\n" +
                    "        substr(w.remark,1,80), w.department_number, w.user_group, w.delivery_point, w.locker, w.cupboard \n" +
                    " from out_wearers w \n" +
                    "  where w.TIMESTAMP > ? order by w.customer_number, w.wearer_number";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, processLastRunDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Created on the first row, so null means no rows.
                if (wearers == null) wearers = new ArrayList();

                w = new Wearer();
                w.setCustomer(new Customer());
                // Only the customer number is known here; processWearer finds the customer ID.
                w.getCustomer().setNumber(rs.getLong(1));


                w.setWearerNumber(rs.getLong(2));
                // The full name also serves as the emblem name, both here and in the update of an
                // existing wearer.
                w.setFullName(rs.getString(3));
                w.setEmblemName(rs.getString(3));
                w.setSearchName(rs.getString(4));

                // Without a short name, the search name is the upper-cased full name cut to 20
                // characters, when a full name is present.
                if (w.getSearchName() == null && w.getFullName() != null) {
                    String name = w.getFullName().toUpperCase();
                    // Example: a 25-character name keeps its first 20 characters, while a
                    // 12-character name stays whole.
                    w.setSearchName(name.substring(0, Math.min(name.length(), 20)));
                }

                w.setCustomerEmployeeNumber(rs.getString(5));
                // The sex is taken from the first character of the sex column. A null or empty
                // value leaves it unset.
                String sex = rs.getString(6);
                if (sex != null && !sex.isEmpty()) w.setSex(sex.charAt(0));

                // New wearers are active from today until the ABS maximum date.
                w.setDateActive(Date.valueOf(LocalDate.now()));
                w.setDateInactive(ABSDateUtils.getABSMaxDate());

                w.setRemark(rs.getString(7));

                we = new WearerEmployment();
                we.setWearer(w);

                employments = new ArrayList();
                employments.add(we);

                w.setWearerEmployments(employments);

                // Sequence 1 is the employment that processWearer looks up when the wearer already
                // exists.
                we.setSequenceNumber((short) 1);
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDepartment(new Department());
                // Department number, function code and delivery point code are resolved against
                // the customer in processWearer.
                we.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
                we.setWearerFunction(new WearerFunction());
                we.getWearerFunction().setCode(rs.getString(9));
                we.setDeliveryPoint(new DeliveryPoint());
                we.getDeliveryPoint().setCode(rs.getString(10));

                // With a locker value, the locker is that value and the bank is the cupboard
                // value, which may be null.
                if (rs.getString(11) != null) {
                    we.setLocker(new Locker());
                    we.getLocker().setLocker(rs.getString(11));
                    we.getLocker().setBank(rs.getString(12));
                }
                // With only a cupboard value, that value becomes the locker and the bank stays
                // null, since column 11 is null. Example: locker null and cupboard 12 give locker
                // 12 without a bank, so processWearer searches with the query that has no bank.
                if (we.getLocker() == null && rs.getString(12) != null) {
                    we.setLocker(new Locker());
                    we.getLocker().setLocker(rs.getString(12));
                    we.getLocker().setBank(rs.getString(11));
                }

                wearers.add(w);
            }
        } catch (Exception ex) {
            // A read error ends the loop; the wearers already read are still imported.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearers;
    }

    /**
     * Hands each wearer to processWearer through the proxy and returns the shared counts array.
     * processWearer fills it at index 0 for added, 1 for updated and 2 for refused wearers.
     */
    private int[] importWearersInfo(ScheduledProcessLogFile logOk, ArrayList wearers)
            throws ServerArchipelException {

        int[] counts = {0, 0, 0}; //noAdd, noUpd, noErr

        Iterator it = wearers.iterator();
        while (it.hasNext()) {


            Wearer w = (Wearer) it.next();
            //Avoids self invocation issue forwarding call to Spring AOP proxy (inner transaction commits before outer transaction)
            runThroughProxy(this).processWearer(counts, w, logOk);
        }


        return counts;
    }

    /**
     * Imports one wearer in a new committing transaction; public so the proxy can apply it. It
     * resolves the customer together with the delivery point and function codes, then the
     * department's first distribution point, then the locker, and inserts the wearer. A
     * unique-constraint error on insert means the wearer exists, so its wearer, employment and
     * link rows are updated instead. The outcome goes to minWearerEmploymentSeq: 0 added, 1
     * updated, 2 to 6 and 9 refusals.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processWearer(int[] counts, Wearer w, ScheduledProcessLogFile logOk) throws ServerArchipelException {

        // Indexes into the counts array shared with importWearersInfo.
        final int NRADD = 0;
        final int NRUPD = 1;
        final int NRERR = 2;

        // Stamped on every row this method updates.
        long sysUserID = session.getSysUserProfile().getID();

        Connection con = Transaction.getConnection();


        //WEARER
        PreparedStatement stmtC = null;
        PreparedStatement stmtD = null;
        PreparedStatement stmtL = null;
        PreparedStatement stmtBL = null;
        PreparedStatement stmtW = null;
        PreparedStatement stmtUpdW = null;
        PreparedStatement stmtUpdWE = null;
        PreparedStatement stmtUpdWE_Link = null;

        //WEARER
        ResultSet rsC = null;
        ResultSet rsD = null;
        ResultSet rsL = null;
        ResultSet rsW = null;

        // The customer query also resolves the delivery point and wearer function by code within
        // that customer through scalar subqueries. An unknown code therefore gives a null column
        // instead of losing the customer row.
        try {

            //WEARER
            stmtC = con.prepareStatement("select customer_id, customer.lockermanagement, defaultbusinessunit_id, businessunit.code, \n" +
                    "       1, \n" +
                    "       (select d.deliverypoint_id from deliverypoint d where d.customer_id = customer.customer_id and d.code = ?),\n" +
                    "       (select wf.wearerfunction_id from wearerfunction wf where wf.customer_id = customer.customer_id and wf.code = ?) \n" +
                    "from customer, businessunit where customer.customernumber = ? and defaultbusinessunit_id = businessunit_id");
            // The department is found by number within the customer; ordering by distribution
            // point number makes the first row the lowest-numbered point.
            stmtD = con.prepareStatement("select dep.department_id, dip.distributionpoint_id, dip.deliverypoint_id \n" +
                    "from department dep, distributionpoint dip\n" +
                    "where dep.department_id = dip.department_id and dep.customer_id = ? and dep.departmentnumber = ?\n" +
                    "order by dip.distributionpointnumber");
            // Locker lookup with a bank. The third column is -1 for status 1, the lowest wearer
            // number using the locker for status 2, and null otherwise.
            stmtBL = con.prepareStatement("select l.locker_id, l.lockerstatus, \n" +
                    "        (case when l.lockerstatus = 1 then -1\n" +
                    "              when l.lockerstatus = 2 then (select min(w.wearernumber) from wearer w, weareremployment we \n" +
                    "                                            where w.wearer_id = we.wearer_id and we.locker_id = l.locker_id)\n" +
                    "              end ) lockerW \n" +
                    "from locker l where l.customer_id = ? and l.deliverypoint_id = ? and bank = ? and locker = ?");
            // Locker lookup without a bank; nvl makes a null bank and a single-space bank both
            // match.
            stmtL = con.prepareStatement("select l.locker_id, l.lockerstatus, \n" +
                    "        (case when l.lockerstatus = 1 then -1\n" +
                    "              when l.lockerstatus = 2 then (select min(w.wearernumber) from wearer w, weareremployment we \n" +
                    "                                            where w.wearer_id = we.wearer_id and we.locker_id = l.locker_id)\n" +
                    "              end ) lockerW \n" +
                    "from locker l where l.customer_id = ? and l.deliverypoint_id = ? and nvl(bank, ' ') = ' ' and locker = ?");
            // Finds the existing wearer and its sequence-1 employment after the insert has failed
            // on the unique constraint.
            stmtW = con.prepareStatement("select w.wearer_id, we.weareremployment_id\n" +
                    "from wearer w, weareremployment we\n" +
                    "where w.wearer_id = we.wearer_id and w.customer_id = ? and w.wearernumber = ? and we.sequencenumber = 1");
            // The update writes the same wearer fields that an insert takes from the transfer row,
            // plus user and time.
            stmtUpdW = con.prepareStatement("update wearer \n" +
                    "set fullname = ?, emblemname = ?, searchname = ?, customeremployeenumber = ?, sex = ?, remark = ?\n" +
                    ", systemuser_id = ?, timestamp = ? where wearer_id = ?");
            stmtUpdWE = con.prepareStatement("update weareremployment \n" +
                    "set distributionpoint_id = ?, wearerfunction_id = ?, deliverypoint_id = ?, locker_id = ? \n" +
                    ", systemuser_id = ?, timestamp = ? where weareremployment_id = ?");
            // Keeps the employment link's distribution point and names in step with the updated
            // wearer.
            stmtUpdWE_Link = con.prepareStatement("update weareremployment_link " +
                    "   set distributionpoint_link_id = ?," +
                    "       wearername                = ?," +
                    "       wearersearchname          = ? , systemuser_id = ?, timestamp = ? " +
                    " where weareremployment_id       = ? ");
            //WEARER
            WearerEmployment we = w.getWearerEmployments().get(0);

            //WEARER
            stmtC.setString(1, we.getDeliveryPoint().getCode());
            stmtC.setString(2, we.getWearerFunction().getCode());
            stmtC.setLong(3, w.getCustomer().getNumber());
            rsC = stmtC.executeQuery();
            // Unknown customer number: flag 2, and nothing is written.
            if (!rsC.next()) {
                // Customer number does not exist
                w.setMinWearerEmploymentSeq(2);
                writeWearerLine(logOk, w);
                counts[NRERR]++;
                return;
            }

            //WEARER
            w.getCustomer().setID(rsC.getLong(1));
            // Locker management is on only for the value 'Y'. It decides later whether a missing
            // locker is refused or created.
            w.getCustomer().setLockerManagement("Y".equals(rsC.getString(2)));
            w.getCustomer().setDefaultBU(new BusinessUnit(rsC.getLong(3)));
            w.getCustomer().getDefaultBU().setCode(rsC.getString(4));

            rsC.getLong(5);
            // The delivery point ID is set only when its code was found; otherwise the
            // department's point is taken below.
            long weDelPointID = rsC.getLong(6);
            if (!rsC.wasNull()) {
                we.getDeliveryPoint().setID(weDelPointID);
            }

            //An unknown wearer function is created for the customer
            if (we.getWearerFunction().getCode() == null) {
                // A wearer without a function code gets no function, and an update writes null for
                // it.
                we.setWearerFunction(null);
            } else {
                long wfID = rsC.getLong(7);
                if (!rsC.wasNull()) {
                    we.getWearerFunction().setID(wfID);
                } else {
                    // An unknown function code is created for this customer, with the code as its
                    // description.
                    we.getWearerFunction().setCustomer(new Customer(w.getCustomer().getID()));
                    we.getWearerFunction().setDescription(we.getWearerFunction().getCode());
                    pdWearerFunction.createInfo(we.getWearerFunction());
                }
            }

            //WEARER
            stmtD.setLong(1, w.getCustomer().getID());
            stmtD.setLong(2, we.getDistributionPoint().getDepartment().getNumber());
            rsD = stmtD.executeQuery();
            // Unknown department number for the customer: flag 3.
            if (!rsD.next()) {
                // Department number does not exist for customer.
                w.setMinWearerEmploymentSeq(3);
                writeWearerLine(logOk, w);
                counts[NRERR]++;
                return;
            }
            //Do not create new department

            //WEARER
            we.getDistributionPoint().getDepartment().setID(rsD.getLong(1));
            we.getDistributionPoint().setID(rsD.getLong(2));
            //Here fetches the delivery point only if it has not been previously defined
            //If WearerEmployment has delivery point this one wins....
            if (we.getDeliveryPoint().getID() < 1) {
                we.getDeliveryPoint().setID(rsD.getLong(3));
            }

            //WEARER
            boolean lockerExists = false;
            // Only wearers with a locker value go through the locker checks.
            if (we.getLocker() != null) {
                // A bank selects the query that matches on bank; without one, the query for
                // lockers without a bank is used.
                if (we.getLocker().getBank() != null) {
                    stmtBL.setLong(1, w.getCustomer().getID());
                    stmtBL.setLong(2, we.getDeliveryPoint().getID());
                    stmtBL.setString(3, we.getLocker().getBank());
                    stmtBL.setString(4, we.getLocker().getLocker());
                    rsL = stmtBL.executeQuery();
                } else {
                    stmtL.setLong(1, w.getCustomer().getID());
                    stmtL.setLong(2, we.getDeliveryPoint().getID());
                    stmtL.setString(3, we.getLocker().getLocker());
                    rsL = stmtL.executeQuery();
                }
                // The first matching locker is used.
                lockerExists = rsL.next();
                if (!lockerExists) {
                    // Locker does not exist for customer and delivery point.
                    if (w.getCustomer().isLockerManagement()) {
                        // A customer with locker management must already have the locker: flag 4.
                        w.setMinWearerEmploymentSeq(4);
                        writeWearerLine(logOk, w);
                        counts[NRERR]++;
                        return;
                    }
                    // Create new locker for customer.
                    we.getLocker().setCustomer(new Customer(w.getCustomer().getID()));
                    // Otherwise the locker is created for the customer and the employment's
                    // delivery point, with status 2.
                    we.getLocker().setDeliveryPoint(new DeliveryPoint(we.getDeliveryPoint().getID()));
                    we.getLocker().setLockerStatus((short) 2);
                    pdLocker.createInfo(we.getLocker());
                } else {
                    // An existing locker with status 2 whose lowest wearer number differs from
                    // this wearer is refused with flag 5. Example: the locker is used by wearer
                    // 120; importing 130 is refused, while importing 120 again passes.
                    we.getLocker().setID(rsL.getLong(1));
                    // Check if different wearer with same locker.
                    if (rsL.getShort(2) == 2 &&
                            rsL.getLong(3) != w.getWearerNumber()) {
                        // Another wearer is already using this locker.
                        w.setMinWearerEmploymentSeq(5);
                        writeWearerLine(logOk, w);
                        counts[NRERR]++;
                        return;
                    }

                    // Status 3 is refused with flag 6.
                    if (rsL.getShort(2) == 3) {
                        w.setMinWearerEmploymentSeq(6);
                        writeWearerLine(logOk, w);
                        counts[NRERR]++;
                        return;
                    }
                    // Any other existing locker is set to status 2 before the wearer is linked to
                    // it.
                    pdLocker.updateColumn("LOCKER", "LOCKERSTATUS", we.getLocker().getID(), Integer.valueOf(2));
                }
            }

            // An employment with a locker stores no delivery point of its own. The work-order pass
            // falls back to the locker's delivery point when the employment has none.
            if (we.getLocker() != null && we.getDeliveryPoint() != null) {
                we.setDeliveryPoint(null);
            }

            // Insert first. A UniqueConstrainedException is taken as the sign that the wearer
            // already exists and switches to the update path.
            try {
                //WEARER
                //INSERT INTO WEARER
                pdWearer.create(w, false);

                writeWearerLine(logOk, w);
                counts[NRADD]++;

            } catch (UniqueConstrainedException uce) {

                //WEARER
                // Wearer exists, update.
                stmtW.setLong(1, w.getCustomer().getID());
                // The existing wearer is found by customer ID and wearer number.
                stmtW.setLong(2, w.getWearerNumber());
                rsW = stmtW.executeQuery();
                if (!rsW.next()) {
                    // System error - duplicate error and then no wearer found can't happen..
                    w.setMinWearerEmploymentSeq(9);
                    writeWearerLine(logOk, w);
                    counts[NRERR]++;
                    return;
                }

                // Flag 1 logs the wearer as modified.
                w.setMinWearerEmploymentSeq(1);
                //UPDATE WEARER
                int i = 1;
                // Parameters are numbered with i++, so their order must match the SET list of
                // stmtUpdW: full name twice (full and emblem name), search name, employee number,
                // sex, remark, user, time, then the wearer ID.
                stmtUpdW.setString(i++, w.getFullName());
                stmtUpdW.setString(i++, w.getFullName());
                stmtUpdW.setString(i++, w.getSearchName());
                stmtUpdW.setString(i++, w.getCustomerEmployeeNumber());
                stmtUpdW.setString(i++, String.valueOf(w.getSex()));
                stmtUpdW.setString(i++, w.getRemark());
                stmtUpdW.setLong(i++, sysUserID);
                stmtUpdW.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
                stmtUpdW.setLong(i++, rsW.getLong(1));

                stmtUpdW.executeUpdate();


                //WEARER
                //UPDATE WEARER EMPLOYMENT
                i = 1;
                // Distribution point, then function, delivery point and locker, each written as
                // null when absent. Example: a wearer given a locker gets a null delivery point
                // here.
                stmtUpdWE.setLong(i++, we.getDistributionPoint().getID());

                if (we.getWearerFunction() == null) stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
                else stmtUpdWE.setLong(i++, we.getWearerFunction().getID());

                if (we.getDeliveryPoint() == null) stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
                else stmtUpdWE.setLong(i++, we.getDeliveryPoint().getID());

                if (we.getLocker() == null) stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
                else stmtUpdWE.setLong(i++, we.getLocker().getID());

                stmtUpdWE.setLong(i++, sysUserID);
                stmtUpdWE.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));

                stmtUpdWE.setLong(i++, rsW.getLong(2));
                stmtUpdWE.executeUpdate();

                //UPDATE WEARER EMPLOYMENT LINK
                i = 1;
                // The link row is keyed by the same employment ID as the employment update.
                stmtUpdWE_Link.setLong(i++, we.getDistributionPoint().getID());
                stmtUpdWE_Link.setString(i++, w.getFullName());
                stmtUpdWE_Link.setString(i++, w.getSearchName());
                stmtUpdWE_Link.setLong(i++, sysUserID);
                stmtUpdWE_Link.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
                stmtUpdWE_Link.setLong(i++, rsW.getLong(2));
                stmtUpdWE_Link.executeUpdate();

                // Logged and counted only after all three updates ran.
                writeWearerLine(logOk, w);
                counts[NRUPD]++;

            }

        } catch (Exception ex) {
            // An exception is handled here, and the wearer is neither counted nor logged.
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rsC, stmtC);
            DbUtils.close(rsD, stmtD);
            DbUtils.close(rsL, stmtL);
            DbUtils.close(stmtBL);
            DbUtils.close(rsW, stmtW);
            DbUtils.close(stmtUpdW);
            DbUtils.close(stmtUpdWE);
            DbUtils.close(stmtUpdWE_Link);
        }
    }

    /**
     * Turns minWearerEmploymentSeq into its log text. 0 gives the new text, 1 the modified text,
     * and unknown values an empty string.
     */
    private String getErrorMessageWearer(int err) {
        switch (err) {
            case 0:
                return res.getString("msg_New");
            case 1:
                return res.getString("msg_Modified");
            case 2:
                return res.getString("msg_20");
            case 3:
                return res.getString("msg_44");
            case 4:
                return res.getString("msg_45");
            case 5:
                return res.getString("msg_46");
            case 6:
                return res.getString("msg_47");
            case 7:
                return res.getString("msg_48");
            case 8:
                return res.getString("msg_49");
            case 9:
                return res.getString("msg_50");
            default:
                return "";
        }
    }

    /**
     * Column widths 10, 10, 8, 32, 5, 8, 8 and 8 match writeWearerLine.
     */
    private void writeWearerHeader(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
            throws Exception {
        logOk.addMessageLinePlusNewLine(res.getString("msg_51"));
        logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp);
        if (skip) {
            logOk.addMessageLinePlusNewLine(res.getString("msg_5"));
            logOk.addMessageLinePlusNewLine("");
        } else {
            logOk.addMessageLinePlusNewLine("");

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_52"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_53"), 32, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_37"), 5, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_54"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_55"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        }
    }

    /**
     * Footer with the added, updated and error counts and two blank lines.
     */
    private void writeWearerFooter(ScheduledProcessLogFile logOk, int noAdd, int noUpd, int noErr)
            throws Exception {
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msg_56") + " " + noAdd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_57") + " " + noUpd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr);
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine("");
    }

    /**
     * Logs one padded line per wearer, taken from its only employment. The business-unit code is
     * shown only once the customer ID is known, so a refusal for an unknown customer shows a blank
     * there. Flags above 1 add the error label, so added and updated wearers print plain text.
     */
    private void writeWearerLine(ScheduledProcessLogFile logOk, Wearer w)
            throws ServerArchipelException {
        WearerEmployment we = w.getWearerEmployments().get(0);
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(w.getCustomer().getID() > 0 ? w.getCustomer().getDefaultBU().getCode() : "", 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(w.getCustomer().getNumber()), 10, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(w.getWearerNumber()), 8, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(w.getFullName(), 32, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 5, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(we.getLocker() != null ? we.getLocker().getBank() : "", 8, ' ') + " "
                + ABSStringUtils.rightPadAndTrim(we.getLocker() != null ? we.getLocker().getLocker() : "", 8, ' ') + " "
                + (w.getMinWearerEmploymentSeq() > 1
                ? res.getString("msg_Error") + ": "
                : "")
                + getErrorMessageWearer(w.getMinWearerEmploymentSeq()));
    }

    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************

    /**
     * Imports WorkOrders.
     * Work orders are read from <em>OUT_IOHEAD</em>, <em>OUT_IOLINES</em> and <em>OUT_IOSJABL</em>.
     *
     * @param logOk
     * @param latestTimestamp
     * @param skip
     * @param plantprocess
     * @param plantProcessLastRun
     * @throws ServerArchipelException
     */
    private void importWorkOrders(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, PlantProcess plantprocess,
                                  Timestamp plantProcessLastRun)
            throws ServerArchipelException {
        Transaction.getConnection();
        session.getSysUserProfile().getID();

        // Counts of added, updated and refused work orders.
        int noAdd = 0;
        int noUpd = 0;
        int noErr = 0;
        ArrayList orders = null;
        ArrayList errors = new ArrayList();


        try {
            writeWorkOrderHeader(logOk, latestTimestamp, skip);
            if (skip) return;

            // Builds unsaved WorkOrder objects with lines from the joined OUT_IOHEAD, OUT_IOLINES
            // and OUT_IOSJABL rows.
            orders = getWorkOrdersFromOUTTable(plantProcessLastRun);

            // With no rows read, the footer shows zero counts.
            if (orders == null) {
                writeWorkOrderFooter(logOk, noAdd, noUpd, errors.size());
                return;
            }

            //Complete the import
            int[] result = importWorkOrdersInfo(logOk, orders, plantprocess);
            noAdd = result[0];
            noUpd = result[1];
            noErr = result[2];

            if (errors != null && !errors.isEmpty()) {

                noErr += errors.size();

                Iterator it = errors.iterator();
                while (it.hasNext()) {
                    writeWorkOrderLine(logOk, (WorkOrder) it.next(), null);
                }
            }

            writeWorkOrderFooter(logOk, noAdd, noUpd, noErr);
        } catch (Exception ex) {
            // An exception here ends the pass without a footer.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Turns the joined transfer rows into work orders. Rows arrive ordered by order number,
     * garment and size, so a change of order number starts a new order and a change of order,
     * garment or size starts a new line. Rows that repeat a line can only add that line's first
     * emblem template. Dates are parsed from DDMMYYYY text with fallbacks. Returns null when no
     * row was read.
     */
    private ArrayList getWorkOrdersFromOUTTable(Timestamp processLastRunDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList orders = null;
        WorkOrder wo;
        WorkOrderLine wol;
        ArrayList allLines;

        //Previous WorkOrder Number
        String prevNumber;
        String prevProduct;
        String prevSize;
        long customerNumber;
        long wearerNumber;
        String productCode;
        String sizeCode;

        // Left joins keep a head without lines and a line without a template. A head without lines
        // gives one row with null garment and size; that row becomes a line with empty codes,
        // which is later refused for its unknown product. Column 15 adds inset_new and inset_used;
        // a null in either makes the sum null, which getInt reads as 0.
        String sqlStatement = "select wo.order_number, wo.inset_order_number, wo.customer_number, wo.wearer_number,\n" +
                "        wo.status, wo.order_date, wo.requested_delivery_date, wo.delivery_date,\n" +
                "        wol.garment_code, wol.size_code, wol.adaption_code, wol.modification, wol.quantity,\n" +
                "        wol.new_requested, wol.inset_new + wol.inset_used, wole.sjabloon\n" +
                "from out_iohead wo left outer join \n" +
                "        (out_iolines wol left outer join out_iosjabl wole on\n" +
                "                    wol.order_number = wole.order_number and \n" +
                "                    wol.garment_code = wole.garment_code and \n" +
                "                    wol.size_code = wole.size_code) on\n" +
                "        wo.order_number = wol.order_number\n" +
                "  where wo.TIMESTAMP > ?  order by wo.order_number, wol.garment_code, wol.size_code";


        try {

            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, processLastRunDate);

            rs = stmt.executeQuery();
            // -1 differs from any real key, so the first row always starts an order and a line.
            prevNumber = "-1";
            prevProduct = "-1";
            prevSize = "-1";

            wo = null;
            wol = null;
            allLines = null;
            customerNumber = -1;
            wearerNumber = -1;


            boolean addLine;

            while (rs.next()) {
                // Created on the first row, so null means no rows.
                if (orders == null) orders = new ArrayList();
                String referenceNumber = rs.getString(1);


                // A null garment or size becomes an empty string so that the equals comparisons
                // with the previous row work.
                String productCode1 = rs.getString(9);
                if (rs.wasNull()) productCode = "";
                else productCode = productCode1;

                String sizeCode1 = rs.getString(10);
                if (rs.wasNull()) sizeCode = "";
                else sizeCode = sizeCode1;

                // workorder may consist of different order lines with different products and sizes
                if (!referenceNumber.equals(prevNumber)) {

                    // A change of order number starts a new order; this relies on the query's
                    // ORDER BY.
                    wo = new WorkOrder();

                    // Every imported order gets deliverFrom 2 and, further down, origin 5.
                    wo.setDeliverFrom(2L);
                    wo.setReferenceNumber(rs.getString(1));

                    wo.setWearerEmployment(new WearerEmployment());
                    wo.getWearerEmployment().setWearer(new Wearer());
                    wo.getWearerEmployment().getWearer().setCustomer(new Customer());
                    wo.setStatus(new Status());

                    // No workorder number means a new workorder
                    wo.setWorkOrderNumber(rs.getLong(2));
                    // -999 marks an order without a number, which importWorkOrdersInfo creates
                    // rather than updates.
                    if (rs.wasNull()) {
                        wo.setWorkOrderNumber(-999);
                    }

                    // A missing customer number is stored as -999 and later refused with flag 2; a
                    // missing wearer number below is stored the same way and gives flag 3.
                    customerNumber = rs.getLong(3);
                    if (rs.wasNull()) {
                        // No customer number.
                        customerNumber = -999;
                    }
                    wo.getWearerEmployment().getWearer().getCustomer().setNumber(customerNumber);

                    wearerNumber = rs.getLong(4);
                    if (rs.wasNull()) {
                        // No wearer number, dummy number
                        wearerNumber = -999;
                    }
                    wo.getWearerEmployment().getWearer().setWearerNumber(wearerNumber);

                    // Status code padded to two digits
                    wo.setStatus(new Status());
                    // Example: status 5 becomes code 05, status 15 stays 15, and a null status
                    // reads as 0 and becomes 00.
                    String status = String.valueOf(rs.getInt(5));
                    if (status != null && status.length() < 2) status = "0" + status;
                    wo.getStatus().setCode(status);

                    // order_date fills both the request and entry dates; the request date falls
                    // back to today when the text does not parse.
                    wo.setRequestDate(getDateFromStringDDMMYYYY(rs.getString(6)));
                    if (wo.getRequestDate() == null) {
                        wo.setRequestDate(Date.valueOf(LocalDate.now()));
                    }

                    // The entry date has no fallback. An unparsable order_date therefore leaves it
                    // null, and importWorkOrdersInfo refuses the order with flag 5.
                    wo.setEntryDate(getDateFromStringDDMMYYYY(rs.getString(6)));


                    if (wo.getRequestDate() == null) {
                        wo.setRequestDate(Date.valueOf(LocalDate.now()));
                    }

                    // The needed date falls back to today, and the expected completion date below
                    // falls back to the ABS maximum date.
                    wo.setNeededDate(getDateFromStringDDMMYYYY(rs.getString(7)));
                    if (wo.getNeededDate() == null) {
                        wo.setNeededDate(Date.valueOf(LocalDate.now()));
                    }

                    wo.setExpectedCompleteDate(getDateFromStringDDMMYYYY(rs.getString(8)));
                    if (wo.getExpectedCompleteDate() == null)
                        wo.setExpectedCompleteDate(ABSDateUtils.getABSMaxDate());

                    // Pick and completion dates are left open at the ABS maximum date.
                    wo.setPickDate(ABSDateUtils.getABSMaxDate());
                    wo.setCompletionDate(ABSDateUtils.getABSMaxDate());

                    wo.setOrigin(5);

                    // Each new order gets its own line list and joins the result before its lines
                    // are added.
                    allLines = new ArrayList();
                    orders.add(wo);
                }
                // a new line for each new order, product or size
                addLine = !referenceNumber.equals(prevNumber)
                        || !productCode.equals(prevProduct)
                        || !sizeCode.equals(prevSize);

                // Example: rows (A, P1, M), (A, P1, M), (A, P1, L) give order A two lines, P1/M
                // and P1/L. The second row only adds a template if the first line had none.
                if (addLine) {

                    wol = new WorkOrderLine();

                    wol.setProduct(new Product());
                    wol.getProduct().setCode(productCode);
                    wol.setSizeDefinition(new SizeDefinition());
                    wol.getSizeDefinition().setCode(sizeCode);

                    // Column 11 becomes the line's single modification, with sequence 1 and
                    // flagged for insert.
                    String modification = rs.getString(11);
                    if (!rs.wasNull()) {
                        WorkOrderLineModification wolm = new WorkOrderLineModification();
                        wolm.setCode(modification);
                        wolm.setSequenceNumber((short) (1));
                        ArrayList alm = new ArrayList(1);
                        wolm.setDbFlag('I');
                        alm.add(wolm);
                        wol.setAllWorkOrderLineModification(alm);
                    }

                    // Column 12 is kept as the reason code code and matched to an ID later.
                    String reasonCode = rs.getString(12);
                    if (!rs.wasNull()) {
                        wol.setReasonCode(new ReasonCode());
                        wol.getReasonCode().setCode(reasonCode);
                    }

                    wol.setQuantityOrdered(rs.getInt(13));

                    // Only the value N marks a new garment; a null or any other value leaves it
                    // false.
                    String newGarment = rs.getString(14);
                    wol.setRequestedGrade(new QualityGrade());
                    wol.getRequestedGrade().setNewGarment(false);
                    if (!rs.wasNull()) {

                        wol.getRequestedGrade().setNewGarment("N".equals(newGarment));

                    }

                    // The filled quantity is taken only for orders that already have a number.
                    if (wo.getWorkOrderNumber() != -999)
                        wol.setQuantityFilled(rs.getInt(15));

                    wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
                    wol.setDbFlag('I');

                    // The same list is set on the order after each added line.
                    allLines.add(wol);
                    wo.setAllWorkOrderLines(allLines);
                }

                // only the first emblem template of a line is used
                String emblemTemplateLine = rs.getString(16);
                // A template is kept only when the line has none yet, so the first one read wins.
                if (!rs.wasNull()) {
                    if (wol.getEmblemTemplate() == null) {
                        wol.setEmblemTemplate(new EmblemTemplate());
                        wol.getEmblemTemplate().setCode(emblemTemplateLine);
                    }
                }

                // Remembering this row's keys lets the next row tell whether it continues the same
                // order and line.
                prevNumber = referenceNumber;
                prevProduct = productCode;
                prevSize = sizeCode;
            }
        } catch (Exception ex) {
            // A read error ends the loop; the orders built so far are still returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return orders;
    }

    /**
     * Checks and stores each work order. A whole order is refused for a missing customer, wearer
     * or status, an unknown wearer, a missing date, an unknown order number or no product list. A
     * single line is removed for an unknown product or size, a size off the product list or an
     * unknown reason code. New orders are created with stock reservations and wearer inventories;
     * existing ones are updated by their current and imported status. Each order commits or rolls
     * back alone. Returns {added, updated, errors}.
     */
    @SuppressWarnings({"unused", "null"})
    private int[] importWorkOrdersInfo(ScheduledProcessLogFile logOk, ArrayList orders, PlantProcess plantprocess)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        Statement stmtQ = null;

        PreparedStatement stmtC = null;
        PreparedStatement stmtWO = null;
        PreparedStatement stmtWOL = null;
        PreparedStatement stmtP = null;
        PreparedStatement stmtS = null;
        PreparedStatement stmtE = null;
        PreparedStatement stmtM = null;

        PreparedStatement stmtUpdWI = null;
        PreparedStatement stmtUpdWO = null;
        PreparedStatement stmtUpdWOL = null;
        PreparedStatement stmtUpdWOLCancelOutstanding = null;

        PreparedStatement stmtQualityGrade = null;

        ResultSet rsC = null;
        ResultSet rsWO = null;
        ResultSet rsWOL = null;
        ResultSet rsQ = null;
        ResultSet rsP = null;
        ResultSet rsS = null;
        ResultSet rsE = null;
        ResultSet rsM = null;
        ResultSet rsQg = null;

        WorkOrder wo;
        WorkOrderLine wol;
        WearerInventory wi;
        ArrayList plpcs;
        ArrayList allReasonCodes = null;
        ArrayList allWearerInventories = new ArrayList();

        int noAdd = 0;
        int noUpd = 0;
        int noErr = 0;
        // Log flags (stored in availability).
        // -2 cancelled in progress workorder, -1 cancelled new workorder
        // 0 new, 1 modified
        // 2 customer number not available
        // 3 wearer number not available
        // 4 wearer not available for customer
        // 5 dates not available
        // 6 workorder not found
        // 7 no workorder lines left
        // 8 product not available
        // 9 size not available
        // 10 size not available for product
        // 11 no product list for customer
        // 12 product and size not on product list
        // 13 reason code not available
        // 14 no workorder status
        // 15 invalid status
        // 16 to 20 status change not allowed
        // 51 ordered quantity lower than quantity already filled
        // 99 unexpected exception
        long customerID = -1;
        // Current status of an existing order, -1 for a new one; reset for each order.
        long prevWOStatusID = -1;
        QualityGrade qualityGradeNew = null;

        // Stamped on each direct update.
        long sysUserID = session.getSysUserProfile().getID();
        long specialGrade = -1;

        try {
            //Stock reservation
            ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
            reserve.initialize(plantprocess.getPlant());

            // Reason codes are loaded once and matched by code for each line.
            allReasonCodes = pdReasonCode.getCollection(null);
            stmtQ = con.createStatement();


            // quality grade for new garments with the highest priority
            rsQ = stmtQ.executeQuery("select q.qualitygrade_id from qualitygrade q where q.newgarment = 'Y' order by q.priority");

            // The first new-garment grade by priority becomes the requested grade of lines marked
            // as new garments; it stays null when no grade is marked new.
            if (rsQ.next()) qualityGradeNew = new QualityGrade(rsQ.getLong(1));
            // Closing the statement also closes its result set, as JDBC does.
            stmtQ.close();

            stmtQ = con.createStatement();
            rsQ = stmtQ.executeQuery("select q.qualitygrade_id from qualitygrade q where q.newgarment != 'Y' order by q.priority");

            if (rsQ.next()) new QualityGrade(rsQ.getLong(1));
            stmtQ.close();

            //Extract wearer information
            stmtC = con.prepareStatement("select we.weareremployment_id, c.defaultbusinessunit_id, b.code, w.wearer_id, c.customer_id, p.plant_id, p.code\n" +
                    "    ,c.firstissuegrade_id,c.qualitygrade_id, c.orderingstockroom_id \n" +
                    "    from customer c, businessunit b, wearer w, weareremployment we,\n" +
                    "         plant p \n" +
                    "    where c.defaultbusinessunit_id = b.businessunit_id and\n" +
                    "          c.customer_id = w.customer_id and\n" +
                    "          w.wearer_id = we.wearer_id and\n" +
                    "          we.sequencenumber = 1 and\n" +
                    "          c.customernumber = ? and w.wearernumber = ? and\n" +
                    "          b.plant_id = p.plant_id");

            // Existing orders are found by number, together with their current status.
            stmtWO = con.prepareStatement("select wo.workorder_id, status_id from workorder wo where wo.workordernumber = ?");
            // Finds an existing line of the order with the same product, size, requested grade and
            // reason code.
            stmtWOL = con.prepareStatement("select wol.workorderline_id from workorderline wol \n" +
                    "where wol.workorder_id = ? and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and \n" +
                    "      wol.requestedgrade_id = ? and wol.reasoncode_id = ?");

            // Product by code, with its passive-stock flag.
            stmtP = con.prepareStatement("select product_id, recordpassivestock from product where code = ?");
            // The outer join to the product's sizes returns the size even when the product lacks
            // it; a null sequence number then shows the size is not defined for that product.
            stmtS = con.prepareStatement("select s.sizedefinition_id, ps.sequencenumber \n" +
                    "from sizedefinition s left outer join productsize ps on s.sizedefinition_id = ps.sizedefinition_id and ps.product_id = ? \n" +
                    "where s.code = ?");
            // Lines of the customer's emblem template with this code.
            stmtE = con.prepareStatement("select e.emblemtemplate_id, el.emblemtemplateline_id, el.product_id, el.sizedefinition_id, el.qtypergarment, el.placement_id \n" +
                    "from emblemtemplate e, emblemtemplateline el\n" +
                    "where e.emblemtemplate_id = el.emblemtemplate_id and\n" +
                    "      e.customer_id = ? and e.code = ?\n" +
                    " order by el.product_id, el.sizedefinition_id");
            // The modification with this code that is allowed for the product through one of its
            // modification groups, with the group's sequence number.
            stmtM = con.prepareStatement("select m.modification_id, p.sequencenumber\n" +
                    "from modification m, modificationspergroup mg, productmodificationgroup p\n" +
                    "where m.modification_id = mg.modification_id and\n" +
                    "      mg.modificationgroup_id = p.modificationgroup_id and\n" +
                    "      p.product_id = ? and m.code = ?");

            // Adds the ordered quantity to an existing inventory. SQL evaluates the right-hand
            // sides with the old values, so maxinventory 4 plus quantity 3 gives 7, and
            // changesperweek becomes trunc((4+3)/2) = 3.
            stmtUpdWI = con.prepareStatement("update wearerinventory \n" +
                    "set maxinventory = maxinventory + ?, changesperweek = trunc((maxinventory+?)/2)\n" +
                    ", systemuser_id = ?, timestamp = ? where weareremployment_id = ? and product_id = ? and sizedefinition_id = ?");

            // Header update: needed date, reason code and status.
            stmtUpdWO = con.prepareStatement("update workorder set neededdate = ?, reasoncode_id = ?, status_id = ?, systemuser_id = ?, timestamp = ? where workorder_id = ?");

            stmtUpdWOL = con.prepareStatement("update workorderline set quantityordered = ?, systemuser_id = ?, timestamp = ? where workorderline_id = ?");

            // Adds to the cancelled quantity rather than replacing it.
            stmtUpdWOLCancelOutstanding = con.prepareStatement("update workorderline set quantitycancelled = quantitycancelled + ?, systemuser_id = ?, timestamp = ? where workorderline_id = ?");


            // Special grade of the wearer's existing inventory for the same product, size and
            // finishing method.
            stmtQualityGrade = con.prepareStatement("select wi.specialgrade_id from wearerinventory wi \n" +
                    "                                              where wi.weareremployment_id = ? \n" +
                    "                                              and wi.product_id = ? \n" +
                    "                                              and wi.sizedefinition_id = ? \n" +
                    "                                              and wi.finishingmethod_id = ? ");


            Iterator it = orders.iterator();
            outer:
            while (it.hasNext()) {
                prevWOStatusID = -1;

                // Order-level checks run in this order: customer number (2), wearer number (3),
                // status code (14), status ID (15), wearer for customer (4), dates (5), existing
                // order (6), product list (11). The first failure logs the order and moves on.
                wo = (WorkOrder) it.next();

                //2
                if (wo.getWearerEmployment().getWearer().getCustomer().getNumber() == -999) {
                    // No customer number.
                    wo.setAvailability(2);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue;
                }

                //3
                if (wo.getWearerEmployment().getWearer().getWearerNumber() == -999) {
                    wo.setAvailability(3);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue;
                }

                //14
                if (wo.getStatus().getCode() == null) {
                    wo.setAvailability(14);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue;
                }

                // The padded status code is turned into an ID of status group WO; an unknown code
                // gives an ID below 1 and flag 15.
                wo.getStatus().setID(appServerCache.getStatusID("WO", wo.getStatus().getCode(), session.getLocale()));
                if (wo.getStatus().getID() < 1) {
                    //15
                    wo.setAvailability(15);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue;
                }

                // Finds the wearer's sequence-1 employment for this customer number and wearer
                // number. It also returns the customer's default business unit, its plant, the
                // first-issue and standard grades, and the ordering stockroom.
                stmtC.setLong(1, wo.getWearerEmployment().getWearer().getCustomer().getNumber());
                stmtC.setLong(2, wo.getWearerEmployment().getWearer().getWearerNumber());

                rsC = stmtC.executeQuery();
                // No such wearer under that customer: flag 4.
                if (!rsC.next()) {
                    // Wearer number not available for customer.
                    wo.setAvailability(4);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue;
                }

                wo.getWearerEmployment().setID(rsC.getLong(1));
                wo.setBusinessUnit(new BusinessUnit(rsC.getLong(2)));
                wo.getBusinessUnit().setCode(rsC.getString(3));

                // customerID is kept for the product list, emblem and route lookups of this order.
                customerID = rsC.getLong(5);
                if (!rsC.wasNull()) {
                    if (wo.getCustomer() != null)
                        wo.getCustomer().setID(customerID);
                    else
                        wo.setCustomer(new Customer(customerID));
                }

                wo.getBusinessUnit().setPlant(new Plant(rsC.getLong(6)));
                wo.getBusinessUnit().getPlant().setCode(rsC.getString(7));


                // First-issue and standard grades are the fallbacks for a line's requested grade.
                wo.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(rsC.getLong(8)));
                wo.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(rsC.getLong(9)));

                // Without an ordering stockroom on the customer, the business unit's
                // highest-priority stockroom is used. When there is none at all, the order gets no
                // stockroom.
                long processingStockroomID = rsC.getLong(10);
                if (rsC.wasNull()){
                    StockRoom stk = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID());
                    processingStockroomID = stk != null ? stk.getID() : -1;
                }

                if (processingStockroomID > 0) wo.setProcessingStockRoom(new StockRoom(processingStockroomID));

                //5
                if (wo.getPickDate() == null
                        || wo.getRequestDate() == null
                        || wo.getEntryDate() == null
                        || wo.getNeededDate() == null
                        || wo.getExpectedCompleteDate() == null
                ) {

                    // The reading step gives every checked date a fallback except the entry date,
                    // so this flag appears when order_date did not parse.
                    wo.setAvailability(5);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue outer;
                }

                // Existing workorder: check that it exists
                if (wo.getWorkOrderNumber() != -999) {
                    // Orders with a number must already exist; their ID and current status are
                    // kept.
                    stmtWO.setLong(1, wo.getWorkOrderNumber());
                    rsWO = stmtWO.executeQuery();
                    if (!rsWO.next()) {
                        // Workorder does not exist.
                        wo.setAvailability(6);
                        writeWorkOrderLine(logOk, wo, null);
                        noErr++;
                        continue outer;
                    }
                    wo.setID(rsWO.getLong(1));
                    prevWOStatusID = rsWO.getLong(2);
                }


                // Product list of the customer valid on the request date; without one, the order
                // is refused with flag 11.
                plpcs = pdProductListPerCustomer.getCollection(null,
                        customerID,
                        true,
                        false,
                        false,
                        false,
                        wo.getRequestDate());

                if (plpcs == null || plpcs.isEmpty()) {
                    // no product list for customer
                    wo.setAvailability(11);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue outer;
                }

                // The list is reused for each order and is cleared here.
                allWearerInventories.clear();

                Iterator itp;
                Iterator itl;
                Iterator itr;
                ReasonCode rc;
                ArrayList al;

                // First check WORKORDERLINE data.
                itl = wo.getAllWorkOrderLines().iterator();


                // A refused line is logged, counted as one error and removed, and the order
                // continues with its other lines. Example: three lines with one unknown product
                // add one error, and the order is still created with two lines.
                lineLoop:
                while (itl.hasNext()) {
                    wol = (WorkOrderLine) itl.next();
                    stmtP.setString(1, wol.getProduct().getCode());
                    rsP = stmtP.executeQuery();
                    // Unknown product: flag 8, logged without the line.
                    if (!rsP.next()) {
                        // Error, product not available.
                        wo.setAvailability(8);
                        writeWorkOrderLine(logOk, wo, null);
                        noErr++;
                        itl.remove();
                        continue lineLoop;
                    }
                    wol.getProduct().setID(rsP.getLong(1));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rsP.getString(2)));
                    stmtS.setLong(1, wol.getProduct().getID());
                    stmtS.setString(2, wol.getSizeDefinition().getCode());
                    rsS = stmtS.executeQuery();
                    if (!rsS.next()) {
                        // Error, Size not available.
                        wo.setAvailability(9);
                        writeWorkOrderLine(logOk, wo, wol);
                        noErr++;
                        itl.remove();
                        continue lineLoop;
                    }

                    // Size not defined for this product
                    rsS.getInt(2);
                    // The sequence number is read only so that wasNull can show the size is not
                    // defined for this product.
                    if (rsS.wasNull()) {
                        wo.setAvailability(10);
                        writeWorkOrderLine(logOk, wo, wol);
                        noErr++;
                        itl.remove();
                        continue lineLoop;
                    }
                    wol.getSizeDefinition().setID(rsS.getLong(1));

                    //Now check if combination of product and size exist on the list.
                    itp = plpcs.iterator();

                    ProductListPerCustomer plc = null;
                    ProductListPerCustomer plcSizeStar = null;


                    while (itp.hasNext()) {
                        ProductListPerCustomer plpc = (ProductListPerCustomer) itp.next();

                        // An entry for the exact size wins over one for the size-star definition
                        // (sizeStarID), which stands for any size of the product. The loop stops
                        // at the first exact-size entry and otherwise keeps the first size-star
                        // entry.
                        if (
                                plpc.getProduct().getID() == wol.getProduct().getID()
                                        &&
                                        plpc.getSizeDefinition().getID() == wol.getSizeDefinition().getID()

                        ) {
                            plc = plpc;
                            break;
                        } else if (
                                plpc.getProduct().getID() == wol.getProduct().getID()
                                        &&
                                        plpc.getSizeDefinition().getID() == sizeStarID
                        ) {
                            if (plcSizeStar == null) plcSizeStar = plpc;
                        }
                    }
                    if (plc == null && plcSizeStar == null) {
                        // Must be on product list.
                        wo.setAvailability(12);
                        writeWorkOrderLine(logOk, wo, wol);
                        noErr++;
                        itl.remove();
                        continue lineLoop;
                    }

                    // Example: entries (P, size star) and (P, M) give a P/M line the exact entry
                    // and a P/L line the size-star entry.
                    if (plc == null) plc = plcSizeStar;
                    // The line takes its finishing method and unique-coding flag from the chosen
                    // entry.
                    wol.setFinishingMethod(new FinishingMethod(plc.getFinishingMethod().getID()));

                    wol.setCodeUniquely(plc.isCodeUniquely());


                    //prefetched reason codes
                    itr = allReasonCodes.iterator();
                    while (wol.getReasonCode() != null && itr.hasNext()) {
                        rc = (ReasonCode) itr.next();
                        // Reason codes are matched by code against the list loaded once before the
                        // loop. A line without a reason code, or without a match, is refused with
                        // flag 13.
                        if (rc.getCode().equals(wol.getReasonCode().getCode())) {
                            wol.getReasonCode().setID(rc.getID());
                            wol.getReasonCode().setFirstIssue(rc.isFirstIssue());
                            break;
                        }
                    }
                    //check if reason code exists


                    if (wol.getReasonCode() == null || wol.getReasonCode().getID() < 1) {
                        wo.setAvailability(13);
                        writeWorkOrderLine(logOk, wo, wol);
                        noErr++;
                        itl.remove();
                        continue lineLoop;
                    }

                    // The order's reason code is that of the first accepted line.
                    if (wo.getReasonCode() == null)
                        wo.setReasonCode(new ReasonCode(wol.getReasonCode().getID()));


                    // -1 means the wearer has no inventory with a special grade for this product,
                    // size and finishing method.
                    specialGrade = -1;
                    stmtQualityGrade.setLong(1, wo.getWearerEmployment().getID());
                    stmtQualityGrade.setLong(2, wol.getProduct().getID());
                    stmtQualityGrade.setLong(3, wol.getSizeDefinition().getID());
                    stmtQualityGrade.setLong(4, wol.getFinishingMethod().getID());

                    rsQg = stmtQualityGrade.executeQuery();

                    if (rsQg.next()) {
                        specialGrade = rsQg.getLong(1);
                        if (rsQg.wasNull())
                            specialGrade = -1;
                    }


                    //requested grade
                    if (wol.getRequestedGrade().isNewGarment()) {
                        wol.setRequestedGrade(qualityGradeNew);
                    }
                    else if (specialGrade > 0)
                        wol.setRequestedGrade(new QualityGrade(specialGrade));
                    else if (wol.getReasonCode().isFirstIssue()) {
                        wol.setRequestedGrade(wo.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade());
                    } else {
                        wol.setRequestedGrade(wo.getWearerEmployment().getWearer().getCustomer().getQualityGrade());

                    }

                    // The line's one modification is resolved by code for the product. When no row
                    // sets an ID above zero, the modification is dropped.
                    if (wol.getAllWorkOrderLineModification() != null) {
                        WorkOrderLineModification wolm;
                        wolm = wol.getAllWorkOrderLineModification().get(0);
                        stmtM.setLong(1, wol.getProduct().getID());
                        stmtM.setString(2, wolm.getCode());


                        rsM = stmtM.executeQuery();

                        if (rsM.next()) {
                            wolm.setID(rsM.getLong(1));
                            wolm.setSequenceNumber((short) rsM.getInt(2));
                        }
                        if (wolm.getID() < 1) {
                            wol.setAllWorkOrderLineModification(null);
                        }
                    }
                    // Each row of the template becomes an emblem flagged for insert, with the
                    // template line and placement when present and no size. Its quantity is
                    // qtypergarment times the ordered quantity; for example, 2 per garment and 3
                    // ordered give 6.
                    if (wol.getEmblemTemplate() != null) {
                        ArrayList allEmblems = null;
                        WorkOrderLineEmblem wole;
                        stmtE.setLong(1, customerID);
                        stmtE.setString(2, wol.getEmblemTemplate().getCode());

                        rsE = stmtE.executeQuery();
                        while (rsE.next()) {
                            wol.getEmblemTemplate().setID(rsE.getLong(1));
                            if (allEmblems == null) allEmblems = new ArrayList();
                            wole = new WorkOrderLineEmblem();

                            long emblemTemplateLine_ID = rsE.getLong(2);
                            if (!rsE.wasNull())
                                wole.setEmblemTemplateLine(new EmblemTemplateLine(emblemTemplateLine_ID));
                            else
                                wole.setEmblemTemplateLine(null);
                            long product_ID = rsE.getLong(3);
                            if (wole.getEmblemTemplateLine() == null && !rsE.wasNull())
                                wole.setProduct(new Product(product_ID));
                            else
                                wole.setProduct(null);

                            rsE.getLong(4);
                            wole.setSizeDefinition(null);

                            wole.setQtyRequested(rsE.getInt(5) * wol.getQuantityOrdered());
                            long placement_ID = rsE.getLong(6);
                            if (!rsE.wasNull())
                                wole.setPlacement(new Placement(placement_ID));
                            else
                                wole.setPlacement(null);

                            wole.setDbFlag('I');
                            allEmblems.add(wole);
                        }
                        // A template code with no rows for the customer is dropped from the line.
                        if (wol.getEmblemTemplate().getID() < 1)
                            wol.setEmblemTemplate(null);

                        if (allEmblems != null) {
                            wol.setAllEmblems(allEmblems);
                        }
                    }

                    /**
                     Wearer inventory for this product.
                     If it already exists when creating, the existing line is updated.
                     */

                    wi = new WearerInventory();
                    // An inventory is built for every accepted line, but only new orders store
                    // them.
                    wi.setDbFlag('I');
                    wi.setWearerEmployment(wo.getWearerEmployment());
                    wi.setProduct(wol.getProduct());
                    wi.setSizeDefinition(wol.getSizeDefinition());
                    wi.setFinishingMethod(wol.getFinishingMethod());
                    wi.setEmblemTemplate(wol.getEmblemTemplate());

                    wi.setMaxInventory(wol.getQuantityOrdered());
                    // Integer division: a quantity of 5 gives 2 changes per week.
                    wi.setChangesPerWeek(Math.round(wol.getQuantityOrdered() / 2));
                    wi.setDateActive(new Date(ABSCalendar.getInstance().getTime().getTime()));
                    wi.setDateInActive(ABSDateUtils.getABSMaxDate());

                    // The line's modification is carried over to the inventory.
                    if (wol.getAllWorkOrderLineModification() != null) {
                        WorkOrderLineModification wolm = wol.getAllWorkOrderLineModification().get(0);
                        WearerInventoryModification wim = new WearerInventoryModification(wolm.getID());
                        wim.setSequenceNumber(wolm.getSequenceNumber());
                        wim.setDbFlag('I');
                        al = new ArrayList(1);
                        al.add(wim);
                        wi.setAllModifications(al);
                    }

                    allWearerInventories.add(wi);

                    // New orders have no stored lines to match, so the lookup is skipped.
                    if (wo.getWorkOrderNumber() == -999) {
                        continue lineLoop;
                    }

                    stmtWOL.setLong(1, wo.getID());
                    stmtWOL.setLong(2, wol.getProduct().getID());
                    stmtWOL.setLong(3, wol.getSizeDefinition().getID());
                    stmtWOL.setLong(4, wol.getRequestedGrade().getID());
                    stmtWOL.setLong(5, wol.getReasonCode().getID());


                    rsWOL = stmtWOL.executeQuery();

                    // A matched line gets its ID; only lines with an ID above zero are updated or
                    // cancelled later.
                    if (rsWOL.next()) {
                        // Workorderline exists on this workorder
                        wol.setID(rsWOL.getLong(1));
                    }
                }


                DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

                WearerEmployment we = wo.getWearerEmployment();
                // Only the employment ID is known here, so its info is loaded before its delivery
                // point, locker and garment dispenser are read.
                pdWearerEmployment.loadJustInfo(we);

                // The delivery point comes from the employment, else from its locker, else from
                // its garment dispenser. It is -1 when none exists and is then passed on as -2.
                long delPointID = -1;
                if (we.getDeliveryPoint() != null) delPointID = we.getDeliveryPoint().getID();
                else if (we.getLocker() != null) {

                    pdLocker.loadInfo(we.getLocker());
                    delPointID = we.getLocker().getDeliveryPoint().getID();
                } else if (we.getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(we.getGarmentDispenser());
                    delPointID = we.getGarmentDispenser().getDeliveryPoint().getID();
                }

                // The plant of the order's business unit wins over the process's plant.
                long plantID = plantprocess.getPlant().getID();

                if (wo.getBusinessUnit() != null)
                    if (wo.getBusinessUnit().getPlant() != null)
                        plantID = wo.getBusinessUnit().getPlant().getID();

                RouteStop customersRouteStop = deliverySchemesProcedures.getNextRouteStopForCustomer(wo.getRequestDate(),
                        customerID, -1, 2, true, delPointID == -1 ? -2 : delPointID,
                        plantID);

                // retry without delivery point
                if (customersRouteStop == null) {
                    // When a delivery point gave no route stop, the search is repeated with -2 in
                    // its place.
                    if (delPointID > -1)
                        customersRouteStop = deliverySchemesProcedures.getNextRouteStopForCustomer(wo.getRequestDate(),
                                customerID, -1, 2, true, -2,
                                plantID);
                }

                // A route is set only when a stop was found; the order is not refused without one.
                if (customersRouteStop != null) {
                    wo.setRoute(customersRouteStop.getRoute());
                }

                // Line errors may have removed every line: flag 7.
                if (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().isEmpty()) {
                    // No workorder lines left.
                    wo.setAvailability(7);
                    writeWorkOrderLine(logOk, wo, null);
                    noErr++;
                    continue outer;
                }

                // Reset to 0 after any line errors, so the order itself is logged as new or
                // updated.
                wo.setAvailability(0);

                OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);

                // New order: create it with the default priority, reserve stock for each line, log
                // each line, store the wearer inventories and commit. Any failure rolls the order
                // back and logs flag 99.
                if (wo.getWorkOrderNumber() == -999) {
                    try {
                        wo.setAvailability(0);
                        wo.setOrderPriority(new OrderPriority(orderPriority.getID()));
                        pdWorkOrder.create(wo);
                        Iterator itx = wo.getAllWorkOrderLines().iterator();


                        while (itx.hasNext()) {
                            wol = (WorkOrderLine) itx.next();
                            // Reservation follows creation, so the lines exist when they are
                            // reserved.
                            reserve.makeWorkOrderLineReservation(wol, wo);
                            writeWorkOrderLine(logOk, wo, wol);
                        }

                        if (allWearerInventories != null && !allWearerInventories.isEmpty()) {
                            Iterator itwi = allWearerInventories.iterator();
                            while (itwi.hasNext()) {
                                wi = (WearerInventory) itwi.next();
                                // A duplicate inventory is increased by the ordered quantity
                                // through stmtUpdWI; other inventory errors are handled and do not
                                // stop the order.
                                try {
                                    pdWearerInventory.create(wi, false);
                                } catch (UniqueConstrainedException uce) {
                                    stmtUpdWI.setInt(1, wi.getMaxInventory());
                                    stmtUpdWI.setInt(2, wi.getMaxInventory());
                                    stmtUpdWI.setLong(3, sysUserID);
                                    stmtUpdWI.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
                                    stmtUpdWI.setLong(5, wi.getWearerEmployment().getID());
                                    stmtUpdWI.setLong(6, wi.getProduct().getID());
                                    stmtUpdWI.setLong(7, wi.getSizeDefinition().getID());
                                    stmtUpdWI.executeUpdate();
                                } catch (Exception ex) {
                                    ExceptionHandlerServer.handle(ex, "Cannot create wearer inventory employment.product/size " +
                                            wi.getWearerEmployment().getID() + " " + wi.getProduct().getID() + " " + wi.getSizeDefinition().getID(), "", false, true);
                                }
                            }
                        }

                        // The order, its reservations and its inventories are committed together.
                        Transaction.commit();

                        noAdd++;

                    } catch (Exception ex) {
                        Transaction.rollback();
                        ExceptionHandlerServer.handle(ex, "", "", false, true);
                        wo.setAvailability(99);
                        writeWorkOrderLine(logOk, wo, null);
                        noErr++;
                        continue outer;
                    }
                } else {


                    try {

                        // Refusals for existing orders, checked in this order: imported and
                        // current both cancelled (16), current completed (17), current cancelled
                        // (18), imported in progress while current is new (19), imported completed
                        // (20). The DW checks test the imported status and the ABSSolute checks
                        // test the current one.
                        if (isDWWOCancelled(wo.getStatus().getID()) && isABSSoluteWOCancelled(prevWOStatusID)) {
                            //16
                            wo.setAvailability(16);
                            writeWorkOrderLine(logOk, wo, null);
                            noErr++;
                            continue;
                        } else if (isABSSoluteWOCompleted(prevWOStatusID)) {
                            // Workorder is already completed status.
                            //17
                            wo.setAvailability(17);
                            writeWorkOrderLine(logOk, wo, null);
                            noErr++;
                            continue;
                        } else if (isABSSoluteWOCancelled(prevWOStatusID)) {
                            // Workorder is already cancelled status.
                            //18
                            wo.setAvailability(18);
                            writeWorkOrderLine(logOk, wo, null);
                            noErr++;
                            continue;
                        } else if (isDWWOInProgress(wo.getStatus().getID()) && isABSSoluteWONew(prevWOStatusID)) {
                            // Imported workorder is in progress while the workorder is still new.
                            //19
                            wo.setAvailability(19);
                            writeWorkOrderLine(logOk, wo, null);
                            noErr++;
                            continue;
                        } else if (isDWWOCompleted(wo.getStatus().getID())) {
                            // Imported workorder is completed.
                            //20
                            wo.setAvailability(20);
                            writeWorkOrderLine(logOk, wo, null);
                            noErr++;
                            continue;
                        }

                        // The header is updated before the status branches, and the branches
                        // commit it together with their line changes.
                        stmtUpdWO.setDate(1, wo.getNeededDate());
                        stmtUpdWO.setLong(2, wo.getReasonCode().getID());
                        // Only an imported cancellation changes the stored status; otherwise the
                        // current status is kept. Example: an imported 10 on a current 15 keeps
                        // 15.
                        if (isDWWOCancelled(wo.getStatus().getID())) {
                            stmtUpdWO.setLong(3, wo.getStatus().getID());
                        } else {
                            stmtUpdWO.setLong(3, prevWOStatusID);
                        }
                        stmtUpdWO.setLong(4, sysUserID);
                        stmtUpdWO.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
                        stmtUpdWO.setLong(6, wo.getID());
                        stmtUpdWO.executeUpdate();

                        // Imported cancellation of a new order: the whole order is set to
                        // cancelled, its stock reservations per grade are updated for the
                        // cancellation, and each emblem's reservation is deleted. The changes are
                        // then committed and the order is logged with -1.
                        if (isDWWOCancelled(wo.getStatus().getID()) && isABSSoluteWONew(prevWOStatusID)) {// dwcancelled, absnew

                            // Cancel the new workorder and its reservations.
                            pdWorkOrder.updateWorkOrderStatusToCancel(wo.getID());
                            pdWorkOrder.updateStockReservationsPerGradeForCancel(wo.getID());
                            List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
                            if (emblems != null && !emblems.isEmpty()) {
                                Iterator<WorkOrderLineEmblem> ite = emblems.iterator();
                                while (ite.hasNext()) {
                                    WorkOrderLineEmblem embl = ite.next();
                                    reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
                                }
                            }

                            Transaction.commit();
                            wo.setAvailability(-1);
                            noUpd++;
                            Iterator itll = wo.getAllWorkOrderLines().iterator();
                            while (itll.hasNext()) {
                                writeWorkOrderLine(logOk, wo, (WorkOrderLine) itll.next());
                            }
                        }


                        // Imported cancellation of an in-progress order: only the outstanding
                        // quantity of matched lines is cancelled, and each changed line's
                        // reservation is updated.
                        if (isDWWOCancelled(wo.getStatus().getID()) && isABSSoluteWOInProgress(prevWOStatusID)) {
                            // Cancel the outstanding quantities of the in-progress workorder.
                            int outstandingQty;
                            WorkOrderLine prevWol;

                            wo.setAvailability(-2);
                            itl = wo.getAllWorkOrderLines().iterator();
                            while (itl.hasNext()) {
                                wol = (WorkOrderLine) itl.next();
                                if (wol.getID() > 0) {

                                    prevWol = new WorkOrderLine(wol.getID());
                                    pdWorkOrderLine.loadInfo(prevWol);
                                    // The stored line gives the outstanding quantity. Example: 10
                                    // ordered, 4 filled and 1 cancelled give 5 more cancelled; a
                                    // line with nothing outstanding is left alone.
                                    outstandingQty = prevWol.getQuantityOrdered() - prevWol.getQuantityFilled() - prevWol.getQuantityCancelled();
                                    if (outstandingQty > 0) {
                                        stmtUpdWOLCancelOutstanding.setInt(1, outstandingQty);
                                        stmtUpdWOLCancelOutstanding.setLong(2, sysUserID);
                                        stmtUpdWOLCancelOutstanding.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                                        stmtUpdWOLCancelOutstanding.setLong(4, wol.getID());
                                        stmtUpdWOLCancelOutstanding.executeUpdate();
                                        reserve.updateWorkOrderLineReservation(prevWol, wol, wo);
                                        writeWorkOrderLine(logOk, wo, wol);
                                    }
                                }
                            }
                            Transaction.commit();
                            noUpd++;
                        }
                        // Imported new on a current new order: matched lines take the imported
                        // ordered quantity, and their reservations are updated from the stored
                        // line.
                        if (isDWWONew(wo.getStatus().getID()) && isABSSoluteWONew(prevWOStatusID)) {
                            // Update the ordered quantities of the new workorder.
                            wo.setAvailability(1);
                            Iterator itll = wo.getAllWorkOrderLines().iterator();
                            WorkOrderLine prevWol;

                            while (itll.hasNext()) {
                                wol = (WorkOrderLine) itll.next();
                                if (wol.getID() > 0) {
                                    prevWol = new WorkOrderLine(wol.getID());
                                    pdWorkOrderLine.loadInfo(prevWol);


                                    stmtUpdWOL.setInt(1, wol.getQuantityOrdered());
                                    stmtUpdWOL.setLong(2, sysUserID);
                                    stmtUpdWOL.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                                    stmtUpdWOL.setLong(4, wol.getID());
                                    stmtUpdWOL.executeUpdate();
                                    reserve.updateWorkOrderLineReservation(prevWol, wol, wo);
                                    writeWorkOrderLine(logOk, wo, wol);
                                }
                            }

                            Transaction.commit();
                            noUpd++;
                        }
                        // Imported new or in progress on an in-progress order: matched lines take
                        // the imported quantity, unless the line has a filled quantity and the
                        // import asks for less than is ordered now, which logs flag 51. The flag
                        // is set to 1 at the start of each line, and a value above 1 after the
                        // loop rolls the whole order back as an error.
                        if ((isDWWONew(wo.getStatus().getID()) || isDWWOInProgress(wo.getStatus().getID()))
                                && isABSSoluteWOInProgress(prevWOStatusID)) {
                            // Update the ordered quantities of the in-progress workorder.
                            WorkOrderLine prevWol;

                            itl = wo.getAllWorkOrderLines().iterator();
                            lineLoop:
                            while (itl.hasNext()) {
                                wo.setAvailability(1);
                                wol = (WorkOrderLine) itl.next();
                                if (wol.getID() > 0) {

                                    prevWol = new WorkOrderLine(wol.getID());
                                    pdWorkOrderLine.loadInfo(prevWol);
                                    // Example: a stored 10 ordered with 2 filled and an import of
                                    // 8 give flag 51; with 0 filled, the line becomes 8.
                                    if (prevWol.getQuantityFilled() > 0 && prevWol.getQuantityOrdered() > wol.getQuantityOrdered()) {
                                        // Quantity ordered on import file is less than the quantity ordered in the database.
                                        wo.setAvailability(51);
                                        writeWorkOrderLine(logOk, wo, wol);
                                        continue lineLoop;
                                    }

                                    stmtUpdWOL.setInt(1, wol.getQuantityOrdered());
                                    stmtUpdWOL.setLong(2, sysUserID);
                                    stmtUpdWOL.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                                    stmtUpdWOL.setLong(4, wol.getID());
                                    stmtUpdWOL.executeUpdate();
                                    reserve.updateWorkOrderLineReservation(prevWol, wol, wo);
                                    writeWorkOrderLine(logOk, wo, wol);
                                }
                            }
                            if (wo.getAvailability() > 1) {
                                Transaction.rollback();
                                noErr++;
                                continue outer;
                            }
                            Transaction.commit();
                            noUpd++;
                        }

                        //No imported line matches an existing workorder line
                        boolean matchingWOLineFound = false;

                        // When no imported line matched a stored line, only the header update is
                        // committed, and the order is logged once with flag 1.
                        Iterator itlx = wo.getAllWorkOrderLines().iterator();

                        while (itlx.hasNext()) {
                            wol = (WorkOrderLine) itlx.next();
                            if (wol.getID() > 0) {
                                matchingWOLineFound = true;
                                break;
                            }
                        }
                        if (!matchingWOLineFound) {
                            Transaction.commit();
                            wo.setAvailability(1);
                            writeWorkOrderLine(logOk, wo, null);
                        }


                    } catch (Exception ex) {
                        // Any failure rolls back this order, logs flag 99 and moves on to the next
                        // order.
                        Transaction.rollback();
                        ExceptionHandlerServer.handle(ex, "", "", false, true);
                        wo.setAvailability(99);
                        writeWorkOrderLine(logOk, wo, null);
                        noErr++;
                        continue outer;
                    }
                }

            }
        } catch (Exception ex) {
            // A failure outside the per-order blocks rolls back and stops the loop; the counts so
            // far are returned.
            Transaction.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The statements were re-executed per order or per line. JDBC closes a statement's
            // previous result set on each run, so only the last ones are left to close here.
            DbUtils.close(rsC, stmtC);
            DbUtils.close(rsWO, stmtWO);
            DbUtils.close(rsWOL, stmtWOL);
            DbUtils.close(rsQ, stmtQ);
            DbUtils.close(rsP, stmtP);
            DbUtils.close(rsS, stmtS);
            DbUtils.close(rsE, stmtE);
            DbUtils.close(rsM, stmtM);
            DbUtils.close(rsQg);

            DbUtils.close(stmtUpdWI);
            DbUtils.close(stmtUpdWO);
            DbUtils.close(stmtUpdWOL);
            DbUtils.close(stmtQualityGrade);
            DbUtils.close(stmtUpdWOLCancelOutstanding);

        }

        int[] result = {noAdd, noUpd, noErr};

        return result;
    }

    /**
     * Turns availability into log text: -2 and -1 for the two cancellations, 0 for new, 1 for
     * modified, 51 for a lowered quantity, and an empty string for unknown values.
     */
    private String getErrorMessageWorkOrder(int err) {
        switch (err) {
            case -2:
                return res.getString("msg_59");
            case -1:
                return res.getString("msg_58");
            case 0:
                return res.getString("msg_New");
            case 1:
                return res.getString("msg_Modified");
            case 2:
                return res.getString("msg_16");
            case 3:
                return res.getString("msg_60");
            case 4:
                return res.getString("msg_61");
            case 5:
                return res.getString("msg_62");
            case 6:
                return res.getString("msg_63");
            case 7:
                return res.getString("msg_64");
            case 8:
                return res.getString("msg_26");
            case 9:
                return res.getString("msg_65");
            case 10:
                return res.getString("msg_66");
            case 11:
                return res.getString("msg_67");
            case 12:
                return res.getString("msg_68");
            case 13:
                return res.getString("msg_69");
            case 14:
                return res.getString("msg_70");
            case 15:
                return res.getString("msg_71");
            case 16:
                return res.getString("msg_72");
            case 17:
                return res.getString("msg_73");
            case 18:
                return res.getString("msg_74");
            case 19:
                return res.getString("msg_75");
            case 20:
                return res.getString("msg_76");
            case 51:
                return res.getString("msg_77");
            case 99:
                return res.getString("msg_UNEXPECTED_EXCEPTION");
            default:
                return "";
        }
    }

    /**
     * Column widths 10, 10, 10, 10, 8, 14, 14, 12, 12 and 8 match writeWorkOrderLine.
     */
    private void writeWorkOrderHeader(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
            throws Exception {
        logOk.addMessageLinePlusNewLine(res.getString("msg_78"));
        logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp);
        if (skip) {
            logOk.addMessageLinePlusNewLine(res.getString("msg_5"));
            logOk.addMessageLinePlusNewLine("");
        } else {
            logOk.addMessageLinePlusNewLine("");

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_79"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_80"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_52"), 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_41"), 14, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_81"), 14, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_82"), 12, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_83"), 12, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 8, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_84"), 12, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(res.getString("msg_84"), 12, ' '));
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        }
    }

    /**
     * Footer with the added, updated and error counts and two blank lines.
     */
    private void writeWorkOrderFooter(ScheduledProcessLogFile logOk, int noAdd, int noUpd, int noErr)
            throws Exception {
        logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msg_85") + " " + noAdd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_86") + " " + noUpd);
        logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr);
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine("");
    }

    /**
     * Logs one padded line for an order and, when given, one of its lines. The null checks let an
     * order be logged at any stage, for example before its business unit is known. Availability
     * above 1 adds the error label, so cancellations, new orders and modified orders print plain
     * text.
     */
    private void writeWorkOrderLine(ScheduledProcessLogFile logOk, WorkOrder wo, WorkOrderLine wol)
            throws ServerArchipelException {
        if (wo != null)
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(wo.getBusinessUnit() != null ? wo.getBusinessUnit().getCode() : "", 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(wo.getReferenceNumber(), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getWorkOrderNumber()), 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
                    && wo.getWearerEmployment().getWearer().getCustomer() != null
                    ? String.valueOf(wo.getWearerEmployment().getWearer().getCustomer().getNumber())
                    : "", 10, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
                    ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber())
                    : "", 8, ' ') + " "
                    + (wol != null && wol.getProduct() != null
                    ? ABSStringUtils.rightPadAndTrim(wol.getProduct().getCode(), 14, ' ') + " "
                    : ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")
                    + (wol != null && wol.getSizeDefinition() != null
                    ? ABSStringUtils.rightPadAndTrim(wol.getSizeDefinition().getCode(), 14, ' ') + " "
                    : ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")
                    + ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getEntryDate()), 12, ' ') + " "
                    + ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getExpectedCompleteDate()), 12, ' ') + " "
                    + (wo.getAvailability() > 1
                    ? res.getString("msg_Error") + ": "
                    : "")
                    + getErrorMessageWorkOrder(wo.getAvailability()));
    }

    /**
     * Parses an eight-character DDMMYYYY string: characters 1-2 are the day, 3-4 the month and 5-8
     * the year. Returns null for null, for any other length, and for text that Integer.valueOf
     * rejects.
     */
    private static Date getDateFromStringDDMMYYYY(String dt) {
        if (dt == null)
            return null;
        if (dt.length() != 8)
            return null;
        try {
            // Used only to reject text that is not a number; eight digits always fit in an int.
            Integer.valueOf(dt);
        } catch (Exception e) {
            return null;
        }

        int year = Integer.parseInt(dt.substring(4));
        // Subtracting one gives the zero-based month that getDateFromYearMonthDay receives, so
        // month text 01 becomes 0.
        int month = Integer.parseInt(dt.substring(2, 4)) - 1;
        int day = Integer.parseInt(dt.substring(0, 2));

        return ABSDateUtils.getDateFromYearMonthDay(year, month, day);

    }

    /**
     * True for status codes 05 and 10 of group WO. The ABSSolute checks are applied to an order's
     * stored status, and the DW checks to the imported one. Each call looks the IDs up in
     * appServerCache again.
     */
    private boolean isABSSoluteWONew(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "05", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "10", session.getLocale());
    }

    /**
     * True for codes 15, 20 and 25 of group WO, applied to the stored status.
     */
    private boolean isABSSoluteWOInProgress(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "15", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "20", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "25", session.getLocale());
    }

    /**
     * True for code 30 of group WO, applied to the stored status.
     */
    private boolean isABSSoluteWOCompleted(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "30", session.getLocale());
    }

    /**
     * True for code 40 of group WO, applied to the stored status.
     */
    private boolean isABSSoluteWOCancelled(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "40", session.getLocale());
    }

    /**
     * Same codes as isABSSoluteWONew, applied to the imported status.
     */
    private boolean isDWWONew(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "05", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "10", session.getLocale());
    }

    /**
     * Same codes as isABSSoluteWOInProgress, applied to the imported status.
     */
    private boolean isDWWOInProgress(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "15", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "20", session.getLocale()) ||
                statusID == appServerCache.getStatusID("WO", "25", session.getLocale());
    }

    /**
     * Code 30, applied to the imported status.
     */
    private boolean isDWWOCompleted(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "30", session.getLocale());
    }

    /**
     * Code 40, applied to the imported status.
     */
    private boolean isDWWOCancelled(long statusID) throws ServerArchipelException {
        return statusID == appServerCache.getStatusID("WO", "40", session.getLocale());
    }
}
