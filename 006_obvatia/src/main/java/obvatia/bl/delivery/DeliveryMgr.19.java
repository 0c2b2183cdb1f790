package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlAD;
import obvatia.dal.billing.PDRouteControlBPPackDept;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.unf.StartMyDayDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDWeighingTicket pdWeighingTicket;
    private PDProduct pdProduct;
    private PDCustomer pdCustomer;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryScan pdDeliveryScan;
    private PDSortBatchDefinition pdSortBatchDefinition;
    private PDWorkOrder pdWorkOrder;
    private PDUniqueItem pdUniqueItem;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDRouteControlBPPackDept pdRouteControlBPPackDept;
    private AppServerCache appServerCache;
    private PDRouteControlAD pdRouteControlAD;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;

    public boolean isMainRoute(long routeControlID) {
        // Any failure is logged and reported as "not a main route" rather than thrown, so callers
        // cannot tell an error apart from a genuine false.
        try {
            return pdRouteControlExtraInfo.isMainRoute(routeControlID);
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Could not determine if route control" + routeControlID + " is main route!");
        }
        return false;
    }

    public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException {

        return pdRouteControlExtraInfo.getNotFinishedVirtualRoutes(selectedRouteControlIDs);
    }

    public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsForCombinedRoute(mainRouteControlID);
    }

    public RouteControl getMainRouteControlForRouteList(long routeControlID) throws ServerArchipelException {
        return pdRouteControl.getMainRouteControlForRouteList(routeControlID);
    }

    public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsRoute(routeControlIDs);
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpcID);
    }

    public List validatePNL(long noteID, PackingNoteLine pnl) throws ServerArchipelException {
        return deliveryService.validatePNL(noteID, pnl);
    }

    /**
     * Each check is skipped when any of the product, size, finishing method or note IDs is -1 or
     * lower; both flags then stay false. The unique-item count runs regardless. The list is
     * positional (delivery scans exist, linked scan record exists, unique-item count), so callers
     * must read it by index in that order.
     */
    public List validatePNL(long noteNumber, long noteID, long pnlID, long prodID, long sizeDefID, long fmID) throws ServerArchipelException {
        boolean existsDS = false, existsScanRecordLinked = false;

        if (prodID > -1 && sizeDefID > -1 && fmID > -1 && noteID > -1) {
            existsDS = existsDeliveryScansForProdSizeFmPN(prodID, sizeDefID, fmID, noteID);
            existsScanRecordLinked = existsScanRecordProduct(noteNumber, prodID, sizeDefID);
        }
        int n = hasPackingNoteLineUniqueItemsForDeliveryNote(pnlID);
        return List.of(existsDS, existsScanRecordLinked, n);
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
        pdSortBatchDefinition.autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(sortBatchDefinitionID);
    }

    @AbsTransactional(doCommit = true)
    public void generatePackingNotesFromSalesOrders(CallbackObject callbackObject,
                                                    List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) throws ServerArchipelException {
        deliveryService.generatePackingNotesFromSalesOrder(callbackObject, selectedSalesOrdersDtoList);
    }

    public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
        return pdPackingNote.getTruckReplenishmentPackingNote(routeControlID);
    }

    public boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long plpdpID) throws ServerArchipelException {
        // All three counts must be exactly zero. The checks short-circuit left to right, so a
        // later table is not queried once an earlier one has dependents.
        return pdProductListPerDistributionPoint.getNoOfDependentSDL(plpdpID) == 0 &&
                pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) == 0 &&
                pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) == 0;
    }

    @AbsTransactional(doCommit = true)
    public List<Long> processStandardDeliveryLinesWithoutDeliveryDays(long sdID, List<StandardDeliveryLine> sdlList) throws ServerArchipelException {
        List<Long> removedIDs = new ArrayList<Long>();
        for (StandardDeliveryLine sdl : sdlList) {
            pdStandardDeliveryLine.remove(sdl.getID());
            removedIDs.add(sdl.getID());
            long pldpID = sdl.getProductListPerDistrPoint().getID();
            // The parent is dropped only when no standard delivery line, on-site inventory
            // adjustment or rental quantity adjustment still refers to it. If two lines share a
            // parent, the first line's check still sees the second line, so the parent is removed
            // after the last of them.
            if (canDeletePLPDPcheckOnSiteInvOrRentalQuantity(pldpID)) {
                //remove PLPDP if has no dependent data on other tables
                pdProductListPerDistributionPoint.remove(pldpID);
            }
        }
        return removedIDs;
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteID, String statusCode) throws ServerArchipelException {
        // The status ID is resolved from the "PN" status group by code, in the session's locale,
        // before the note is updated.
        long statusID = appServerCache.getStatusID("PN", statusCode, getSession().getLocale());
        return pdPackingNote.updatePackingNoteStatus(packingNoteID, statusID);
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long packingNoteID, String packingNoteStatusCode, RouteControl rc) throws ServerArchipelException {
        // The packing note status is written before the route control is touched, so the route
        // control's packing status is recalculated against the new note status.
        POUpdateInfo poUpdateInfo = updatePackingNoteStatusAndRetrieveUpdateInfo(packingNoteID, packingNoteStatusCode);
        // Without a route control from the caller, the one linked to the packing note is looked
        // up, so callers may pass null.
        if (rc == null) {
            rc = pdPackingNote.getRouteControlWithInvoicesGeneratedStatus(packingNoteID);
        }
        pdRouteControl.updateRouteControlPackingStatus(rc);
        return poUpdateInfo;
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        return pdWorkOrder.getWorkstationWhereWOIsInProcess(woID);
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        return pdWorkOrder.existWOProcessedByOtherWorkstation(woIDList);
    }

    @Override
    public StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, long drivingDate) throws ServerArchipelException {
        // The driving date comes in as a long and is converted to a LocalDate before the lookup.
        return pdRouteControlAD.getRouteControlForStartMyDay(plantCode, routeNumber, ABSDateUtils.fromLongToLocalDate(drivingDate));
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void writeStartMyDayData(long routeControlId, String username, long timestamp) throws ServerArchipelException {
    	// The timestamp comes in as a long and is stored as a timestamp value.
    	pdRouteControlAD.writeStartMyDayData(routeControlId, username, ABSDateUtils.fromLongToTimestamp(timestamp));
    }
    
    public RouteControlAD getStartMyDayInfo(long routeControlId) throws ServerArchipelException {
        return pdRouteControlAD.getStartMyDayInfo(routeControlId);
    }

    @AbsTransactional(doCommit = true)
    public void saveStartMyDayNotes(long routeControlId, String notes, boolean resetReview) throws ServerArchipelException {
        pdRouteControlAD.saveStartMyDayNotes(routeControlId, notes, resetReview);
    }

    @AbsTransactional(doCommit = true)
    public void markStartMyDayReviewed(long routeControlId, boolean reviewed) throws ServerArchipelException {
        pdRouteControlAD.markStartMyDayReviewed(routeControlId, reviewed);
    }

    public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForCustomer(customerID);
    }

    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID,
                                                                 long deliveryPointID) throws ServerArchipelException {
        return pdRouteControl.existsCustomerAndDeliveryPointForRouteControl(routeControlID, customerID, deliveryPointID);
    }

    public List getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.getAllBulkPackingStatusForRouteControl(routeControlID);
    }

    public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.bulkPackingStarted(routeControlID);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
        return deliveryService.outscanUniqueCurtain(idCode);
    }

    public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
        return pdWeighingTicket.existsCleanReturnWeighingTicket(exchangeCart);
    }

    public ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(long deliveryDate,
                                                                              List<Long> customers) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForDeliveryDateAndCustomers(ABSDateUtils.fromLongToDate(deliveryDate), customers);
    }

    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long deliveryDate, long customerID) throws ServerArchipelException {
        return pdRouteControl.getBulkPackingStatusDTOForRouteControl(ABSDateUtils.fromLongToDate(deliveryDate), customerID);
    }

    @AbsTransactional(doCommit = true)
    public DTONumber checkOrLockPnOnWorkstation(long exchangeCartId) throws ServerArchipelException {
        // The exchange-cart processor is fetched from the application context on each call rather
        // than held as a field.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.lockOrGetPNInProcessAtOtherWS(exchangeCartId);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNInProcessAtCurrentWS(long packingNoteId) throws ServerArchipelException {
        pdPackingNote.updateInProcessAtCurrentWorkstation(packingNoteId, false);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNsInProcessAtCurrentWS(List<Long> packingNoteIds) throws ServerArchipelException {
        pdPackingNote.unlockPNsInProcessAtWorkstation(packingNoteIds);
    }

    public List<DTOTSRouteExtraInfo> getRoutesForSelection(long date, long customerId) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), customerId);
    }

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long customerID, long routeID,
                                                                        long ldeliveryDate) throws ServerArchipelException {
        // A positive customer ID takes precedence, and the route ID is then ignored. A route is
        // used only when the customer ID is zero or negative. With neither positive, nothing is
        // generated and an immutable empty list is returned.
        if (customerID > 0) {
            Customer customer = new Customer(customerID);
            // The customer is built from its ID alone and filled with only the minimal data needed
            // for consignment-note generation before being passed on.
            pdCustomer.loadCustomerMinInfoForConsNoteGeneration(customer);
            return deliveryService.generateConsignmentNoteForCustomer(null, ABSDateUtils.fromLongToDate(ldeliveryDate), customer,
                    null, null, -1, -1, null, null, null, false, null, null);
        } else if (routeID > 0) {
            return generateConsignmentNoteForRoute(null, ldeliveryDate, routeID, null);
        }
        return Collections.emptyList();
    }

    public PackingNote loadPackingNoteDeliveryDate(PackingNote pn) throws ServerArchipelException {
        pn.setDeliveryDate(pdPackingNote.getDeliveryDate(pn.getID()));
        return pn;
    }

    public List<Long> getStopsForCustomerRoute(long customerID, long routeID, long lMinDate,
                                               long lMaxDate, int status) throws ServerArchipelException {
        return pdRouteStop.getStopsForCustomerRoute(customerID, routeID, ABSDateUtils.fromLongToDate(lMinDate),
                ABSDateUtils.fromLongToDate(lMaxDate), status);
    }

    public Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Map<Long, Boolean> pnlWithDeliveryScans = new HashMap<Long, Boolean>();
        for (PackingNoteLine pnl : packingNoteLines) {
            boolean existsDS = false;
            // A failure for one line is logged and recorded as false for that line, so one bad
            // line does not stop the others from being checked. The map is keyed by line ID, so
            // duplicate lines collapse to one entry.
            try {
                existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
                        pnl.getPackingNote().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            pnlWithDeliveryScans.put(pnl.getID(), existsDS);
        }
        return pnlWithDeliveryScans;
    }

    public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerId) throws ServerArchipelException {
        return pdWeighingTicket.isCorrectionForCleanWeighingTicket(ticketNumber, customerId);
    }

    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) throws ServerArchipelException {
        return deliveryService.getWOLForAddZeroLines(wo);
    }

    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointWithDeliveryAddressDetails(deliveryPointID);
    }

    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControlID);
    }

    public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException {
        return pdPackingNoteLine.isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(routeControlID, customerID);
    }

    public boolean shouldBlockUndeliverable(Stop stop, long drivingDateLong, long plantId) throws ServerArchipelException {
        LocalDate drivingDate = ABSDateUtils.fromLongToDate(drivingDateLong).toLocalDate();
        String routeCode = stop.getRouteControl().getRoute().getRouteCode();
        LocalDate maxDate = pdStop.getMaxDateToMoveInvoice(stop, routeCode, plantId);
        // The test is inclusive: a driving date equal to the maximum date already blocks. For
        // example, with a maximum of the 10th, driving dates on the 10th and the 11th block and
        // the 9th does not. The driving date is compared as a date only, with any time part
        // dropped.
        return drivingDate.isEqual(maxDate) || drivingDate.isAfter(maxDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatusRO(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {
        return pdProduct.isProductPutUpTypeBulk(workOrderLines);
    }

    public boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLQtyALreadyScanned(id);
    }

    public boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLLinkedToVirtualBundle(id);
    }

    public int outscanForVirtualBundles(CallbackObject progress, long pnID, long buID, long systemUserID, long wsID, boolean hasInternalCalc) throws ServerArchipelException {
        return pdPackingNoteLine.outscanForVirtualBundles(progress, pnID, buID, systemUserID, wsID, hasInternalCalc);
    }

    @AbsTransactional(doCommit = true)
    public boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException {
        return pdCustomerResidentialSettings.existLinenPerClientRoom(customerID);
    }

    @AbsTransactional(doCommit = true)
    public boolean existUniqueItemClientPool(long id) throws ServerArchipelException {
        return pdUniqueItem.existUniqueItemClientPool(id);
    }

    @AbsTransactional(doCommit = true)
    public void unassignDeliveryNotes(List<Long> delNotesIds) throws ServerArchipelException {
        pdPackingNote.unlinkPackingNoteFromRouteAndStop(delNotesIds);
    }

    public List<Byte> getStandardDeliveryDayList(long plpcID) throws ServerArchipelException {
        // No second filter is passed, so all standard delivery days for the list are returned.
        return pdStandardDeliveryLine.getStandardDeliveryDayList(plpcID, null);
    }

    public List<DeliveryDay> getProductListPerCustomerDeliveryDays(long plpcID) throws ServerArchipelException {
        // Delivery days are loaded with the flag set to false.
        return pdProductListPerCustomer.loadDeliveryDays(plpcID, false);
    }

}
