/*
 * Loads packing notes for list views. A comma-separated column specification sets show flags, the
 * flags give each needed value a 1-based result set position, and those same positions decide
 * which expressions the SELECT lists. getDetailsCollection runs these steps, builds and runs the
 * query through createAndExecuteStatement, then maps each row into a PackingNote. It also makes
 * extra per-row calls for put-up lines and containers, and converts each note to a DTO. Flags,
 * positions and the statement, result set and connection handles are all instance fields shared by
 * the methods, so the parse must come before the position setup, which must come before the SQL is
 * built.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the column layout and the JDBC handles live in fields, one instance carries the state of
 * the call it is serving, and the methods read it from there rather than from parameters.
 */
public class PackingNotePDHelper {

    /**
     * One flag per display column number. Numbers 19, 22, 30, 31, 36, 38, 41 and 44 have no flag,
     * so they cannot affect the query. The initial values matter only until
     * extractVisibilityOfColumns, which assigns every flag.
     */
    private boolean showColumn0 = false;
    private boolean showColumn1 = false;
    private boolean showColumn2 = false;
    private boolean showColumn3 = false;
    private boolean showColumn4 = false;
    private boolean showColumn5 = false;
    private boolean showColumn6 = false;
    private boolean showColumn7 = false;
    private boolean showColumn8 = false;
    private boolean showColumn9 = false;
    private boolean showColumn10 = false;
    private boolean showColumn11 = false;
    private boolean showColumn12 = false;
    private boolean showColumn13 = false;
    private boolean showColumn14 = false;
    private boolean showColumn15 = false;
    private boolean showColumn16 = false;
    private boolean showColumn17 = false;
    private boolean showColumn18 = false;
    private boolean showColumn20 = false;
    private boolean showColumn21 = false;
    private boolean showColumn23 = false;
    private boolean showColumn24 = false;
    private boolean showColumn25 = true;
    private boolean showColumn26 = false;
    private boolean showColumn27 = false;
    private boolean showColumn28 = false;
    private boolean showColumn29 = false;
    private boolean showColumn32 = false;
    private boolean showColumn33 = false;
    private boolean showColumn34 = false;
    private boolean showColumn35 = false;
    private boolean showColumn37 = false;
    private boolean showColumn39 = false;
    private boolean showColumn40 = false;
    private boolean showColumn42 = false;
    private boolean showColumn43 = false;
    private boolean showColumn45 = false;
    private boolean showColumn46 = false;
    private boolean showColumn47 = false;
    private boolean showColumn48 = false;

    /**
     * 1-based JDBC positions in the query's select list, starting at -1, which means the value is
     * not selected and its read and setter are skipped. setUpNeededColumns assigns them and
     * getNeededColumnNames emits one expression for each field that is not -1, so both must walk
     * the fields in the same order.
     */
    private int packingNoteID = -1;
    private int invoiceStatus = -1;
    private int employeeID = -1;
    private int packingNoteNumber = -1;
    private int productionDate = -1;
    private int deliveryDate = -1;
    private int packingNoteContainers = -1;
    private int remark = -1;
    private int statusID = -1;
    private int distributionPointID = -1;
    private int deliveryPointID = -1;
    private int plantDepartmentID = -1;
    private int transportArticleID = -1;
    private int processBusinessUnitID = -1;
    private int invoiceBusinessUnitID = -1;
    private int routeID = -1;
    private int cleanReturn = -1;
    private int deadline = -1;
    private int systemUserID = -1;
    private int timestamp = -1;
    private int sequenceNumber = -1;
    private int occupancy = -1;
    private int routeControlID = -1;
    private int originalDeliveryDate = -1;
    private int invoiceHeaderMaxNumber = -1;
    private int endDateForUse = -1;
    private int origin = -1;
    private int stopNumber = -1;
    private int dayNumber = -1;
    private int correctedNoteNumber = -1;
    private int creationTimestamp = -1;
    private int referenceNumber = -1;
    private int returnDateLoan = -1;
    private int straightEvenReturn = -1;
    private int distributionPointNumber = -1;
    private int departmentID = -1;
    private int departmentNumber = -1;
    private int customerID = -1;
    private int customerNumber = -1;
    private int name = -1;
    private int sCode = -1;
    private int sStatusID = -1;
    private int b1Description = -1;
    private int b2Description = -1;
    private int routeNumber = -1;
    private int fName = -1;
    private int hCode = -1;
    private int iCode = -1;
    private int jCode = -1;
    private int drivingDate = -1;
    private int numberOfInvoiceHeaderIDS = -1;
    private int consignmentNoteID = -1;
    private int consignmentNoteNumber = -1;
    private int freeOfChargeReasonID = -1;
    private int rCode = -1;
    private int weighingTicketIdentifier = -1;
    private int weighingTicketNumber = -1;
    private int weighingTicketDate = -1;
    private int b1Code = -1;
    private int totalAmount = -1;
    private int totalAmountExcludingVAT = -1;
    private int pricesCalculated = -1;
    private int cDescription = -1;
    private int showOnInvoiceAppendix = -1;
    private int deliveryRemark = -1;
    private int supressPrintDeliveryNote = -1;
    private int finishedPacking = -1;
    private int jDescription = -1;

    /**
     * Shared between the two query methods. getDetailsCollection sets con,
     * createAndExecuteStatement prepares stmt on it and sets rs, and getDetailsCollection closes
     * rs and stmt in its finally block. The connection is not closed in this class.
     */
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection con = null;

    /**
     * Fetched through Main.getBean when the instance is constructed. appServerCache supplies
     * invoice status IDs for the query, and databaseSettingsCache supplies the company short name
     * that changes column meanings in setUpNeededColumns.
     */
    private AppServerCache appServerCache = Main.getBean(AppServerCache.class);
    private DatabaseSettingsCache databaseSettingsCache = Main.getBean(DatabaseSettingsCache.class);


