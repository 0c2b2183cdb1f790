package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.BatchJobContent;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
public class PackingNoteGenerator implements MethodObject{

    /**
     * Orders delivery variations so that those with a reason code come before those without,
     * rent-quantity updates before others, and reason codes with inventory trigger 3 first, while
     * sample issues sink behind non-sample ones. The tests are not symmetric, so two entries can
     * each compare as -1 against the other, and sorts that check the comparator contract may
     * reject such input.
     */
    public static class MyNegativeRQADeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {

        @Override
        public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

            // The first matching clause decides the result; the checks on dv1 run before the
            // mirrored checks on dv2, so when both carry trigger 3, dv1 is reported as smaller.
            if ((dv1.getReasonCode() != null && dv2.getReasonCode() == null)
                    || (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())
                    || ((dv1.getReasonCode() != null) && dv1.getReasonCode().getInventoryTrigger() == 3)
                    || (((dv1.getReasonCode() != null) && (dv2.getReasonCode() != null))
                    && (dv2.getReasonCode().getInventoryTrigger() != 3) && (!dv1.getReasonCode().isSampleIssue()))) {
                return -1;
            } else if ((dv1.getReasonCode() == null && dv2.getReasonCode() != null)
                    || (!dv1.isUpdateRentQty() && dv2.isUpdateRentQty())
                    || (((dv2.getReasonCode() != null) && dv2.getReasonCode().getInventoryTrigger() == 3))
                    || (((dv1.getReasonCode() != null) && (dv2.getReasonCode() != null))
                    && (dv1.getReasonCode().isSampleIssue()) && (!dv2.getReasonCode().isSampleIssue()))) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Only variations for the same product, size definition and finishing method are ordered
     * against each other; any other pair compares as equal, so a stable sort keeps differing items
     * in their input order.
     */
    public static class MyAmountDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {
        boolean forLLG = false;

        public MyAmountDeliveryVariationsComparator(boolean forLLG) {
            this.forLLG = forLLG;
        }

        @Override
        public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
            if (dv1.getProduct().equals(dv2.getProduct()) && dv1.getSizeDefinition().equals(dv2.getSizeDefinition())
                    && dv1.getFinishingMethod().equals(dv2.getFinishingMethod())) {
                // In the forLLG mode, two negative amounts are ordered by ascending processing
                // priority and the amount rules below are skipped. A positive dv1 that did not
                // come from origin 1 and has a reason code with a trigger other than 11 is put
                // after dv2.
                if (forLLG) {
                    if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
                        return Integer.compare(dv1.getProcessingPrio(), dv2.getProcessingPrio());
                    } else if (dv1.getAmount() > 0 && dv1.getOrigin() != 1 && (dv1.getReasonCode() != null)
                            && dv1.getReasonCode().getInventoryTrigger() != 11) {
                        return 1;
                    }
                }

                // For two negative amounts, rent-quantity updates come first, whatever the size of
                // the amounts.
                if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
                    if (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()) {
                        return -1;
                    }
                    if (!dv1.isUpdateRentQty() && dv2.isUpdateRentQty()) {
                        return 1;
                    }
                }

