package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

    private AppServerCache appServerCache;
    private AppServerConfig appServerConfig;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void processOutscanFullLoad(UniqueItemPool uniqueItem) throws ServerArchipelException {

        // Deliveries are looked up by product, size and the planned out route control, so repeated
        // full-load outscans for the same combination add to one record instead of creating new
        // ones.
        ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductForPackers(uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl().getID());
        if (activeStock == null) {
            // -1 marks a record not yet persisted; it is created with the item's total washes as
            // the delivered quantity.
            activeStock = new ActiveStockDelivery(-1);
            activeStock.setRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl());
            activeStock.setProduct(uniqueItem.getProduct());
            activeStock.setSizeDefinition(uniqueItem.getSizeDefinition());
            activeStock.setFinishingMethod(null);
            activeStock.setBusinessUnit(getSession().getCurrentBusinessUnit());
            activeStock.setDeliverFrom(4);
            activeStock.setQuantityDelivered(uniqueItem.getWashesTotal());
            activeStock.setStopNumber(-1);
            pdActiveStockDelivery.create(activeStock);
        } else {
            // Adds this item's total wash count to the existing delivered quantity; for example 12
            // already delivered plus 5 washes stores 17.
            activeStock.setQuantityDelivered(activeStock.getQuantityDelivered() + uniqueItem.getWashesTotal());
            activeStock.setStopNumber(-1);
            pdActiveStockDelivery.store(activeStock);
        }
    }

    /**
     * Processes the bundle sort scan.
     * 
     * @param uiID the unique item id
     * @return the scanned unique item, or null if it is not found
     * @throws ServerArchipelException if the bundle sort scan is not made
     * @throws ScanException if the unique item is not found after the session was reconnected
     */
    public UniqueItem processBundleSortScan(long uiID) throws ServerArchipelException, ScanException {
        final UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // A missing item right after a session reconnect is reported as an error asking for a
        // rescan, naming the host and port now in use; without a reconnect the method just returns
        // null.
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(
                    res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ':' + appServerConfig.getPortNumber() + '.' + ' '
                            + res.getString("msgScanAgain"));
        }
        if (currentUniqueItem == null) {
            return null;
        }

        // The flags are loaded before the overload runs so the item carries its full flag set
        // during processing.
        final ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);
        currentUniqueItem.setAllUniqueItemFlags(allFlags);

        return processBundleSortScan(currentUniqueItem);

    }

    /**
     * Processes the bundle sort scan.
     * 
     * @param uniqueItem the bundle
     * @return the scanned bundle
     * @throws ServerArchipelException if the bundle sort scan is not made
     */
    public UniqueItem processBundleSortScan(final UniqueItem uniqueItem) throws ServerArchipelException {

        final Date currentDate = Date.valueOf(LocalDate.now());
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        // The previous stay must be captured before the stay is overwritten, because the
        // wash-count check below compares it against stay 20.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 39, getSession().getLocale())));
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);

        long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
        char countWashesAt = getCountWashesAt();
        // Washes are only counted here when the setting is 'I' and the item comes straight from
        // stay 20; any other previous stay, including none, leaves the count unchanged.
        if ((countWashesAt == 'I') && (uniqueItem.getPrevStay() != null) && (uniqueItem.getPrevStay().getID() == stayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
        }
        pdUniqueItem.storeInfo(uniqueItem);
        final Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 61);
        // This cast assumes every bundle sort item is a pool item; a non-pool item would cause a
        // ClassCastException here.
        DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
        scan.setDistributionPointLink(distributionPointLink);
        scan.setScanTimestamp(timestamp);
        pdScan.create(scan);

        boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(
                (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "RECORDONSITEINVENTORY");
        Customer cust = null;

        // The customer is only resolved when a distribution point link exists; both blocks below
        // check the same condition, so cust is never dereferenced while null.
        if (distributionPointLink != null)
            cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(distributionPointLink.getID()));

        if (recOnSiteInv && distributionPointLink != null) {
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), distributionPointLink.getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
        }

        if (distributionPointLink != null) {
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
            if (plpc != null) {
                // A delivery variation of one piece is only recorded when the customer's product
                // list has a positive delayed even exchange.
                if (plpc.getDelayedEvenExchange() > 0) {
                    final DeliveryVariations delVars = new DeliveryVariations(-1);
                    delVars.setDistributionPoint(new DistributionPoint(distributionPointLink.getID()));
                    delVars.setProduct(uniqueItem.getProduct());
                    delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                    delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                    delVars.setDeliveryDate(currentDate);
                    delVars.setAmount(1);
                    delVars.setFixedAmount(false);
                    delVars.setProcessed(false);
                    delVars.setOrigin(1);
                    delVars.setUpdateRentQty(false);
                    pdDeliveryVariations.createOrStoreDV(delVars, true);
                }
            }
        }

        pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, -1);

        return uniqueItem;

    }

    private void undoOutscan(final UniqueItem uniqueItem) throws ServerArchipelException {
        boolean isFromStock = pdDeliveryScan.isFromStock(uniqueItem.getID());
        // The delivery scan and cleanroom batch content are only removed when the return delivery
        // scan setting is 1; the from-stock flag is read beforehand because removal could
        // otherwise lose it.
        if (getReturnDeliveryScan() == 1) {
            pdDeliveryScan.removeDeliveryScanNoPackingNote(uniqueItem.getID());
            pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID());
        }

        if (isFromStock) {
            HashMap updatableFields = new HashMap<>();
            updatableFields.put("DELIVERYFROMSTOCK", Boolean.TRUE);
            helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), updatableFields);

        }

    }

    private boolean determineDeliveryScanChargeWashing(final DeliveryScan deliveryScan, final UniqueItemPool uniqueItem) throws ServerArchipelException {
        // A non-pool item delivered from stock is not charged for washing unless its customer
        // charges washing on first issue.
        if ((uniqueItem.getPoolItem() != 1) && (deliveryScan.isFromStock()) && (!uniqueItem.getCustomer().isChargeWashFirstIssue())) {
            return false;
        }
        boolean shouldChargeWashing = true;
        // Pool items are charged unless the dispenser for the customer and delivery point is
        // marked as having no regular outscan.
        if (uniqueItem.getPoolItem() == 1) {
            shouldChargeWashing = !pdCustomerGarmentDispenser.isNoRegularOutscanPool(uniqueItem.getCustomer().getID(),
                    uniqueItem.getDistributionPoint().getDeliveryPoint().getID());
        }
        return shouldChargeWashing;
    }

    private void fillPNLNoChargeGDPool(final PackingNoteLine pnl, final UniqueItemPool uniqueItem, final boolean chargeWashing, final int billingMethod,
            final int chargeWashesOnlyForCOG) throws ServerArchipelException {
        // Nothing is counted unless the item is a pool item that is not being charged;
        // customer-owned items are counted separately from the general pool.
        if ((uniqueItem.getPoolItem() == 1) && !chargeWashing) {
            if (uniqueItem.isCustomerOwned()) {
                final int productTypeOfMerchandise = pdProduct.getTypeOfMerchandise(uniqueItem.getProduct().getID());
                fillPNLNoChargeGDPoolCOG(pnl, productTypeOfMerchandise, billingMethod, chargeWashesOnlyForCOG);
            } else {
                fillPNLNoChargeGDPoolGeneral(pnl);
            }
        }
    }

    private void fillPNLNoChargeGDPoolCOG(final PackingNoteLine pnl, final int productTypeOfMerchandise, final int billingMethod,
            final int chargeWashesOnlyForCOG) throws ServerArchipelException {
        final boolean ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");

        final boolean isLinenOrGarment = (productTypeOfMerchandise == 1) || (productTypeOfMerchandise == 2);
        final boolean chargeWashesForCOG = (chargeWashesOnlyForCOG == 1) || (chargeWashesOnlyForCOG == 3);

        // Billing methods 3 and 5 are never charged; method 1 depends on the setting, and method 4
        // applies only to linen or garment products when chargeWashesOnlyForCOG is 1 or 3.
        final boolean shouldNotChargePoolCOG = ((billingMethod == 1) && ssCOGEnabled) || (billingMethod == 3)
                || ((billingMethod == 4) && isLinenOrGarment && chargeWashesForCOG) || (billingMethod == 5);

        if (shouldNotChargePoolCOG) {
            pnl.setNoChargeGDDeliveryForPoolCOG(pnl.getNoChargeGDDeliveryForPoolCOG() + 1);
        }
    }

    private void fillPNLNoChargeGDPoolGeneral(final PackingNoteLine pnl) {
        pnl.setNoChargeGDDeliveryForPool(pnl.getNoChargeGDDeliveryForPool() + 1);
    }

    public boolean validateAllDeliveryScanFromRouteAssistant(RALogFile raLog, ArrayList idCodes, long stopID) throws ServerArchipelException {

        // The result starts false and is only ever set to false, so callers always receive false;
        // outcomes per ID code are reported through the log file only.
        boolean result = false;
        UniqueItem uniqueItem = null;
        Iterator it = idCodes.iterator();
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        int onSiteSoilScan = 0;
        // A missing or unreadable ONSITESOILSCAN setting is logged and treated as 0, which
        // disables the inscan hour check below.
        try {
            onSiteSoilScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ONSITESOILSCAN");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting ONSITESOILSCAN not found !");
            onSiteSoilScan = 0;
        }
        Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());

        writeInLog(raLog, "ID Code    Message      ", 1);
        while (it.hasNext()) {
            ArrayList ll = (ArrayList) (it.next());
            String idCode = (String) ll.get(0);
            // A blank time field is treated as midnight, so the scan date still parses; any other
            // value is appended as given.
            String time = "".equals(ll.get(1)) ? "000000" : (String) ll.get(1);

            String scanDateStr1 = ABSStringUtils.getTimestampToString(currentDate).substring(0, 8);
            // Rebuilds the date portion from the first eight characters of the current timestamp
            // string, reordering characters 6-8, 4-6 and 0-4 before appending the six-digit time.
            // For a prefix "ABCDEFGH" and time "093000" the result is "GHEFABCD093000".
            String scanDateStr = scanDateStr1.substring(6) + scanDateStr1.substring(4, 6) + scanDateStr1.substring(0, 4) + time;
            Timestamp scanDate = null;
            try {
                scanDate = ABSStringUtils.getTimestampFromString(scanDateStr);
            } catch (Exception ex1) {
                ExceptionHandlerServer.addToLogOnly("date !");
            }
            // If parsing failed above, scanDate is still null here and this line throws a
            // NullPointerException that the loop does not catch.
            m_inscanDate = new Date(scanDate.getTime());

            // A lookup failure for one ID code is logged and that code is skipped; the remaining
            // codes are still processed.
            try {
                uniqueItem = pdUniqueItem.getUniqueItemByIDCodeRouteAssistant(idCode, stopID);
            } catch (ServerArchipelException ex) {
                writeInLog(raLog, idCode + "     ID Code not found", 2);
                continue;
            }

            // check unique item
            try {
                pdStatus.loadInfo(uniqueItem.getStatus());
                // Items whose status matches code 20 or 30, and items with pool flag 3, pass this
                // check; every other item is logged and skipped.
                if (uniqueItem.getStatus().equals((getStatus("20"))) || uniqueItem.getStatus().equals((getStatus("30"))) || uniqueItem.getPoolItem() == 3) {
                } else {
                    writeInLog(raLog, idCode + "    " + res.getString("msgItem_is_not_in"), 2);
                    continue;
                }

                // check the stay
                pdStay.loadInfo(uniqueItem.getStay());
                if ((uniqueItem.getStay().getStayNr() == 30) && (uniqueItem.getLastInScanDate() != null) && (inscanAllowHourInterval != 0)
                        && (onSiteSoilScan == 1)) {
                    // Only the log entry depends on the hour check; the continue below runs for
                    // every item in this stay whenever the setting, the interval and a last inscan
                    // date are all present, so such items are never reported as OK.
                    if ((ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate)) < (inscanAllowHourInterval))
                        writeInLog(raLog, idCode + "    " + res.getString("msgID_Code_was_scanned") + (inscanAllowHourInterval) + res.getString("msghours_before_"),
                                2);
                    continue;
                } else if (uniqueItem instanceof UniqueItemPool && uniqueItem.getPoolItem() != 3) {
                    // A pool item already in stay 30 without a distribution point is reported as
                    // already scanned in; pool flag 3 items never reach this check.
                    if ((((UniqueItemPool) uniqueItem).getDistributionPoint() == null) && (uniqueItem.getStay().getStayNr() == 30)) {
                        writeInLog(raLog, idCode + "    " + res.getString("msgAlreadyScanIn"), 2);
                        continue;
                    } else {
                        // check distribution point
                        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
                            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
                    }

                } else if (uniqueItem instanceof UniqueItemNonPool) {
                    pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                }

                if (uniqueItem.getCustomer() != null) {
                    uniqueItem.getCustomer()
                            .setDefaultBU(new BusinessUnit(
                                    (long) HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", uniqueItem.getCustomer().getID())));

                    uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));

                    uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
                }

                // check product and model
                pdProduct.loadInfo(uniqueItem.getProduct());
                if (plantProcess == null) {
                    if ((uniqueItem.getProduct().getImage() == null) && uniqueItem.getProduct().isModel()) {
                        pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
                        uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
                    }
                }
                writeInLog(raLog, idCode + "    OK", 1);

            } catch (ServerArchipelException ex) {
                writeInLog(raLog, "Error while processing ID Code " + idCode + ". Please check ServerErrorLog file", 3);
                result = false;

            }

        }
        return result;
    }

    public void createEnhancedCleanroomPackingDeliveryScan(final PackingNote packingNote, final String batchNo, final UniqueItem uniqueItem,
            final long customerID) throws ServerArchipelException {
        final DeliveryScan deliveryScan = new DeliveryScan();

        // The business unit is chosen by precedence: internal processing, then process, then
        // invoice.
        final BusinessUnit buInvoiceOrProcessed = packingNote.getProcessBU() == null ? packingNote.getInvoiceBU() : packingNote.getProcessBU();
        final BusinessUnit bu = packingNote.getInternalProcessingBU() == null ? buInvoiceOrProcessed : packingNote.getInternalProcessingBU();
        deliveryScan.setBusinessUnit(bu);

        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setScanTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan
                .setDistributionPointLink(new DistributionPointLink(packingNote.getDistributionPoint() != null ? packingNote.getDistributionPoint().getID() : -1));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(packingNote.getDeliveryPoint() != null ? packingNote.getDeliveryPoint().getID() : -1));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
        deliveryScan.setFromStock(false);
        deliveryScan.setPlantDepartment(packingNote.getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setPackingNote(packingNote);
        deliveryScan.setPlannedDeliveryDate(packingNote.getDeliveryDate());
        deliveryScan.setBatchNumber(batchNo);
        if (uniqueItem instanceof UniqueItemNonPool) {
            deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID()));
        }

        pdDeliveryScan.create(deliveryScan);

    }

    public PackingNoteLine processScanUniqueBundleOnDeliveryNote(final UniqueBundle ub, final PackingNoteLine pnl, final PackingNote pn)
            throws ServerArchipelException, ScanException {
        // The status change is only requested while the packing note has status code 10.
        final boolean shouldChangeStatus = "10".equals(pn.getStatus().getCode());

        // A negative ID marks a new line, which gets defaults; an existing line instead refreshes
        // its update info and takes its origin from the matching line on the note.
        if (pnl.getID() < 0) {
            fillPackingNoteLine(pn, pnl);
        } else {
            pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", pnl.getID()));
            updatePackingNoteLineOrigin(pnl, pn);
        }

        // The bundle is held in a field before the outscan call, which reads it there.
        uniqueBundle = ub;
        final List<Long> pnlInfo = processOutScanBundleOnDeliveryNote(pn.getCustomer().getID(), pnl, shouldChangeStatus, ub.getID());

        // The returned list holds, in order, the line ID, the scanned bundle count and a finishing
        // method ID; the third entry is only used when the line has no finishing method yet.
        int index = 0;
        pnl.setID(pnlInfo.get(index++));

        long scannedbundles = pnlInfo.get(index++);
        pnl.setScannedBundles(scannedbundles);

        if (pnl.getFinishingMethod() == null)
            pnl.setFinishingMethod(new FinishingMethod(pnlInfo.get(index)));

        return pnl;

    }


    private static void updatePackingNoteLineOrigin(PackingNoteLine pnl, PackingNote pn) {
        Optional<PackingNoteLine> packingNoteLine = pn.getAllPackingNoteLines().stream().filter(currentPackingNoteLine -> currentPackingNoteLine.getID() == pnl.getID()).findFirst();

        // If the note holds no line with this ID, the origin is left unchanged.
        if (packingNoteLine.isPresent()) {
            pnl.setOrigin(packingNoteLine.get().getOrigin());
        }

    }

    private void fillPackingNoteLine(final PackingNote pn, final PackingNoteLine pnl) {
        pnl.setDbFlag('I');
        pnl.setPackingNote(pn);
        pnl.setOrigin(1);
        pnl.setSystemUserID(getSession().getSysUserProfile().getID());
        pnl.setPackingSequence(1);
        pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());

    }

    /**
     * Processes the disinfection scan of the given container: moves the container to its new stay and records a container scan.
     * 
     * @param container the container to be scanned
     * @throws ServerArchipelException if the container cannot be updated or the scan cannot be created
     */
    public void processContainerDisinfection(Container container) throws ServerArchipelException {
        final Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
        // The stay must be resolved before the previous stay is overwritten, so the container
        // keeps its old stay as its previous stay.
        final Stay stay = new Stay(appServerCache.getStayID(2, 30, getSession().getLocale()));
        container.setPrevStay(container.getStay());
        container.setStay(stay);
        container.setStayChangeDate(currentDate);
        container.setLastInScanDate(currentDate);

        pdContainer.store(container);

        // create a dedicated container scan
        final ContainerScan scan = container.makeScan(getSession().toUserSession(), 520);
        scan.setDistributionPoint(container.getDistributionPoint());

        pdContainerScan.create(scan);

    }
}
