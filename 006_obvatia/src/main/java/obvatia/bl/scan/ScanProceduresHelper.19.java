package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scan procedures for all scan modes.
 * 
 */
@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills the in-route driving day, route number and route description of the scan info for the
     * current delivery scheme. It returns early and leaves these fields unset when no delivery
     * days or no route stops are found.
     */
    private void computeRouteInfoForStorageScan(long customerID, UniqueItem ui, UniqueItemScanInfo uisi) 
            throws ServerArchipelException {
        
        List<AmountPerDay> amountPerDayList = currentSdl.getAllAmounts();
        List<Day> dayList = currentSdl.getDeliveryScheme().getAllDays();
        // The customer the item is related to takes precedence over the customer passed in, both
        // for loading the days and for looking up the route stops.
        long currentCustomerID = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : customerID;
        
        // When the scheme carries no days, the scheme is loaded first and the days are then read
        // for this customer and scheme.
        if (dayList == null) {
            pdDeliveryScheme.load(currentSdl.getDeliveryScheme()); 
            dayList = pdCustomerDeliveryScheme.loadAllDeliveryDays(currentCustomerID, 
                            currentSdl.getDeliveryScheme().getID());
        }
        
        if (dayList == null || dayList.isEmpty()) {
            return;                             
        }
        
        // This must run only after the empty check above, because the day search loops until it
        // finds a day present in both lists.
        int currentDayOfWeek = getCurrentDayOfWeek(amountPerDayList, dayList);
        
        uisi.setInRouteDrivingDay(currentDayOfWeek);
        
        List<RouteStop> routeStopList = pdCustomerDeliveryScheme
                        .getRouteStopsForDeliverySchemeAndDay(currentCustomerID, 
                                        currentSdl.getDeliveryScheme().getID(), currentDayOfWeek);
        
        if (routeStopList == null || routeStopList.isEmpty()) {
            return;
        }
        
        // Only the first route stop returned for the day is used, and any further stops are
        // ignored.
        RouteStop currentRouteStop = routeStopList.get(0);
        
        // The route is loaded on demand. The two reads below dereference it without a further null
        // check.
        if (currentRouteStop.getRoute() == null) {
            pdRouteStop.loadInfo(currentRouteStop);
        }
        
        uisi.setInRouteNumber(currentRouteStop.getRoute().getRouteNumber());
        uisi.setInRouteDescription(currentRouteStop.getRoute().getDescription());
    }

    
    /**
     * Get the first day of week, starting from the current one, that is in amount per day list
     * and in day list as well.
     * @param amountPerDayList
     * @param dayList
     * @return
     */
    private int getCurrentDayOfWeek(List<AmountPerDay> amountPerDayList, List<Day> dayList) {
        // The search starts one past the java.time day-of-week value, so Monday (1) starts the
        // search at 2. The numbering is the one Day is built from here.
        int currentDayOfWeek = LocalDateTime.now().getDayOfWeek().getValue() + 1;
        
        boolean dayOfWeekFound = false;
        
        while (!dayOfWeekFound) {
            
            Day currentDay = new Day(currentDayOfWeek);
            
            // Both lists are tested with contains on a freshly built Day, so the match depends on
            // how Day and AmountPerDay define equality.
            if (!amountPerDayList.contains(currentDay) || !dayList.contains(currentDay)) {
                // This advances cyclically, so 7 wraps to 1 ((7 % 7) + 1) and any value from 1 to
                // 6 steps up by one. The loop only ends on a day that is in both lists.
                currentDayOfWeek = (currentDayOfWeek % 7) + 1;
            }  else {
                dayOfWeekFound = true;
            }
            
        }
        
        return currentDayOfWeek;
    }
    
    
    /**
     * True only when the INTERNALCALC module is present and the customer activities allow multiple
     * internal business units for this customer, product and business unit.
     */
    private boolean shouldCheckForMultipleIBU(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                        && pdCustomerActivities.isMultipleInternalBUAllowed(uisi.getCustomerID(), uisi.getProductID(), uisi.getBusinessUnitID());
    }
    

    /**
     * Transfer the info from a temporary assign pool uniqueitem into a uniqueitem scan info.
     */
    private void fromUniqueItemToTemporaryAssignPoolGarments(UniqueItem ui, UniqueItemScanInfo uisi)
                    throws ServerArchipelException {
        uisi.setId(ui.getID());

        DeliveryPoint dp = null;
        
        if (ui instanceof UniqueItemNonPool) {
            
            // fill in everything that is possible for a non-pool uniqueitem

            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }

            if ((((UniqueItemNonPool) ui).getWearerEmployment() != null)
                            && (((UniqueItemNonPool) ui).getWearerEmployment().getWearer() != null)) {
                uisi.setWearerNumber(((UniqueItemNonPool) ui).getWearerEmployment()
                                .getWearer().getWearerNumber());
                uisi.setWearerFullName(((UniqueItemNonPool) ui).getWearerEmployment()
                                .getWearer().getFullName());
            }
            
            // The wearer employment is dereferenced here even when the guard above found it null.
            dp = pdDeliveryPoint
                            .getDeliveryPointForWearerEmployment(((UniqueItemNonPool) ui)
                                            .getWearerEmployment().getID());
        } else {

            // fill in everything that is possible for a pool uniqueitem
            Customer cust = null;
            // Failures while resolving the distribution point are only handed to the exception
            // handler. The item is then still filled in as a pool item, possibly without customer
            // data.
            try {
                // The current distribution point is preferred and the last one is the fallback.
                // Either way, the reloaded info is stored back on the item as its distribution
                // point.
                if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                    ((UniqueItemPool) ui).setDistributionPoint(pdDistributionPoint
                                    .getDistributionPointInfo(((UniqueItemPool) ui)
                                                    .getDistributionPoint().getID()));
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment()
                                    .getCustomer();
                } else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
                    ((UniqueItemPool) ui).setDistributionPoint(pdDistributionPoint
                                    .getDistributionPointInfo(((UniqueItemPool) ui)
                                                    .getLastDistributionPoint().getID()));
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment()
                                    .getCustomer();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }


            // This check reads the distribution point as it stands after the reload above, so it
            // also covers the fallback to the last distribution point.
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                dp = pdDeliveryPoint.getDeliveryPointForDistribPoint(
                                ((UniqueItemPool) ui).getDistributionPoint().getID());
            }
            uisi.setPoolItem(true);

            if (cust != null) {
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
            }
        }

        DescriptionObject dObj = null;

        // fill in the delivery info
        if (dp != null) {
            uisi.setDeliveryPointCode(dp.getCode());
            uisi.setDeliveryPointDescription(dp.getDescription());
        }

        // fill in the product info
        if (ui.getProduct() != null) {
            uisi.setProductID(ui.getProduct().getID());
            uisi.setProductCode(ui.getProduct().getCode());
            dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
            // A missing translation for the session language gives an empty description rather
            // than null.
            uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
            // -1 marks a product without an image.
            uisi.setImageID((ui.getProduct().getImage() == null) ? -1 : ui.getProduct().getImage().getID());
        }

        // fill in the size definition info
        if (ui.getSizeDefinition() != null) {
            uisi.setSizeID(ui.getSizeDefinition().getID());
            uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
            dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
            uisi.setSizeDefinitionDescr((dObj == null) ? "" : dObj.getDescription());
        }

        // fill in the flags info
        uisi.setFlags(ui.getAllUniqueItemFlags());

    }

    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @return - the read Unique Item (if found)
     * 
     * @exception ServerArchipelException
     * @exception ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode)
                    throws ServerArchipelException, ScanException {
        // -1 is passed as the pick list ID, which means no pick list.
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, -1);
    }

    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @return - the read Unique Item (if found)
     * 
     * @exception ServerArchipelException
     * @exception ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode, String dialogCode)
                    throws ServerArchipelException, ScanException {
        // The defaults are no pick list, no route controls, no substitute mode, and -1 for the
        // pool delivery point, the clean room batch and the delivery load.
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, -1, null, false, -1, -1L, -1L, dialogCode);
    }

    /**
     * Identical with getUniqueItemForScan(String IDCode, long businessUnitID,
     * int scanmode), but an extra pickList ID number needs to be sent !
     * 
     * @param IDCode
     * @param businessUnitID
     * @param scanmode
     * @param pickListID
     * @return
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID,
                    int scanmode, long pickListID) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, null);
    }

    /**
     * Identical with getUniqueItemForScan(String IDCode, long businessUnitID,
     * int scanmode, long pickListID), but an extra routeControl list number needs to be sent !
     * 
     * @param IDCode
     * @param businessUnitID
     * @param scanmode
     * @param pickListID
     * @param routeControls
     * @return
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode,
                    long pickListID, ArrayList routeControls) throws ServerArchipelException, ScanException {
        // By default call it with a normal out-scan (without the warehouse bulk
        // out-scan with substitute mode)
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, routeControls, false, -1, -1L, -1L);
    }
    
    
    /**
     * This overload differs from the full one only by a null dialog code. With a null dialog code,
     * scan mode 2 uses the out-scan lookup without a dialog.
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode,
                    long pickListID, ArrayList routeControls, boolean isSubstituteMode,
                    long dpForPool, long cleanRoomBatchId, long deliveryLoadID
                    ) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, routeControls, 
                        isSubstituteMode, dpForPool, cleanRoomBatchId, deliveryLoadID, null);
    }
    
    
    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @param pickListID
     * @param routeControls
     * @param isSubstituteMode
     * @param dpForPool
     * @param cleanRoomBatchId
     * @param deliveryLoadID
     * @param dialogCode
     * @return - the read Unique Item (if found)
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, 
                                           long businessUnitID, 
                                           int scanmode,
                                           long pickListID, 
                                           ArrayList routeControls, 
                                           boolean isSubstituteMode,
                                           long dpForPool, 
                                           long cleanRoomBatchId, 
                                           long deliveryLoadID, 
                                           String dialogCode)
                    throws ServerArchipelException, ScanException {

        // ui is declared outside the try so that the ScanException handler can still check the
        // pack status of a partly resolved item.
        UniqueItem ui = null;
        try {
            // select the proper scan read based on the scan mode
            switch (scanmode) {
                
                case 1:
                    ui = getUniqueItemForInScan(businessUnitID, IDCode, null, null, false, null, dpForPool, cleanRoomBatchId);
                    break;
                    
                case 2:
                    // Mode 2 takes a different out-scan lookup when a dialog code is given.
                    if (dialogCode == null) {
                        ui = getUniqueItemForOutScan(businessUnitID, IDCode, deliveryLoadID);
                    } else {
                        ui = getUniqueItemForOutScan(businessUnitID, IDCode, null, null, true, deliveryLoadID, dialogCode);
                    }
                    break;
                    
                case 3:
                    ui = getUniqueItemForRepairScan(businessUnitID, IDCode);
                    break;
                    
                case 4:
                    ui = getUniqueItemForRewashScan(businessUnitID, IDCode);
                    break;
                    
                case 5:
                    ui = getUniqueItemForLateScan(businessUnitID, IDCode);
                    break;
                    
                case 6:
                    ui = getUniqueItemForCheckPointScan(businessUnitID, IDCode);
                    break;
                    
                case 10:
                    ui = getUniqueItemForRepairPointer(businessUnitID, IDCode);
                    break;
                    
                case 12:
                    ui = getUniqueItemForPutFlag(businessUnitID, IDCode);
                    break;
                    
                case 14:
                    ui = getUniqueItemForStorageScan(businessUnitID, IDCode);
                    break;
                    
                case 15:
                    ui = getUniqueItemForActiveStockOutScan(businessUnitID, IDCode);
                    break;
                    
                case 16:
                    ui = getUniqueItemForOutScanPerRoute(businessUnitID, IDCode);
                    break;
                    
                case 17:
                    ui = getUniqueItemForUniqueBundles(businessUnitID, IDCode);
                    break;
                    
                case 18:
                    ui = getUniqueItemForDepositStockScan(businessUnitID, IDCode);
                    break;
                    
                case 22:
                    ui = getUniqueItemForOutScan(businessUnitID, IDCode, null, null, false, -1);
                    break;
                    
                case 23:
                    ui = getUniqueItemForMoveGarment(businessUnitID, IDCode);
                    break;
                    
                case 24:
                    ui = getUniqueItemForPickingScan(businessUnitID, IDCode, pickListID);
                    break;
                    
                case 25:
                    ui = getUniqueItemForTreatmentScan(businessUnitID, IDCode);
                    break;
                    
                case 26:
                    ui = getUniqueItemAssignChipScan(businessUnitID, IDCode);
                    break;
                    
                case 27:
                    ui = getUniqueItemForORPackScan(businessUnitID, IDCode);
                    break;
                    
                // Modes 28, 29, 31 and 32 all fall through to the same assemble lookup.
                case 28:
                case 29:
                    
                case 31:
                case 32:
                    ui = getUniqueItemForAssembleORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 30:
                    ui = getUniqueItemForQuickAssembleORPackScanFirst(businessUnitID, IDCode);
                    break;
                    
                case 33:
                    ui = getUniqueItemForIssueBagContents(IDCode);
                    break;
                    
                case 39:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, 
                                    routeControls, isSubstituteMode);
                    break;
                    
                case 40:
                    ui = getUniqueItemForFullLoad(IDCode);
                    break;
                    
                case 45:
                    ui = getUniqueItemForOutScan(businessUnitID, IDCode);
                    break;
                    
                case 46:
                    ui = getUniqueItemForPoolOutScan(businessUnitID, IDCode);
                    break;
                    
                case 48:
                    ui = getUniqueItemForCRBLORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 49:
                    ui = getUniqueItemForTSORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 50:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, 
                                    routeControls, isSubstituteMode, true);
                    break;
                    
                case 54:
                    ui = getUniqueItemForOutscanDeliveryLot(businessUnitID, IDCode);
                    break;
                    
                case 55:
                    ui = getUniqueItemForTemporaryAssignPoolGarments(businessUnitID, IDCode, deliveryLoadID);
                    break;
                    
                case 57:
                    ui = getUniqueItemForCleanroomBatchEnhancedScan(businessUnitID, IDCode, dialogCode);
                    break;
                    
                default:
                    throw new IllegalArgumentException("Scan Type " + scanmode + " not known !!!");
            }
            
            // Check if the status is valid when the item is the content of a pack
            if (!isValidStatusPackContainingScannedItem(ui, IDCode)) {
                throw scanExceptionScannedContainingUIPackStatus;
            }
            
            
            // if the uniqueitem was found and is valid for scan, then add it to the temporary container
            addUI(ui);
            
            return ui;

        } catch (ScanException e) {
            ScanException se = e;
            
            // clean the saved dictionary in the case wrong scan happened after a good one
            if ((se != scanExceptionScannedContainingUIPackStatus) && !isValidStatusPackContainingScannedItem(ui, IDCode)) {
                se = scanExceptionScannedContainingUIPackStatus;
            }
            // An item already held under this ID code from an earlier good scan is removed, so a
            // failed rescan does not leave it in the container.
            if (getCurrentUniqueItem(IDCode) != null) {
                removeUI(getCurrentUniqueItem(IDCode).getID());
            }
            throw se;            
        
        } catch (Exception ex) {
            // Exceptions other than ScanException are handled here and make the method return null
            // instead of throwing.
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }


    /**
     * Validates an item for temporary assignment of pool garments. It throws a ScanException with
     * the user message for the first check that fails.
     */
    private UniqueItem getUniqueItemForTemporaryAssignPoolGarments(long businessUnitID, String IDCode,
                    long deliveryLoadID)
                    throws ServerArchipelException, ScanException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, IDCode);
        
        pdSizeDefinition.loadInfo(ui.getSizeDefinition());
        
        // a uniqueitem could be pool, or it could be an articole personalizat in depozit
        if (ui.getPoolItem() != 1 && !pdUniqueItem.existsDummyForPoolWearer(ui.getID())) {
            throw new ScanException(res.getString("msgNotPoolItem"));
        }
        
        pdStatus.loadInfo(ui.getStatus());
        
        // only those uniqueitems that have status 'IN CIRCULATIE' can be processed
        if (!ui.getStatus().equals(getStatus("20"))) {
            String pattern = res.getString("msgItemNotInCirc");
            MessageFormat messageFormat= new MessageFormat("");
            messageFormat.applyPattern(pattern);
            
            throw new ScanException(messageFormat.format(
                            new String[]{String.valueOf(ui.getStatus().getCode())}));
        }
        
        // The assignment and repeat-scan checks run only with the GUARANTEEDMINIMUMDELIVERY module
        // or when the workstation setting for out-scanning pool items is 0.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.GUARANTEEDMINIMUMDELIVERY) 
                        || getSession().getWorkstation().getOutscanPoolItems() == 0) {
            
            // if the uniqueitem is already assigned, then it can not be processed again
            if (pdWearerTempAssignment.alreadyAssigned(ui.getID())) {
                ScanException scanException;
                
                // if the current item was already scanned for the delivery lot at 
                // hand, then display also the sort position of the UI
                if (deliveryLoadID > 0 && pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(ui.getID(),
                        deliveryLoadID)) {
                    scanException = new ScanException(
                                    res.getString("msgItemAlreadyScannedForCurrentDeliveryLoad"));
                    scanException.setShouldShowSortPosition(true);
                    UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                    Customer customer = pdUniqueItem.getCustomerForTemporaryAssignPoolGarment(ui.getID());
                    if (customer != null) {
                        uisi.setCustomerID(customer.getID());
                        uisi.setCustomerName(customer.getName());
                        uisi.setCustomerNumber(customer.getNumber());
                    }

                    uisi.setProductID(ui.getProduct().getID());
                    uisi.setSizeID(ui.getSizeDefinition().getID());

                    scanException.setUiScanInfo(uisi);
                } else {
                    scanException = new ScanException(res.getString("msgAlreadyAssigned"));
                }

                throw scanException;
            }
            
            int outscanAllowHourInterval = getOutscanAllowHourInterval();
            
            // if the same item is scanned more times in a short time period, then show a warning on screen
            if (ui.getLastOutScanDate() != null && ABSServerUtils.getNoHoursInBetween(ui.getLastOutScanDate(),
                new Timestamp(System.currentTimeMillis())) < outscanAllowHourInterval) {
                
                ScanException scanException = new ScanException(
                    res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + 
                                    res.getString("msghours_before_"));
                if (deliveryLoadID > 0 && pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(ui.getID(),
                                deliveryLoadID)) {
                    scanException.setShouldShowSortPosition(true);
                }
                throw scanException;
            }
        }

        checkIfIsInBundle(ui);
        
        checkMaximumNrOfWashes(ui);

        // check if the UI is attached at a different customer then the one which is currently on the lot
        checkIfIsRelatedToDifferentCustomer(deliveryLoadID, ui);
        
        // This check comes last, so the item-level errors above are reported before the lot's
        // quantity check.
        if (pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, ui.getID())) {
            throw new ScanException(res.getString("msgProductNotRequired"));
        }
        
        return ui;
    }


    /**
     * Only personalized items in a unique bundle are checked. A bundle that is not yet out-scanned
     * blocks the scan, and its ID is shown in the message.
     */
    private void checkIfIsInBundle(UniqueItem ui) throws ServerArchipelException, ScanException {
        if (ui instanceof UniqueItemNonPool) {
            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui).getWearerEmployment());
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEBUNDLES)
                    && (ui.getUniqueBundle() != null && ui.getUniqueBundle().getID() > 0)) {
                pdUniqueBundle.loadInfo(ui.getUniqueBundle());
                if (ui.getUniqueBundle().getOutscanDate() == null) {
                    String pattern = res.getString("msgItemBundle");
                    MessageFormat messageFormat= new MessageFormat("");
                    messageFormat.applyPattern(pattern);
                    throw new ScanException(messageFormat.format(
                            new String[]{String.valueOf(ui.getUniqueBundle().getID())}));
                }
            }
        }
    }


    private void checkMaximumNrOfWashes(UniqueItem ui) throws ServerArchipelException, ScanException {
        // The wash limit applies only when the USETREATMENTCHECK setting is 0 and COUNTWASHESAT
        // starts with 'O'. charAt(0) requires that setting to be non-empty.
        if (systemSettingsAndModulesMgr.getIntSettingValue(
                getSession().getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK") == 0
                && 'O' == systemSettingsAndModulesMgr.getStringSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0)) {
            int maxWashes = getMaxWashes(ui, null);

            // the no of total washes cannot exceed the max no of washes for the product
            if (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }           
        }
    }


    private void checkIfIsRelatedToDifferentCustomer(long deliveryLoadID, UniqueItem ui)
                    throws ServerArchipelException, ScanException {
        // The check is skipped when there is no lot or the item has no related customer.
        if (deliveryLoadID > 0 && ui.getRelatedCustomer() != null) {
            DeliveryLoad dl = pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
            // The item is accepted when it matches the lot's customer. The CustomerRelated values
            // 2 to 5 also allow the debtor, master account, common customer or other customer
            // respectively.
            boolean relatedToCustomer = ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getID();
            boolean relatedToDebtor = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 2) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getDebtor().getID());
            boolean relatedToMaster = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 3) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getMasterAccount().getID());
            boolean relatedToCommonCust = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 4) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getCommonCustomer().getID());
            boolean relatedToOtherCust = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 5) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getOtherCustomer().getID());

            if (!(relatedToCustomer || relatedToDebtor || relatedToMaster || relatedToCommonCust || relatedToOtherCust)) {
                throw new ScanException(res.getString("msgScan_not_accepted_VD"));
            }
        }
    }


    private UniqueItem getUniqueItemForOutscanDeliveryLot(long businessUnitID, String IDCode)
                    throws ServerArchipelException, ScanException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, IDCode);
        
        // uniqueitem must be a personalized garment
        if (ui.getPoolItem() == 2 && !pdUniqueItem.existsDummyForPoolWearer(ui.getID())) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) ui;
            pdUniqueItemNonPool.loadInfo(uinp);
            pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
            // check also if there is an open lot for this wearer
            if (!pdDeliveryLoad.existsOpenLot(ABSDateUtils.fromDateToLong(lotDeliveryDate), 
                    pdDeliveryPoint.getDeliveryPointForWearerEmployment(
                            uinp.getWearerEmployment().getID()).getID(), uinp.getWearerInventory().getID())) {
                throw new ScanException(res.getString("msgNoOpenLot"));
            }
            return ui;
        } else {
            throw new ScanException(res.getString("msgNotPersonalizedGarment"));
        }
    }

    
    /**
     * Check if the status of the scanned UI is valid in case it is the content of a pack.
     * @param scannedUI
     * @param IDcode
     * @return
     */
    private boolean isValidStatusPackContainingScannedItem(UniqueItem scannedUI, String IDcode) {
        try {
            // When no item was resolved, the item already held under this ID code is checked
            // instead, and -1 is used when there is none.
            return pdUniqueORPack.validateUIStatusIfUIIsPackContent(
                    scannedUI == null ? 
                    ((getCurrentUniqueItem(IDcode) != null) ? getCurrentUniqueItem(IDcode).getID() :  -1) : scannedUI.getID());
        } catch (Exception ex) {
            // Any error during validation is only logged and counts as an invalid status.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }
        
        return false;
    }
    

}
