package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FabricCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Middle layer containing all methods related to Scans.
 * ScanProcedures implement the business logic for the scanning
 * operations.
 */
@Service
@Scope ("prototype")
public class ScanProcedures extends ScanProcesses {
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }

    /**
     * This method is used to process the pool outscan from Cleanroom Batches (CRB).
     * @param cleanroombatchNumber cleanroom batch order
     * @param cleanroomBatchId cleanroom batch ID
     * @param uiID unique item ID number
     * @param customerID customer ID
     * @param depID department ID
     * @param dipID distribution point ID
     * @param scanFlags flag list for the outscan
     * @throws ScanException in case of any functional lock
     * @throws ServerArchipelException in case of any database problem
     */
    public void processPoolOutscanFromCleanroomBatch(String cleanroombatchNumber, long cleanroomBatchId, long uiID,
                                                     long customerID, long depID, long dipID, ArrayList scanFlags,
                                                     String customerContainer, double productWeight,
                                                     boolean updateCleanroomBatchStatus)
            throws ScanException, ServerArchipelException {
        // One timestamp is shared by the scan and the delivery scan, so both records carry the
        // same moment.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        UniqueItemPool uniqueItem = updateUniqueItemForPoolOutscan(cleanroombatchNumber, uiID, dipID);
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        // Item and flags are stored before the scan is created, so the scan is built from the
        // updated item.
        pdUniqueItem.storeInfo(uniqueItem);

        Scan scan = createScan(uniqueItem, timestamp, dipID, customerID, scanFlags, cleanroombatchNumber);

        List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatchId);
        CleanroomBatchCustomer crbcust = getCleanroombatchCustomerForProcessPoolOutscan(cleanroomBatchId, uniqueItem,
            dipID, customerContainer, depID, customerID);
        // cleanroom batch content
        if (crbc.isEmpty()) {
            createCleanroombatchContentForPoolOutscan(crbcust, uniqueItem, cleanroomBatchId, scan,
                    customerContainer, productWeight);
        } else {
            CleanroomBatchContent cleanroomBatchContent = crbc.get(0);
            updateCleanroomBatchContentOutscanColumn(scan, cleanroomBatchContent);
        }

        if (updateCleanroomBatchStatus) {
            updateCleanroomBatchStatus(cleanroomBatchId);
        }

        // The delivery scan comes last because it needs the batch customer record for its planned
        // delivery date and route.
        createDeliveryScan(uniqueItem, timestamp, dipID, customerID, crbcust, cleanroombatchNumber);
    }

    /**
     * Collects flag information and stores flags.
     * @param scanFlags list of flags to add
     * @param uniqueItem uniqueitem to update
     * @throws ServerArchipelException in case of any database problem
     */
    public void updateFlagsForPoolOutscan(ArrayList scanFlags, UniqueItemPool uniqueItem)
        throws ServerArchipelException {
        getFlagsForMultipleDialogs();
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        // Store the flags belonging to a uniqueitem
        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
    }

    /**
     * This method is used to create a delivery scan.
     * @param uniqueItem uniqueitem to scan
     * @param timestamp the current point in time
     * @param customerID customer ID
     * @param dipID distribution point ID
     * @param cleanroomBatchCustomer cleanroombatch - customer record
     * @throws ServerArchipelException in case of any database problem
     */
    public void createDeliveryScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
                                   CleanroomBatchCustomer cleanroomBatchCustomer, String cleanroombatchNumber)
            throws ServerArchipelException {
        DeliveryScan deliveryScan = new DeliveryScan();
        deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }
        deliveryScan.setTimestamp(timestamp);
        deliveryScan.setScanTimeStamp(timestamp);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint distrPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(distrPoint);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        // An item delivered from stock gets no previous stay.
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());
        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
        deliveryScan.setScanStation(getSession().getWorkstation().getCode());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
        deliveryScan.setBatchNumber(cleanroombatchNumber);

        // The batch customer record must not be null;
        // getCleanroombatchCustomerForProcessPoolOutscan always returns or creates one.
        Date deliveryDate = cleanroomBatchCustomer.getDeliveryDate();
        deliveryScan.setPlannedDeliveryDate(deliveryDate);
        // Route-based scanning is checked only when no plant process is set; with a plant process
        // the route control is never filled.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;
        if (scanByRoute) {
            Route outgoingRoute = cleanroomBatchCustomer.getDeliveryRoute();
            if (outgoingRoute != null) {
                deliveryScan.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(
                        outgoingRoute.getID(), deliveryDate));
            }
        }
        pdDeliveryScan.create(deliveryScan);
    }

    /**
     * Creates a scan record.
     * @param uniqueItem uniqueitem to scan
     * @param timestamp the current point in time
     * @param customerID customer ID
     * @param dipID distribution point ID
     * @param scanFlags list of flags to add
     * @param cleanroombatchNumber cleanroom batch order
     * @return generated Scan record
     * @throws ServerArchipelException in case of any database problem
     */
    public Scan createScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
                           ArrayList scanFlags, String cleanroombatchNumber) throws ServerArchipelException {
        long transactionTypeID = getTransactionTypeIdForOutscan();
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
        scan.setAllFlags(scanFlags);
        scan.setBatchnumber(cleanroombatchNumber);
        pdScan.create(scan);
        return scan;
    }

    public long getTransactionTypeIdForOutscan() {
        return 2;
    }

    /**
     * Creates a cleanroom batch content record for the uniqueitem.
     * @param cbCust cleanroom batch customer record for the garment
     * @param uniqueItem uniqueitem to scan
     * @param cleanroomBatchId cleanroom batch ID
     * @param scan scan record to link to the cleanroom batch content
     * @throws ServerArchipelException in case of any database problem
     */
    public void createCleanroombatchContentForPoolOutscan(CleanroomBatchCustomer cbCust, UniqueItemPool uniqueItem,
                                                          long cleanroomBatchId, Scan scan, String customerContainer,
                                                          double productWeight)
            throws ServerArchipelException {
        // cleanroombatch content
        CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
        CleanroomBatchContent cleanroomBatchContent =  new CleanroomBatchContent();
        cleanroomBatchContent.setCleanroomBatch(cb);
        cleanroomBatchContent.setUniqueItem(uniqueItem);
        cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
        cleanroomBatchContent.setInscanRecord(null);
        cleanroomBatchContent.setOutscanRecord(scan);
        cleanroomBatchContent.setProductWeight(productWeight);
        cleanroomBatchContent.setCleanroomBatchCustomer(cbCust);
        cleanroomBatchContent.setCustomerContainer(customerContainer);
        pdCleanroomBatchContent.create(cleanroomBatchContent);
    }

    /**
     * Updates the cleanroom batch status.
     * @param cleanroomBatchID cleanroom batch ID
     * @throws ServerArchipelException in case of any database problem
     */
    public void updateCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException {
        CleanroomBatch cb = new CleanroomBatch(cleanroomBatchID);
        cb.setBatchStatus(8);
        pdCleanroomBatch.changeCleanroomBatchStatus(cb);
    }

    /**
     * Fetch the cleanroom batch - customer record related to the uniqueitem scanned.
     * @param cleanroomBatchId cleanroom batch ID
     * @param uniqueItem uniqueitem to scan
     * @param dipID distribution point ID
     * @throws ServerArchipelException in case of any database problem
     */
    public CleanroomBatchCustomer getCleanroombatchCustomerForProcessPoolOutscan(
            long cleanroomBatchId, UniqueItemPool uniqueItem, long dipID, String container, long depId, long customerId)
            throws ServerArchipelException {
        // step 1: try to fetch a batch customer record based on all information known
        CleanroomBatchCustomer cleanroomBatchCustomer =
                pdCleanroomBatchCust.getCleanroombatchCustomerForPoolItem(cleanroomBatchId,
                        dipID, uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID(),
                        uniqueItem.getSizeDefinition().getID(), container);
        // step 2: if not found => fetch all batch customer records for cleanroombatch and distribution point
        //         choose the record with the earliest delivery date
        if (cleanroomBatchCustomer == null) {
            List<CleanroomBatchCustomer> cleanroomBatchCustomerList =
                    getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(cleanroomBatchId, dipID);

            if (cleanroomBatchCustomerList != null && !cleanroomBatchCustomerList.isEmpty()) {
                // The earliest delivery date wins, so the item goes with the first planned
                // delivery for this distribution point.
                cleanroomBatchCustomer = getCleanroombatchCustomerFromListWithClosestDeliveryDate(cleanroomBatchCustomerList);
            }
        }
        // step 3: if not found => get delivery route and delivery date info for customer-distribution point
        //         create cleanroombatchcustomer record and link with cleanroombatch
        if (cleanroomBatchCustomer == null) {
            DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getDeliveryRouteAndDate(dipID, depId, customerId);

            // A new batch customer record is created with the route and delivery date of the
            // customer, department and distribution point.
            cleanroomBatchCustomer = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId,
                    dtoRouteDeliveryDate.getDeliveryDate(), dtoRouteDeliveryDate.getID(), null);
        }

        return cleanroomBatchCustomer;
    }
    /**
     * Get the cleanroom batch customer record from a cleanroom batch customer list with the earliest delivery date.
     * @param cleanroomBatchCustomerList cleanroom batch customer records to choose from
     * @return the record with the earliest delivery date, or null if the list is empty
     */
    public CleanroomBatchCustomer getCleanroombatchCustomerFromListWithClosestDeliveryDate
        (List<CleanroomBatchCustomer> cleanroomBatchCustomerList) {

        if (cleanroomBatchCustomerList.isEmpty()) {
            return null;
        }
        // Sorts the caller's list in place, earliest delivery date first; a null delivery date
        // throws a NullPointerException.
        cleanroomBatchCustomerList.sort((c1, c2) -> c1.getDeliveryDate().compareTo(c2.getDeliveryDate()));
        return cleanroomBatchCustomerList.get(0);
    }

    /**
     * Get the cleanroom batch customer for a cleanroom batch and distribution point.
     * @param cleanroomBatchId cleanroom batch ID
     * @param dipID distribution point ID
     * @return cleanroom batch customer records found
     * @throws ServerArchipelException in case of any database problem
     */
    public List<CleanroomBatchCustomer> getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(
            long cleanroomBatchId, long dipID) throws ServerArchipelException {
        SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
        scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
        scCleanroomBatchCustomer.addCondition("DISTRIBUTIONPOINT", 1, Long.valueOf(dipID), 9);
        return pdCleanroomBatchCust.getCollection(scCleanroomBatchCustomer);
    }

    /**
     * Loads and updates the uniqueitem scanned.
     * @param uiID unique item ID number
     * @param dipID distribution point ID
     * @return Updated uniqueitem
     * @throws ScanException in case of any functional lock
     * @throws ServerArchipelException in case of any database problem
     */
    public UniqueItemPool updateUniqueItemForPoolOutscan(String cleanroombatchNumber, long uiID, long dipID)
            throws ScanException, ServerArchipelException {
        Date currentDate = Date.valueOf(LocalDate.now());

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // Only pool items can be outscanned from a cleanroom batch; any other item type stops the
        // scan with a ScanException.
        if (!(currentUniqueItem instanceof UniqueItemPool uniqueItem)) {
            throw new ScanException(res.getString("msgUniqueItemNonPool"));
        }
        pdUniqueItem.loadInfo(uniqueItem);

        // update unique item
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setActiveStockLocation(null);
        // The previous stay must be copied before the stay is overwritten, and before
        // setTotalWashesAndPutFlagIfNeeded compares it with the new stay ID.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setBatchNumber(cleanroombatchNumber);
        long stayID = getStayIdForOutscanGarment();
        uniqueItem.setStay(new Stay(stayID));
        // Runs before setDeliveryFromStock(false) below, so the wash rule still sees the item's
        // stock delivery state from before this outscan.
        setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
        uniqueItem.setDeliveryFromStock(false);
        uniqueItem.setPlannedDeliveryDate(null);
        // The old distribution point is kept as the last one only when one existed; otherwise the
        // last link stays as it was.
        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        return uniqueItem;
    }

    /**
     * This method is used to get the stay ID for an outscanned garment.
     * @throws ServerArchipelException in case of any database problem
     */
    public long getStayIdForOutscanGarment() throws ServerArchipelException {
        return appServerCache.getStayID(1, 20, getSession().getLocale());
    }
    /**
     * Sets the total washes for the uniqueitem and puts a flag if needed.
     * @param currentDate current date on which it is scanned
     * @param uniqueItem unique item ID
     * @param stayID stay ID
     * @throws ServerArchipelException in case of any database problem
     */
    public void setTotalWashesAndPutFlagIfNeeded(Date currentDate, UniqueItemPool uniqueItem, long stayID)
            throws ServerArchipelException {
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        Flag flagMaxWashes = getAutomaticFlag(1);
        // Washes are counted here in two cases: counting at outscan ('O') when the item is not
        // delivered from stock or has been issued more than once, or counting at inscan ('I') with
        // a positive hour interval when the previous stay equals the outscan stay, meaning the
        // item goes out again without an inscan in between.
        if ((countWashesAt == 'O'
                && (!uniqueItem.isDeliveryFromStock()
                || (uniqueItem.getUniqueItemFixedInfo() != null
                && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
                || (countWashesAt == 'I'
                && outscanAllowHourInterval > 0
                && uniqueItem.getPrevStay().getID() == stayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            int maxWashes = getMaxWashes(uniqueItem, null);
            // The flag is added only when the total hits the maximum exactly, so a later wash past
            // the maximum adds no second flag; zero means no maximum applies.
            if ((maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal())) {
                if (flagMaxWashes != null) {
                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    // The flag is marked for insert and added to the in-memory list only; it is
                    // written later by storeAll in updateFlagsForPoolOutscan.
                    uif.setDbFlag('I');
                    if (uniqueItem.getAllUniqueItemFlags() == null){
                        uniqueItem.setAllUniqueItemFlags(new ArrayList<>());
                    }
                    uniqueItem.getAllUniqueItemFlags().add(uif);
                }
            }
        }
    }

    /**
     * Checks for each fabric of the product if there is a fabric charge.
     * @param productID selected product
     * @param stockroomID stockroom ID
     * @return per fabric the fabric charge ID to use, -1 if more than one charge is available,
     * -2 if the first charge is consumed, or 0 if there is no fabric or no charge.
     * @throws ServerArchipelException problem occurred while getting fabric charges
     */
    public long[] checkFabricChargesForIssue(long productID, long stockroomID)
            throws ServerArchipelException {
        long[] fabricCharges = {0L, 0L, 0L};
        long[] fabrics = pdProduct.getFabricIDsForProduct(productID);

        // The product holds up to three fabrics; the fabrics array must have at least three
        // entries.
        for (int i = 0; i < 3; i++) {
            if (fabrics[i] > 0) {
                List<FabricCharge> fabricChargesPerFabric = pdFabricCharge.getFabricCharges(fabrics[i], stockroomID);
                if (!fabricChargesPerFabric.isEmpty()) {
                    // If the first charge is already consumed, the fabric gets -2 and no charge is
                    // chosen.
                    if (fabricChargesPerFabric.get(0).getConsumed() == 1) {
                        fabricCharges[i] = -2;
                    } else {
                        // A single open charge, or a first charge followed by a consumed one,
                        // gives a clear choice; two or more open charges give -1 so the choice is
                        // left to the caller.
                        if (fabricChargesPerFabric.size() == 1 || fabricChargesPerFabric.get(1).getConsumed() == 1) {
                            fabricCharges[i] = fabricChargesPerFabric.get(0).getID();
                        } else {
                            fabricCharges[i] = -1;
                        }
                    }
                }
            }
        }
        return fabricCharges;
    }

    /**
     * Determines the purchase order line for a unique item in case of FIFO (First In First Out)
     * valuation method.
     * @param uniqueItemFixedInfo unique item fixed info
     * @param productID product ID
     * @param sizeDefinitionID size definition ID
     * @param qualityGradeID quality grade ID
     * @return purchase order line ID, or -1 if none was found
     * @throws ServerArchipelException in case of problem getting the uniqueitem
     */
    public long determinePurchaseOrderLineForFIFOUniqueItem(UniqueItemFixedInfo uniqueItemFixedInfo,
                                                            long productID, long sizeDefinitionID, long qualityGradeID)
            throws ServerArchipelException {
        long poLineID = -1;

        QualityGrade qg = new QualityGrade(qualityGradeID);
        pdQualityGrade.load(qg);

        // FIFO lookup runs only without the advanced purchasing module and when the quality grade
        // valuation method is 1.
        if (!hasAdvancedPurchasing() &&
            qg.getStockValuationMethod() == 1) {
            try {
                // The lookup writes the purchase order line into uniqueItemFixedInfo; the issuing
                // work order must be set or the lookup fails.
                pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1,
                    uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), productID, sizeDefinitionID,
                    qualityGradeID, java.sql.Date.valueOf(LocalDate.now()));
                if (uniqueItemFixedInfo.getPurchaseOrderLine() != null) {
                    poLineID = uniqueItemFixedInfo.getPurchaseOrderLine().getID();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return poLineID;
    }

    /**
     *  This method is used to fill a basic Return to Stock DTO for Unique item.
     * @param uniqueItem unique item
     * @param normValueAndResValue list holding the norm life time and the calculated residual value percentage
     * @return dto filled with the norm life time and residual value percentage of the unique item
     */
    public ReturnToStockUIPO fillReturntoStockUIPoMinimal(UniqueItem uniqueItem, ArrayList normValueAndResValue) {
        int normLifeTime = (Integer) normValueAndResValue.get(0);
        double calculatedPercentage =  (Double)normValueAndResValue.get(1);
        ReturnToStockUIPO dto =  new ReturnToStockUIPO();
        dto.setUniqueItem(uniqueItem);
        dto.setSize(uniqueItem.getSizeDefinition());
        dto.setCalculatedPercentage(calculatedPercentage);
        // The entered percentage starts equal to the calculated one, so an untouched DTO keeps the
        // calculated residual value.
        dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
        dto.setNormLifeTime(normLifeTime);
        dto.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        return dto;
    }

    /**
     * This method is used to set the status of the issue history record depending on the customer charging.
     * For flat rated customers only one item of the first issue per employment is charged;
     * the rest is set free of charge.
     * @throws ServerArchipelException in case of problems
     */
    public void postIssueHistoryStatusToFreeOfCharge(IssueHistory issueHistory,
                                                     BusinessUnit processBusinessUnit,
                                                     UniqueItem uniqueItem,
                                                     WearerEmployment wearerEmployment,
                                                     int quantity)
            throws ServerArchipelException {

        // Only records still in charge status 0 are changed; status 1 means free of charge.
        if (hasChargeStatus(issueHistory)) {
            boolean isFlatRatedTypeCharge = wearerEmployment.getDistributionPoint().getDepartment()
                    .getCustomer().isFlatRatedTypeCharge();

            boolean isFirstIssuePerEmployment = false;
            if (isFlatRatedTypeCharge) {
                isFirstIssuePerEmployment = isFirstIssuePerEmployment(wearerEmployment.getID());
            }

            // First issue: create record with 1 item charged - rest free of charge
            if (isFlatRatedTypeCharge && isFirstIssuePerEmployment && quantity > 1) {
                addIssueHistoryWtihQtyOne(issueHistory, quantity);
                setStatusToFreeOfCharge(issueHistory);
            }

            // Following issues: free of charge
            if (hasChargeStatus(issueHistory)) {
                if (isFlatRatedTypeCharge && !isFirstIssuePerEmployment) {
                    setStatusToFreeOfCharge(issueHistory);
                }
            }
            // The prep or emblem check runs last and only changes a record still in charge status.
            postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory,
                    processBusinessUnit, uniqueItem, wearerEmployment);
        }
    }

    /**
     * This method is used to set the status of the issue history record to free of charge
     * when the plant setting PREPANDEMBCHARGEON1STINV is enabled and the prep or emblem charge
     * has to be discarded on the first wearer invoice.
     * @throws ServerArchipelException in case of problems
     */
    public void postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(
                                            IssueHistory issueHistory, BusinessUnit processBusinessUnit,
                                            UniqueItem uniqueItem, WearerEmployment wearerEmployment)
            throws ServerArchipelException {
        if (hasChargeStatus(issueHistory)) {
            long processPlantId = getProcessPlant(processBusinessUnit, uniqueItem);
            int ssPREPANDEMBCHARGEON1STINV = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(processPlantId),
                    "PREPANDEMBCHARGEON1STINV");
            // Setting 1 discards the charge on the first wearer invoice; setting 2 does the same
            // but also checks the first service date.
            if (ssPREPANDEMBCHARGEON1STINV == 1 || ssPREPANDEMBCHARGEON1STINV == 2) {
                boolean checkFirstServiceDate = (ssPREPANDEMBCHARGEON1STINV == 2);
                boolean discardPrepCharge = pdWearer.hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(
                        wearerEmployment.getID(), false, checkFirstServiceDate);
                if (discardPrepCharge) {
                    setStatusToFreeOfCharge(issueHistory);
                }
            }
        }
    }

    private boolean hasChargeStatus(IssueHistory issueHistory) {
        return issueHistory.getIssueStatus() == 0;
    }

    private void setStatusToFreeOfCharge(IssueHistory issueHistory) {
        issueHistory.setIssueStatus(1);
    }

    private void addIssueHistoryWtihQtyOne(IssueHistory issueHistory, int quantity) throws ServerArchipelException {
        // Create a record for the 1st issue.
        issueHistory.setQuantity(1);
        pdIssueHistory.create(issueHistory);
        // The rest of the process is done on the rest of the quantities
        issueHistory.setQuantity(quantity-1);
    }

    private long getProcessPlant(BusinessUnit processBusinessUnit, UniqueItem uniqueItem)
            throws ServerArchipelException {
        long processPlantId  = -1;
        // The plant of the plant process takes precedence; otherwise the plant is found through
        // the business unit passed in or the customer's default business unit.
        if (plantProcess != null) {
            processPlantId = plantProcess.getPlant().getID();
        } else {
            long processBusinessUnitId = -1;
            if (processBusinessUnit != null) {
                processBusinessUnitId = processBusinessUnit.getID();
            } else if (uniqueItem  != null && uniqueItem .getCustomer() != null
                    && uniqueItem .getCustomer().getDefaultBU() != null) {
                // Fall back to the default business unit of the customer
                processBusinessUnitId = uniqueItem .getCustomer().getDefaultBU().getID();
            }

            try {
                if (processBusinessUnitId > 0) {
                    processPlantId = HelperService.getIDByCode(
                            "BUSINESSUNIT", "BUSINESSUNIT_ID",
                            "PLANT_ID", Long.valueOf(processBusinessUnitId));
                }
            } catch (ExhaustedResultSetException erse) {
                processPlantId = -1;
            }
        }
        return processPlantId;
    }
}
