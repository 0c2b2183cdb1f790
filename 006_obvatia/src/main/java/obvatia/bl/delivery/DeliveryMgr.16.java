package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartDeliveryStop;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service facade for packing notes, delivery variations, container pickups and exchange
 * carts. Most methods delegate to a persistence delegate, deliveryService or a bean looked up
 * through Main.getBean. Methods marked doCommit = true are the ones whose changes are meant to be
 * committed.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;

    private PDPackingNoteLine pdPackingNoteLine;

    private PDDeliveryVariations pdDeliveryVariations;

    private PDStandardDeliveryLine pdStandardDeliveryLine;

    private PDWeighingTicketLine pdWeighingTicketLine;

    private PDDistributionPoint pdDistributionPoint;

    private PDStop pdStop;

    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDPickedUpContainers pdPickedUpContainers;

    private PDDeliveryNoteRemark pdDeliveryNoteRemark;

    private PDExchangeCart pdExchangeCart;

    private PDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;

    private PDExchangeCartSchedule pdExchangeCartSchedule;

    private PDExchangeCartCycle pdExchangeCartCycle;

    private PDUniqueIdConfiguration pdUniqueIdConfiguration;

    private PDExchangeCartReplacement pdExchangeCartReplacement;
    
    private DatabaseSettingsCache databaseSettingsCache;

    @AbsTransactional(doCommit = true)
    public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
        pdPackingNote.loadInfo(packingNote);
        // Only when the company short name matches CustomerCode.ELI (case-insensitive) are
        // delivered quantities set equal to ordered quantities on every line. This runs before the
        // delivery note is processed, so processing sees the adjusted quantities.
        if (CustomerCode.ELI.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName())) {
            pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(packingNote);
        }
        // The plant comes from the current session's business unit, so a session with a business
        // unit is required here.
        deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
    }

    @Override
    public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
        return deliveryService.getPackingSequenceForDeliveryVariations(productID);
    }

    @Override
    public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
        return deliveryService.findPackingNoteLinesFromMultiplePackingNotes(packingNotes);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        for (PackingNoteLine pnl : packingNoteLines) {
            pdPackingNoteLine.store(pnl);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        deliveryService.updateContainersForMultiReadPackingNotes(container, bulkPackingNote, packingNotes);
    }

    @Override
    public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
        return deliveryService.hasScanProductsOnPackingNoteLines(packingNote);
    }

    @AbsTransactional(doCommit = true)
    public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
        deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(packingNotes);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote, List<PackingNoteLine> packingNoteLines, boolean packingNoteLinesUpdated) throws ServerArchipelException {
        for (PackingNoteLine pnl : packingNoteLines) {
            // Only when the lines were changed elsewhere is each line given the system user and
            // timestamp recorded for its PACKINGNOTELINE row before it is stored.
            if (packingNoteLinesUpdated) {
                pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", pnl.getID()));
            }
            // All lines are stored before the packing note is processed, so either processing path
            // below reads the updated lines.
            pdPackingNoteLine.store(pnl);
        }
        // Packing notes with origin 14 are processed through their bulk delivery note. Every other
        // origin is processed as a single outscan packing note.
        if (packingNote.getOrigin() == 14) {
            deliveryService.processPackingNotesLinkedToBulkDeliveryNote(packingNote);
        } else {
            // This call is made on this instance rather than through the Spring proxy. It
            // therefore runs inside the current transaction instead of getting its own.
            this.processSinglePackingNoteFromMultiReadOutscan(packingNote);
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        // The status is looked up once and reused for every packing note. Each note's status is
        // updated by ID, so the PackingNote objects in the list are not modified.
        Status statusInProgress = deliveryService.getStatus("PN", "20");
        PackingNote pn;
        for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
            pn = it.next();
            pdPackingNote.updatePackingNoteStatus(pn.getID(), statusInProgress.getID());
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
        pdPackingNoteLine.updateOrderedQuantitiesOnPNL(quantity, pnlID);
    }

    /**
     * Checks if the standard delivery line can be deleted.
     * @param plpdpID The ID of the PLPD permission.
     * @return True, if there is more than one STDL linked to this PLPD permission or no rental quantity adjustment
     *         is linked to it; false, otherwise.
     */
    public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
        // More than one standard delivery line on the permission means deleting one still leaves
        // another, so it is always allowed.
        if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
            return true;
        }

        // For the last line on the permission, deletion is refused as soon as any rental quantity
        // adjustment references it.
        if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Finds all the customers for the given route control.
     * @param routeControl The route control for which customers should be found.
     * @return A list of customers
     * @throws ServerArchipelException If anything fails.
     */
    public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        return deliveryService.findAllCustomersForRouteControl(routeControl);
    }

    /**
     * Finds container pickups (taken from customer) for a given customer for the given route control.
     */
    public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        return deliveryService.findPickedUpContainersForCustomer(routeControl, customer);
    }

    /**
     * Finds container pickups (taken from customer) for the given route control.
     */
    public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        return deliveryService.findPickedUpContainersForRouteControl(routeControl);
    }

    /**
     * Adds container pickup entries for the given route control if needed.
     * @param routeControl The route control from which the list of stops and containers will be found.
     * @throws ServerArchipelException If anything fails.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
        deliveryService.addContainerPickedUpsIfNeededAtInitialization(routeControl);
    }

    public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(customer.getID(), routeControl.getID(), true);
        // Returns null when the customer has no stop in the route control. Callers must handle
        // that case.
        if (stops.isEmpty()) {
            return null;
        }
        // Only the first stop returned is fully loaded. Its position in the list depends on the
        // order pdStop returns.
        Stop stop = stops.get(0);
        pdStop.load(stop);
        return stop;
    }

    /**
     * Updates an existing picked up containers entry.
     * @param pickedUpContainers
     *            The picked up containers entry that needs updating.
     * @param quantity
     *            The quantity used for the update.
     * @throws ServerArchipelException
     *             If anything fails.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
        pdPickedUpContainers.updatePickedUpContainersQuantity(pickedUpContainers, quantity);
    }

    @Override
    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        return pdPackingNote.canPrintPackingNote(packingNoteID);
    }

    public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
        return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(deliveryNoteRemarkID);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long dnrID) throws ServerArchipelException {
        // The date arrives as a long and is converted to a SQL date. The remark with dnrID is
        // passed so it can be told apart from the others.
        pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(plantID, ABSDateUtils.fromLongToDate(newDateInactive), dnrID);
    }

    public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException {
        // A dateInactive of -1 means the remark has no end date and is passed as null, making the
        // checked period open-ended.
        return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(plantID, ABSDateUtils.fromLongToDate(dateActive), (dateInactive != -1) ? ABSDateUtils.fromLongToDate(dateInactive) : null, dnrID);
    }

    public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
        return deliveryService.arePrePackingNotes(packingNoteIDs);
    }

    public List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria sc) throws ServerArchipelException {
        return pdDistributionPoint.getCollectionForSearchField(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, DTOCleanroomInfo dto) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        // The progress callback is wrapped in a listener that also logs under the given process
        // names, using the current session.
        proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotesForCleanRoomBatch", getSession());
        proxyPL.startProcess();
        List<PackingNote> packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(proxyPL, dto);
        proxyPL.endProcess(getSession());
        return packingNotes;
    }
    
	@Override
	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(ABSDateUtils.fromLongToDate(date), customerID, productID, sizeDefinitionID, finishingMethodID);
	}

    @Override
    public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerId) throws ServerArchipelException {
        return pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerId);
    }

    @Override
    public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerId, long customerId) throws ServerArchipelException {
        // The bean is looked up on every call rather than injected.
        ExchangeCartCleanCountProcedures exchangeCartsProcedures = Main.getBean(ExchangeCartCleanCountProcedures.class);
        return exchangeCartsProcedures.getProductsForExchangeCartCleanReturn(containerId, customerId);
    }

    @Override
    public List<ExchangeCart> getExchangeCartsForCustomer(long customerId) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomer(customerId);
    }

    @Override
    public boolean existsConfigurationForContainers() throws ServerArchipelException {
        return pdUniqueIdConfiguration.existsConfigurationForContainers();
    }

    @Override
    public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc) throws ServerArchipelException {
        return pdExchangeCart.getCollectionForExchangeCart(sc);
    }

    @Override
    public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, long dateL) throws ServerArchipelException {
        // The long date is converted to a SQL date before the query.
        Date date = ABSDateUtils.fromLongToDate(dateL);        
        return pdExchangeCartDeliveryStop.existDeliveryStopsForExchangeCart(exchangeCartID, date);
    }
    
    @Override
    public List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getSchedulesForExchangeCart(exchangeCartID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void scanExchangeCart(PersistentObject obj) throws ServerArchipelException {
    	ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        exchangeCartsProcessing.scanExchangeCart(obj);
    }

    @Override
    public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException {
        return pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID);
    }

    @Override
    public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getDeliverySchemesForExchangeCartDay(dayID, customerID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException {
        // The argument must be a DeliveryVariations, otherwise the cast fails with a
        // ClassCastException. An existing variation is matched using the argument together with
        // its origin.
        long existingDVID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, ((DeliveryVariations) deliveryVariation).getOrigin());
        // When a matching variation exists, the new amount is added to it. For example, an
        // existing amount of 5 plus an incoming 3 stores 8, and no second record is created.
        if (existingDVID > 0) {
            DeliveryVariations dv = new DeliveryVariations(existingDVID);
            pdDeliveryVariations.loadInfo(dv);
            dv.setAmount(dv.getAmount() + ((DeliveryVariations) deliveryVariation).getAmount());
            pdDeliveryVariations.store(dv);
        } else {
            // An ID of 0 or below means no match was found, so the incoming object is created as a
            // new record.
            pdDeliveryVariations.create((DeliveryVariations) deliveryVariation);
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate,
            long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo,
            String minActivityCode, String maxActivityCode, String minProductGroupCode, String maxProductGroupCode,
            String minProductCode, String maxProductCode, boolean garments, boolean nonGarments, boolean sales, ReasonCode reasonCode,
            int multiply, String reference, boolean fixedQuantity)
            throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);


        ProxyCallbackProgressListener proxyPL = null;

        try {
            // pl may be null. In that case the generation runs with a null listener and no
            // progress is reported.
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
            }
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            Main.getBean(GenerateAverageDeliveryVariations.class).generateAverageDeliveryVariations(proxyPL, deliveryDate,
                    minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo,
                    minActivityCode, maxActivityCode, minProductGroupCode, maxProductGroupCode,
                    minProductCode, maxProductCode, garments, nonGarments, sales, reasonCode,
                    multiply, reference, fixedQuantity);
        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            // Any other failure is only logged. No exception reaches the caller, so the caller
            // cannot tell success from failure by exceptions.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        } finally {
            // The progress process is ended on every path, including cancellation and errors, but
            // only when it was started.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    @Override
    public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
        return deliveryService.getPLCConfigForWorkorder(workstationID, workorderID);
    }

    @Override
    public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
        return pdWeighingTicketLine.getCleanReturnWeight(containerID);
    }

    @Override
    public long isContainerUsedAsReplacement(long containerID) throws ServerArchipelException {
        // This and getContainerReplacement query the same replacement table and differ only in the
        // second argument, 0 here and 2 there.
        return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 0);
    }

    @Override
    public void validateExchangeCart(long containerID, long dateLong, String dialogName) throws ServerArchipelException {
        // The long date is converted to a SQL date before validation. Validation outcomes are left
        // to ValidateExchangeCart and are not handled here.
        Date date = ABSDateUtils.fromLongToDate(dateLong);
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCart(containerID, date, dialogName);
    }

    @Override
    public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
    }

    @Override
    public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {
        return deliveryService.getCustomersForDateExchangeCartDetails(sc, exchangeCartAction, dialogName);
    }

    @Override
    public long getContainerReplacement(long containerID) throws ServerArchipelException {
        // Same lookup as isContainerUsedAsReplacement, but with 2 as the second argument.
        return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 2);
    }

    @Override
    public DTODouble getCalculatedWeightForExchangeCart(long containerID) throws ServerArchipelException {
        return deliveryService.getCalculatedWeight(containerID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public PackingNote processExchangeCartAndGeneratePackingNote(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        // Exchange cart processing is done by a bean looked up per call, inside this method's
        // committing transaction.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.processExchangeCart(containerId, exchangeCart);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products,
            long containerId, ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
        // The clean return weight, decimals and weighing sequence number are passed through
        // unchanged. Any rounding happens in ExchangeCartsProcessing.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.processExchangeCartFromCleanReturn(products, containerId, exchangeCart, cleanReturnWeight, weightDecimals, weighingSequenceNo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer, Department department, long weighingCategoryId,
            double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
        // The soil weighing ticket and its line are created together in this one committing call.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.createWeighingTicketAndWTLForSoilWeighing(customer, department, weighingCategoryId, cleanReturnWeight, weightDecimals, weighingSequenceNo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processExchangeCartFromCleanReturnSubstitute(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        exchangeCartsProcessing.processExchangeCartFromCleanReturnSubstitute(containerId, exchangeCart);
    }

    @Override
    public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException {
        // The pickup date arrives as a long and is converted to a SQL date. exchangeCartStay is
        // passed through unchanged.
        return pdExchangeCart.getCountedInAndScannedInExchangeCartsForDistrPoint(distrPointId,
                ABSDateUtils.fromLongToDate(pickupDate), exchangeCartStay);
    }

    @Override
    public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
        return deliveryService.getDeliveryPointGeneralWithAddress(deliveryPointID);
    }
    
    @Override
    public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteLine.getLinesForExchangeCartPacking(packingNoteID);
    }
    
    @Override
    public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getExchangeCartSchedulesCollection(exchangeCartID, customerID);
    }
}
