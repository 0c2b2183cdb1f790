package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService 
{
	private PDStatus pdStatus;
	private PDConsignmentNote pdConsignmentNote;
	private PDPackingNote pdPackingNote;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDBusinessUnit pdBusinessUnit;
    private PDPlant pdPlant;
    private PDRoute pdRoute;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDTransportArticle pdTransportArticle;
    private PDCommunicationMethod pdCommunicationMethod;
    private PDUniqueItemRoute pdUniqueItemRoute;
    
    private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    
    /**
     * Builds an unsaved packing note in the in-progress status ("PN"/"20") for a weighing ticket
     * and distribution point. Note number 0 and the -1 IDs mark it as not yet numbered or linked.
     * The delivery date, route control, route, stop and stop number are set last, because they
     * depend on the route lookup.
     */
    public PackingNote createPackingNoteFromWeighingTicket(WeighingTicket wt, DistributionPoint dip) throws ServerArchipelException{
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0L);
		packNote.setEmployee(wt.getEmployee());
		packNote.setProductionDate(wt.getWeighingDate()); //pickup date = date on the weighing header
		packNote.setStatus(new Status(getPackingNoteInProgressStatus()));
		packNote.setRemark(dip.getRemarkOnDeliveryNote());
		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());		
		packNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));		
		packNote.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
		packNote.setProcessBU(wt.getProcessBU());
		packNote.setCleanReturn(false);
		packNote.setSequenceNumber((byte)1);
		packNote.setDeadline(null);
		packNote.setOccupancy(dip.getDepartment().getOccupancy());
		packNote.setInvoiceBU(wt.getInvoiceBU());
		// This runs before setDeliveryDate further down, so it receives whatever delivery date a
		// new PackingNote holds at this point, not the date chosen below.
		packNote.setEndDateForUse(packNote.getDeliveryDate());
		packNote.setOrigin(8); // origin: weighing ticket
		packNote.setCorrectedNoteNumber(0L);
		
		packNote.setReferenceNumber(null);
		packNote.setReturnDateLoan(null);
		packNote.setConsignmentNoteID(-1L); // not yet linked to a consignment note
		packNote.setStraightEvenReturn(false);
		packNote.setNoOfGarmentsInLocker(0);
		packNote.setNoOfLockers(0);
		
		packNote.setBulkPackingNoteID(-1L);
		packNote.setFreeOfChargeReason(null);
		
		packNote.setWeighingTicket(wt);
		
		packNote.setInternalProcessingBU(wt.getInternalProcessingBu());
		
		Date currentDate = Date.valueOf(LocalDate.now());
		UniqueItemRoute uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), wt.getLastInDate(), dip.getID());
		Date deliveryDate = uir.getPlannedOutDate();
		
		// planned delivery date lies in the past: determine the return route from today on
		if(deliveryDate!=null && ABSDateUtils.compareSQLDates(deliveryDate, currentDate) < 0) {
			uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), currentDate, dip.getID());
			deliveryDate = uir.getPlannedOutDate(); 
    	}
		
		if(deliveryDate==null)
			deliveryDate = wt.getDeliveryDate(); //no planned date: take the delivery date of the weighing ticket
			
		RouteControl routeControl = uir.getPlannedOutRouteControl();
		Stop stop = uir.getPlannedOutStop();
		Route route = uir.getPlannedOutRoute();
		RouteStop routeStop = uir.getPlannedOutRS();
			
		// The route control, stop, route and route stop planned on the unique item route are used
		// as they are. Only when no route control was planned is one derived here, and then the
		// stop is always recomputed, even if the route already had one.
		if(routeControl==null) {
			if(routeStop==null || route==null) {
				//first look for a route stop with the delivery point, then without
				routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, dip.getDeliveryPoint().getID(), wt.getProcessBU().getID());
				if(routeStop==null) 
					routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, -1L, wt.getProcessBU().getID());
				route =  routeStop==null ? null : routeStop.getRoute();
	    	}
			if(route!=null)
				routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			
			// ROUTECONTROLCREATION set to 1 stops a new route control from being created; any
			// other value, including 0, allows it when a route is known.
			if(routeControl==null) {
				int val = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION");
				boolean createRouteControl = val!=1;
				if(route != null && createRouteControl)  {
					PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
					routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate);
				}
			}
			if(routeControl!=null) {
				stop = billingService.getStopForRouteControlAndCustomer(wt.getCustomer(), routeControl, routeStop);
			} else {
				stop = pdStop.getStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate);
				if(stop!=null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
					routeControl = stop.getRouteControl();
					route = routeControl.getRoute();
					routeStop = null;
				}
			}
		}
		packNote.setDeliveryDate(deliveryDate);
		packNote.setOriginalDate(packNote.getDeliveryDate());
		packNote.setRouteControl(routeControl);
		packNote.setRoute(route);
		
		packNote.setStop(stop);
		// The stop number comes from the stop if there is one, otherwise from the route stop,
		// otherwise 0.
		if(stop!=null)
			packNote.setStopNumber(stop.getStopNumber());
		else
			packNote.setStopNumber(routeStop==null ? 0 : routeStop.getStopNumber());
		return packNote;
	}
    
    public long getPackingNoteInProgressStatus() throws ServerArchipelException {
		return appServerCache.getStatusID("PN", "20", getSession().getLocale());		
	}
    
    
    public Status getStatusWithinTrans(String type, String code) throws ServerArchipelException {    	
    	Status status = getStatus(type, code);
    	pdStatus.load(status);
    	return status;
    }
    
    public Status getStatus(String type, String code) throws ServerArchipelException {    	
    	Status status = new Status();
    	status.setStatusType(type);
    	status.setCode(code);
    	
       	pdStatus.loadByUniqueIndex(status);
       	return status;
    }

    
	/**
	 * Returns true when standard delivery lines of the customer's product list hold a week,
	 * year-week or date stop on the given date. An onlyDistributionPointId of -1 checks every
	 * distribution point. Without checkIfExistOtherSDL the first stopped line decides. With it,
	 * the first matching line without a stop makes the result false, but a later stopped line can
	 * still make it true if that stop-free line came after one. With no product list the result is
	 * false.
	 */
	public boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId, long productID, long sizeDefinitionID, long finishingMethodID, boolean checkIfExistOtherSDL) throws ServerArchipelException
	{
		boolean notOkToCreateDeliveryVariation = false;
		ArrayList<StandardDeliveryLine> SDLs;
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), customerID, productID, sizeDefinitionID, finishingMethodID); 
		if(plpc!=null)
		{
			long plpcID = plpc.getID();
			SDLs = pdStandardDeliveryLine.getAllSDLsFromPLPCMinimal(plpcID, date);
			for(StandardDeliveryLine line: SDLs) {
				if(onlyDistributionPointId==-1 || line.getStandardDelivery().getDistributionPoint().getID()==onlyDistributionPointId) {
					if(line.getWeekStop(date)!= null || line.getYearWeekStop(date)!=null || line.getDateStop(date)!=null) {
						notOkToCreateDeliveryVariation = true;
						if(!checkIfExistOtherSDL) //no need to check the other lines
							return notOkToCreateDeliveryVariation;
					} else if(checkIfExistOtherSDL) { //a line without a temporary stop allows a new delivery variation
						notOkToCreateDeliveryVariation = false;
						break;
					}
				} 
			}	
		}
		return notOkToCreateDeliveryVariation;
	}
	
	
	/**
	 * When pnsForConsignment is null, the packing notes are loaded with the given filters, where
	 * -1 means no route or delivery point filter. Nothing is created while any note is still in
	 * status 10, 20 or 25; the whole customer is skipped and an empty list is returned. Otherwise
	 * there is one consignment note per group key.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route route,
			RouteStop routeStop, long minDepartmentNr, long maxDepartmentNr,
			String minDelPoint, String maxDelPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String pnReference, List<PackingNote> pnsForConsignment) throws ServerArchipelException
	{
		
		displayRouteAndCustomerForConsignmentNote(proxyPL, customer, routeStop);
				
		List<ConsignmentNote> consNotes = new ArrayList<ConsignmentNote>();
		int consignmentNoteLevel = customer.getConsignmentNoteLevel();
		
		if(route==null && routeStop!=null)
			route = routeStop.getRoute();
		
		if(pnsForConsignment==null) {
			pnsForConsignment = pdPackingNote.getNotesForConsignment(customer.getID(), deliveryDate, minDepartmentNr, maxDepartmentNr,
				minDelPoint, maxDelPoint, consignmentNoteLevel, onDeliveryDateOnly, (routeStop==null || routeStop.getDeliveryPoint()==null ? -1 : routeStop.getDeliveryPoint().getID()), 
				(route==null ? -1 : route.getID()), pnReference);	
		}
		
		if(pnsForConsignment==null || pnsForConsignment.isEmpty()) {				
			if(proxyPL!=null)
				proxyPL.setMessage("\t"+getResourceBundle().getString("No_delivery_note"));
			return consNotes;
		}
		
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		
		// These three statuses mean a note is not finished yet, so a consignment note cannot be
		// made for the customer.
		List<PackingNote> notProcessedPNs = pnsForConsignment.stream().filter((pn) -> pn.getStatus().getID()==statusInProgress || pn.getStatus().getID()==statusPackingNote || pn.getStatus().getID()==statusPacked).collect(Collectors.toList());
		
		notProcessedPNs.forEach((pn) -> displayNotProcessedPN(proxyPL, customer, pn));	
		if(!notProcessedPNs.isEmpty())
			return consNotes; //no consignment note while packing notes are not processed yet
		
		Route detRoute = route;
		RouteStop detRouteStop = routeStop;
		Map<String, List<PackingNote>> pnPerConsNoteLevel = pnsForConsignment.stream().collect(Collectors.groupingBy((pn->groupByConsignmentNoteLevelAndRoute(consignmentNoteLevel, pn))));
		for (Map.Entry<String,List<PackingNote>> entry : pnPerConsNoteLevel.entrySet()) 
		{				
			List<PackingNote> pnList = entry.getValue();		
			displayConsignmentNoteInfo(proxyPL, consignmentNoteLevel, pnList);		
			
			// With no route given, each group takes the route and stop number of its note with the
			// latest delivery date. The stop number goes on a new, unsaved RouteStop.
			if(route==null) { //no route given: take the route of the packing note with the latest delivery date
				Optional<PackingNote> packingNoteWithMaxDeliveryDate = pnList.stream().max(Comparator.comparing(PackingNote::getDeliveryDate));
				PackingNote pnWithMaxDeliveryDate = null;
				if(packingNoteWithMaxDeliveryDate.isPresent())
					pnWithMaxDeliveryDate = packingNoteWithMaxDeliveryDate.get();
				else
					return new ArrayList<ConsignmentNote>();
				
				detRoute = pnWithMaxDeliveryDate.getRoute();
				detRouteStop = new RouteStop();
				detRouteStop.setStopNumber(pnWithMaxDeliveryDate.getStopNumber());
			}
							
			ConsignmentNote consNote = createConsNoteAndLinkPackingNotes(proxyPL, deliveryDate, customer, detRoute, detRouteStop, externalOrderNumber, pnList);			
			consNotes.add(consNote);
		}		
		return consNotes;
	}
	
	private void displayRouteAndCustomerForConsignmentNote(ProxyCallbackProgressListener proxyPL, Customer customer, RouteStop routeStop) {
		String rsStr = (proxyPL==null || routeStop==null) ? "" : getResourceBundle().getString("Stop")+" "+ routeStop.getStopNumber() +", ";
		if(proxyPL!=null)
			proxyPL.setMessage(rsStr+ getResourceBundle().getString("Customer")+" "+ customer.getNumber() + " " + customer.getName());
		
	}
	
	private void displayConsignmentNoteInfo(ProxyCallbackProgressListener proxyPL, int consignmentNoteLevel, List<PackingNote> pnList) {
		if(proxyPL!=null) 			
		{
			proxyPL.setMessage("\t\t"+getResourceBundle().getString("Department")+" "+ pnList.get(pnList.size()-1).getDistributionPoint().getDepartment().getNumber()+", " +
			getResourceBundle().getString("Cons_Point")+" "+ pnList.get(pnList.size()-1).getDistributionPoint().getDistributionPointNumber()+", " + 
			getResourceBundle().getString("Note")+" "+ pnList.get(pnList.size()-1).getNoteNumber());					
			if(consignmentNoteLevel==3) //group per delivery point
				proxyPL.setMessage("\t"+getResourceBundle().getString("DeliveryPoint")+" "+ pnList.get(0).getDeliveryPoint().getCode() + " " + pnList.get(0).getDeliveryPoint().getDescription());
		}
	}
	
	
	private void displayNotProcessedPN(ProxyCallbackProgressListener proxyPL, Customer customer, PackingNote pn) {
		if(proxyPL!=null)
			proxyPL.setMessage("\t"+getResourceBundle().getString("noConsignmentNote")+" "+ customer.getNumber() + " "+getResourceBundle().getString("notProcessedPN")+" "+ pn.getNoteNumber());
	}
	
	/**
	 * Builds the group key from the customer's consignment note level: 1 customer, 2 department, 3
	 * delivery point, 4 reference number; any other level gives "". With CONSIGNMENTNOTEPROCEDURE
	 * 4 the route ID goes in front, for example "12-345", so notes of the same department on
	 * different routes get separate consignment notes. At level 4, notes with a null reference
	 * number share one key.
	 */
	private String groupByConsignmentNoteLevelAndRoute(int consignmentNoteLevel, PackingNote pn) {
		String levelString="";
		if(consignmentNoteLevel == 2) //group per department
			levelString = String.valueOf(pn.getDepartment().getID());
		else if(consignmentNoteLevel == 3)//group per delivery point
			levelString = String.valueOf(pn.getDeliveryPoint().getID());
		else if(consignmentNoteLevel == 4)//group per reference number
			levelString = pn.getReferenceNumber();
		else if(consignmentNoteLevel == 1) //only one per customer
			levelString = String.valueOf(pn.getCustomer().getID());
		
		if(getConsNoteProcedureSS() == 4)//per route: the route is part of the group key
			return String.valueOf(pn.getRoute().getID()) + "-" + levelString;
		else
			return levelString;
	} 
	
	/**
	 * A failed read of the setting is only logged and gives 0, which leaves the route out of the
	 * group key.
	 */
	private int getConsNoteProcedureSS() {
		int consNoteProcedure  = 0;
		try {
			consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		return consNoteProcedure;
	}
		
	/**
	 * All notes must share the group key, because department, delivery point, reference number and
	 * business unit are all taken from the first note. The list must not be empty. The consignment
	 * note is created first so its ID can be written onto the packing notes.
	 */
	public ConsignmentNote createConsNoteAndLinkPackingNotes(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route detRoute, RouteStop detRouteStop, String externalOrder, List<PackingNote> notes) throws ServerArchipelException 
	{
		PackingNote firstPackingNote = notes.get(0);		
		int consignmentNoteLevel = customer.getConsignmentNoteLevel();
		Department dep = consignmentNoteLevel == 2 ? firstPackingNote.getDepartment() : null; //group per department
		DeliveryPoint dp = consignmentNoteLevel == 3 ? firstPackingNote.getDeliveryPoint() : null;//group per delivery point		
		
		ConsignmentNote consNote = new ConsignmentNote();			
		consNote.setDeliveryDate(deliveryDate);
		consNote.setBusinessUnit(firstPackingNote.getProcessBU());
		consNote.setCustomer(customer); 
		
		// A communication method with no code is treated as not loaded and is loaded here, before
		// the note is created.
		if(customer.getCommunicationMethod()!=null && customer.getCommunicationMethod().getCode()==null) 
			pdCommunicationMethod.loadInfo(customer.getCommunicationMethod()); 
		
		consNote.setDepartment(dep);
		consNote.setDeliveryPoint(dp);
		consNote.setRoute(detRoute);
		consNote.setStopNumber(detRouteStop==null ? 0 : detRouteStop.getStopNumber());		
		
		if(consignmentNoteLevel == 4) 
			consNote.setExternalOrder(firstPackingNote.getReferenceNumber()); //group per reference number
		else 
			consNote.setExternalOrder(externalOrder);	
		
		// The EDI status is set to 1 only when grouping by reference and the reference is not
		// empty.
		if(consignmentNoteLevel==4 && firstPackingNote.getReferenceNumber()!=null && !firstPackingNote.getReferenceNumber().isEmpty())
			consNote.setEdiStatus(1); 
		
		long id = pdConsignmentNote.create(consNote);
		consNote.setID(id);			
		pdPackingNote.setNotesForConsignment(notes, consNote.getID());
		
		if(proxyPL!=null) 
			proxyPL.setMessage("\t"+getResourceBundle().getString("ConsignmentNote")+" "+ consNote.getNoteNumber());		
		
		return consNote;		
	}
	
	/**
	 * Makes a session for the plant of the given business unit. The workstation and user profile
	 * come from the current session, so the caller must have a session.
	 */
	public Session createDummySessionForDeliveryNoteProcessing(long processBusinessUnitId) throws ServerArchipelException{
		BusinessUnit processingBusinessUnit = new BusinessUnit(processBusinessUnitId);
		pdBusinessUnit.load(processingBusinessUnit );
    	pdPlant.load(processingBusinessUnit.getPlant());
		Session dummySession = serverSessionMgr.createDummySession(processingBusinessUnit.getPlant());  		
		dummySession.setBusinessUnit(processingBusinessUnit);
		dummySession.setWorkstation(getSession().getWorkstation());
		dummySession.setSysUserProfile(getSession().getSysUserProfile());
    	return dummySession;				
	}
	
	/**
	 * Same call with null as the last argument.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, List<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {		
		return generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli, null);
    
	}
}
