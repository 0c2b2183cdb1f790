package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDContainerContentBundle pdContainerContentBundle;

    /**
     * Loads the fixed info, status, stay, distribution point and product of a pool item and
     * rejects the out scan on wrong status, too short an interval since the last out scan, or
     * exceeded maximum washes.
     */
    public void loadInfoAndMakeChecksForPoolOutScan(Date scanDate, UniqueItem uniqueItem,
                                                    int outscanAllowHourInterval, char countWashesAt)
            throws ServerArchipelException, ScanException {

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        pdStatus.loadInfo(uniqueItem.getStatus());

        // Only items in status 20 or 30 may be out-scanned from the pool; any other status stops
        // the scan before the stay, distribution point and product are loaded.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        // outscan allowance (minimum hours between out scans)
        pdStay.loadInfo(uniqueItem.getStay());

        // The minimum-hours rule applies only to items already out-scanned once and on stay number
        // 20; a null scanDate is taken as now.
        if ((uniqueItem.getLastOutScanDate() != null) && (uniqueItem.getStay().getStayNr() == 20)) {
            if (scanDate == null) {
                scanDate = new Date();
            }

            // Example: last out scan at 08:00, interval 12, scan at 18:00 gives 10 hours in
            // between, which is below 12, so the scan is refused.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), scanDate)
                    < outscanAllowHourInterval) {
                throw new ScanException(res.getString("msgID_Code_was_scanned") + " "
                        + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            }
        }

        // The cast to UniqueItemPool assumes the caller passes a pool item; any other UniqueItem
        // subtype throws ClassCastException here.
        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());

            DistributionPoint dp = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            ((UniqueItemPool) uniqueItem).setDistributionPoint(dp);

        } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
            // When no current distribution point exists, the last linked one is loaded into a
            // temporary object and only its number and description are copied back onto the link.
            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
        }

        pdProduct.loadInfo(uniqueItem.getProduct());

        // check the max washes of the garment
        int maxWashes = getMaxWashes(uniqueItem, null);

        // With countWashesAt 'O' and treatment check off, or 'I' with an hour interval set on stay
        // 20, the upcoming wash is counted in: maxWashes 50 rejects a current total of 50.
        if (((getUseTreatmentCheck() == 0) && (countWashesAt == 'O'))
            || (((countWashesAt == 'I') && (outscanAllowHourInterval > 0)) && (uniqueItem.getStay().getStayNr() == 20))) {

            if (maxWashes > 0) {
                if (maxWashes < (uniqueItem.getWashesTotal() + 1)) {
                    throw new ScanException(res.getString("msgScan_not_accepted3"));
                }
            }
        }

        // For any mode other than 'O' the item is rejected once its total already exceeds
        // maxWashes, e.g. maxWashes 50 rejects a total of 51 but not 50.
        if (countWashesAt != 'O') {
            if (maxWashes > 0) {
                if (maxWashes < uniqueItem.getWashesTotal()) {
                    throw new ScanException(res.getString("msgScan_not_accepted3"));
                }
            }
        }

        // This check applies for every countWashesAt value, so one more wash than maxWashes is
        // always rejected here whatever the two checks above decided; maxWashes of 0 or less
        // disables all three wash checks.
        if (maxWashes > 0) {
            if (maxWashes < (uniqueItem.getWashesTotal() + 1)) {
                throw new ScanException(res.getString("msgScan_not_accepted3"));
            }
        }
    }

    /*This method retrieves a given UniqueItem used for scanning a finished OR pack into stock*/
    public UniqueItem getUniqueItemForORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        // Content of another pack cannot be scanned on its own; the message names the pack that
        // holds it.
        UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORPack(businessUnitID, IDCode, true, true, true);

        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID());
        if (uniqueORPack != null) {
            throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
        }

        ProductORPack productOrPack = pdProductORPack.getProductOrPack(uniqueItem.getID());

        // Loads the OR status with code 30 by its unique index; the loaded object is not used
        // further in this method.
        Status status = new Status();
        status.setStatusType("OR");
        status.setCode("30");
        pdStatus.loadByUniqueIndex(status);

        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        if (uniqueItem.getFinishingMethod() != null) {
            pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
        }
        pdStatus.loadInfo(uniqueItem.getStatus());

        // Sterile packs pass in status 30, or in status 40 only while no packing note with a
        // non-zero number is linked; non-sterile packs must be in status 20. Other sterile values
        // skip the status check.
        if (productOrPack.getSterile() == 1) {
            if (uniqueItem.getStatus().getCode().equals("40")) {
                PackingNote pn = pdUniqueItem.getPackingNoteForUniqueItem(uniqueItem.getID());
                if (pn != null && pn.getNoteNumber() != 0) {
                    throw new ScanException(res.getString("msgPackAlreadyScannedOut")
                            + " " + ((Long) pn.getNoteNumber()).toString() + ". \n"
                            + res.getString("msgPackScanNotAllowed"));
                }
            } else if (!uniqueItem.getStatus().getCode().equals("30")) {
                throw new ScanException(res.getString("msgStatusOfPack")
                        + uniqueItem.getStatus().getFactoryDescription() + ". \n"
                        + res.getString("msgPackScanNotAllowed"));
            }
        } else if (productOrPack.getSterile() == 0) {
            if (!uniqueItem.getStatus().getCode().equals("20")) {
                throw new ScanException(res.getString("msgStatusOfPack") +
                        uniqueItem.getStatus().getFactoryDescription()
                        + ". \n" +
                        res.getString("msgPackScanNotAllowed"));
            }
        }

        // The cool-down check runs after the status checks, so a pack with a wrong status is
        // reported for its status first.
        if (!pdProductORPack.isORPackCooledDown(uniqueItem.getID())) {
            throw new ScanException(res.getString("msgPackNotCooledDown"));
        }
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // building the flags collections to show the flags in the pop-up as read only.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;
    }

    /*This method retrieves a pack item and checks that it belongs to the business unit and has OR status 20*/
    public UniqueItem getUniqueItemForTSORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException {
        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true, false, true, true);

        // Pool item type 3 marks a pack; the business unit must also match the one passed in.
        if (uniqueItem.getPoolItem() != 3) {
            throw new ServerArchipelException(res.getString("msgItemNotPack"));
        }
        if (uniqueItem.getBusinessUnit().getID() != businessUnitID) {
            throw new ServerArchipelException(res.getString("msgDifferentBU") + " " + uniqueItem.getBusinessUnit().getCode());
        }

        Status status = new Status(uniqueItem.getStatus().getID());
        pdStatus.loadInfo(status);

        // An empty description is used when the status has no text in the session language.
        String status_descr = status.getDescription(getSession().getCurrentLanguage()) != null ?
                status.getDescription(getSession().getCurrentLanguage()).getDescription() : "";

        // The status ID is compared with the cached ID of OR status 20 for the session locale.
        if (uniqueItem.getStatus().getID() != appServerCache.getStatusID("OR", "20", getSession().getLocale())) {
            throw new ServerArchipelException(res.getString("msgPackStatus") + " " + status_descr);
        }
        return uniqueItem;
    }

    public UniqueItem getUniqueItemForCRBLORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true, false, true, true);

        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID());
        if (uniqueORPack != null) {
            throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
        }

        Status status = new Status();
        status.setStatusType("OR");
        status.setCode("30");

        pdStatus.loadByUniqueIndex(status);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // building the flags collections to show the flags in the pop-up as read only.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;
    }

    public UniqueBundle getUniqueBundleForPoolOutScan(long businessUnitID, String IDCode, long customerID)
            throws ServerArchipelException, ScanException {

        // The found bundle is kept in the inherited uniqueBundle field as well as returned.
        uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(businessUnitID, IDCode);

        if (uniqueBundle == null) {
            throw new ScanException(res.getString("msgBundleNotExist"));
        }

        if (uniqueBundle.getOutscanDate() != null) {
            throw new ScanException(res.getString("msgBundleScannedAlready"));
        }
        if (uniqueBundle.getDeliveryNoteNumber() > 0) {
            throw new ScanException(res.getString("msgBundleAlreadyConnectedToPN"));
        }
        if (uniqueBundle.getCustomer() != null) {
            Customer relatedCustForPN = pdCustomer.getCustomerRelatedInfo(customerID);
            Customer relatedCustForBundle = pdCustomer.getCustomerRelatedInfo(uniqueBundle.getCustomer().getID());
            // The bundle is refused only when none of these links holds: same customer, bundle's
            // related customer is the note customer, note's related customer is the bundle
            // customer, or both share the same related customer.
            if (customerID != uniqueBundle.getCustomer().getID() &&
                    (relatedCustForBundle == null || relatedCustForBundle.getID() != customerID) &&
                    (relatedCustForPN == null || relatedCustForPN.getID() != uniqueBundle.getCustomer().getID()) &&
                    (relatedCustForPN == null || relatedCustForBundle == null ||
                    relatedCustForPN.getID() != relatedCustForBundle.getID())) {
                throw new ScanException(res.getString("msgBundleCustomer") + " " +
                        uniqueBundle.getCustomer().getNumber() + " !");
            }
        }



        // -1 stands for a bundle without finishing method in the contract product lookup.
        long finishingMethodID = -1;
        if (uniqueBundle.getFinishingMethod() != null) {
            finishingMethodID = uniqueBundle.getFinishingMethod().getID();
        }

        // The bundle's product, size and finishing method must be in the customer's product list
        // valid on today's date.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), customerID, uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(),finishingMethodID);

        if(plpc==null) {
            // For the LAV company code the exception carries an empty message.
            throw new ScanException(CustomerCode.LAV.getCode().equalsIgnoreCase(companyName)? "":res.getString("msgBundleContractProductSize"));
        }
        return uniqueBundle;

    }

    public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(long businessUnitID, String idCode, long customerID)
            throws ServerArchipelException, ScanException {
        uniqueBundle = getUniqueBundleForPoolOutScan(businessUnitID, idCode, customerID);
        // The buffer-zone check applies only with the LINEN module and the setting equal to 1;
        // otherwise the result of the plain pool out-scan lookup is returned unchanged.
        int useBufferContNrForBundles = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USEBUFFERCONTNRFORBUNDLES");
        if (hasModule(ABSModules.LINEN)) {
            if (useBufferContNrForBundles == 1) {
                if (!pdContainerContentBundle.isContainerInBufferZone(uniqueBundle.getID())) {
                    throw new ScanException(res.getString("msgBundleIsNotFromBufferZone"));
                }
            }
        }
        return uniqueBundle;
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales)
            throws ServerArchipelException, ScanException {
        // Passes -1 as work order origin, so picked statuses are not accepted.
        return getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, -1);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID,
                                                          long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin)
            throws ServerArchipelException, ScanException {
        // Defaults to a normal issue, which checks for a picking location rather than a check-in
        // location.
        return getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin, false);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID,
                                                          long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin,
                                                          boolean issueForBackOrder)
            throws ServerArchipelException, ScanException {

        UniqueItem ui = getUniqueItemByIDCodeFromStock(getSession().getCurrentBusinessUnit().getID(), IDCode, checkRag);

        pdStatus.loadInfo(ui.getStatus());
        // status check only if workOrderOrigin is 8 or 9
        boolean acceptPicked = workOrderOrigin == 8 || workOrderOrigin == 9;
        boolean isRegisterPickingFromStock = false;
        // Only for non-sales with origin 8 or 9, the item must already be in status 25 or 10.
        if ((!isSales && acceptPicked)
                && (!(ui.getStatus().equals(getStatus("25")))
                &&
                ((!ui.getStatus().equals(getStatus("10")))))) {
            throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
        }

        int confirmPickNoScan = 0;
        try {
            // A failure reading the setting is only logged and treated as 0.
            confirmPickNoScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
            confirmPickNoScan = 0;
        }

        UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
        pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            pdStockRoom.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            isRegisterPickingFromStock = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().isRegisterPickingFromStock();
        }

        // The item is accepted only from a stock room that registers picking, unless
        // CONFIRMPICKNOSCAN is 1, or when its status is 10; everything else falls to the rejection
        // at the end.
        if ((isRegisterPickingFromStock && confirmPickNoScan != 1)
            || (ui.getStatus().equals(getStatus("10")))) {

            if (uniqueItem.isCustomerOwned() && uniqueItem.getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
                // The owning customer must be one of the five customer IDs passed in; the same
                // rule applies to the related customer below.
                if (uniqueItem.getCustomer().getID() != customerID &&
                        uniqueItem.getCustomer().getID() != billToCustomerID &&
                        uniqueItem.getCustomer().getID() != masterAccountID &&
                        uniqueItem.getCustomer().getID() != commonCustomerID &&
                        uniqueItem.getCustomer().getID() != otherCustomerID) {
                    throw new ScanException(res.getString("msgOwnedByAnotherCustomer"));
                }
            }
            if (uniqueItem.getRelatedCustomer() != null) {
                pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                if (uniqueItem.getRelatedCustomer().getID() != customerID &&
                        uniqueItem.getRelatedCustomer().getID() != billToCustomerID &&
                        uniqueItem.getRelatedCustomer().getID() != masterAccountID &&
                        uniqueItem.getRelatedCustomer().getID() != commonCustomerID &&
                        uniqueItem.getRelatedCustomer().getID() != otherCustomerID) {
                    throw new ScanException(res.getString("msgRelatedToAnotherCustomer"));
                }
            }

            if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            }
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                // Back-order issues require a check-in location, other issues a picking location;
                // both checks are skipped when picked statuses are accepted.
                if (issueForBackOrder)
                    isCheckInLocation(acceptPicked, uniqueItem);
                else
                    isPickingLocation(acceptPicked, uniqueItem);
            }

            pdProduct.loadInfo(uniqueItem.getProduct());

            pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

            uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));

            // The item is registered before the secondary ID check, so it stays added even when
            // that check throws.
            addUI(uniqueItem);


            int settingSecondaryIDCode = 0;

            try {
                settingSecondaryIDCode = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "SECONDARYIDCODE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieving SystemSetting SECONDARYIDCODE");
                settingSecondaryIDCode = 0;
            }

            // look up the secondary ID configuration of the item's business unit
            SelectionCriteria sc = new SelectionCriteria();
            long buID = uniqueItem.getBusinessUnit().getID();
            sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
            sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
            sc.addCondition("primaryID", 1, Boolean.valueOf(false), 9);
            ArrayList secIDConfiguration = pdUniqueIdConfiguration.getCollection(sc);

            // Without a secondary ID range for the item's business unit, setting 2 always fails,
            // and setting 1 fails only for wearers served by a garment dispenser.
            if ((secIDConfiguration == null) || secIDConfiguration.isEmpty()) {
                if (((settingSecondaryIDCode == 1)
                    && uniqueItem != null
                    && uniqueItem.getWearerEmployment() != null
                    && uniqueItem.getWearerEmployment().getGarmentDispenser() != null)
                    ||
                    (settingSecondaryIDCode == 2)) {
                    throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
                }
            }
        } else {
            throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
        }
        return uniqueItem;

    }

    private void isPickingLocation(boolean acceptPicked, UniqueItemNonPool uniqueItem) throws ServerArchipelException, ScanException {
        pdLocationType.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());
        // Origins 8 and 9 skip the location type check.
        if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation()) {
            throw new ScanException(res.getString("msgNonPickingLocation"));
        }
    }

    private void isCheckInLocation(boolean acceptPicked, UniqueItemNonPool uniqueItem) throws ServerArchipelException, ScanException {
        pdLocationType.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());
        // A check-in location must be a non-picking location type with code CHECKIN.
        if (!acceptPicked && (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation() ||
                (!"CHECKIN".equals(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getCode())))) {
            throw new ScanException(res.getString("msgNonCheckInLocation"));
        }
    }

    protected UniqueItem getUniqueItemForRepairPointer(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        // Automatic flag type 3 is the repair flag; without it no repair pointers can be read.
        Flag flagRepair = getAutomaticFlag(3);

        if (flagRepair == null) {
            throw new ScanException(res.getString("msgAuto_flag_for_repair"));
        }
        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);

        pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdProduct.loadInfo(uniqueItem.getProduct());

        // A model without its own image takes the parent product's image.
        if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
            pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
            uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());

        }
        if (uniqueItem.getProduct().getImage() == null) {
            throw new ScanException(res.getString("msgNo_image_available_"));
        }

        // Any failure loading the image is reported as no image available, with the cause kept.
        try {
            pdImage.load(uniqueItem.getProduct().getImage());
        } catch (Exception e) {
            throw new ScanException(res.getString("msgNo_image_available_"), e);
        }

        uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID()));

        return uniqueItem;
    }

    protected UniqueItem getUniqueItemForPutFlag(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);

        pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }
        return uniqueItem;
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {

        // -1 means no pick list.
        return getUniqueItemInfoForScan(IDCode, scanType, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID)
            throws ServerArchipelException, ScanException {
        return getUniqueItemInfoForScan(IDCode, scanType, pickListID, -1L);
    }

}
