package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

    protected UniqueItem getUniqueItemForOutScanPerRoute(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        char countWashesAt = getCountWashesAt();

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getPoolItem() == 2)
            throw new ScanException(res.getString("msgPoolItem"));

        super.pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")))
            if (uniqueItem.getStatus().equals(getStatus("10")))
                throw new ScanException(res.getString("msgItem_is_stock"));
            else
                throw new ScanException(res.getString("msgItem_is_not_in"));

        super.pdStay.loadInfo(uniqueItem.getStay());
        /* check last scanned item */
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20 &&
                ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
            ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            throw exception;
        }

        // Flags and product are loaded before getMaxWashes, which receives the fully loaded item.
        ArrayList allFlags = super.pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);
        super.pdProduct.loadInfo(uniqueItem.getProduct());
        int maxWashes = getMaxWashes(uniqueItem, null);
        // Because && binds tighter than ||, this reads as 'O' OR ('I' with a positive interval in
        // stay 20). All the wash checks below refuse an item when maxWashes is positive and one
        // more wash would exceed it. For example, with max 50, a total of 50 is refused (51 > 50)
        // and a total of 49 passes.
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20)
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));

        // Whichever branch runs, the rule is the same one-more-wash limit. A maxWashes of 0 or
        // less disables the limit.
        if (!(countWashesAt == 'O') && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal())
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        else if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
            throw new ScanException(res.getString("msgScan_not_accepted1"));

        // check customer specific item
        if (uniqueItem.getRelatedCustomer() != null) {
            // load it
            uniqueItem.setRelatedCustomer(super.pdCustomer.getCustomerMinimalInfo(uniqueItem.getRelatedCustomer().getID()));
            // A customer-specific item is always refused here. The related customer is reloaded
            // first only so that its number can appear in the message.
            throw new ScanException(res.getString("msgCustomerSpecific") + " " + uniqueItem.getRelatedCustomer().getNumber() + "," + res.getString("msgCustomerSpecific2"));
        }

        // In normal per-route mode the item must match the product and size of the active stock
        // delivery. Otherwise only products with put-up type 4 are accepted.
        if (this.normalOutscanPerRoute) {
            if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID())
                throw new ScanException(res.getString("msgWrongProduct") + res.getString("msgWrongProduct2"));

            if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID())
                throw new ScanException(res.getString("msgWrongSize") + res.getString("msgWrongSize2"));

        } else if (uniqueItem.getProduct().getPutUpType() != 4)
            throw new ScanException(res.getString("msgWrongPutupType"));

        // load the uniqueitem route
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure while loading the route is swallowed and leaves the route null.
        try {
            super.pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }

        // A missing route is replaced by a route with ID 0, so callers always receive a non-null
        // route.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0L);
            uniqueItem.setUniqueItemRoute(uir);
        }

        // Flag options must be fetched before building the list, because buildFlagsList reads the
        // "OutScan" entry from them.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

    /**
     * Returns a result code rather than throwing for item problems. The codes are: 0 already at
     * the target location, 1 not found or another lookup error, 2 rag, 3 connected business unit,
     * 4 not in stock status, 5 product, size or grade mismatch, 6 stock type mismatch, 7 target
     * location not available, 8 target location available.
     */
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(String IDCode, long productID, long sizeID,
                                                               long gradeID, int stockType, long stockRoomLocationID) throws Exception {
        UniqueItem uniqueItem = null;
        CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();

        try {
            uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
            // place id
            checkUniqueItemValue.setID(uniqueItem.getID());
        } catch (ServerArchipelException e) {
            // The cause is recognised by searching the exception message for the resource texts.
            // This only works while the lookup builds its messages from the same resource strings.
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {
                checkUniqueItemValue.setValue(3);
                return checkUniqueItemValue;
            } else if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
                checkUniqueItemValue.setValue(2);
                return checkUniqueItemValue;
            } else {
                checkUniqueItemValue.setValue(1);
                return checkUniqueItemValue;
            }
        }

        super.pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("10"))) {
            checkUniqueItemValue.setValue(4);
            return checkUniqueItemValue;
        }

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        if (uniqueItem.getProduct().getID() != productID ||
                uniqueItem.getSizeDefinition().getID() != sizeID ||
                uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != gradeID) {
            checkUniqueItemValue.setValue(5);
            return checkUniqueItemValue;
        }

        // Stock type 1 requires an item without a related customer. Every other type requires a
        // related customer. Type 2 additionally requires an item that is not customer-owned, and
        // type 3 one that is customer-owned.
        if ((stockType == 1 && uniqueItem.getRelatedCustomer() != null) ||
                (stockType != 1 && uniqueItem.getRelatedCustomer() == null) ||
                (stockType == 2 && uniqueItem.isCustomerOwned()) ||
                (stockType == 3 && !uniqueItem.isCustomerOwned())) {
            checkUniqueItemValue.setValue(6);
            return checkUniqueItemValue;
        }

        this.currentStockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
        super.pdStockRoomLocation.loadInfo(this.currentStockRoomLocation);
        StockRoom stockRoom;
        super.pdStockRoom.loadInfo(this.currentStockRoomLocation.getStockRoom());

        if (this.currentStockRoomLocation != null && this.currentStockRoomLocation.getID() == stockRoomLocationID) {
            checkUniqueItemValue.setValue(0);
            return checkUniqueItemValue;
        }

        this.stockRoomLocation = new StockRoomLocation(stockRoomLocationID);
        super.pdStockRoomLocation.loadInfo(this.stockRoomLocation);
        stockRoom = this.stockRoomLocation.getStockRoom();
        super.pdStockRoom.loadInfo(stockRoom);

        // Available locations are gathered in two queries with identical filters, first the
        // standard locations (true) and then the overflow ones (false). The results are
        // concatenated in that order.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(true), 9);
        sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);

        // The volume check condition carries no value and is added only for stock rooms that use
        // volume checking.
        if (stockRoom.isVolumeCheck()) sc.addCondition("volumeCheck", 1, null, 9);

        sc.addCondition("productID", 1, Long.valueOf(productID), 9);
        sc.addCondition("sizeDefinitionID", 1, Long.valueOf(sizeID), 9);

        if (uniqueItem.getRelatedCustomer() != null)
            sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);

        sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);

        sc.addCondition("isGradeNew", 1, Boolean.valueOf(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()), 9);
        ArrayList availableLocations = super.pdStockRoomLocation.getAvailableLocations(sc, false);

        sc = new SelectionCriteria();
        sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);
        sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);

        if (stockRoom.isVolumeCheck()) sc.addCondition("volumeCheck", 1, null, 9);

        sc.addCondition("productID", 1, Long.valueOf(productID), 9);
        sc.addCondition("sizeDefinitionID", 1, Long.valueOf(sizeID), 9);

        if (uniqueItem.getRelatedCustomer() != null)
            sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);

        sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);

        sc.addCondition("isGradeNew", 1, Boolean.valueOf(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()), 9);
        // Guards the addAll below in case the first query returned null.
        if (availableLocations == null)
            availableLocations = new ArrayList();

        availableLocations.addAll(super.pdStockRoomLocation.getAvailableLocations(sc, false));

        // The target location counts as available if it appears in either the standard or the
        // overflow result.
        for (Iterator it = availableLocations.iterator(); it.hasNext(); ) {
            StockRoomLocation srl = (StockRoomLocation)it.next();
            if (srl.getID() == stockRoomLocationID) {
                checkUniqueItemValue.setValue(8);
                return checkUniqueItemValue;
            }
        }

        checkUniqueItemValue.setValue(7);
        return checkUniqueItemValue;
    }
    
    /**
     * Sorts and merges into a new list only when both lists are non-empty. Otherwise the non-empty
     * input list itself is returned, not a copy. If the unique list is null or empty and the
     * non-unique list is non-null, the non-unique list is returned even when it is empty. Only
     * when the unique list is empty or null and the non-unique list is null is a new empty list
     * created.
     */
    public List<?> mixArrays(List<UniqueItem> allUniqueItemsToRag, List<NonUniqueItem> allNonUniqueItemsToRag) {
        List<?> list = null;
        if (allUniqueItemsToRag != null && !allUniqueItemsToRag.isEmpty()) {
            if (allNonUniqueItemsToRag != null && !allNonUniqueItemsToRag.isEmpty()) {
                ArrayList<Object> al = new ArrayList<>();
                al.addAll(allUniqueItemsToRag);
                al.addAll(allNonUniqueItemsToRag);
                Collections.sort(al, new GenericScanProcedures.MyRagItemsComparator());
                list = al;
            } else {
                list = allUniqueItemsToRag;
            }
        } else if (allNonUniqueItemsToRag != null) {
            list = allNonUniqueItemsToRag;
        } else {
            list = new ArrayList();
        }
        return list;
    }

    protected UniqueItem getUniqueItemForUniqueBundles(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        boolean isMultiScan = false;
        if (this.hasUniqueBundlesMultiRead && getSession().getWorkstation() != null && getSession().getWorkstation().isMultiReadScannerAttached())
            isMultiScan = true;

        // The full-bundle check is skipped for multi-read scanners, which can read more tags in
        // one pass than the bundle still has room for.
        if (!isMultiScan && this.currentUniqueBundle != null && this.currentUniqueBundle.getQuantity() == this.currentUniqueBundle.getMaxQuantity())
            throw new ScanException(res.getString("msgBundleCompleted"));

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        super.pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")))
            throw new ScanException(res.getString("msgItem_is_not_in"));

        super.pdStay.loadInfo(uniqueItem.getStay());

        // Pool item type 2 and type 3 are each refused with their own message.
        if (uniqueItem.getPoolItem() == 2)
            throw new ScanException(res.getString("msgPoolItem"));
        if (uniqueItem.getPoolItem() == 3)
            throw new ScanException(res.getString("msgORPack"));

        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        if (uniqueItem.getUniqueBundle() != null) {
            // With no interval configured, an item already linked to a bundle is refused while
            // that bundle has no delivery note number yet (0 or less).
            if (outscanAllowHourInterval == 0) {
                pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
                if (uniqueItem.getUniqueBundle().getDeliveryNoteNumber() <= 0L)
                    throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
            } else {
                // With an interval configured, an item is refused only if it was bundled fewer
                // than that many hours ago. When no link row exists, the item is accepted.
                long id = 0L;
                try {
                    id = HelperService.getIDByCode("UNIQUEBUNDLEITEMLINK", "UNIQUEBUNDLEITEMLINK_ID", "UNIQUEBUNDLE_ID", Long.valueOf(uniqueItem.getUniqueBundle().getID()), "UNIQUEITEM_LINK_ID", Long.valueOf(uniqueItem.getID()));
                    UniqueBundleItemLink ubil = new UniqueBundleItemLink(id);
                    pdUniqueBundleItemLink.loadInfo(ubil);
                    if (ABSServerUtils.getNoHoursInBetween(ubil.getBundleScanDate(), new Date(System.currentTimeMillis())) < outscanAllowHourInterval)
                        throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
                } catch (ExhaustedResultSetException e) {
                    // no bundle link found for this item
                }
            }
        }

        super.pdProduct.loadInfo(uniqueItem.getProduct());
        if (uniqueItem.getProduct().isPack())
            throw new ScanException(res.getString("msgProductPack"));

        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getProduct().getID() != uniqueItem.getProduct().getID())
            throw new ScanException(res.getString("msgProductBundle"));

        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getSizeDefinition().getID() != uniqueItem.getSizeDefinition().getID())
            throw new ScanException(res.getString("msgSizeBundle"));

        if (this.currentUniqueBundle != null &&
                this.currentUniqueBundle.getFinishingMethod() != null && uniqueItem.getFinishingMethod() != null &&
                this.currentUniqueBundle.getFinishingMethod().getID() != uniqueItem.getFinishingMethod().getID())
            throw new ScanException(res.getString("msgFinishingMethodBundle"));

        // A bundle without a customer accepts only items that have no related customer.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() == null && uniqueItem.getRelatedCustomer() != null)
            throw new ScanException(res.getString("msgBundleRelatedCustomer"));

        // A bundle with a customer may not mix general items and customer-related items. The
        // incoming item is compared against everything already in the bundle.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() != null) {
            if (uniqueItem.getRelatedCustomer() != null) {
                ArrayList uniques = this.currentUniqueBundle.getAllUniqueItems();
                boolean foundGeneral = false;
                // The loop stops at the first general item found.
                for (Iterator it = uniques.iterator(); it.hasNext() && !foundGeneral; ) {
                    UniqueItem ui = (UniqueItem)it.next();
                    if (ui.getRelatedCustomer() == null)
                        foundGeneral = true;
                }

                if (foundGeneral)
                    throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));

            } else {
                ArrayList uniques = this.currentUniqueBundle.getAllUniqueItems();
                boolean foundCustomer = false;
                // The loop stops at the first customer-related item found.
                for (Iterator it = uniques.iterator(); it.hasNext() && !foundCustomer; ) {
                    UniqueItem ui = (UniqueItem)it.next();
                    if (ui.getRelatedCustomer() != null)
                        foundCustomer = true;

                }

                if (foundCustomer)
                    throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
            }
        }
        Customer customer;
        // A customer-related item must belong to the same customer as the bundle. The bundle's
        // customer is reloaded to obtain its ID.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() != null && uniqueItem.getRelatedCustomer() != null) {
            customer = super.pdCustomer.getCustomerRelatedInfo(this.currentUniqueBundle.getCustomer().getID());
            if (customer.getID() != uniqueItem.getRelatedCustomer().getID())
                throw new ScanException(res.getString("msgBundleRelatedCustomer2"));
        }

        char countWashesAt = getCountWashesAt();
        int maxWashes = getMaxWashes(uniqueItem, null);
        // Wash limits are checked only when the treatment check is off (0).
        if (getUseTreatmentCheck() == 0) {
            if ((countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20) && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal())
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));

        }

        // Size, finishing method (when present) and product group are loaded so that the returned
        // item is complete for display.
        super.pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        if (uniqueItem.getFinishingMethod() != null)
            super.pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());

        super.pdProductGroup.loadInfo(uniqueItem.getProduct().getProductGroup());

        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

}
