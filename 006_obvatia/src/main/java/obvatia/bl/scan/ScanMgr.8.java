package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationDay;
import obvatia.dal.scan.PDActiveStockLocationDelScheme;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;
    private PDRaggedItem pdRaggedItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDWashingProcess pdWashingProcess;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDStockRoom pdStockRoom;
    private PDColor pdColor;
    private PDFabric pdFabric;
    private PDQualityGrade pdQualityGrade;
    private PDActiveStockLocation pdActiveStockLocation;
    private PDActiveStockLocationDay pdActiveStockLocationDay;
    private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDActiveStockDelivery pdActiveStockDelivery;
    private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

    private UniqueItemLoadService uniqueItemLoadService;


    @AbsTransactional(doCommit = true)
    public ArrayList issueNonPoolItemFromStockWO(
            long ldeliveryDate, long routeID,
            long wearerInventoryID,
            long workOrderLineID, long workOrderID, long wearerEmploymentID,
            long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
            long reqQualityGradeID, long qualityGradeID,
            int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold,
            boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock, List typeOfStock,
            String idCode, int quantity,
            List modifications, List emblems, long codeLabelLayoutID,
            long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO,
            boolean issueAsLeaseItem, double replacementPrice,
            boolean putMissingFlag, long lmissingFlagDate,
            String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize,
            List reservations,
            boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue,
            int quantDirect,
            long uniqueItemToBeReplacedId,
            List uiFlagMissingModifications,
            int optionSelected,
            long pickListId,
            long pickListLineOriginId,
            DTONumber2 dtoPhaseInQty,
            String secondaryIDCode,
            long stopID,
            boolean isWorkOrderLineLinkedToPickList,
            long purchaseOrderLineID, PickListLine pll,
            int reference,
            String referenceImmediateIssue) throws ServerArchipelException {

        return scanService.issueNonPoolItemFromStockWO(ldeliveryDate, routeID,
                wearerInventoryID, workOrderLineID, workOrderID,
                wearerEmploymentID, processBusinessUnitID, issueUnique,
                reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom,
                lstartDateFullRent, lendDateFullRent, lflagStartDate,
                itemFreeOfCharge, itemWillBeSold, customerRelated,
                outscanDelivery, fromUniqueStock, typeOfStock, idCode,
                quantity, modifications, emblems, codeLabelLayoutID,
                nameLabelLayoutID, calledFromReceiveItemsFromPO,
                issueAsLeaseItem, replacementPrice, putMissingFlag,
                lmissingFlagDate, missingFlagRemark, substProduct, substSize,
                reservations, updateUniqueItemsProductSize,
                calledFromDirectIssue, quantDirect, uniqueItemToBeReplacedId,
                uiFlagMissingModifications, optionSelected, pickListId,
                pickListLineOriginId, dtoPhaseInQty, secondaryIDCode, stopID,
                isWorkOrderLineLinkedToPickList, purchaseOrderLineID, pll,
                reference, referenceImmediateIssue);

    }


    @AbsTransactional(doCommit = true)
    public long issueSalesItem(long workOrderLineID, long processBusinessUnitID,
                               String idCode, int quantity,
                               long ragReasonID, List modifications,
                               List reservations, List emblems,
                               boolean putMissingFlag, long missingFlagDate,
                               String missingFlagRemark,
                               List uiFlagMissingModifications,
                               boolean calledFromReceiveItemsFromPO,
                               int quantityDirect,
                               boolean uniquelyCoded,
                               long pickListId,
                               long pickListLineOriginId,
                               boolean isWorkOrderLineLinkedToPickList,
                               long purchaseOrderLineID,
                               String referenceImmediateIssue
    ) throws ServerArchipelException {

        // Only part of the arguments are forwarded: modifications, the missing-flag modifications,
        // uniquelyCoded and isWorkOrderLineLinkedToPickList are not passed on.
        return scanService.issueSalesItem(workOrderLineID,
                processBusinessUnitID, idCode, quantity, ragReasonID,
                reservations, emblems, putMissingFlag, missingFlagDate,
                missingFlagRemark,
                calledFromReceiveItemsFromPO, quantityDirect, pickListId,
                pickListLineOriginId,
                purchaseOrderLineID, referenceImmediateIssue);
    }

    public PersistentObject getUniqueItemForRagFromStock(String idCodeStr) throws ServerArchipelException {

        long itemID = -1;

        try {
            // The ID code is first looked up as a unique item, with -1 meaning not found. A
            // non-pool record decides between the non-pool and the pool kind of item.
            itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCodeStr);
            if (itemID != -1) {
                UniqueItem ui = null;
                //
                // It's a unique coded garment.
                //
                if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                    ui = new UniqueItemNonPool(itemID);
                } else {
                    ui = new UniqueItemPool(itemID);
                }
                pdUniqueItem.load(ui);

                //
                // Load some referenced objects.
                //
                if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                    pdStockRoomLocation
                            .loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo()
                            .getStockRoomLocation().getStockRoom());
                }
                pdColor.loadInfo(ui.getProduct().getColor());
                pdFabric.loadInfo(ui.getProduct().getFabric());
                pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
                if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
                }
                return ui;
            } else {
                //
                // Nihil, check in ragged items
                //
                itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
                if (itemID != -1) {
                    return new RaggedItem(itemID);
                } else {
                    throw new ServerArchipelException(
                            getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " +
                                    getResourceBundle().getString("msghas_not_been_found_"), "");
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return null;

    }

    @AbsTransactional(doCommit = true)
    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem, RagReason ragReason,
                                       boolean modifiedStock, boolean correction, ReasonCode reason) throws ServerArchipelException {
        // Every emblem is detached with the rag reason before the item itself is ragged.
        if ((uniqueitem.getAllEmblems() != null) && (!uniqueitem.getAllEmblems().isEmpty())) {
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while (it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }
        getScanProcedures().ragUniqueItemFromStock(forRagBatch, uniqueitem, ragReason, modifiedStock, correction, reason);
    }

    @AbsTransactional(doCommit = true)
    public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID,
                                          long productID, long supplierID, long sizeID, long gradeID,
                                          long ragReasonID, int quantity, long reasonCodeID, long locationID, long stockResGradeID) throws ServerArchipelException {
        getScanProcedures().ragNonUniqueItemFromStock(stockRoomID, customerOwned, customerID,
                productID, supplierID, sizeID, gradeID, ragReasonID, quantity, reasonCodeID, locationID, stockResGradeID);
    }

    public ArrayList getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsInGarmentDispenser(sc);
    }


    @AbsTransactional(doCommit = true)
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc,
                                String dialogCode, ArrayList stays) throws ServerArchipelException {

        long absLogProcessJobID = -1;
        int settingLogDestination = ScheduledProcessLogFile
                .getSettingLogDestination(getSession()
                        .getCurrentBusinessUnit().getPlant());
        // A log process job is created only when the plant's log destination setting is set and is
        // not 1. Otherwise the job ID stays -1 for the batch.
        if ((settingLogDestination > -1)
                && (settingLogDestination != 1)) {
            final LogProcessJob logProcessJob = Main
                    .getBean(LogProcessJob.class);
            final ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
                    dialogCode);
            final AbsLogProcessJob absLogProcessJob = logProcessJob
                    .createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }
        getScanProcedures().ragItemsInBatch(progress, sc, settingLogDestination, absLogProcessJobID,
                stays);
        //--Remove duplicated flags
        final long flagIDForDuplicate = pdAutomaticFlag
                .getFlagIDForEventType(43);
        final List<String> primaryIDList = pdUniqueItemFlag
                .removeFlagDuplicate(null,
                        getSession().getCurrentBusinessUnit().getID(),
                        flagIDForDuplicate);
        //--check the sequence numbers for duplicates
        for (final String primaryId : primaryIDList) {
            pdUniqueItem.recalculateSequenceNbForDuplicateId(
                    primaryId, getSession().getCurrentBusinessUnit().getID());
        }
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public ContainerScanInfo getContainerInfoForScan(String IDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getContainerInfoForScan(IDCode);
    }

    @AbsTransactional(doCommit = true)
    public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
        getScanProcedures().processContainerInScan(transactionTypeID, tareWeight);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {
        ScanProcedures sp = getScanProcedures();
        try {
            sp.processStorageScan(uiID, scanFlags, activeStockLocation);
        } finally {
            // The scanned item is always removed from the scan procedures, even when the storage
            // scan throws. A failed scan therefore does not leave the item held there.
            sp.removeUI(uiID);
        }
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, long treatmentDateL) throws ServerArchipelException, ScanException {
        int ret = 0;
        ScanProcedures sp = getScanProcedures();
        try {
            UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
            // Any outscan sort batch for the item is undone before the treatment is registered,
            // and its result is what this method returns. The argument 7 is passed only when the
            // module with no-delivery reasons is present, otherwise 0.
            ret = sp.undoOutscanSortBatch(ui.getPrimaryID(), null, false, scanService.hasModuleNoDeliveryReasons() ? 7 : 0, false, 25, null);
            sp.processTreatmentScan(uiID, accept, scanFlags, registeredTreatments, batchNumber);
        } finally {
            // The item is always removed from the scan procedures, even when the undo or the
            // treatment scan fails.
            sp.removeUI(uiID);
        }
        return ret;
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        return getScanProcedures().determineActiveStockLocation(uiID);
    }

    public ActiveStockLocation getActiveStockLocation(String idCode) throws ServerArchipelException {
        try {
            long id = HelperService.getIDByCode("ACTIVESTOCKLOCATION", "ACTIVESTOCKLOCATION_ID", "UNIQUEID", idCode, "BUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
            ActiveStockLocation activeStockLocation = new ActiveStockLocation(id);
            pdActiveStockLocation.load(activeStockLocation);
            return activeStockLocation;
        } catch (ExhaustedResultSetException e) {
        }
        return null;
    }

    public ArrayList getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsForActiveStockLocation(activeStockLocationID);
    }


    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        return getScanProcedures().checkActiveStockLocationDeliverySchemeAndDay(uiID, asl);
    }

    public ArrayList getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsSmall(sc);
    }

    @AbsTransactional(doCommit = true)
    public void copyActiveStockLocations(String fromSection, String toSection, boolean copyDays, boolean copyStandardDeliveries) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("section", 1, fromSection, 9);
        sc.addCondition("active", 1, "Y", 9);
        ArrayList fromData = pdActiveStockLocation.getCollection(sc);
        // When the source section has no active locations, nothing is copied.
        if (fromData == null) {
            return;
        }
        Iterator it = fromData.iterator();
        while (it.hasNext()) {
            ActiveStockLocation activeStockLocation = (ActiveStockLocation) it.next();
            pdActiveStockLocation.loadInfo(activeStockLocation);
            // When days or standard deliveries are not copied, they are set to null on the source
            // object so that makeCopy does not carry them into the new location.
            if (copyDays)
                activeStockLocation.setAllDays(pdActiveStockLocationDay.loadAll(activeStockLocation.getID()));
            else
                activeStockLocation.setAllDays(null);
            if (copyStandardDeliveries)
                activeStockLocation.setAllDelSchemes(pdActiveStockLocationDelScheme.loadAll(activeStockLocation.getID()));
            else
                activeStockLocation.setAllDelSchemes(null);
            ActiveStockLocation newActiveStockLocation = (ActiveStockLocation) activeStockLocation.makeCopy();
            newActiveStockLocation.setSection(toSection);
            // The unique ID is cleared on the copy so that it does not clash with the source
            // location's ID.
            newActiveStockLocation.setUniqueID(null);
            try {
                pdActiveStockLocation.create(newActiveStockLocation, false);
            } catch (UniqueConstrainedException e) {
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void clearUniqueItemActiveLocation(long uniqueItemID) throws ServerArchipelException {
        // The route occupying the location is removed before the item's ACTIVESTOCKLOCATION_ID
        // column is set to null.
        pdActiveStockLocation.removeOccupiyingRoute(uniqueItemID);
        pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uniqueItemID, null, 2);
    }


    public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfCustomersInUniqueItems(sc);
    }

    public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfProductSizesInUniqueItems(sc);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateActiveStockDelivery(long routeControlID) throws ServerArchipelException {
        // The true argument is always passed to the scan service by this entry point.
        return scanService.generateActiveStockDelivery(routeControlID, true);
    }

    public ArrayList getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
        return pdUniqueItem.getExpectedItemsForActiveOutscan(productID, sizeID, customerID);
    }

    public void setActiveStockOutscanDelivery(long activeStockDeliveryID, long activeStockLocationID, long activeStockDeliveryDetailID) throws ServerArchipelException {
        ActiveStockDelivery asd = new ActiveStockDelivery(activeStockDeliveryID);
        pdActiveStockDelivery.load(asd);
        ActiveStockLocation asl = null;
        // An ID of zero or less means no location or detail is given, and null is passed on. Only
        // the detail is loaded; the location is passed with its ID only.
        if (activeStockLocationID > 0) {
            asl = new ActiveStockLocation(activeStockLocationID);
        }
        ActiveStockDeliveryDetail asdd = null;
        if (activeStockDeliveryDetailID > 0) {
            asdd = new ActiveStockDeliveryDetail(activeStockDeliveryDetailID);
            pdActiveStockDeliveryDetail.load(asdd);
        }
        getScanProcedures().setActiveStockOutscanDelivery(asd, asl, asdd);
    }

    @AbsTransactional(doCommit = true)
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        getScanProcedures().expectedItemNotFoundOnActiveStock(uniqueItemID, primaryID);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateActiveStockDeliveryPerRoute(long routeControlID) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        // Requested quantities are updated for the route before the packing note lines are added
        // on top of them.
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);
        ArrayList pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(routeControlID);
        String[] fieldNames = {"ROUTECONTROL_ID",
                "PRODUCT_LINK_ID",
                "SIZEDEFINITION_LINK_ID",
                "FINISHINGMETHOD_ID",
                "DELIVERFROM"};

        if (pnLines != null) {
            Iterator it = pnLines.iterator();
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();

                ActiveStockDelivery asd = new ActiveStockDelivery();
                Object[] values = {Long.valueOf(routeControlID), Long.valueOf(pnl.getProduct().getID()), Long.valueOf(pnl.getSizeDefinition().getID()), Long.valueOf(pnl.getFinishingMethod().getID()), Integer.valueOf(2)};
                long id = 0;
                try {
                    // The lookup key is route, product, size, finishing method and DELIVERFROM 2,
                    // matching the five field names above. New rows are created with deliverFrom
                    // 2, so later runs find them again through this lookup.
                    id = HelperService.getIDByCode("ACTIVESTOCKDELIVERY", "ACTIVESTOCKDELIVERY_ID", 5, fieldNames, values);
                } catch (ExhaustedResultSetException ers) {
                    //
                    // Nothing found.
                    //
                }
                if (id > 0) {
                    asd.setID(id);
                    pdActiveStockDelivery.loadInfo(asd);
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    // The packing note line's standard and variation amounts are added to the
                    // quantity already requested rather than replacing it. Several lines for the
                    // same product, size and finishing method therefore sum into one delivery row.
                    // For example, 4 already requested plus a line of 3 standard and 1 variation
                    // gives 8.
                    asd.setQuantityRequested(asd.getQuantityRequested() + pnl.getStandardAmount() + pnl.getVariationAmount());
                    pdActiveStockDelivery.store(asd);
                } else {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());
                    asd.setDeliverFrom(2);
                    asd.setQuantityRequested(pnl.getStandardAmount() + pnl.getVariationAmount());
                    asd.setID(pdActiveStockDelivery.create(asd));
                }

                // Only deliveries with quantity still open (requested minus delivered minus
                // substituted above zero) are returned. indexOf relies on ActiveStockDelivery
                // equality, so a delivery met again through a later packing note line replaces its
                // earlier entry and the list keeps one entry per delivery, holding the newest
                // quantities.
                if (asd.getQuantityRequested() - asd.getQuantityDelivered() - asd.getQuantitySubstituted() > 0) {
                    int i = all.indexOf(asd);
                    if (i >= 0) {
                        all.remove(i);
                    }
                    all.add(asd);
                }
            }
        }
        // Rows whose quantities net out to zero are removed only after every packing note line has
        // been applied. Removing them earlier could delete a row that a later line would still add
        // to.
        pdActiveStockDelivery.removeAllZeroQuantitiesPerRoute(routeControlID);
        return all;
    }

    public void setNormalModeOutscanPerRoute(boolean normalOutscanPerRoute) throws ServerArchipelException {
        getScanProcedures().setNormalModeOutscanPerRoute(normalOutscanPerRoute);
    }

}
