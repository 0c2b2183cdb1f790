package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WorkOrderForDeliveryNoteGeneration;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockroomShippingScan;
import obvatia.dal.garment.PDWorkOrderLinePreparation;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTONumber2;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;
    private PDRaggedItem pdRaggedItem;
    private PDCustomer pdCustomer;
    private PDUniqueIdConfiguration pdUniqueIdConfiguration;
    private PDDeliveryScan pdDeliveryScan;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDQualityGrade pdQualityGrade;
    private PDBatchJobContent pdBatchJobContent;
    private PDStockTransferHeader pdStockTransferHeader;
    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private PDCleanroomBatchContent pdCleanroombatchContent;
    private PDStockroomShippingScan pdStockroomShippingScan;
    private PDWorkOrderLinePreparation pdWorkOrderLinePreparation;


    @Override
    public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException {
        return scanService.calculateUniqueItemsForReportMissingItems(parameters, progressBar);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {
        return scanService.cloneCleanroomBatchFromRejected(rejectedCleanroomBatch, clonedCleanroomBatch);
    }

    public ArrayList<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {
        return pdUniqueItem.getAllUniqueItemsForReceiveInStock(idCode);
    }

    @Override
    public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {
        return pdUniqueItem.existsOverallPrimaryOrSecondary(IDCode);
    }

    @Override
    public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException {
        return pdStockTransferHeader.getStockTransferHeader(stockTransferHeaderId);
    }

    @Override
    public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
        return scanService.getDistributionPointForPrimaryOrSecondaryID(idCode);
    }

    @Override
    public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolScanAndCount(multiScanBatchID);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException {
        return getScanProcedures().getUniqueItemByIDCode(buID, IDCode, checkRag, checkForOrBU);
    }

    /**
     * Same lookup without the rag check, leaving the business-unit scope to the three-argument
     * overload.
     */
    @Override
    public UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException {
        return getScanProcedures().getUniqueItemByIDCode(buID, idCode, false);
    }

    /**
     * The delivery date arrives as a long and is converted to a SQL date before the query.
     */
    @Override
    public int getNumberOfNewBatches(long delDate, long depID) throws ServerArchipelException {
        Date dDelDate = ABSDateUtils.fromLongToDate(delDate);
        return pdBatchJobContent.getNumberOfNewBatches(dDelDate, depID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID) throws ServerArchipelException {
        return scanService.processStockroomShippingScan(uniqueItem, workstation, workOrderID);
    }

    /**
     * Runs the whole outscan-to-packing-note flow in one committed transaction. The steps run in
     * this order: register the outscans for the work order, work out the next delivery date for
     * the work order's customer, generate the delivery notes, then clear this workstation's
     * stockroom shipping scans.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID) throws ServerArchipelException {
        try {
            scanService.registerOutscanForStockroomShippingScan(workOrder.getID(), businessUnitID);

            Date deliveryDate = contractService.getNextDeliveryDateWithinTrans(new Date(System.currentTimeMillis()),
                    workOrder.getCustomer().getID(), -1L, 2, true, false, 0L, -2L);

            WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
            wopo.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setWorkOrder(workOrder).setParcelTracking(workOrder.getAxaptaVKONr());

            List<PackingNote> packingNotes = deliveryService.generateDeliveryNotesFromWorkOrder(null, wopo, true);

            // The workstation's pending scans are removed only after the notes were generated. If
            // generation throws, they are kept for a retry.
            pdStockroomShippingScan.removeStockroomShippingScansForWS(getSession().getWorkstation().getID());

            // Hands back a new list rather than the list returned by the delivery service.
            return packingNotes.stream().collect(Collectors.toList());
        } catch (ScanException e) {
            ExceptionHandlerServer.handle(e);
            return Collections.emptyList();
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
        scanService.marryChipCodeToUniqueItem(uniqueItem, newChipCode);
    }

    /**
     * The expected quantity is the number of unique items listed for outscan on this work order.
     * It is 0 when none are listed.
     */
    @Override
    public int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException {
        return pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID).size();
    }

    @Override
    public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {
        return scanService.getAllWorkOrderLineForIssueSDO(sc);
    }

    /**
     * ScanException is passed to the caller instead of being handled inside the transaction, so
     * the scanning client can react to it.
     */
    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID,
                                                          long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin,
                                                          boolean issueForBackOrder)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID, commonCustomerID,
                otherCustomerID, checkRag, isSales, workOrderOrigin, issueForBackOrder);
    }

    @Override
    public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getMultiReadExchangeCartCleanReturnCollection(multiReadBatchId);
    }

    /**
     * This reads the soil weighing collection of the batch and returns it as the soil inscans
     * collection.
     */
    @Override
    public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getMultiReadExchangeSoilWeighingCollection(multiReadBatchId);
    }

    @Override
    public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
        return pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(forWOL, id);
    }

    /**
     * The customer record holds two repair flags. The second number applies to items that are COG,
     * and the first number applies to all others. Any non-zero value allows the repair.
     */
    @Override
    public boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException {
        boolean isCOG = pdUniqueItem.isUniqueItemCOG(uniqueItemID);
        DTONumber2 customerChargeRepairs = pdCustomer.getChargeRepairsAndRepairsCOG(custId);
        boolean allowToRepair = false;

        // When no repair settings exist for the customer, repair is not allowed.
        if (customerChargeRepairs != null) {
            allowToRepair = isCOG ? customerChargeRepairs.getNumber2() != 0L : customerChargeRepairs.getNumber() != 0L;
        }
        return allowToRepair;
    }

    /**
     * Receives a batch of scanned primary IDs into stock in its own new transaction, so the commit
     * here is independent of any caller's transaction. It returns one entry per input ID, in input
     * order. Duplicates in primaryIDList are each processed and each get their own entry. When
     * validate is true, each ID is only checked and nothing is received.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public ArrayList<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes,
                                                                                          long reasonCodeID, boolean customerOwned, long customerRelatedID,
                                                                                          ArrayList<Long> stockRoomLocations, boolean isTemporaryID,
                                                                                          Modification modification1, Modification modification2, Modification modification3,
                                                                                          LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock,
                                                                                          boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException {
        // The quality grade is loaded once, before the loop, because the transaction type depends
        // only on it and on undoPickAndReturnToStock. Every ID in the batch is therefore received
        // with the same transaction type.
        QualityGrade quality = new QualityGrade(qualityGradeID);
        pdQualityGrade.loadInfo(quality);
        long transType = stockRoomService.findTransactionType(undoPickAndReturnToStock, quality);

        ArrayList<MultiReadDirectIssuePoolBatchContents> result = new ArrayList<>();
        // Every item goes to the first stockroom location, with a quantity of 1 per call. Further
        // entries in stockRoomLocations are not used here, and an empty list throws before any ID
        // is processed.
        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<>();
        stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), 1);

        for (String primaryID : primaryIDList) {
            // The entry is added to the result before validation. A failure for one ID is then
            // recorded on that entry and does not stop the rest of the batch.
            MultiReadDirectIssuePoolBatchContents batchContents = new MultiReadDirectIssuePoolBatchContents();
            batchContents.setIDCode(primaryID);
            batchContents.setValidatedOK(true);
            result.add(batchContents);
            try {
                // With overall-unique IDs, the existence check is not limited to a business unit
                // (-1). Otherwise validation is scoped to this stockroom and business unit and may
                // mark the entry as failed.
                if (isOverAllUniqueID) {
                    if (existsUniqueItem(-1, primaryID, false)) {
                        batchContents.setValidatedOK(false);
                        batchContents.setErrorMessage("msgIDCodeAlreadyExists");
                    }
                } else {
                    scanService.validateIDCodeForReceiveItemsInStock(stockRoomID, businessUnitID, primaryID, batchContents, getAllUniqueItemsForReceiveInStock(primaryID));
                }

                // Only IDs that passed validation are received, so a rejected ID never reaches the
                // stock processing call.
                if(batchContents.isValidatedOK() && !validate) {
                    Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(false, primaryID, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks,
                            noOfWashes, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocationQuantityMap,
                            isTemporaryID, modification1, modification2, modification3,
                            labelLayout, stockTransferHeaderID, transType, lotNumber, -1, null);
                }
            } catch (Exception e) {
                batchContents.setValidatedOK(false);
                batchContents.setErrorMessage("msgCannot_receive_item_s_");
                ExceptionHandlerServer.handleWithLogOnly(e,"");
            }
        }
        return result;
    }

    /**
     * Validates one scanned ID for an existing stock transfer and reports the outcome on cont
     * instead of throwing. With overall-unique IDs, or when the current business unit is the
     * transfer's target, the scan service does the check. Otherwise the item must already exist in
     * the source business unit.
     */
    public void validateIdCodeForExistingStockTransfer(long stockTransferHeaderID, boolean isOverAllUniqueID, String primaryID, MultiReadDirectIssuePoolBatchContents cont)
            throws ServerArchipelException, ScanException {
        if (isOverAllUniqueID) {
            scanService.validateIDCodeForTransferStock(stockTransferHeaderID, primaryID, cont);
        } else {
            StockTransferHeader sth = getStockTransferHeader(stockTransferHeaderID);
            if (sth.getTargetBusinessUnit().getID() == getSession().getCurrentBusinessUnit().getID()){
                scanService.validateIDCodeForTransferStock(stockTransferHeaderID, primaryID, cont);
            } else {
                BusinessUnit sourceBU = sth.getSourceBusinessUnit();
                if (uniqueItemExists(primaryID,sourceBU.getID(),false)) {
                    UniqueItem ui = getUniqueItemByIDCode(sourceBU.getID(), primaryID);
                    Status status = genericLoad(ui.getStatus().getID(), Status.class);

                    // The item in the source business unit is only accepted when its status code
                    // is "35".
                    if (!"35".equals(status.getCode())) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemNotAccepted");
                    }

                    // Each of these three checks runs independently. A later failing check
                    // overwrites the error message of an earlier one, so the last failure wins.
                    if (isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, true)) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemNotAccepted");
                    }

                    // The same ID must not already exist in the current business unit, because
                    // receiving it here would create a second item with that code.
                    if (uniqueItemExists(primaryID,getSession().getCurrentBusinessUnit().getID(),false)) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemsNotAcceptedBU1");
                    }
                } else {
                    // An ID that is unknown in the source business unit cannot be transferred from
                    // it.
                    cont.setValidatedOK(false);
                    cont.setErrorMessage("msgIDCodeAlreadyExists");
                }
            }

        }
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException {
        ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
        return shipmentProcedures.getUniqueORPackForDepositQuickScan(idCode);
    }

    @Override
    public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException {
        return pdCleanroombatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatchID, uniqueItemID);
    }

    /**
     * Returns the type of the configuration matched for this ID code, or -1 when no configuration
     * matches.
     */
    @Override
    public int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException {
        UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID,
                1, IDCode);
        return uniqueIdConfiguration != null ? uniqueIdConfiguration.getType() : -1;
    }

    @Override
    public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanForChildCustomerPackingNotes(customerPackingNoteID, scanLevel);
    }

    @Override
    public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, idCode);
    }

    @Override
    public ArrayList<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsPerFabricCharge(fabricChargeID);
    }

    @Override
    public ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
        return pdRaggedItem.getRaggedItemsPerFabricCharge(fabricChargeID);
    }

    @Override
    public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        return scanProcedures.checkFabricChargesForIssue(productID, stockroomID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException {
        scanService.putOrRemoveFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID, freeText, putFlag);
    }

    @Override
    public boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException {
        return pdAutomaticFlag.hasAutoFlagForRepairWEB(unqiueID);
    }

    @Override
    public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
        return pdAutomaticFlag.existsAutoFlagForRepairWEB();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException {
        pdAutomaticFlag.storeAutoFlagForRepairWEB(uniqueID, remark);
    }

    @Override
    public ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc) throws ServerArchipelException {
        return pdDeliveryScan.getAllNotProcessedDeliveryScans(tableType, sc);
    }

    @Override
    public ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc) throws ServerArchipelException {
        return pdDeliveryScan.getAllNotProcessedProducts(tabNumber, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged, CleanroomBatch cleanroomBatch)
            throws ServerArchipelException {
        scanService.processAssignFlag(flag, freeText, uniqueItemsToBeFlagged, cleanroomBatch);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException {
        pdDeliveryScan.deleteDuplicateNotProcessedDeliveryScans(businessUnitId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateUniqueItemModifications(UniqueItem ui) throws ServerArchipelException {
        pdUniqueItem.storeAllModifications(ui);
    }

    /**
     * Uses SUPPORTS propagation and routes each update through the proxy. This way every item's
     * update runs under updateUniqueItemModifications' own committing transaction. A plain
     * this-call would skip the proxy and that transaction setting. Earlier items stay committed if
     * a later one fails.
     */
    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void clearUniqueItemModifications(List<UniqueItem> uiList) throws ServerArchipelException {
        for (UniqueItem ui : uiList) {
            // Clearing the list in memory first means the store call that follows persists no
            // modifications for this item.
            ui.setAllUniqueItemModifications(null);
            runThroughProxy(this).updateUniqueItemModifications(ui);
        }
    }

    /**
     * The date arrives as a long and is converted to a SQL date before the lookup.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID, long sizeDefinitionID,
                                                            long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
                                                            boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(dateL), customerID,
                productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate,
                checkFutureActive, loadDeliveryDays);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock)
            throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID, idCodeStr, returnToStock);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, long uniqueItemId,
                                                                           boolean returnToStock) throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID, idCodeStr, uniqueItemId,
                returnToStock);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).existsDuplicateUniqueItemInStock(primaryId);
    }

}
