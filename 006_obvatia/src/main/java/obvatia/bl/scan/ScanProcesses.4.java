package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class processes uniquetems for Scanning.
 */
@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper{

    private AppServerCache appServerCache;
    private AppServerConfig appServerConfig;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Records an out-scan of one pool item against a delivery note. Returns a single-entry map
     * whose key is the id of the packing note line that was stored or created, or -1 when no line
     * was written or the scan was rejected, and whose value is the label print queue records made
     * for it. Throws ScanException when the item is not a UniqueItemPool.
     */
    public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, List scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp,
                                                                              java.sql.Date currentDate, DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType, boolean shouldCreateDeliveryScan)
            throws ServerArchipelException, ScanException {
        HashMap<Long, ArrayList<PrintQueue>> hm = new HashMap<>();
        long webServiceTransactionID = -1;
        UniqueItem currentUniqueItem = (UniqueItem)getCurrentUniqueItem(uiID);
        ArrayList<PrintQueue> labelsList = new ArrayList<>();
        // A null current item after the session reconnected means the cached scan state went to
        // another host, so the user is told to scan again instead of being shown the generic
        // not-a-pool-item error.
        if(currentUniqueItem==null && getSession().isReconnected()){
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() +
                    ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        DeliverySchemeProcedures deliverySchemeProcedures = (DeliverySchemeProcedures)Main.getBean(DeliverySchemeProcedures.class);
        if (currentUniqueItem instanceof UniqueItemPool) {
            // Scanning by route only applies when no plant process is set; with a plant process
            // the route search further down is skipped entirely.
            boolean scanByRoute = (plantProcess==null)? isScanByRoute() : false;
            char countWashesAt = getCountWashesAt();
            int outscanAllowHourInterval = getOutscanAllowHourInterval();
            // Automatic flag 1 is the one added below when the item reaches its maximum washes; it
            // may be null, and then no flag is added.
            Flag flagMaxWashes = getAutomaticFlag(1);

            UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
            pdUniqueItem.loadInfo(uniqueItem);
            if (accept) // User Validated....
            {
                DistributionPoint dp = uniqueItem.getDistributionPoint();
                // Stays 0 unless a general pool dispenser is found; the value 1 later restricts
                // delayed even exchange to items with no existing issue scan.
                int m_GeneralPoolOrdering = 0;
                //Obtain the General Pool Ordering from the Garment Dispenser in case of customer site deliveries.
                if (uniqueItem.getRelatedCustomer() == null && dp != null) {
                    pdDistributionPoint.loadRelatedInfo(dp);
                    GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                    if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                        CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                        m_GeneralPoolOrdering = cgd.getGeneralPoolOrdering();
                        //Create a GD transaction unless the dispenser interface is 6.
                        if (cgd.getInterfaceI() != 6) {
                            createGDTransaction(uniqueItem, dp , gd);
                        }
                    }
                }

                // Callers may pass null timestamp or date; they default to now so every date field
                // set below shares one value.
                if (timestamp == null)
                    timestamp = Timestamp.valueOf(LocalDateTime.now());
                if (currentDate == null)
                    currentDate = Date.valueOf(LocalDate.now());
                boolean fromStock = uniqueItem.isDeliveryFromStock();
                boolean status_change = false;
                boolean updateuniqueitemnonpool = false;
                uniqueItem.setLastOutScanDate(timestamp);
                uniqueItem.setLastScanDate(timestamp);
                uniqueItem.setActiveStockLocation(null);
                uniqueItem.setLastDeliveryNoteNumber(pn.getNoteNumber());
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStayChangeDate(timestamp);
                // Pool type 3 items take the stay from group 3, the rest from group 1; with two
                // step packing the stay is overridden to group 1 code 34 for all items.
                long stayID = 0;
                if (uniqueItem.getPoolItem() == 3) {
                    stayID = appServerCache.getStayID(3, 20, getSession().getLocale());
                }else{
                    stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
                }
                if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
                    stayID = appServerCache.getStayID(1, 34, getSession().getLocale());
                }
                uniqueItem.setStay(new Stay(stayID));
                if (uniqueItem.getPoolItem() == 3) {
                    uniqueItem.setPrevStatus(uniqueItem.getStatus());
                    long statusID = appServerCache.getStatusID("OR","40", getSession().getLocale());
                    Status status = new Status(statusID);
                    status.setStatusType("OR");
                    status.setCode("40");
                    uniqueItem.setStatus(status);
                    uniqueItem.setStatusChangeDate(timestamp);
                }
                // Washes count at out-scan ('O') unless the item is delivered from stock on its
                // first issue, or at in-scan ('I') only when an hour interval is set and the item
                // is already in the out stay, so a repeated out-scan of the same item is still
                // counted.
                if ((countWashesAt == 'O' && (fromStock == false || (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
                        || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID)) {
                    //Try to update Washes
                    uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                    int maxWashes = getMaxWashes(uniqueItem,null);
                    // When the treatment check and the bundle sort module are both on, the check
                    // replaces the max washes flag; the flag is then never added here.
                    if (getUseTreatmentCheck() == 1 && systemSettingsAndModulesMgr.hasModule(ABSModules.BUNDLESORT)) {
                        UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                        fromUniqueItemToUniqueBundleScanInfo(uniqueItem, uisi);
                        treatmentCheckNeeded(uisi);
                    }
                    else if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal()) {
                        if (flagMaxWashes != null) {
                            //Try to update flags.
                            // Φτιαχνώ ένα αντικείμενο UniqueItemFlag που, δείχνει ότι θα πρέπει να προστεθεί στο
                            // πάνω σε αυτό που έχει το UniqueItem.
                            // Βάζω και type = 1 γιατι έτσι διαβάζεται το flags στη διαδικασία εκτύπωσης.
                            UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                            uif.setFlagType((short) 1);
                            uif.setStartDate(currentDate);
                            // 'I' marks the flag for insertion when the flag list is stored; the
                            // contains check keeps a second scan from adding a duplicate.
                            uif.setDbFlag('I');
                            if (uniqueItem.getAllUniqueItemFlags() == null)
                                uniqueItem.setAllUniqueItemFlags(new ArrayList());
                            if (uniqueItem.getAllUniqueItemFlags().contains(uif) == false)
                                uniqueItem.getAllUniqueItemFlags().add(uif);
                        }
                    }
                }
                // Stock delivery and planned date are cleared only after the wash rule above has
                // read fromStock.
                uniqueItem.setDeliveryFromStock(false);
                uniqueItem.setPlannedDeliveryDate(null);

                if (uniqueItem.getDistributionPoint() != null) {
                    // The last distribution point link is taken before the distribution point is
                    // replaced below, so it keeps the previous location; the on-site inventory and
                    // delayed exchange step relies on that.
                    uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
                }
                //Lets fill the rest info for Unique Item...
                long finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
                int ssAllowChangeFMForPool = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ALLOWCHANGEFMFORPOOL");
                // With the setting 0 the finishing method comes from the customer product list,
                // falling back to the packing note line only when the list gives none (negative
                // id). Otherwise the line's method wins and is written back to the line when it
                // has none.
                if (ssAllowChangeFMForPool == 0) {
                    if (finishingMethodPLPC < 0 && pnl != null && pnl.getFinishingMethod() != null)
                        finishingMethodPLPC = pnl.getFinishingMethod().getID();
                    if (pnl != null) {
                        uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                        pdDistributionPoint.loadInfo(uniqueItem.getDistributionPoint());
                        pdDepartment.loadInfo(uniqueItem.getDistributionPoint().getDepartment());
                        uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                    } else {
                        // Without a packing note line the import distribution point and finishing
                        // method are used as given, and may be null.
                        uniqueItem.setDistributionPoint(importDP);
                        uniqueItem.setFinishingMethod(importFM);
                    }
                } else {
                    if (pnl != null) {
                        if (pnl.getFinishingMethod() == null)
                            pnl.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                        uniqueItem.setFinishingMethod(pnl.getFinishingMethod());
                        uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                        pdDistributionPoint.loadInfo(uniqueItem.getDistributionPoint());
                        pdDepartment.loadInfo(uniqueItem.getDistributionPoint().getDepartment());
                    } else {
                        finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
                        uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                        uniqueItem.setDistributionPoint(importDP);
                    }
                }
                //If previous UnrelatedLoan was in unique item then update it too.
                if (uniqueItem.getUnrelatedLoan() != null) {
                    UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                    pdUnrelatedLoan.loadInfo(unrelatedLoan);
                    unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                    unrelatedLoan.setReturnDate(currentDate);
                    pdUnrelatedLoan.storeInfo(unrelatedLoan);
                    uniqueItem.setUnrelatedLoan(null);
                }

                //Refill UniqueItem unrelated loan from the packing note line.
                if (pnl != null && pnl.getPackingNote().getOrigin()==5) {
                    UnrelatedLoan unrelatedLoan = ((UnrelatedLoan)pdUnrelatedLoan.getUnrelatedLoanForPackingNoteLine(pnl.getID()));
                    if (unrelatedLoan != null) {
                        uniqueItem.setUnrelatedLoan(unrelatedLoan);
                    }
                }
                DeliveryScan deliveryScan = fillDeliveryScan(uniqueItem, pnl, timestamp, customerID, importDP, fromStock);
                // The delivery scan must point at the note's distribution point; a mismatch is
                // logged and overwritten rather than rejected.
                if (deliveryScan.getDistributionPointLink().getID() != pn.getDistributionPoint().getID()) {
                    ExceptionHandlerServer
                            .addToLogOnly("--processOutScanOnDeliveryNote, find ds.distrpoint!=pn.distrpoint. Fixed by updating ds with pn.distributionpoint: " +
                                    pn.getDistributionPoint().getID());
                    deliveryScan.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
                }
                if (importDP != null && scanByRoute){
                    Route outgoingRoute = null;
                    Date routeDate = currentDate;
                    try {
                        DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
                        boolean hasStops =  pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), plantProcess==null? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) == 0 ? false :true;
                        // Walks forward over delivery dates for at most 365 tries, adding one day
                        // when a date has no route stop, and stops at the first stop found.
                        // Nothing is tried when the customer has no stops at this delivery point.
                        for (int count=0; hasStops && count < 365 && outgoingRoute==null; count++) {
                            // calculate outgoingDate
                            routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L, 2, false, false);
                            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), plantProcess==null? null : plantProcess.getPlant(), 0L);
                            if (routeStop != null) {
                                outgoingRoute = routeStop.getRoute();
                                ArrayList rs = new ArrayList();
                                rs.add(routeStop);
                                outgoingRoute.setAllRouteStops(rs);
                            } else {
                                routeDate = ABSDateUtils.getDatePlusDays(routeDate,1);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    if (outgoingRoute != null) {
                        deliveryScan.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), routeDate));
                    }
                }
                Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
                fillScan(scan, uniqueItem, pnl, timestamp, customerID, importDP);
                if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
                    scan.setStay(new Stay(uniqueItem.getStay().getID()));
                }
                // The item is stored before the web service transaction is made, and the scan id
                // is attached to that transaction only after the scan is created.
                pdUniqueItem.storeInfo(uniqueItem);
                webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);
                pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), Date.valueOf(LocalDate.now()));
                getFlagsForMultipleDialogs();
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
                // With shouldCreateDeliveryScan false the delivery scan is built and adjusted but
                // never saved.
                if (shouldCreateDeliveryScan){
                    pdDeliveryScan.create(deliveryScan);
                }
                scan.setAllFlags(scanFlags);
                pdScan.create(scan);
                pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
                if (uniqueItem.getPoolItem() == 3) {
                    updatePackContentsForOutscanDeliveyNotes(uniqueItem.getID(), customerID,
                            pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);
                }
                int settingPackLabelPrinting = 0;
                // A missing or unreadable pack label setting is treated as 0, which turns off pack
                // reassignment and label line linking.
                try {
                    settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    settingPackLabelPrinting = 0;
                }
                UniqueORPack up = null;
                if (settingPackLabelPrinting > 0 && uniqueItem.getPoolItem() == 3) {
                    up = new UniqueORPack(uniqueItem.getID());
                    pdUniqueORPack.load(up);
                    if (up.getAssemblePackingNoteLine() != null) {
                        PackingNoteLine pnlAssembled = up.getAssemblePackingNoteLine();
                        pdPackingNoteLine.load(pnlAssembled);
                        // The pack was assembled for another line; its count moves to this line.
                        // When this line is already full, an undelivered pack of this line is
                        // given the other line instead, so both counts stay the same. The other
                        // line's count never goes below 0.
                        if (pnl.getID() != pnlAssembled.getID()) {
                            if (pnl.getAssembledQuantity() >= pnl.getToBeDeliveredAmount()) {
                                long m_SwapPACK_ID = pdUniqueORPack.findNotDeliveredUniqueORPackIdForPackingNoteLine(pnl.getID());
                                if (m_SwapPACK_ID > 0) {
                                    // if another OR_PACK has been scanned for delivery
                                    // with the same contents
                                    // with this OR_PACK swap their OR_PACKCONTENTS
                                    pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(m_SwapPACK_ID),
                                                                "ASSEMBLYPACKINGNOTELINE_ID", Long.valueOf(pnlAssembled.getID()), 2);
                                } else {
                                    if (pnlAssembled.getAssembledQuantity() > 0) {
                                        pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                        pdPackingNoteLine.store(pnlAssembled);
                                    }
                                    pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                                }
                            } else {
                                if (pnlAssembled.getAssembledQuantity() > 0) {
                                    pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                    pdPackingNoteLine.store(pnlAssembled);
                                }
                                pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                            }
                            up.setAssemblePackingNoteLine(pnl);
                        }
                    }
                }
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, pn.getCustomer().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
                // Stays -1 when updatePackingNoteLine is false, so the returned map key is -1 and
                // the pack is not relinked below.
                long id = -1;
                if (updatePackingNoteLine) {
                    if (setPutUpType) {
                        pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(pn.getDeliveryDate(),
                                pn.getCustomer().getID(), pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                    }
                    if (plpc != null) {
                        fillPNLNoChargeGDPool(pnl, uniqueItem, deliveryScan.isChargeWashing(), plpc.getBillingMethod(),
                                plpc.getChargeWashesOnlyForCOG());
                    }
                    // A line id above 0 already exists and is stored; otherwise it is created
                    // after the delivery scheme fields are filled.
                    if (pnl.getID() > 0) {
                        pdPackingNoteLine.store(pnl);
                        id = pnl.getID();
                    } else {
                        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
                        id = pdPackingNoteLine.create(pnl);
                    }
                    pdPackContents.createPNLContentForORPack(pnl, uniqueItem);
                    if (statusChanged) {
                        pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), pnl.getPackingNote().getStatus().getID());
                    }
                }
                if (up != null) {
                    pdUniqueORPack.storeInfo(up);
                }
                if (uniqueItem.getPoolItem() == 3) {
                    UniqueORPack up2 = new UniqueORPack(uniqueItem.getID());
                    pdUniqueORPack.loadInfo(up2);
                    up2.setDeliveryTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                    up2.setDeliveryEmployee(pn.getEmployee());
                    if (settingPackLabelPrinting > 0 && id > 0) {
                        up2.setAssemblePackingNoteLine(new PackingNoteLine(id));
                    }
                    pdUniqueORPack.storeInfo(up2);
                }
                boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
                // Delivery labels are printed only for type 3 items whose product list entry has a
                // layout and whose workstation has label printers; any error is handled so it
                // never stops the out-scan.
                if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null && getSession().getWorkstation().getWorkstationLabelPrinters() != null && getSession().getWorkstation().getWorkstationLabelPrinters().size() > 0) {
                    try {
                        long labelLayoutID = -1L;
                        if (plpc.getDeliveryLabelLayout() != null)
                            labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                        long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                        if (labelPrinterID != -1 && labelLayoutID !=-1) {
                            uniqueItem.setRelatedCustomer(new Customer(customerID));
                            pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                            pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                            pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
                            pdProduct.load(uniqueItem.getProduct());
                            // The plant is loaded through the business unit when it is not already
                            // present on the item.
                            if (uniqueItem.getBusinessUnit().getPlant() != null) {
                                pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                            } else {
                                pdBusinessUnit.load(uniqueItem.getBusinessUnit());
                                pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                            }
                            labelsList.add(applicationAccessService.createPrinterQueueRecord(uniqueItem, 7, labelPrinterID, labelLayoutID, 1, null, 0, null,false, false));
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
                // An unchanged stay means the item was already out; it is moved from its last
                // distribution point, so on-site inventory is adjusted and, for delayed even
                // exchange, one replacement is recorded for the old point when it differs from the
                // note's point.
                if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {
                    DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
                    Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
                    if (recOnSiteInv) {
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
                    }
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
                    DistributionPoint packingNoteDistributionPoint = pnl.getPackingNote().getDistributionPoint();
                    if (plpc != null && plpc.getDelayedEvenExchange() > 0 && packingNoteDistributionPoint != null &&
                            (packingNoteDistributionPoint.getID()) != uniqueItem.getLastDistributionPointLink().getID() &&
                            (m_GeneralPoolOrdering != 1 || !pdScan.ExistsIssueScanPool(uniqueItem.getID()))) {
                        DeliveryVariations delVars = new DeliveryVariations(-1L);
                        delVars.setDistributionPoint(dip);
                        delVars.setProduct(uniqueItem.getProduct());
                        delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                        delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                        delVars.setDeliveryDate(pnl.getPackingNote().getDeliveryDate());
                        delVars.setAmount(1);
                        delVars.setFixedAmount(false);
                        delVars.setProcessed(false);
                        delVars.setCauseNote(pnl.getPackingNote());
                        delVars.setOrigin(1);
                        delVars.setUpdateRentQty(false);
                        pdDeliveryVariations.createOrStoreDV(delVars, true);

                    }
                }
                if (useBatchJob){
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    PlantDepartment plantDepartment = new PlantDepartment(getSession().getWorkstation().getPlantDepartment().getID());
                    pdPlantDepartment.load(plantDepartment);
                    this.createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);
                }
                hm.put(id, labelsList);
                return hm;
            } else {
                //Uniqueitem was not accepted....
                Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
                scan.setQualityGrade(null);
                scan.setReasonCode(null);
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
                scan.setAllFlags(scanFlags);
                pdScan.create(scan);
                long id = -1;
                hm.put(id, labelsList);
                return hm;
            }
        } else {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }
    }


}
