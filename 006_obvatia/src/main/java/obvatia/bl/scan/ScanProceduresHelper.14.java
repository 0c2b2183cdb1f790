package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
    private DatabaseSettingsCache databaseSettingsCache;
    protected boolean hasGuaranteedMinimumDelivery;
    /**
     * Checks an item scanned for outscan and returns it loaded for the outscan dialog; any rule it
     * breaks ends in a ScanException. When plantProcess is set, the item comes in as ui and the
     * lookup by IDCode is skipped.
     */
    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log, boolean bLoadInfo, long deliveryLoadID, String dialogCode) throws ServerArchipelException, ScanException {
        int pnHoursInterval = getOutscanAllowHourInterval();
        char pchAreWashesCounted = getCountWashesAt();
        // Route scanning applies only outside a plant process. It is read before the item is
        // loaded so the later calculateOutgoingRoute call depends only on this setting.
        boolean isScanByRoute = (plantProcess == null) ? isScanByRoute() : false;
        UniqueItem uniqueItem;
        if (plantProcess == null){
            // The fixed info is loaded straight after the lookup because later status and stay
            // checks work on this item. A passed-in ui is expected to carry it already.
            uniqueItem = getUniqueItemByIDCode(businessUnitID,IDCode,true, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), true);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
        }else{
            uniqueItem = ui;
        }
        pdStatus.loadInfo(uniqueItem.getStatus());
        // Only status codes "20" and "30" pass. Code "10" gets its own stock message; every other
        // code gets the generic not-in message.
        if (!(uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30")))){
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            }
            ScanException scanEx = new ScanException(res.getString("msgItem_is_not_in"));
            // Only the CleanroomBatchEnhancedPacking dialog gets the status description attached.
            // It uses the description in the session language and falls back to the factory
            // description when none exists.
            if(dialogCode != null && dialogCode.equals("CleanroomBatchEnhancedPacking")){
                UniqueItemScanInfo tmpUisi = new UniqueItemScanInfo();
                Status uniqueItemStatus = uniqueItem.getStatus();
                String statusDescription = null != uniqueItemStatus.getDescription(getSession().getCurrentLanguage()) ?  uniqueItemStatus.getDescription(getSession().getCurrentLanguage()).getDescription() : uniqueItemStatus.getFactoryDescription();
                tmpUisi.setStatusDescription(statusDescription);
                scanEx.setUiScanInfo(tmpUisi);
            }
            throw scanEx;
        }
        pdStay.loadInfo(uniqueItem.getStay());
        // Item was already outscanned: reject it when the last outscan lies within the allowed hour interval
        if (uniqueItem.getLastOutScanDate() != null && ((uniqueItem.getStay().getStayNr() == 20))){
            Route outgoneRoute;
            pdUniqueItem.loadInfo(uniqueItem);
            pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A failed route load must not block the scan. The route is set to null, so the
            // message below is built without route text.
            try{
                pdUniqueItemRoute.loadInfo(uir,false);
                if (uir.getLastOutRoute() != null) {
                    pdRoute.loadInfo(uir.getLastOutRoute());
                }
                if (uir.getPlannedOutRoute() != null) {
                    pdRoute.loadInfo(uir.getPlannedOutRoute());
                }
                uniqueItem.setUniqueItemRoute(uir);
            }catch(Exception e2){
                uniqueItem.setUniqueItemRoute(null);
            }
            UniqueItemScanInfo uisi1 = new UniqueItemScanInfo();
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                uisi1.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
                uisi1.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                uisi1.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi1.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi1.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
            }
            // An out-route ID of -1 means no last out-route was copied into uisi1, so no route
            // text is shown.
            outgoneRoute = (uisi1.getOutRouteID() == -1) ? null : new Route(uisi1.getOutRouteID());
            if (outgoneRoute != null){
                outgoneRoute.setRouteNumber(uisi1.getOutRouteNumber());
                outgoneRoute.setDescription(uisi1.getOutRouteDescription());
            }
            String routeInfo = "";
            if (outgoneRoute != null){
                routeInfo = outgoneRoute.getRouteNumber() + " " + outgoneRoute.getDescription();
            }
            String boxMessage = null;
            int boxNo = 0;
            // In scanMode 2 the message is prefixed with the box the item was already scanned into
            // for the current garment batch. The box number also travels on the exception.
            if(scanMode == 2){
                int box = pdGarmentBatchScan.isUniqueItemScannedIn(currentGarmentBatch.getID(), uniqueItem.getID(), 1);
                if( box > 0 ){
                    boxMessage = res.getString("msgScan_not_accepted5") + " " + box + ".";
                    boxNo = box;
                }
            }
            // This exception is prepared in full, but it is thrown only when the hours test below
            // fails. Otherwise the item continues through the normal checks.
            ScanException exception = new ScanException( ((null == boxMessage) ? "":boxMessage) + " " + res.getString("msgID_Code_was_scanned") +" "+ pnHoursInterval +  " " + res.getString("msghours_before_")+ "\r\n" + routeInfo);
            exception.setBoxNumber(boxNo);
            // For personal items (poolItem 2) outside a plant process, full scan and sorting info
            // is attached to the exception. This lets the client still show where the item
            // belongs.
            if (plantProcess == null && uniqueItem.getPoolItem() == 2){
                // The cast to UniqueItemNonPool assumes poolItem 2 items are always of that type.
                // The instanceof test below does not protect this line.
                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                WearerInventory wi = null;
                if (uniqueItem instanceof UniqueItemNonPool){
                    wi =  pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(),uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());
                    if (wi != null) {
                        ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
                    }
                }
                pdProduct.loadInfo(uniqueItem.getProduct());
                pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                fromUniqueItemToScanInfo(uniqueItem,uisi,true);
                setSortingInfo(uniqueItem,uisi,businessUnitID);
                if(uniqueItem.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getCode() == null){
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                }
                if(uniqueItem.getSizeDefinition() != null) {
                    uisi.setSizeCodeCrSticker(uniqueItem.getSizeDefinition().getCode());
                    if(uniqueItem.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
                        uisi.setSizeDescription(uniqueItem.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                    }
                }
                exception.setUiScanInfo(uisi);
                exception.setHoursIntervalException(true);
                // The sorting string is built only when Digisort is used and a sorting system is
                // attached to this workstation. The flag list must be built before
                // calculateSortingSystemString.
                if (isUseDigisort() && pdWorkstation.isSortingSystemAtached(getSession().getWorkstation().getID())){
                    if (uniqueItem.getCustomer().getOutScanSort()  > 1) {
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null)
                            pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null)
                            pdGarmentDispenser.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null)
                            pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                    }
                    getFlagsForMultipleDialogs();
                    if (useBatchJob && getSession().getCurrentBatchJob() != null)
                        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScanSortBatch"));
                    else
                        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
                    calculateSortingSystemString(uniqueItem, uisi);
                    exception.setSortingString(uisi.getSortingSystemString());
                }
                if (useBatchJob && (getSession().getCurrentBatchJob() != null || isOutscanPlantDeptCheck)) {
                    Department department = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
                    checkProcessingPlantDepartment(uniqueItem, department);
                }
            }
            // Example: interval 24, last outscan 10 hours ago. 10 < 24, so the scan is rejected.
            // At 30 hours the scan falls through and is accepted again.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < pnHoursInterval){
                exception.setShouldShowSortPosition(true);
                throw exception;
            }
        }
        if (plantProcess == null){
            // Outside a plant process only poolItem 2 is accepted. Values 1, 0 and 3 each add
            // their own reason to the message; any other value gets only the base text.
            if(uniqueItem.getPoolItem() != 2) {
                String message = res.getString("msgScan_not_accepted0") + "\n";
                if(uniqueItem.getPoolItem() == 1) {
                    // In scanMode 5 a pool item with a related customer raises
                    // UniquePoolItemException instead of ScanException. Callers can then handle
                    // that case separately.
                    if(scanMode == 5) {
                        if(uniqueItem.getRelatedCustomer() == null){
                            throw new ScanException(res.getString("msgItem_general_pool_items"));
                        }else{
                            throw new UniquePoolItemException(res.getString("msgItem_is_pool"));
                        }
                    }
                    message += res.getString("msgScan_not_accepted");
                } else if(uniqueItem.getPoolItem() == 0) {
                    message += res.getString("msgItem_is_stock");
                } else if(uniqueItem.getPoolItem() == 3){
                    message += res.getString("msgORPack");
                }
                throw new ScanException(message);
            }
        }else{
            // In a plant process the passed-in item is cast to UniqueItemNonPool without a
            // pool-type check.
            pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
        }
        pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
        // The department check runs when a batch job is active or isOutscanPlantDeptCheck is set.
        // The batch job content lookup needs an active batch job.
        if (useBatchJob && (getSession().getCurrentBatchJob() != null || isOutscanPlantDeptCheck)) {
            Department department = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
            checkProcessingPlantDepartment(uniqueItem, department);
            if (getSession().getCurrentBatchJob() != null) {
                try {
                    long id  = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(department.getID()));
                    department.setBatchJobContentID(id);
                    BatchJobContent bjc = new BatchJobContent(id);
                    pdBatchJobContent.loadInfo(bjc);
                    // Status 4 marks the department's content as closed and status 3 as released.
                    // Other statuses set neither flag.
                    if (bjc.getStatus() == 4) {
                        department.setClosedBatchJobContent(true);
                    }
                    if (bjc.getStatus() == 3) {
                        department.setReleasedBatchJobContent(true);
                    }
                } catch (ExhaustedResultSetException e) {
                    String ws = pdBatchJobContent.useAtAnotherWorkstation(department.getID());
                    if (ws != null) {
                        department.setDepartmentOnAnotherWS(ws);
                    }
                    department.setBatchJobContentID(0);
                }
            }
        }
        if (plantProcess == null && uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getOutScanSort() > 1){
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null)
                pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null)
                pdGarmentDispenser.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null)
                pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
            if (uniqueItem.getCustomer().getServiceTeam() != null)
                pdServiceTeam.loadInfo(uniqueItem.getCustomer().getServiceTeam());
            if(uniqueItem.getFinishingMethod() != null)
                pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
        }
        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool){
            // When a substitute product exists, the wearer inventory is looked up by the
            // substitute product and size. A missing finishing method is passed as -1.
            if (uniqueItem.getSubstituteProduct() == null) {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), (uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1);
            }else {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getSubstituteProduct().getID(), uniqueItem.getSubstituteSizeDefinition().getID(), (uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1);
            }
            if (wi != null){
                ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
            }
        }
        // Both automatic flags depend on the wearer inventory found above. wi may be null for pool
        // items or when no inventory row exists.
        if (shouldAttachReplacementFlag(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticReplacementFlag((UniqueItemNonPool) uniqueItem, wi);
        }
        if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
        }
        pdProduct.loadInfo(uniqueItem.getProduct());
        // This assumes every product has a parent product. The parent is replaced by its minimal
        // info.
        Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
        uniqueItem.getProduct().setParentProduct(p);
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        // The wash checks run only when the treatment check is 0. Example: max 50 washes with
        // washesTotal 49 gives 50 < 50, false, so the item passes. With washesTotal 50 it gives 50
        // < 51, true, so the item is rejected. A max of 0 disables the limit.
        int pnMaxWashes = getMaxWashes(uniqueItem, null);
        if (getUseTreatmentCheck() == 0){
            if (((pchAreWashesCounted == 'O') || ((pchAreWashesCounted == 'I') && (pnHoursInterval > 0) && (uniqueItem.getStay().getStayNr() == 20))) &&  (pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal() + 1 )){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }else if ((pchAreWashesCounted != 'O') && (pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal()) ){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }else if ((pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal() + 1 )){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
        }
        if (isScanByRoute) {
            calculateOutgoingRoute(uniqueItem);
        }
        // Guaranteed-minimum-delivery checks apply only to personal items scanned against a
        // delivery load (deliveryLoadID > 0). They are tried in order: dummy item, wearer in load,
        // already scanned, quantity complete.
        if (hasGuaranteedMinimumDelivery && uniqueItem instanceof UniqueItemNonPool && deliveryLoadID > 0 ) {
            if (pdUniqueItem.existsDummyForPoolWearer(uniqueItem.getID())) {
                throw new ScanException(res.getString("msgNotPersonalizedGarment"));
            }
            // This relies on the wearer inventory set above. If no inventory was found,
            // getWearerInventory() may return null here.
            if (!pdDeliveryLoadDetail.acceptUniqueItemForOutscan(deliveryLoadID, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getID())) {
                throw new ScanException(res.getString("msgWearerNotLinkedToCurrentLot"));
            }
            if (pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(uniqueItem.getID(), deliveryLoadID)) {
                // For a repeat scan on the same delivery load, customer data is attached so the
                // client can still show the sort position.
                ScanException scanException = new ScanException(res.getString("msgItemAlreadyScannedForCurrentDeliveryLoad"));
                scanException.setShouldShowSortPosition(true);
                UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                uisi.setId(uniqueItem.getID());
                uisi.setCustomerID(uniqueItem.getCustomer().getID());
                uisi.setCustomerName(uniqueItem.getCustomer().getName());
                uisi.setCustomerNumber(uniqueItem.getCustomer().getNumber());
                scanException.setUiScanInfo(uisi);
                throw scanException;
            }
            if (pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItem.getID())) {
                throw new ScanException(res.getString("msgProductNotRequired"));
            }
        }
        if (plantProcess == null) {
            if (useBatchJob && getSession().getCurrentBatchJob() != null)
                buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScanSortBatch"));
            else {
                // With no dialogCode the default OutScan flag options are used. Otherwise the
                // options are looked up for that dialog code.
                if (dialogCode == null)
                    buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
                else {
                    buildFlagsList(uniqueItem, flagOptionsPerDialog.get(dialogCode));
                }
            }
        }

        pdUniqueItem.loadDetailsForBNL(uniqueItem, bLoadInfo);

        if (usePrintCrSticker && uniqueItem.getFinishingMethod() != null) {
            uniqueItem.setExpirationDays(pdProductFinishingMethod.getExpirationDays(uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID()));
        }
        if (hasModuleNODELIVERYREASONS && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null) {
            // An item already scanned for a no-delivery reason in the batch job's plant department
            // is rejected when the count is above 0.
            long countScannedToday = pdDeliveryScan.getDeliveryScanCountForNoDeliveryReason(uniqueItem.getID(), getSession().getCurrentBatchJob().getPlantDepartment().getID());
            if (countScannedToday > 0) {
                throw new ScanException(res.getString("msgScanNotAcceptedNoDelivery"));
            }
        }
        // Garment batch sorting is reread from the CUSTOMER table for every scan, so a change to
        // the customer takes effect without reloading.
        uniqueItem.getCustomer().setGarmentBatchSorting(((Long)HelperService.getIDByCode("CUSTOMER","CUSTOMER_ID","GARMENTBATCHSORTING",Long.valueOf(uniqueItem.getCustomer().getID())) ).intValue());
        // Customers set for garment batch sorting may only be scanned in scanMode 2. In scanMode
        // 2, customers not set for it are rejected below.
        if(scanMode != 2 && uniqueItem.getCustomer().getGarmentBatchSorting() != 0){
            throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
        }
        if(scanMode == 2) {
            // An item already in a box of the current batch is rejected, and the box number is
            // carried on the exception.
            int box = pdGarmentBatchScan.isUniqueItemScannedIn(currentGarmentBatch.getID(), uniqueItem.getID(), 1);
            if (box > 0){
                ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn1") + " " + box + res.getString("msgGarmentAlreadyScanIn2"));
                se.setBoxNumber(box);
                throw se;
            }
            if( uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getGarmentBatchSorting() == 0){
                throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));
            }
            if(uniqueItem.getPoolItem() == 1){
                throw new ScanException(res.getString("msgUniqueItemPool"));
            }
            // A positive value is the number of another batch that already holds the item.
            int anotherBatchNo = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(currentGarmentBatch.getID(),uniqueItem.getID());

            if( anotherBatchNo > 0) {
                throw new ScanException( res.getString("msgGarmentScannedInOtherBatch1") + " " + anotherBatchNo + " " + res.getString("msgGarmentScannedInOtherBatch2"));
            }

            ArrayList boxes = new ArrayList();
            String sortingString = getSortStringForUI((UniqueItemNonPool)uniqueItem);
            if(sortingString == null){
                throw new ScanException("SortingString for item can not be determined!");
            }
            long boxMax  = pdGarmentBatch.getNextBoxNumberForBatch(currentGarmentBatch.getID() );
            // A next box number of 1 means the batch has no boxes yet. The boxes are sorted and
            // committed before the lookup below.
            if(boxMax == 1){
                pdGarmentBatch.sortBoxesForBatch(currentGarmentBatch.getID());
                Transaction.commit();
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentbatch", 1, Long.valueOf(currentGarmentBatch.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(uniqueItem.getCustomer().getID()), 9);
            sc.addCondition("sortString", 1, sortingString, 9);
            // One box is kept per batch, customer and sort string. An existing box is reused, and
            // only the first match is taken.
            boxes = pdGarmentBatchSort.getCollection(sc);

            if(boxes.isEmpty()) {
                // A new box uses ID -1 and the next free box number, and is only set as current
                // here. No code in this method saves it.
                GarmentBatchSort gbs = new GarmentBatchSort(-1);
                gbs.setGarmentBatch(currentGarmentBatch);
                gbs.setCustomerLink(new CustomerLink(((UniqueItemNonPool)uniqueItem).getCustomer().getID()));
                gbs.setSortString(sortingString);
                gbs.setGarmentBatchSorting(((UniqueItemNonPool)uniqueItem).getCustomer().getGarmentBatchSorting());
                boxMax = pdGarmentBatch.getNextBoxNumberForBatch(currentGarmentBatch.getID() );
                gbs.setBoxNumber(boxMax);
                currentGarmentBatch.setCurrentGarmentBatchSort(gbs);
            } else {
                currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
            }
        }

        return uniqueItem;
    }
}
