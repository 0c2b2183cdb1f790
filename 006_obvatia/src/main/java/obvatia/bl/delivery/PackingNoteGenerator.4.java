package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The bean is prototype-scoped because it keeps per-run state in fields such as
 * createRouteControl, dvToBeUpdated and the session taken at construction. Each use needs its own
 * instance.
 */
@Service
@Scope("prototype")

public class PackingNoteGenerator implements MethodObject {

    private ABSResourceBundle res;
    /**
     * The session is captured once, when the instance is created, and is reused for settings
     * lookup and endProcess. It is not read again on each call.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    private BillingService billingService;
    private PDCustomer pdCustomer;
    private PDPackingNote pdPackingNote;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDLanguage pdLanguage;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private boolean createRouteControl;
    private boolean hasLoadOptimiser;
    private ArrayList<String> dvToBeUpdated;

    /**
     * This is unchecked, so it can pass out of processCustomer without being declared.
     * processCustomerTransactionally catches it on its own and reports it only when
     * hasLoadOptimiser is set.
     */
    public static class MaxCartException extends RuntimeException {

        public MaxCartException(String message) {
            super(message);
        }
    }


    /**
     * Generates packing notes for every selected route stop on deliveryDate. The BU delivery-note
     * sequence stays locked for the whole run. Per-customer failures are reported and skipped, and
     * only a SeqNextValFailure ends the loop early.
     */
    public void generatePackingNotesFromGeneratePNForm(CallbackObject pl, int selectionType, int sortingType,
													   long plantID, long businessUnitID, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode,
													   String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber,
													   long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
													   String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode,
													   int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws ServerArchipelException{

        this.createRouteControl = false;
        int val = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
        // Route controls are created only when the plant setting ROUTECONTROLCREATION is 2 or 4.
        // Any other value, including 0, leaves this false.
        this.createRouteControl = val == 2 || val == 4;
        // This is reset on every call. The finally block always passes it to
        // updateProcessedDVNotOnPN, even when nothing was processed.
        this.dvToBeUpdated = new ArrayList<>();
        List<RouteStop> routeStops = null;
        BusinessUnit processBU = new BusinessUnit(businessUnitID);
        processBU.setPlant(new Plant(plantID));
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode,"GeneratePackingNotes",
				this.session, true);

        // The per-customer bag-tag map is cleared before the run. processExtraBagTags reads it
        // after the loop, so entries from an earlier run would otherwise be processed again.
        this.pdPackingNote.setBtCreatedPerCust(new Hashtable<>());

        try {

            // The lock must come before any note is numbered. The finally block releases it on
            // every exit path, including the early return when no data is found.
            PlantService.lockBUSequence(processBU, "SEQ_DELIVERYNOTE");

            proxyPL.startProcess();

            writePNSelections(proxyPL, selectionType, sortingType, deliveryDate, skipDepartments, stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate);

            routeStops = buildCustomerRouteStopMap(proxyPL, selectionType, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber,
					maxCustomerNumber, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

            // A null or empty selection returns here with a warning. The finally block still ends
            // the progress dialog and unlocks the sequence.
            if (routeStops == null || routeStops.isEmpty()) {
                proxyPL.setWarningMessage(res.getString("No_data_found"));
                return;
            }

            // This is declared outside the loop, so a customer without a route keeps the deadline
            // set for the previous customer. It stays null until the first customer with a route.
            Time packingDeadlineToBeCalculated = null;

            // Sorting must happen before the loop. With sortingType 3 the progress message prints
            // a customer only when the number changes, which groups correctly only when the same
            // customer's stops are adjacent.
            Collections.sort(routeStops, new MyCustomerComparatorOnRoute(sortingType));
            proxyPL.setNoOfUnitsBar(routeStops.size());

            long prevCustomerNumber = -1;
            for (RouteStop rs : routeStops) {
                Customer cust = rs.getCustomer();
                // A route stop whose ID is the negated customer ID marks a customer with no real
                // route stop. For example, customer ID 57 gets route stop ID -57. It is dropped to
                // null, so route and delivery point fall back to the stop lookups below.
                if (rs.getID() == -cust.getID()) { //dummy route stop
                    rs = null;
                }
                Route route = rs == null ? null : rs.getRoute();

                // The returned number is the one shown last. Feeding it back suppresses repeated
                // customer lines in truck-position sorting.
                prevCustomerNumber = setProgressMessageForCurrentProcessedCustomer(sortingType, proxyPL, prevCustomerNumber, rs, cust, route);

			    /* Do not create PackingNote when the customer inactive date is prior to the delivery date */
                if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), deliveryDate) < 0) {
                    proxyPL.setMessage(res.getString("Customer") + " " + cust.getNumber()+" "+
                            res.getString("msgNotActiveAt")+" "+deliveryDate);
                    // Every skipped or processed customer advances the bar once, so the bar
                    // reaches the routeStops.size() set above.
                    proxyPL.incrementBar();
                    continue;
                }

                RouteControl routeControl = this.getRouteControlForGeneratePackingNote(deliveryDate, route);
                Stop stop = null;

                if (routeControl != null) {
                    stop = this.billingService.getStopForRouteControlAndCustomer(cust, routeControl, rs);


                } else {
                    // Without a route control for the route, the customer's stop for the date
                    // decides both. rs is cleared because the stop's own route control now
                    // replaces the selected route stop.
                    stop = this.pdStop.getStopForCustomerForDate(cust.getID(), deliveryDate);
                    if (stop != null) {
                        this.pdRouteControl.loadInfo(stop.getRouteControl());
                        this.pdRoute.loadInfo(stop.getRouteControl().getRoute());
                        routeControl = stop.getRouteControl();
                        route = routeControl.getRoute();
                        rs = null;
                    }
                }

                // Customers whose delivery point falls outside the distribution-point range are
                // skipped before any stop is touched.
                if (!isDistributionPointSelected(cust.getID(), minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, rs, stop)) {

                    proxyPL.incrementBar();
                    continue;
                }

//				   if one or more stops are moved out to this particular driving date,
//				   then packing notes of this customer are created for all these moved stops
                ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(cust.getID(), deliveryDate);

                // The stop already found may also be one of the moved-in stops. Removing it keeps
                // it from producing a second set of notes.
                if ((stop != null) && (movedInStops.contains(stop)))
                    //remove the moved-in stop already found for the customer
                    movedInStops.remove(stop);

                if (route != null) {
                    // An explicit pack deadline from the form always wins over the route's own
                    // deadline.
                    packingDeadlineToBeCalculated = (packDeadlineDate != null ? packDeadlineDate : route.getPackingDeadLine());
                }

                try {

                    // A null stop or status 0 is processed normally. Moved-in stops take
                    // precedence, and each is processed with the driving date of its move-out
                    // stop's route control as the delivery date, while the bulk date stays
                    // deliveryDate.
                    if ((stop == null) || (stop.getStatus() == 0)) {
                        // Handle the moved in stops
                        if ((movedInStops != null) && (!movedInStops.isEmpty())) {
                            Iterator<Stop> itStops = movedInStops.iterator();
                            while (itStops.hasNext()) {
                                stop = itStops.next();
                                this.pdRouteControl.loadInfo(stop.getRouteControl());

                                stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                                // The move-out route control's driving date is loaded and set
                                // before the DTO reads it as the delivery date.
                                Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                                stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                                DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                                DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                                dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                                dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                                dtoProcessCustomerTransactionally.setCustomer(cust);
                                dtoProcessCustomerTransactionally.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
                                dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                                dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                                dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                                dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                                dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                                dtoProcessCustomerTransactionally.setRouteStop(stop.getRouteStop());
                                dtoProcessCustomerTransactionally.setStop(stop);
                                dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                                dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                                // Sorting type 3 is truck-position sorting. The same test drives
                                // the progress message.
                                dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                                dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                                dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                                dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                                dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                                dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                                dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                                dtoProcessRouteStop.setRouteControl(stop.getRouteControl());
                                dtoProcessRouteStop.setProcessBU(processBU);
                                dtoProcessRouteStop.setProductionDate(productionDate);

                                dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                                processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                            }

                        } else {

                            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                            DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                            dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                            dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                            dtoProcessCustomerTransactionally.setCustomer(cust);
                            dtoProcessCustomerTransactionally.setDeliveryDate(deliveryDate);
                            dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                            dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                            dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                            dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                            dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                            dtoProcessCustomerTransactionally.setRouteStop(rs);
                            dtoProcessCustomerTransactionally.setStop(stop);
                            dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                            dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                            dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                            dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                            dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                            dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                            dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                            dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                            dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                            dtoProcessRouteStop.setRouteControl(routeControl);
                            dtoProcessRouteStop.setProcessBU(processBU);
                            dtoProcessRouteStop.setProductionDate(productionDate);

                            dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                            processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                        }

                    } else if (stop.getStatus() == 1) {

                        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_2"));

                    } else if (stop.getStatus() == 4) {

                        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_3"));

                    } else if (stop.getStatus() == 2) { //Stop was moved so print a message, there are no notes created

                        setMessageForMovedOutStop(proxyPL, stop);

                    } else if (stop.getStatus() == 3) { //Stop was moved so print packing notes for all move out stops

                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                        DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                        DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                        dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                        dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                        dtoProcessCustomerTransactionally.setCustomer(cust);
                        dtoProcessCustomerTransactionally.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
                        dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                        dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                        dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                        dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                        dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                        dtoProcessCustomerTransactionally.setRouteStop(rs);
                        dtoProcessCustomerTransactionally.setStop(stop);
                        dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                        dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                        dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                        dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                        dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                        dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                        dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                        dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                        dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                        dtoProcessRouteStop.setRouteControl(routeControl);
                        dtoProcessRouteStop.setProcessBU(processBU);
                        dtoProcessRouteStop.setProductionDate(productionDate);

                        dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                        processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                    }

                    // This goes through the proxy so the call gets its transactional handling.
                    // After the moved-in loop, stop is the last moved-in stop, and that is the one
                    // checked.
                    runThroughProxy(this).checkAndDeleteStopIfNoPN(stop);

                } catch (SeqNextValFailure snvfe) {
                    throw (snvfe);
                } catch (Exception ex) {
                    proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());

                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                }

