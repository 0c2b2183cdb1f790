package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CleanCountDeliveryProcessing;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service facade for delivery operations: packing notes, containers, sort batches and clean
 * counts. Each mutating method is marked doCommit so its persistence calls commit together, and
 * much of the work is handed to other beans fetched through Main.getBean.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDStatus pdStatus;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDStandardDelivery pdStandardDelivery;
    private PDWeighingCategory pdWeighingCategory;
    private PDRoute pdRoute;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDContainer pdContainer;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDContainerScan pdContainerScan;
    private PDSortBatch pdSortBatch;
    private PDSortBatchContents pdSortBatchContents;
    private PDCustomerActivities pdCustomerActivities;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        PackingNote bulkNote = new PackingNote(bulkNoteID);
        pdPackingNote.loadInfo(bulkNote);
        pdStatus.loadInfo(bulkNote.getStatus());
        // The bulk note and its status are loaded first so that the copy carries the bulk note's
        // data.
        PackingNote binNote = (PackingNote) bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0);
        binNote.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        binNote.setEmailMayBeSent(false);
        // The lines are loaded again from the bulk note rather than taken from the copy. Every one
        // is zeroed and flagged 'I', so create() inserts them as new lines of the bin note. A null
        // result leaves the bin note with no lines.
        List<PackingNoteLine> packingNoteLines = pdPackingNoteLine.loadAll(bulkNoteID);
        if(packingNoteLines != null) {
            for(PackingNoteLine pnl : packingNoteLines) {
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(packingNoteLines);
        binNote.setID(pdPackingNote.create(binNote));
        // Reads back the timestamp stored for the new row, so later updates of the returned object
        // match the database version.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID());
        binNote.setTimestamp(po.getTimestamp());

        // The bulk note follows the bin note's status only while its own code is "10"; bulk notes
        // in any other status keep theirs.
        if(bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            pdPackingNote.store(bulkNote);
        }
        return binNote;
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Status status = deliveryService.getStatus("PN", "40");

        PackingNote pn = new PackingNote(packingnoteID);
        pdPackingNote.loadInfo(pn);

        // The bulk note ID is read before cancelling, because it is needed afterwards to
        // synchronise the bulk note's lines.
        long bulkNoteID = pn.getBulkPackingNoteID();

        DeliveryNoteCanceller processor = Main.getBean(DeliveryNoteCanceller.class);
        processor.cancel(null, pn, status.getID(), false);

        List lines = pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            DeliveryNoteCancelLinesProcessing cancelledNoteLineProcessing = Main.getBean(DeliveryNoteCancelLinesProcessing.class);
            cancelledNoteLineProcessing.tryUpdateQuantityForPNLinesForORS(lines);
            cancelledNoteLineProcessing.synchronizeBulkPackingNoteLineRemove(bulkNoteID, lines);
        }
    }

    @Override
	@AbsTransactional(doCommit = true)
    public List<Container> addContainersInBatch(List<String> lstContainerIds, ContainerType containerType, Stay stay) throws ServerArchipelException{
        List<Container> lstContainers = pdContainer.addContainersInBatch(lstContainerIds, containerType, stay);
        pdContainerScan.addContainersScanInBatch(lstContainers, containerType, stay);
        return lstContainers;
    }

	@Override
	@AbsTransactional(doCommit = true)
	public long addContainer(Container obj) throws ServerArchipelException {
        Container container = (Container) obj;
		container.setID(pdContainer.create(obj));
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 550L);
        pdContainerScan.create(containerScan);
        return container.getID();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateContainer(Container container) throws ServerArchipelException {
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        Container container = (Container) obj;
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 560L);
        pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException {
        return Main.getBean(PackingNoteProcessor.class).processBulk(packingnoteID, consignmentNote);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException {
        List<ConsignmentNote> consignmentNotes = new ArrayList<>(packingNoteIDs.size());
        for(Long id : packingNoteIDs) {
            consignmentNotes.add(Main.getBean(PackingNoteProcessor.class).processBulk(id, consignmentNote));
        }
        return consignmentNotes;
    }

    @Override
	public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return pdContainer.getContainer(idCode);
    }

    @Override
	public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.getContainerID(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return pdPackingNoteContainer.create(packingNoteContainer);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return deliveryService.addPackingNoteContainerAfterGenerateDeliveryNote(packingNoteContainer);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer, long deliveryDate, long distributionPointID) throws ServerArchipelException {
        pdPackingNoteContainer.store(packingNoteContainer);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException {
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deletePackingNoteContainer(long id) throws ServerArchipelException {
        pdPackingNoteContainer.remove(id);
    }

    @Override
    public List getAllPackingNoteContainerForPN(long id) throws ServerArchipelException {
        return pdPackingNoteContainer.loadAll(id);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException {
        // The container is locked before its id changes, so concurrent edits of the same container
        // are serialised within this transaction.
        pdContainer.lockAndGetUpdateInfo(container);
        pdContainer.changeIDCode(container.getID(), newIDCode, isPrimary);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 590L);
        pdContainerScan.create(containerScan);
        // The in-memory container only gets the new id after the 590 scan is built. That ordering
        // makes the first scan carry the old id and the second the new one.
        if(isPrimary)
            container.setPrimaryID(newIDCode);
        else
            container.setSecondaryID(newIDCode);
        // After the id field has been set, this second scan records the container under its new
        // id. It is created with code 591, next to the change scan with code 590.
        ContainerScan newContainerScan = container.makeScan(getSession().toUserSession(), 591L);
        // stamp the scan of the new id one second after the change scan
        newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
        pdContainerScan.create(newContainerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException {
        // Locks the container before adding a secondary ID and records a scan with code 580, as
        // updateContainer does.
        pdContainer.lockAndGetUpdateInfo(container);
        pdContainer.addSecondaryID(container.getID(), newIDCode);
        container.setSecondaryID(newIDCode);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    @Override
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        if(primary)
            return pdContainer.getPrimaryID(id);
        else
            return pdContainer.getSecondaryID(id);
    }

    /**
     * The delivery date arrives as a long and is converted to a SQL date for the query.
     */
    public ArrayList getDeliveriesToAllocatePerDepartment(long custID, WebLanguagesDTO languages, long date, long fromDipID, long toDipID, long replenishmentScheduleID) throws ServerArchipelException {
        return pdDeliveryHistory.getDeliveriesToAllocateNew(custID, languages, Date.valueOf(ABSDateUtils.fromLongToLocalDate(date)), fromDipID, toDipID, replenishmentScheduleID);
    }

    public ArrayList getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return pdPackingNote.getDetailsCollection(sc, bulk);
    }

    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException {
        return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingnoteID);
    }

    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        return pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
    }

    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException {
        return pdPackingNote.getTheoreticalWeightOfPackingNote(packingnoteID, size);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllPackingNotesLines(long packingNoteID, List lines) throws ServerArchipelException {
        pdPackingNoteLine.storeAll(packingNoteID, lines);
    }

    @Override
    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        return pdPackingNote.hasShortagesForReport(bulkPackingnoteID);  
    }

    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID);
        ArrayList al = new ArrayList();
        al.add(dateRouteAndRouteStopDTO.getRoute());
        al.add(ABSDateUtils.fromDateToLong(dateRouteAndRouteStopDTO.getDate()));
        return al;
    }

	@Override
    public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
		deliveryService.checkOnSiteInvLimitCircInventory(customerID, productID, sizeID, finishingMethodID, qty, date);
	}

