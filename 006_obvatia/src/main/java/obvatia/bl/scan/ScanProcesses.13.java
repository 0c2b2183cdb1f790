package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so per-scan state such as
 * plantProcess held in the helper base is not shared between scans.
 */
@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Records one picked unique item against a pick list: raises picked quantities, moves stock
     * out of the shelf location, books stock transactions depending on the pick list origin,
     * changes the item to Picked and closes the pick list when every line is confirmed.
     */
    private void processPickingScan(UniqueItem uniqueItem, ArrayList scanFlags, long pickListID) throws ServerArchipelException {

        PickList pickList = new PickList(pickListID);
        pdPickList.loadInfo(pickList);

        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        // The plant comes from plantProcess when it is set, otherwise from the session's current
        // business unit; the same fallback chooses the plant for the picking reason code below.
        hasModuleHTSSTOCKTRANSACTIONS = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.HTSSTOCKTRANSACTIONS);

        boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && !uniqueItem.getAllUniqueItemModifications().isEmpty();

        // Items carrying modifications are picked from pick list lines of stock type 3, all others
        // from type 2, so the line lookup below depends on this split.
        int stockType = hasModifications ? 3 : 2;

        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date currentDate = new Date(currentTimestamp.getTime());

        //get the SDI based on stockroom, product, size definition and customer ownership of the current uniqueItem
        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(pickList.getProcessingStockroom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), uniqueItem.getRelatedCustomer() == null ? -1L : uniqueItem.getRelatedCustomer().getID());

        if (sdi == null) {
            pdStockRoom.loadInfo(pickList.getProcessingStockroom());
            // The stockroom is loaded only here, so the error message can show its code.
            throw new ServerArchipelException(res.getString("msg_Product_not_found") + " " + pickList.getProcessingStockroom().getCode() + ". " + res.getString("msg_please_add"));
        }

        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(sdi.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());

        PickListLine pickListLine = pdPickListLine.getUnique(pickList.getID(), srg.getID(), stockType, true);

        // Only the location the item is currently stored in is used, so the item's stockroom
        // location must match one of the locations planned for this line.
        PickListLineLocation pickListLineLocation = pdPickListLineLocation.getUnique(pickListLine.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), true);

        if (pickListLineLocation == null) {
            throw new ServerArchipelException("Cannot find related PickListLocation record!");
        }

        pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + 1);
        pdPickListLineLocation.store(pickListLineLocation);

        pickListLine.setQtyPicked(pickListLine.getQtyPicked() + 1);
        // A line counts as confirmed once picked reaches the quantity to pick; picking more than
        // planned keeps it confirmed and does not fail.
        if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()) {
            pickListLine.setConfirmedCompletely(true);
        }
        pdPickListLine.store(pickListLine);

        // A failure updating the shelf quantity is handled and not rethrown, so the pick is still
        // recorded even when stock counts drift.
        try {
            StockQuantity sq = new StockQuantity();
            sq.setStockReservationPerGrade(srg);
            sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            pdStockQuantity.loadInfo(sq);

            if (hasModifications) {
                sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1L);
            } else {
                sq.setQtyUnique(sq.getQtyUnique() - 1L);
            }

            pdStockQuantity.store(sq);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!");
        }

        String reasonCode = null;
        // A missing REASONCODEFORPICKING setting is reported without stopping the scan;
        // reasonCodeID then stays -1 and the scan is stored with that value.
        try {
            reasonCode = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "REASONCODEFORPICKING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " REASONCODEFORPICKING " + res.getString("systemsetting_"), false, true);
            reasonCode = null;
        }

        long reasonCodeID = -1L;
        try {
            reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        // Origin 1 books one outgoing transaction of type 410 from the picking location; origin 2
        // with a route instead loads the item onto the truck.
        if (pickList.getOrigin() == 1) {
            //create the outgoing StockTransaction for the picked item

            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
                    pickListLine.getStockReservationPerGrade().getID(),
                    reasonCodeID, 1L, true, 410L, false,
                    currentDate, Timestamp.valueOf(LocalDateTime.now()), pickListLineLocation.getStockRoomLocation().getID(),
                    -1L, 4, pickList.getPicklistNumber(), hasModuleHTSSTOCKTRANSACTIONS ? "C" : null, 0, 0.00, uniqueItem.getID(), -1L, "");

            // The transaction is updated right after it is created so that type, grade
            // reservation, pick list number and the value 4 are written on it whether a new row
            // was made or an existing one was reused.
            pdStockTransaction.updateStockTransaction(stockTransactionID, 410L, pickListLine.getStockReservationPerGrade().getID(), pickList.getPicklistNumber(), 4);

            PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();

            pickListStockTransaction.setPickListLine(pickListLine);
            pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
            pickListStockTransaction.setQuantity(1);

            pdPickListStockTransaction.create(pickListStockTransaction);

        }

        if (pickList.getOrigin() == 2 && pickList.getRouteControl() != null) {

            long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(pickList.getRouteControl().getID());

            // A truck without a stockroom location (-1) gets no stock added, but the load
            // transaction below is still attempted.
            if (stockRoomLocationID > -1L) {
                try {
                    stockRoomService.createOrStoreStockQuantity(srg.getID(), stockRoomLocationID, 1, !hasModifications);

                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!");
                }
            }

            long transactionTypeID = -1L;

            // New garments are booked as type 405, all others as 406.
            if (srg.getQualityGrade().isNewGarment()) {
                transactionTypeID = 405L;
            } else {
                transactionTypeID = 406L;
            }

            String code;
            long reasonCodeIDTruck;
            // Unlike the picking reason code, failing to read REASONCODEFORTRUCKLOAD aborts the
            // whole scan, and it is always read for the session plant, never for plantProcess.
            try {
                code = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "REASONCODEFORTRUCKLOAD");
                reasonCodeIDTruck = -1L;

            } catch (Exception ex) {
                String errMsg = "Error when determine reasoncode based on REASONCODEFORTRUCKLOAD system setting for plant " + getSession().getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                throw new ServerArchipelException(errMsg, ex);
            }
            try {
                if (code != null) {
                    reasonCodeIDTruck = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", code);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                reasonCodeIDTruck = -1L;
            }

            // transactionTypeID is always 405 or 406 here, so only a missing truck reason code
            // skips the transaction; in that case it is only logged.
            if (transactionTypeID > -1L && reasonCodeIDTruck > -1L) {

                long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeIDTruck, 1L, true, transactionTypeID, false,
                        currentDate, Timestamp.valueOf(LocalDateTime.now()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 5, pickList.getPicklistNumber(), hasModuleHTSSTOCKTRANSACTIONS ? "U" : null, 0, 0.00, uniqueItem.getID(), -1L, "");

                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(), pickList.getPicklistNumber(), 5);

                PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();

                pickListStockTransaction.setPickListLine(pickListLine);
                pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                pickListStockTransaction.setQuantity(1);

                pdPickListStockTransaction.create(pickListStockTransaction);
            } else {
                logger.error("Error on creating StockTransaction: " + (transactionTypeID == -1L ? " Transaction type not found " : "") + (reasonCodeIDTruck == -1L ? " reasonCode based on REASONCODEFORPICKING system setting not found" : ""));
            }
        }

        // The reservation is released from the same bucket (with or without modifications) that
        // the stock was taken from above.
        if (hasModifications) {
            srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - 1L);
        } else {
            srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - 1L);
        }

        pdStockReservationPerGrade.store(srg);

        long statusIDPicked = appServerCache.getStatusID("UI", "25", getSession().getLocale());  //Picked
        long stayIDPicked = appServerCache.getStayID(1, 11, getSession().getLocale());
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        uniqueItem.setStatus(new Status(statusIDPicked));
        uniqueItem.setStatusChangeDate(currentTimestamp);

        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(stayIDPicked));
        uniqueItem.setStayChangeDate(currentTimestamp);

        // A picked item leaves the pool and its rent start is reset.
        uniqueItem.setPoolItem(0); //not a pooled item anymore
        uniqueItem.setStartRentFrom(0);
        uniqueItem.setLastScanDate(currentTimestamp);
        uniqueItem.setItemInfoUpdateDate(currentDate);
        pdUniqueItem.store(uniqueItem);

        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 410L);
        scan.setSecondaryID(null);
        scan.setCustomerLink(uniqueItem.getRelatedCustomer() == null ? null : new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(null);
        scan.setWearerEmploymentLink(null);

        //clear DaysLate and dateIssued for the picking scan
        scan.setIssueDate(null);
        scan.setDaysLate(0);

        scan.setReasonCode(new ReasonCode(reasonCodeID));
        scan.setRoute(null);

        pdScan.create(scan);

        //Maintenance of flags
        getFlagsForMultipleDialogs();
        // getFlagsForMultipleDialogs must run first, because it fills flagOptionsPerDialog, which
        // is read here under the "PickingScan" key.
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("PickingScan"));
        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
        //end of Maintenance of flags

        int noOfWorkOrdersUpdated = 0;
        boolean pickListIsConfirmed;
        int no_ofPLLnotConfirmed = pdPickList.isPickListCompletelyConfirmed(pickList.getID());

        // The count may have been read before this scan's line update counted as confirmed, so a
        // single open line that is this line, now fully picked, also closes the pick list.
        // Example: 2 open lines gives in progress; 1 open line with 5 of 5 picked on this line
        // gives confirmed.
        pickListIsConfirmed = (no_ofPLLnotConfirmed == 0 || (no_ofPLLnotConfirmed == 1 && pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()));

        if (!pickListIsConfirmed) {
            long statusIDPickListInProgress = appServerCache.getStatusID("PL", "20", getSession().getLocale());
            pickList.setStatus(new Status(statusIDPickListInProgress));
            pdPickList.store(pickList);
        } else {
            //PickList confirmed completely
            noOfWorkOrdersUpdated = pdWorkOrder.confirmWorkOrderForPickListLine(pickListID, pickList.getOrigin());

            long statusIDPickListConfirmed = appServerCache.getStatusID("PL", "30", getSession().getLocale());  //Closed
            pickList.setStatus(new Status(statusIDPickListConfirmed));
            pickList.setPickUser(getSession().getSysUserProfile());
            pickList.setCompletionDate(currentDate);
            pdPickList.store(pickList);
        }
        PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
        // Work order line reservations are updated after every scan, whether or not the pick list
        // was closed.
        pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(pickList.getID(), 1, true, pickListLine.getID());
    }

}
