package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.callback.CallbackObject;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPurchaseRequisitionPriceFinder;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDPurchaseRequisition;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmpPrice;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInvPrice;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.PurchaseRequisitionPriceFinderFactory;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.product.PDAggSupplierOrderingTerms;
import obvatia.dal.product.PDAggSupplierPriceTerms;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

    private PDLocker pdLocker;
    private PDWearer pdWearer;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDPurchaseOrderLine pdPurchaseOrderLine;
    private PDUniqueItem pdUniqueItem;
    private PDWorkOrder pdWorkOrder;
    private PDStockReservationPerGrade pdStockReservationPerGrade;
    private PDDepot pdDepot;
    private PDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
    private PDAggSupplierPriceTerms pdAggSupplierPriceTerms;
    private PDPurchaseRequisition pdPurchaseRequisition;
    private PDWearerEmpPrice pdWearerEmpPrice;
    private PDWearerInvPrice pdWearerInvPrice;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    // Adjusts the emblem quantities to the changed work order line quantity and resyncs their reservations
    public void updateEmblemsWhenChangingWorkOrderLine(WorkOrderLine previuosWol, WorkOrderLine wol) {
        int qtyCancelled;
        int qtyToCancel;
        int qtyRequested;
        int rest;
        int result;
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        try {

            // Net quantity removed from the line: old open quantity (ordered minus cancelled)
            // minus new open quantity. Positive means the line shrank, negative means it grew.
            // Example: old 10 ordered, 2 cancelled, new 6 ordered, 0 cancelled gives 8 - 6 = 2.
            qtyCancelled = previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled() - wol.getQuantityOrdered() + wol.getQuantityCancelled();

            List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());

            Iterator<WorkOrderLineEmblem> iterator = workOrderLineEmblems.iterator();
            while (iterator.hasNext()) {
                WorkOrderLineEmblem workOrderLineEmblem = iterator.next();
                if (hasModuleAdvancedPurchasing()) {
                    BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
                    int emblemProcessedLevel = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(workOrderLineEmblem.getID());
                    // With advanced purchasing, emblems at processing level 1 or 3 are never
                    // adjusted or resynced, and level 2 emblems are skipped only when the line
                    // quantity grows (qtyCancelled negative).
                    if (emblemProcessedLevel == 1 || emblemProcessedLevel == 3 || (emblemProcessedLevel == 2 && qtyCancelled < 0)) {
                        continue;
                    }
                }
                if (qtyCancelled != 0) {
                    qtyToCancel = qtyCancelled;
                    qtyRequested = workOrderLineEmblem.getQtyRequested();
                    // Divides by the previous open quantity; if that was zero this throws
                    // ArithmeticException, which the outer catch only logs, so the remaining
                    // emblems are left unchanged.
                    rest = qtyRequested % (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
                    // When the emblem quantity is an exact multiple of the open line quantity, the
                    // change is scaled by that emblems-per-garment ratio. Example: 20 emblems on
                    // 10 open garments, 2 garments cancelled, gives 2 * 2 = 4 emblems removed,
                    // leaving 16. Otherwise the emblem quantity moves one-for-one with the line.
                    if (rest == 0) {
                        result = qtyRequested / (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
                        qtyToCancel = qtyCancelled * result;
                    }
                    workOrderLineEmblem.setQtyRequested(qtyRequested - qtyToCancel);
                    pdWorkOrderLineEmblem.store(workOrderLineEmblem);
                }
                // Reservations are resynced for every emblem not skipped above, even when the
                // quantity did not change.
                reserve.syncronizeEmblemReservations(workOrderLineEmblem);
            }

        } catch (Exception exception) {
            // Any failure is only logged and not rethrown, so the caller cannot tell whether the
            // emblems were updated.
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage());
        }
    }

    public void cancelPurchaseOrderLine(QualityGrade gradeNew, PurchaseOrderHeader po, PurchaseOrderLine line) throws ServerArchipelException {
        // Open quantity still to be cancelled on the line; the direct-issue part of it can never
        // exceed that open quantity.
        int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
        int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());
        long gradeID = gradeNew.getID();
        // Purchase order type 1 reserves on the line's own quality grade when it has one; other
        // types use the grade passed in.
        if (po.getPurchaseorderType() == 1 && line.getQualityGrade() != null) {
            gradeID = line.getQualityGrade().getID();
        }
        // The reservation is keyed by stockroom, product, size, customer-specific flag, customer
        // (-1 when none) and grade; it is adjusted only if such a row exists.
        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
                po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), po.getCustomer() != null, po.getCustomer() == null ? -1L : po.getCustomer().getID(), gradeID);
        if (srg != null) {
            if (line.isUniqueitem()) {
                // Ordered counters are clamped at zero so a cancellation larger than the recorded
                // reservation never leaves a negative quantity.
                srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - cancelledQty, 0L));
                srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
            } else {
                srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - cancelledQty, 0L));
                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
            }
            pdStockReservationPerGrade.store(srg);
        }

        //The cancel process for Purchase Order Line
        line.setQuantityCancelled(line.getQuantityOrdered());
        pdPurchaseOrderLine.store(line);
        //Purchase Order Line Details
        if (hasModuleAdvancedPurchasing()) {
            PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
            purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line);
        } else {
            pdWorkOrder.updateForPurchaseOrderApproval(line.getID(), false);
        }
    }

    public WorkOrder getWorkOrderByNrForShipping(long workOrderNumber) throws ServerArchipelException {
        WorkOrder workOrder = pdWorkOrder.getWorkOrderByNumber(workOrderNumber);
        // Returns null when no work order has that number.
        if (workOrder == null) {
            return workOrder;
        }
        if (workOrder.getRoute() != null && workOrder.getRoute().getDepot() != null) {
            pdDepot.loadInfo(workOrder.getRoute().getDepot());
        }
        // Order Qty should be equal with the number (related to the order) of UIs that are on the stockroom for Shipping
        if (workOrder.getOrigin() != 6) {
            for (WorkOrderLine wol : workOrder.getAllWorkOrderLines()) {
                wol.setQuantityOrdered(pdUniqueItem.getNumberOfUiForOutscanStockroomShippingPerWOL(workOrder.getID(), wol.getID()));
                wol.setQuantityCancelled(0);
            }
        }

        return workOrder;
    }

    public boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }

    public void updateEDIPurchasingOrderHeaderAndLines(ArrayList<PurchaseOrderHeader> ordersByEDI) throws ServerArchipelException {
        for (PurchaseOrderHeader poh : ordersByEDI) {
            pdPurchaseOrderHeader.updateEDIPurchasingOrderHeaderAndLines(poh.getID());
        }
    }

    public void updatePurchaseOrdersHeaderStatus(CallbackObject pl, ArrayList<PurchaseOrderHeader> ordersToUpdateStatus, boolean isResend) throws ServerArchipelException {
        updatePurchaseOrdersHeaderStatus(ordersToUpdateStatus, isResend, new ProxyCallbackProgressListener(pl));
    }

    public ArrayList<DTOSupplierOrderingTerm> getSupplierOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID, int termsLevel) throws ServerArchipelException {
        //Returns the collection of DTO objects with aggregated clauses and their supplier price terms prices

        IPurchaseRequisitionPriceFinder priceFinder = PurchaseRequisitionPriceFinderFactory.getPriceFinder();

        // Stays null for any terms level other than 1, 2 or 3, and the loop below then throws
        // NullPointerException.
        ArrayList<DTOSupplierOrderingTerm> dtoOrderingTerms = null;

        switch (termsLevel) {
            case 1:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierModelOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            case 2:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierProductOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            case 3:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierProductSizeOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            default:
                break;
        }

        for (DTOSupplierOrderingTerm dto : dtoOrderingTerms) {
            dto.setLaundryProductCodes(pdPurchaseRequisition.getLaundryProductCodesForAggregatePREQ(stockroomID, dto.getAggSupplierOrderingTermsID()));
            // Which id is priced depends on the terms level: 1 model, 2 product, 3 product size.
            long id = -1;
            switch (termsLevel) {
                case 1:
                    id = dto.getSupplierModelID();
                    break;
                case 2:
                    id = dto.getSupplierProductID();
                    break;
                case 3:
                    id = dto.getSupplierProductSizeID();
                    break;
            }

            priceFinder.fillDefaultPrice(dto, termsLevel, id);

            dto.setVolumePriceDefined(pdAggSupplierPriceTerms.isVolumePriceDefinedForPurchaseRequisition(dto.getAggSupplierPriceTermLevel(), id));

            // 0 - Volume pricing has priority
            // 1 - Delivery Term has priority(Standard)
            boolean fillAggDeliveryTermPrice = (systemSettingsAndModulesMgr.getIntSettingValue("ADVPURCHPRICETERMSPRIO") != 0);

            if (dto.isVolumePriceDefined() && fillAggDeliveryTermPrice) {
                // Recalculation mode is 0 when the price term is defined at level 3, otherwise 2.
                dto.setRecalcNeeded(dto.getAggSupplierPriceTermLevel() == 3 ? 0 : 2);
                // The default price set above is overwritten by the price for the aggregated
                // requisition quantity.
                int aggregateQtySum = pdPurchaseRequisition.getAggregatedPurchaseRequisitionQty(dto, false);
                priceFinder.fillPrice(dto, aggregateQtySum);
            }
        }

        return dtoOrderingTerms;
    }

    private int setLockerFieldsAndCreate(Locker locker, Object t, int paddingLength, int lockerCode, long customerID, long deliveryPointID, int numberOfLockersCreated) {
        locker.setBank(String.valueOf(t));
        String padding = "";
        // Zero padding is added only when the code is shorter than or equal to the padding length.
        // Example: padding length 4 and locker code 7 gives "0007"; code 12345 gets no padding.
        if (paddingLength >= String.valueOf(lockerCode).length()) {
            int paddingLengthForCurrentLocker = paddingLength - String.valueOf(lockerCode).length();
            padding = paddingLength > 0 ? new String(new char[paddingLengthForCurrentLocker]).replace('\0', '0') : "";
        }
        locker.setLocker(String.valueOf(padding + lockerCode));
        locker.setCustomer(new Customer(customerID));
        locker.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        try {
            pdLocker.create(locker);
            numberOfLockersCreated++;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Locker is not created again, already exists");
        }

        return numberOfLockersCreated;
    }

    public int addMultipleLockers(long customerID, long deliveryPointID, String bankStartCode, long numberOfBanks, String lockerStartCode, long numberOfLockers, boolean skipIOU, int paddingLength) throws ServerArchipelException {
        List bankLists = new ArrayList();
        int numberOfLockersCreated = 0;

        try {
            int bankStart = Integer.parseInt(bankStartCode);
            // A numeric bank start yields consecutive integers. Example: start 5 with 3 banks
            // gives 5, 6, 7.
            bankLists.addAll(IntStream.range(bankStart, (int) (bankStart + numberOfBanks)).mapToObj(number -> number).collect(Collectors.toList()));
        } catch (NumberFormatException ne) {
            int i = 1;
            // A non-numeric bank start is expanded into consecutive string codes by the utility;
            // skipIOU is passed through to it.
            ABSStringUtils.constructListOfConsecutiveString(bankStartCode, numberOfBanks, skipIOU, bankLists, i);
        }

        // The locker start code must be numeric; otherwise NumberFormatException propagates to the
        // caller.
        int lockerStart = Integer.parseInt(lockerStartCode);
        // Every bank gets the same locker range, so the total attempted is banks times lockers.
        // With no banks, the lockers are created once with an empty bank.
        if (!bankLists.isEmpty()) {
            for (Object t : bankLists) {
                for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
                    Locker locker = new Locker();

                    numberOfLockersCreated = setLockerFieldsAndCreate(locker, t, paddingLength, lockerCode, customerID, deliveryPointID, numberOfLockersCreated);
                }
            }
        } else {
            for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
                Locker locker = new Locker();
                numberOfLockersCreated = setLockerFieldsAndCreate(locker, "", paddingLength, lockerCode, customerID, deliveryPointID, numberOfLockersCreated);
            }
        }

        return numberOfLockersCreated;
    }

    public boolean existBankLockers(long customerID, long deliveryPointID, List<String> bankAndLockerList) throws ServerArchipelException {
        boolean existBankLockersRecords = false;
        List<Locker> banksLockersList = new ArrayList<>();
        try {
            banksLockersList = pdLocker.getAllLockersForDeliveryPointAndCustomer(customerID, deliveryPointID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }

        // Keys are built as bank followed by locker, or the locker alone when there is no bank, so
        // the given list must use the same concatenated form.
        List<String> retrievedList = banksLockersList.stream().flatMap(locker -> Stream.of(locker.getBank() == null ? locker.getLocker() : locker.getBank() + locker.getLocker())).collect(Collectors.toList());

        // True when at least one requested bank-locker key already exists for this customer and
        // delivery point.
        existBankLockersRecords = !Collections.disjoint(bankAndLockerList, retrievedList);

        return existBankLockersRecords;
    }

    public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty) throws ServerArchipelException {

        long preferredStockroom = 0;
        SelectionCriteria.ConditionObject co = conditions.getConditionForField("processingstockroom_id");
        if (co != null) {
            // The processing stockroom condition is used as the preferred stockroom for the
            // pickable quantity; 0 when the criteria do not contain it.
            preferredStockroom = (Long) co.getValue();
        }

        List<DTOWorkOrderLineApproval> CollectionForApproval = pdWorkOrderLine.getCollectionForApproval(conditions, loadAvailableQty);

        for (DTOWorkOrderLineApproval wo : CollectionForApproval) {
            long customerID = -1;
            long relatedCustomerID = -1;
            // Customer ids stay -1 for lines without a customer, and a related customer is only
            // looked up for customer lines.
            if (wo.getCustomerId() > 0) {
                customerID = wo.getCustomerId();
                Customer cust = new Customer(wo.getCustomerId());
                cust.setCommonCustomer(new Customer(wo.getCommonCustomerId()));
                cust.setOtherCustomer(new Customer(wo.getOtherCustomerId()));
                relatedCustomerID = customerService.getWOCustomerRelatedID(cust, wo.getProductID(), wo.getSizeID(), wo.getProductFinishingMethodId());
            }
            boolean custRelated = relatedCustomerID > 0;

            boolean customerOwned = "Y".equals(wo.getCustomerOwned());
            boolean woForWearers = wo.getWearerEmploymentLinkId() > 0;
            boolean onlyNonUnique = !wo.isWolCodeUniquely();

            // Available Qty
            try {
                boolean includeModifications = true;
                // Pickable quantity is computed twice, with and without modifications; the
                // difference is the part available only through modifications.
                long qtyPickableTotal = stockRoomService.getQuantityPickableForWOL(wo.getWolID(), customerID, customerOwned, wo.getProductID(),
                        wo.getSizeID(), wo.getQualityGradePriority(), onlyNonUnique, includeModifications, relatedCustomerID,
                        custRelated, preferredStockroom, wo.getOrigin(), woForWearers);
                long qtyPickableNoModifications = stockRoomService.getQuantityPickableForWOL(wo.getWolID(), customerID, customerOwned, wo.getProductID(),
                        wo.getSizeID(), wo.getQualityGradePriority(), onlyNonUnique, !includeModifications, relatedCustomerID,
                        custRelated, preferredStockroom, wo.getOrigin(), woForWearers);

                // Negative totals are shown as 0, but the modifications difference is not clamped
                // and can be negative.
                wo.setPickableQty((int) (qtyPickableTotal > 0 ? qtyPickableTotal : 0));
                wo.setPickableQtyWithModifications((int) (qtyPickableTotal - qtyPickableNoModifications));
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return CollectionForApproval;
    }

    public void updateWearerLite(Wearer wearer) throws ServerArchipelException {
        pdWearer.storeInfo(wearer);
    }

    public void updateWearerFunctionPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, ArrayList<DefaultWearerPrice> al) throws ServerArchipelException {
        // A null price list is a no-op; an empty one still loads every employment but changes
        // nothing.
        if (al == null) {
            return;
        }

        try {
            ArrayList<WearerEmployment> alWearerEmployments = pdWearerEmployment.getWearerEmploymentsForWearerFunction(wearerFunctionId, customerId);
            for (WearerEmployment we : alWearerEmployments) {
                Wearer wearer = we.getWearer();
                pdWearer.loadInfo(wearer);
                proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName());
                for (DefaultWearerPrice dwp : al) {
                    // Prices are matched by employment and start date; an existing price for that
                    // date is overwritten, otherwise a new one is created.
                    WearerEmpPrice wearerempprice = pdWearerEmpPrice.getWearerEmpPrice(we.getID(), dwp.getStartDate());
                    if (wearerempprice != null) {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgUpdatePrice") + " " + wearerempprice.getPrice() + " " + getResourceBundle().getString("lmsgWith") + " " + dwp.getPrice());
                        wearerempprice.setPrice(dwp.getPrice());
                        pdWearerEmpPrice.store(wearerempprice);
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgCreateWePrice") + " " + dwp.getPrice());
                        wearerempprice = new WearerEmpPrice();
                        wearerempprice.setWearerEmployment(we);
                        wearerempprice.setStartDate(dwp.getStartDate());
                        wearerempprice.setPrice(dwp.getPrice());
                        pdWearerEmpPrice.create(wearerempprice);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            proxyPL.setErrorMessage(getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }

    public void updateStandardInventoryPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, long productId, long fmId, ArrayList<DefaultWearerInvPrice> al) throws ServerArchipelException {
        if (al == null) {
            return;
        }

        try {
            ArrayList<WearerInventory> alWearerInventories = pdWearerInventory.getWearerInventoriesForPriceUpdate(customerId, wearerFunctionId, productId, fmId);

            for (WearerInventory wi : alWearerInventories) {
                Wearer wearer = wi.getWearerEmployment().getWearer();
                pdWearer.loadInfo(wearer);
                proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName());
                for (DefaultWearerInvPrice dwip : al) {
                    // Inventory prices follow the same rule: matched by inventory and start date,
                    // updated if present, created if not.
                    WearerInvPrice wearerinvprice = pdWearerInvPrice.getWearerInvPrice(wi.getID(), dwip.getStartDate());
                    if (wearerinvprice != null) {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgUpdatePrice") + " " + wearerinvprice.getPrice() + " " + getResourceBundle().getString("lmsgWith") + " " + dwip.getPrice());
                        wearerinvprice.setPrice(dwip.getPrice());
                        pdWearerInvPrice.store(wearerinvprice);
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgCreateWePrice") + " " + dwip.getPrice());
                        wearerinvprice = new WearerInvPrice();
                        wearerinvprice.setWearerInventory(wi);
                        wearerinvprice.setStartDate(dwip.getStartDate());
                        wearerinvprice.setPrice(dwip.getPrice());
                        pdWearerInvPrice.create(wearerinvprice);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            proxyPL.setErrorMessage(getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }

    public ArrayList<WorkOrder> getInvalidWoForRecalculation(ArrayList<WorkOrder> woList) throws ServerArchipelException {

        ArrayList<WorkOrder> invalidWo = new ArrayList<>();

        for (WorkOrder workOrder : woList) {

            // Lines are reloaded from storage and replace the in-memory lines of each passed work
            // order.
            workOrder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrder.getID()));

            if (!validateWOForRecalc(workOrder.getAllWorkOrderLines())) {
                invalidWo.add(workOrder);
            }
        }
        return invalidWo;
    }

    private boolean validateWOForRecalc(List<WorkOrderLine> allWorkOrderLines) throws ServerArchipelException {
        for (WorkOrderLine workOrderLine : allWorkOrderLines) {
            // A work order is invalid as soon as one of its lines fails validation; later lines
            // are not checked.
            if (!validateWOLForRecalc(workOrderLine.getID())) {
                return false;
            }
        }
        return true;
    }

}
