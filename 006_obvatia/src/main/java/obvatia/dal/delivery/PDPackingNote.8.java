package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Inserts a new packing note and returns its generated ID. It fills in a missing business unit
     * code and note number first, then binds every column of CREATE by position. SQL and framework
     * errors go to ExceptionHandlerServer.handle instead of being thrown from here. If handle
     * returns, the method still returns id: -1 if the failure came before numbering started,
     * otherwise 0 or the ID already assigned.
     */
    @Override
    public long create(PackingNote po) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        long sysUserID = 0;
        long id = -1;
        try {

            conn = Transaction.getConnection();

            // Get the session systemuser ID.
            sysUserID = getSysUserID();
            // Execute the actions before an insert of a new object.
            actionsBeforeCreatePO(po);

            stmt = conn.prepareStatement(CREATE);

            PackingNote packingNote = po;
            id = 0L;

            // The code is needed by getNoteNumber below. A failed lookup is only logged, and the
            // code is then left unchanged.
            if (packingNote.getProcessBU().getCode() == null) {
                String codeBU = "";
                try {
                    codeBU = (String) HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1,
                            new String[]{"BUSINESSUNIT_ID"},
                            new Object[]{packingNote.getProcessBU().getID()});
                    packingNote.getProcessBU().setCode(codeBU);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
            // A note number of 0 always gets a real number. A note number of -1 gets a real number
            // only when the note already has containers. The number is derived from the process
            // business unit code resolved above, so that lookup must run first.
            if (packingNote.getNoteNumber() == 0L || (packingNote.getNoteNumber() == -1L && packingNote.getAllPNContainers() != null && !packingNote.getAllPNContainers().isEmpty())) {
                long noteNumber = getNoteNumber(packingNote.getProcessBU().getCode());
                packingNote.setNoteNumber(noteNumber);
            }
            // A note still at -1 here (no containers) gets a provisional negative number from
            // SEQ_PACKINGNOTETEMP. For example, a next value of 42 is stored as -42, so it cannot
            // collide with real note numbers. If the sequence fails, this is only logged and the
            // note keeps -1.
            if (packingNote.getNoteNumber() == -1L) {
                try {
                    long noteNumberTemp = getSequenceNextVal("SEQ_PACKINGNOTETEMP");
                    packingNote.setNoteNumber(noteNumberTemp * -1);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFail_to_get_nextID"));
                }
            }
            try {
                // A failure here is rethrown as SQLException so it reaches the common handler
                // below. id is already 0 at this point, so that is the value returned in that
                // case.
                id = getTableNextID(Transaction.getConnection(), "PACKINGNOTE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // Parameter 1 is the primary key. Every later parameter is bound in the exact column
            // order of CREATE through the running index, so adding, removing or reordering a
            // column means changing CREATE and this sequence together.
            stmt.setLong(1, id);
            // The generated ID is written back to the object before the insert runs, so
            // actionsAfterCreatePO sees it.
            po.setID(id);
            int index = 2;
            if (packingNote.getEmployee() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getEmployee().getID());
            }
            stmt.setLong(index++, packingNote.getNoteNumber());
            stmt.setDate(index++, packingNote.getProductionDate(), ABSCalendar.getInstance());
            stmt.setDate(index++, packingNote.getDeliveryDate(), ABSCalendar.getInstance());
            stmt.setLong(index++, packingNote.getStatus().getID());
            stmt.setString(index++, packingNote.getRemark());
            stmt.setLong(index++, packingNote.getDistributionPoint().getID());
            stmt.setLong(index++, packingNote.getDeliveryPoint().getID());
            stmt.setLong(index++, packingNote.getPlantDepartment().getID());
            stmt.setLong(index++, packingNote.getTransportArticle().getID());
            stmt.setLong(index++, sysUserID);
            stmt.setLong(index++, packingNote.getProcessBU().getID());
            if (packingNote.getRoute() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getRoute().getID());
            }
            // The timestamp is taken now, with milliseconds removed, and stored on the object as
            // well. The in-memory value then matches what the database holds.
            packingNote.setTimestamp(getTimestampNoMilliSeconds(Timestamp.valueOf(LocalDateTime.now())));
            stmt.setTimestamp(index++, packingNote.getTimestamp());
            stmt.setString(index++, packingNote.isCleanReturn() ? "Y" : "N");
            stmt.setByte(index++, packingNote.getSequenceNumber());
            if (packingNote.getDeadline() == null) {
                stmt.setNull(index++, Types.TIME);
            } else {
                stmt.setTime(index++, packingNote.getDeadline());
            }
            stmt.setShort(index++, packingNote.getOccupancy());
            stmt.setLong(index++, packingNote.getInvoiceBU().getID());
            // -999 is the "no consignment note" marker and is stored as NULL.
            if (packingNote.getConsignmentNoteID() == -999L) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getConsignmentNoteID());
            }
            stmt.setInt(index++, packingNote.getOrigin());
            if (packingNote.getRouteControl() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getRouteControl().getID());
            }
            stmt.setDate(index++, packingNote.getOriginalDate(), ABSCalendar.getInstance());
            stmt.setInt(index++, packingNote.getInvoiceStatus());
            stmt.setDate(index++, packingNote.getEndDateForUse());
            // The stop number is written only when a route is set. Without a route the column is
            // NULL, whatever getStopNumber returns.
            if (packingNote.getRoute() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setInt(index++, packingNote.getStopNumber());
            }
            stmt.setInt(index++, packingNote.getDayNumber());
            stmt.setLong(index++, packingNote.getCorrectedNoteNumber());
            stmt.setTimestamp(index++, packingNote.getCreationTimestamp());
            stmt.setString(index++, packingNote.getReferenceNumber());
            stmt.setDate(index++, packingNote.getReturnDateLoan());
            if (packingNote.getStop() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getStop().getID());
            }
            stmt.setString(index++, packingNote.isStraightEvenReturn() ? "Y" : "N");
            stmt.setInt(index++, packingNote.getNoOfGarmentsInLocker());
            stmt.setInt(index++, packingNote.getNoOfLockers());
            // -1 marks "no bulk packing note" and becomes NULL.
            if (packingNote.getBulkPackingNoteID() == -1L) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getBulkPackingNoteID());
            }
            if (packingNote.getFreeOfChargeReason() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getFreeOfChargeReason().getID());
            }

            // The week-based year and the week number are both derived from the delivery date, so
            // the two columns always match that date.
            stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(packingNote.getDeliveryDate()));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(packingNote.getDeliveryDate()));
            if (packingNote.getWeighingTicket() == null) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getWeighingTicket().getID());
            }
            stmt.setDouble(index++, packingNote.getTotalAmount());
            stmt.setDouble(index++, packingNote.getTotalAmountExcludingVat());
            stmt.setString(index++, packingNote.isPricesCalculated() ? "Y" : "N");
            stmt.setString(index++, packingNote.isShowOnInvoiceAppendix() ? "Y" : "N");
            stmt.setString(index++, packingNote.isDeliveryRemark() ? "Y" : "N");
            stmt.setString(index++, packingNote.isExported() ? "Y" : "N");
            stmt.setInt(index++, packingNote.getFinishedPacking());
            stmt.setString(index++, packingNote.isPickListPrinted() ? "Y" : "N");
            stmt.setLong(index++, packingNote.getNumberOfColli());
            stmt.setInt(index++, packingNote.getEmailStatus());
            stmt.setString(index++, packingNote.isEmailMayBeSent() ? "Y" : "N");
            stmt.setString(index++, packingNote.isSigned() ? "Y" : "N");
            // The internal processing business unit is stored only when the INTERNALCALC module is
            // active and the unit has a positive ID. In every other case the column is NULL.
            if (packingNote.getInternalProcessingBU() == null || packingNote.getInternalProcessingBU().getID() <= 0 || hasInternalCalc == false) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getInternalProcessingBU().getID());
            }
            // sysUserID is bound a second time here for a second column. It is the same session
            // user as the earlier binding.
            stmt.setLong(index++, sysUserID);
            if (packingNote.getSalesNote() != null) {
                stmt.setLong(index++, packingNote.getSalesNote().getID());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setString(index++, packingNote.getParcelTraceCode());
            stmt.setString(index++, packingNote.isCalculateTransportCosts() ? "Y" : "N");
            // A correction reference of zero or less means "not a correction" and is stored as
            // NULL.
            if (packingNote.getCorrectionForNoteID() <= 0) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, packingNote.getCorrectionForNoteID());
            }
            // This boolean is stored as 1 or 0, not as the Y/N strings used by the other flags.
            stmt.setLong(index++, packingNote.isCorrectConsignmentNote() ? 1 : 0);
            stmt.setString(index++, packingNote.getPnRemark());
            stmt.setInt(index++, packingNote.getLoadSequenceNr());
            if (packingNote.getCorrectionReasonCode() != null) {
                stmt.setLong(index++, packingNote.getCorrectionReasonCode().getID());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }

            // -999 is the "none" marker for the combined transportation number.
            if (packingNote.getCombinedTransportationNr() != -999) {
                stmt.setLong(index++, packingNote.getCombinedTransportationNr());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setInt(index++, packingNote.getReduceFactor());
            if (packingNote.getDeliveryNoteRemark() != null) {
                stmt.setLong(index++, packingNote.getDeliveryNoteRemark().getID());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setString(index++, packingNote.isCleanroomBatch() ? "Y" : "N");
            stmt.setInt(index++, packingNote.getAvailableForOutscan());
            if (packingNote.getParkedByEmployee() != null) {
                stmt.setLong(index++, packingNote.getParkedByEmployee().getID());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            // Zero or negative values are stored as NULL rather than as a number.
            if (packingNote.getStandardDeliveryIncluded() > 0) {
                stmt.setInt(index++, packingNote.getStandardDeliveryIncluded());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setTimestamp(index++, packingNote.getTruckLoadTimestamp());
            // A loader ID of zero or less is stored as NULL.
            if (packingNote.getTruckLoadedBy() > 0L) {
                stmt.setLong(index++, packingNote.getTruckLoadedBy());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setInt(index++, packingNote.getExternalPackingStatus());
            // A reject-note reference of zero or less is stored as NULL.
            if (packingNote.getFollowUpForRejectNoteID() > 0) {
                stmt.setLong(index++, packingNote.getFollowUpForRejectNoteID());
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            // The final parameter uses index without incrementing, because nothing is bound after
            // it.
            stmt.setTimestamp(index, packingNote.getContainerScanTimestamp());
            stmt.executeUpdate();

            // Execute the actions for PackingNote after an insert of a new object.
            actionsAfterCreatePO(po);

        } catch (SQLException | ServerArchipelException ex) {
            // Both SQL and application exceptions go through the central handler. The statement is
            // closed in finally, but the connection comes from Transaction and is not closed here.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return id;
    }

    /**
     * Maps a property name from the client to the SQL column or expression to filter or sort on.
     * Keys are compared case-sensitively, and both lowercase and camelCase spellings exist for
     * some columns, for example "notenumber" and "noteNumber". Any unknown name throws
     * IllegalArgumentException.
     */
    @Override
    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    public String getDBColumnByProperty(String property) {
        // The literal-first equals keeps a null property from throwing here. The later
        // property.equals branches still need it to be non-null.
        if ("notenumber".equals(property)) {
            return "A.NOTENUMBER";
        } else if ("deliverydate".equals(property)) {
            return "A.DELIVERYDATE";
        } else if ("customernumber".equals(property)) {
            return "B.CUSTOMERNUMBER";
        } else if ("distributionpointnumber".equals(property)) {
            return "D.DISTRIBUTIONPOINTNUMBER";
        } else if ("routenumber".equals(property)) {
            return "E.ROUTENUMBER";
        } else if ("statustype".equals(property)) {
            return "S.STATUSTYPE";
        } else if ("statuscode".equals(property)) {
            return "S.CODE";
        } else if ("cleanreturn".equals(property)) {
            return "A.CLEANRETURN";
        } else if (property.equals("deliveryDate")) {
            return "A.DELIVERYDATE";
        } else if (property.equals("productionDate")) {
            return "A.PRODUCTIONDATE";
        } else if (property.equals("noteNumber")) {
            return "A.NOTENUMBER";
        } else if (property.equals("plantDepartment")) {
            return "I.CODE";
        } else if (property.equals("origin")) {
            return "A.ORIGIN";
        } else if (property.equals("INVOICESTATUS")) {
            return "A.invoicestatus";
        } else if (property.equals("distributionPoint")) {
            return "A.DISTRIBUTIONPOINT_ID";
        } else if (property.equals("route")) {
            return "A.ROUTE_ID";
        } else if (property.equals("routecontrol")) {
            return "A.ROUTECONTROL_ID";
        } else if (property.equals("processBU")) {
            return "A.PROCESSBUSINESSUNIT_ID";
        } else if (property.equals("exported")) {
            return "A.EXPORTED";
        } else if ("customerid".equals(property)) {
            return "B.CUSTOMER_ID";
        } else if (property.equals("bulkpackingnote")) {
            return "A.BULKPACKINGNOTE_ID";
        } else if ("freeofchargereason_code".equals(property)) {
            return "R.CODE";
        } else if (property.equals("finishedPacking")) {
            return "A.finishedPacking";
        } else if (property.equals("stopNumber")) {
            return "A.STOPNUMBER";
        } else if (property.equals("stop_id")) {
            return "A.STOP_ID";
        } else if ("totalamountexcludingvat".equals(property)) {
            return "A.totalamountexcludingvat";
        } else if (property.equals("PACKINGNOTE_ID")) {
            return "A.PACKINGNOTE_ID";
        } else if (property.equals("consignmentNoteNumber")) {
            // Correlated subselects like this return the value through a.consignmentnote_id, so
            // the outer query must alias PACKINGNOTE as A.
            return "(select cn.consignmentnotenumber\n"
                    + "          from consignmentnote cn\n"
                    + "         where cn.consignmentnote_id = a.consignmentnote_id)\n";
        } else if (property.equals("signatureRequired")) {
            return "B.SIGNATUREREQUIRED";
        } else if (property.equals("signed")) {
            return "A.SIGNED";
        } else if (property.equals("internalProcessingBU")) {
            return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
        } else if (property.equals("processBUCode")) {
            return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
        } else if (property.equals("WORKORDER_ID")) {
            // This column comes from the WL alias, so it only works in queries that join that
            // table.
            return "WL.WORKORDER_ID";
        } else if (property.equals("salesNote")) {
            return "(SELECT WO.WORKORDERNUMBER FROM WORKORDER WO WHERE WO.WORKORDER_ID = A.SALESNOTE_ID )";
        } else if (property.equals("consNotesEmailStatus")) {
            return "(select cn.emailstatus\n"
                    + "          from consignmentnote cn\n"
                    + "         where cn.consignmentnote_id = a.consignmentnote_id)\n";
        } else if (property.equals("pnRemark")) {
            return "A.PNREMARK";
        } else if (property.equals("PARCELTRACECODE")) {
            return "A.PARCELTRACECODE";
        } else if (property.equals("parkedByEmployee")) {
            return "A.PARKEDBYEMPLOYEE_ID";
        } else if (property.equals("referencenumber")) {
            return "A.REFERENCENUMBER";
        } else if (property.equals("CONSIGNMENTNOTEID")) {
            return "A.CONSIGNMENTNOTE_ID";
        } else if (property.equals("deadline")) {
            return "A.DEADLINE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Maps a grid column index to its SQL expression. Aliases such as B, C, D, S, CN, WT, CRC and
     * CRCD must exist in the calling query. Indices with no case, for example 9, 19, 22 and 30,
     * return an empty string.
     */
    @Override
    public String getDBColumnNameByIndex(int index) {

        switch (index) {
            case 0:
                return "A.ORIGIN";
            case 1:
                return "A.NOTENUMBER";
            case 2:
                return "A.PRODUCTIONDATE";
            case 3:
                return "A.DELIVERYDATE";
            case 4:
                // The status description is resolved in the session's current language, so the
                // result depends on the user's language setting.
                return PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID",
                        "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()));
            case 5:
                return "B.CUSTOMERNUMBER";
            case 6:
                return "C.DEPARTMENTNUMBER";
            case 7:
                return "D.DISTRIBUTIONPOINTNUMBER";
            case 8:
                return "F.NAME";
            case 10:
                return "A.REMARK";
            case 11:
                return "H.CODE";
            case 12:
                return "I.CODE";
            case 13:
                return "J.CODE";
            case 14:
                return "(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
            case 15:
                return "E.ROUTENUMBER";
            case 16:
                return "A.CLEANRETURN";
            case 17:
                return "A.DEADLINE";
            case 18:
                return "A.OCCUPANCY";
            case 20:
                return "B2.DESCRIPTION";
            case 21:
                return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
            case 23:
                return "A.ORIGINALDELIVERYDATE";
            case 24:
                // The invoice number is taken from the containers first. Only if no container is
                // invoiced does it fall back to the highest invoice number found through the note
                // lines.
                return " coalesce(     (SELECT MAX(M.INVOICENUMBER)"
                        + "         FROM INVOICEHEADER M, PACKINGNOTECONTAINER PNC"
                        + "         where PNC.INVOICEHEADER_ID = M.INVOICEHEADER_ID"
                        + "         AND PNC.PACKINGNOTE_ID = A.PACKINGNOTE_ID),"
                        + "      (SELECT MAX(M.INVOICENUMBER)"
                        + "         FROM INVOICEHEADER M, PACKINGNOTELINE PNL"
                        + "         WHERE PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID"
                        + "         AND PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID))";
            case 25:
                return "A.ENDDATEFORUSE";
            case 26:
                return "A.ORIGIN";
            case 27:
                return "A.STOPNUMBER";
            case 28:
                return "A.DAYNUMBER";
            case 29:
                return "A.CORRECTEDNOTENUMBER";
            case 31:
                return "A.CREATIONTIMESTAMP";
            case 32://orderref
                // The note's own reference number is used when present. Otherwise the delivery
                // variation references are joined, comma-separated and sorted.
                return " case  when (A.REFERENCENUMBER is not null or A.REFERENCENUMBER <> '') then " + "  A.REFERENCENUMBER "
                        + " else " + "  (select LISTAGG(DV.REFERENCE, ',') WITHIN group(order by DV.REFERENCE) "
                        + "    from DELIVERYVARIATIONS DV " + "    where DV.PACKINGNOTE_ID = A.PACKINGNOTE_ID)" + "  end";
            case 33:
                return "A.RETURNDATELOAN";
            case 34:
                return "A.STRAIGHTEVENRETURN";
            case 35:
                return "A.SYSTEMUSER_ID";
            case 36:
                return "A.TIMESTAMP";
            case 37:
                return "CN.consignmentnotenumber";
            case 39:
                return "R.CODE";
            case 40:
                return "B.NAME";
            case 41:
                return "c.description";
            case 42:
                return "A.SHOWONINVOICEAPPENDIX";
            case 43:
                return "B.CUSTOMERNUMBER";
            case 44:
                return "A.totalamountexcludingvat";
            case 45:
                return PersistenceDelegate.getCFsDescriptionSubSelect("J.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE", String.valueOf(getSession().getCurrentLanguage().getID()));
            case 46://Finishedpacking
                return "A.finishedPacking";
            case 47://WEIGHING TICKET NUMBER
                return "WT.TICKETNUMBER";
            case 48://WEIGHINGDATE
                return "WT.WEIGHINGDATE";
            case 49:// Number Of Colli
                return "A.NUMBEROFCOLLI";
            case 50:// Email status
                return "A.EMAILSTATUS";
            case 51:// Email May Be Sent
                return "A.EMAILMAYBESENT";
            case 52:// Signature Required
                return "B.SIGNATUREREQUIRED";
            case 53:// Signed
                return "A.SIGNED";
            case 54:
                return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
            case 55:
                return "(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
            case 56:
                return "A.PROCESSEDTIMESTAMP";
            case 57:
                return "A.processedsystemuser_id";
            case 58:
                return "A.creationsystemuser_id";
            case 59:
                // Returns Y when the proof-of-delivery row has binary content or a document path,
                // and N when it has neither.
                return "(SELECT (CASE WHEN (pod.binarycontent IS NULL AND pod.documentpath IS NULL) THEN 'N' ELSE 'Y' END) FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
            case 60:
                return "(SELECT pod.externalid FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
            case 61:
                return "(SELECT pod.emailstatus FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
            case 62:
                return "H.DESCRIPTION";
            case 63:
                return "D.DESCRIPTION";
            case 64:
                return "(SELECT WO.WORKORDERNUMBER FROM WORKORDER WO WHERE WO.WORKORDER_ID = A.SALESNOTE_ID )";
            case 65:
                return "CN.EMAILSTATUS";
            case 66: // PickupReturnPickList
                // Returns Y only for status type PN with code 30. In addition, the note must
                // either have no stop, or have a stop and a route control where the joined L row
                // has pocket PC status 3. Every other case returns N.
                return "(case \n"
                        + "when S.statustype='PN'and S.code='30' and ( nvl(A.stop_id, 0) = 0 or  ( nvl(A.stop_id, 0) <> 0 and nvl (A.Routecontrol_Id,0)<>0 and L.Pocketpcstatus = 3)) then 'Y'\n"
                        + "else  'N'\n" + "end)";
            case 67:
                return "A.PNREMARK";
            case 68:
                // For notes whose origin is not 13 this is 0. For origin 13 it is the lowest
                // client delivery note ID that carries a correction reference, or 0 if there is
                // none.
                return "       (CASE WHEN a.Origin <> 13 THEN 0 \n"
                        + "        ELSE (SELECT COALESCE((MIN(cdn.clientdeliverynote_id)), 0) \n"
                        + "              FROM clientdeliverynote cdn \n"
                        + "              WHERE cdn.packingnote_id = a.PACKINGNOTE_ID \n"
                        + "                    AND cdn.correctionclientdelnote_id IS NOT NULL) \n" + "        END)";
            case 69:
                return "A.PARCELTRACECODE";
            case 73:
                return "(SELECT (CASE WHEN (pod.internalpod IS NULL) THEN 'N' ELSE 'Y' END) FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
            case 74:
                return "(SELECT pod.internalpodnumber FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
            case 75:
                return "(SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.PARKEDBYEMPLOYEE_ID)";
            case 76:
                return "A.TRUCKLOADTIMESTAMP";
            case 77:
                return "A.TRUCKLOADEDBY";
            case 78:
                return "CRC.CODE";
            case 79:
                return "CRCD.DESCRIPTION";
            default:
                return "";
        }
    }
}