    /**
     * Sets each flag by a substring search in the specification with one comma appended, so the
     * last entry also ends in a comma. Example: "1,3" becomes "1,3,", so showColumn1 and
     * showColumn3 turn true, while showColumn13 stays false because "13," does not occur.
     */
    private void extractVisibilityOfColumns(final String visibleColumnsSpecification) {

        String colc = visibleColumnsSpecification + ",";

        // An empty specification becomes just "," and turns every flag on, so an empty string
        // means all columns.
        showColumn0 = ",".equals(colc) || colc.indexOf("0,") >= 0;
        showColumn1 = ",".equals(colc) || colc.indexOf("1,") >= 0;
        showColumn2 = ",".equals(colc) || colc.indexOf("2,") >= 0;
        showColumn3 = ",".equals(colc) || colc.indexOf("3,") >= 0;
        showColumn4 = ",".equals(colc) || colc.indexOf("4,") >= 0;
        showColumn5 = ",".equals(colc) || colc.indexOf("5,") >= 0;
        showColumn6 = ",".equals(colc) || colc.indexOf("6,") >= 0;
        showColumn7 = ",".equals(colc) || colc.indexOf("7,") >= 0;
        showColumn8 = ",".equals(colc) || colc.indexOf("8,") >= 0;
        showColumn9 = ",".equals(colc) || colc.indexOf("9,") >= 0;
        showColumn10 = ",".equals(colc) || colc.indexOf("10,") >= 0;
        showColumn11 = ",".equals(colc) || colc.indexOf("11,") >= 0;
        showColumn12 = ",".equals(colc) || colc.indexOf("12,") >= 0;
        showColumn13 = ",".equals(colc) || colc.indexOf("13,") >= 0;
        showColumn14 = ",".equals(colc) || colc.indexOf("14,") >= 0;
        showColumn15 = ",".equals(colc) || colc.indexOf("15,") >= 0;
        showColumn16 = ",".equals(colc) || colc.indexOf("16,") >= 0;
        showColumn17 = ",".equals(colc) || colc.indexOf("17,") >= 0;
        showColumn18 = ",".equals(colc) || colc.indexOf("18,") >= 0;
        showColumn20 = ",".equals(colc) || colc.indexOf("20,") >= 0;
        showColumn21 = ",".equals(colc) || colc.indexOf("21,") >= 0;
        showColumn23 = ",".equals(colc) || colc.indexOf("23,") >= 0;
        showColumn24 = ",".equals(colc) || colc.indexOf("24,") >= 0;
        showColumn25 = ",".equals(colc) || colc.indexOf("25,") >= 0;
        showColumn26 = ",".equals(colc) || colc.indexOf("26,") >= 0;
        showColumn27 = ",".equals(colc) || colc.indexOf("27,") >= 0;
        showColumn28 = ",".equals(colc) || colc.indexOf("28,") >= 0;
        showColumn29 = ",".equals(colc) || colc.indexOf("29,") >= 0;
        showColumn32 = ",".equals(colc) || colc.indexOf("32,") >= 0;
        showColumn33 = ",".equals(colc) || colc.indexOf("33,") >= 0;
        showColumn34 = ",".equals(colc) || colc.indexOf("34,") >= 0;
        showColumn35 = ",".equals(colc) || colc.indexOf("35,") >= 0;
        showColumn37 = ",".equals(colc) || colc.indexOf("37,") >= 0;
        showColumn39 = ",".equals(colc) || colc.indexOf("39,") >= 0;
        showColumn40 = ",".equals(colc) || colc.indexOf("40,") >= 0;
        showColumn42 = ",".equals(colc) || colc.indexOf("42,") >= 0;
        showColumn43 = ",".equals(colc) || colc.indexOf("43,") >= 0;
        showColumn45 = ",".equals(colc) || colc.indexOf("45,") >= 0;
        showColumn46 = ",".equals(colc) || colc.indexOf("46,") >= 0;
        showColumn47 = ",".equals(colc) || colc.indexOf("47,") >= 0;
        showColumn48 = ",".equals(colc) || colc.indexOf("48,") >= 0;

    }

