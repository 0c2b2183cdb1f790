package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDProduct pdProduct = null;
    private PDUnrelatedLoan pdUnrelatedLoan;
    private PDStraightEvenReturn pdStraightEvenReturn;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryScan pdDeliveryScan;
    private PDBatchJobContent pdBatchJobContent;
    private PDUniqueItem pdUniqueItem;

    private ManualDeliveryVariationsService manualDeliveryVariationsService;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled,
                                     long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList<PackingNote> packingNotes = null;
        SelectionCriteria sc = new SelectionCriteria();
        // The second number carries the bulk id for which cancelling was requested (-999 for none)
        // and the third carries the running count of deleted notes, passed from note to note.
        DTONumber2 information = new DTONumber2(-1, -999, 0, "");
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
                    + " " + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_Clean_Up"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " "
                    + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " "
                    + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " "
                    + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
            proxyPL.setMessage(" ");
            try {
                packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate, deleteBulk,
                        deleteBin);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (packingNotes == null || packingNotes.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
            proxyPL.setMessage("--------------------------------------------------");
            Iterator<PackingNote> it = packingNotes.iterator();
            PackingNote pn;
            long prevBulkID = -999;
            boolean commit = false;
            while (it.hasNext()) {
                pn = it.next();
                // A note commits on its own when it has no bulk (-999); a bulk note commits only
                // when its bulk id differs from the previous non-bulk-free one, so notes of the
                // same bulk run in one transaction with the commit falling on the first note of
                // each new bulk. Example: bulk ids 5,5,7 commit on the third note only; ids -999,5
                // commit on the first only.
                commit = (pn.getBulkPackingNoteID() == -999) || (pn.getBulkPackingNoteID() != -999 && prevBulkID != -999
                        && prevBulkID != pn.getBulkPackingNoteID());
                prevBulkID = pn.getBulkPackingNoteID();
                if (commit) {
                    // The call goes through the proxy so the doCommit transaction of
                    // cleanUpDeliveryNoteWithCommit applies; a direct this-call would bypass it.
                    information = runThroughProxy(this).cleanUpDeliveryNoteWithCommit(pn, information, proxyPL, sc);
                } else {
                    information = cleanUpDeliveryNote(pn, information, proxyPL, sc);
                }
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(information.getNumber2() + " " + getResourceBundle().getString(" proxyPL_Message36"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(information.getNumber2() + " "
                    + getResourceBundle().getString("proxyPL_CancelledMessage1"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    @AbsTransactional(doCommit = true)
    public DTONumber2 cleanUpDeliveryNoteWithCommit(PackingNote pn, DTONumber2 information,
                                                    ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {
        return cleanUpDeliveryNote(pn, information, proxyPL, sc);
    }

    public DTONumber2 cleanUpDeliveryNote(PackingNote pn, DTONumber2 information, ProxyCallbackProgressListener proxyPL,
                                          SelectionCriteria sc) throws ServerArchipelException {
        // Cancelling inside a bulk is deferred: the bulk id is remembered and the process only
        // stops when the next note belongs to a different bulk, so a bulk is never left half
        // deleted.
        long processCancelledForBulkID = information.getNumber();
        int deleted = (int) information.getNumber2();
        // Throwing here ends the loop in cleanUpDeliveryNotes, which reports the deleted count as
        // cancelled.
        if (processCancelledForBulkID != -999 && pn.getBulkPackingNoteID() != processCancelledForBulkID) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
            throw new ProcessCancelledException();
        }
        // Notes with outstanding straight even return records are skipped without counting them as
        // deleted.
        if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID())) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " "
                    + getResourceBundle().getString("proxyPL_Message144"));
            // Skipped notes return the unchanged cancel marker and count so the caller's state
            // carries on.
            return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
        }
        // A note being loaded into a truck is left untouched.
        if (pdPackingNote.isPackingNoteBeingLoadedInTruck(pn.getID())) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " "
                    + getResourceBundle().getString("proxyPL_Message160"));
            return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
        }
        // delete connected DVs which are set to be delivered on this noteline
        sc.resetConditions();
        sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
        ArrayList<DeliveryVariations> deliveryVariations = null;
        try {
            deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                // A cancel during a note without bulk is raised at once; within a bulk it is only
                // recorded so the rest of the bulk is still cleaned.
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        if (deliveryVariations != null) {
            Iterator<DeliveryVariations> it = deliveryVariations.iterator();
            DeliveryVariations dv;
            while (it.hasNext()) {
                dv = it.next();
                // The cause note is cleared before the update so the variation no longer points at
                // the note being deleted.
                dv.setCauseNote(null);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
            }
        }
        // delete connected DVs which are relevant to this noteline
        sc.resetConditions();
        sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
        deliveryVariations = null;
        try {
            deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        if (deliveryVariations != null) {
            Iterator<DeliveryVariations> it = deliveryVariations.iterator();
            DeliveryVariations dv;
            while (it.hasNext()) {
                dv = it.next();
                // RQA is updated before the variation is removed, while the variation id still
                // exists.
                deliveryService.updateRQA(dv.getID());
                pdDeliveryVariations.remove(dv.getID());
            }
        }
        // Straight even return records are updated before the note itself is removed.
        pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

        if (pn.getBulkPackingNoteID() != -999) {
            try {
                // The bulk link is cleared before removing the note; a failure here is handled and
                // the clean up of the note goes on.
                pdPackingNote.setToNullBulkPackingNote(pn);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        try {
            // Scans of the note are removed before the note; a failure is reported and handled but
            // does not stop the delete attempt.
            pdDeliveryScan.removeAllForPackingNote(pn.getID());
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        try {
            pdPackingNote.remove(pn.getID(), false);
            // Only counted when remove succeeds; a NoDataFoundException leaves the count and
            // prints nothing.
            deleted++;
            try {
                proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + String.valueOf(pn.getDeliveryDate()));
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
        } catch (NoDataFoundException e1) {
            // No Print Wanted when no records found for deletion
        } catch (Exception e) {
            try {
                proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " " + pn.getNoteNumber()
                        + " " + e.getMessage());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        // The first number is always -1; only the cancel marker and count are meaningful to the
        // caller.
        return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
    }

    public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
        return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
    }

    public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException {
        Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public long calculateDeliveryDateForOutscanSortBatch(long batchID, long customerID, long departmentID)
            throws ServerArchipelException {
        Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        // Without a planned date from batch contents, the next contract delivery date with a route
        // stop from today is used.
        if (date == null) {
            date = contractService.getNextDeliveryDateWithRouteStop(Date.valueOf(LocalDate.now()), customerID, -1L, 0, true,
                    -1L);
        }
        return ABSDateUtils.fromDateToLong(date);
    }

    public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
        Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public ArrayList getDynamicCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatuses,
                                                        ArrayList possibleOrigins) throws ServerArchipelException {
        return pdPackingNote.getDynamicCollectionForSearchField(sc, possibleStatuses, possibleOrigins);
    }

    public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
        return pdPackingNote.hasLines(idPackingNote);
    }

    @AbsTransactional(doCommit = true)
    public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {
        long id = 0;
        PackingNoteLine pnl;
        try {
            // The parent note timestamp is checked first so a concurrently changed note is
            // reported as locked before any line is written.
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        pnl = (PackingNoteLine) obj;
        // New lines are always stored with put up type 1.
        pnl.setPutUpType(1);
        pdProduct.loadInfo(pnl.getProduct());
        // add delivery schemes lines
        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
        deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
        // add addition noteline
        id = pdPackingNoteLine.create(pnl);
        // extras customer delivery note
        if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID())) {
            // The copy is taken before re-parenting so the original line keeps its own note.
            PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
            pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
            long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(),
                    pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
            if (pnlID > 0) {
                pdPackingNoteLine.updateDeliveredQty(pnl.getDeliveredCogQty() <= 0, pnl.getDeliveredAmount(), pnlID, true);
            } else {
                pdPackingNoteLine.create(pnlCopy);
            }
        }
        // Only the id of the line on the original note is returned.
        return id;
    }

    @AbsTransactional(doCommit = true)
    public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {
        try {
            pdPackingNote.checkTimestamp((obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        pdPackingNoteLine.store(obj);
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {
        try {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        PackingNote pn = pnl.getPackingNote();
        // For a customer note that belongs to another bulk note, the line is reloaded before
        // deletion so its full data is still available to update the bulk note's line afterwards.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && (pn.getBulkPackingNoteID() > 0
                && pn.getBulkPackingNoteID() != pn.getID())) {
            pdPackingNoteLine.loadInfo(pnl);
            // The in-memory note is put back after loading, keeping the caller's note object on
            // the line.
            pnl.setPackingNote(pn);
        }
        pdPackingNoteLine.remove(obj.getID());
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && (pn.getBulkPackingNoteID() > 0
                && pn.getBulkPackingNoteID() != pn.getID())) {
            pdPackingNoteLine.updateCustomerPNline(pnl);
        }
    }

    @AbsTransactional(doCommit = true)
    public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
                                                                 long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts,
                                                                 long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
                                                                 boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException {
        boolean hasInternalCalcAndOverallUniqueID = false;
        // Internal calculation applies only when the module is active and garment ids are unique
        // across the database.
        hasInternalCalcAndOverallUniqueID = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID,
                sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSDateUtils.fromLongToDate(deliveryDate), origin,
                processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA, correctionReasonCodeID,
                hasInternalCalcAndOverallUniqueID);
    }

    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
        return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
    }

    public boolean existOtherPNNotCompleted(long packingNoteID, String pnReferenceNumber) throws ServerArchipelException {
        return pdPackingNote.existOtherPNNotCompleted(packingNoteID, null, pnReferenceNumber);
    }

    public int getAllDeliveryVariationsProductSum(long date, long customerId, long departmentId, long routeId,
                                                  long productId) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSDateUtils.fromLongToDate(date), customerId,
                departmentId, routeId, productId);
    }

    @AbsTransactional(doCommit = true)
    public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customerId, boolean checkLoan)
            throws ServerArchipelException {
        // Without a customer product list entry for the product, size and finishing method on the
        // delivery date, an unrelated loan is recorded for the delivered amount with nothing
        // returned or billed yet.
        if (checkLoan) {
            DeliveryVariations dv = obj;
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(), customerId,
                    dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc == null) {
                // add unrelated loan
                UnrelatedLoan ul = new UnrelatedLoan();
                ul.setCustomer(new Customer(customerId));
                ul.setProduct(dv.getProduct());
                ul.setSizeDefinition(dv.getSizeDefinition());
                ul.setStartDate(dv.getDeliveryDate());
                ul.setReferenceNumber(dv.getReference());
                ul.setDeliveredQty(dv.getAmount());
                ul.setExpectedReturnDate(dv.getEndDate());
                ul.setReturnedQty(0);
                ul.setCorrectedReturnedQty(0);
                ul.setBilledForLossQty(0);
                ul.setPackingNoteLineID(null);
                pdUnrelatedLoan.create(ul);
            }
        }
        // The delivery variation is created whether or not a loan was added.
        return pdDeliveryVariations.create(obj);
    }

    public List<DeliveryVariations> addZeroLines(CallbackObject progressBar, DTOStandardDelivery dtoStandardDelivery,
                                                 boolean isCalledFromDashboard) throws ServerArchipelException {
        return manualDeliveryVariationsService.addZeroLines(progressBar, dtoStandardDelivery, isCalledFromDashboard);
    }

    public List<DeliveryVariations> copyDeliveryStandard(CallbackObject progress,
                                                         DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException {
        return manualDeliveryVariationsService.copyDeliveryStandards(progress, dtoStandardDelivery, isCalledFromDashboard);
    }

    public List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dtoManualDV)
            throws ServerArchipelException {
        return manualDeliveryVariationsService.addAverageOrders(progress, dtoManualDV);
    }

}
