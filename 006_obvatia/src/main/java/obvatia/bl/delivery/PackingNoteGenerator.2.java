package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject{

    private ABSResourceBundle res;
    private Session session = ServerSessionMgr.getCurrentSession();

    /**
     * A day together with its close status
     */
    public static class HelperDay
    {
        private Date date;
        private int closeStatus;

        HelperDay(Date date, int closeStatus)
        {
            this.date = date;
            this.closeStatus = closeStatus;
        }

        public Date getDate() {
            return date;
        }

        public int getCloseStatus()
        {
            return closeStatus;
        }
    }

    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDStandardDelivery pdStandardDelivery;
    private PDPackingNote pdPackingNote;
    private PDPlantDepartment pdPlantDepartment;
    private PDRouteStop pdRouteStop;
    private PDRouteControl pdRouteControl;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme ;
    private PDLanguage pdLanguage;
    private boolean createRouteControl;

    //To check if from Delivery variation
    private boolean isCalledFromDeliveryVarForm;

    // Generate pre-packing notes
    private boolean generatePrePackingNotes;

    /**
     * ArrayList contains ID of processed deliveryVariation which is not linked to any packing note
     */
    private ArrayList<String> dvToBeUpdated ;

    private PlantDepartment defPlantDepart;

    public ArrayList<PackingNote> generatePackingNotes(
            CallbackObject pl,
                           ArrayList<DistributionPoint> distributionPoints,
                           Date deliveryDate,
                           Date productionDate,
                           java.sql.Time packDeadlineDate,
                           String dialogCode,
                           int deliveriesType,
                           String reference,
                           int ssRestrictGeneratePN,
                           int generatePackingNotesForRouteInProgress,
                           String pnRemark,
                           String dnRemark,
                           String minPackingDepartmentCode,
                           String maxPackingDepartmentCode,
                           boolean isSplitByReference
    ) throws ServerArchipelException {
        ArrayList<PackingNote> arrayPackNotes = new ArrayList<PackingNote>(); //to hold the generated packig notes

        // A null list returns an empty result before any lock is taken or progress is started.
        if (distributionPoints==null)
        {
            return arrayPackNotes;
        }

        isCalledFromDeliveryVarForm = "DeliveryVariations".equals(dialogCode);

        dvToBeUpdated = new ArrayList<String>();

        ProxyCallbackProgressListenerWithLogger proxyPL = null;

        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session, true);
            proxyPL.startProcess();
        }

        // The bag-tag map is reset on every call, so tags collected per customer in a previous run
        // are not processed again by processExtraBagTags.
        pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

        try {
            // The delivery note sequence is locked for the business unit for the whole run. The
            // finally block unlocks it, so every return inside this try still releases it.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

            // An empty list with a listener reports a warning and returns no notes. Without a
            // listener, the empty loop below yields an empty result as well.
            if(distributionPoints.isEmpty() && proxyPL!=null )
            {
                proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));
                return arrayPackNotes;
            }

            //dates between 1st day of week and deliveryDate
            ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
            boolean firstDeliveryOfWeek = true;
            boolean lastDeliveryOfWeek = true;

            if (proxyPL!=null)
            {
                proxyPL.setNoOfUnitsBar(distributionPoints.size()); //one unit per distribution point
            }

            if (generatePrePackingNotes)
            {
                // This uses pl directly, not proxyPL, so pre-packing generation assumes a non-null
                // callback.
                pl.setMessage(res.getString("GeneratePrePackingNotes"));
            }

            NonBusinessDay nbd;
            StandardDelivery stdDelivery ;
            boolean daysPriorToDeltoGenPacN = hasDaysPriorToDeltoGenPacN();

            defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());

            boolean fromExchangeCart = "TSExchangeCartPacking".equals(dialogCode) || "TSExchangeCartManualCount".equals(dialogCode);

            for (DistributionPoint dPoint:distributionPoints){

                //Loading the dPoint and returning the distribution point with the department and customer and language and delivery point.
                loadDeliveryPointForGeneratePackingNote(dPoint);

                if (proxyPL !=null)
                {
                    proxyPL.setMessage(res.getString("Processing_Customer") + " "+dPoint.getDepartment().getCustomer().getNumber() );
                }

                // Bulk-delivery customers are skipped only when a listener is present. Without a
                // listener they fall through and are processed like any other customer.
                if (dPoint.getDepartment().getCustomer().isBulkDelivery() && !dPoint.getDepartment().isExcludeFromBulkDelivery() && proxyPL !=null)
                {
                    //Bulk customer type is reported and skipped
                    proxyPL.setErrorMessage("\t"+ res.getString("msgBulkDelivery"));
                    // The progress bar is not incremented for skipped points, so the bar can
                    // finish short of the unit count.
                    continue;
                }

                stdDelivery = pdStandardDelivery.getDeliveryStandard(dPoint.getID(), (byte) 1, true); //getting the standard delivery using the distributionpoint id.
                if (stdDelivery == null) // Go to the next distribution and process the next one if exists...
                {
                    continue;
                }


                // Days-prior delay is checked only when that setting is active. A delayed standard
                // delivery skips the point entirely.
                if ( daysPriorToDeltoGenPacN
                        && isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery) ) {
                    continue;
                }

                stdDelivery.setDistributionPoint(dPoint);  //set distributionPoint to the stadard delivery


                // --- START: NonBusinessDay check ---------------------------------------------------------------------------------------------------
                nbd =  pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(),deliveryDate);  //getting the nonBuisnessday for the department related to the standard delivery
                // When the department is not open for the delivery date, no note is generated and
                // the close status is reported instead.
                if (checkNonBusinessDays(stdDelivery, nbd)) //check if this nonBuisness day is ok to generate packing note for
                {
                    // --- END: NonBusinessDay check -----------------------------------------------------------------------------------------------------


                    if (dPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)//Gernerate from 1st day of week to deliverydate
                    {
                        // helperDates is reassigned only for customers with standard quantity
                        // definition 2. For other customers it keeps the list from an earlier
                        // distribution point, or stays empty.
                        helperDates = buildHelperDatesPerDepartment(deliveryDate,
                                stdDelivery.getDistributionPoint().getDepartment(),
                                nbd,
                                pdNonBusinessDay);
                    }

                    //Calculate the firstDeliveryOfWeek

                    firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

                    //Calculate the lastDeliveryOfWeek

                    lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

//---------------------------------------------------------------------------------------------------


// --- START: Calculate route stop for selected department and date ---------------------------------------------------------------------------------------------------

                    RouteStop routeStop = null;
                    long customerID = dPoint.getDepartment().getCustomer().getID();
                    long deliveryPointID = dPoint.getDeliveryPoint().getID();
                    routeStop = getRouteStopForGeneratePackingNote(deliveryDate, session.getCurrentBusinessUnit(), routeStop, customerID, deliveryPointID);

// --- END: Calculate route stop for selected department and date ---------------------------------------------------------------------------------------------------



//---- START: Calculate routeControl (if not exists, attempt to create it as configured) for selected route, department and date (according to 'routeStop') ---------------------------------------------------------------------------------------------------
                    RouteControl routeControl = null;
                    Route route = (routeStop == null) ? null : routeStop.getRoute();
                    routeControl = getRouteControlForGeneratePackingNote(deliveryDate, route);
// --- END: Calculate routeControl (if not exists, attempt to create it as configured) for selected route, department and date (according to 'routeStop') ---------------------------------------------------------------------------------------------------

//--- START: Calculate stop for routeControl, route, department and date combination--
                    Stop stop = calculateStopForGeneratingPackingNote(deliveryDate, session.getCurrentBusinessUnit(), proxyPL, dPoint, routeStop, routeControl);
//--- END: Calculate stop for routeControl, route, department and date combination--

                    if(routeControl == null && stop != null){
                        routeControl = stop.getRouteControl();
                        route = routeControl.getRoute();
                        routeStop = null;
                    }

//---- START: check if Packing notes should be generated if route in progress exist --------------------------------------------------------------------------------------------------
                    if(shouldPackingNoteGenerationContinueWithNextDeparment(deliveryDate, generatePackingNotesForRouteInProgress, proxyPL, dPoint, customerID, route))
                        continue;
//---- END: check if Packing notes should be generated if route in progress exist ---------------------------------------------------------------------------------------------------

                    try {
                        // The call goes through the proxy, so each stop runs under its own
                        // transactional handling. A NestedTransactionProcessException is only
                        // logged, and the loop continues with the next point.
                        runThroughProxy(this).generatePackingNoteForStop(deliveryDate, productionDate, packDeadlineDate, deliveriesType, reference, ssRestrictGeneratePN, pnRemark, dnRemark, minPackingDepartmentCode, maxPackingDepartmentCode, fromExchangeCart, isSplitByReference, arrayPackNotes, session.getCurrentBusinessUnit(), proxyPL, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, dPoint, stdDelivery, routeStop, route, routeControl, stop);
                    }
                    catch (NestedTransactionProcessException ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                else
                {
                    if (proxyPL!=null)
                    {
                        // nbd is dereferenced here and is assumed non-null whenever
                        // checkNonBusinessDays rejects a day.
                        proxyPL.setMessage("\t"+res.getString("Processing_Department") +" "+stdDelivery.getDistributionPoint().getDepartment().getNumber()
                                + ": " + (nbd.getCloseStatus() == 1 ? res.getString("Closed") : getCloseStatusErrorMessage(nbd)));
                    }
                }
                if (proxyPL!=null)
                {
                    proxyPL.incrementBar();
                }
            }
            processExtraBagTags(session.getCurrentBusinessUnit(), pdPackingNote.getBtCreatedPerCust());

        } catch (SeqNextValFailure snvfe) { // Sequence related exception (no need to handle it)
            // On a sequence failure, an empty list is returned even if some notes were already
            // generated.
            return new ArrayList<PackingNote>(); //empty ArrayList<PackingNote>

        } catch (Exception ex) {
            if (proxyPL!= null) {
                proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            }

            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
            // Other failures return the notes generated before the error.
            return arrayPackNotes;

        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            // This runs even after a failure, so delivery variations collected before the failure
            // are still updated.
            updateProcessedDVNotOnPN(dvToBeUpdated);

            if (proxyPL!= null) {
                proxyPL.endProcess(session);
            }
            //Reset the flag ("isCalledFromDeliveryVarForm" is a field)
            if (isCalledFromDeliveryVarForm) {
                isCalledFromDeliveryVarForm = false;
            }
        }
        return arrayPackNotes;
    }

    private void loadDeliveryPointForGeneratePackingNote(DistributionPoint dPoint) throws ServerArchipelException {
        String txtRemarkOnPN = dPoint.getRemarkOnPackingNote();
        Date dateRemarkPN = dPoint.getPackRemarkEndDate();
        String txtRemarkOnDN = dPoint.getRemarkOnDeliveryNote();
        Date dateRemarkDN = dPoint.getDeliverRemarkEndDate();
        // loadInfo overwrites the remarks. When called from the delivery variation form, the
        // remarks passed in by the caller are saved first and restored afterwards, so edits made
        // on the form win.
        pdDistributionPoint.loadInfo(dPoint);
        if (isCalledFromDeliveryVarForm)
        {
            dPoint.setRemarkOnPackingNote(txtRemarkOnPN);
            dPoint.setPackRemarkEndDate(dateRemarkPN);
            dPoint.setRemarkOnDeliveryNote(txtRemarkOnDN);
            dPoint.setDeliverRemarkEndDate(dateRemarkDN);

        }

        pdDepartment.loadInfo(dPoint.getDepartment());
        pdCustomer.loadInfo(dPoint.getDepartment().getCustomer());  //loading customer info from the department in dPoint
        pdLanguage.loadInfo(dPoint.getDepartment().getCustomer().getLanguage());
    }

    private RouteStop getRouteStopForGeneratePackingNote(Date deliveryDate, BusinessUnit processBU, RouteStop routeStop, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Calculate delivery week check according to dialog date
        int day = ABSDateUtils.getABSDayOfWeek(deliveryDate);
        int week = ABSDateUtils.getWeekNumber(deliveryDate);
        int year = ABSDateUtils.getYearNumberOfWeek(deliveryDate);
        ArrayList<DeliveryScheme> delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, day, true);
        for (DeliveryScheme ds : delSchemes) {
            boolean weekCheckISOK = getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek());
            if (weekCheckISOK) {
                // The exact delivery point is tried first. -2L is used as the fallback delivery
                // point ID.
                routeStop = pdRouteStop.getRouteStopForCustomerForDate(customerID, deliveryDate,deliveryPointID,processBU.getID()); //Looking for exact deliveryPointID
                if(routeStop == null) // the exact check was not successful...
                    routeStop = pdRouteStop.getRouteStopForCustomerForDate(customerID, deliveryDate,-2L, processBU.getID());

            }
            // The first scheme that yields a route stop wins. Later schemes are not consulted.
            if (routeStop != null) //stop at the first route stop found
                break;
        }
        return routeStop;
    }

    private RouteControl getRouteControlForGeneratePackingNote(Date deliveryDate, Route route) throws ServerArchipelException {
        RouteControl routeControl = null;
        if (route != null) {
            routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
        }

        // A route control is created only when a route exists, none is stored for the date, and
        // creation is enabled.
        if (route != null && routeControl == null && createRouteControl) {
            routeControl = createNewRouteControl(route, deliveryDate);
        }
        return routeControl;
    }

    private boolean shouldPackingNoteGenerationContinueWithNextDeparment(Date deliveryDate, int generatePackingNotesForRouteInProgress, ProxyCallbackProgressListenerWithLogger proxyPL, DistributionPoint dPoint, long customerID, Route route) {
        boolean continueWithNextDept = false;
        // Mode 0 skips this check. Mode 1 skips departments whose route is in progress. Mode 2
        // only warns and continues.
        if (generatePackingNotesForRouteInProgress != 0) { // If the configuration says to check if route is in progress
            ArrayList<Long> arCustomers = new ArrayList<Long>();
            arCustomers.add(customerID);

            ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
            try {
                routeControls = pdPackingNote.getRouteControlForSelectedDeliveryDate(deliveryDate, arCustomers);
            } catch (Exception e) {
                // A lookup failure is only logged. With no route controls, nothing blocks
                // generation.
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (route != null) {
                // With a route, only its own route controls are checked. With no route, every
                // route control of the customer for the date counts.
                routeControls = (ArrayList<RouteControl>) routeControls.stream().filter(rc -> rc.getRoute().getID() == route.getID()).collect(Collectors.toList());
            }
            for (RouteControl rc : routeControls) {
                // These statuses always block generation, whatever the mode, and stop the scan.
                if (rc.getPocketPCStatus() == 2 || rc.getSoilcountstatus() == 3) {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString("No_packing_note_for_cust") + " " + dPoint.getDepartment().getCustomer().getNumber() +
                                res.getString("department") + " " + dPoint.getDepartment().getNumber() + res.getString("cons_point") + " " + dPoint.getDistributionPointNumber() + " " +
                                res.getString("can_be_generated") + " " + (route != null ? route.getRouteNumber() : ""));
                    }
                    continueWithNextDept = true;
                    break;
                }
                else if (rc.getPocketPCStatus() == 1 || rc.getPocketPCStatus() == 3 || rc.getPackingstatus() != 1 || rc.getSoilcountstatus() == 2) {
                    if (proxyPL != null) {
                        proxyPL.setWarningMessage(res.getString("Route") + " " + (route != null ? route.getRouteNumber() : "") + " " + res.getString("is_in_progress") +
                                " " + res.getString("Packing_notes_for_cust") + " " + (dPoint.getDepartment().getCustomer() != null ? dPoint.getDepartment().getCustomer().getNumber() : "") +
                                res.getString("department") + " " + dPoint.getDepartment().getNumber() + res.getString("cons_point") + " " + dPoint.getDistributionPointNumber() + " " +
                                (generatePackingNotesForRouteInProgress == 2 ? res.getString("will_be_created") : res.getString("will_not_be_created")));
                    }
                    continueWithNextDept = generatePackingNotesForRouteInProgress == 1;
                }
            }
        }
        return continueWithNextDept;
    }
}
