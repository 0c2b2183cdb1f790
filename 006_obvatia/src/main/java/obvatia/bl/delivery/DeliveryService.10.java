package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDPlantDeptPerCustActDept;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {
	
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRoute pdRoute;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDDeliveryScan pdDeliveryScan;
	private PDCustomerActivities pdCustomerActivities;
	private PDCustomerProcessList pdCustomerProcessList;
	private PDBatchJobContent pdBatchJobContent;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private PDWEBUserCustomer pdWEBUserCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, 
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints,
			long plantDepartmentID, ArrayList deliveryScans,
			BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort,
			long processBU, String dialogCode, long internalBusinessUnitId,
    		long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode,
            boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, Date deliveryDate, 
            Date deliveryScansReferenceDate) throws ServerArchipelException {
		
		ArrayList errors = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);	
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		
		if(progress!=null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "GenerateDeliveryNotes", getSession());	
			proxyPL.startProcess();
		}
		
		// The batch job path with internal calculation applies only when the batch job content
		// belongs to a stored batch job and the INTERNALCALC module is licensed; every other call
		// takes the general path.
		if(isFromOSB(bjc) && hasInternalCalc) {
			errors = generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, 
					plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, 
                    dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryPointsPerCustomerId, noOfColli, deliveryDate, deliveryScansReferenceDate);
		}else {
			errors = generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, 
		    		routeControls, customers, departments, distributionPoints,
		    		deliveryDate, plantDepartmentID, deliveryScans, 
		    		bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, 
		    		internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
		}
		
		
		// The progress run is closed whatever the outcome, but only when it was opened above; an
		// exception thrown by generation skips this.
		if(proxyPL!=null) {
			proxyPL.endProcess(getSession());
		}
		
		// Follow-up batch actions run only for a stored batch job content and only when generation
		// reported no errors; a null error list counts as success.
		if (bjc!=null && bjc.getID()>0 && (errors==null || errors.isEmpty())) {
			actionsAfterDeliveryNoteGeneration(bjc);
    	}
		
		return errors;
	}
	
	
	private void actionsAfterDeliveryNoteGeneration(BatchJobContent bjc) throws ServerArchipelException {
		// Status 4 is set both on the object and in the table, so callers holding bjc see the
		// stored value.
		bjc.setStatus(4);
		pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", bjc.getID(), Integer.valueOf(4), 2);
		
		// The parent batch job is set to status 3 only once no other content is left for it, and
		// it is never written again if it already has status 3.
		if(bjc.getBatchJob()!=null && bjc.getBatchJob().getStatus()!=3 && 
				!pdBatchJobContent.hasAnotherBatchJobContent(bjc.getBatchJob().getID())) { 
			pdBatchJobContent.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(), Integer.valueOf(3), 2);
		}
		// Deletion of the customer process list comes last, after both status updates.
		pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
	}


	private ArrayList generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(ProxyCallbackProgressListenerWithLogger proxyPL, long employeeID, 
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints,
			long plantDepartmentID, ArrayList deliveryScans,
			BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, 
			long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
            int noOfColli, Date deliveryDate, Date deliveryScansReferenceDate) throws ServerArchipelException {
		
		ArrayList allErrors = new ArrayList();
		// Only the first customer and first department are used for validation, so both lists must
		// hold at least one entry; an empty list throws IndexOutOfBoundsException.
		long customerID= customers.get(0).getID();
		BusinessUnit processingBU = pdCustomerActivities.getProcessingBUForCustomer(customerID, true);
		CollectionForPlantDeptValidation validationIDs = getPlantDepartmentValidationIDs(internalPlantDepartmentId, customerID, 
				departments.get(0).getID(), processingBU.getID(), internalBusinessUnitId);
		
		// With no matching plant department configuration nothing is generated and the empty error
		// list counts as success, so the caller still marks the batch job content as done.
		if(existsPlantDeptPerCustActConfig(validationIDs)) {		
			// The processing business unit of the customer replaces the processBU passed by the
			// caller.
			ArrayList errors = deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, 
		    		routeControls, customers, departments, distributionPoints,
		    		deliveryDate, plantDepartmentID, deliveryScans, 
		    		bjc, fromBatchDeliveryNote, showAllInOutscanSort, processingBU.getID(), dialogCode, 
		    		internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
			
			if (errors!=null && !errors.isEmpty()) {
				allErrors.addAll(errors);				
			}
		}
		
		return allErrors;		
	}


	private  CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(long plantDepartmentID, long customerID, 
			long departmentID, long processingBuID,  long internalBuID) {
		
		CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
		validationIDs.setPlantDepartmentID(plantDepartmentID);
		validationIDs.setCustomerID(customerID);
		validationIDs.setDepartmentID(departmentID);
		validationIDs.setProcessingBuID(processingBuID);
		validationIDs.setInternalBuID(internalBuID);
		return validationIDs;
	}
	
	
	private boolean isFromOSB(BatchJobContent bjc) {
		return bjc!=null && bjc.getBatchJob()!=null && bjc.getBatchJob().getID()>0;		
	}


	public void updateEmpWhenRequiredAtProcessDn(List<?> alPackingNotes, long employeeID) throws ServerArchipelException {
		int empIDRecordedAtProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("EMPIDRECORDEDATPROCESSDN");
		
		// Nothing is written unless both a real employee and a positive setting are present; with
		// setting 2 the employee is always overwritten, with setting 1 only when the note has
		// none.
		if(employeeID>0 && empIDRecordedAtProcessDN>0) {
			Iterator<?> it = alPackingNotes.iterator();
			PackingNote pn = null;
			
			while(it.hasNext()) {
				pn = (PackingNote) it.next();
				if(empIDRecordedAtProcessDN==2 || (empIDRecordedAtProcessDN==1 && pn.getEmployee()==null)) {
					pdPackingNote.updateEmployeeID(List.of(pn.getID()), employeeID);
				}
				// The colli count is refreshed for every note in the list, whether or not its
				// employee was changed.
				pdPackingNote.updateNumberOfColli(pn);
			}
		}
	}
	
	
	private boolean existsPlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
		
		List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);
		
		// Department-level exceptions take precedence; the activity-level list is consulted only
		// when no exception exists.
		if(plantDepartmentIDs.isEmpty()) {
			plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);
		}
		
		return plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID());
	}
	
	
	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		PackingNoteOperations pnOp = Main.getBean(PackingNoteOperations.class);		
		
		Iterator<ContainersPerStop> it = ar.iterator();
		while(it.hasNext()) {
			ContainersPerStop cps = it.next();
			// The container record is stored first so that its new ID can be linked to the packing
			// notes below.
			cps.setID( genericCreate(cps) );
			
			//get the packing notes and update their colli
			List<PackingNote> pns = pdPackingNote.getPackingNotesForColliUpdate(cps.getStop().getID(), cps.getDistributionPoint().getID());
			// A failure on one packing note is only logged, so the other notes and stops are still
			// processed.
			pns.forEach(	pn -> {
				try {
					pnOp.updateColliAndLinkContainerToPN(pn, cps, true);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});
		}
	}
	
	
	public boolean isSupervisorApprovalRequired(Department department, Customer customer, 
			long webUserID) throws ServerArchipelException {
		//we check if supervisor approval is required
		//1. if the customer-WEBUser link requires workorder approval
		//2. if the department has workordersupapprovalreq = 1
		//3. (if department's workordersupapprovalreq is not 2), check the customer's CustomerInternetOptions - workordersupreq value
		return pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID) || 
				department.getWorkOrderSupApprovalReq()==1 || 
				(department.getWorkOrderSupApprovalReq() !=2 && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq());
		
	}
	
	
	public int getRentAmountPerPLPDip(long plpdId, Date checkRQADate) throws ServerArchipelException {
		return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdId, checkRQADate);
	}
	
	
	public List<Route> getAllRoutesFromRCAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId, Date delDate) throws ServerArchipelException {
		List<Route> routes = pdRoute.getAllRoutesFromRouteControls(sc);
		
		// Visit flags are set only when both a customer and a date are given; otherwise routes
		// come back with the flag unchanged.
		if(customerId>0 && delDate!=null) {
			routes.forEach(route -> {
				checkIsVisited(customerId, delDate, route);
			});
		}		
		return routes;
	}


	private void checkIsVisited(long customerId, Date delDate, Route route) {
		try {
			boolean isVisited = pdRoute.isRouteStopVisited(delDate, customerId, route.getID());
			route.setVisitedByCustomerOnDate(isVisited);
		} catch (ServerArchipelException e) {
			// A failed lookup is logged and that route keeps its previous visit flag.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
	
	
	public List<Object> validatePNL(long noteID, PackingNoteLine pnl) {
		boolean existsDS=false;
		List<Object> result = new ArrayList<>();
		
		//check if the pnl has a delivery scan
		if(pnl.getProduct()!=null && pnl.getProduct().getID()>-1 && 
				pnl.getSizeDefinition()!=null && pnl.getSizeDefinition().getID()>-1 && 
				pnl.getFinishingMethod()!=null && pnl.getFinishingMethod().getID()>-1 && noteID>-1) {
		
			try {
				existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), 
						pnl.getFinishingMethod().getID(), noteID);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		// The result always starts with this flag, followed by whatever the scan check returns.
		result.add(existsDS);
		
		//check if scans have been made for the note line
		List<Object> res = new ArrayList<>();
		try {
			res = pdPackingNoteLine.checkScansPackingNoteLineUniqueItemsForDeliveryNote(pnl.getID());
		} catch (ServerArchipelException e) {
			// On failure the scan check reports false with a count of 0, so the result keeps the
			// same shape.
			res = List.of(false, 0);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		result.addAll(res);
		
		return result;
	}
	

	public ArrayList processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener progressListener, 
			RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {	
		// Notes stay open for later additions when BATCHADDTOEXISTINGNOTE is set; otherwise they
		// are finalized right away.
		boolean finalizePackingNote = !systemSettingsAndModulesMgr.getBooleanSettingValue("BATCHADDTOEXISTINGNOTE");
		//use the BU of the current session
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		
		ArrayList result = new ArrayList();
		
		Map<Date, List<DTODeliveryScan>> deliveryScansPerDrivingDate = getNotProcessedDeliveryScansPerDrivingDateDate(routeControl, plantProcess);
		// Each driving date is generated separately, and its errors are appended to the single
		// result list in map iteration order.
		for (Map.Entry<Date, List<DTODeliveryScan>> entry : deliveryScansPerDrivingDate.entrySet()) {
			Date deliveryDate = entry.getKey();
			List<DTODeliveryScan> deliverScansPerDate = entry.getValue();
			
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>(); 
			ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();
			
			List<RouteControl> routeControls = new ArrayList<>();
			List<CustomerLink> customers = getCustomers(deliverScansPerDate);
			List<DepartmentLink> departments = getDepartments(deliverScansPerDate);
			List<DistributionPointLink> distributionPoints = getDistributionPoints(deliverScansPerDate);
			
			for (DTODeliveryScan ds : deliverScansPerDate) {
				RouteControl rcKey = ds.getRouteControl();
				if(rcKey==null) {
					continue;
				}
				
				// A route control without its own ID but with a route gets the negated route ID,
				// e.g. route 17 becomes key -17, so stops on one route share a key and stay apart
				// from real route controls with positive IDs.
				if(rcKey.getID()<0 && rcKey.getRoute()!=null && rcKey.getRoute().getID()>0) {
					rcKey.setID(rcKey.getRoute().getID() * -1);
				}
				// This relies on RouteControl equality; after the ID rewrite above, scans of the
				// same route count as one route control, and each distinct one is added once in
				// first-seen order.
				if(!routeControls.contains(rcKey)) {
					routeControls.add(rcKey);
				}
				//create the hashMap<Long, ArrayList<Long>>: customerId-> List of delivery Points for routeControlId (rcKey)
				HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());
				// The nested map is built lazily: route control ID, then customer ID, then that
				// customer's delivery point IDs. Duplicates are kept, so two scans for the same
				// point add its ID twice.
				if(deliveryPointsPerCustomerId==null) {
					deliveryPointsPerCustomerId = new HashMap<>();
				}
				ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
				if(delPointsOfCustomer==null) {
					delPointsOfCustomer = new ArrayList<Long>();
				}
				delPointsOfCustomer.add(Long.valueOf(ds.getDeliveryPoint().getID()));
				deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
				deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);
				
				//create the delivery scans list
				if(ds.getNumberDispatchCards() >0) {
					DeliveryScan delS = new DeliveryScan(-1L);
					delS.setCustomerLink(ds.getCustomer());
					delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
					deliveryScans.add(delS);
				}
			}
			
			// Fixed arguments: selection mode 2, plant department selection 3, dialog code
			// "GarmentDeliveryNote".
			result.addAll(processGenerateGarmentDeliveryNotes(progressListener, routeControls, customers, departments, 
					distributionPoints,	deliveryDate, deliveryScans, businessUnitID, "GarmentDeliveryNote", 
					2, finalizePackingNote, 3, deliveryPointsPerCustomerAndRouteControlId, plantProcess));
		}
				
		return result;
	}

	private List<DistributionPointLink> getDistributionPoints(List<DTODeliveryScan> deliverScansPerDate) {
		List<DistributionPointLink> distributionPoints = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDistributionPoint)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no distribution point is found in the delivery scans add a dummy one
		if(distributionPoints.isEmpty()) {
			distributionPoints.add(new DistributionPointLink(-1L));
		}
		return distributionPoints;
	}


	private List<DepartmentLink> getDepartments(List<DTODeliveryScan> deliverScansPerDate) {
		List<DepartmentLink> departments = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDepartment)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no department is found in the delivery scans add a dummy one
		if(departments.isEmpty()) {
			departments.add(new DepartmentLink(-1L));
		}
		return departments;
	}


	private List<CustomerLink> getCustomers(List<DTODeliveryScan> deliverScansPerDate) {
		List<CustomerLink> customers = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getCustomer)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no customer is found in the delivery scans add a dummy one
		if(customers.isEmpty()) {
			customers.add(new CustomerLink(-1L));
		}
		return customers;
	}


	private Map<Date, List<DTODeliveryScan>> getNotProcessedDeliveryScansPerDrivingDateDate(RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		//use the BU of the current session
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		sc.addCondition("BDN_PROCESSING_BUSINESSUNIT_ID", 1, businessUnitID, 9);
		
		if(routeControl!=null) {
			//restrict to the given route control and its driving date
			sc.addCondition("BDN_INCLUDE_FUTURE", 1, true, 9);
			sc.addCondition("BDN_ROUTE_CONTROL_ID", 1, routeControl.getID(), 9);
			sc.addCondition("BDN_DATE", 1, routeControl.getDrivingDate(), 9);
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.FALSE);
		}else {
			//no route control: restrict to the scheduled process and the plant of the plant process
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.TRUE);
			// Without a plant the condition filters on -1.
			long plantId = -1;
			if(plantProcess!=null && plantProcess.getPlant()!=null) {
				plantId = plantProcess.getPlant().getID();
			}
			sc.addCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID", 1, plantId, 9);
		}		
		
		List<DTODeliveryScan> deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);
		
		// Scans are grouped by the driving date of their route control, so every scan returned
		// must carry a route control; a scan without one fails here with a NullPointerException
		// before the null check in the caller is reached. HashMap grouping gives no date order.
		return deliveryScansDTO.stream()
			    .collect(Collectors.groupingBy(d -> d.getRouteControl().getDrivingDate(), HashMap::new, Collectors.toCollection(ArrayList::new)));
		
	}


	public ArrayList processGenerateGarmentDeliveryNotes(ProxyCallbackProgressListener plPC,
			List<RouteControl> alRouteControls, List<CustomerLink> alCustomers, List<DepartmentLink> alDepartments,
			List<DistributionPointLink> alDistributionPoints, Date deliveryDate, ArrayList alListDelScans, long processBU,
			String dialogCode, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId, PlantProcess plantProcess) throws ServerArchipelException {
		
		// The scheduled path passes no employee, plant department, batch job content or delivery
		// points to process, and one colli.
		return generateDeliveryNotesFromDeliveryScans(plPC, -1L, alRouteControls, alCustomers, alDepartments, alDistributionPoints, 
				deliveryDate, -1L, alListDelScans, null, false, false, 
				processBU, dialogCode, -1L, -1L, null, deliveryDateSelectionMode, finalizePackingNotes, 
				plantDepartmentSelection, null, deliveryPointsPerCustomerAndRouteControlId, 1, plantProcess);
	}

}
