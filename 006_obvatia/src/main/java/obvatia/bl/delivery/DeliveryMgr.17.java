package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartDeliveryStop;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteExchangeCart;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dal.garment.PDWearerAccountabilityHist;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr  extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDWeighingTicket pdWeighingTicket;
    private PDCustomer pdCustomer;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDRouteControl pdRouteControl;
    private PDContainerScan pdContainerScan;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDExchangeCart pdExchangeCart;
    private PDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;
    private PDExchangeCartSchedule pdExchangeCartSchedule;
    private PDExchangeCartReplacement pdExchangeCartReplacement;
    private PDWearerAccountabilityHist pdWearerAccountabilityHist;
    private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private PDPackingNoteExchangeCart pdPackingNoteExchangeCart;
    private PDPackingNoteBox pdPackingNoteBox;
    private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private PDCleanroomBatch pdCleanroomBatch;

    /**
     * Refills wearer accountability history per route control: quantities in over the span from
     * the previous driving date to this driving date, then quantities out for the same route
     * control.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void fillWearerAccountabilityHist(CallbackObject pl, ArrayList<RouteControl> routeControls)
                throws ServerArchipelException {
        // Any exception is caught, reported to the listener and passed to ExceptionHandlerServer,
        // so a failure on one route control stops the remaining ones in the list without reaching
        // the caller directly.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            // One bar unit per route control; an empty list sets a zero-length bar and goes
            // straight to endProcess.
            proxyPL.setNoOfUnitsBar(routeControls.size());
            for (RouteControl rc : routeControls) {
                proxyPL.setMessage(getResourceBundle().getString("msgProcessingRoute") + " " + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription()+ " " + rc.getDrivingDate());
                Date previousDrivingDate = pdRoute.getPreviousDrivingDateOfCurrentRouteID(rc.getID());
                // without an earlier driving date, fall back to one week before
                if(previousDrivingDate == null){
                    // Example: a driving date of the 15th with no earlier one gives an inscan span
                    // starting on the 8th.
                    previousDrivingDate = ABSDateUtils.getDatePlusDays(rc.getDrivingDate(),-7);
                }
                proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateInscans"));
                // Must run before the outscan fill so both halves of a route control's history are
                // written in the same pass, inscans first.
                pdWearerAccountabilityHist.fillWearerAccountabilityQtyInForRouteControlID(rc.getID(), previousDrivingDate, rc.getDrivingDate());                
                proxyPL.setMessage(getResourceBundle().getString("msgDone"));
                proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateOutscans"));
                pdWearerAccountabilityHist.fillWearerAccountabilityQtyOutForRouteControlID(rc.getID());
                proxyPL.setMessage(getResourceBundle().getString("msgDone"));
                proxyPL.setMessage("--------------------------------------------------");
                proxyPL.incrementBar();
            }
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, "");
        } finally {
            // Runs on success and failure alike, so the client's progress dialog always ends.
            proxyPL.endProcess(getSession());
        }        
    }
    
    /**
     * Each exchange cart action fetches a fresh ExchangeCartsProcessing bean per call rather than
     * keeping one in a field.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateContainerForReplacement(long oldContainerId, long newContainerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.updateContainerForReplacement(oldContainerId, newContainerId, exchangeCart);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void processSubstituteContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.processSubstituteContainer(substituteId, exchangeCart);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void processSubstituteBackContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.processSubstituteBackContainer(substituteId, exchangeCart);
    }
    
    /**
     * Validation calls carry no doCommit flag, unlike the processing calls around them.
     */
    @Override
    public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForCleanReturn(containerID);
    }
    
    @Override
    public void validateExchangeCartReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForReplacement(containerID, exchangeCartID);
    }    
    
    @Override
    public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerForWeightClean(customerId);
    }
    
    @Override
    public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForSwapBack(containerID, exchangeCartID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.updateContainerPackingStatus(exchangeCart, status);
    }    
    
    @AbsTransactional(doCommit = true)
    @Override
    public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.processExchangeCartForPacking(containerID, exchangeCart);
    }
    
    @Override
    public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getWeighingCategorySoilForExchangeCart(customerId);
    }
    
    @Override
    public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
        return pdWeighingTicket.getWeightsForExchangeCart(customerId);
    }
    
    @Override
    public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
        return deliveryService.getExchangeCartOrReplacement(containerID);
    }
    
    @Override
    public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException {
        return pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void disconnectExchangeCart(long exchangeCartID) throws ServerArchipelException {
        pdExchangeCart.remove(exchangeCartID);
    }
    
    @Override
    public Container getContainer(long containerID) throws ServerArchipelException {
        return deliveryService.getContainer(containerID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void withdrawExchangeCart(ExchangeCartDeliveryStop exchangeCartDeliveryStop) throws ServerArchipelException {
        pdExchangeCartDeliveryStop.create(exchangeCartDeliveryStop);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public long addExchangeCart(ExchangeCart obj) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.addExchangeCart(obj);
    }
    
    @Override
    public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart= Main.getBean(ValidateExchangeCart.class);
        return validateExchangeCart.validateExchangeCartFromDeliveryNote(packingNote, container);
    }
    
    @Override
    public long getExchangeCartFromPackingNoteExchangeCart(PackingNote packingNote) throws ServerArchipelException{
       // Throws on a null packingNote, since its ID is read directly.
       return pdPackingNoteExchangeCart.getExchangeCartIdFromPackingNoteExchangeCart(packingNote.getID());
        }

    @Override
    public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.isDeliverySchemeInUseForExchangeCart(deliverySchemeId, customerID);
    }
    
    @Override
    public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomerAndDayCleanReturn(sc);
    }
    
    @Override
    public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
        return pdRouteControl.getRouteControlExportedToPDAStatus(stopID);
    }

    @Override
    public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteBox.existsPackingNoteBox(packingNoteID);
    }

    @Override
    public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {
        Date delDate = ABSDateUtils.fromLongToDate(deliveryDate);
        return pdPackingNote.existsPackingnoteForPLPC(customerID, delDate, productID, sizeID, fmID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
        pdWeighingTicket.cancelWeighingTickets(weighingTickets);
    }

    @Override
    public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
        return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(pnIDs);
    }

    @Override
    public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
        return deliveryService.getWeighingTicketExtraInfo(wtID);
    }
    
    @Override
    public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException{
        Date lastInDate = ABSDateUtils.fromLongToDate(lastInDateLong);
        return pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(plantID, lastInDate, distributionPointID);
    }
    
    
    @Override
    public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
        Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
        return pdWeighingTicket.existsNotInvoicedWeighingTicket(customerId, wcId, endDate, invoiceMethod);
    }

    @Override
    public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
        Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
        return pdPackingNote.existsNotInvoicedDeliveryNote(customerId, wcId, endDate, invoiceMethod);
    }

    /**
     * Checks every line of the note against circulating inventory on its delivery date; a null or
     * empty line list checks nothing.
     */
    @Override
    public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn) throws ServerArchipelException{
        if (((pn.getAllPackingNoteLines() != null) && (!pn.getAllPackingNoteLines().isEmpty()))) {
            for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                // Reads pn.getDistributionPoint() for every line, so a note with lines must have a
                // distribution point.
                deliveryService.checkForNegativeCircInventory(pn.getDeliveryDate(), isAllowDNLinesWithoutRQA, pnl, pnl.getProductListPerCustomer(),
                                            pn.getDistributionPoint().getID());
            }
        }
    }    
    
    @Override
    public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
        return pdDeliveryScheme.getActiveDeliverySchemesForRouteStop(routeStopID);
    }

    /**
     * Sums quantities delivered from the date of the most recent free-of-charge adjustment up to
     * today; with no adjustment the start date is passed as null.
     */
    @Override
    public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {
        // "Today" is taken from the server clock at call time, both as the cut-off for the
        // adjustment lookup and as the end of the delivered span.
        Date currentDate = Date.valueOf(LocalDate.now());
        FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(currentDate, plpdID);
        Date startDate = (foca == null) ? null : foca.getAdjustmentDate();
        // Only packing note lines with the status found for type "PN" and code "30" are counted.
        long statusID = deliveryService.getStatus("PN", "30").getID();
        return pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, startDate, currentDate, statusID);
    }

    @Override
    public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
        return pdCleanroomBatch.getOpenCRBforPN(pnID);
    }

    @Override
    public ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, ArrayList possibleStatusCodes) throws ServerArchipelException {
        return Main.getBean(WeighingTicketPDHelper.class, getSession().getCurrentLanguage()).dynamicGetCollectionForSearchField(sc, possibleStatusCodes);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException {
        // The first argument to restoreDeliveryVariations is passed as null.
        Main.getBean(DeliveryNoteCanceller.class).restoreDeliveryVariations(null, packingNote);
    }

    @Override
    public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
        return pdRouteStop.getFirstUniqueSequence(routeID, ssDeliverySortSequenceUsage);
    }

    @Override
    public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
        return pdRoute.getRouteCodeMasterList();
    }

    @Override
    public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
        return pdRouteStop.getRouteStopsForRouteControlCreation(routeID);
    }
    
    @Override
    public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteLine.existOutstandingLines(packingNoteID);
    }

    @Override
    public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
        return deliveryService.getPnReferencesForCN(customerID, deliveryDate, printCNAction);
    }
    
    /**
     * Reads one EXTERNALORDERNUMBER column from CONSIGNMENTNOTE for the row whose
     * CONSIGNMENTNOTENUMBER matches the argument.
     */
    @Override
    public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException {
        return HelperService.getObjectByCode("CONSIGNMENTNOTE", "EXTERNALORDERNUMBER", 1, new String[]{"CONSIGNMENTNOTENUMBER"},
            new Object[]{consignmentNoteNumber}, String.class);
    }

    @Override
    public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc, String searchName,
            long customerId, long productID, long selectedSizeId) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForStackCheck(sc, searchName, customerId, productID, selectedSizeId);
    }

    @Override
    public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), pendingNotes);
    }

    @Override
    public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getPackingNoteListForOverview(sc);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException {
        Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.generatePackingNotesFromInscan(pl,customerID, noOfContainers, productionDate);
    }

    @Override
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
        return pdCustomer.getCustomerListForGeneratePNAtInscan();
    }

    @Override
    public long getNrOfScannedContainersByCustomer(long customerId) throws ServerArchipelException {
        return pdContainerScan.getNrOfInscannedContainersByCustomer(customerId);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
        Main.getBean(PackingNoteProcessor.class).processOverview(packingNoteID, ABSDateUtils.fromLongToDate(deliveryDate), noOfContainers, employeeID);
    }
    
    /**
     * Generates packing notes for the given distribution points from the delivery variations form,
     * using the current date and time as generation stamp.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void generatePackingNotesFromDeliveryVariationsForm(CallbackObject pl, ArrayList<DistributionPoint> distributionPoints,
                                                                long ldeliveryDate, int deliveriesType, String reference,
                                                                String pnRemark, String dnRemark, boolean generatePrePackingNotes,
                                                                boolean isSplitByReference, long nrOfContainers, boolean isCalledFromDashBoard)
                                                                throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        // These flags are set on the bean before generatePackingNotes so that the generation run
        // uses them.
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.setCalledFromDashBoard(isCalledFromDashBoard);
        // Fixed arguments for this entry point: source "DeliveryVariations", -1 and 0, an empty
        // string and "ZZZZZZZZZZ" as passed to the generator.
        ArrayList<PackingNote> packingNoteList = packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, Date.valueOf(LocalDate.now()),
                                                                                                Time.valueOf(LocalTime.now()), "DeliveryVariations", deliveriesType,
                                                                                                reference, -1, 0, pnRemark, dnRemark, "", "ZZZZZZZZZZ",
                                                                                                isSplitByReference);
        // the number of containers is stored on the first generated packing note
        if (!packingNoteList.isEmpty() && nrOfContainers > 0) {
            PackingNote pn = packingNoteList.get(0);
            pn.setNumberOfColli(nrOfContainers);
            // The count is written back explicitly, since setNumberOfColli alone only changes the
            // object in memory.
            pdPackingNote.updateNumberOfColli(pn);
        }
    }

    @Override
    public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId, long drivingDate) throws ServerArchipelException {
        return pdRoute.getRoutesForReportMatBulkPutUpList(plantId, ABSDateUtils.fromLongToDate(drivingDate));
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAmountPerDay(StandardDeliveryLine po) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAmountPerDay(po);
    }
    
}
