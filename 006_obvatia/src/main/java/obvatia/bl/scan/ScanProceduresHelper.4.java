package obvatia.bl.scan;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanProceduresHelper  extends GenericScanProcedures {

    private AppServerConfig appServerConfig;

    /**
     * Returns the values from the residual value scheme with plpc appended as the last element.
     * When plpc is null, or any step throws, it returns the fallback list [0, 0.00, plpc] instead.
     */
    public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc, ReasonCode reasonCode) throws ServerArchipelException {

        try {
            if (plpc != null) {
                ResidualValueScheme rvs = null;
                // A residual value scheme per reason code is only looked up for the BNL company,
                // and only when a reason code is given. Otherwise the scheme comes from plpc.
                if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName) && reasonCode != null) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCode.getID());
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }
                // With no scheme found, an empty ResidualValueScheme is used and nothing is loaded
                // for it. Only a scheme that was found gets loaded.
                if (rvs == null) { rvs = new ResidualValueScheme(); }
                else {
                    pdResidualValueScheme.load(rvs);
                }
                ArrayList ret = rvs.determineResidualValue(referenceDate, ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getWashesTotal());
                ret.add(plpc);
                return ret;
            }
        } catch (Exception e) {
            // The handler may rethrow. If it returns, the fallback list below is used.
            ExceptionHandlerServer.handle(e);
        }
        ArrayList arrayListToReturn = new ArrayList();
        arrayListToReturn.add(0);
        arrayListToReturn.add(0.00);
        arrayListToReturn.add(plpc);
        return arrayListToReturn;
    }

    /**
     * Validates an item for a storage in-scan. It throws ScanException when the item is not a pool
     * item, its product has no active stock location, its status is not 20 or 30, it was scanned
     * too recently, it needs a mat in-scan, or it has no matching standard delivery line.
     */
    protected UniqueItem getUniqueItemForStorageScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        boolean matInscanRequired = isMatInscanRequired();
        UniqueItem uniqueItem = null;
        try {
            uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        } catch (ServerArchipelException e) {
            // if not in this business unit
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {

                // search in all business units
                long id = pdUniqueItem.getUniqueItemID(IDCode, false);

                // The item is loaded by its ID code across all business units, because the
                // connected unit does not hold it.
                uniqueItem = new UniqueItemPool(id);
                pdUniqueItem.loadInfo(uniqueItem);

                //load fixed info
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(uif);
                uniqueItem.setUniqueItemFixedInfo(uif);

                // load route info
                UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                try {
                    pdUniqueItemRoute.loadInfo(uir, false);
                    uniqueItem.setUniqueItemRoute(uir);
                    if (uir.getLastInRoute() != null)
                        pdRoute.loadInfo(uir.getLastInRoute());
                } catch (Exception ex) {
                    // A route that fails to load is not an error. The item simply carries no
                    // route, and the scan below leaves its route unset.
                    uniqueItem.setUniqueItemRoute(null);
                }
                uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
                // Stamps the last scan date on the item before the scan record is built from it.
                pdUniqueItem.storeInfo(uniqueItem);

                Scan scan = new Scan();
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
                scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                if (uniqueItem.getRelatedCustomer() != null) {
                    scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setScanStation(getSession().getWorkstationCode());
                scan.setStatus(uniqueItem.getStatus());
                scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(98L));
                if (uniqueItem.getUniqueItemRoute() != null) {
                    scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
                }
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                java.util.Date today = new java.util.Date(System.currentTimeMillis());
                scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
                scan.setWeek(ABSDateUtils.getWeekNumber(today));
                scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                pdScan.create(scan);

                Transaction.commit();
            }
            // Every lookup failure is rethrown, including the cross-unit case. When the item
            // belongs to another business unit, a scan of transaction type 98 is recorded and
            // committed first, so that scan survives even though the caller still gets the error.
            throw e;
        }

        // Items that are not pool items are rejected here, either by the flag value 2 or by being
        // a UniqueItemNonPool instance.
        if (uniqueItem.getPoolItem() == 2 || uniqueItem instanceof UniqueItemNonPool) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdProduct.loadInfo(uniqueItem.getProduct());
        if (!uniqueItem.getProduct().isStoreActiveStockLocation()) {
            throw new ScanException(res.getString("msgProductActiveStockLocation"));
        }

        pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }
        pdStay.loadInfo(uniqueItem.getStay());

        if (uniqueItem.getActiveStockLocation() != null && uniqueItem.getStayChangeDate() != null) {
            // Re-scanning within the configured number of hours after the last stay change is
            // refused. The exception carries the item's current location so the caller can show
            // it.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getStayChangeDate(), new java.util.Date()) < inscanAllowHourInterval) {
                ScanException se = new ScanException(res.getString("msgID_Code_was_scanned") + inscanAllowHourInterval + res.getString("msghours_before_"));
                pdActiveStockLocation.loadInfo(uniqueItem.getActiveStockLocation());
                se.setActiveStockLocation(uniqueItem.getActiveStockLocation());
                throw se;
            }
        }
        if (matInscanRequired) {
            pdStay.loadInfo(uniqueItem.getStay());
            // When a mat in-scan is required, items with a stay number from 20 to 29 are refused.
            if (uniqueItem.getStay().getStayNr() >= 20 && uniqueItem.getStay().getStayNr() <= 29) {
                throw new ScanException(res.getString("msgMatInscanRequired"));
            }
        }
        if (uniqueItem.getRelatedCustomer() != null) {
            // get current standard delivery lines
            allStandardDeliveries = pdStandardDeliveryLine.getAllActiveForStorageScan(
                    uniqueItem.getRelatedCustomer().getID(),
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID());
            // Only the first active standard delivery line counts as current. These lines are also
            // kept in a field for determineActiveStockLocation and
            // checkActiveStockLocationDeliverySchemeAndDay, so those calls depend on this scan
            // running first.
            currentSdl = (allStandardDeliveries == null ? null : (StandardDeliveryLine) allStandardDeliveries.get(0));
            if(currentSdl == null) {
                throw new ScanException(res.getString("msgQuitMat"));
            }
        }
        //load fixed info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // load route info
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
            if (uir.getLastInRoute() != null)
                pdRoute.loadInfo(uir.getLastInRoute());
        } catch (Exception ex) {
            uniqueItem.setUniqueItemRoute(null);
        }
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));
        return uniqueItem;
    }

    /**
     * Asks for a free active stock location that matches the item's customer, product and size,
     * plus the delivery lines kept from the storage scan.
     */
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // A missing item after a reconnect means the session state was lost, so the user is told
        // to scan again.
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        long customerID = 0;
        if(currentUniqueItem.getRelatedCustomer() != null){
            customerID = currentUniqueItem.getRelatedCustomer().getID();
        }
        int width = 0;
        int length = 0;
        try {
            // A width or length that is not numeric is passed on as 0.
            width = Integer.parseInt(currentUniqueItem.getSizeDefinition().getWidth());
        } catch (Exception e) {

        }
        try {
            length = Integer.parseInt(currentUniqueItem.getSizeDefinition().getLength());
        } catch (Exception e) {

        }
        // These become SQL-style lists, for example "(12,15)" for two lines that have a scheme,
        // and "(1,3,3)" for days. They stay "" when nothing qualifies. Days are not de-duplicated.
        // The scheme list holds the delivery line IDs, not the scheme IDs.
        String schemesIn = "";
        String daysIn = "";
        if (allStandardDeliveries != null) {
            Iterator it = allStandardDeliveries.iterator();
            while (it.hasNext()) {

                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if ("".equals(schemesIn)) {
                        schemesIn = "(";
                    }
                    if (!"(".equals(schemesIn)) {
                        schemesIn += ",";
                    }
                    schemesIn += sdl.getID();
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if ("".equals(daysIn)) {
                        daysIn = "(";
                    }
                    if (!"(".equals(daysIn)) {
                        daysIn += ",";
                    }
                    daysIn += am.getDayNumber();
                }
            }
            if (!"".equals(schemesIn)) {
                schemesIn += ")";
            }
            if (!"".equals(daysIn)) {
                daysIn += ")";
            }
        }
        return pdActiveStockLocation.getAvailableActiveStockLocation(getSession().getCurrentBusinessUnit().getID(), customerID, currentUniqueItem.getProduct().getID(), currentUniqueItem.getSizeDefinition().getID(), width, length, schemesIn, daysIn);
    }

    /**
     * A location passes when it lists no delivery schemes, or shares at least one scheme with the
     * item's delivery lines. The same rule applies to its days. Both tests must pass.
     */
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        ArrayList deliverySchemes = null;
        ArrayList days = null;
        if (allStandardDeliveries != null) {
            Iterator it = allStandardDeliveries.iterator();
            while (it.hasNext()) {

                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (deliverySchemes == null) {
                        deliverySchemes = new ArrayList();
                    }
                    deliverySchemes.add(sdl.getDeliveryScheme());
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if (days == null) {
                        days = new ArrayList();
                    }
                    // A Day is only added if it is not already in the list, so each day appears
                    // once.
                    if (!days.contains(new Day(am.getDayNumber()))) {
                        days.add(new Day(am.getDayNumber()));
                    }
                }
            }
        }
        // If the location requires schemes and the item's lines have none, there is no possible
        // intersection.
        if (asl.getAllDelSchemes() != null && !asl.getAllDelSchemes().isEmpty() && deliverySchemes == null) {
            return false;
        } else if (asl.getAllDelSchemes() != null && !asl.getAllDelSchemes().isEmpty()) {
            // check if intersection
            Iterator it2 = asl.getAllDelSchemes().iterator();
            boolean find = false;
            while (it2.hasNext() && !find) {
                DeliveryScheme ds = (DeliveryScheme) it2.next();
                if (deliverySchemes.contains(ds)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        // check the days
        if (asl.getAllDays() != null && !asl.getAllDays().isEmpty() && days == null) {
            return false;
        } else if (asl.getAllDays() != null && !asl.getAllDays().isEmpty()) {
            // check if intersection
            Iterator it2 = asl.getAllDays().iterator();
            boolean find = false;
            while (it2.hasNext() && !find) {
                Day day = (Day) it2.next();
                if (days.contains(day)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads and returns a unique item for the given IDCode
     * Method throws ScanException if unique item not found, has wrong status
     * Method caches/initializes informations (like UniqueItemFixedInfo) related to the item
     * Also validates if scan is allowed
     *
     * @param IDCode String
     * @return UniqueItem
     */
    protected UniqueItem getUniqueItemForActiveStockOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        if (activeStockDeliveryDetail != null && !activeStockDeliveryDetail.getUniqueID().equals(IDCode)) {
            throw new ScanException(res.getString("msgWrongActiveOutscanIDCode"));
        }

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        //load fixed info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // First check if for mat not pool item
        if (uniqueItem.getPoolItem() == 2) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            if(uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            } else {
                throw new ScanException(res.getString("msgItem_is_not_in"));
            }
        }
        pdStay.loadInfo(uniqueItem.getStay());
        // An item in stay 20 that was out-scanned within the configured number of hours is
        // refused.
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20) {
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new java.util.Date()) < outscanAllowHourInterval) {
                ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
                throw exception;
            }
        }

        // Now retrieve all flags for the curr. method
        ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);

        pdProduct.loadInfo(uniqueItem.getProduct());

        int maxWashes = getMaxWashes(uniqueItem, null);

        // The wash limit is only enforced when maxWashes is positive. When washes are counted at
        // out-scan, or at in-scan with stay 20 and a positive interval, the wash this scan adds is
        // included. For example, with maxWashes 10 and 10 washes already, the scan is refused. In
        // all other cases the third branch applies the same plus-one test anyway.
        if ((countWashesAt == 'O'
                ||
                (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
                && maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (countWashesAt != 'O'
                && (maxWashes > 0)
                && maxWashes < uniqueItem.getWashesTotal()) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }
        if (activeStockLocation != null && uniqueItem.getActiveStockLocation() == null) {
            throw new ScanException(res.getString("msgNoActiveStockLocation"));
        } else if (activeStockLocation != null && (uniqueItem.getActiveStockLocation().getID() != activeStockLocation.getID())) {
            pdActiveStockLocation.loadInfo(uniqueItem.getActiveStockLocation());
            throw new ScanException(res.getString("msgWrongActiveStockLocation") + " " + uniqueItem.getActiveStockLocation().getSection() + " " + uniqueItem.getActiveStockLocation().getLocation());
        }
        if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID()) {
            throw new ScanException(res.getString("msgWrongProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID()) {
            throw new ScanException(res.getString("msgWrongSize"));
        }
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception ex) {
            uniqueItem.setUniqueItemRoute(null);
        }
        // A placeholder route with ID 0 is set, so callers always get a non-null route.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0);
            uniqueItem.setUniqueItemRoute(uir);
        }
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

    /**
     * Records that an expected item was missing from its active stock location, then clears the
     * item's location. A detail record with info 2 is only written when a real item ID is given.
     * Lookup by primary ID skips that record.
     */
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        UniqueItem ui = null;

        if (uniqueItemID <= 0) {
            ui = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), primaryID, false);
        } else {
            ui = new UniqueItemPool(uniqueItemID);
            pdUniqueItem.loadInfo(ui);
            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(activeStockDelivery);
            asdd.setUniqueID(ui.getPrimaryID());
            asdd.setActiveStockLocation(ui.getActiveStockLocation());
            asdd.setDetailInfo(2);
            pdActiveStockDeliveryDetail.create(asdd);
        }

        ui.setActiveStockLocation(null);
        pdUniqueItem.storeInfo(ui);
    }


}