                // In all other cases larger amounts come first, for example 5 sorts before 2 and 2
                // before -3.
                return Integer.compare(dv2.getAmount(), dv1.getAmount());
            }
            return 0;
        }
    }

    /**
     * A key for one stop per ID and customer, built so that it can be used in hashed collections.
     */
    public static class UniqueRouteStop {
        private long ID;
        private long customerID;

        public UniqueRouteStop(long ID, long customerID) {
            this.ID = ID;
            this.customerID = customerID;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof UniqueRouteStop)) {
                return false;
            }

            UniqueRouteStop r = (UniqueRouteStop) obj;
            return (ID == r.ID && customerID == r.customerID);
        }

        @Override
        public int hashCode() {
            // The two numbers are joined as text before hashing, so ID 1 with customer 23 and ID
            // 12 with customer 3 both become "123" and share a hash code. equals still tells them
            // apart.
            return (("" + ID) + customerID).hashCode();
        }
    }

    private DeliveryService deliveryService;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDRouteControl pdRouteControl;
    private PDCleanCountDelivery pdCleanCountDelivery;
    private PDDeliveryScan pdDeliveryScan;
    private PDCommunicationMethod pdCommunicationMethod;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private boolean hasOrderBasedSortingModule;
    private boolean hasUniqueBundles;
    private boolean hasLoadOptimiser;
    private boolean generatePrePackingNotes;
    private boolean isCalledFromDashBoard;
    private int fillDeliveredAmount;
    private int settingForcePickingFromStock;
    private int settingProductTransportArticles;
    private ArrayList<String> dvToBeUpdated;

    /**
     * A positive customer reduce factor sets the pre-packing status. The reduce factor itself is
     * only set when the standard reduction is 0 or 1. Values 1 to 3 are copied as they are. Values
     * above 4 are capped at 4, except 6 with a standard reduction of 0. A factor of exactly 4
     * leaves the note's reduce factor unchanged.
     */
    private void computeStatusAndReduceFactorForPrePackingNotes(PackingNote pn, int customerLinenReduceFactor,
                                                                int standardDeliveryLinenReduction) {
        if (customerLinenReduceFactor > 0) {
            pn.setStatus(calculatePrePackingNoteStatus());
            if (standardDeliveryLinenReduction == 0 || standardDeliveryLinenReduction == 1) {
                if (customerLinenReduceFactor < 4) {
                    pn.setReduceFactor(customerLinenReduceFactor);
                } else if (customerLinenReduceFactor > 4
                        && !(customerLinenReduceFactor == 6 && standardDeliveryLinenReduction == 0)) {
                    pn.setReduceFactor(4);
                }
            }
        }
    }

    /**
     * Max cart quantities are only loaded when the load optimiser is active, the line is not from
     * an exchange cart, and the customer has auto load packing switched on.
     */
    private void setMaxCartQty(PackingNoteLine pnl, PackingNote pn, boolean fromExchangeCart)
            throws ServerArchipelException {
        if (!fromExchangeCart && hasLoadOptimiser) {
            // Load the department and the customer's auto load packing flag when not yet available
            if (pn.getDistributionPoint().getDepartment() == null) {
                pdDistributionPoint.loadInfo(pn.getDistributionPoint());
                pdDepartment.loadInfo(pn.getDistributionPoint().getDepartment());
                String autoLoadPacking = (String) HelperService.getObjectByCode("CUSTOMER", "AUTOLOADPACKING", 1,
                        new String[]{"CUSTOMER_ID"},
                        new Object[]{Long.valueOf(pn.getDistributionPoint().getDepartment().getCustomer().getID())});
                // Any stored value other than "Y", including null, switches auto load packing off.
                pn.getDistributionPoint().getDepartment().getCustomer().setAutoLoadPacking("Y".equals(autoLoadPacking));
            }
            if (pn.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
                pdPackingNoteLine.loadInfoRelatedToMaxCartQty(pnl, pn, settingProductTransportArticles);
            }
        }
    }

    /**
     * Adds the amounts of pnl into every existing line that has the same product, size and
     * finishing method. If there is no such line, pnl itself is attached to the note as a new
     * insert. A null note is ignored.
     */
    public void addOrChangeExistingPNL(PackingNote pn, PackingNoteLine pnl) {
        boolean pnlFound = false;
        if (pn != null) {
            if (pn.getAllPackingNoteLines() != null) {
                for (PackingNoteLine packingNoteLine : pn.getAllPackingNoteLines()) {
                    if (packingNoteLine.getProduct().getID() == pnl.getProduct().getID()
                            && packingNoteLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
                            && packingNoteLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {

                        // A line that is still pending insert keeps its 'I' flag, so it is
                        // inserted rather than updated.
                        if (packingNoteLine.getDbFlag() != 'I') {
                            packingNoteLine.setDbFlag('U');
                        }
                        packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + pnl.getDeliveredAmount());
                        packingNoteLine.setToBeDeliveredAmount(
                                packingNoteLine.getToBeDeliveredAmount() + pnl.getToBeDeliveredAmount());
                        // Actual delivery is raised by the to-be-delivered amount of pnl, not by
                        // its delivered amount.
                        packingNoteLine
                                .setActualDelivery(packingNoteLine.getActualDelivery() + pnl.getToBeDeliveredAmount());
                        packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() + pnl.getVariationAmount());

                        pnlFound = true;
                    }
                }
            }

            if (!pnlFound) {
                pnl.setDbFlag('I');
                pnl.setPackingNote(pn);
                if (pn.getAllPackingNoteLines() == null) {
                    pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
                }
                pn.getAllPackingNoteLines().add(pnl);
            }
        }
    }

    /**
     * Removes every product-list entry that already has a matching line with a nonzero delivered
     * or auto-replacement quantity on any of the generated notes. Removal goes through the
     * iterator, so the list can be changed while it is being looped over.
     */
    public void deleteAlreadyProcessedPLPC(ArrayList<ProductListPerCustomer> plpcList, ArrayList<PackingNote> generatePackNotes) {
        Iterator<ProductListPerCustomer> plpcIt = plpcList.iterator();
        boolean isPLPCRemoved = false;

        while (plpcIt.hasNext()) {
            ProductListPerCustomer plpc = plpcIt.next();
            for (PackingNote pn : generatePackNotes) {
                if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
                    for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                        if (isPNLForPLPC(plpc, pnl) && (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)) {
                            plpcIt.remove();
                            isPLPCRemoved = true;
                            break;
                        }
                    }
                    // After a removal the loop moves on to the next entry, so each entry is
                    // removed at most once.
                    if (isPLPCRemoved) {
                        isPLPCRemoved = false;
                        break;
                    }
                }
            }
        }
    }

    private boolean isPNLForPLPC(ProductListPerCustomer plpc, PackingNoteLine pnl) {
        return pnl.getProduct().getID() == plpc.getProduct().getID()
                && pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
                && pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID();
    }

    public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
        this.generatePrePackingNotes = generatePrePackingNotes;
    }

    /**
     * Groups the variations by reference. The TreeMap keeps the references in ascending order, and
     * within each group the input order is kept.
     */
    public Map<String, List<DeliveryVariations>> splitDeliveryVariationsByReference(
            ArrayList<DeliveryVariations> deliveryVariations) {
        Map<String, List<DeliveryVariations>> deliveryVariationsPerReference = new TreeMap<>();

        for (DeliveryVariations dv : deliveryVariations) {
            String dvReference = dv.getReference();
            // Variations without a reference are grouped under a key that sorts last
            if (dvReference == null || "".equals(dvReference)) {
                // A null or empty reference is replaced by this placeholder so that those
                // variations form a single group.
                dvReference = "ZZZZZZZZZZZZZZZ";
            }
            if (deliveryVariationsPerReference.containsKey(dvReference)) {
                deliveryVariationsPerReference.get(dvReference).add(dv);
            } else {
                deliveryVariationsPerReference.put(dvReference, new ArrayList<>(Arrays.asList(dv)));
            }
        }
        return deliveryVariationsPerReference;
    }

    /**
     * Generates notes for every active distribution point of the customer, for the next delivery
     * day after today. The number of containers is then stored on the first note that was
     * returned.
     */
    public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers,
                                               Date productionDate) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(
                customerID, -1, -1, -1, -1, -1, -1, -1, -1);
        Date currentDate = Date.valueOf(LocalDate.now());
        Date deliveryDate;
        try {
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(
                    ABSDateUtils.getDatePlusDays(currentDate, 1), customerID, -1, 1, true, false);
        } catch (ServerArchipelException ex) {
            // If no scheduled delivery date can be found, the delivery date falls back to one week
            // from today.
            deliveryDate = ABSDateUtils.getDatePlusDays(currentDate, 7);
        }

        Time packDeadlineDate = Time.valueOf(LocalTime.now());
        int ssRestrictGeneratePN = -1;
        int generatePackingNotesForRouteInProgres = 0;
        String minPackingDepartmentCode = "";
        String maxPackingDepartmentCode = "ZZZZZZZZZZ";
        ArrayList<PackingNote> packingNotes = generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, "InScan", 3, "", ssRestrictGeneratePN, generatePackingNotesForRouteInProgres, null,
                null, minPackingDepartmentCode, maxPackingDepartmentCode, false);
        if (packingNotes != null && !packingNotes.isEmpty()) {
            PackingNote packingNote = packingNotes.get(0);
            pdPackingNote.updateColumn("PACKINGNOTE", "NUMBEROFCOLLI", packingNote.getID(), noOfContainers);
        }
    }

    public ArrayList<String> getDvToBeUpdated() {
        return dvToBeUpdated;
    }

    public void setDvToBeUpdated(ArrayList<String> dvToBeUpdated) {
        this.dvToBeUpdated = dvToBeUpdated;
    }

    /**
     * A note that already has a positive ID is stored; a new note is created. In both cases its
     * delivery scans are then linked to the note's ID, and for a new note that ID is only known
     * after the create.
     */
    public void processDeliveryScansOnPackingNote(BatchJobContent bjc, Status cancelStatus, PackingNote pn,
                                                  List<DeliveryVariations> sCounts, List<CleanCountDelivery> cCounts, boolean hasOutScanNoDelivery,
                                                  boolean hasBatchJob) throws TransactionShouldNotBeCommittedException, ServerArchipelException {
        try {
            if (pn.getID() > 0) {
                deliveryService.genericStore(pn);
                pdDeliveryScan.updatePNDeliveryScans(pn.getDeliveryScans(), pn.getID(), false);
            } else {
                // A new note from a batch job without out-scan-no-delivery is cancelled when all
                // its lines deliver nothing and no container has a gross weight. The note is still
                // created, but with the cancel status.
                if (!hasOutScanNoDelivery && hasBatchJob) {
                    boolean emptyPackingNote = true;
                    List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
                    Iterator<PackingNoteLine> packingNoteLinesIterator = packingNoteLines.iterator();
                    while (packingNoteLinesIterator.hasNext()) {
                        PackingNoteLine packingNoteLine = packingNoteLinesIterator.next();
                        if (packingNoteLine.getDeliveredAmount() != 0) {
                            emptyPackingNote = false;
                        }
                    }

                    if (emptyPackingNote) {
                        List<PackingNoteContainer> packingNoteContainers = pn.getAllPNContainers();
                        if (null != packingNoteContainers && !packingNoteContainers.isEmpty()) {
                            Iterator<PackingNoteContainer> packingNoteContainerIterator = packingNoteContainers
                                    .iterator();
                            while (packingNoteContainerIterator.hasNext()) {
                                PackingNoteContainer packingNoteContainer = packingNoteContainerIterator.next();
                                if (null != packingNoteContainer && packingNoteContainer.getGrossWeight() != 0) {
                                    emptyPackingNote = false;
                                }
                            }
                        }

                        if (emptyPackingNote) {
                            pn.setStatus(cancelStatus);
                        }
                    }
                }
                deliveryService.genericCreate(pn);
                pdDeliveryScan.updatePNDeliveryScans(pn.getDeliveryScans(), pn.getID(), false);
            }
        } catch (ServerArchipelException ex) {
            // A storage failure is rethrown as a different exception type, which marks the
            // transaction as not to be committed.
            throw new TransactionShouldNotBeCommittedException(ex.getMessage(), ex);
        }
        // Soil and clean counts are only marked as processed when a batch job content is given.
        if (bjc != null) {
            for (DeliveryVariations dvSoilCount : sCounts) {
                dvSoilCount.setProcessed(true);
                dvSoilCount.setPackingNote(pn);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, true);
            }
            pdCleanCountDelivery.updateCleanCounts(cCounts);
        }
    }

    public void incrementProcessedPackingNotes(DTONumber2 result) {
        result.setNumber(result.getNumber() + 1);
    }

    public void outputMsg(ProxyCallbackProgressListenerWithLogger proxyPL, PackingNote packingNote, String previousStatus,
                          String newStatus) {
        outputMsg(proxyPL, packingNote, previousStatus, newStatus, false);
    }

    public void outputMsg(ProxyCallbackProgressListenerWithLogger proxyPL, PackingNote packingNote, String previousStatus,
                          String newStatus, boolean errorMsg) {
        // Builds one fixed-width row: the note number, the customer name cut to 25 characters, the
        // department, the distribution point, the delivery date and both statuses. Each field is
        // padded to its column width.
        String outputMsg = ABSStringUtils.rightPad(String.valueOf(packingNote.getNoteNumber()), 20, ' ')
                + ABSStringUtils.rightPad(packingNote.getCustomer().getName().length() > 25
                ? packingNote.getCustomer().getName().substring(0, 25)
                : packingNote.getCustomer().getName(), 25, ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDepartment().getNumber()), 10, ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDistributionPoint().getDistributionPointNumber()), 10,
                ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDeliveryDate()), 20, ' ')
                + ABSStringUtils.rightPad(previousStatus, 20, ' ') + ABSStringUtils.rightPad(newStatus, 20, ' ');
        if (errorMsg) {
            proxyPL.setErrorMessage(outputMsg);
        } else {
            proxyPL.setMessage(outputMsg);
        }
    }

    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException {
        // Notes with origin 3 do not update the route control. This is the origin used when notes
        // are generated from an inscan.
        if (pn.getOrigin() != 3) {
            pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
        }
    }

    /**
     * Consignment notes are only generated when pnObj is a packing note marked for printing. The
     * communication method is loaded first, but only when the bag transfer module is active.
     */
    public void generateConsignmentNotes(ProxyCallbackProgressListenerWithLogger proxyPL, Object pnObj, PackingNote pnGenerate,
                                         List<ConsignmentNote> consNotesToBePrinted) throws ServerArchipelException {
        if (pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote()) {
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTRANSFER) && pnGenerate.getCustomer() != null
                    && pnGenerate.getCustomer().getCommunicationMethod() != null
                    && pnGenerate.getCustomer().getCommunicationMethod().getID() > 0) {
                pdCommunicationMethod.loadInfo(pnGenerate.getCustomer().getCommunicationMethod());
            }

            // Level 2 limits the notes to the department, and level 3 limits them to the delivery
            // point. Any other level passes -1 and null, which apply no such limit.
            long depNumber = pnGenerate.getCustomer().getConsignmentNoteLevel() == 2
                    ? pnGenerate.getDepartment().getNumber()
                    : -1;
            String delPoint = pnGenerate.getCustomer().getConsignmentNoteLevel() == 3
                    ? pnGenerate.getDeliveryPoint().getCode()
                    : null;
            List<ConsignmentNote> consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL,
                    pnGenerate.getDeliveryDate(), pnGenerate.getCustomer(), null, null, depNumber, depNumber,
                    delPoint, delPoint, null, true, pnGenerate.getReferenceNumber(), null);
            if (!ABSCollectionsUtils.isEmpty(consNotes)) {
                consNotesToBePrinted.addAll(consNotes);
            }
        }
    }

    public void setFillDeliveredAmount(int fillDeliveredAmount) {
        this.fillDeliveredAmount = fillDeliveredAmount;
    }

    public void setSettingForcePickingFromStock(int settingForcePickingFromStock) {
        this.settingForcePickingFromStock = settingForcePickingFromStock;
    }

    public void setHasOrderBasedSortingModule(boolean hasOrderBasedSortingModule) {
        this.hasOrderBasedSortingModule = hasOrderBasedSortingModule;
    }

    public void setHasUniqueBundles(boolean hasUniqueBundles) {
        this.hasUniqueBundles = hasUniqueBundles;
    }

    public void setCalledFromDashBoard(boolean isCalledFromDashBoard) {
        this.isCalledFromDashBoard = isCalledFromDashBoard;
    }
}
