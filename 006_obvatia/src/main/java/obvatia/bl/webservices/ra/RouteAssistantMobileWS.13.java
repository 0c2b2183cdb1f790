package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.DTOCode;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    /**
     * Copies each long value of the transaction that is not null into the matching number value of the route transaction.
     */
    public void setNumberValuesForRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        // A null value leaves the existing number value as it is, so this never clears a value
        // already set.
        if (null != garmentTrans.getLong1()) {
            rt.setNumberValue1(garmentTrans.getLong1());
        }
        if (null != garmentTrans.getLong2()) {
            rt.setNumberValue2(garmentTrans.getLong2());
        }
        if (null != garmentTrans.getLong3()) {
            rt.setNumberValue3(garmentTrans.getLong3());
        }
        if (null != garmentTrans.getLong4()) {
            rt.setNumberValue4(garmentTrans.getLong4());
        }
        if (null != garmentTrans.getLong5()) {
            rt.setNumberValue5(garmentTrans.getLong5());
        }
        if (null != garmentTrans.getLong6()) {
            rt.setNumberValue6(garmentTrans.getLong6());
        }
        if (null != garmentTrans.getLong7()) {
            rt.setNumberValue7(garmentTrans.getLong7());
        }
        if (null != garmentTrans.getLong8()) {
            rt.setNumberValue8(garmentTrans.getLong8());
        }
        if (null != garmentTrans.getLong9()) {
            rt.setNumberValue9(garmentTrans.getLong9());
        }
        if (null != garmentTrans.getLong10()) {
            rt.setNumberValue10(garmentTrans.getLong10());
        }
        if (null != garmentTrans.getLong11()) {
            rt.setNumberValue11(garmentTrans.getLong11());
        }
    }

    /**
     * Copies each double value of the transaction that is not null into the matching double value of the route transaction.
     */
    public void setDoubleValuesForRouteTransaction(TransactionDTO garmentTrans, RouteTransaction rt) {
        // A null value leaves the existing double value as it is, so this never clears a value
        // already set.
        if (null != garmentTrans.getDouble1()) {
            rt.setDoubleValue1(garmentTrans.getDouble1());
        }
        if (null != garmentTrans.getDouble2()) {
            rt.setDoubleValue2(garmentTrans.getDouble2());
        }
        if (null != garmentTrans.getDouble3()) {
            rt.setDoubleValue3(garmentTrans.getDouble3());
        }
        if (null != garmentTrans.getDouble4()) {
            rt.setDoubleValue4(garmentTrans.getDouble4());
        }
        if (null != garmentTrans.getDouble5()) {
            rt.setDoubleValue5(garmentTrans.getDouble5());
        }
        if (null != garmentTrans.getDouble6()) {
            rt.setDoubleValue6(garmentTrans.getDouble6());
        }
        if (null != garmentTrans.getDouble7()) {
            rt.setDoubleValue7(garmentTrans.getDouble7());
        }
        if (null != garmentTrans.getDouble8()) {
            rt.setDoubleValue8(garmentTrans.getDouble8());
        }
        if (null != garmentTrans.getDouble9()) {
            rt.setDoubleValue9(garmentTrans.getDouble9());
        }
        if (null != garmentTrans.getDouble10()) {
            rt.setDoubleValue10(garmentTrans.getDouble10());
        }
    }

    /**
     * Creates a garment replacement transaction for each garment linked to the wearer inventory, at most as many as the
     * number of garments to be replaced (number value 1), and marks the extra garments for return.
     */
    private void processReplaceWearerInventory(RouteTransaction rt) throws ServerArchipelException {
        // Only transactions of type 312 are handled. Any other type returns without change.
        if (!(rt.getRouteTransactionType().getID() == 312L)) {
            return;
        }

        //get all ids to replace
        List<DTOCode> allScannedICodes = pdUniqueItemNonPool.getAllPrimaryIdsLinkedToWearerInventory(rt.getWearerInventory().getID());
        // With no garments linked to the wearer inventory, the transaction keeps its status and
        // only a message is written.
        if (allScannedICodes.isEmpty()) {
            writeMessage("No Garment Replace Transactions found to import!", 1);
            return;
        }

        // The return flags are created here, before any replacement runs, so they remain even when
        // the replacement processing below fails and the transaction is marked as error.
        List<String> scannedICodes = getScannedCodesToReplaceAndMarkForReturnExtraItems(rt, allScannedICodes);

        List<RouteTransaction> rtList = new ArrayList<>();
        scannedICodes.forEach(idCode -> {
            //create new temp garment replace transaction for this item
            RouteTransaction tempGarmReplTransaction = createTempGarmentReplTrans(rt, idCode);
            rtList.add(tempGarmReplTransaction);
        });

        if (processReplaceAllScansLinkedToWearerInv(rtList)) {
            pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);
        } else {
            pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), null);
        }
    }

    //returns the scanned codes to replace and marks the extra items for return
    private List<String> getScannedCodesToReplaceAndMarkForReturnExtraItems(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        // numberValue1 is the number of garments to replace. When it is below the number of linked
        // codes, the first numberValue1 codes are replaced and the rest get a return flag. For
        // example, 2 with five codes replaces two and flags three. When it equals or exceeds the
        // count, every code is replaced and nothing is flagged.
        if (rt.getNumberValue1() < allScannedICodes.size()) {
            markExtraItemsForReturn(rt, allScannedICodes);
            return allScannedICodes.stream()
                    .limit(rt.getNumberValue1())
                    .map(DTOCode::getCode)
                    .collect(Collectors.toList());
        } else {
            return allScannedICodes.stream()
                    .map(DTOCode::getCode)
                    .collect(Collectors.toList());
        }
    }


    //sets the return flag on the extra items
    private void markExtraItemsForReturn(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        List<Long> uisToBeReturned = allScannedICodes.stream()
                .skip(rt.getNumberValue1())
                .map(PersistentObject::getID)
                .collect(Collectors.toList());
        for (long uiId : uisToBeReturned) {
            createReturnFlag(uiId);
        }
    }

    //create the return flag for the unique item
    private void createReturnFlag(long uiId) throws ServerArchipelException {
        Flag automaticFlagReturnToStock = appServerCache.getAutoFlag(4);
        // When the automatic flag is not configured, the item is left without a return flag and no
        // exception is raised, so the replacements still go ahead.
        if (automaticFlagReturnToStock == null) {
            writeMessage("No Automatic Flag for AUTOMATICFLAG_REPLACEMENT was found!", 1);
            return;
        }
        UniqueItemFlag uif = new UniqueItemFlag(automaticFlagReturnToStock.getID());
        uif.setUniqueItemID(uiId);
        uif.setStartDate(Date.valueOf(java.time.LocalDate.now()));
        pdUniqueItemFlag.create(uif);
    }

    //creates a temp garment replacement transaction to be used on the replace transaction processing
    private RouteTransaction createTempGarmentReplTrans(RouteTransaction rt, String scannedIdCode) {
        RouteTransaction tempGarmReplTransaction = new RouteTransaction();
        tempGarmReplTransaction.setRouteTransactionType(new RouteTransactionType(801L));
        tempGarmReplTransaction.setApprovalStatus(1);
        // Each temporary transaction replaces exactly one garment, identified by its code in
        // stringValue1. It is not stored here and is only handed to the replacement processing.
        tempGarmReplTransaction.setNumberValue1(1L);
        tempGarmReplTransaction.setRouteControl(rt.getRouteControl());
        tempGarmReplTransaction.setMobileDevice(mobileDevice);
        tempGarmReplTransaction.setStop(rt.getStop());
        tempGarmReplTransaction.setWearer(rt.getWearer());
        tempGarmReplTransaction.setWearerInventory(rt.getWearerInventory());
        tempGarmReplTransaction.setCreationSystemUserID(rt.getCreationSystemUserID());
        tempGarmReplTransaction.setPdaCreationTimestamp(rt.getPdaCreationTimestamp());
        tempGarmReplTransaction.setImportedTimestamp(rt.getImportedTimestamp());
        tempGarmReplTransaction.setDeviceTransaction_ID(rt.getDeviceTransaction_ID());
        tempGarmReplTransaction.setReasonCode(rt.getReasonCode());

        //set the data
        tempGarmReplTransaction.setStringValue1(scannedIdCode);  //idcode
        // String values 6 and 7 of the original transaction move to slots 2 and 4 of the temporary
        // one.
        tempGarmReplTransaction.setStringValue2(rt.getStringValue6());
        tempGarmReplTransaction.setStringValue4(rt.getStringValue7());

        return tempGarmReplTransaction;
    }

    //invoke the processing of the route transactions
    private boolean processReplaceAllScansLinkedToWearerInv(List<RouteTransaction> allGarmentReplaceTrans) throws ServerArchipelException {
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        boolean processedOK = true; //true if there were no errors processing all the garment replacements
        for (RouteTransaction rt : allGarmentReplaceTrans) {
            String msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag, null, null, null, false);
            // An empty message means the replacement succeeded. The loop goes on after a failure
            // so every garment is attempted, and one failure is enough to mark the whole wearer
            // inventory transaction as error.
            if (!msgProcessingScanGarment.equals("")) {
                writeError(msgProcessingScanGarment);
                processedOK = false;
            }
        }
        return processedOK;
    }

    /**
     * Finds the first active plpc for the customer, product, size and FM given by the transaction from the Android device.
     * Returns null when there is no transaction or product, or when no plpc was found.
     */
    private ProductListPerCustomer determineFirstActiveProductListPerCustomer(TransactionDTO garmentTrans) {
        // long3 is the product, long4 the size and long5 the FM. Without a product there is
        // nothing to look up.
        if (garmentTrans == null || garmentTrans.getLong3() == null) {
            return null;
        }

        try {
            return pdProductListPerCustomer.getFirstActiveProductListPerCustomer(garmentTrans.getCustomerID(), garmentTrans.getLong3(), -1, garmentTrans.getLong4(), garmentTrans.getLong5(), null);
        } catch (ServerArchipelException ex) {
            writeMessage("No plpc was found for garment transaction for product " + garmentTrans.getLong3() + ", size " + garmentTrans.getLong4() + " and fm " + garmentTrans.getLong5());
            return null;
        }
    }

    private void processContainerTransactionUnload(RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();

        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);

        // numberValue1 holds the packing note container ID. A value of 0 or less means the
        // container was placed without one and is looked up by its code in stringValue1.
        if (packingNoteContainerID > 0) {
            pdPackingNoteContainer.load(pnc);
            pnc.setDeliveryScanTimestamp(Timestamp.valueOf(scanDateTime));
            pdPackingNoteContainer.storeInfo(pnc);

            // Fees and the container scan transaction are only created when the packing note
            // container has a container. The unique item and scan updates below run either way.
            if (pnc.getContainer() != null) {
                Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
                // Unload sets container status 21 and creates scan transaction type 546, while
                // pick-up uses 22 and 547.
                setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
                // -1 makes the fee calculation read the distribution point from the packing note
                // of this container.
                createOrUpdateContainerFeesForPNContainer(pnc, -1L);
            }
            pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime));

            // create the scans for the unloaded container content
            long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
            pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime), routeID);
        } else {  // container placed without PackingNoteContainer
            Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
            if (container != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
                DistributionPoint dp = calculateDistributionPointForPNListAndStopID(routeTrans.getRouteControl().getID(), stopID, pns);

                setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
                container.setLastOutScanDate(Timestamp.valueOf(scanDateTime));
                // The container takes the calculated distribution point when it has none, when
                // that point's ID is not positive, or when it differs from a point that was found.
                // A null result leaves a valid existing point unchanged.
                if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0 || (dp != null && container.getDistributionPoint().getID() != dp.getID())) {
                    container.setDistributionPoint(dp);
                }
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);

                // This packing note container is not loaded. It only carries the container to the
                // fee calculation, which gets the container's distribution point explicitly
                // instead of -1.
                pnc.setContainer(container);
                createOrUpdateContainerFeesForPNContainer(pnc, container.getDistributionPoint().getID());
            } else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    private void createOrUpdateContainerFeesForPNContainer(PackingNoteContainer pnc, long distributionPointID) throws ServerArchipelException {
        // Without the container billing module no rent or charge is created. Both the rent and the
        // charge are dated by the delivery scan timestamp of the packing note container.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            // -1 means: take the distribution point of the packing note
            if (distributionPointID == -1L) {
                distributionPointID = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "DISTRIBUTIONPOINT_ID", Long.valueOf(pnc.getPackingNoteID()));
            }
            Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerRentAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
            Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerChargeAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
        }
    }

    private DistributionPoint calculateDistributionPointForPNListAndStopID(long routeControlID, long stopID, ArrayList<PackingNote> packingNotesList) throws ServerArchipelException {
        DistributionPoint distributionPoint = null;
        // Only the first packing note of the stop decides the distribution point. Without packing
        // notes, a stop whose route stop has a delivery point uses the first active distribution
        // point for the route control. Otherwise it uses the first one of the customer. The result
        // can be null.
        if (packingNotesList != null && !packingNotesList.isEmpty()) {
            PackingNote packingNote = packingNotesList.get(0);
            pdPackingNote.load(packingNote);
            distributionPoint = packingNote.getDistributionPoint();
        } else {
            Stop stop = new Stop(stopID);
            pdStop.load(stop);
            if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                ArrayList<DistributionPoint> distributionPointsList = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControlID, stopID);
                if (distributionPointsList != null && !distributionPointsList.isEmpty()) {
                    distributionPoint = distributionPointsList.get(0);
                }
            } else {
                // no delivery point: take the first distribution point of the customer
                distributionPoint = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0L, true);
            }
        }
        return distributionPoint;
    }

    private void processContainerTransactionPickUp(RouteTransaction routeTrans, long stopID) throws Exception {
        LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();

        Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
        // Only a container that exists with a positive ID is processed. Otherwise only an error is
        // logged.
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 22);
            createContainerScanTransaction(routeTrans, stopID, null, container, 547L);

            // With container billing, the pick-up updates the rent of the previous delivery and
            // creates its return fee.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
                Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
                Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
            }
        } else {  // container not found, log error
            writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
        }
    }

    /**
     * Creates a route transaction for each garment flag transaction and places the flag on the unique item when both exist
     * and the flag is not attached yet.
     */
    public void processAllGarmentFlagTransactions(List<TransactionDTO> allGarmentTrans) throws Exception {

        // A null or empty list only writes a message.
        if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
            writeMessage("No Garment Flag Transactions found to import!", 1);
            return;
        }

        RouteTransaction rt = null;
        for (TransactionDTO garmentTrans : allGarmentTrans) {
            //0. Create new route transaction from the transaction
            rt = new RouteTransaction();
            // One timestamp is used for import, approval, processing and the row timestamp, so
            // they all match.
            LocalDateTime nowTS = LocalDateTime.now();

            // set all needed values
            rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
            rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
            rt.setMobileDevice(mobileDevice);
            rt.setStop(new Stop(garmentTrans.getStopID()));
            rt.setWearer(new Wearer(garmentTrans.getWearerID()));
            rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
            rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
            rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
            rt.setImportedTimestamp(nowTS);
            rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
            rt.setReasonCode(null);

            rt.setStringValue1(garmentTrans.getString1());
            rt.setStringValue2(garmentTrans.getString2());
            rt.setNumberValue1(garmentTrans.getLong1());
            rt.setApprovalStatus(1);
            rt.setApprovalTimestamp(nowTS);
            rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
            rt.setProcessStatus(0);
            rt.setTimestamp(Timestamp.valueOf(nowTS));
            rt.setProcessErrorMessage(null);

            // 1. Check the flag exists
            Flag flag = new Flag(garmentTrans.getLong1());
            // A flag that cannot be loaded is treated as deleted. No unique item lookup is made
            // and the transaction is stored with status 3.
            try {
                pdFlag.load(flag);
            } catch (Exception ex) {
                writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " + garmentTrans.getLong1() + " deleted from flag table.", ex);
                flag = null;
                rt.setProcessStatus(3);
            }
            // 2. Check if the unique item exists and place the flag on it
            if (flag != null) {
                UniqueItem ui = null;
                try {
                    ui = pdUniqueItem.getUniqueItemByIDCodeForRA(rt.getWearerInventory().getID(), rt.getStop().getID(), garmentTrans.getString1());
                } catch (Exception e) {
                    writeError("An exception occurred while searching for unique item", e);
                }
                if (ui != null) {
                    long time = System.currentTimeMillis();
                    // A flag already on the item is not added again, and the transaction is stored
                    // with status 3 instead.
                    if (!pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), ui.getID())) {
                        pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
                        rt.setProcessStatus(2);
                    } else {
                        writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already attached.");
                        rt.setProcessStatus(3);
                    }
                } else {
                    writeError(String.format("Error placing flag %s on %s. Unique item not found with wearerInventoryID %d and stopID %d", flag.getCode(), garmentTrans.getString1(), rt.getWearerInventory().getID(), rt.getStop().getID()),
                            null);
                    rt.setProcessStatus(3);
                }
            }

            // 3. Store the route transaction
            rt.setProcessedTimestamp(nowTS);
            try {
                rt.setID(pdRouteTransaction.create(rt));
            } catch (Exception ex) {
                writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
            }
        }
    }

}