//-------------------------SortBatch-----------------------------------//
	@Override
    @AbsTransactional(doCommit = true)
    public void exportSortBatches(ArrayList batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException {
        int settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        switch (settingSortBatchInterface) {
            case 0:
                deliveryService.exportSortBatches_StandardInterface(batches, sortbatch, alternatesorting);
                break;
            default:
        }
    }
    
    @Override
    public ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
        ArrayList result = null;
        Date cDate = Date.valueOf(LocalDate.now());

        result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(sortBatchID, cDate);

        if (result != null && !result.isEmpty()) {
            SortBatchContents sbc = null;
            List<UniqueItemFlag> flags = null;

            String sortAddress = null;

            Iterator it2 = null;
            Flag f = null;

            String hlp = "";

            for (Iterator i = result.iterator(); i.hasNext();) {
                sbc = (SortBatchContents) i.next();
                
                flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();

                sortAddress = null;

                if (flags != null && !flags.isEmpty()) {
                    it2 = flags.iterator();

                    // Stops at the first flag with a sort address that is not blank. Blank
                    // addresses are reset to null so the search continues.
                    while (sortAddress == null && it2.hasNext()) {
                        f = (Flag) it2.next();
                        sortAddress = f.getSortAddress();

                        if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                            sortAddress = null;
                        }
                    }
                }

                // This handles the case where the loop never ran, so that only a non-blank address
                // or null goes on from here.
                if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                    sortAddress = null;
                }

                if (sortAddress == null) {
                    // -1 stands for "no finishing method" in the product list lookup.
                    long finMethID = -1;

                    if (sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                        finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
                    }
                    
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID, -1, false);

                    if (plpc != null) {
                        sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                    } else if (finMethID > 0) {
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1L, -1, false);
                       
                        if (plpc != null) {
                            sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                        }
                    }
                }

                // This may set null when neither the flags nor the product list give an address.
                sbc.setSortString(sortAddress);

                // The transport article is written into the wearer employment's card number field.
                // It is looked up only when both the employment and the finishing method exist,
                // otherwise the field is left unchanged.
                if (sbc.getUniqueItemNonPool().getWearerEmployment() != null && sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                    hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), sbc.getUniqueItemNonPool().getFinishingMethod().getID());

                    sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);
                }
                
            }
        }
        return result;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException {
        // A null or empty list is ignored, so the reset call is never made without batches.
        if (batches != null && !batches.isEmpty()) {
            pdSortBatch.resetSortBatchExportFlag(batches);
        }
    }

    @Override
    public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
        return pdSortBatch.isSortBatchSorted(routeStopID, sortBatchDefinitionID);
    }

    @Override
    public void exportDeliveryInfoToPassePartout(CallbackObject pl, long minDate, long maxDate) throws ServerArchipelException {
        Main.getBean(ExportDeliveryInfoToPassePartout.class).exportDeliveryInfoToPassePartout(pl, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
    }

    @Override
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
        return pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(weighingCategoryID, newTaxID);
    }

    @Override
    public long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForProduct(customerID, productID);
    }

    @Override
    public void printASCIIDeliveryNote(CallbackObject pl, ArrayList ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
        Main.getBean(PrintDeliveryNoteLavantex.class).printDeliveryNotes(ids, passNumbers);
    }

    @Override
    public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBUID) throws ServerArchipelException {
        // The delivery date is converted from a long to a date before the check is delegated.
        DeliveryScansToPNProcessor dnp = Main.getBean(DeliveryScansToPNProcessor.class);
        return dnp.areDeliveryScansAvailable(packingNoteID, businessUnitID, customerID, distributionPointID, deliveryPointID, routeControlID, stopID, plantDepartmentID, ABSDateUtils.fromLongToDate(deliveryDate), invoiceBUID);
    }

    @Override
    public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDateL, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPointID, deliveryDateLong, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException {
        Main.getBean(CleanCountDeliveryProcessing.class).createBatchJobContentAndCPLFromMultiReadOutScanPool(poolOutScanInfo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).addCleanCountDelivery(obj);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public SortingColor updateCleanCountDeliveries(long deliveryDate, List<CleanCountDelivery> cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).updateCleanCountDeliveries(deliveryDate, cleanCounts, manualDeliveryDate);
    }
}
