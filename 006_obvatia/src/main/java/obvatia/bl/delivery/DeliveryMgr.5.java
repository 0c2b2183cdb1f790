package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.DTOArrayList2;
import obvatia.dto.DTONumberBoolean;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Implementation of DeliveryMgr interfaces for boundary code.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional()
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDBusinessUnit pdBusinessUnit;
    private PDDepartment pdDepartment;
    private PDStop pdStop;


    /**
     * Logs a summary of the selection criteria to the progress log, then hands the whole cleanup
     * to deliveryService. Cancellation is caught and reported, and endProcess always runs.
     */
    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate,
            long ltoDeliveryDate, long lfromCreationDate, long ltoCreationDate, long minCustomerNo, long maxCustomerNo,
            long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
            int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4,
            boolean origin5, boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10,
            boolean origin14, int action, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer,
            boolean excludeRental) throws ServerArchipelException {
        int nrRecords = 0;
        Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
        Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
        Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
        Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "CleanUpDeliveryVariations",
                "CleanUpDeliveryVariations", getSession(), true);

        try {

            proxyPL.startProcess();
            proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + (getResourceBundle().getString(" proxyPL_Message1")) + " "
                    + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));

            proxyPL.setMessage(" ");

            if (onlyCurrentBUForDataHistory) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString() + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + toDeliveryDate.toString());

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString() + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + toCreationDate.toString());

            // A -1 bound means the range is open. For the log it is shown as 0 to 999999999 for
            // customers and 0 to 999999 for distribution points, but the raw -1 values are what is
            // passed to the service.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " "
                    + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " "
                    + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
                    + (onlyCurrentBUForCustomer ? (" " + getResourceBundle().getString("proxyPL_Message155")) : ""));

            // Department bounds are logged as given, with no -1 substitution.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + String.valueOf(minDepartmentCode) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + String.valueOf(maxDepartmentCode));

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " "
                    + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " "
                    + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));

            // status, quantity and type each log a message for 1, for 2, and a third message for
            // any other value.
            if (status == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
            } else if (status == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
            }

            if (quantity == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
            } else if (quantity == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
            }

            if (type == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
            } else if (type == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
                    + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
                    + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "") + " "
                    + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "")
                    + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
                    + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " "
                    + (origin6 ? getResourceBundle().getString("electronic_order") : "") + " "
                    + (origin7 ? getResourceBundle().getString("replacement") : "") + " "
                    + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
                    + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
                    + (origin10 ? getResourceBundle().getString("lblRejected") : "")
                    + (origin14 ? getResourceBundle().getString("lblInscan") : ""));

            // Builds a separator of 110 dashes, starting from one dash and adding one dash per
            // pass.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 110)
                ABSStringUtils.concatenateStringsToStringBuilder(result, "-");
            String line = result.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
            proxyPL.setMessage(line);

            nrRecords = deliveryService.cleanUpDeliveryVariationsProcess(proxyPL, lfromDeliveryDate, ltoDeliveryDate, lfromCreationDate,
                    ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
                    maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8,
                    origin9, origin10, origin14, action, onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);

        } catch (ProcessCancelledException pce) {
            // nrRecords stays 0 if the service is cancelled, because it is assigned only when the
            // service returns normally. So the cancel message always reports 0.
            proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));
        } finally {
            proxyPL.endProcess(getSession());
        }
    }


    @AbsTransactional(doCommit = true)
    public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
            throws ServerArchipelException {

        // A null progress listener is passed, so processing a delivery note reports no progress.
        deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress,
            long employeeID, List<RouteControl> routeControls,
            List<CustomerLink> customers, List<DepartmentLink> departments,
            List<DistributionPointLink> distributionPoints, long ldeliveryDate,
            long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, String dialogCode,
            long processingBusinessUnitId,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes,
            int plantDepartmentSelection, long deliveryScansReferenceDateL,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli,
            long cleanroomBatchID)
            throws ServerArchipelException {

        // fromBatchDeliveryNote is true only when dialogCode equals "GarmentDeliveryNote",
        // ignoring case; a null dialogCode leaves it false, and showAllInOutscanSort is always
        // passed as false from here.
        boolean fromBatchDeliveryNote = false;
        if (dialogCode != null) {
            fromBatchDeliveryNote = "GarmentDeliveryNote".equalsIgnoreCase(dialogCode);
        }

        // The call goes through runThroughProxy(this) rather than a plain this-call, so the
        // @AbsTransactional(doCommit = true) on the target overload takes effect; a direct
        // self-call would skip the proxy and its transaction settings.
        return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, false,
                processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId,
                customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
                deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress,
            long employeeID,
            ArrayList routeControls,
            List<CustomerLink> customers,
            List<DepartmentLink> departments,
            ArrayList distributionPoints, long ldeliveryDate,
            long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort,
            String dialogCode, long processBU,
            boolean finalizePackingNotes,
            long cleanroomBatchID,
            long internalBusinessUnitId,
            long internalPlantDepartmentId) throws ServerArchipelException {

        // Goes through the proxy for the same reason as the other overload, so the committing
        // overload runs with its own transaction settings.
        return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort,
                processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId,
                null, 1, finalizePackingNotes, 0, ABSDateUtils.fromDateToLong(null), null, 1,
                cleanroomBatchID);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID,
            List<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments,
            List<DistributionPointLink> distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode,
            long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID)
            throws ServerArchipelException {

        // Both dates are converted here, and the service receives Date objects instead of the
        // longs.
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date deliveryScansReferenceDate = ABSDateUtils.fromLongToDate(deliveryScansReferenceDateL);

        // Start caching
        Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

        return deliveryService.generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU,
                dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed,
                deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryPointsPerCustomerId, noOfColli,
                deliveryDate, deliveryScansReferenceDate);

    }


    @AbsTransactional(doCommit = true)
    public DTOArrayList2 generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID,
            ArrayList routeControls, ArrayList<GarmentBatchCustDep> customerDepartments,
            long plantDepartmentID, BatchJobContent bjc,
            boolean showAllInOutscanSort, long processBU,
            long internalBusinessUnitID,
            long internalPlantDepartmentID)
            throws ServerArchipelException {

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        ArrayList errors = null;
        ArrayList errorsPerBatch = null;
        List<CustomerLink> customers = null;
        List<DistributionPointLink> distributionPoints = null;
        List<DepartmentLink> departments = null;
        distributionPoints = new ArrayList<DistributionPointLink>();
        // Every batch uses the single distribution point link -1, while customers and departments
        // are refilled per batch.
        distributionPoints.add(new DistributionPointLink(-1));
        customers = new ArrayList<CustomerLink>();
        departments = new ArrayList<DepartmentLink>();

        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch",
                    getSession());
        }

        try {
            if (progress != null) {
                proxyPL.startProcess();
            }

            DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
            dnp.initialize(new PropertiesChecked(null));

            for (int i = 0; i < customerDepartments.size(); i++) {

                GarmentBatchCustDep batch = customerDepartments.get(i);
                // The same list instances are reused for each batch, so they must be cleared
                // before that batch's customer and department are added.
                customers.clear();
                departments.clear();
                errorsPerBatch = new ArrayList<Object>();

                customers.add(new CustomerLink(batch.getCustomerID()));
                // a given department is only added when it is delivered on the batch delivery date
                if (batch.getDepartmentID() <= 0 || pdDepartment.isDepartmentDeliveredOnDate(batch.getDepartmentID(), batch.getDeliveryDate())) {
                    departments.add(new DepartmentLink(batch.getDepartmentID()));
                }

                // The list is created lazily inside the loop, so an empty customerDepartments
                // leaves errors null until the catch block or the result DTO.
                if (errors == null) {
                    errors = new ArrayList();
                }

                DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
                buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitID);

                PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
                pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentID)
                        .setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);

                DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
                po.setEmployeeID(employeeID).setDeliveryDate(batch.getDeliveryDate()).setBuDto(buDto);

                // packing notes are not finalized for the workstation modes 3, 4 and 7
                int delNotePrintAndProcessing = ServerSessionMgr.getCurrentSession().getWorkstation().getDelNotePrintAndProcessing();
                boolean finalizePackingNotes = delNotePrintAndProcessing != 3 && delNotePrintAndProcessing != 4
                        && delNotePrintAndProcessing != 7;

                // The generator returns a mixed list: created PackingNote objects and error
                // entries share one list, and the first element is checked below.
                errorsPerBatch = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null, 1,
                        finalizePackingNotes, 0, null, null, batch.getID(), null, null, po, pnlpo);

                // The packing note number is written back onto the batch only when the first
                // returned element is a PackingNote, so callers can see it in customerDepartments
                // through the returned DTO.
                if (!errorsPerBatch.isEmpty() && errorsPerBatch.get(0) instanceof PackingNote) {
                    batch.setPackingNoteNumber(new DTONumberBoolean(-1L, ((PackingNote) errorsPerBatch.get(0)).getNoteNumber(), false));
                }

                errors.addAll(errorsPerBatch);

            }
            // nrDN counts only the PackingNote entries across all batches; error strings and other
            // objects are skipped.
            Iterator it = errors.iterator();
            int nrDN = 0;
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof PackingNote) {
                    nrDN += 1;
                }
            }

            if (proxyPL != null) {
                proxyPL.setMessage("   ");
                proxyPL.setMessage(
                        getResourceBundle().getString("msgTotalOf") + " " + nrDN + " " + getResourceBundle().getString("msgDeliverynotesCreated"));
            }

        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setMessage("Error: " + e.getMessage());
            }
            if (errors == null) {
                errors = new ArrayList();
            }
            errors.add("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);

        } finally {
            // Guarded by progress rather than proxyPL, which matches because proxyPL is created
            // only when progress is non-null.
            if (progress != null) {
                proxyPL.endProcess(getSession());
            }
        }

        // The returned DTO carries the collected errors and notes, which can be null when there
        // are no batches, together with the batches that were updated in place.
        DTOArrayList2 returnResultsList = new DTOArrayList2(-1, errors, customerDepartments);

        return returnResultsList;

    }

    @AbsTransactional(doCommit = true)
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(
            long processingBusinessUnitId,
            long routeId,
            long customerId, long dateL,
            long deliverypointId) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(dateL);
        // The stop list is looked up by plant, so the business unit is first mapped to its plant
        // ID.
        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
        return pdStop.getStopListOfCustomerAndDeliveryPoint(processingPlantID, routeId, customerId, date, deliverypointId);
    }

}
