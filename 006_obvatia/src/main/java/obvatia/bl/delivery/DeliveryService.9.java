package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDWeighingTicket pdWeighingTicket;
    private PDWeighingTicketLine pdWeighingTicketLine;
    private PDDistributionPoint pdDistributionPoint;
    private PDRoute pdRoute;
    private PDStop pdStop;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDRouteControl pdRouteControl;
    private PDSortBatch pdSortBatch;
    private PDSortBatchContents pdSortBatchContents;
    private PDUniqueItem pdUniqueItem;
    private PDCleanroomBatchContent pdCleanroomBatchContent;
    private PDExchangeCartCycle pdExchangeCartCycle;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDExchangeCart pdExchangeCart;
    private PDExchangeCartReplacement pdExchangeCartReplacement;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(
            SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {

        Date selectedDate = null;
        SelectionCriteria.ConditionObject co = sc.getConditionForField("selectedDate");

        if (co != null) {
            // selectedDate stays null when the criteria has no "selectedDate" condition, and it is
            // then passed to the year and month lookups below.
            selectedDate = (Date)co.getValue();
        }


        List<DTOCustomerPerExchangeCarts>  customersList = pdExchangeCart.getCustomersForDate(
                sc, exchangeCartAction, dialogName);
        
        // Keep only the customers whose first delivery scheme delivers in the selected date's week
        Set<DTOCustomerPerExchangeCarts> customerSet = new HashSet<DTOCustomerPerExchangeCarts>();
        // The HashSet drops duplicate DTOs, so the returned list has no fixed order; only the
        // first delivery scheme of each customer is checked, and a customer with no schemes fails
        // at get(0).
        for (DTOCustomerPerExchangeCarts customerDto : customersList) {
            DeliveryScheme ds = (DeliveryScheme) customerDto.getCustomer().getAllDeliverySchemes().get(0);
            if (getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(ABSDateUtils.getYearNumber(selectedDate), 
                    ABSDateUtils.getMonthNumber(selectedDate), ds.getFrequency(), ds.getOffsetWeek())){
                customerSet.add(customerDto);
            }
        }

        return new ArrayList<DTOCustomerPerExchangeCarts>(customerSet);
    }
    
    public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID)
            throws ServerArchipelException {
        DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
        pdDeliveryPoint.load(deliveryPoint);
        return deliveryPoint;
    }

    public DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
        double calculatedWeight = pdExchangeCartCycle.getCalculatedWeight(containerID);
        
        String color = "";        
        double cleanReturnWeight = pdWeighingTicketLine.getCleanReturnWeight(containerID).getNumber2();
        double weightDeviationPercSS = 
                systemSettingsAndModulesMgr.getFloatSettingValue("WEIGHTDEVIATIONPERC").floatValue();
        // A zero setting turns the colour check off, and a zero clean return weight would divide
        // by zero; in both cases the colour stays empty.
        if (weightDeviationPercSS != 0 && cleanReturnWeight != 0){
            // Deviation is relative to the clean return weight: clean 50, calculated 45 gives
            // (50-45)/50*100 = 10, which is RED only when the setting is below 10.
            double deviation = ((cleanReturnWeight - calculatedWeight) / cleanReturnWeight) * 100;
            if (Math.abs(deviation) > weightDeviationPercSS){
                color = "RED";
            }else{
                color = "GREEN";
            }
        }
        
        // The -1 values fill the two leading fields of the DTO; callers read only the weight and
        // the colour.
        return new DTODouble(-1, -1, calculatedWeight, color);
    }

    public void exportSortBatches_StandardInterface(ArrayList batches, SortBatch sortbatch, boolean alternatesorting)
            throws ServerArchipelException {

        // The contents are rewritten from the export before the batch itself is stored, and only
        // after both are the exported batch records removed.
        pdSortBatchContents.updateSortbatchContentsFromExport(batches, sortbatch.getID(), alternatesorting);

        pdSortBatch.store(sortbatch);
        // Remove the records of the exported batches
        if (batches != null && !batches.isEmpty()) {
            Iterator it = batches.iterator();
            while (it.hasNext()) {
                SortBatch sb = (SortBatch) it.next();
                // Every element of batches must be a SortBatch, or the cast fails part way through
                // and the earlier removals are already done.
                pdSortBatch.removeRecords("SORTBATCH", "SORTBATCH_ID", sb.getID());
            }
        }
    }

    public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
        ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
        for (Stop stop : stopList) {
            RouteStop routeStop = new RouteStop();
            routeStop.setStopNumber(stop.getStopNumber());
            routeStop.setCustomer(stop.getCustomer());

            // A stop with no delivery point leaves the route stop's delivery point untouched.
            if (stop.getDeliveryPoint() != null) {
                routeStop.setDeliveryPoint(stop.getDeliveryPoint());
            }

            routeStopList.add(routeStop);
        }


        return routeStopList;
    }

    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            // Log lines from showMessage are always written with priority 1.
            addToLog(fw, message, 1);
        }
    }

    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        logger.info(message);

        // A failure to write the log file is logged and swallowed, so progress reporting never
        // aborts the calling process.
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException{
        // An exchange cart takes precedence; a replacement is looked up only when no cart exists
        // for the container, and null is returned when neither exists.
        if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)){
            ExchangeCart exchangeCart = new ExchangeCart(containerID);
            pdExchangeCart.load(exchangeCart);
            return exchangeCart;            
        }else{
            long exchangeCartReplacementID =
                    pdExchangeCartReplacement.getExchangeCartReplacementID(containerID, -1);
            if (exchangeCartReplacementID > 0){
                ExchangeCartReplacement exchangeCartReplacement = 
                                new ExchangeCartReplacement(exchangeCartReplacementID);
                pdExchangeCartReplacement.load(exchangeCartReplacement);
                return exchangeCartReplacement;
            }
        }
        
        return null;
    }
    
    public Container getContainer(long containerID)
            throws ServerArchipelException{
        Container container = genericLoad(containerID, Container.class);
        // Without the exchange carts module both flags stay at their loaded values and no cart
        // lookups are made.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS)){
            if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)){                
                container.setExchangeCart(true);
            }else{
                // This uses getExchangeCartReplacement, while getExchangeCartOrReplacement uses
                // getExchangeCartReplacementID; both results are treated as IDs where only
                // positive values count.
                long exchangeCartReplacementID =
                        pdExchangeCartReplacement.getExchangeCartReplacement(containerID, -1);
                if (exchangeCartReplacementID > 0){
                    container.setExchangeCartReplacement(true);
                }
            }
        }
        return container;
    }

    public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException{
        WeighingTicket wt = new WeighingTicket(wtID);
        pdWeighingTicket.loadInfo(wt);
        pdWeighingTicket.loadDetailsForMaintain(wt);
        wt.setDeliveryNoteNumber(pdWeighingTicket.getDeliveryNoteNumber(wt.getID()));
        return wt;
    }

    public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID
            , long currentPackingNoteID, boolean pnHasCustomerPNOrigin)
            throws ServerArchipelException {

        // The DTO's ID is the packing note line and its number is the packing note that line
        // belongs to.
        PackingNoteLine pnlLinkedToDeliveryScan = new PackingNoteLine(packingNoteLine.getID());
        pnlLinkedToDeliveryScan.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
        pdPackingNoteLine.loadInfo(pnlLinkedToDeliveryScan);
        
        // The delivered amount is lowered by one on the customer packing note: directly when the
        // current note originates from one, otherwise on the linked parent note, and not at all
        // when no parent is linked.
        if (pnHasCustomerPNOrigin) {
            updateDeliveredAmountForCustomerPackingNote(currentPackingNoteID, pnlLinkedToDeliveryScan, -1);
        } else {
            long parentPackingNoteID = pdPackingNote.getPNLinkedToCustomerPackingNote(packingNoteLine.getNumber());

            if (parentPackingNoteID > 0) {
                updateDeliveredAmountForCustomerPackingNote(parentPackingNoteID, pnlLinkedToDeliveryScan, -1);                
            }
        }

        // The no-charge quantities, the outscan reversal and the wash count are updated in this
        // order after the delivered amount.
        updateNoChargeQuantitiesOnPackingNoteLine(pnlLinkedToDeliveryScan.getPackingNote().getID(), uniqueItemID, pnlLinkedToDeliveryScan);

        undoOutscan(pnlLinkedToDeliveryScan, uniqueItemID);
        updateUniqueItemWashes(uniqueItemID);
    }

    public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
        DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dto);
        // A number of -1 means the cleanroom batch content row is deleted; otherwise only its
        // outscan record link is cleared.
        if(dtoNo != null)
            if(dtoNo.getNumber() == -1L)
                pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dto.getID(), dto.getPackingNoteLine().getID());
            else
                pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoNo.getID(),null,2);

        UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(dto.getID());

        // Only pool items get their last distribution point reset.
        if(uniqueItem.getPoolItem() == 1)
            pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);

        pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);

        // The cancelled transaction is created after the previous state is restored on the unique
        // item.
        scanService.createNewTransactionWithStatusCancelled(uniqueItem,null);

        updateUniqueItemWashes(dto.getID());

    }

    private void updateDeliveredAmountForCustomerPackingNote(long currentPackingNoteID,
            PackingNoteLine pnlLinkedToDeliveryScan, int addedQty) throws ServerArchipelException {
        // The parent line is matched on product, size and finishing method, so all three must be
        // loaded on the scanned line.
        long parentPackingNoteLineID = pdPackingNoteLine.
                getPackingNoteLine(currentPackingNoteID,
                pnlLinkedToDeliveryScan.getProduct().getID(),
                pnlLinkedToDeliveryScan.getSizeDefinition().getID(),
                pnlLinkedToDeliveryScan.getFinishingMethod().getID());
        pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE",
                "PACKINGNOTELINE_ID", parentPackingNoteLineID,
                "DELIVEREDAMOUNT", addedQty);
    }

    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        // A line with a department but no distribution point gets the department's first active
        // distribution point; a department without one raises an error naming the department
        // number.
        if (wtl.getDistributionPoint() == null && wtl.getDepartment() != null) {
            try {
                long firstActiveDistrPointID = 
                        pdDistributionPoint.getFirstDistributionPointOfDepartment(wtl.getDepartment().getID(), true);
                wtl.setDistributionPoint(new DistributionPoint(firstActiveDistrPointID));
            } catch (ExhaustedResultSetException erse) {
                throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "", erse);
            }
        }

        pdWeighingTicketLine.create(wtl);
    }

    public void checkForNegativeCircInventory(Date rqaDateCheck,
            boolean isAllowDNLinesWithoutRQA,
            PackingNoteLine pnl, ProductListPerCustomer plpc, long plpdpID) throws ServerArchipelException {

        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());

        // The check runs only when delivery lines without rental quantity adjustments are not
        // allowed, more was delivered than the cog quantity, the merchandise type is 1 or is 2
        // with at least one adjustment line, the customer uses delayed even exchange and the
        // line's adjustment number is 0.
        if (!isAllowDNLinesWithoutRQA
                && (pnl.getDeliveredAmount() - pnl.getDeliveredCogQty()) > 0
                && (pnl.getProduct().getTypeOfMerchandise() == 1
                || (pnl.getProduct().getTypeOfMerchandise() == 2
                && 0 < pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID)))
                && plpc != null && plpc.getDelayedEvenExchange() > 0
                && plpc.shouldBeCheckedForAllowDelVarWithoutRQA()
                && pnl.getDtoRQA() != null && pnl.getDtoRQA().getNumber() == 0) {

            int sumRQAAfterProcessing =
                    deliveryService.getRentAmountPerPLPDip(
                    pnl.getPackingNote().getDistributionPoint().getID(),
                    pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                    pnl.getFinishingMethod().getID(), rqaDateCheck);

            // The delivery is rejected only when the rented amount for that distribution point,
            // product, size and finishing method sums to zero on the check date.
            if (sumRQAAfterProcessing == 0) {
                String msg = " " + res.getString("msgErrDVWithoutRQA") + " " + res.getString("msgProductCode") + " "
                        + pnl.getProduct().getCode() + ", "
                        + res.getString("msgSizeCode") + " "
                        + pnl.getSizeDefinition().getCode() + ", "
                        + res.getString("msgFinMethod") + " "
                        + pnl.getFinishingMethod().getCode();

                throw new ServerArchipelException(msg);
            }
        }
    }

    public ArrayList<Stop> getMovedInStopsForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
        return pdStop.getAllMoveInStops(customerID, deliveryDate);
    }

    public Date getRouteControlDateFromMovedStop(Stop st) throws ServerArchipelException {
        return pdRouteControl.getRouteControlDateFromMovedStop(st.getID());
    }

    public RouteControl calculateRouteOnPackingNote(PackingNote pn) throws ServerArchipelException {
        RouteStop routeStop = null;
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        RouteControl rc = null;

        // Any failure is handled without rethrowing, so the caller gets null or the route control
        // found before the failure.
        try {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(pn.getDeliveryDate(),
                    pn.getCustomer().getID(),
                    pn.getDeliveryPoint().getID(),
                    pn.getProcessBU().getPlant(),
                    0L);

            if (routeStop != null) {
                pn.setRoute(routeStop.getRoute());

                rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());

                if (rc != null) {
                    // The stop is filled only when a route control exists for the route on the
                    // delivery date.
                    determineAndFillStop(null, pn, rc, false);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "", "", false, true);
        }

        return rc;
    }

    public List<String> getPnReferencesForCN(long customerID,
            long deliveryDate, int printCNAction) throws ServerArchipelException {
        Date dnDeliveryDate = ABSDateUtils.fromLongToDate(deliveryDate);

        // Action 1 returns packing note references, action 2 credit note references; any other
        // value returns an empty list.
        if (printCNAction == 1) {
            return pdPackingNote.getPNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
        }

        if (printCNAction == 2) {
            return pdPackingNote.getCNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
        }

        return new ArrayList<String>();
    }
    
    public RouteControl findRouteControl(Date deliveryDate, long customerID, long delPointID) throws ServerArchipelException {     
        Route route = null;
        RouteStop routeStop = null;
        RouteControl rc = null;
        int ssDELIVERYDETERMINATION = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);              
        // This lookup runs outside the try block, so its errors propagate to the caller instead of
        // being handled below.
        routeStop = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customerID, delPointID, getSession().getCurrentBusinessUnit().getPlant(), -1L);
            
        try{                        
            if(routeStop != null) {                            
                // With setting 1, a stop moved out on this date is followed to the stop it was
                // moved into; the result is null unless that stop drives on the same day.
                if(pdStop.isStopMovedOutForDrivingDate(routeStop.getID(), routeStop.getStopNumber(),deliveryDate)    
                        && ssDELIVERYDETERMINATION == 1) {                                                              
                    //find destination stop
                    Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);
                    
                    // Dates are compared as longs so that only the calendar value counts.
                    if ( nextStopMovedIn != null &&     
                        ABSDateUtils.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) == ABSDateUtils.fromDateToLong(deliveryDate) ){
                            //update the route
                            routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());                          
                    } else {
                        return null;
                    }        
                }                
                route = routeStop.getRoute();
                rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
            } else { // routeStop = null                     
                // Without a regular route stop, the route control comes from the customer's own
                // stops.
                rc = findRouteControlByStop(deliveryDate, customerID, delPointID, ssDELIVERYDETERMINATION);
            }                          
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex, "", "", false, true);
        } 
        
        return rc;
    }
    
    private RouteControl findRouteControlByStop (Date deliveryDate, long customerID, long delPointID, int ssDELIVERYDETERMINATION) throws ServerArchipelException {
        RouteControl rc = null;
        
        if(ssDELIVERYDETERMINATION == 1){ 

            // With setting 1, moved-in stops are tried first, then moved-in or manual stops; if
            // neither fits the delivery point, the customer has no visit days.
            Stop stop = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);  
            if (isValidDeliveryPoint(stop, delPointID)) {
                rc = stop.getRouteControl();
            } else {                        
                stop = pdRoute.getNextDateFromMovedInOrManualStops(deliveryDate, null, customerID, delPointID,0);
                if(!isValidDeliveryPoint(stop, delPointID)) {
                    throw new ServerArchipelException("Customer has no visit days!","Customer has no visit days!");
                } else {
                    rc = stop.getRouteControl(); 
                }                  
            }
        }else{
           Stop stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate,false,delPointID, -1L);
           if (stop == null) {
               // When no stop exists for the given delivery point, any stop of the customer on
               // that date is accepted.
               stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate,false,-1L,-1L);
           }
           if (stop == null) {
                throw new ServerArchipelException("Customer has no visit days!","Customer has no visit days!");
           } else {
               rc = stop.getRouteControl(); 
           }
        }     
        return rc;
    }

    private boolean isValidDeliveryPoint(Stop stop, long delPointID) {
        // A stop without a delivery point matches every delivery point.
        return stop != null && ( stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() == delPointID);
    }

}
