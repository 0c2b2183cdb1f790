package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
    private static final Logger loggerScanMgr = LogManager.getLogger();

    private PDUniqueItem pdUniqueItem;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private PDRaggedItem pdRaggedItem;
    private PDWearerInventory pdWearerInventory;
    private PDScan pdScan;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDRepairTypesPerBU pdRepairTypesPerBU;
    private PDProduct pdProduct;
    private PDWorkOrder pdWorkOrder;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDTreatmentScan pdTreatmentScan;
    private PDRoute pdRoute;
    private PDDay pdDay;
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

    @Override
    public PersistentObject getRouteItemInformation(long uniqueID) throws ServerArchipelException {
        UniqueItemRoute uir = new UniqueItemRoute(uniqueID);

        Route r = null;
        try {
            pdUniqueItemRoute.loadInfo(uir, false);

            // The route object is kept aside and set back after loading, so the item keeps the
            // same Route instance with its route and driving day filled in.
            if (uir.getLastOutRoute() != null) {
                r = uir.getLastOutRoute();
                pdRoute.loadInfo(uir.getLastOutRoute());
                pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
                uir.setLastOutRoute(r);
            }

            if (uir.getPlannedOutRoute() != null) {
                r = uir.getPlannedOutRoute();
                pdRoute.loadInfo(uir.getPlannedOutRoute());
                pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
                uir.setPlannedOutRoute(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }


        return uir;
    }

    @AbsTransactional(doCommit = true)
    public void putRagItemBackOnStock(RaggedItem raggedItem, QualityGrade qd, ReasonCode rc,
                                      StockRoomLocation srl) throws ServerArchipelException {

        // Statuses and the stay are looked up from the cache for the session locale. The new pool
        // item is built from the ragged item with these values and the current business unit.
        Status status = new Status(appServerCache.getStatusID("UI", "10", getSession().getLocale()));
        Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale()));
        Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, getSession().getLocale()));
        UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus, stayInStock, getSession().getCurrentBusinessUnit());
        scanService.makeResidualValueForUniqueItem(uniqueItem, raggedItem);

        // The related customer is cleared on the unique item whenever the ragged item has none.
        if (raggedItem.getRelatedCustomer() == null) {
            uniqueItem.setRelatedCustomer(null);
        }


        // When the stock room location belongs to a business unit (ID > 0), that unit replaces the
        // session business unit on the new item. With no location, or a result of 0 or less, the
        // session unit is kept.
        if (srl != null) {
            long buSRL = pdStockRoomLocation.getBUFromStockRoomLocation(srl.getID());
            if (buSRL > 0) {
                uniqueItem.setBusinessUnit(new BusinessUnit(buSRL));
            }
        }

        UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();
        // A new QualityGrade is built from the ID only, rather than storing the passed object.
        uniqueItemFixedInfo.setQualityGrade(new QualityGrade(qd.getID()));
        uniqueItemFixedInfo.setReasonCode(rc);
        uniqueItemFixedInfo.setStockRoomLocation(srl);

        /*
         *  this is a ui so we must set fixed info
         */
        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

        // The unique item must be created first, because every step below needs its new id.
        long id = pdUniqueItem.create(uniqueItem);
        scanService.updateCleanroomBatchContentForRaggedItem(id, raggedItem);

        try {
            // The secondary ID is first added under the ragged item's business unit and then moved
            // to the unique item's unit. That unit may differ when the stock room location changed
            // it.
            if (raggedItem.getSecondaryID() != null) {
                pdUniqueItem.addSecondaryID(id, raggedItem.getSecondaryID(), raggedItem.getPrimaryID(), raggedItem.getBusinessUnit().getID());
                pdUniqueItem.updateSecondaryIDBU(id, uniqueItem.getBusinessUnit().getID());
            }

            // The link, the content transfer and the scan all happen before or after the ragged
            // item is removed, in this order. The content is moved to the new id and only then is
            // the rag row deleted.
            pdUniqueItem.updateUniqueItemLinkOnRag(id);
            scanService.transferUniqueORPackRagContentToUniqueContent(raggedItem.getID(), id);
            pdRaggedItem.remove(raggedItem.getID());

            long transactionTypeID = 13;
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(),
                    transactionTypeID);
            scan.setReasonCode(rc);
            scan.setQualityGrade(qd);
            pdScan.create(scan);

            // Passive stock quantities are only updated with the MAG module and for products that
            // record passive stock. The product is loaded first so that this flag can be read.
            boolean hasModuleMag = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
            if (hasModuleMag) {
                pdProduct.loadInfo(uniqueItem.getProduct());
                if (uniqueItem.getProduct().isRecordPassiveStock()) {
                    pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                    getScanProcedures().updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        /*
         *  from here on to keep track of the residual value history
         */
        ProductListPerCustomer plpc = null;
        // A product list entry is only looked up when the item has a customer. Otherwise plpc
        // stays null. A missing finishing method is passed as -1.
        if (uniqueItem.getCustomer() != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new java.sql.Date(System.currentTimeMillis()),
                    uniqueItem.getCustomer().getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
        }

        // The unique item's id is overwritten with the ragged item's id here, so the residual
        // value history is undone against the rag record, not the newly created item.
        uniqueItem.setID(raggedItem.getID());
        scanService.undoRagResidualValueHistory(uniqueItem, plpc, null, 7,
                new ResidualValueAmtPerc(), 0d, raggedItem.getResValueCharged());
    }

    @AbsTransactional(doCommit = true)
    public int outLineFromOutscanSortBatch(String idCode) throws ServerArchipelException {
        int ret = 0;
        try {
            // The undo result is what is returned. The out-line scan that follows does not change
            // it.
            ScanProcedures scanProcedures = getScanProcedures();
            ret = scanProcedures.undoOutscanSortBatch(idCode, scanService.hasModuleNoDeliveryReasons() ? 4 :  0);
            UniqueItem ui = scanProcedures.getUniqueItemForOutLineScan(getSession().getCurrentBusinessUnit().getID(), idCode);
            // The item is added to the procedures before processScan and removed right after it.
            scanProcedures.addUI(ui);
            scanProcedures.processScan(ui.getID(), null, 5, true, null, new Date(System.currentTimeMillis()), -1, -1, -1, -1, null, -1, null, -1, null, null, 0d, -1, -1, -1);
            scanProcedures.removeUI(ui.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    @Override
    public long getNoOfScansPerCleanroomBatch(long businessUnitID,
                                              String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException {
        return pdScan.getNoOfScansPerCleanroomBatch(businessUnitID, workstationCode, cleanroomBatchNumber);
    }

    @Override
    public long getNoOfItemsForReplacementFlag(long wiID)
            throws ServerArchipelException {
        // The total is non-pool unique items plus non-unique items for the wearer inventory.
        return pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(wiID, true, null, true)
                + pdScan.getNoOfNonUniqueItemForReplacementFlag(wiID);
    }


    @Override
    public long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID)
            throws ServerArchipelException {
        return pdScan.getNoOfUniqueItemNonPool_ChargedForLoss(wiID);
    }

    @Override
    public PersistentObject getUniqueItemForLossCharge(long wiID)
            throws ServerArchipelException {
        return pdUniqueItemFixedInfo.getUniqueItemForLossCharge(wiID);
    }

    @Override
    public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException {
        return pdUniqueItem.existsCustomerOwnedOrLeaseItemsInCirculation(wearerInventoryID);
    }

    @Override
    public boolean checkRelatedCustomerForMoveUniqueItems(
            ArrayList uniqueItemsIDs, long destinationCustomerID)
            throws ServerArchipelException {
        return pdUniqueItem.checkRelatedCustomerForMoveUniqueItems(uniqueItemsIDs, destinationCustomerID);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllWorkOrdersForMoveUniqueItems(
            long sourceWearerInventoryID, long destEmploymentID, long destFinMethodID)
            throws ServerArchipelException {

        WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
        // The source inventory is loaded to obtain its product and size definition for the work
        // order query.
        pdWearerInventory.loadInfo(sourceWearerInventory);

        return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(destEmploymentID, sourceWearerInventory.getProduct().getID(), sourceWearerInventory.getSizeDefinition().getID(), destFinMethodID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean moveUniqueItems(CallbackObject pl, ArrayList uniqueItems, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory,
                                   boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID, ArrayList pendingWorkorders) throws ServerArchipelException {
        return scanService.moveUniqueItems(pl, uniqueItems, sourceWearerInventoryID, destCustomerID,
                destEmploymentID, destFinMethodID, destWearerInventoryID, increaseDestMaxInventory,
                decreaseSourceMaxInventory, makeSourceInventoryInactive, makeCustomerOwned, reasonCodeID, flagID, pendingWorkorders);
    }

    @Override
    public ArrayList getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords) throws ServerArchipelException {
        return pdTreatmentScan.getCollectionForMaintainTreatmentScan(sc, maxNoOfRecords);
    }

    @Override
    public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException {
        TreatmentScan ts = new TreatmentScan(id);
        pdTreatmentScan.load(ts);
        pdScan.loadInfoForTreatmentScan(ts.getScan());
        return ts;
    }

    @Override
    public List getAllRepairTypesPerBU(long businessUnitID) throws ServerArchipelException {
        return pdRepairTypesPerBU.loadAll(businessUnitID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRepairTypesPerBU(long businessUnitID, List allRepairTypesPerBU) throws ServerArchipelException {
        pdRepairTypesPerBU.storeAll(businessUnitID, allRepairTypesPerBU);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
        pdRepairTypesPerBU.removeRepairTypesPerBU(businessUnitID, repairTypeID);
    }

    @Override
    public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
        boolean b = false;
        long id = pdUniqueItemNonPool.getOneUniqueItemNonPoolForReplacementWorkOrderLine(workOrderLineID);
        // Any id above 0 means a matching non-pool item exists.
        b = id > 0;
        return b;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String IDCode,
                                                              Customer cust, PackingNote pn, int type) throws ServerArchipelException {
        // With no customer, all IDs are sent as -1 and the relation as 0. pn must not be null.
        long customerID = cust != null? cust.getID() : -1;
        long debtorID = cust != null? cust.getDebtor().getID() : -1;
        long masterAccountID = cust !=null ? cust.getMasterAccount().getID() : -1;
        int customerRelatedTo = cust != null ? cust.getCustomerRelated() : 0;
        UniqueItemScanInfo uisi = scanService.validateDeliveryNote_UniqueItemWithinTrans(IDCode, customerID, debtorID, masterAccountID, customerRelatedTo, pn.getID(), type);
        int settingUseTreatmentCheck = 0;
        // If the setting cannot be read, the error is only logged and the value stays 0, which
        // turns the treatment check and flag loading off.
        try {
            settingUseTreatmentCheck = systemSettingsAndModulesMgr.getIntSettingValue("USETREATMENTCHECK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // The treatment check and flags are only filled when the setting is exactly 1 and an item
        // was found.
        if(settingUseTreatmentCheck == 1 && uisi!=null){
            uisi.setTreatmentCheckNeeded( treatmentCheckNeeded(type, uisi) );
            uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
        }
        return uisi;
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, int operationOnIDCodes, MultiReadDTO params) throws ServerArchipelException {
        // The id codes from the DTO are copied into a new list before use.
        List<String> idCodes = (List<String>) params.getIdcodes().stream().collect(Collectors.toList());
        long multiReadScanBatchID = params.getBatch().getID();
        int subatch = params.getBatch().getSubatch();
        boolean isContainer = params.isContainer();
        boolean useVirtualBundles = params.isVirtualBundles();
        long uhfConfigurationID = params.getUhfReaderConfigurationID();
        return registerScannedTagsForMultiRead(screenType, idCodes, multiReadScanBatchID, subatch, operationOnIDCodes, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes,
                                               long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer, long uhfReaderConfigurationId) throws ServerArchipelException {
        // This overload never uses virtual bundles.
        return registerScannedTagsForMultiRead(screenType, IDCodes, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params, isContainer, false, uhfReaderConfigurationId);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes,
                                               long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params,
                                               boolean isContainer, boolean useVirtualBundles, long uhfReaderConfigurationId) throws ServerArchipelException {
        try {
            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - screenType: " + screenType
                    + " IDCodes: " + (IDCodes == null || IDCodes.isEmpty() ? "0" : IDCodes.size()) + " multiReadScanBatchID: " + multiReadScanBatchID + " subBatchNumber: " + subBatchNumber +
                    " operationOnIDCodes: " + operationOnIDCodes + " isContainer: " + isContainer + " useVirtualBundles: " + useVirtualBundles + " uhfReaderConfigurationId: " + uhfReaderConfigurationId);

            /**
             * create contents
             */
            boolean batchHasContent = runThroughProxy(this).createMultiReadScanBatchBundles(IDCodes, multiReadScanBatchID, subBatchNumber, isContainer, useVirtualBundles, params);

            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - batchHasContent: " + batchHasContent);

            /**
             * if no records are found, the stored procedure is not called
             */
            int result = 0;
            // When no idCode produced content, the status update and the procedure are both
            // skipped and the method returns 0.
            if (batchHasContent) {
                // Update the attended UhfReaderConfiguration status
                try {
                    runThroughProxy(this).updateStatusForAttendedUhfReaderConfiguration(uhfReaderConfigurationId, 1);
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: " +
                            uhfReaderConfigurationId + " with exception " + ex.getMessage());
                }

                serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - before doMultiReadProcedure");
                result = runThroughProxy(this).doMultiReadProcedure(screenType,
                        multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
                serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - after doMultiReadProcedure, result: " + result);
            }

            return result;
        } catch (Exception thr) {
            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - an exception has occurred: " + thr);
            if (thr instanceof SQLException) {
                int sqlErrorCode = ((SQLException) thr).getErrorCode();
                // Oracle error 2291 (parent key not found) gets an extra log line with the batch
                // keys before the general handling.
                if (sqlErrorCode == 2291) {// ORA-02291 parent key not found
                    ExceptionHandlerServer.addToLog("INTEGRITY_CONSTRAINT_PARENT - SCREEN TYPE: " + screenType + " MULTIREADSCANBATCH_ID: " + multiReadScanBatchID +
                            " SUBBATCHNUMBER: " + subBatchNumber + " OPERATION_ON_ID_CODES: " + operationOnIDCodes);
                }
            }
            // Any failure ends with -1, unless the handler itself throws.
            ExceptionHandlerServer.handle(thr);
            return -1;
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber,
                                    int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
        return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchBundles(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber,
                                                   boolean isContainer, boolean useVirtualBundles, Map<String, String> params) throws ServerArchipelException {
        boolean batchHasContent = false;
        if (!isContainer) {
            String containerPrimaryId = null;
            if (params != null) {
                // The container primary ID comes from the "PRIMARYID" key. It stays null when
                // params is null or has no such key.
                containerPrimaryId = params.get("PRIMARYID");
            }

            // The service call comes before "|| batchHasContent" on purpose. Once one code yields
            // content, every later code is still processed; swapping the operands would
            // short-circuit and skip them.
            for (String idCode : idCodes) {
                if (useVirtualBundles) {
                    batchHasContent = scanService.createMultiReadScanBatchContentsForVirtualBundles(multiReadScanBatchID, subBatchNumber,
                            idCode) || batchHasContent;
                } else {
                    batchHasContent = scanService.createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber,
                            idCode, containerPrimaryId) || batchHasContent;
                }
            }
        } else {
            for (String idCode : idCodes) {
                batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber,
                        idCode) || batchHasContent;
            }
        }

        return batchHasContent;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException{
        return multiReadScanBatchProcessing.doStackCheckProcessing(multiReadScanBatchID, stackSize, result);
    }

    @Override
    public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException{
        return multiReadScanBatchProcessing.doCompleteBundleOutscan(multiReadScanBatchID);
    }

    @Override
    public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
        return multiReadScanBatchProcessing.doCompleteBundleReceiveScan(multiReadScanBatchID);
    }

}
