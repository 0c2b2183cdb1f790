package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

/**
 * ISSUE POOL ITEM
 * - for direct issue or when selected from stock
 */  
    
    public ArrayList issuePoolItem(boolean isDirectIssue, long workOrderID, long customerID, long productID, 
                             long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, 
                             String primaryID, long codeLabelLayoutID, ArrayList emblemTemplateLines, 
                             Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated, 
                             BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, 
                             long uniqueItemID, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, 
                             boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, 
                             Date missingFlagDate, String missingFlagRemark, WorkOrderLine workOrderLine, 
                             DistributionPoint dip, boolean itemWillBeSold, String secondaryID, long[] fabricCharges) throws Exception {
        ArrayList uniqueItemAndPo = new ArrayList();

        UniqueItem uniqueItem;
        Scan scan;
        long transactionTypeID = -1;
        Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date todayDate = Date.valueOf(LocalDate.now());
        Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, getSession().getLocale()));
        long prevQualityGradeID = -1, prevStockRoomLocationID = -1, prevStockRoomID = -1;
        // Defaults to the requested ownership; for an existing item it is overwritten with the
        // stored value before that is changed, so garment sales history keeps the ownership the
        // item had in stock.
        boolean saveCoGUnique = isCustomerOwned;
        long webServiceTransactionID = -1;

        // A direct issue always creates a new item, even when a uniqueItemID is passed.
        if (!isDirectIssue && uniqueItemID != -1) {
            //existing uniqueitem selected from stock
            uniqueItem = new UniqueItemPool(uniqueItemID);
            pdUniqueItem.load(uniqueItem);
            if (purchaseOrderLine != null && purchaseOrderLine.getID() > 0) {
                pdPurchaseOrderLine.load(purchaseOrderLine);
            }
            // Captured before setStay below so the scan can record the stay the item left.
            Stay previousUniqueItemStay = uniqueItem.getStay();
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            if (secondaryID != null) {
                uniqueItem.setSecondaryID(secondaryID);
            }
            // The stay change date is only moved when the item was not already in stock or had no
            // stay, so an in-stock item keeps its original stay date.
            if (uniqueItem.getStay() != null) {
                if (uniqueItem.getStay().getID() != stayInStock.getID()) {
                    uniqueItem.setStayChangeDate(todayTimestamp);
                }
            } else {
                uniqueItem.setStayChangeDate(todayTimestamp);
            }
            uniqueItem.setStay(stayInStock);
            uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
            uniqueItem.setPoolItem(1);
            // Must run before setCustomerOwned, otherwise the stored ownership is lost.
            saveCoGUnique = uniqueItem.isCustomerOwned();//save this before we set it to whatever was selected
            uniqueItem.setCustomerOwned(isCustomerOwned);

            if (customerID != -1) {
                //if customer is a child then set as masteraccount and related customer!
                long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id", customerID);
                int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated", customerID);
                // A child customer of related type 3 is linked through its master account; any
                // other customer, including one that is its own master, is linked directly.
                if ((masterAccount_id != customerID) && customerRelatedType == 3) {
                    uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
                } else {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                }
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            uniqueItem.setDeliveryFromStock(false);

            uniqueItem.setStartRentFrom(1);

            //If NULL set first issue date also
            if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
                uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(todayDate);
            }
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(todayDate);
            // The issue count grows by one on every re-issue; the first issue date is only filled
            // once.
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);

            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
            // Read before the grade is overwritten so the issue history can store the grade the
            // item had in stock.
            prevQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(issuedQualityGradeID));
            uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));
            // Days in stock previous is the circulation days of the previous issue plus the days
            // since it last came on stock, e.g. 40 plus 12 days in stock gives 52.
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                    + ABSDateUtils.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), todayDate));

            uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);

            //record stock room location before setting to null
            prevStockRoomLocationID = (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) ? uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() : 0;
            if (prevStockRoomLocationID > 0) {
                prevStockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID", prevStockRoomLocationID);
            }
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
            uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
            uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

            if (issueAsLeaseItem) {
                //check if they left the weeks empty as then the item needs to sort out what happens to the lease weeks.
                //if empty then set as NEW 0 week
                if (uniqueItem.getLeaseWeeks() == null) {
                    uniqueItem.setLeaseWeeks(0);
                    uniqueItem.setReplacementPrice(replacementPrice);
                    uniqueItem.setResidualValueAmount(replacementPrice);
                    uniqueItem.setResidualValue(100);
                }
            } else {
                uniqueItem.setResidualValue(0);
            }
            ((UniqueItemPool)uniqueItem).setDistributionPoint(dip);

            if (purchaseOrderLine != null && purchaseOrderLine.getID() > 0) {
                // Always true inside this branch, so the purchase price is copied from the order
                // line whenever one is given.
                if (!isDirectIssue) {
                    uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());

                    // Received quantity never passes the ordered quantity; extra items from stock
                    // do not raise it.
                    if (purchaseOrderLine.getQuantityReceived() < purchaseOrderLine.getQuantityOrdered()) {
                        purchaseOrderLine.setQuantityReceived(purchaseOrderLine.getQuantityReceived() + 1);
                        pdPurchaseOrderLine.store(purchaseOrderLine);
                    }
                }
            }

            // workOrderLine must not be null here or on the later emblem and sales calls.
            updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(workOrderLine.getID(), uniqueItem);
            pdUniqueItem.store(uniqueItem);
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

            // 22 marks a re-issue from stock; a new item is scanned with 20.
            transactionTypeID = 22;
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
            scan.setPrevStay(previousUniqueItemStay);

        } else {
            //new uniqueitem
            uniqueItem = new UniqueItemPool(-1);

            uniqueItem.setBusinessUnit(bu);

            uniqueItem.setPrimaryID(primaryID);
            // The primary ID may double as secondary ID, but an explicit secondaryID given below
            // takes precedence.
            if (scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(),
                    1, uniqueItem.getPrimaryID())) {
                uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
            }
            if (secondaryID != null) {
                uniqueItem.setSecondaryID(secondaryID);
            }
            uniqueItem.setIdCodeSequenceNumber(1);
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            uniqueItem.setStay(stayInStock);
            uniqueItem.setStayChangeDate(todayTimestamp);
            uniqueItem.setLastScanDate(todayTimestamp);
            uniqueItem.setItemInfoUpdateDate(todayDate);

            uniqueItem.setProduct(new Product(productID));

            uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefID));
            uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
            uniqueItem.setPoolItem(1);
            // A directly issued item that will be sold is always customer owned.
            uniqueItem.setCustomerOwned((isDirectIssue && itemWillBeSold) || isCustomerOwned);
            if (customerID != -1) {
                //if customer is a child then set as masteraccount and related customer!
                long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id", customerID);
                int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated", customerID);
                if ((masterAccount_id != customerID) && customerRelatedType == 3) {
                    uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
                } else {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                }
                // Loads the related customer so it is complete before the item is created.
                pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            uniqueItem.setDeliveryFromStock(false);

            uniqueItem.setStartRentFrom(1);

            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();

            uniqueItemFixedInfo.setPurchaseDate(todayDate);
            uniqueItemFixedInfo.setFirstIssueDate(todayDate);
            uniqueItemFixedInfo.setLastIssueDate(todayDate);
            uniqueItemFixedInfo.setNumberOfIssues(1);
            uniqueItemFixedInfo.setEndDateFullRent(endDateFullRent);
            uniqueItemFixedInfo.setQualityGrade(new QualityGrade(issuedQualityGradeID));

            Currency currency = null;
            //take the currency from the supplier previously selected
            //or the currency from the country
            if (supplier != null) {
                currency = supplier.getCurrency();
            } else {//get the currency from the bu's country
                currency = new Currency(pdCountry.getCurrencyIdForCountry(pdBusinessUnit.getCountryIDFromBU(bu.getID())));
            }
            
            // With purchase-order receipt or advanced purchasing, supplier and currency come from
            // the order header when there is one, else from the supplier or business unit country;
            // with no order line the price is 0.
            if(calledFromReceiveItemsFromPO || systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)){
                uniqueItemFixedInfo.setSupplier(purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null ? purchaseOrderLine.getPurchaseOrderHeader().getSupplier() : supplier);
                uniqueItemFixedInfo.setCurrency(purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null ? purchaseOrderLine.getPurchaseOrderHeader().getCurrency() : currency);
                uniqueItemFixedInfo.setPurchasePrice(purchaseOrderLine != null ? purchaseOrderLine.getPurchasePrice() : 0);
            } else {
                // FIFO valuation applies only when the product records passive stock and the
                // issued grade values stock with method 1.
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        if(isDirectIssue){
                            pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), Date.valueOf(LocalDate.now()));
                        } else {
                            // The work order has not been set on the fixed info yet at this point,
                            // so this reads whatever the new object holds.
                            WorkOrder workOrder = uniqueItemFixedInfo.getIssuedByWorkOrder();
                            pdWorkOrder.loadInfo(workOrder);
                            pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, workOrder.getProcessingStockRoom().getID(), uniqueItem.getProduct().getID(), 
                                    uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), Date.valueOf(LocalDate.now()));
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try{
                        pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLine.getID(), Date.valueOf(LocalDate.now()));
                    }catch(Exception e){
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            
            // Set after the purchase info lookups so those calls cannot replace the issuing work
            // order and reason code.
            uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
            uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));

            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

            if (issueAsLeaseItem) {
                uniqueItem.setLeaseWeeks(0);
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(replacementPrice);
                uniqueItem.setResidualValue(100);
            } else {
                uniqueItem.setResidualValue(0);
            }
            //reset distpoint
            ((UniqueItemPool)uniqueItem).setDistributionPoint(dip);

            long newID = pdUniqueItem.create(uniqueItem);

            // A secondary ID record is only added for a non-empty value, and needs the new item
            // ID.
            if (uniqueItem.getSecondaryID() != null && !"".equals(uniqueItem.getSecondaryID())) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);

            transactionTypeID = 20;

            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        }
        //*insert Flags
        if (putMissingFlag) {
            // Automatic flag 11 is used for the missing emblem; if it is not configured no flag is
            // stored.
            Flag flagMissingEmblem = getAutomaticFlag(11); //missingemblem
            if (flagMissingEmblem != null) {
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
                uniqueItemFlag.setDbFlag('I');
                // The flag list may be null on a new item, so it is created before adding.
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            }
        }
        //*insert scan beforehand to make scanid active in history records
        pdScan.create(scan);
        //update web service transaction with scanid
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate,
                requestedQualityGradeID, uniqueItem.getRelatedCustomer() == null);
        // Items received from a purchase order take the stock room of the order header; this
        // assumes the header is loaded.
        if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) { //if called from POs the stockroom comes from the purchase order
            issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
        }

        issueHistory.setDistributionPoint(dip);
        issueHistory.setWorkOrder((workOrderID != -1) ? new WorkOrder(workOrderID) : null);

        // Only issues to a customer get an invoicing business unit.
        if (issueHistory.getCustomer() != null) {
            issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
        }
        //which stockroom did the unique item come from?
        if (isDirectIssue) {
            //find which stock room the workorder comes from
            if (workOrderID != -1) {
                long stockroomID = pdWorkOrder.getProcessingStockroom(workOrderID);
                if (stockroomID > 0) {
                    issueHistory.setStockRoom(new StockRoom(stockroomID));
                } else {
                    issueHistory.setStockRoom(null);
                }
            }
        }
        if (isDirectIssue) {
            issueHistory.setOriginalGrade(uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade() : null);
            issueHistory.setStockRoomLocation(null);
            // Counts as from non-unique stock when no existing item was named.
            issueHistory.setFromNonUniqueStock(uniqueItemID == -1);
        } else if (uniqueItemID != -1) {
            StockReservationPerGrade srg = null;
            try {
                srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(prevStockRoomID,
                        uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), isCustomerRelated ? customerID : -1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
            }
            // The reservation lookup is logged on failure, and its result is then replaced by null
            // on the following lines.
            issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
            // Grades and locations of 0 or less are stored as null.
            issueHistory.setOriginalGrade(prevQualityGradeID > 0 ? new QualityGrade(prevQualityGradeID) : null);
            issueHistory.setOriginalStockDefPerItem(null);
            issueHistory.setStockRoomLocation(prevStockRoomLocationID > 0 ? new StockRoomLocation(prevStockRoomLocationID) : null);
            issueHistory.setFromNonUniqueStock(false);
        }
        pdIssueHistory.create(issueHistory);

        updateUIEmblems(emblemTemplateLines, uniqueItem, new Product(productID), issueHistory,
                customerID == -1 ? null : new Customer(customerID), null, null, new ReasonCode(reasonCodeID),
                issueHistory.getIssueStatus(), 1, workOrderLine.getID());
        
        if (itemWillBeSold) {
            // Without a given distribution point the customer's first one is used, which may still
            // be null.
            if(dip == null){
                dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uniqueItem.getCustomer().getID());
            }
            int status = 0;
            // Sales history status 1 is used when the item was customer owned before this issue,
            // otherwise 0.
            if (saveCoGUnique) {//if the status of th uniqueitem was COG then create as COG
                status = 1;
            }
            
            createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), dip != null ? dip.getDepartment() : null, (dip), null, uniqueItem.getProduct(),
                    uniqueItem.getSizeDefinition(), new QualityGrade(requestedQualityGradeID),
                    customerID != -1, 1, 0,
                    calledFromReceiveItemsFromPO ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : isDirectIssue ? issueHistory.getStockRoom() : null,
                    workOrderLine, status, new ReasonCode(reasonCodeID));
        }
        
        stockRoomService.createUniqueItemFabricCharges(fabricCharges, uniqueItem.getID());

        uniqueItemAndPo.add(uniqueItem);
        // A label is queued only when both printer and layout are set.
        if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
            IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1,
                    todayDate, 0, false);
            uniqueItemAndPo.add(printQueue);
        }
        // A garment dispenser transaction is only created when the customer has dispenser codes
        // for this product, size and grade, and has a dispenser; without a dispenser only a log
        // line is written.
        if(customerID > 0){
            GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeDefID, issuedQualityGradeID);
            if(gdtCheck != null){
                String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, true);
                if(gdCode == null){
                    ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                    ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
                }else{
                    // Transaction type 20 matches the issue type used for new items.
                    GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);        
                    gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                    gdTransaction.setGarmentDispenserCode(gdCode);
                    gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                    gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                    gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                    gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                    gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());            
                    gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                    pdGDTransaction.create(gdTransaction);
                }
            }
        }
        return uniqueItemAndPo;
    }
}