                proxyPL.incrementBar();
            }

            // This runs once after all customers, using the bag tags counted per customer during
            // the run.
            processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());

        } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        } finally {
            // Ending the dialog, updating the collected delivery values and unlocking always
            // happen, even after an exception.
            proxyPL.endProcess(session);
            updateProcessedDVNotOnPN(dvToBeUpdated);
            PlantService.unlockBUSequence(processBU, "SEQ_DELIVERYNOTE");
        }

    }


    /**
     * Builds the warning for a moved-out stop from the target stop's route, description and
     * driving date. The target stop, route stop and route are loaded first so their fields are
     * filled.
     */
    private void setMessageForMovedOutStop(ProxyCallbackProgressListenerWithLogger proxyPL, Stop stop) throws ServerArchipelException {
        this.pdStop.loadInfo(stop.getMoveToStop());
        this.pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
        this.pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());

        Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveToStop().getRouteControl().getID());

        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_4") + " " +
                stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() +
                " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription()+
                " "+res.getString("Generate_Packing_5")+" "+
                ABSDateUtils.getDefaultDateFormat().format(rcDrivingDate));
    }

    /**
     * With sortingType 3, a message is written only when the customer number changes from
     * prevCustomerNumber. Other sortings write one line per route stop, leaving blanks for a null
     * route or route stop.
     */
    private long setProgressMessageForCurrentProcessedCustomer(int sortingType, ProxyCallbackProgressListenerWithLogger proxyPL, long prevCustomerNumber,
															   RouteStop rs, Customer cust, Route route) {
        if (sortingType == 3) {

            if (prevCustomerNumber != cust.getNumber()) {
                proxyPL.setMessage(res.getString("Processing_Customer") + " " +
                        cust.getNumber());
                prevCustomerNumber = cust.getNumber();
            }

        } else {

            proxyPL.setMessage(res.getString("Processing_Route") +
					" " + (route == null ? "" : String.valueOf(route.getRouteNumber()))+" "+
					res.getString("Route_Stop1")+ " " +
					(rs == null ? "" : String.valueOf(rs.getStopNumber())) +
					" " + res.getString("Customer")+" "+ cust.getNumber());
        }

        return prevCustomerNumber;
    }

    /**
     * Customer and language are loaded before processing. Errors are reported here and not
     * rethrown, so one customer's failure never stops the caller's loop. The call goes through the
     * proxy so processCustomer's transactional handling applies.
     */
    public void processCustomerTransactionally(ProxyCallbackProgressListener proxyPL, DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally) throws ServerArchipelException {

        Customer customer = dtoProcessCustomerTransactionally.getCustomer();
        this.pdCustomer.loadInfo(customer);
        this.pdLanguage.loadInfo(customer.getLanguage());
        try {

            runThroughProxy(this).processCustomer(proxyPL, dtoProcessCustomerTransactionally);

        } catch (ServerArchipelException sae) {
            proxyPL.setErrorMessage("\t" + res.getString("Error_")
                    + sae.getMessage());

            ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));

        } catch (MaxCartException ex) {
            // Without the load optimiser, a MaxCartException is dropped with no message or log.
            if (hasLoadOptimiser) {
                proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_")
				        +" "+ ex.getMessage());

                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
            }
        } catch (Exception ex) {
            proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_")
				    + ex.getMessage());

            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
        }

    }

    /**
     * Returns true unless a delivery point is known and both distribution-point bounds are above
     * 0. In that case the data-access check decides. The stop's delivery point is preferred over
     * the route stop's.
     */
    protected boolean isDistributionPointSelected(long customerID, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
												  long maxDistributionPointNo, RouteStop rs, Stop stop) throws ServerArchipelException {

        boolean result = true;
        long deliveryPointID = -1;

        if (stop != null && stop.getDeliveryPoint() != null) {
            deliveryPointID = stop.getDeliveryPoint().getID();
        } else {
            if (rs != null && rs.getDeliveryPoint() != null) {
                deliveryPointID = rs.getDeliveryPoint().getID();
            }
        }

		/*if we have DP setup, then we need to match delivery point against sel crit range*/
        if (deliveryPointID != -1 && minDistributionPointNo > 0 && maxDistributionPointNo > 0) {

            result = this.pdDeliveryPoint.existsDeliveryPointForDistributionPoints(deliveryPointID, customerID, minDepartmentCode,
					maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo);

        }

        return result;
    }

    /**
     * Uses no dispatching plant, packing status 2, and commits in its own transaction.
     */
    public RouteControl createNewRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
        return createNewRouteControl(route, deliveryDate, null, 2,true);
    }

    /**
     * This method creates a new route control
     *
     * @param route        the route for which the route control will be created
     * @param deliveryDate the date at which the creation is done
     * @param plant        <code>Plant</code> object to be set as the dispatching plant of the newly created Route Control
     * @param packingstatus the status to which the deliveries in the stops inside the route control will be set in order to reflect
     *        the fact that the associated packing notes have been created
     * @param shouldCommit the flag that indicates whether this method is/isn't in the context of a business transaction or this is a standalone usage
     * @return the newly created <code>RouteControl</code> object
     * @throws ServerArchipelException
     */
    public RouteControl createNewRouteControl(Route route, Date deliveryDate, Plant plant, int packingstatus, boolean shouldCommit) throws ServerArchipelException {
        // Only the commit path goes through the proxy, so that the REQUIRES_NEW transaction on
        // createNewRouteControlWithCommit takes effect. A direct self-call would bypass it.
        return shouldCommit ?
                runThroughProxy(this).createNewRouteControlWithCommit(route, deliveryDate, plant, packingstatus) :
                createNewRouteControl(route,deliveryDate,plant,packingstatus);
    }

    /**
     * This commits in a new transaction, independent of any transaction the caller has open.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public RouteControl createNewRouteControlWithCommit(Route route, Date deliveryDate, Plant plant, int packingstatus) throws ServerArchipelException {
        return createNewRouteControl(route, deliveryDate, plant, packingstatus);
    }


}