    /**
     * Walks the flags in a fixed order and hands each needed value the next position. Some values
     * are taken for every specification: ID, invoice status, timestamp, sequence number, route
     * control ID, creation timestamp, totals, price flag, delivery remark and print suppression.
     * Others depend on flags. One flag can pull in several values that the row mapper later needs
     * together, so a child value is never positioned without its parent ID.
     */
    private void setUpNeededColumns() {

        // Case-insensitive match of the configured company short name against the BDE customer
        // code. It decides what columns 46 and 48 pull in below.
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        // With specification "1,3" the positions come out as packingNoteID 1, invoiceStatus 2,
        // packingNoteNumber 3, deliveryDate 4, timestamp 5, sequenceNumber 6, routeControlID 7,
        // creationTimestamp 8, totalAmount 9, totalAmountExcludingVAT 10, pricesCalculated 11,
        // deliveryRemark 12, supressPrintDeliveryNote 13.
        int resultSetOffsetIndex = 1;
        packingNoteID = resultSetOffsetIndex++;
        invoiceStatus = resultSetOffsetIndex++;
        if (showColumn8) employeeID = resultSetOffsetIndex++;
        if (showColumn1) packingNoteNumber = resultSetOffsetIndex++;
        if (showColumn2) productionDate = resultSetOffsetIndex++;
        if (showColumn3) deliveryDate = resultSetOffsetIndex++;
        if (showColumn10) remark = resultSetOffsetIndex++;
        // Uses the same three flags as sCode and sStatusID further down, so a Status object exists
        // whenever its code and description are mapped.
        if (showColumn0 || showColumn4 || showColumn9) statusID = resultSetOffsetIndex++;
        // Every flag that later needs the distribution point number, department or customer also
        // selects the distribution point ID, because the mapper reaches those through
        // getDistributionPoint().
        if (showColumn5 || showColumn6 || showColumn7 || showColumn43 || showColumn40)
            distributionPointID = resultSetOffsetIndex++;
        // Not a result set column. Setting it to 0 instead of taking a position only makes it
        // differ from -1, which makes the row mapper load containers for each note.
        packingNoteContainers = 0;
        if (showColumn11) deliveryPointID = resultSetOffsetIndex++;
        if (showColumn12) plantDepartmentID = resultSetOffsetIndex++;
        // Column 13 later sets the transport article code and column 45 adds its description, so
        // both need the article object created from this ID.
        if (showColumn13 || showColumn45) transportArticleID = resultSetOffsetIndex++;
        // The process business unit object is needed by column 14 for its code and by column 21
        // for its code and description.
        if (showColumn14 || showColumn21) processBusinessUnitID = resultSetOffsetIndex++;
        if (showColumn20) invoiceBusinessUnitID = resultSetOffsetIndex++;
        if (showColumn15) routeID = resultSetOffsetIndex++;
        if (showColumn16) cleanReturn = resultSetOffsetIndex++;
        if (showColumn17) deadline = resultSetOffsetIndex++;
        if (showColumn35) systemUserID = resultSetOffsetIndex++;
        timestamp = resultSetOffsetIndex++;
        sequenceNumber = resultSetOffsetIndex++;
        if (showColumn18) occupancy = resultSetOffsetIndex++;
        routeControlID = resultSetOffsetIndex++;
        if (showColumn23) originalDeliveryDate = resultSetOffsetIndex++;
        if (showColumn24) invoiceHeaderMaxNumber = resultSetOffsetIndex++;
        if (showColumn25) endDateForUse = resultSetOffsetIndex++;
        // The two origin conditions exclude each other through isBDE, so origin takes at most one
        // position. Columns 0, 4 and 26 select it for every company. Under BDE, 47 and 48 also
        // select it; otherwise 46 and 47 do.
        if ((showColumn0 || showColumn4 || showColumn26 || showColumn47 || showColumn48) && isBDE)
            origin = resultSetOffsetIndex++;
        if ((showColumn0 || showColumn4 || showColumn26 || showColumn46 || showColumn47) && !isBDE)
            origin = resultSetOffsetIndex++;
        if (showColumn27) stopNumber = resultSetOffsetIndex++;
        if (showColumn28) dayNumber = resultSetOffsetIndex++;
        if (showColumn29) correctedNoteNumber = resultSetOffsetIndex++;
        creationTimestamp = resultSetOffsetIndex++;
        if (showColumn32) referenceNumber = resultSetOffsetIndex++;
        if (showColumn33) returnDateLoan = resultSetOffsetIndex++;
        if (showColumn34) straightEvenReturn = resultSetOffsetIndex++;
        if (showColumn7) distributionPointNumber = resultSetOffsetIndex++;
        // The same flags as the distribution point minus 7, so a Department object exists whenever
        // the department number, customer fields or department description are mapped.
        if (showColumn5 || showColumn6 || showColumn43 || showColumn40) departmentID = resultSetOffsetIndex++;
        if (showColumn6) departmentNumber = resultSetOffsetIndex++;
        // Customer ID, number and name are positioned together so the mapper can create the
        // customer and then set its number and name on it.
        if (showColumn5 || showColumn43 || showColumn40) {
            customerID = resultSetOffsetIndex++;
            customerNumber = resultSetOffsetIndex++;
            name = resultSetOffsetIndex++;
        }
        // Status code and its language description come as a pair under the same flags as
        // statusID.
        if (showColumn0 || showColumn4 || showColumn9) {
            sCode = resultSetOffsetIndex++;
            sStatusID = resultSetOffsetIndex++;
        }
        if (showColumn21) b1Description = resultSetOffsetIndex++;
        if (showColumn20) b2Description = resultSetOffsetIndex++;
        if (showColumn15) routeNumber = resultSetOffsetIndex++;
        if (showColumn8) fName = resultSetOffsetIndex++;
        if (showColumn11) hCode = resultSetOffsetIndex++;
        if (showColumn12) iCode = resultSetOffsetIndex++;
        if (showColumn13) jCode = resultSetOffsetIndex++;
        if (showColumn15) drivingDate = resultSetOffsetIndex++;
        if (showColumn24) numberOfInvoiceHeaderIDS = resultSetOffsetIndex++;
        if (showColumn37) {
            consignmentNoteID = resultSetOffsetIndex++;
            consignmentNoteNumber = resultSetOffsetIndex++;
        }
        if (showColumn39) {
            freeOfChargeReasonID = resultSetOffsetIndex++;
            rCode = resultSetOffsetIndex++;
        }
        // Weighing ticket ID, number and date come as a group. They use the company-dependent
        // columns that also select origin, without 0, 4 and 26.
        if (((showColumn47 || showColumn48) && isBDE) ||
                ((showColumn46 || showColumn47) && !isBDE)) {
            weighingTicketIdentifier = resultSetOffsetIndex++;
            weighingTicketNumber = resultSetOffsetIndex++;
            weighingTicketDate = resultSetOffsetIndex++;
        }
        if (showColumn14 || showColumn21) b1Code = resultSetOffsetIndex++;

        // Taken for every specification, but they sit after the optional groups, so their
        // positions shift with the specification.
        totalAmount = resultSetOffsetIndex++;
        totalAmountExcludingVAT = resultSetOffsetIndex++;
        pricesCalculated = resultSetOffsetIndex++;

        // Reads departmentID as decided above, so this line must stay after the department block.
        // The department description is loaded whenever a department object is built.
        if (departmentID != -1) cDescription = resultSetOffsetIndex++;
        if (showColumn42) showOnInvoiceAppendix = resultSetOffsetIndex++;
        deliveryRemark = resultSetOffsetIndex++;
        supressPrintDeliveryNote = resultSetOffsetIndex++;
        // Under BDE, column 46 selects the finished-packing value; for other companies the same
        // column selects origin and the weighing ticket instead.
        if (showColumn46 && isBDE) finishedPacking = resultSetOffsetIndex++;
        if (showColumn45) jDescription = resultSetOffsetIndex++;
    }

