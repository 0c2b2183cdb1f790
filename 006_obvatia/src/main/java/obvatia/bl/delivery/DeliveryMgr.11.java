package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDOptimaNorm;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainersPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLineDetails;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This class manages the registration of deliveries.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDStandardDelivery pdStandardDelivery;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDContainer pdContainer;
    private PDDeliveryScan pdDeliveryScan;
    private PDSortBatchDefinition pdSortBatchDefinition;
    private PDCleanCountDelivery pdCleanCountDelivery;
    private PDOptimaHistory pdOptimaHistory;
    private PDOptimaNorm pdOptimaNorm;
    private PDContainersPerStop pdContainersPerStop;
    private PDPackingNoteLineDetails pdPackingNoteLineDetails;
    private PDRouteAssistantTransaction pdRouteAssistantTransaction;
    private PDCustomerWashPrice pdCustomerWashPrice;

    private DatabaseSettingsCache databaseSettingsCache;


    /**
     * @param plantID      ID for the plant.
     * @param ldateSelected the date selected in long format.
     * @return the OPTIMA HISTORY lines for the given plant and date.
     */
    public ArrayList getAllOptimaHistoryPerDate(long plantID, long ldateSelected) throws ServerArchipelException {
        // The long value is turned into a SQL date before the query; the other long date
        // parameters in this class are converted the same way.
        Date dateSelected = ABSDateUtils.fromLongToDate(ldateSelected);
        return pdOptimaHistory.getAllOptimaHistoryPerDate(plantID, dateSelected);
    }



    /**
     * @return all OPTIMA NORM lines for the given plant and day.
     */
    public ArrayList getAllOptimaNormOnDay(long plantID, long dayID)
            throws ServerArchipelException {
        return pdOptimaNorm.getAllOptimaNormOnDay(plantID, dayID);
    }

    /**
     * @return all RouteStops for the given CustomerID and day.
     */
    public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID,
                                                       long plantID, long deliveryPointID, long drivingDate)
            throws ServerArchipelException {
        Date ddrivingDate = ABSDateUtils.fromLongToDate(drivingDate);
        return pdRouteStop.getAllRouteStopsForCustomerForDay(customerID, dayID, plantID, deliveryPointID, ddrivingDate);
    }

    /**
     * @return all containers for a given customer which have been delivered but are missing in the customer stockroom
     */
    public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers)
            throws ServerArchipelException {
        return pdContainer.getContainersDifferenceForDeliveryNote(customerID, excludeContainers);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix)
            throws ServerArchipelException {
        return pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(packingNoteID, newShowOnInvoiceAppendix);
    }

    /**
     * @return the delivery notes generated from the given work order, reporting to the given progress indication
     */
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject progress,
                                                                WorkOrderForDeliveryNoteGeneration wopo)
            throws ServerArchipelException {
        // The listener wraps the client callback so the delivery service can report progress
        // through it.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        try {
            proxyPL.startProcess();
            // The false flag is passed to the service unchanged; its meaning lies in the service.
            return deliveryService.generateDeliveryNotesFromWorkOrder(proxyPL, wopo, false);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * @param workOrderID The id of the workorder
     * @return true if delivery scans exist for the selected workorder, false otherwise
     */
    public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
        // Checks only the current business unit of the session; the trailing true is passed to the
        // scan query unchanged.
        return !pdDeliveryScan.getDeliveryScansForWorkOrder(
                getSession().getCurrentBusinessUnit().getID(), workOrderID, true).isEmpty();
    }

    public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID,
                                                      long finMethID, long pnID) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
    }

    /**
     * A scan record already exist for a combination product; sizedef: YES or NO.
     */
    public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId) throws ServerArchipelException {
        return pdDeliveryScan.existsScanRecordProduct(deliveryNoteNumber, productLinkId, sizeDefinitionLinkId);
    }


    /**
     * Returns true if the packing note has at least one wiperbox-productline.
     */
    public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
        // A missing company short name becomes an empty string, so the BDE check below simply
        // reads false instead of failing on null.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null) {
            companyShortName = "";
        }
        // The comparison ignores case, so any capitalisation of the BDE code selects the BDE
        // variant.
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
        return pdPackingNote.containsWiperBox(packingNoteID, isBDE);
    }

    /**
     * Returns the packing notes for the given packing note ids for printing wiper stickers,
     * using the BDE variant when the company is BDE.
     */
    public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
        // As in packingNoteContainsWiperBox, a null short name is taken as not BDE.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null) {
            companyShortName = "";
        }
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
        // BDE companies get the BDE query; every other company, including one with no short name,
        // gets the BNL query.
        if(isBDE) {
            return pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
        } else {
            return pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
        }
    }



    /**
     * @param routeID ID of the Route
     * @return the businessUnit that is linked to the route table
     */
    public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
        return pdRoute.getBusinessUnitForRoute(routeID);
    }

    public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException {
        // The driving date is converted from its long form before the route control lookup.
        return pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID, ABSDateUtils.fromLongToDate(drivingDate));
    }

    /**
     * @return the invoicing business Unit for route.
     */
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
        return pdRoute.getInvoiceBusinessUnitForRoute(routeID);
    }


    @AbsTransactional(doCommit = true)
    public void relinkOutStandingDelScansForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException {
        // The list is walked in the given order, and each route control is relinked by the same
        // ScanProcedures bean.
        Iterator it = routeControls.iterator();
        ScanProcedures scan = Main.getBean(ScanProcedures.class);
        // The bean is initialised once before the loop with a null argument, not once per route
        // control.
        scan.initialize(null);
        while (it.hasNext()) {
            RouteControl rc = (RouteControl) it.next();
            scan.relinkOutStandingDelScans(rc);
        }
    }

    /**
     * The converted date is discarded; the call only makes a bad driving date fail here, before
     * any transaction is opened.
     */
    public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
        ABSDateUtils.fromLongToDate(lDrivingDate);
        // A real run goes through the proxy so the committing variant gets its own new
        // transaction; a test run calls the plain export directly and commits nothing of its own.
        if(!testRun) {
            // Calling the annotated method on this would bypass the proxy, so its transaction
            // settings would not apply.
            this.runThroughProxy(this).exportToExternalRouteOptimizationWithCommit(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes, testRun);
        } else {
            exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
        }
    }

    /**
     * REQUIRES_NEW commits the export on its own, apart from any transaction the caller holds; the
     * testRun flag is not used here.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void exportToExternalRouteOptimizationWithCommit(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
        exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
    }

    public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException {
        Date drivingDate = ABSDateUtils.fromLongToDate(lDrivingDate);
        Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
    }

    public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        // Same split as the export: only a non-test run is routed through the proxy into a
        // separate committing transaction.
        if(!testRun) {
            // The call must go through runThroughProxy, because a direct self-call would skip the
            // REQUIRES_NEW transaction.
            this.runThroughProxy(this).importRouteStopChangesFromExternalRouteOptimizationWithCommit(pl, testRun);
        } else {
            importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
        }
    }

    /**
     * Commits the import in its own new transaction; testRun is still passed on to the import
     * itself.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void importRouteStopChangesFromExternalRouteOptimizationWithCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
    }

    /**
     * Does the import inside whatever transaction is current, so this method commits nothing by
     * itself.
     */
    public void importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
    }

    public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode,
                                                long distribPointID, int year) throws ServerArchipelException {

        // The procedures bean is fetched once and then reused for every line in the loop.
        DeliverySchemeProcedures deliverySchemesProcedures = (DeliverySchemeProcedures) Main.getBean(DeliverySchemeProcedures.class);
        ArrayList listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(customerID,
                deptID, prodCode, sizeCode, distribPointID);

        // The table starts empty and is handed to each call, which returns the table to use next,
        // so totals build up over every standard delivery line.
        Hashtable weekAmounts = new Hashtable();
        // With no matching lines, a null result or an empty list, an empty table is returned and
        // never null.
        if (listSDL != null && !listSDL.isEmpty()) {
            Iterator itList = listSDL.iterator();
            while (itList.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) itList.next();
                // Both true flags are passed unchanged to the scheme procedures for every line.
                weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true,
                        customerID, true, weekAmounts);
            }
        }
        return weekAmounts;
    }


    public boolean hasLinesWithPutup(long packingNotesID)
            throws ServerArchipelException {

        return pdPackingNote.hasLinesWithPutup(packingNotesID);
    }

    @AbsTransactional(doCommit = true)
    public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {

        pdPackingNote.automaticReplacementUnitex(rcList);
    }

    public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {

        return pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
    }

    public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {

        return pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
    }

    public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
        return deliveryService.hasAnyLinesNotBulk(packingNotesID);
    }

    public boolean hasMoreBU() throws ServerArchipelException {
        return pdContainer.hasMoreBU();
    }

    @AbsTransactional(doCommit = true)
    public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops)
            throws ServerArchipelException {
        deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
    }

    /**
     * Does the same work as deleteNotVisitedStops; both hand the stops to the same service call.
     */
    @AbsTransactional(doCommit = true)
    public void deleteNotVisitedStopsRO(CallbackObject pl, ArrayList notVisitedStops)
            throws ServerArchipelException {
        deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
    }

    @AbsTransactional(doCommit = true)
    public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
            throws ServerArchipelException {
        Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);
    }

    public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
        return pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
    }

    public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty) throws ServerArchipelException {
        // The two true flags are always passed to the collection query; only the average quantity
        // flag comes from the caller.
        return pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
    }

    /**
     * Adds/Subtracts Delivery Variations (amounts) and creates/updates DeliveryNotes.
     *
     * @param pn      the packing note to which amounts are to be added/subtracted
     * @param delVarID a collection of Id's for which the delivery variations should be added
     */
    @AbsTransactional(doCommit = true)
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
        // Both false flags are always passed to the generator; callers cannot change them here.
        return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
    }

    public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
            throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(drivingDate);
        return pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
    }


    @AbsTransactional(doCommit = true)
    public void printAllContainersPerStop(List<ContainersPerStop> ar)
            throws ServerArchipelException {

        this.deliveryService.printAllContainersPerStop(ar);
    }

    public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
        return pdRoute.getAllScansByRoute(sc);
    }

    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active)
            throws ServerArchipelException {
        return pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
    }

    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                                 long customerID, long delpID) throws ServerArchipelException {
        // The shorter overload always passes active as false.
        return getStopNumberAndRouteForDelDateCustDelPoint(deliveryDate, customerID, delpID, false);
    }

    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                                 long customerID, long delpID, boolean active) throws ServerArchipelException {
        return pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSDateUtils.fromLongToDate(deliveryDate),
                customerID, delpID, active);
    }

    @AbsTransactional(doCommit = true)
    public void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException {

        ExportPDSProcedure exportPDSProcedure = (ExportPDSProcedure) Main.getBean(ExportPDSProcedure.class);
        // The procedure is initialised before each export, because the bean is fetched fresh on
        // every call.
        exportPDSProcedure.initialize();
        exportPDSProcedure.export(pl, routeControlList);
    }

    public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
        return pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
    }

    public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
        return deliveryService.getPackingNotesForPrintingPackers(packingNotes);
    }

    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custId, long routeId)
            throws ServerArchipelException {
        return pdRouteControl.getAllRouteControlsForSpecialOrders(sc, custId, routeId);
    }

    public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(
            long plantId, long customerId, long date, boolean spareRoute)
            throws ServerArchipelException {
        return pdRouteControl.getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId,
                ABSDateUtils.fromLongToDate(date), spareRoute);
    }

    public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate)
            throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(deliveryDate);
        return pdRouteControl.getRouteFromVStockRoomPerRoute(routeID, date);
    }



    public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc)
            throws ServerArchipelException {
        return pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted)
            throws ServerArchipelException {

        // The flag is stored as the text Y or N in the DELIVERYNOTESPRINTED column of the
        // ROUTECONTROL row with the given id.
        pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED",
                routeControlID, (delNotesPrinted) ? "Y" : "N", 1);
    }

    public int getStandardDeliveryProductAmountSum(long customerId, long departmentId,
                                                   long routeId, long productId, long date) throws ServerArchipelException {
        return pdStandardDelivery.getStandardDelProductAmountSum(customerId, departmentId, routeId,
                productId, ABSDateUtils.fromLongToDate(date));
    }

    public int getAllCleanCountSumForMakeDeliveryNote(long date, long departmentId) throws ServerArchipelException {
        return pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(
                ABSDateUtils.fromLongToDate(date), departmentId);
    }

    public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distributionId)
            throws ServerArchipelException {
        return pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(
                ABSDateUtils.fromLongToDate(date), distributionId);
    }

    public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc)
            throws ServerArchipelException {
        // The false flag is fixed for this lookup and is not up to the caller.
        return pdPackingNote.dynamicGetCollection(sc, false);
    }


    public List<RouteControl> getImportedRouteControls(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdRouteControl.getImportedRouteControls(sc);
    }

    public RouteControl getImportedRouteControlInfo(long routecontrolId)
            throws ServerArchipelException {
        return pdRouteControl.getImportedRouteControlInfo(routecontrolId);
    }


    @AbsTransactional(doCommit = true)
    public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
        pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
    }

    @AbsTransactional(doCommit = true)
    public void changeStatusOfRouteAssistantTransaction(long routeAssistantTransId, int newRatStatus)
            throws ServerArchipelException {
        pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(
                routeAssistantTransId, newRatStatus);

    }

    public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
        return pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
    }

    public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID,
                                                    long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID,
                sizeID, fmID);
    }

    public boolean existsSortBatchDefinitions() throws ServerArchipelException {
        return pdSortBatchDefinition.existsSortBatchDefinitions();
    }

    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID,
                                              long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(
                customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public boolean isWashPriceType(long plpcID, int priceType, long productID,
                                   long sizeID, long finishingMethodID) throws ServerArchipelException {

        return pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
    }

    public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
        ExportDeliveryNoteToCSV exporter = (ExportDeliveryNoteToCSV) Main.getBean(ExportDeliveryNoteToCSV.class);
        // The notes and callback are handed to the exporter through initialize before startExport
        // runs.
        exporter.initialize(notes, co);
        exporter.startExport();
    }

}
