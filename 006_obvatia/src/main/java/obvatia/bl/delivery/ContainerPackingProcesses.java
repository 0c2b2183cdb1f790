/*
 * Keeps a container's packing-note links, bulk packing note, unique item scans and delivered
 * quantities consistent while notes are added to or removed from a container at an outscan
 * workstation. The client first calls getContainerPackingInfo (or scanAlreadyPackedContainer for a
 * container packed before) to get a ContainerPackingDTO, sends the edited list back through
 * updateContainerPackingInfo, and finishes with processContainerPacking or parkPackingNotes. The
 * shared rule is that the last note in the DTO list is the one most recently added: it gets the
 * current container scan timestamp and the in-progress status. All state between calls travels in
 * the DTO and the database, not in fields of this class.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ContainerScanProcessing;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dtos.delivery.ConsignmentNoteGenerationInfo;
import obvatia.dtos.delivery.ContainerPackingDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerPackingInfo;
import obvatia.spring.IABSInjectable;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class ContainerPackingProcesses implements MethodObject, IABSInjectable {

    /**
     * Data-access and service collaborators used by every method; none of them holds per-request
     * state here, so each call works only from its arguments and the database.
     */
    private PDPackingNote pdPackingNote;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private DeliveryService deliveryService;
    private AppServerCache appServerCache;
    private ContainerScanProcessing containerScanProcessing;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDContainer pdContainer;
    private PDCustomer pdCustomer;
    private ScanService scanService;
    private PDUniqueItem pdUniqueItem;
    private PDScan pdScan;
    private PDContainerScan pdContainerScan;
    private UniqueItemLoadService uniqueItemLoadService;

    /**
     * Resets the quantities of the affected packing notes and updates the packing note container
     * and bulk packing note according to the current list of packing notes
     */
    public void updateContainerPackingInfo(ContainerPackingDTO containerPackingDTO) throws ServerArchipelException {
        PackingNote bulkPackingNote = containerPackingDTO.getBulkPackingNote();
        List<PackingNote> packingNotes = containerPackingDTO.getPackingNotes();
        PackingNoteContainer packingNoteContainer = containerPackingDTO.getPackingNoteContainer();

        // Quantities are reset before any link changes below, because resetPackingNotesQuantities
        // reads which notes are still linked to the bulk note; after
        // updateLinkForAllPackingNotesFromBulkToNull that query would no longer find them.
        resetPackingNotesQuantities(containerPackingDTO);

        // Chooses among five outcomes from the bulk note and the new list size. With a bulk note,
        // the list must hold at least one note, because both bulk branches read
        // packingNotes.get(0); an empty list there throws IndexOutOfBoundsException. Without a
        // bulk note, an empty list removes the container link, one note links directly, and two or
        // more get a new bulk note.
        if (bulkPackingNote != null) {
            if (packingNotes.size() == 1) {
                //if a bulk packing note exists and there is only 1 packing note left, that packing note becomes a 1-blow packing note and the bulk packing note is cancelled
                pdPackingNote.updatePackingNoteStatus(bulkPackingNote.getID(), appServerCache.getStatusID("PN", "40", getCurrentLocale()));
                pdPackingNote.updateLinkForAllPackingNotesFromBulkToNull(bulkPackingNote.getID());//unlink all packing notes

                // The container stays tied to a single packing note ID, so when the first
                // remaining note is not that one, the link is moved to it; for example, removing
                // note 101 from the list [101, 102] leaves 102 and relinks the container to 102.
                if (packingNotes.get(0).getID() != packingNoteContainer.getPackingNoteID()) {
                    //the packing note currently set on the packing note container might need to change
                    linkPackingNoteContainerToPackingNote(packingNotes.get(0), packingNoteContainer);
                }

                // Clearing the bulk note in the DTO tells the caller that the container is now
                // packed for a single note.
                containerPackingDTO.setBulkPackingNote(null);
            } else {
                //refresh the bulk packing note lines for the remaining packing notes
                deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);

                if (packingNotes.get(0).getID() != packingNoteContainer.getPackingNoteID()) {
                    //the packing note currently set on the packing note container might need to change
                    linkPackingNoteContainerToPackingNote(packingNotes.get(0), packingNoteContainer);
                }

                // The last list element counts as the note just added, so only it gets a fresh
                // timestamp and the in-progress status.
                updatePackingNoteContainerScanTimestamp(packingNotes.get(packingNotes.size() - 1), Timestamp.valueOf(LocalDateTime.now()));
                pdPackingNote.updatePackingNoteStatusInProgress(packingNotes.get(packingNotes.size() - 1).getID());
            }
        } else {
            if (packingNotes.isEmpty()) {
                //remove packing note container linked to container ID
                pdPackingNoteContainer.remove(packingNoteContainer.getID());

                // The -1 IDs mark the DTO's container as no longer stored, since its database row
                // was just removed.
                packingNoteContainer.setID(-1);
                packingNoteContainer.setPackingNoteID(-1);
                containerPackingDTO.setPackingNoteContainer(packingNoteContainer);
            } else if (packingNotes.size() == 1) {
                //this is a simple case. Create a new packing note container and link to packing note no. 1
                PackingNoteContainer pnc = createPackingNoteContainer(packingNotes.get(0), packingNoteContainer);
                containerPackingDTO.setPackingNoteContainer(pnc);

                updatePackingNoteContainerScanTimestamp(packingNotes.get(0), Timestamp.valueOf(LocalDateTime.now()));
                pdPackingNote.updatePackingNoteStatusInProgress(packingNotes.get(0).getID());
            } else {
                //at least 2 packing notes
                containerPackingDTO.setBulkPackingNote(deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packingNotes));

                PackingNote lastAddedPackingNote = packingNotes.get(packingNotes.size() - 1);
                updatePackingNoteContainerScanTimestamp(lastAddedPackingNote, Timestamp.valueOf(LocalDateTime.now()));
                pdPackingNote.updatePackingNoteStatusInProgress(lastAddedPackingNote.getID());
            }
        }

    }

    /**
     * Builds the set of notes whose unique-item scans and quantities must be undone before the
     * list is applied again, then resets them.
     */
    private void resetPackingNotesQuantities(ContainerPackingDTO containerPackingDTO) throws ServerArchipelException {
        //1) get a list of packing notes that will be reset
        List<PackingNote> packingNotes;
        if (containerPackingDTO.getBulkPackingNote() != null) {
            List<PackingNote> packingNotesLinkedToBulk = pdPackingNote.getPackingNotesLinkedToBulkPackingNote(containerPackingDTO.getBulkPackingNote().getID());
            // Notes linked to the bulk note in the database are merged with the notes in the DTO,
            // so a note the client just removed is still reset; distinct() drops repeats by
            // PackingNote equality, so a note present in both lists is reset once.
            packingNotes = Stream.concat(packingNotesLinkedToBulk.stream(), containerPackingDTO.getPackingNotes().stream()).distinct().collect(Collectors.toList());
        } else {
            packingNotes = getPackingNotesWhenNoBulkPackingNoteExists(containerPackingDTO);
        }

        //2) reset the quantities of these packing notes
        resetQuantitiesForPackingNotes(packingNotes);
    }

    /**
     * With no bulk note, exactly two DTO notes are returned as they stand; an empty DTO list falls
     * back to the one note currently linked to the container; a list of one or of three or more
     * yields an empty list, so nothing is reset.
     */
    private List<PackingNote> getPackingNotesWhenNoBulkPackingNoteExists(ContainerPackingDTO containerPackingDTO) throws ServerArchipelException {
        if (containerPackingDTO.getPackingNotes().size() == 2) {
            return containerPackingDTO.getPackingNotes();
        } else {
            List<PackingNote> packingNotes = new ArrayList<>();
            if (containerPackingDTO.getPackingNotes().isEmpty()) {
                //use the packing note currently linked to the packing note container
                PackingNote packingNote = pdPackingNoteContainer.getPackingNoteForContainer(containerPackingDTO.getPackingNoteContainer().getID());
                packingNotes.add(packingNote);
            }
            //otherwise an empty list: nothing to reset
            return packingNotes;
        }
    }

    /**
     * Reloads the lines of each packing note and, if any line has a unique pool product,
     * undoes the unique item scans and resets the delivered and scanned quantities of those lines
     */
    private void resetQuantitiesForPackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
        for (PackingNote pn : packingNotes) {
            // Lines are reloaded from the database instead of taken from the DTO, so the filter
            // below sees the stored products.
            pn.setAllPackingNoteLines(pdPackingNoteLine.getPackingNoteLines(pn.getID()));

            List<Long> packingNoteLineIDsWithUniqueProducts = pn.getAllPackingNoteLines().stream()
                .filter(pnl -> pnl.getProduct().isUniquePoolItem())
                .map(PersistentObject::getID)
                .collect(Collectors.toList());
            // Only notes with at least one unique-pool line are touched; notes holding only
            // non-unique products keep their quantities and scans.
            if (!packingNoteLineIDsWithUniqueProducts.isEmpty()) {
                undoScansFromPN(pn.getNoteNumber());

                // The reset covers only the unique-pool lines collected above, not every line of
                // the note.
                pdPackingNoteLine.resetPackingNoteLineDeliveredAndScannedQuantities(packingNoteLineIDsWithUniqueProducts);
            }
        }
    }

    /**
     * Every unique item linked to the note by its note number, not its ID, has its outscan undone
     * one at a time.
     */
    private void undoScansFromPN(long packingNoteNumber) throws ServerArchipelException {
        List<Long> uniqueItemIDs = pdUniqueItem.getUniqueItemIDsLinkedToPackingNote(packingNoteNumber);
        for (long ui : uniqueItemIDs) {
            undoOutscanPoolItem(ui, packingNoteNumber);
        }
    }

    /**
     * Undoes one outscan in four steps: resets the item row, writes a cancelled transaction for
     * it, detaches the scan from the packing note, then corrects the wash count from the item as
     * loaded before these updates.
     */
    private void undoOutscanPoolItem(long uniqueItemID, long packingNoteNumber) throws ServerArchipelException {
        //get unique item
        UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItemPool(uniqueItemID, false);

        pdUniqueItem.updateUniqueItemForUndoOutscan(uniqueItem.getID());
        scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
        pdScan.unlinkPackingNoteFromScan(packingNoteNumber, uniqueItemID);

        updateUniqueItemWashes(uniqueItem);
    }

    private void updateUniqueItemWashes(UniqueItem uniqueItem) throws ServerArchipelException {
        char countWashesAt = getStringSettingValue(getCurrentPlant(), "COUNTWASHESAT").charAt(0);

        //Reduce washesTotal of the Unique Item by one,
        //but only if setting COUNTWASHESAT = O, or I with the previous stay equal to the stay looked up below
        long stayID = appServerCache.getStayID(1, 20, getCurrentLocale());
        // The decrement needs both a matching setting case and a wash total above zero, so the
        // total never goes below zero; for example, a total of 5 becomes 4, and a total of 0 stays
        // 0.
        if ((countWashesAt == 'O'
            || (countWashesAt == 'I' && uniqueItem.getPrevStay().getID() == stayID))
            && uniqueItem.getWashesTotal() > 0) {
            pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() - 1);
        }
    }

    /**
     * Update the container scan timestamp of the packing note
     *
     * @param packingNote    packing note
     * @param scanTimestamp scan timestamp to set
     */
    private void updatePackingNoteContainerScanTimestamp(PackingNote packingNote, Timestamp scanTimestamp) throws ServerArchipelException {
        // Update the packing note container scan timestamp
        pdPackingNoteContainer.updateColumn("PACKINGNOTE", "CONTAINERSCANTIMESTAMP", packingNote.getID(), scanTimestamp);
        // The in-memory note is updated as well, so callers that keep using this object see the
        // same timestamp as the database.
        packingNote.setContainerScanTimestamp(scanTimestamp);
    }

    /**
     * Moves the container link to another note, bracketing the change with two container scans,
     * one with transaction type 0 before and one with type 545 after.
     */
    private void linkPackingNoteContainerToPackingNote(PackingNote packingNote, PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        //create a transaction with transaction type 0
        createContainerScanTransaction(packingNoteContainer.getContainer(), 0);

        pdPackingNoteContainer.updateColumn("PACKINGNOTECONTAINER", "PACKINGNOTE_ID", packingNoteContainer.getID(), packingNote.getID());
        packingNoteContainer.setPackingNoteID(packingNote.getID());

        // The container's last-packing-note details are refreshed between the two scans;
        // createContainerScanTransaction reloads the container before each scan, so the second
        // scan is built from the updated details.
        pdContainer.updateContainerLastPackingNoteInfo(packingNoteContainer.getContainer().getID(), packingNote.getNoteNumber(), packingNote.getDistributionPoint().getID());

        //create a transaction with transaction type 545
        createContainerScanTransaction(packingNoteContainer.getContainer(), 545);
    }

    /**
     * No scan is written unless the container's stay equals the stay the cache returns for the
     * given arguments; otherwise the method does nothing.
     */
    private void createContainerScanTransaction(Container container, long transactionID) throws ServerArchipelException {
        // add a scan only when the container is in the stay looked up below
        if (container.getStay().getID() == appServerCache.getStayID(2, 70, getCurrentLocale())) {
            // The container is reloaded before makeScan so the scan is built from current database
            // values, not from the copy in the DTO.
            pdContainer.loadInfo(container);
            ContainerScan cs = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), transactionID);
            pdContainerScan.create(cs);
        }
    }

    private PackingNoteContainer createPackingNoteContainer(PackingNote packingNote, PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        packingNoteContainer.setPackingNoteID(packingNote.getID());
        // The sequence number is the next free one for that packing note, so several containers
        // linked to one note get distinct numbers.
        packingNoteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNote.getID()));
        pdPackingNoteContainer.createInfo(packingNoteContainer);

        pdContainer.loadInfo(packingNoteContainer.getContainer());
        // The outscan transaction is processed only after the container row exists and the
        // container has been reloaded.
        containerScanProcessing.processContainerScanForOutscan(545, packingNote.getNoteNumber(), packingNote.getDistributionPoint().getID(), packingNoteContainer.getContainer());

        return packingNoteContainer;
    }

    /**
     * Returns exactly one of three results, in this order: a future packing note, an
     * already-packed flag, or the current packing state; if no packing note is found for the
     * container, the DTO comes back with none of these set.
     */
    public ContainerPackingDTO getContainerPackingInfo(long containerID) throws ServerArchipelException {
        ContainerPackingDTO dto = new ContainerPackingDTO();

        PackingNote futurePackingNote = pdPackingNote.getFuturePackingNoteByContainerID(containerID);
        if (futurePackingNote != null) {
            dto.setFuturePackingNote(futurePackingNote);
        } else if (pdContainer.isContainerAlreadyPacked(containerID)) {
            dto.setContainerAlreadyPacked(true);
        } else {
            populateContainerPackingDTO(containerID, dto);
        }

        return dto;
    }

    private void populateContainerPackingDTO(long containerID, ContainerPackingDTO dto) throws ServerArchipelException {
        PackingNote packingNote = pdPackingNote.getPackingNoteForContainerID(containerID);
        if (packingNote != null) {
            // Only the first packing note container of the note is placed in the DTO.
            dto.setPackingNoteContainer(packingNote.getAllPNContainers().get(0));

            if (packingNote.getBulkPackingNoteID() > 0) {
                //the packing note is linked to a bulk packing note
                PackingNote bulkPackingNote = new PackingNote(packingNote.getBulkPackingNoteID());

                dto.setBulkPackingNote(bulkPackingNote);
                dto.setPackingNotes(pdPackingNote.getPackingNotesLinkedToBulkPackingNote(packingNote.getBulkPackingNoteID()));
            } else {
                // The note's containers are reloaded before the note is returned as an immutable
                // one-element list, which callers cannot add to or sort.
                packingNote.setAllPNContainers(pdPackingNote.getAllPNContainers(packingNote.getID(), false));
                dto.setPackingNotes(List.of(packingNote));
            }
        }
    }

    /**
     * Removes the current packing note container, stores packing note containers for all packing notes,
     * cancels and unlinks a bulk packing note if present, processes or packs the packing notes
     * and generates the consignment notes
     */
    public ConsignmentNoteGenerationInfo processContainerPacking(ContainerPackingDTO containerPackingDTO) throws ServerArchipelException {
        List<PackingNote> packingNotes = containerPackingDTO.getPackingNotes();
        Container container = containerPackingDTO.getPackingNoteContainer().getContainer();
        PackingNoteContainer pnc = containerPackingDTO.getPackingNoteContainer();
        // The working container link is removed first; createOrStorePackingNoteContainersForAllPNs
        // then stores the final links for every note in the list.
        pdPackingNoteContainer.remove(pnc.getID(), false, false);

        DTOContainerWeightInfo containerWeightInfo = new DTOContainerWeightInfo();
        containerWeightInfo.setCalculatedWeight(containerPackingDTO.getContainerTheoreticalWeight());
        // The real weight is net of the tare, for example a gross weight of 25.0 with a tare of
        // 5.0 gives 20.0, and it is compared against the theoretical weight the client calculated.
        containerWeightInfo.setRealWeight(pnc.getGrossWeight() - pnc.getTareWeight());
        containerWeightInfo.setCheckProductAndProductSizeWeights(true);
        containerWeightInfo.setWeightOverrideSystemUserID(containerPackingDTO.getWeightOverrideSystemUserID());

        containerScanProcessing.createOrStorePackingNoteContainersForAllPNs(
            packingNotes,
            container,
            containerWeightInfo
        );

        if (containerPackingDTO.getBulkPackingNote() != null) {
            //first cancel the bulk pn
            long cancelledStatusID = appServerCache.getStatusID("PN", "40", getCurrentLocale());
            // The bulk note is cancelled before the notes are unlinked and processed, so
            // processing sees notes that no longer belong to a live bulk note.
            pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", containerPackingDTO.getBulkPackingNote().getID(), cancelledStatusID);

            //unlink all packing notes from the bulk packing note + process all packing notes
            for (PackingNote pn : containerPackingDTO.getPackingNotes()) {
                // Sets the bulk link to SQL NULL; the explicit NUMERIC type is passed because a
                // plain null carries no SQL type.
                pdPackingNote.updateColumn("PACKINGNOTE", "BULKPACKINGNOTE_ID", pn.getID(), null, Types.NUMERIC);
                processOrPack(pn, containerPackingDTO.getEmployeeID());
            }
        } else {
            // Without a bulk note only the first note is processed, since
            // updateContainerPackingInfo leaves a single note in the list in that case.
            processOrPack(containerPackingDTO.getPackingNotes().get(0), containerPackingDTO.getEmployeeID());
        }

        // Generation is not pre-approved here, so groups that need approval come back in the
        // result instead of producing consignment notes.
        return generateConsignmentNotes(containerPackingDTO.getPackingNotes(), false);
    }

    /**
     * Returns null when this workstation does not process delivery notes or when the customer's
     * consignment note level is 0. The customer is read from the first note only, so the list is
     * expected to be non-empty and to hold notes of one customer.
     */
    public ConsignmentNoteGenerationInfo generateConsignmentNotes(List<PackingNote> pnList, boolean consignmentNoteGenerationApproved) throws ServerArchipelException {
        if (!shouldWorkstationProcessDeliveryNotes()) {
            return null;
        }

        Customer customer = new Customer(pnList.get(0).getCustomer().getID());
        pdCustomer.loadCustomerMinInfoForConsNoteGeneration(customer);

        if (customer.getConsignmentNoteLevel() == 0) {
            return null;
        }

        long statusProcessedID = appServerCache.getStatusID("PN", "30", getCurrentLocale());

        // Notes are grouped by a text key chosen from the customer's level; one consignment note
        // is attempted per group.
        Map<String, List<PackingNote>> pnPerConsNoteLevel = pnList.stream().collect(Collectors.groupingBy(pn -> groupByConsignmentNoteLevel(customer.getConsignmentNoteLevel(), pn, customer)));

        ConsignmentNoteGenerationInfo consignmentNoteGenerationInfo = new ConsignmentNoteGenerationInfo();
        consignmentNoteGenerationInfo.setConsignmentNoteLevel(customer.getConsignmentNoteLevel());

        // Each group is handled on its own, so one group held back for approval or with
        // unprocessed notes does not stop the others.
        for (Map.Entry<String, List<PackingNote>> levelEntry : pnPerConsNoteLevel.entrySet()) {
            generateConsignmentNotePerLevel(consignmentNoteGenerationApproved, statusProcessedID, consignmentNoteGenerationInfo, levelEntry, customer);
        }

        return consignmentNoteGenerationInfo;
    }

    private void generateConsignmentNotePerLevel(boolean consignmentNoteGenerationApproved, long statusProcessedID, ConsignmentNoteGenerationInfo consignmentNoteGenerationInfo, Map.Entry<String, List<PackingNote>> levelEntry, Customer customer) throws ServerArchipelException {
        // The first note of the group supplies the customer, delivery date, department and
        // delivery point that select every note the consignment note must cover, including notes
        // that are not in this request.
        PackingNote currentPackingNote = levelEntry.getValue().get(0);
        long customerID = currentPackingNote.getCustomer().getID();
        Date deliveryDate = currentPackingNote.getDeliveryDate();
        long departmentID = currentPackingNote.getDepartment().getID();
        long deliveryPointID = currentPackingNote.getDeliveryPoint().getID();

        List<PackingNote> packingNotesToCheck = pdPackingNote.getPackingNotesForConsignmentNoteGeneration(customerID, deliveryDate, departmentID, deliveryPointID);
        // If any note found by the query does not have the status looked up with code 30, the
        // group is skipped without a message.
        if (packingNotesToCheck.stream().anyMatch(pn -> pn.getStatus().getID() != statusProcessedID)) {
            //only generate when all packing notes are processed
            return;
        }

        // Without approval, any note found with origin 1 or 22 holds back the group: it is
        // returned under its group key so the caller can ask for approval and call
        // generateConsignmentNotes again with true.
        if (!consignmentNoteGenerationApproved && packingNotesToCheck.stream().anyMatch(pn -> pn.getOrigin() == 1 || pn.getOrigin() == 22)) {
            consignmentNoteGenerationInfo.getConsignmentNoteGenerationNotesToBeApproved().put(levelEntry.getKey(), levelEntry.getValue());
            return;
        }

        RouteStop rs = new RouteStop();
        rs.setStopNumber(packingNotesToCheck.get(0).getStopNumber());
        // The stop number and route come from the first note the query returned, and all queried
        // notes are linked to the new consignment note.
        ConsignmentNote consNote = deliveryService.createConsNoteAndLinkPackingNotes(null, deliveryDate, customer, packingNotesToCheck.get(0).getRoute(), rs, null, packingNotesToCheck);

        consignmentNoteGenerationInfo.getGeneratedConsignmentNoteNumberList().add(consNote.getNoteNumber());
    }

    /**
     * Level 2 groups by department number and description, for example "12 Kitchen"; level 3 by
     * delivery point code and description; level 1 by customer number alone; any other level
     * returns an empty key, so all notes fall into one group.
     */
    private static String groupByConsignmentNoteLevel(int consignmentNoteLevel, PackingNote pn, Customer customer) {
        if (consignmentNoteLevel == 2) {
            return pn.getDepartment().getNumber() + " " + pn.getDepartment().getDescription();
        } else if (consignmentNoteLevel == 3) {
            return pn.getDeliveryPoint().getCode() + " " + pn.getDeliveryPoint().getDescription();
        } else if (consignmentNoteLevel == 1) {
            return String.valueOf(customer.getNumber());
        }
        return "";
    }

    private void processOrPack(PackingNote packingNote, long employeeID) throws ServerArchipelException {
        // The employee is stored only for a positive ID, so an ID of 0 or -1 keeps the employee
        // already on the note.
        if (employeeID > 0) {
            pdPackingNoteContainer.updateColumn("PACKINGNOTE", "EMPLOYEE_ID", packingNote.getID(), employeeID);
        }
        // Workstation modes 1 and 2 run the full note processor; modes 5 and 6 only set the status
        // the existing comment calls packed; any other mode changes nothing except the employee.
        if (shouldWorkstationProcessDeliveryNotes()) {
            getBean(PackingNoteProcessor.class).process(packingNote.getID(), getCurrentPlant(), false, true);
        } else if (getCurrentWorkstation().getDelNotePrintAndProcessing() == 6 || getCurrentWorkstation().getDelNotePrintAndProcessing() == 5) {
            //set status 25 = packed in this case
            long packedStatusID = appServerCache.getStatusID("PN", "25", getCurrentLocale());
            pdPackingNote.updatePackingNoteStatus(packingNote.getID(), packedStatusID);
        }
    }

    private boolean shouldWorkstationProcessDeliveryNotes() {
        return (getCurrentWorkstation().getDelNotePrintAndProcessing() == 1 || getCurrentWorkstation().getDelNotePrintAndProcessing() == 2);
    }

    /**
     * Recomputes the member notes' delivered quantities from the bulk note's delivered lines and
     * writes only the member lines back. bulkPackingNote must not be null, since its lines are
     * cleared in the first step, and packingNotes must be a mutable list because it is sorted in
     * place.
     */
    public void updatePackingNotesLinesQuantities(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        // Lines are emptied first so the loader below fills every note, including the bulk note,
        // from the database without keeping stale lines.
        Stream.concat(packingNotes.stream(), Stream.of(bulkPackingNote)).forEach(pn -> pn.setAllPackingNoteLines(new ArrayList<>()));
        pdPackingNoteLine.loadPackingNoteLinesForQuantityDistribution(bulkPackingNote, packingNotes);

        distributeDeliveredQuantities(bulkPackingNote, packingNotes);

        pdPackingNoteLine.updateDeliveredQuantities(packingNotes.stream().flatMap(pn -> pn.getAllPackingNoteLines().stream()).collect(Collectors.toList()));
    }

    private static void distributeDeliveredQuantities(PackingNote bulkPackingNote, List<PackingNote> packingNotes) {
        // Sorting by ID fixes the fill order: older notes are filled first, and leftovers go to
        // the newest note. The caller's list is reordered as a side effect.
        packingNotes.sort((pn1, pn2) -> Long.compare(pn1.getID(), pn2.getID()));

        Map<ProductSizeFinishingMethodDTO, List<PackingNoteLine>> groupedPackingNoteLines = new HashMap<>();
        for (PackingNote packingNote : packingNotes) {
            for (PackingNoteLine line : packingNote.getAllPackingNoteLines()) {
                ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(
                    line.getProduct().getID(), line.getSizeDefinition().getID(),
                    line.getFinishingMethod().getID());
                // Lines from all notes that share a product, size and finishing method are
                // gathered in one list, in note-ID order.
                groupedPackingNoteLines.computeIfAbsent(key, k -> new ArrayList<>()).add(line);
            }
        }

        for (PackingNoteLine bulkPackingNoteLine : bulkPackingNote.getAllPackingNoteLines()) {
            ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(
                bulkPackingNoteLine.getProduct().getID(), bulkPackingNoteLine.getSizeDefinition().getID(),
                bulkPackingNoteLine.getFinishingMethod().getID()
            );
            List<PackingNoteLine> packingNoteLines = groupedPackingNoteLines.getOrDefault(key, new ArrayList<>());
            int remainingDeliveredQty = bulkPackingNoteLine.getDeliveredAmount();
            for (final PackingNoteLine packingNoteLine : packingNoteLines) {
                // Each line takes as much as it still needs, up to what is left. For example, a
                // bulk amount of 10 over lines needing 4 and 3 gives 4, then 3, leaving 3. A later
                // bulk line with the same key sets these amounts again from the start.
                int distributableQty = Math.min(packingNoteLine.getToBeDeliveredAmount(), remainingDeliveredQty);
                packingNoteLine.setDeliveredAmount(distributableQty);
                remainingDeliveredQty -= distributableQty;
            }

            // Any excess goes onto the last line, so in the example above the second line ends
            // with 6. A bulk line with no matching member lines has its quantity dropped, and the
            // isEmpty guard prevents an index error on the empty list.
            if (remainingDeliveredQty > 0 && !packingNoteLines.isEmpty()) {
                PackingNoteLine packingNoteLine = packingNoteLines.get(packingNoteLines.size() - 1);
                packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + remainingDeliveredQty);
            }
        }
    }

    public void parkPackingNotes(ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        // The employee recorded as parking the notes is the request's employee when positive,
        // otherwise the current user's employee, or -1 if the user has none.
        long systemUserEmployeeID = getCurrentSystemUser().getEmployee() != null ? getCurrentSystemUser().getEmployee().getID() : -1;
        long parkedByEmployeeID = containerPackingInfo.getEmployeeID() > 0 ? containerPackingInfo.getEmployeeID() : systemUserEmployeeID;
        if (containerPackingInfo.getBulkPackingNote() != null) {
            // With a bulk note, notes are parked through the bulk ID and -1 stands for no single
            // note; without one, the first note's ID is passed and -1 stands for no bulk note. The
            // third argument is the request's raw employee ID, not the fallback.
            pdPackingNote.parkPackingNotes(containerPackingInfo.getBulkPackingNote().getId(), -1, containerPackingInfo.getEmployeeID(), parkedByEmployeeID);
        } else {
            pdPackingNote.parkPackingNotes(-1, containerPackingInfo.getPackingNotes().get(0).getId(), containerPackingInfo.getEmployeeID(), parkedByEmployeeID);
        }
    }

    public ContainerPackingDTO scanAlreadyPackedContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        long containerID = packingNoteContainer.getContainer().getID();

        List<PackingNote> packedPNList = pdPackingNote.getPackedPackingNotesForContainer(containerID);

        // Scans and quantities are undone before the notes leave the packed state, so the notes go
        // back to scanning with no unique items outscanned.
        resetQuantitiesForPackingNotes(packedPNList);
        // Every packed note gets the status looked up with code 20 in one call.
        pdPackingNote.updatePackingNoteStatusForList(packedPNList.stream().map(PersistentObject::getID).toList(), appServerCache.getStatusID("PN", "20", getCurrentLocale()));
        pdPackingNoteContainer.deletePackingNoteContainersForContainerAndPNList(containerID, packedPNList);
        // The container is relinked to the first packed note; on no packed note it stays where it is.
        if (!packedPNList.isEmpty())
            createPackingNoteContainer(packedPNList.get(0), packingNoteContainer);

        // Timestamps are spread one second apart and end one second before now, keeping the list
        // order as scan order; for example, three notes get now-3s, now-2s and now-1s, so the last
        // note counts as the last one added.
        LocalDateTime startScanTimestamp = LocalDateTime.now().minusSeconds(packedPNList.size());
        for (int i = 0; i < packedPNList.size(); i++) {
            updatePackingNoteContainerScanTimestamp(packedPNList.get(i), Timestamp.valueOf(startScanTimestamp.plusSeconds(i)));
        }
        if (packedPNList.size() > 1) {
            // Two or more notes get a new bulk note, matching the multi-note case of
            // updateContainerPackingInfo.
            deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packedPNList);
        }

        ContainerPackingDTO containerPackingDTO = new ContainerPackingDTO();
        // The DTO is rebuilt from the database, so it reflects the new links and bulk note rather
        // than the list read above.
        populateContainerPackingDTO(containerID, containerPackingDTO);

        return containerPackingDTO;
    }
}