    /**
     * Returns a list of packing note DTOs, one per matching row, in ascending packing note ID. It
     * parses the specification, lays out positions, runs the query, and maps only the positioned
     * values of each row. It also calls pdPackingNote.hasLinesWithPutup for notes with status code
     * 10 or 20, and pdPackingNoteContainer.loadAll for each note, so extra calls grow with the row
     * count.
     */
    public ArrayList getDetailsCollection(final String visibleColumnsSpecification,
                                          final SelectionCriteria sc,
                                          final boolean bulk,
                                          final Session session, final PDPackingNote pdPackingNote, PDPackingNoteContainer pdPackingNoteContainer) throws ServerArchipelException {

        // Kept in the field so createAndExecuteStatement can prepare on it. The connection comes
        // from Transaction.
        con = Transaction.getConnection();
        ArrayList al = null;
        // Order matters: the flags must be set before positions are assigned, and positions before
        // getNeededColumnNames builds the select list inside createAndExecuteStatement.
        extractVisibilityOfColumns(visibleColumnsSpecification);
        setUpNeededColumns();

        try {
            rs = createAndExecuteStatement(pdPackingNote, sc, bulk, session);

            // The fetch size only sets the initial capacity; the list still grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                PackingNote packingNote;
                // The ID and invoice status are read without a position check because
                // setUpNeededColumns always positions them.
                long id = rs.getLong(packingNoteID);
                packingNote = new PackingNote(id);

                packingNote.setInvoiceStatus(rs.getInt(invoiceStatus));

                if (employeeID != -1) {
                    long idEmployee = rs.getLong(employeeID);
                    // getLong returns 0 for SQL NULL, so wasNull is checked right after the read
                    // to tell a missing employee from ID 0. Route and route control below use the
                    // same pattern.
                    if (rs.wasNull())
                        packingNote.setEmployee(null);
                    else
                        packingNote.setEmployee(new Employee(idEmployee));
                }
                if (packingNoteNumber != -1)
                    packingNote.setNoteNumber(rs.getLong(packingNoteNumber));
                if (productionDate != -1)
                    packingNote.setProductionDate(rs.getDate(productionDate));
                if (deliveryDate != -1)
                    packingNote.setDeliveryDate(rs.getDate(deliveryDate));
                if (remark != -1)
                    packingNote.setRemark(rs.getString(remark));
                if (statusID != -1)
                    packingNote.setStatus(new Status(rs.getLong(statusID)));
                if (distributionPointID != -1)
                    packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(distributionPointID)));
                if (deliveryPointID != -1)
                    packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(deliveryPointID)));
                if (plantDepartmentID != -1)
                    packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(plantDepartmentID)));
                if (transportArticleID != -1)
                    packingNote.setTransportArticle(new TransportArticle(rs.getLong(transportArticleID)));
                if (processBusinessUnitID != -1)
                    packingNote.setProcessBU(new BusinessUnit(rs.getLong(processBusinessUnitID)));
                if (invoiceBusinessUnitID != -1)
                    packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(invoiceBusinessUnitID)));
                if (routeID != -1) {
                    long idRoute = rs.getLong(routeID);
                    if (rs.wasNull())
                        packingNote.setRoute(null);
                    else
                        packingNote.setRoute(new Route(idRoute));
                }
                // A Y/N text column: only an exact "Y" gives true, and NULL or any other text
                // gives false. The other Y checks below follow the same rule.
                if (cleanReturn != -1)
                    packingNote.setCleanReturn("Y".equals(rs.getString(cleanReturn)));
                if (deadline != -1)
                    packingNote.setDeadline(rs.getTime(deadline));
                if (systemUserID != -1)
                    packingNote.setSystemUserID(rs.getLong(systemUserID));
                if (timestamp != -1)
                    packingNote.setTimestamp(rs.getTimestamp(timestamp));
                if (sequenceNumber != -1)
                    packingNote.setSequenceNumber(rs.getByte(sequenceNumber));
                if (occupancy != -1)
                    packingNote.setOccupancy(rs.getShort(occupancy));
                if (routeControlID != -1) {
                    long idRouteControl = rs.getLong(routeControlID);
                    if (rs.wasNull())
                        packingNote.setRouteControl(null);
                    else
                        packingNote.setRouteControl(new RouteControl(idRouteControl));
                }
                if (originalDeliveryDate != -1)
                    packingNote.setOriginalDate(rs.getDate(originalDeliveryDate));
                // When both invoice-number subselects find nothing, the maximum is NULL and -999
                // is stored instead of the 0 that getLong would return.
                if (invoiceHeaderMaxNumber != -1) {
                    long no = rs.getLong(invoiceHeaderMaxNumber);
                    if (rs.wasNull())
                        packingNote.setMaxInvoiceNumber(-999L);
                    else
                        packingNote.setMaxInvoiceNumber(no);
                }
                if (endDateForUse != -1)
                    packingNote.setEndDateForUse(rs.getDate(endDateForUse));
                if (origin != -1)
                    packingNote.setOrigin(rs.getInt(origin));
                if (stopNumber != -1)
                    packingNote.setStopNumber(rs.getInt(stopNumber));
                if (dayNumber != -1)
                    packingNote.setDayNumber(rs.getInt(dayNumber));
                if (correctedNoteNumber != -1)
                    packingNote.setCorrectedNoteNumber(rs.getLong(correctedNoteNumber));
                if (creationTimestamp != -1)
                    packingNote.setCreationTimestamp(rs.getTimestamp(creationTimestamp));
                if (referenceNumber != -1)
                    packingNote.setReferenceNumber(rs.getString(referenceNumber));
                if (returnDateLoan != -1)
                    packingNote.setReturnDateLoan(rs.getDate(returnDateLoan));
                if (straightEvenReturn != -1)
                    packingNote.setStraightEvenReturn("Y".equals(rs.getString(straightEvenReturn)));
                // Column 7 also selects distributionPointID, so the distribution point was created
                // earlier in this row and getDistributionPoint() is non-null.
                if (distributionPointNumber != -1)
                    packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(distributionPointNumber));
                // Each link in these chains relies on the object set just before it in this row:
                // the department needs the distribution point, the customer needs the department,
                // and the customer number and name are positioned together with the customer ID.
                if (departmentID != -1)
                    packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(departmentID)));
                if (departmentNumber != -1)
                    packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(departmentNumber));
                if (customerID != -1)
                    packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(customerID)));
                if (customerNumber != -1)
                    packingNote.getDistributionPoint().getDepartment()
                            .getCustomer()
                            .setNumber(rs.getLong(customerNumber));
                if (name != -1) {
                    packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(name));
                }
                // Status was set from statusID under the same flags, so getStatus() is non-null.
                // The status description is stored in the session's current language.
                if (sCode != -1) {
                    packingNote.getStatus().setCode(rs.getString(sCode));
                    DescriptionObject dob = new DescriptionObject(
                            'U',
                            session.getCurrentLanguage(),
                            rs.getString(sStatusID));
                    packingNote.getStatus().addDescription(dob);
                }
                if (b1Description != -1) {
                    packingNote.getProcessBU().setDescription(rs.getString(b1Description));
                }
                if (b2Description != -1) {
                    packingNote.getInvoiceBU().setDescription(rs.getString(b2Description));
                }
                // Route, employee and route control come from nullable IDs, so their extra fields
                // are set only when the object exists for this row.
                if (routeNumber != -1 && packingNote.getRoute() != null) {
                    packingNote.getRoute().setRouteNumber(rs.getInt(routeNumber));
                }
                if (fName != -1 && packingNote.getEmployee() != null) {
                    packingNote.getEmployee().setName(rs.getString(fName));
                }
                // Delivery point, plant department and transport article codes share their flag
                // with the ID read earlier, so these objects already exist.
                if (hCode != -1) {
                    packingNote.getDeliveryPoint().setCode(rs.getString(hCode));
                }
                if (iCode != -1) {
                    packingNote.getPlantDepartment().setCode(rs.getString(iCode));
                }
                if (jCode != -1) {
                    packingNote.getTransportArticle().setCode(rs.getString(jCode));
                }
                if (drivingDate != -1 && packingNote.getRouteControl() != null) {
                    packingNote.getRouteControl().setDrivingDate(rs.getDate(drivingDate));
                }
                // A NULL count is stored as -999, the same marker used for the maximum invoice
                // number.
                if (numberOfInvoiceHeaderIDS != -1) {
                    int no = rs.getInt(numberOfInvoiceHeaderIDS);
                    if (rs.wasNull()) {
                        packingNote.setNoOfInvoiceHeaderIds(-999);
                    } else
                        packingNote.setNoOfInvoiceHeaderIds(no);
                }
                // Consignment note, free-of-charge reason and weighing ticket come from left outer
                // joins. When the ID is NULL the note gets no reference, and the related number,
                // code or date columns are not read.
                if (consignmentNoteID != -1) {
                    long idCN = rs.getLong(consignmentNoteID);
                    if (!rs.wasNull()) {
                        packingNote.setConsignmentNoteID(idCN);
                        if (consignmentNoteNumber != -1)
                            packingNote.setConsignmentNoteNr(rs.getLong(consignmentNoteNumber));
                    }
                }
                if (freeOfChargeReasonID != -1) {
                    long idRC = rs.getLong(freeOfChargeReasonID);
                    if (!rs.wasNull()) {
                        packingNote.setFreeOfChargeReason(new ReasonCode(idRC));
                        if (rCode != -1) packingNote.getFreeOfChargeReason().setCode(rs.getString(rCode));
                    }
                }
                if (weighingTicketIdentifier != -1) {
                    long weighingTicketID = rs.getLong(weighingTicketIdentifier);
                    if (!rs.wasNull()) {
                        packingNote.setWeighingTicket(new WeighingTicket(weighingTicketID));
                        if (weighingTicketNumber != -1)
                            packingNote.getWeighingTicket().setTicketNumber(rs.getLong(weighingTicketNumber));
                        if (weighingTicketDate != -1)
                            packingNote.getWeighingTicket().setWeighingDate(rs.getDate(weighingTicketDate));
                    }
                }
                // Process business unit exists here because this code shares flags 14 and 21 with
                // processBusinessUnitID.
                if (b1Code != -1)
                    packingNote.getProcessBU().setCode(rs.getString(b1Code));

                if (totalAmount != -1)
                    packingNote.setTotalAmount(rs.getDouble(totalAmount));
                if (totalAmountExcludingVAT != -1)
                    packingNote.setTotalAmountExcludingVat(rs.getDouble(totalAmountExcludingVAT));
                if (pricesCalculated != -1)
                    packingNote.setPricesCalculated("Y".equals(rs.getString(pricesCalculated)));

                // The department exists because cDescription is positioned only when departmentID
                // is.
                if (cDescription != -1)
                    packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(cDescription));
                if (showOnInvoiceAppendix != -1)
                    packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString((showOnInvoiceAppendix))));
                // only notes with status code 10 or 20 are checked for put-up lines
                if ((packingNote.getStatus() != null) && ((packingNote.getStatus().getCode() != null))) {
                    // Each note that passes costs one extra hasLinesWithPutup call with the mapped
                    // note's ID.
                    if ((packingNote.getStatus().getCode().equals("10")) || (packingNote.getStatus().getCode().equals("20"))) {
                        packingNote.setHasLinesWithPutUp(pdPackingNote.hasLinesWithPutup(packingNote.getID()));
                    }
                }

                // Always true once setUpNeededColumns has run, so containers are loaded with one
                // loadAll call per row.
                if (packingNoteContainers != -1) {
                    List allPNContainers = pdPackingNoteContainer.loadAll(packingNote.getID());
                    packingNote.setAllPNContainers(allPNContainers);

                }
                // Delivery remark and print suppression are always positioned, so they are read
                // without a position check. The print flag is stored only when the note already
                // has a customer object.
                packingNote.setDeliveryRemark("Y".equals(rs.getString((deliveryRemark))));
                if (packingNote.getCustomer() != null)
                    packingNote.getCustomer().setSuppressPrintDelNoteBatch("Y".equals(rs.getString((supressPrintDeliveryNote))));
                // Positioned only for BDE with column 46.
                if (finishedPacking != -1)
                    packingNote.setFinishedPacking(rs.getInt((finishedPacking)));
                // Column 45 also selects the transport article ID, so getTransportArticle() is
                // non-null here.
                if (jDescription != -1) {
                    DescriptionObject dob = new DescriptionObject(
                            'U',
                            session.getCurrentLanguage(),
                            rs.getString(jDescription));
                    packingNote.getTransportArticle().addDescription(dob);
                }

                // Each note is converted to a DTO in the session language before it is added, so
                // the list holds DTOs rather than PackingNote objects.
                al.add(DTOPackingNoteAssembler.createDTOPackingNote(packingNote,
                        session.getCurrentLanguage().getID()));
            } // while

        } // try
        catch (SQLException ex) {
            // If handle returns instead of throwing, the method still returns al: null when the
            // failure came before the list was created, otherwise the rows mapped so far.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closes the result set and statement held in the fields; the connection stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Builds the SQL text from the positioned select list, fixed joins and the selection criteria,
     * then prepares it on the shared connection, binds the criteria values and executes it.
     * Conditions it turns into SQL itself are removed from sc first, so this call changes sc and
     * getSQLWhere renders only what remains.
     */
    private ResultSet createAndExecuteStatement(
            final PDPackingNote pdPackingNote,
            final SelectionCriteria sc,
            final boolean bulk,
            final Session session) throws ServerArchipelException,
            SQLException {

        long languageID = session.getCurrentLanguage().getID();

        // Status IDs for the test and final invoice states, looked up on each call in the session
        // locale. They are concatenated into the EXISTS subqueries below as numbers.
        long testInvoiceStatus = appServerCache.getStatusID("IN", "1", session.getLocale());
        long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", session.getLocale());
        // Inner joins mean a note is returned only if its customer, department, distribution
        // point, both business units, status, delivery point, plant department and transport
        // article all exist. Route, employee, route control, consignment note, reason code and
        // weighing ticket are left outer joins and may be missing.
        String sqlStatement = "SELECT " + getNeededColumnNames(languageID)
                + " FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID left outer join EMPLOYEE F on"
                + " A.EMPLOYEE_ID = F.EMPLOYEE_ID left outer join ROUTECONTROL L on A.ROUTECONTROL_ID ="
                + " L.ROUTECONTROL_ID left outer join CONSIGNMENTNOTE CN on A.CONSIGNMENTNOTE_ID ="
                + " CN.CONSIGNMENTNOTE_ID left outer join REASONCODE R on A.FREEOFCHARGEREASON_ID = R.REASONCODE_ID"
                + " left outer join WEIGHINGTICKET WT on A.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID, CUSTOMER B,"
                + " DEPARTMENT C,DISTRIBUTIONPOINT D,BUSINESSUNIT B1,BUSINESSUNIT B2, STATUS S, DELIVERYPOINT H,"
                + " PLANTDEPARTMENT I, TRANSPORTARTICLE J"
                + " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID"
                + " AND D.DEPARTMENT_ID = C.DEPARTMENT_ID"
                + " AND C.CUSTOMER_ID = B.CUSTOMER_ID"
                + " AND A.PROCESSBUSINESSUNIT_ID = B1.BUSINESSUNIT_ID"
                + " AND A.INVOICEBUSINESSUNIT_ID = B2.BUSINESSUNIT_ID"
                + " AND A.STATUS_ID = S.STATUS_ID"
                + " AND A.DELIVERYPOINT_ID = H.DELIVERYPOINT_ID"
                + " AND A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID"
                + " AND A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ";

        SelectionCriteria.ConditionObject co = null;
        //handle test invoice selections
        co = sc.getConditionForField("testinvoice");
        // Only the presence of this condition matters, not its value. It keeps notes with at least
        // one line on an invoice header in the test status.
        if (co != null) {
            sqlStatement = sqlStatement
                    + " AND EXISTS (SELECT 1 \n"
                    + "             FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n"
                    + "             WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n"
                    + "                   AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n"
                    + "                   AND M.STATUS_ID = " + testInvoiceStatus + " ) ";
            sc.removeCondition(co);
        }

        //handle final invoice selections
        co = sc.getConditionForField("finalinvoice");
        // Same as the test invoice case, but matching the final invoice status.
        if (co != null) {
            sqlStatement = sqlStatement
                    + " AND EXISTS (SELECT 1 \n"
                    + "             FROM PACKINGNOTELINE L, INVOICEHEADER M \n"
                    + "             WHERE L.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n"
                    + "                   AND L.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n"
                    + "                   AND M.STATUS_ID = " + finalInvoiceStatus + " ) ";
            sc.removeCondition(co);
        }

        //handle invoice number selections
        co = sc.getConditionForField("invoiceNumberForPackingNote");
        long invoiceNumberForPackingNote = -1;
        // A null value becomes -1, and any negative number adds no clause. The condition is still
        // removed so getSQLWhere never sees it. Example: value 1234 adds an EXISTS requiring a
        // line on invoice number 1234.
        if (co != null) {
            invoiceNumberForPackingNote =
                    (co.getValue() != null) ? (long) co.getValue() : -1L;
            if (invoiceNumberForPackingNote >= 0) {
                sqlStatement = sqlStatement
                        + " AND EXISTS (SELECT 1 \n"
                        + "             FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n"
                        + "             WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n"
                        + "                   AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n"
                        + "                   AND M.INVOICENUMBER = " + invoiceNumberForPackingNote + ") \n ";
            }

            sc.removeCondition(co);

        }

        // Handle selection of multiple statuses
        co = sc.getConditionForField("multiplestatus");
        // All multiplestatus markers are removed first, then every statuscode condition is taken
        // out and joined with OR. Example: codes 10 and 20 give AND ( S.CODE = '10'  OR  S.CODE =
        // '20' ).
        if (co != null) {
            sc.removeCondition(co);
            while ((co = sc.getConditionForField("multiplestatus")) != null) {
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("statuscode");
            StringBuilder statusWhere = new StringBuilder("");
            while (co != null) {
                if (!"".equals(statusWhere.toString())) {
                    statusWhere.append(" OR ");
                }
                // The code is concatenated into the text rather than bound, so each single quote
                // is doubled to keep the value one SQL string literal.
                statusWhere.append(" S.CODE = '").append(String.valueOf(co.getValue()).replace("'", "''")).append("' ");
                sc.removeCondition(co);
                co = sc.getConditionForField("statuscode");
            }

            sqlStatement = sqlStatement + "AND (" + statusWhere.toString() + ")";
        }

        // Rendered after the custom conditions were removed. Its placeholders are filled by
        // doBindVariables once the statement is prepared.
        String sqlWhere = pdPackingNote.getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }

        // In bulk mode no origin filter is added at all.
        if (!bulk) //outside bulk mode, notes of origin 7 are only selected with status code 30
            sqlStatement += " AND ((A.ORIGIN <> 7) OR ((A.ORIGIN = 7) AND (S.CODE = 30)))";
        // Ordering by ID is what gives the returned list its ascending ID order.
        sqlStatement = sqlStatement + " order by A.PACKINGNOTE_ID ";

        stmt = con.prepareStatement(sqlStatement);

        // The clauses built in this method use literal values, so binding is needed only when
        // getSQLWhere produced a clause.
        if (sqlWhere != null) {
            pdPackingNote.doBindVariables(stmt, sc);
        }

        rs = stmt.executeQuery();
        return rs;

    }

    /**
     * Emits one select expression for each field whose position is not -1, in the same order
     * setUpNeededColumns assigns them; reordering either side makes the row mapper read the wrong
     * column. The invoice header maximum takes the highest invoice number linked through
     * containers and falls back to the one linked through lines. Description columns come from
     * PersistenceDelegate subselects in the given language.
     */
    private String getNeededColumnNames(long languageID) {
        String neededColumnNames =

                (packingNoteID != -1 ? "A.PACKINGNOTE_ID, " : "") +
                        (invoiceStatus != -1 ? "A.INVOICESTATUS, " : "") +
                        (employeeID != -1 ? "A.EMPLOYEE_ID, " : "") +
                        (packingNoteNumber != -1 ? "A.NOTENUMBER, " : "") +
                        (productionDate != -1 ? "A.PRODUCTIONDATE, " : "") +
                        (deliveryDate != -1 ? "A.DELIVERYDATE, " : "") +
                        (remark != -1 ? "A.REMARK, " : "") +
                        (statusID != -1 ? "A.STATUS_ID, " : "") +
                        (distributionPointID != -1 ? "A.DISTRIBUTIONPOINT_ID, " : "") +
                        (deliveryPointID != -1 ? "A.DELIVERYPOINT_ID, " : "") +
                        (plantDepartmentID != -1 ? "A.PLANTDEPARTMENT_ID, " : "") +
                        (transportArticleID != -1 ? "A.TRANSPORTARTICLE_ID, " : "") +
                        (processBusinessUnitID != -1 ? "A.PROCESSBUSINESSUNIT_ID, " : "") +
                        (invoiceBusinessUnitID != -1 ? "A.INVOICEBUSINESSUNIT_ID, " : "") +
                        (routeID != -1 ? "A.ROUTE_ID, " : "") +
                        (cleanReturn != -1 ? "A.CLEANRETURN, " : "") +
                        (deadline != -1 ? "A.DEADLINE, " : "") +
                        (systemUserID != -1 ? "A.SYSTEMUSER_ID, " : "") +
                        (timestamp != -1 ? "A.TIMESTAMP, " : "") +
                        (sequenceNumber != -1 ? "A.SEQUENCENUMBER, " : "") +
                        (occupancy != -1 ? "A.OCCUPANCY, " : "") +
                        (routeControlID != -1 ? "A.ROUTECONTROL_ID, " : "") +
                        (originalDeliveryDate != -1 ? "A.ORIGINALDELIVERYDATE, " : "") +
                        (invoiceHeaderMaxNumber != -1 ? " coalesce((SELECT MAX(M.INVOICENUMBER)\n" +
                                "         FROM INVOICEHEADER M \n" +
                                "         left outer join PACKINGNOTECONTAINER PNC ON (PNC.INVOICEHEADER_ID =\n" +
                                "                                                     M.INVOICEHEADER_ID )\n" +
                                "         where PNC.PACKINGNOTE_ID =\n" +
                                "                                                     A.PACKINGNOTE_ID),\n" +
                                "         (SELECT MAX(M.INVOICENUMBER)\n" +
                                "         FROM INVOICEHEADER M \n" +
                                "         left outer join PACKINGNOTELINE PNL ON (PNL.INVOICEHEADER_ID =\n" +
                                "                                                     M.INVOICEHEADER_ID )\n" +
                                "         where PNL.PACKINGNOTE_ID =\n" +
                                "                                                     A.PACKINGNOTE_ID)),"
                                : " ") +
                        (endDateForUse != -1 ? "A.ENDDATEFORUSE, " : "") +
                        (origin != -1 ? "A.ORIGIN, " : "") +
                        (stopNumber != -1 ? "A.STOPNUMBER, " : "") +
                        (dayNumber != -1 ? "A.DAYNUMBER, " : "") +
                        (correctedNoteNumber != -1 ? "A.CORRECTEDNOTENUMBER, " : "") +
                        (creationTimestamp != -1 ? "A.CREATIONTIMESTAMP, " : "") +
                        (referenceNumber != -1 ? "A.REFERENCENUMBER, " : "") +
                        (returnDateLoan != -1 ? "A.RETURNDATELOAN, " : "") +
                        (straightEvenReturn != -1 ? "A.STRAIGHTEVENRETURN, " : "") +
                        (distributionPointNumber != -1 ? "D.DISTRIBUTIONPOINTNUMBER, " : "") +
                        (departmentID != -1 ? "D.DEPARTMENT_ID, " : "") +
                        (departmentNumber != -1 ? "C.DEPARTMENTNUMBER, " : "") +
                        (customerID != -1 ? "C.CUSTOMER_ID, " : "") +
                        (customerNumber != -1 ? "B.CUSTOMERNUMBER, " : "") +
                        (name != -1 ? "B.NAME, " : "") +
                        (sCode != -1 ? "S.CODE, " : "") +
                        (sStatusID != -1 ? PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID",
                                "STATUS",
                                String.valueOf(languageID)) + ", " : "") +
                        (b1Description != -1 ? "B1.DESCRIPTION, " : "") +
                        (b2Description != -1 ? "B2.DESCRIPTION, " : "") +
                        (routeNumber != -1 ? "E.ROUTENUMBER, " : "") +
                        (fName != -1 ? "F.NAME, " : "") +
                        (hCode != -1 ? "H.CODE, " : "") +
                        (iCode != -1 ? "I.CODE, " : "") +
                        (jCode != -1 ? "J.CODE, " : "") +
                        (drivingDate != -1 ? "L.DRIVINGDATE, " : "") +
                        (numberOfInvoiceHeaderIDS != -1 ? " (SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTELINE PNL" +
                                "   WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID), " : "") +
                        (consignmentNoteID != -1 ? "A.CONSIGNMENTNOTE_ID, " : "") +
                        (consignmentNoteNumber != -1 ? "CN.consignmentnotenumber, " : "") +
                        (freeOfChargeReasonID != -1 ? "A.FREEOFCHARGEREASON_ID, " : "") +
                        (rCode != -1 ? "R.CODE, " : "") +
                        (weighingTicketIdentifier != -1 ? "WT.WEIGHINGTICKET_ID, " : "") +
                        (weighingTicketNumber != -1 ? "WT.TICKETNUMBER, " : "") +
                        (weighingTicketDate != -1 ? "WT.WEIGHINGDATE, " : "") +
                        (b1Code != -1 ? "B1.CODE, " : "") +

                        (totalAmount != -1 ? "a.totalamount, " : "") +
                        (totalAmountExcludingVAT != -1 ? "a.totalamountexcludingvat, " : "") +
                        (pricesCalculated != -1 ? "a.pricescalculated, " : "") +
                        (cDescription != -1 ? "c.description, " : "") +
                        (showOnInvoiceAppendix != -1 ? "A.SHOWONINVOICEAPPENDIX, " : "") +
                        (deliveryRemark != -1 ? "A.DELIVERYREMARK, " : "") +
                        (supressPrintDeliveryNote != -1 ? "B.SUPPRESSPRINTDELNOTE, " : "") +
                        (finishedPacking != -1 ? "A.FINISHEDPACKING, " : "") +
                        (jDescription != -1 ? PersistenceDelegate.getCFsDescriptionSubSelect(
                                "J.TRANSPORTARTICLE_ID",
                                "TRANSPORTARTICLE",
                                String.valueOf(languageID)) + ", " :
                                "");

        // Expressions end in ", ", so the trailing separator is cut before FROM is appended to the
        // text.
        if (neededColumnNames.endsWith(", ")) {
            neededColumnNames = neededColumnNames.substring(0, neededColumnNames.length() - 2);
        }
        return neededColumnNames;
    }
}
