package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
    private PDConsignmentNote pdConsignmentNote;
    private PDPackingNote pdPackingNote;
    private PDWeighingTicket pdWeighingTicket;
    private PDCustomer pdCustomer;
    private PDStop pdStop;
    private PDCommunicationMethod pdCommunicationMethod;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * One entry is added per route control, customer and distribution point. The same point can
     * appear once for each route control it is returned for.
     */
    public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, ArrayList distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException {
        ArrayList<PackingNote> data = null;
        Session dummySession = getSession();
        // With a processing business unit, a dummy session for that unit replaces the caller's
        // session. With zero or less, the current session is kept.
        if (processingBusinessUnitId > 0) {
            dummySession = deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);
        }
        DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
        PropertiesChecked dnpProp = new PropertiesChecked(null);
        dnpProp.setProperty("dialogCode", "ComplenenessCheckScansAndCounts");
        dnp.initialize(dnpProp);
        Date deliveryDate =  ABSDateUtils.fromLongToDate(deliveryDateL);
        CustomerLink cust = null;
        RouteControl rcOrig = null;
        ArrayList<DistributionPoint> distributionPointsList = null;
        PackingNote pn = null;
        long distributionPointID = -1;
        long delPointID = -1;
        DistributionPoint distribPoint = null; 
        long packingNoteId = -1;
        Iterator itCust = null;
        Iterator<DistributionPoint> itDip2 = null;
        Customer customer = null;
        Iterator itRC = routeControls.iterator();
        while (itRC.hasNext()) {
            rcOrig = (RouteControl)itRC.next();
            long routeControlID = rcOrig.getID();
            itCust = customers.iterator();
            while( itCust.hasNext() ) {
                cust = ((CustomerLink) itCust.next());
                distributionPointsList = dnp.getDistinctDistributionPoints(
                cust.getID(), deliveryDate, routeControlID,
                customerDeliverypointsToBeProcessed,departments,distributionPoints,processingBusinessUnitId);
                // Customers without distinct distribution points for this route control and date
                // add nothing to the result.
                if (distributionPointsList != null && !distributionPointsList.isEmpty()) {
                    customer = new Customer(cust.getID());
                    customer.setNumber(cust.getCustomerNumber());
                    customer.setName(cust.getName());
                    itDip2 = distributionPointsList.iterator();
                    while (itDip2.hasNext()) {
                        distribPoint = itDip2.next();
                        distributionPointID = distribPoint.getID();
                        distributionPointID = distribPoint.getID();
                        // A distribution point without a delivery point is looked up with -1 as
                        // its delivery point ID.
                        delPointID = (distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1);
                        packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, processingBusinessUnitId, deliveryDate, processingPlantDepartment.getID(), internalBusinessUnitId, true);
                        // An existing in-progress packing note is loaded for display. Otherwise a
                        // placeholder with ID -1 carries the distribution point and customer, so
                        // the entry can still be shown as having no note.
                        if (packingNoteId > 0) {
                            pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
                        } else {
                            pn = new PackingNote(-1);
                            // This writes the customer onto the department of the distribution
                            // point that was returned, which changes that object in place.
                            distribPoint.getDepartment().setCustomer(customer);
                            pn.setDistributionPoint(distribPoint);
                        }

                        // The result stays null, not empty, when nothing was found for any route
                        // control or customer.
                        if (data==null) data = new ArrayList<PackingNote>();
                        data.add(pn);
                    }
                }
            }
        }
        return data;
    }
        
    @AbsTransactional(doCommit = true)
    public List addScansToDeliveryNote(long packingNoteID,long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID,long internalBUID, long invoiceBUID) throws ServerArchipelException {
        return Main.getBean(DeliveryScansToPNProcessor.class).addScansToDeliveryNote(packingNoteID,businessUnitID,distributionPointID,deliveryPointID,routeControlID,plantDepartmentID,internalBUID,invoiceBUID);
    }

    @AbsTransactional(doCommit = true)      
    public void generatePackingNotesForCustomerOrders(CallbackObject pl, ArrayList<DistributionPoint> distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
        String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {

        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);      
        Date productionDate =  ABSDateUtils.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSDateUtils.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // Only the first generation path is used here, with the fixed argument 1 and no route or
        // customer filters. The form variant below passes its full selection range.
        packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate, packDeadlineDate, null, 1, null, 
            ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null, minPackingDepartmentCode, maxPackingDepartmentCode, isSplitByReference);
    }

    @AbsTransactional(doCommit = true)      
    public void generatePackingNotesFromGeneratePNForm(CallbackObject pl, int selectionType, int sortingType, 
        long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, 
        String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, 
        long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, 
        long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
        String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, 
        long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference)
        throws ServerArchipelException {          
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date productionDate =  ABSDateUtils.fromLongToDate(lproductionDate);
        // A deadline of zero or less means no pack deadline and passes null. The customer-order
        // variant above converts the value without this check.
        Time packDeadlineDate = (lpackDeadlineDate > 0 ? ABSDateUtils.fromLongToTime(lpackDeadlineDate) : null); 
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);    
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        try {
            packingNoteGenerator.generatePackingNotesFromGeneratePNForm(pl, selectionType, sortingType, 
            plantID, businessUnitID, deliveryDate, skipDepartments, stdDelOnly, 
            minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
            minCustomerNumber, maxCustomerNumber, minDepartmentCode, 
            maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
            minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate, includeHolidayUsageFactor, dialogCode, ssRestrictGeneratePN, false, isSplitByReference);
        } catch (ProcessCancelledException pce) {
            // The cancel is logged and then rethrown, so the committing transaction sees the
            // exception instead of a normal return.
            ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
            throw pce;
        }
    }

    @AbsTransactional(doCommit = true)  
    public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
        deliveryService.generatePackingNotes(pl, dtoGeneratePackingNote);
    }
    
    @AbsTransactional(doCommit = true)      
    public List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly, String pnReference) throws ServerArchipelException {
        
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> consNotes = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {    
            proxyPL.startProcess();    
            proxyPL.setNoOfUnitsBar(1);            
            Customer customer = new Customer(customerID);
            pdCustomer.loadInfo(customer);
            if(customer.getCommunicationMethod() != null) {
                    pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
            }
            consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, externalOrderNumber, onDeliveryDateOnly, pnReference, null);
            proxyPL.incrementBar();
        } catch(ServerArchipelException e) {
          	proxyPL.setErrorMessage(e.getMessage());
          	ExceptionHandlerServer.handle(e, "", "", false, true);
            return consNotes;
        } finally {
          	proxyPL.endProcess(getSession());
        }
        return consNotes;
}
    
    public List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        ArrayList<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
        // The progress listener is optional here. Every call on it is guarded because pl may be
        // null.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        try {    
            if(proxyPL != null) proxyPL.startProcess();   

            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(routeID, deliveryDate));
            
            if(routeStopList == null || routeStopList.isEmpty()) {
                if(proxyPL != null) proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate"));
                return notes;
            }
            if(proxyPL != null) proxyPL.setNoOfUnitsBar(routeStopList.size());            
            for(RouteStop routeStop : routeStopList) {  
                // The stop is given the requested route before generation, because the stops
                // loaded for one route carry no route of their own here. The range variant below
                // does not set it.
                routeStop.setRoute(new Route(routeID));
                // A direct this-call would skip the proxy and its transaction annotation, so every
                // stop would run inside the caller's context.
                DeliveryMgr transactionalMirror = runThroughProxy(this);
                // Each stop goes through the proxy so its REQUIRES_NEW transaction commits on its
                // own. Stops that finished before a failure stay committed, and their notes stay
                // in the returned list.
                transactionalMirror.innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop , externalOrderNumber);                 
                if(proxyPL != null) proxyPL.incrementBar(); 
            }
        } catch(Exception e) {            
            // Every exception, including a cancel, is reported on the listener and handled here,
            // so the caller gets the partial list instead of an exception.
            if(proxyPL != null) proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true);
            return notes;
        } finally {
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }    
        return notes;
    }    
    
    // Called through the proxy so that each route stop is committed in its own transaction
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerGenerateConsignmentNoteForCustomer(List<ConsignmentNote> notes, ProxyCallbackProgressListener proxyPL, long ldeliveryDate, Customer customer,
        RouteStop routeStop, String externalOrderNumber) throws ServerArchipelException {       
        // The customer is taken from the route stop; the customer parameter is not used. Null
        // results add nothing to the shared list.
        List<ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, ABSDateUtils.fromLongToDate(ldeliveryDate),routeStop.getCustomer(), null, routeStop, -1, -1, null, null, externalOrderNumber, false, null, null);                 
        if (notesGenCons != null) notes.addAll(notesGenCons);
    }
    
    public List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>(); 
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {    
            proxyPL.startProcess();   
            
            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate));
            
            if(routeStopList == null || routeStopList.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate"));
                // Returns null when no stops are found, while the single-route variant returns an
                // empty list. Callers need to handle both.
                return null;
            }
            proxyPL.setNoOfUnitsBar(routeStopList.size());          
            for(RouteStop routeStop : routeStopList) {       
                DeliveryMgr transactionalMirror = runThroughProxy(this);                                
                transactionalMirror.innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);              
                proxyPL.incrementBar();
            }
        } catch(Exception e) {  
            // On any failure the caller gets null, not the partial list, even though stops already
            // processed have committed. The single-route variant returns the partial list instead.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }    
        return notes;
    }  
        
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
    }
    
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
    }
    
    public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
    }
    
    @AbsTransactional(doCommit = true)
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);   
        
        WeighingTicket wt = obj;
        boolean chargeSoilWeightOnDeliveryDate = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
        // A soil ticket with no delivery date gets the next delivery date for its customer,
        // starting the day after weighing. For example, weighing on the 10th starts the search on
        // the 11th. Tickets that already have a date are left unchanged.
        if (chargeSoilWeightOnDeliveryDate && wt.isSoilTicket() && wt.getDeliveryDate() == null) {
            wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(wt.getWeighingDate(),1), wt.getCustomer().getID(),-1L,1,true,false));
        }
        return pdWeighingTicket.create(obj);          
    }  
    
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
        return pdWeighingTicket.isTransferTicket(weighingTicketID);
    }
    
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }
    /**
     * Lists and deletes the weighing tickets that match the status flags and date. Each deletion
     * commits on its own, and progress is reported line by line.
     */
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {                
        Date date = ABSDateUtils.fromLongToDate(ldate);                
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        List <WeighingTicket> weighingTickets = null;
        int deleted = 0;
        try { 
        	proxyPL.startProcess();       
        	proxyPL.setMessage(LocalDateTime.now()+ " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
        	proxyPL.setMessage(" ");
        	proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " " + (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") +  (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " " + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
        	proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date); 
        	proxyPL.setMessage(" ");
        	// A failing lookup is logged and reported, but the method does not return here.
        	// weighingTickets stays null, so the empty check below ends the run.
        	try {
                weighingTickets = pdWeighingTicket.getWeighingTicketsForCleanUp(soil, clean, processed, inProgress, cancelled, date);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
        	// The run also stops here when no ticket matches the flags and date, or when the
        	// lookup above failed. endProcess is called here and again in finally.
        	if(weighingTickets == null || weighingTickets.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;        		
        	}
        	proxyPL.setMessage("--------------------------------------------------");
        	proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
        	proxyPL.setMessage("--------------------------------------------------");
        	for (WeighingTicket wt : weighingTickets) {
        		// Going through the proxy gives each removal its own REQUIRES_NEW transaction.
        		// Tickets deleted before a cancel or failure stay deleted, and deleted counts
        		// exactly those.
        		DeliveryMgr transactionalMirror = runThroughProxy(this);
        		transactionalMirror.removeWeighingTicket(wt);
        		deleted++;
        		proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()),10) + "     " + String.valueOf(wt.getWeighingDate()));
        	}    
            proxyPL.setMessage("--------------------------------------------------");
        	proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message42"));
        } catch (ProcessCancelledException pce) {
            // Reports how many tickets were removed before the cancel. Those removals are already
            // committed, so nothing is rolled back here.
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
            return;
        } catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    		return;
    	} finally {
            proxyPL.endProcess(getSession());
    	}   
    }

    /**
     * REQUIRES_NEW takes effect only when this is called through the proxy, as the clean-up loop
     * does. A plain this-call would run in the current transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        pdWeighingTicket.remove(wt.getID());     
    }
}
