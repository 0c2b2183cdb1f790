package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private PDWorkOrder pdWorkOrder;
    private PDEmployee pdEmployee;

    /**
     * Reads the packing note columns in a fixed order starting at index, advancing index once per
     * column, so the SELECT feeding this must list the columns in exactly this order; inserting or
     * dropping one shifts every later value.
     */
    public void loadPackingNoteFromRS(int index, ResultSet RS, PackingNote PN)
            throws SQLException, ServerArchipelException {

        long ID;

        // Create packing note
        ID = RS.getLong(index++);
        // wasNull refers to the column read just before it, so each check must stay directly after
        // its getLong.
        if (RS.wasNull()) PN.setEmployee(null);
        else {
            PN.setEmployee(new Employee(ID));
        }
        PN.setNoteNumber(RS.getLong(index++));
        PN.setProductionDate(RS.getDate(index++));
        PN.setDeliveryDate(RS.getDate(index++));
        PN.setStatus(new Status(RS.getLong(index++)));
        PN.setRemark(RS.getString(index++));
        PN.setDistributionPoint(new DistributionPoint(RS.getLong(index++)));
        PN.setDeliveryPoint(new DeliveryPoint(RS.getLong(index++)));
        PN.setPlantDepartment(new PlantDepartment(RS.getLong(index++)));
        PN.setTransportArticle(new TransportArticle(RS.getLong(index++)));
        PN.setSystemUserID(RS.getLong(index++));
        PN.setProcessBU(new BusinessUnit(RS.getLong(index++)));
        ID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setRoute(null);
        } else {
            PN.setRoute(new Route(ID));
        }
        PN.setTimestamp(RS.getTimestamp(index++));
        PN.setCleanReturn("Y".equals(RS.getString(index++)));
        PN.setSequenceNumber(RS.getByte(index++));
        PN.setDeadline(RS.getTime(index++));
        PN.setOccupancy(RS.getShort(index++));
        PN.setInvoiceBU(new BusinessUnit(RS.getLong(index++)));
        ID = RS.getLong(index++);
        if (RS.wasNull()) {
            // The -999 marker is what makes the consignment lookup in loadDetails skip, because it
            // only runs for ids of zero or more.
            PN.setConsignmentNoteID(-999);
        } else {
            PN.setConsignmentNoteID(ID);
        }
        PN.setOrigin(RS.getInt(index++));
        ID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setRouteControl(null);
        } else {
            PN.setRouteControl(new RouteControl(ID));
        }
        PN.setOriginalDate(RS.getDate(index++));
        PN.setInvoiceStatus(RS.getInt(index++));
        PN.setEndDateForUse(RS.getDate(index++));
        PN.setStopNumber(RS.getInt(index++));
        PN.setDayNumber(RS.getInt(index++));
        PN.setCorrectedNoteNumber(RS.getLong(index++));
        PN.setCreationTimestamp(RS.getTimestamp(index++));
        PN.setReferenceNumber(RS.getString(index++));
        PN.setReturnDateLoan(RS.getDate(index++));
        long stopID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setStop(null);
        } else {
            PN.setStop(new Stop(stopID));
        }
        PN.setStraightEvenReturn("Y".equals(RS.getString(index++)));
        PN.setNoOfGarmentsInLocker(RS.getInt(index++));
        PN.setNoOfLockers(RS.getInt(index++));
        // getLong returns 0 for SQL NULL, so the value is set first and then overwritten with -1
        // when the column was null.
        PN.setBulkPackingNoteID(RS.getLong(index++));
        if (RS.wasNull()) {
            PN.setBulkPackingNoteID(-1);
        }
        long freeOfChargeReasonID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setFreeOfChargeReason(null);
        } else {
            PN.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
        }
        long weighingTicketID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setWeighingTicket(null);
        } else {
            PN.setWeighingTicket(new WeighingTicket(weighingTicketID));
        }
        PN.setTotalAmount(RS.getDouble(index++));
        PN.setTotalAmountExcludingVat(RS.getDouble(index++));
        PN.setPricesCalculated("Y".equals(RS.getString(index++)));
        PN.setShowOnInvoiceAppendix("Y".equals(RS.getString(index++)));
        PN.setDeliveryRemark("Y".equals(RS.getString(index++)));
        PN.setExported("Y".equals(RS.getString(index++)));
        PN.setFinishedPacking(RS.getInt(index++));
        PN.setPickListPrinted("Y".equals(RS.getString(index++)));
        PN.setNumberOfColli(RS.getLong(index++));
        PN.setEmailStatus(RS.getInt(index++));
        PN.setEmailMayBeSent("Y".equals(RS.getString(index++)));
        PN.setSigned("Y".equals(RS.getString(index++)));
        long idInternalBU = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setInternalProcessingBU(new BusinessUnit(idInternalBU));
        } else {
            PN.setInternalProcessingBU(null);
        }
        PN.setProcessedTimestamp(RS.getTimestamp(index++));
        PN.setProcessedBySystemUserID(RS.getLong(index++));
        PN.setCreationSystemUserID(RS.getLong(index++));
        long idSalesNote = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setSalesNote(new WorkOrder(idSalesNote));
        } else {
            PN.setSalesNote(null);
        }
        PN.setParcelTraceCode(RS.getString(index++));
        PN.setCalculateTransportCosts("Y".equals(RS.getString(index++)));
        ID = RS.getLong(index++);
        if (RS.wasNull()) {
            PN.setCorrectionForNoteID(-999);
        } else {
            PN.setCorrectionForNoteID(ID);
        }

        // Stored as a number rather than "Y"/"N"; only the value 1 counts as true.
        PN.setCorrectConsignmentNote(RS.getLong(index++) == 1);
        PN.setPnRemark(RS.getString(index++));

        PN.setLoadSequenceNr(RS.getInt(index++));

        // With no workstation id the field is left as it was, not cleared, so a reused PackingNote
        // keeps its earlier value.
        long idWS = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setInProcessAtWorkStation(new Workstation(idWS));
        }
        long idCorrReasonCode = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setCorrectionReasonCode(new ReasonCode(idCorrReasonCode));
        } else {
            PN.setCorrectionReasonCode(null);
        }
        PN.setReduceFactor(RS.getInt(index++));
        long idDeliveryNoteRemark = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setDeliveryNoteRemark(new DeliveryNoteRemark(idDeliveryNoteRemark));
        } else {
            PN.setDeliveryNoteRemark(null);
        }
        PN.setCleanroomBatch("Y".equals(RS.getString(index++)));
        PN.setAvailableForOutscan(RS.getInt(index++));
        long employeeID = RS.getLong(index++);
        if (!RS.wasNull()) {
            // This performs its own lookup for every row loaded, unlike the other references,
            // which get only an id.
            PN.setParkedByEmployee(pdEmployee.getEmployeeNameNumberDate(employeeID));
        } else {
            PN.setParkedByEmployee(null);
        }
        PN.setTruckLoadTimestamp(RS.getTimestamp(index++));
        long truckLoadedBy = RS.getLong(index++);
        // Left unchanged when the column is null.
        if (!RS.wasNull()) {
            PN.setTruckLoadedBy(truckLoadedBy);
        }
        PN.setExternalPackingStatus(RS.getInt(index++));
        long followUpForRejectNoteID = RS.getLong(index++);
        if (!RS.wasNull()) {
            PN.setFollowUpForRejectNoteID(followUpForRejectNoteID);
        } else {
            PN.setFollowUpForRejectNoteID(-1);
        }
        // This is the last column, so index is not advanced.
        PN.setContainerScanTimestamp(RS.getTimestamp(index));
    }

    /**
     * Fills in the referenced objects that loadPackingNoteFromRS left as bare ids. The
     * distribution point, its department, customer and language are loaded without null checks, so
     * they must already be present.
     */
    @Override
    public void loadDetails(PackingNote obj) throws ServerArchipelException {

        PackingNote PN = obj;
        genericLoadInfo(PN.getStatus());
        genericLoadInfo(PN.getDistributionPoint());
        genericLoadInfo(PN.getDistributionPoint().getDepartment());
        genericLoadInfo(PN.getDistributionPoint().getDepartment().getCustomer());
        genericLoadInfo(PN.getDistributionPoint().getDepartment().getCustomer().getLanguage());
        // Copied from the customer, so this flag is only correct after the customer has been
        // loaded above.
        PN.setSignatureRequired(PN.getDistributionPoint().getDepartment().getCustomer().isSignatureRequired());
        genericLoadInfo(PN.getDeliveryPoint());
        genericLoadInfo(PN.getPlantDepartment());
        genericLoadInfo(PN.getTransportArticle());
        if (PN.getEmployee() != null) {
            genericLoadInfo(PN.getEmployee());
        }
        genericLoadInfo(PN.getInvoiceBU());
        genericLoadInfo(PN.getProcessBU());
        if (PN.getRoute() != null) {
            genericLoadInfo(PN.getRoute());
        }
        if (PN.getRouteControl() != null) {
            genericLoadInfo(PN.getRouteControl());
        }
        // Negative ids, including the -999 marker, mean there is no consignment note.
        if (PN.getConsignmentNoteID() >= 0) {
            ConsignmentNote cn = getConsignmentNoteNumberAndEmailStatus(PN.getConsignmentNoteID());
            if (cn != null) {
                PN.setConsignmentNoteNr(cn.getNoteNumber());
                PN.setConsNoteEmailStatus(cn.getEmailStatus());
            }
        }
        if (PN.getWeighingTicket() != null) {
            genericLoadInfo(PN.getWeighingTicket());
        }

        // load all containers
        PN.setAllPNContainers(genericLoadAll(PN.getID(), PackingNoteContainer.class));

        // The result is either null or holds two entries: the Integer count of distinct invoice
        // headers at index 0, and the Long max invoice number (or -999) at index 1.
        ArrayList invoiceNumbers = getInvoiceNumberForPackingNote(PN.getID());
        if (invoiceNumbers != null) {
            PN.setNoOfInvoiceHeaderIds((Integer) invoiceNumbers.get(0));
            PN.setMaxInvoiceNumber((Long) invoiceNumbers.get(1));
        }

        if (PN.getInternalProcessingBU() != null) {
            genericLoadInfo(PN.getInternalProcessingBU());
        }
        if (PN.getSalesNote() != null) {
            pdWorkOrder.loadWorkOrderMinimalInfo(PN.getSalesNote());
        }
        if (PN.getFreeOfChargeReason() != null) {
            genericLoadInfo(PN.getFreeOfChargeReason());
        }
        if (PN.getCorrectionReasonCode() != null) {
            genericLoadInfo(PN.getCorrectionReasonCode());
        }

        // The linked and processed flags are only set to true here and never reset, so a false
        // result keeps any earlier value.
        if (hasCustomerPackingNote()) {
            boolean isLinkedNote = isLinkedToCustomerPackingNote(PN.getID());
            if (isLinkedNote) {
                PN.setLinkedNote(isLinkedNote);
            }

            // The processed-linked-notes check only runs for origin 16 with status code "40".
            if ((PN.getOrigin() == 16) && (PN.getStatus().getCode().equals("40"))) {

                boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(PN.getID());
                if (isCustomerPNWithProcessedLinkedNotes) {
                    PN.setCustomerPNWithProcessedLinkedNotes(isCustomerPNWithProcessedLinkedNotes);
                }
            }
        }

        if (PN.getDeliveryNoteRemark() != null) {
            genericLoadInfo(PN.getDeliveryNoteRemark());
        }
        PN.setAllPackingNoteLines(genericLoadAll(PN.getID(), PackingNoteLine.class));

        //replace obj in cache after new info has been loaded
        if (Transaction.isCaching()) {
            if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(PN)) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).removeFromCache(PN);
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(PN);
            }
        }
    }

    /**
     * @return PackingNote object loaded with minimal information:
     * - deliveryDate
     * - noteNumber
     * - referenceNumber
     * - route
     * - stop
     * - distributionPoint with (distributionPointNumber, Department with (departmentNumber, customer))
     * - processBU
     * - deliveryPoint
     */
    public PackingNote loadInfoForOrderForm(long packingNoteId) throws ServerArchipelException {

        // Returns null when no row matches or when the handler absorbs an exception.
        PackingNote pn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();

        try {

            // The inner joins on distribution point, department and customer mean a note without
            // this chain returns no row. Route and stop are outer joins, so their columns may be
            // null.
            String sqlStatement
                    = "SELECT n.packingnote_id, n.deliverydate, n.notenumber, n.referencenumber \n"
                    + "       , n.route_id, r.routenumber, r.description \n"
                    + "       , n.stop_id, s.routestop_id, rs.route_id \n"
                    + "       , n.distributionpoint_id, dip.distributionpointnumber \n"
                    + "       , dip.department_id, d.departmentnumber \n"
                    + "       , d.customer_id \n"
                    + "       , n.processbusinessunit_id, n.deliverypoint_id \n"
                    + "FROM packingnote n LEFT OUTER JOIN route r ON n.route_id = r.route_id \n"
                    + "     LEFT OUTER JOIN (STOP s LEFT OUTER JOIN routestop rs ON s.routestop_id = rs.routestop_id) \n"
                    + "     ON s.stop_id = n.stop_id \n"
                    + "     , distributionpoint dip, department d, customer c \n"
                    + "WHERE n.distributionpoint_id = dip.distributionpoint_id \n"
                    + "      AND dip.department_id = d.department_id \n"
                    + "      AND d.customer_id = c.customer_id \n"
                    + "      AND n.packingnote_id = ? \n ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The column positions must match the SELECT list. Each null branch below steps
                // idx past the columns it does not read, so later reads keep their alignment.
                int idx = 1;
                pn = new PackingNote(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setReferenceNumber(rs.getString(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pn.setRoute(new Route(id));
                    pn.getRoute().setRouteNumber(rs.getInt(idx++));
                    pn.getRoute().setDescription(rs.getString(idx++));
                } else {
                    pn.setRoute(null);
                    // Skips the route number and description columns.
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pn.setStop(new Stop(id));
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        pn.getStop().setRouteStop(new RouteStop(id));
                        pn.getStop().getRouteStop().setRoute(new Route(rs.getLong(idx++)));
                    } else {
                        pn.getStop().setRouteStop(null);
                        // Skips the route id column of the route stop.
                        idx++;
                    }
                } else {
                    pn.setStop(null);
                    // Skips the route stop id and its route id.
                    idx++;
                    idx++;
                }
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
                // With a null delivery point id, the delivery point is left unset rather than set
                // to null.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pn.setDeliveryPoint(new DeliveryPoint(id));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    @Override
    @Deprecated
    public long create(PreparedStatement pstmt, PackingNote PN, long systemUserID) throws Exception {
        // Deprecated, so this does nothing and returns -1 as its result.
        return -1;
    }

    /**
     * COUNT always returns one non-null row, so the list is created whenever the first query
     * succeeds. The count is 0 for a note with no lines.
     */
    private ArrayList getInvoiceNumberForPackingNote(long packingNoteID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        int noOfInvH = 0;
        long maxInvH = 0;
        ArrayList invoiceNumbers = null;

        try {

            String sqlStatement
                    = " SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTE A, PACKINGNOTELINE PNL "
                    + "  WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID AND "
                    + "       A.PACKINGNOTE_ID = ? ";
            stmt1 = con.prepareStatement(sqlStatement);
            stmt1.setLong(1, packingNoteID);

            rs = stmt1.executeQuery();
            if (rs.next()) {
                noOfInvH = rs.getInt(1);
                if (!rs.wasNull()) {
                    invoiceNumbers = new ArrayList();
                    invoiceNumbers.add(noOfInvH);
                }
            }

            // once the invoice header count is known, take the max invoice number
            if (invoiceNumbers != null) {

                // The highest invoice number is taken from the container invoice headers first,
                // falling back to the line invoice headers when the containers give none.
                sqlStatement = "   select  coalesce((SELECT MAX(M.INVOICENUMBER)\n"
                        + "                                  FROM INVOICEHEADER        M,\n"
                        + "                                       PACKINGNOTECONTAINER PNC\n"
                        + "                                 where PNC.INVOICEHEADER_ID =\n"
                        + "                                       M.INVOICEHEADER_ID\n"
                        + "                                   AND PNC.PACKINGNOTE_ID = pn.packingnote_id),\n"
                        + "                                (SELECT MAX(M.INVOICENUMBER)\n"
                        + "                                   FROM INVOICEHEADER M, PACKINGNOTELINE PNL\n"
                        + "                                  WHERE PNL.INVOICEHEADER_ID =\n"
                        + "                                        M.INVOICEHEADER_ID\n"
                        + "                                    AND PNL.PACKINGNOTE_ID = pn.packingnote_id)) \n"
                        + "                      from packingnote pn\n"
                        + "                      where pn.packingnote_id = ? ";

                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setLong(1, packingNoteID);

                // rs is reassigned here without being closed first, so only the second result set
                // is closed in finally.
                rs = stmt2.executeQuery();
                if (rs.next()) {
                    maxInvH = rs.getLong(1);
                    if (!rs.wasNull()) {
                        invoiceNumbers.add(maxInvH);
                    } else {
                        // -999 means neither containers nor lines have an invoice number.
                        maxInvH = -999;
                        invoiceNumbers.add(maxInvH);
                    }

                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return invoiceNumbers;
    }

    /**
     * Locks the packing note row with SELECT ... FOR UPDATE and then loads it. Returns 1 when
     * locked and loaded, and 0 when the note is missing, has status "40" or "30", or an exception
     * was handled. The lock lasts as long as the current transaction.
     */
    public int loadWithLock(PersistentObject obj) throws ServerArchipelException {
        PackingNote pn = (PackingNote) obj;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The status ids are resolved for the session locale before the query is built.
        long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

        try {
            String sqlStatement
                    = "select PACKINGNOTE_ID "
                    + " from PACKINGNOTE pn \n"
                    + "where pn.PACKINGNOTE_ID = ? \n"
                    + "and  pn.status_id <> ? \n"
                    + "and  pn.status_id <> ? \n"
                    + " for update";

            stmt = con.prepareStatement(sqlStatement);

            // Set PK
            stmt.setLong(1, pn.getID());
            // skip cancelled packing notes
            stmt.setLong(2, statusCancelled);
            // skip completed packing notes
            stmt.setLong(3, statusCompleted);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            } else {

                pn.setID(rs.getLong(1));

                // The load runs on the same transaction connection, so it sees the row while the
                // lock is held.
                load(pn);
                return 1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Each business unit code has its own database sequence, and the code is appended to the
     * sequence name as given.
     */
    public long getNoteNumber(String buCode) throws ServerArchipelException {
        return super.getSequenceNextVal("SEQ_DELIVERYNOTE_" + buCode);
    }
}
