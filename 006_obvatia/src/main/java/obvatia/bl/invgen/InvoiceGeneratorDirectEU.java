/*
 * Generates direct invoices for route controls. For each route control it skips blocked ones,
 * gathers the stops not yet invoiced, and invoices every stop in its own committed transaction. A
 * stop is invoiced in one of two ways. Customers with invoice frequency 5 that pass the module and
 * cut-off checks are re-invoiced globally by the periodical customer generator, inside a nested
 * session of their invoicing business unit. All other stops are invoiced once per invoice business
 * unit by the route-control customer generator. invoiceDate and the session cache are instance
 * state: doGenerate resets them for each route control and the per-stop helpers read them.
 * endOperations then writes the totals, the soil tickets and the bulk packing status.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerLockerManagement;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the per-run fields below are not
 * shared between separate generator instances.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectEU extends AbstractInvoiceGenerator<RouteControl> {
    
    /**
     * Set to the driving date of the route control being processed. The helpers use it as both the
     * invoice date and the cut-off date.
     */
    private Date invoiceDate;
    /**
     * Cache from invoicing BusinessUnit to the dummy Session built for it. It is reset to null for
     * each route control and filled lazily in generateDirectAllServices. Lookups rely on
     * BusinessUnit equality.
     */
    private HashMap sessionPerInvoicingBU;

    /**
     * Data-access helpers for business units, plants and customer locker management, plus the
     * session manager that builds the dummy sessions for global re-invoicing.
     */
    private PDBusinessUnit pdBusinessUnit;
    private PDPlant pdPlant;
    private PDCustomerLockerManagement pdCustomerLockerManagement;
    private ServerSessionMgr serverSessionMgr;
    
    /**
     * Runs in a new transaction that commits. The status update sits in the finally block, so it
     * runs on every exit, including the blocked early return and any exception. A route control
     * therefore always reaches status 3 once it has been attempted.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public ArrayList doGenerate(RouteControl routeControl) throws ServerArchipelException {
        try {
            writeMessageLOG(res.getString("Process_Route_Control") + routeControl.getRoute().getRouteNumber() + res.getString("_Date") + ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate()));

            // A blocked route control returns an empty list before its data is loaded, but the
            // finally block still marks it.
            if (isInvoiceProcessingBlocked(routeControl)) return new ArrayList<>();
            pdRouteControl.loadInfo(routeControl);
            
            // The driving date becomes the invoice date for every stop of this route control.
            invoiceDate = routeControl.getDrivingDate();
            //Get the stops of route control for invoicing ( stops that are not yet invoiced )
            List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(routeControl, GlobalCollection.ROUTESTOP, invoiceParametersForGlobalUseDTO);

            //Check if route stops were found...
            if(!checkRouteStops(routeStops)) return null;

            // The sub-progress bar is sized to the number of stops and advanced once per stop,
            // after that stop's processing returns.
            setNoOfSubunitsBar(routeStops.size());
            // Cleared so that dummy sessions built for a previous route control are not reused.
            sessionPerInvoicingBU = null;
            for (Iterator<RouteStop> it = routeStops.iterator(); it.hasNext();) {
                /*
                  Invoice the current stop
                 */
                runThroughProxy(this).processRouteStop(it.next(),routeControl);
                /*
                  Update the sub progress bar
                */
                incrementProgressSubBar();
            }
            /*
              Update the progress bar
             */
            incrementProgressBar();
        }
        finally{
            // runThroughProxy is used instead of a direct call so that the call goes through the
            // generator's proxy, the same way processRouteStop is called per stop.
            writeErrorLOG("\tSet Route Control Invoice Generation Status completed");
            runThroughProxy(this).doUpdateStatusOfPersistentObject(routeControl);
        }
        return invoicesGenerated;
    }

    /**
     * Throws InvoiceGenerationException on a null or empty list and otherwise returns true, so the
     * caller only ever continues or propagates the exception.
     */
    private boolean checkRouteStops(List<RouteStop> routeStops){
        if ( routeStops == null || routeStops.isEmpty() ) {
            throw new InvoiceGenerationException(invoiceLog, String.valueOf("\t" + res.getString("No_Customer_found_")));
        } else {
            return true;
        }
    }

    @Override
    protected void lockSequences() throws ServerArchipelException{
        // Locks the SEQ_INVOICE sequence of the session's current business unit.
        PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
    }

    @Override
    protected List<?> collect(RouteControl routeControl, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        // Only ROUTESTOP is supported; any other collection name throws IllegalArgumentException.
        // The parameter must be an InvoiceParametersForDirectDTO. Its sort type is turned into a
        // boolean that is true only for the value 1.
        switch ( name ){
            case ROUTESTOP : {
                return pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl,session.getCurrentBusinessUnit(), ((InvoiceParametersForDirectDTO)param).getSorttype() == 1);
            }
            default:
                throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method" );
        }
    }
    
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void doUpdateStatusOfPersistentObject(RouteControl routeControl) throws ServerArchipelException{
        // Status 3 is stored in its own committed transaction. endOperations later acts only on
        // route controls that hold this status.
        routeControl.setInvoicesGenStatus(3);
        pdRouteControl.storeInfo(routeControl);
    }
    
    @Override
    protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException{

        // The module flag is passed to every addToLog call. It also decides whether the totals are
        // copied into the finalization log.
        boolean hasModuleDIRECTINVOICEALLSERVICES = getInvoiceSettingAndModulesReader().hasModule(ABSModules.DIRECTINVOICEALLSERVICES);

        // Each nonzero counter adds one summary line to the main log, pointing to the file of the
        // matching detail logger.
        if (noOfMissingPrices > 0) {
            addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, logMissingPrices, res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices + " " + res.getString("missing_prices_see_") + logMissingPrices.getLogProcessing().getLogFileName() + ">", 1);
        }
        if (noOfNotProcessedNotes > 0) {
            addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, logNotProcessedNotes, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogProcessing().getLogFileName() + ">", 1);
        }
        if (noOfNotClosedBatches > 0) {
            addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, logNotClosedBatches, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotClosedBatches + " " + res.getString("not_cloased_batches") + logNotClosedBatches.getLogProcessing().getLogFileName() + ">", 1);
        }

        addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, invoiceLog,res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated, 1);
        // The generated amount is rounded to 7 decimals before it is logged.
        addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, invoiceLog,res.getString("Total_invoice_amount") + " " + ABSNumberUtils.round(generatedAmount, 7), 1);

        if (hasModuleDIRECTINVOICEALLSERVICES) {
            addToLogWithoutProxyPL(logFinalization, res.getString("msgNumber_of_invoices") + " " + noOfInvoicesGenerated, 1);
            addToLogWithoutProxyPL(logFinalization, res.getString("msgTotal_amount") + " " + ABSNumberUtils.round(generatedAmount, 7), 1);
        }
        
        // Soil tickets are produced for every input route control, but only when the direct
        // parameters request them.
        if (((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isSoiltickets()) {
            for ( RouteControl obj : inputParams){
               runThroughProxy(this).doGenerateAndExportSoilTickets(obj);
            }
        }
        // The bulk packing status is updated only for route controls with status 3 whose
        // processing is allowed by ID.
        for (RouteControl obj : inputParams){
            if ( obj.getInvoicesGenStatus() == 3 && isInvoiceProcessingAllowed(obj.getID()) )
                runThroughProxy(this). setBulkPackingStatusCompletedOrCompleteButShort(obj.getID());
        }
    }

    @Override
    protected void initializeFixedData( List<RouteControl> inputParams, InvoiceParametersForGlobalUseDTO param ) throws ServerArchipelException{
        // The unit progress bar is sized to the number of route controls. The same value is set
        // again at the end of this method.
        setNoOfUnitsBar(inputParams.size());
        int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
        String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();

        // All detail loggers share the process job ID of invoiceLog, so their output belongs to
        // the same job.
        logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), "MissingPricesOnDirectInvoice", dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), "NotProcessedNotesOnDirectInvoice", dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        logFinalization = initializeInvoiceLogger(param.getCallbackobject(), "FinalizeInvoices", dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());

        // The override below is empty, so this call writes nothing for direct invoicing.
        logSystemSettingsAndModules(false);

        // The not-closed-batches logger is created only with the PWB Basis module, and its
        // initialization below is guarded by the same check.
        if ( getInvoiceSettingAndModulesReader().isModulePWBBasis() ){
            logNotClosedBatches = initializeInvoiceLogger(param.getCallbackobject(), "BatchesNotClosedOnDirectInvoice", dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        }
        logMissingPrices.initLogMissingPrices();
        logNotProcessedNotes.initLogNotProcessedNotes();
        if ( getInvoiceSettingAndModulesReader().isModulePWBBasis() ) logNotClosedBatches.initLogNotClosedBatches();
        setNoOfUnitsBar(inputParams.size());
    }

    @Override
    protected void initializeFixedDataPersistentObjectDependent( RouteControl obj ) throws ServerArchipelException { }

    @Override
    protected void logSystemSettingsAndModules(boolean periodicalInvoice){
    }
    
    /**
     * Runs in its own committed transaction, so each stop's invoices are committed separately. The
     * Stop is loaded by the ID taken from getSystemUserID() and linked to the route control and
     * the customer before validation.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processRouteStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException{
        //Get the Stop to be invoiced if any...
        routeStop.setRoute(routeControl.getRoute());
        Stop stop = new Stop(routeStop.getSystemUserID());
        pdStop.loadInfo(stop);
        stop.setRouteControl(routeControl);
        stop.setCustomer(routeStop.getCustomer());
        routeStop.setRoute(routeControl.getRoute());

        //Check if stop is valid for invoicing...
        if(!validateStopStatus(stop, routeStop)) return;
        //check for garment insurance
        if (getInvoiceSettingAndModulesReader().isModuleBudgetProtection()) {
            // With budget protection, a garment insurance value from 1 to 7 blocks invoicing. For
            // example, 3 keeps the route control in progress, writes a log entry and returns,
            // while 0 or 8 continues to normal invoicing.
            if ( routeStop.getCustomer().getGarmentInsurance() > 0 && routeStop.getCustomer().getGarmentInsurance() <= 7) {
                routeControl.setKeepInProgressStatus(true);
                writeModuleBudgetProtectionInLicenseAndGarmentInsuranceIsApplicable(routeStop);
                return;
            }
        }

        // Global re-invoicing needs all four conditions: the direct-all-services module, the FAKT
        // module, invoice frequency ID 5, and an original driving date later than the customer's
        // maximum cut-off date (a comparison result above 0).
        if (getInvoiceSettingAndModulesReader().hasModuleDirectInvoiceAllServices()
                && getInvoiceSettingAndModulesReader().isModuleFAKT()
                && routeStop.getCustomer().getInvoiceFrequency().getID() == 5
                && (ABSDateUtils.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0) ) {
            // If customer has global invoicing and stop has pre-invoiced services it will be re-invoiced globally
            int credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
            // Only credited values below 0 or equal to 2 are re-invoiced. Any other value, such as
            // 0 or 1, leaves the stop untouched.
            if (credited < 0 || credited == 2) {
                getInvoiceEntities().setDirectInvoiceAllServices(true);
                generateDirectAllServices(routeStop, stop);
            } else {
                //This stop has already been invoiced with the Global Invoice
                //We ignore this stop
            }
        } else {
            // Normal direct invoicing clears the all-services flag and uses frequency 0 before
            // invoicing the stop per business unit.
            getInvoiceEntities().setDirectInvoiceAllServices(false);
            getInvoiceEntities().setInvoiceFrequency(new InvoiceFrequency(0));
            processStop(routeStop, stop);
        }
    }

    private void generateDirectAllServices(RouteStop routeStop, Stop stop) throws ServerArchipelException{
        invoiceEntities.setDirectInvoiceAllServices(true);
        if (sessionPerInvoicingBU == null) {
            sessionPerInvoicingBU = new HashMap();
        }

        /* identifying the invoice business unit according to first found activity */
        Customer customer = routeStop.getCustomer();
        // The invoicing business unit comes from the customer's first activity. get(0) throws if
        // the customer has no activities.
        BusinessUnit invoicingBUFromCA = customer.getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
        Session ds;
        // The first time a business unit is seen, it is loaded, a dummy session is created for its
        // plant, and the session takes the current user profile, the loaded plant and that
        // business unit.
        if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
            pdBusinessUnit.loadInfo(invoicingBUFromCA);
            ds = serverSessionMgr.createDummySession(invoicingBUFromCA.getPlant());
            ds.setSysUserProfile(session.getSysUserProfile());
            pdPlant.loadInfo(invoicingBUFromCA.getPlant());
            ds.setBusinessUnit(invoicingBUFromCA);
            sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
        } else {
            // The loop starts from a placeholder with ID -1 and walks the keys until it meets one
            // equal to the looked-up unit. That cached, already loaded instance then replaces the
            // one read from the activity.
            Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
            BusinessUnit invoicingBU = new BusinessUnit(-1);
            while (itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
                invoicingBU = (BusinessUnit) itInvoicingBUFromCA.next();
            }
            invoicingBUFromCA = invoicingBU;
            ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
        }

        // Frequency 5 matches the frequency ID checked in processRouteStop.
        InvoiceFrequency invoiceFrequencyAllServices = new InvoiceFrequency(5);
        
        try {
            // The nested session switches to the invoicing unit's session. The finally block
            // always ends it, even when generation throws.
            ServerSessionMgr.startNestedSession(ds);

            CustomerInvoiceGeneratorPeriodical cig = Main.getBean(CustomerInvoiceGeneratorPeriodical.class);
            cig.setParentAbstractInvoiceGenerator(this);
            InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
            custParams.setCustomer(customer);
            // Unlike processStop, this path checks free-of-charge items and passes invoice type 1
            // with the customer-changed flag set.
            custParams.setCheckFreeOfCharge(true);
            custParams.setStop(stop);
            custParams.setRouteStop(routeStop);
            custParams.setRouteControl(stop.getRouteControl());
            custParams.setRoute(routeStop.getRoute());
            custParams.setInvoiceType(1);
            custParams.setCustomerChanged(true);
            // Extra names come from the customer when it has an invoice address, otherwise from
            // its debtor.
            custParams.setExtraName1(customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1());
            custParams.setExtraName2(customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

            // This mutates the shared global parameter object, which processStop also passes on.
            invoiceParametersForGlobalUseDTO.setInvoiceDate(invoiceDate);
            
            invoiceEntities.setInvoiceFrequency(invoiceFrequencyAllServices);
            //CutOffDate (DrivingDate) is still the same for all stops of a customer...
            InvoiceParametersForPeriodicalInvoiceDTO globalParam = new InvoiceParametersForPeriodicalInvoiceDTO();
            globalParam.setInvoiceDate(invoiceParametersForGlobalUseDTO.getInvoiceDate());
            globalParam.setInvoiceFrequency(invoiceFrequencyAllServices);
            // Both the invoice date and the cut-off date equal the route control's driving date.
            globalParam.setCutOffDate(invoiceDate);
            globalParam.setInvoiceBU(invoicingBUFromCA);
            globalParam.setPwbSelection(2);
            cig.setGlobalParam(globalParam);

            // Only activities invoiced by the chosen business unit are handed to the generator.
            invoiceEntities.setCustomerActivities(pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), globalParam.getInvoiceBU().getID(), null, -1, -1));

            // Locker management data is attached to the customer before generation.
            CustomerLockerManagement clm = pdCustomerLockerManagement.loadIfExists(customer.getID());
            customer.setCustomerLockerManagement(clm);
            
            cig.doGenerate(customer, invoiceEntities, custParams);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }
    
    private void processStop(RouteStop routeStop, Stop stop) throws ServerArchipelException{
        Customer customer = routeStop.getCustomer();
        // The customer is locked and refreshed once, before any business unit is invoiced.
        pdCustomer.lockAndGetUpdateInfo(customer);

        //getAllInvoiceBUForCustomer -> on CA / gets all InvoiceBUs for valid activities
        ArrayList<Long> invoiceBusinessUnitIDs = pdCustomerActivities.getAllInvoiceBUForCustomer(customer.getID());
        // One invoice run per invoice business unit of the customer's valid activities. An empty
        // list produces no invoice for the stop.
        for ( Long buID : invoiceBusinessUnitIDs){
            BusinessUnit invoiceBU = new BusinessUnit(buID);
            pdBusinessUnit.loadInfo(invoiceBU);

            // A new customer generator bean is fetched for every business unit, so no generator
            // state carries from one unit to the next.
            AbstractCustomerInvoiceGenerator<RouteStop> cig = Main.getBean(CustomerInvoiceGeneratorRouteControlEU.class);
            cig.setParentAbstractInvoiceGenerator(this);

            InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
            custParams.setCustomer(customer);
            custParams.setCheckFreeOfCharge(false);
            custParams.setStop(stop);
            custParams.setRouteStop(routeStop);
            custParams.setRouteControl(stop.getRouteControl());
            custParams.setRoute(routeStop.getRoute());
            custParams.setExtraName1(customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1());
            custParams.setExtraName2(customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

            // The shared global parameters get the current invoice date and are reused for each
            // business unit. The business unit itself travels in the customer parameters.
            invoiceParametersForGlobalUseDTO.setInvoiceDate(invoiceDate);
            cig.setGlobalParam(invoiceParametersForGlobalUseDTO);

            custParams.setInvoiceBU(invoiceBU);
            cig.setParameters(custParams);
            cig.doGenerate(routeStop, invoiceEntities, custParams);
        }
    }

}
