package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private void fillDeliveryScan(long customerID, long delPointID, UniqueItemPool uniqueItem, Timestamp now,
                                  DeliveryScan deliveryScan) throws ServerArchipelException {
        deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // The internal processing business unit is set only when internal calculation is on;
        // otherwise it is left as it was.
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }
        deliveryScan.setTimestamp(now);
        deliveryScan.setScanTimeStamp(now);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint distrPoint = new DistributionPoint(delPointID);
        // The distribution point is loaded so its delivery point ID can be copied onto the scan.
        pdDistributionPoint.load(distrPoint);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(delPointID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        // A previous stay is recorded only when the item does not come from stock.
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());

        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
    }

    public RouteControl getRouteControl(long customerID, long delPointID, boolean onlyRoute) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Route outgoingRoute = null;
        RouteControl routeControl = null;
        // The search starts today; each pass asks for the next delivery date from routeDate and,
        // when no route stop falls on it, moves one day on, so the loop ends after 365 tries even
        // if no stop is ever found.
        Date routeDate = Date.valueOf(LocalDate.now());
        try {
            DeliveryPoint delPoint = new DeliveryPoint(delPointID);
            // When no route stops exist for this customer and delivery point at the plant, the
            // search loop is skipped and the method returns null; the plant comes from
            // plantProcess when it is set, otherwise from the session's current business unit.
            boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(),
                    plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0;
            // look up to a year ahead for the next delivery date with a route stop
            for (int count = 0; hasStops && count < 365 && outgoingRoute == null; count++) {
                routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L,
                        2, false, false);
                RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID,
                        delPoint.getID(), plantProcess == null ? null : plantProcess.getPlant(), 0L);
                if (routeStop != null) {
                    outgoingRoute = routeStop.getRoute();
                    List<RouteStop> rs = new ArrayList<RouteStop>();
                    rs.add(routeStop);
                    // The returned route carries only the one stop found for this customer,
                    // replacing any stop list it had.
                    outgoingRoute.setAllRouteStops(rs);
                } else {
                    routeDate = ABSDateUtils.getDatePlusDays(routeDate, 1);
                }
            }
            if (outgoingRoute != null) {
                // With onlyRoute a bare RouteControl wrapping the route is returned and no stored
                // route control is read; otherwise the stored one for the route and found date is
                // returned, which may be null.
                if (onlyRoute) {
                    routeControl = new RouteControl();
                    routeControl.setRoute(outgoingRoute);
                } else {
                    routeControl = pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), routeDate);
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return routeControl;
    }


    private void createGDTransaction(UniqueItemPool uniqueItem) throws ServerArchipelException {
        DistributionPoint dp = uniqueItem.getDistributionPoint();

         // A dispenser transaction is written only for items with no related customer whose
         // distribution point is known, and only when the customer's dispenser for that delivery
         // point is a general pool dispenser and its interface is not 6.
         if (uniqueItem.getRelatedCustomer() == null && dp != null) {

            pdDistributionPoint.loadRelatedInfo(dp);
                 GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                 if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                     CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                     if (cgd.getInterfaceI() != 6) {

                         long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
                         Timestamp now = Timestamp.valueOf(LocalDateTime.now());
                         GDTransaction gdTransaction = new GDTransaction();
                         gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                         gdTransaction.setGdTransactionType(21);
                         gdTransaction.setCreationDate(now);
                         gdTransaction.setStatus(new Status(gdTransactionStatusID));
                         gdTransaction.setGarmentDispenserCode(gd.getCode());
                         gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                         // With no earlier out-scan the last issue date falls back to today.
                         gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ?
                                 ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                         gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                         gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                         gdTransaction.setNumberOfWashings(0L);
                         gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                         gdTransaction.setChangesPerWeek(0);
                         gdTransaction.setPersonalizedItem(false);
                         gdTransaction.setCredit(0);
                         gdTransaction.setCustomerOwned(false);

                         pdGDTransaction.create(gdTransaction);
                    }
                }
        }
    }

    private void loadInfosIfDeliveryLabelLayoutAndPrinters(long customerID, UniqueItemPool uniqueItem, Date currentDate) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customerID,
                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                uniqueItem.getFinishingMethod().getID(), -1/*garmentDispenserID*/, false/*onlyPool*/, true/*Fast*/);
        // Delivery label data is loaded only for pool items of type 3 whose product list entry has
        // a delivery label layout and when the workstation has at least one label printer.
        if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null
                && getSession().getWorkstation().getWorkstationLabelPrinters() != null
                && !getSession().getWorkstation().getWorkstationLabelPrinters().isEmpty()) {
            try {
                long labelLayoutID = -1;
                if (plpc.getDeliveryLabelLayout() != null)
                    labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                // The related customer and the item's finishing method, delivery point, product
                // and plant are loaded only when a printer is configured for the layout; failures
                // are passed to the exception handler and not rethrown.
                if (labelPrinterID != -1 && labelLayoutID != -1) {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                    pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                    pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
                    pdProduct.load(uniqueItem.getProduct());

                    if (uniqueItem.getBusinessUnit().getPlant() != null)
                        pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void decreaseOnSiteInventory(long delPointID, UniqueItemPool uniqueItem, Date currentDate) throws ServerArchipelException {

        // Inventory is only adjusted when the item's stay did not change since the previous scan
        // and it has a last distribution point; the customer is the one owning that last point,
        // not the delivery point now scanned.
        if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {

            DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
            Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
            // The on-site inventory record is written only when the plant has
            // RECORDONSITEINVENTORY switched on.
            if (systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                    "RECORDONSITEINVENTORY")) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate,
                        cust.getID(), dip.getID(),
                        uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                        uniqueItem.getFinishingMethod().getID(),
                        5, null,-1);
            }
            //delivery variation delayed even exchange if items are delivered on an different onsite
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
                    cust.getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod().getID(),
                    -1/*garmentDispenserID*/, false/*onlyPool*/, true/*Fast*/);
            // A delivery variation is stored only when delayed even exchange is set for the
            // product and the item now goes to a different distribution point than last time.
            if (plpc != null && plpc.getDelayedEvenExchange() > 0 && delPointID != uniqueItem.getLastDistributionPointLink().getID()) {
                //create line in DeliveryVariation
                createOrStoreDeliveryVariations(uniqueItem, currentDate, dip);
            }
        }
    }

    public ArrayList<IPrintQueue> issueItemsForBundleSortScan(int qty, String primaryID, long productID, long sizeID,
                                                              int poolType, long customerID,
                                                              int qualityGradeType, long reasonCodeID,
                                                              boolean printLabels, long bundleSortBoxID
    ) throws ServerArchipelException {
        ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<IPrintQueue>(qty);
        //create records in uniqueItemPool
        ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<UniqueItemPool>(qty);
        // Without a primary ID, qty new ID codes are generated and qty items issued; with a
        // primary ID exactly one item is issued and qty is ignored.
        if (primaryID == null) {
            for (int i = 1; i <= qty; i++) {
                String idCode = scanService.generateIdCode(1);
                UniqueItemPool ui = new UniqueItemPool(-1L);
                ui.setPrimaryID(idCode);
                itemsToIssue.add(ui);
            }
        } else {
            UniqueItemPool ui = new UniqueItemPool(-1L);
            ui.setPrimaryID(primaryID);
            itemsToIssue.add(ui);
        }
        BusinessUnit bu = getSession().getCurrentBusinessUnit();
        Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date todayDate = Date.valueOf(LocalDate.now());
        // Every issued item gets the same status, stay and timestamps, fetched once before the
        // loop.
        Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        Stay stayBundleScan = new Stay(appServerCache.getStayID(1, 39, getSession().getLocale()));
        for (UniqueItemPool uniqueItem : itemsToIssue) {
            uniqueItem.setBusinessUnit(bu);
            // The primary ID is copied into the secondary ID only when the business unit is set up
            // to do so for this code.
            if (this.scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(),
                    1, uniqueItem.getPrimaryID())) {
                uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
            }
            uniqueItem.setIdCodeSequenceNumber(1);
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            uniqueItem.setStay(stayBundleScan);
            uniqueItem.setStayChangeDate(todayTimestamp);
            uniqueItem.setLastScanDate(todayTimestamp);
            uniqueItem.setItemInfoUpdateDate(todayDate);
            uniqueItem.setProduct(new Product(productID));
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setFinishingMethod(null);
            uniqueItem.setPoolItem(1);
            if (qualityGradeType != 0) {
                uniqueItem.setWashesTotal(5);
            }
            // Pool type 2 marks the item as customer owned; a related customer is set only for
            // non-zero pool types with a positive customer ID.
            uniqueItem.setCustomerOwned(poolType == 2);
            if (poolType != 0 && customerID > 0) uniqueItem.setRelatedCustomer(new Customer(customerID));
            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setStartRentFrom(1);

            //create records in UniqueItemFixedInfo
            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
            uniqueItemFixedInfo.setPurchaseDate(todayDate);
            uniqueItemFixedInfo.setFirstIssueDate(todayDate);
            uniqueItemFixedInfo.setLastIssueDate(todayDate);
            uniqueItemFixedInfo.setNumberOfIssues(1);
            uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
            uniqueItemFixedInfo.setQualityGrade(new QualityGrade(pdQualityGrade.getQualityGradeForConversion(qualityGradeType == 0)));
            Supplier supplier;
            if (hasAdvancedPurchasing()) {
                supplier = this.stockRoomService.getProductDefaultSupplierForAdvancePurchasing(getSession().getCurrentBusinessUnit().getID());
            } else {
                supplier = pdProduct.getSupplierInfo(productID);
            }
            uniqueItemFixedInfo.setSupplier(supplier);
            uniqueItemFixedInfo.setCurrency(supplier.getCurrency());
            uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
            //Complete creation record uniqueItem
            long newID = pdUniqueItem.create(uniqueItem);
            // The secondary ID is stored only after create returns the new item ID, and only when
            // it is neither null nor empty.
            if ((uniqueItem.getSecondaryID() != null) && (!"".equals(uniqueItem.getSecondaryID()))) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(),
                        uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            //create Scan record
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 37L);
            pdScan.create(scan);

            //create IssueHistory record

            IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(),
                    todayDate, uniqueItemFixedInfo.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
            issueHistory.setFromNonUniqueStock(false);
            // Pool type 1 leaves the issue open (status 0) unless the customer's chargeprecharges
            // column is "N"; other pool types are always issued with status 1.
            if (poolType != 1) {
                issueHistory.setIssueStatus(1);
            } else {
                Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric("SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = " + customerID);
                if ("N".equals(customerChargePreCharges)) {
                    issueHistory.setIssueStatus(1);
                } else {
                    issueHistory.setIssueStatus(0);
                }
            }
            // The invoiced business unit is looked up only for open issues that have a customer.
            if (issueHistory.getIssueStatus() == 0 &&
                    issueHistory.getCustomer() != null) {
                issueHistory.setInvoicedBusinessUnit(this.pdProduct.getInvoiceBusinessUnit(
                        issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(),
                        true, false));
            }
            pdIssueHistory.create(issueHistory);

            //create GDTransaction record
            if (poolType > 0 && customerID > 0) {
                GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID,
                        productID, sizeID, uniqueItemFixedInfo.getQualityGrade().getID());
                if (gdtCheck != null) {
                    String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, true);
                    if (gdCode == null) {
                        ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                        ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
                    } else {
                        GDTransaction gdTransaction = this.contractService.createGDTransaction(20,
                                new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
                        gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                        gdTransaction.setGarmentDispenserCode(gdCode);
                        gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                        gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                        gdTransaction.setLastIssueDate(uniqueItemFixedInfo.getLastIssueDate());
                        gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                        gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
                        gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                        pdGDTransaction.create(gdTransaction);
                    }
                }
            }
            this.pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, bundleSortBoxID);
            if (printLabels) {
                long codeLabelLayoutID = -1;
                long codeLabelPrinterID = -1;
                // The label layout ID falls back to -1 when the business unit has none, and a
                // printer is only looked up for a positive layout ID.
                codeLabelLayoutID = ABSNumberUtils.toInt(pdCustomer.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID()), -1);
                if (codeLabelLayoutID > 0) {
                    codeLabelPrinterID = this.scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
                }
                if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
                    // A failed print queue record is only logged, so one bad label does not stop
                    // the remaining items from being issued.
                    try {
                        IPrintQueue printQueue = this.applicationAccessService.createPrinterQueueRecord(uniqueItem,
                                1, codeLabelPrinterID, codeLabelLayoutID,
                                1, todayDate, 0, false);
                        labelsForPrinting.add(printQueue);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError"));
                    }
                }
            }
        }
        return labelsForPrinting;
    }

    public ArrayList<String> createBundles(String idCode,boolean generate, int nrBundles, long customerID, long productID, long sizeID,
                                           long finishingMethodID, int qty, int maxQty, ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
        // The same UniqueBundle object is reused, so after generating several bundles it holds the
        // last primary ID and ID.
        ArrayList<String> bundles = new ArrayList<String>(nrBundles);
        UniqueBundle ub = new UniqueBundle();
        ub.setBusinessUnit(getSession().getCurrentBusinessUnit());
        ub.setCreationDate(Date.valueOf(LocalDate.now()));
        if (customerID > 0) {
            ub.setCustomer(new Customer(customerID));
        }
        ub.setStatus(new Status(appServerCache.getStatusID("BN", "10", getSession().getLocale())));
        ub.setStay(new Stay(appServerCache.getStayID(4, 10, getSession().getLocale())));
        ub.setProduct(new Product(productID));
        ub.setSizeDefinition(new SizeDefinition(sizeID));
        // Bundles built from sort box contents have contents type "U", no finishing method and a
        // maximum quantity; other bundles are "N".
        ub.setFinishingMethod((bsbcList != null) ? null : new FinishingMethod(finishingMethodID));
        ub.setContentsType((bsbcList != null) ? "U" : "N");
        ub.setQuantity(qty);
        if (bsbcList != null) {
            ub.setMaxQuantity(maxQty);
        }
        
        // With generate false only the given ID code is stored and nrBundles is ignored.
        if (!generate)  {
        	ub.setPrimaryID(idCode);
        	this.pdUniqueBundle.create(ub);
        	bundles.add(idCode);
        }else {
	        for (int i = 1; i <= nrBundles; i++) {
	            idCode = scanService.generateIdCode(4);
	            ub.setPrimaryID(idCode);
	            this.pdUniqueBundle.create(ub);
	            bundles.add(idCode);
	        }
        }
        if (bsbcList != null) {
            long bsbID = 0;
            // Every sort box item is linked to the last bundle created, and the box whose ID comes
            // from the first content entry is removed; with an empty list remove is called with 0.
            for (BundleSortBoxContents bsbc : bsbcList) {
                UniqueBundleItemLink ubil = new UniqueBundleItemLink();
                ubil.setUniqueBundle(ub);
                ubil.setBundleScanDate(bsbc.getTimestamp());
                ubil.setUniqueItem(bsbc.getUniqueitem());
                this.pdUniqueBundleItemLink.create(ubil);
                this.pdUniqueBundleItemLink.updateUniqueItem(bsbc.getUniqueitem().getID(), ub.getID());
                if (bsbID == 0) {
                    bsbID = bsbc.getID();
                }
            }
            this.pdBundleSortBox.remove(bsbID);
        }
        return bundles;
    }
}
