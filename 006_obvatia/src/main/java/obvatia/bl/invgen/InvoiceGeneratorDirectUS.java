/*
 * Generates direct invoices for selected route controls, one route at a time. doGenerate locks a
 * route control and marks it in progress. It then collects the route stops due for invoicing on
 * the driving date in the current business unit. Each stop goes to
 * CustomerInvoiceGeneratorRouteControlUS in its own nested session and proxied transaction.
 * Afterwards the route gets a generation status: 3 when invoices exist and no other-unit customers
 * were seen, 1 when none exist. startOperations and endOperations add delivery notes for late
 * scans, soil tickets, bulk packing status and PDA transfer marks. The flags, invoiceDate,
 * invoiceBU and the list of route controls with other-unit customers are instance state shared
 * across these calls.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.invgen.cust.SoilTicketGenetaror;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection or Main.getBean call a fresh instance, so the per-run
 * fields below are not shared between separate generation runs.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectUS extends AbstractInvoiceGenerator<RouteControl>{

	/** routeControl.date */
	private Date invoiceDate; 
	/**
	 * Read from the direct parameters in initializeFixedData; when true, validateParameters
	 * rejects route controls for which canInvoiceForBU answers false for the current business
	 * unit.
	 */
	private boolean invoices;
	/**
	 * Also read in initializeFixedData; when true, the route list is marked printed on a normal
	 * finish and on the early exits for routes with no stops or with other-unit stops.
	 */
	private boolean routeList;
	
	/**
	 * Despite its name this holds route control IDs, added whenever a route has stops invoiced by
	 * another unit; it is reset to null per run and consulted before setting status 3 and before
	 * generating soil tickets.
	 */
	private List<Long> routeIdsWithCustomersFromOtherBU;
	
	private ServerSessionMgr serverSessionMgr;
	private DeliveryService deliveryService;
	/**
	 * Captured at the start of doGenerate and copied into every customer's parameters by
	 * processStop.
	 */
	private BusinessUnit invoiceBU;
	private PDPlant pdPlant;
	/**
	 * This method is used when customers should be processed in route
	 * order. It processes a complete route control.
	 * 
	 * @param routeControl
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(RouteControl routeControl) throws ServerArchipelException {
		// Under AUSCUSTOM a route is skipped before any locking when bulk put-up documents were
		// made a week earlier but not yet for this route.
		if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.AUSCUSTOM) && hasBulkPutUpTimestampMessage(routeControl))
			return new ArrayList();
		
		// Blocked routes are left untouched; no lock is taken and no status is written.
		if (isInvoiceProcessingBlocked(routeControl))
			return new ArrayList();
		
	    InvoiceLogger invoiceLog = getLogFileForInvoice();
		invoiceLog.setRouteControlID(routeControl.getID());
		// Going through the proxy lets the method's own REQUIRES_NEW annotation apply, so the
		// in-progress status (2) is stored in a separate transaction before the stops are
		// processed.
		runThroughProxy(this).doUpdateStatusOfPersistentObject(routeControl);
		// The route is locked again inside this transaction with NOWAIT, so a second run on the
		// same route fails at once instead of waiting.
		pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
		
		try {
			// The driving date becomes both start and end date of every customer's invoice period.
			invoiceDate = routeControl.getDrivingDate();
			
			/*	Current business unit in which the invoice will be created */
			invoiceBU = session.getCurrentBusinessUnit();
			
			if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.TRADE))
					pdRouteControl.loadSalesNoteCustomerList(routeControl, session.getCurrentBusinessUnit().getID());
			
				// Fetches the ROUTESTOP global collection; collect in this class serves that name
				// from stops due for direct invoicing on the original driving date.
				List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(routeControl, GlobalCollection.ROUTESTOP, invoiceParametersForGlobalUseDTO);
			
			//	Check if there are any customers assigned on this routing
			if(!checkRouteStopsAndFilterOnInvoiceBU(routeStops, routeControl)) {
				if(getInvoiceSettingAndModulesReader().hasModule(ABSModules.VERTEXTAX))
					updateOrCreateRouteControlExtraInfo(routeControl, 0L, 2);
				return new ArrayList();
			}
						
			//	Filter for this BU
			routeStops =  routeStops.stream()
								.filter(t -> t.isInvoiceBuThisBu()).collect(Collectors.toList());			
				
			/*	Specific for progress panel */
			setCurrentNoOfUnitsBar(0);		
			// The bar total equals the stops kept for this unit, for example 12 of 15 stops when
			// three belong to another unit.
			setNoOfUnitsBar(routeStops.size());

			
			/* The number of units for the progress panel is the number of route stops of this BU */
			for (RouteStop routeStop : routeStops) {
				try {
					// Each stop runs in a dummy session copied from the current one; the finally
					// block ends it whether the stop succeeds or fails.
					ServerSessionMgr.startNestedSession(serverSessionMgr.createNewDummySessionFromSession(ServerSessionMgr.getCurrentSession()));
					// The proxy gives each stop its own REQUIRES_NEW transaction, so a failing
					// customer does not roll back the customers already invoiced.
					runThroughProxy(this).processRouteStop(routeStop, routeControl);
					incrementProgressBar();
				
				} catch (ResourceBusyException | NoDatabaseConnectionException e) {
					writeErrorLOG(e.getMessage());	
					throw e;
				}
				catch (ServerArchipelException ex) {
					writeErrorLOG(ex.getMessage());
				} finally {
					ServerSessionMgr.endNestedSession();
				}
			}

			//	Vertex Tax processing
			processingForVertexTax(routeControl);
				
			if (routeList)
				routeControl.setRouteListPrinted(true);

		} finally {
			// Runs even when processing throws; when invoices exist but the route was marked for
			// other-unit customers, the status is left as it was (2 from
			// doUpdateStatusOfPersistentObject).
			if(existsInvoiceOnRoute(routeControl)) {
				if(!areCustomersOnRouteFromOtherBU(routeControl.getID()))
					routeControl.setInvoicesGenStatus(3);
				}
			else
				routeControl.setInvoicesGenStatus(1);
			
			// Persists the generation status and the route-list flag set above.
			pdRouteControl.storeInfo(routeControl);
			
		}
		return new ArrayList();
	}
	
	
	/**
	 * Runs only under VERTEXTAX; it builds a quotation batch for the whole route after all stops
	 * are invoiced and records the outcome in the route's extra info.
	 */
	private void processingForVertexTax(RouteControl routeControl) throws ServerArchipelException {
		
		//	Vertex Tax processing
		if(getInvoiceSettingAndModulesReader().hasModule(ABSModules.VERTEXTAX)) {
			
			//	Check if there is Invoice in other batch
			if(pdInvoiceHeader.existsInvoiceInQuotationVertexBatchControl(routeControl.getID())) {
				writeErrorLOG("Invoice found in a different quotation batch!");
				// An unchecked exception leaves doGenerate after its finally block has already
				// stored the route's status.
				throw new RuntimeException("Vertex processing stopped Invoice Generation Status back to In Progress");
			}
				
			InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);
			long batchId = 0;
			
			try {
				batchId = utility.createVertexBatchAndLines(routeControl, 1, true, null);
			} catch (ServerArchipelException se) {
				writeErrorLOG(se.getMessage());
				//	Will stop complete generation and status set back to IN_PROGRESS
				throw new RuntimeException("Vertex processing stopped Invoice Generation Status back to In Progress", se);
			}

			if(batchId > 0)
				writeMessageLOG("Created batch ID: " + batchId);
			
			// Tax status 0 goes with a real batch ID; a batch ID of 0 or less is stored with tax
			// status 2.
			updateOrCreateRouteControlExtraInfo(routeControl, batchId, ((batchId > 0) ? 0 : 2));
		}
	}
	
	
	/**
	 * True only when the earlier-week bulk put-up timestamp exists and this route has no first
	 * bulk put-up timestamp; the error is logged here and the caller returns an empty list.
	 */
	private boolean hasBulkPutUpTimestampMessage(RouteControl routeControl) throws ServerArchipelException {
		Timestamp tsBulkPutUpGenerated = pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
		
		if (tsBulkPutUpGenerated != null && routeControl.getBulkPutUpFirstTimestamp() == null) {
			writeErrorLOG(res.getString("msgErrAusBulkPutUpDocsNotGenerated"));
			return true;
		}
		return false;
	}
	
	
	/**
	 * Called from startOperations for routes whose route creates garment delivery notes days in
	 * advance; the result mixes created PackingNote objects, each logged with customer,
	 * department, distribution point and date, and String entries, logged as errors.
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void generateDNForLastMinuteScans(RouteControl routeControl) throws ServerArchipelException {
		writeMessage(res.getString("msgStart_Garm_Delivery_Notes_last_minute_scans"));
		ArrayList result = deliveryService.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(invoiceLog.getProxyPL(), routeControl, null);
		Iterator it = result.iterator();		
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof obvatia.bl.delivery.PackingNote) {
				PackingNote pn = (PackingNote) obj;
				writeMessage(res2.getString("msgCreated_delivery_note")+" "+pn.getNoteNumber()+" "+ res2.getString("Customer")+" "+pn.getDistributionPoint().getDepartment().getCustomer().getNumber()+" "+res2.getString("department")+" "+pn.getDistributionPoint().getDepartment().getNumber()+" "+res2.getString("distribution_point")+" "+pn.getDistributionPoint().getDistributionPointNumber()+" "+ res2.getString("Delivery_date")+" "+new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate())+".");	
			}
			if (obj instanceof String) {
				writeErrorLOG((String) obj);	
			}
		}
		writeMessage(res.getString("msgFinish_Garm_Delivery_Notes_last_minute_scans"));
		
	}

	
	/**
	 * Re-reads the stops for the original driving date, keeps those invoiced in this unit or
	 * linked to a stop, and returns true at the first stop whose customer has an invoice on this
	 * route control of type 2, 1 or 4 with status key "1" or "2"; a ServerArchipelException is
	 * logged and yields false.
	 */
	private boolean existsInvoiceOnRoute(RouteControl routeControl) {
		// CHECK IF THERE IS AT LEAST ONE INVOICE GENERATED FOR A CUSTOMER THAT NEEDS TO BE INVOICED ON THIS DATE
		List<RouteStop> routeStops = null;
		try {
			routeStops = pdRouteStop.getRouteStopsForChecksInInvoiceDirectUS(routeControl,routeControl.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceEntities.getDirectInvoiceFrequency());
			
			routeStops = routeStops.stream()
					.filter(rs -> (rs.isInvoiceBuThisBu() || rs.isInvoiceLinkedToStop()))
					.collect(Collectors.toList());
			
			if (routeStops == null || routeStops.isEmpty())
				return false;
			
			for (RouteStop stop : routeStops) {
				SelectionCriteria sc = new SelectionCriteria();
				List<Integer> invoiceTypes = new ArrayList<Integer>();
				invoiceTypes.add(2);
				invoiceTypes.add(1);
				invoiceTypes.add(4);
				
				List<Long> invoiceStatusList = new ArrayList<Long>();
				// Status entities are looked up by their keys in the status map and only their IDs
				// go into the criteria.
				invoiceStatusList.add(invoiceEntities.getStatusInvoice().get("1").getID());
				invoiceStatusList.add(invoiceEntities.getStatusInvoice().get("2").getID());
				
				sc.addCondition("customer", 1, stop.getCustomer().getID(), 9);
				sc.addCondition("routeControl", 1, routeControl.getID(), 9);
				sc.addCondition("invoiceType", 17, invoiceTypes, 9);
				sc.addCondition("status", 17, invoiceStatusList, 9);
				
				boolean existsInvoice = pdInvoiceHeader.existsInvoice(sc);
				
				if (existsInvoice) 
					return true;
			}
		} catch (ServerArchipelException ex) {
			writeErrorLOG(ex.getMessage());
		}
		return false;
	}
	
	
	/**
	 * Keeps one extra-info row per route control: an existing row gets tax status, batch ID,
	 * current user and current time through helperService, while a new row is created with only
	 * tax status and batch ID set here.
	 */
	private void updateOrCreateRouteControlExtraInfo(RouteControl routeControl, long batchId, int status) throws ServerArchipelException {
		
		if(pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControl.getID())) {
			HashMap<String, Object> updateColumns = new HashMap<String, Object>();
			updateColumns.put("TAXSTATUS", status);
			updateColumns.put("VERTEXQUOTEBATCHID", batchId);
			updateColumns.put("SYSTEMUSER_ID", session.getSysUserProfile().getID());
			updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
			helperService.updateColumns("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControl.getID(), updateColumns);
		} else {
			RouteControlExtraInfo rcExtraInfo = new RouteControlExtraInfo(routeControl.getID());
			rcExtraInfo.setTaxStatus(status);
			rcExtraInfo.setVertexQuoteBatchId(batchId);
			pdRouteControlExtraInfo.create(rcExtraInfo);
		}
	}
	
	
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void doGenerateAndExportSoilTickets(RouteControl routeControl)
			throws ServerArchipelException {

		// Errors are logged and passed to ExceptionHandlerServer without rethrowing, so
		// endOperations continues with the remaining routes.
		SoilTicketGenetaror soilTicketGenerator = Main.getBean(SoilTicketGenetaror.class);
		try {
			soilTicketGenerator.doGenerate(this, routeControl, routeList, (InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO);
		} catch (ServerArchipelException ex) {
			writeMessageLOG("ERROR " + ex.getMessage());
			ExceptionHandlerServer.handle(ex, "Generate and Export Soil Tickets");
		}
	}
	
	@Override
	protected void lockSequences() throws ServerArchipelException {
		// Locks the current unit's SEQ_CONSIGNMENT sequence.
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}
	
	/**
	 * Invoices one customer stop. The customer is locked first so concurrent runs serialise on it,
	 * then the stop is skipped if this route and unit already hold an invoice for the customer or
	 * if its status fails validation. Under budget protection, a customer with garment insurance
	 * from 1 to 7 is held back and keeps the route in progress. For example, insurance 3 is held,
	 * while 0 or 8 is invoiced.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processRouteStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		
		// LOCK CUSTOMER
		pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());
		
		// CHECK IF INVOICE ALREADY GENERATED FOR CUSTOMER AND ROUTE
		if (checkIfExistAlreadyAnInvoiceForTheSameRoute(routeStop, routeControl)) return;
		
		// gets the latest stop information
		Stop stop = new Stop(routeStop.getSystemUserID());
		// Loads the stop identified by routeStop.getSystemUserID(), including the status and
		// move-out stop that processStop reads.
		pdStop.loadInfo(stop);
				
		stop.setRouteControl(routeControl);
		stop.setCustomer(routeStop.getCustomer());
		
		// processStop reads the route from the route stop, so it must be set before that call.
		routeStop.setRoute(routeControl.getRoute());
		
		// NEXT STEP IS VALIDATE THE FILTER CRITERIA
		
		// STOP STATUS
		if (!validateStopStatus(stop, routeStop)) 
			return;

		/*validations for MODULE BUDGET PROTECTION >>START<<*/
		if(getInvoiceSettingAndModulesReader().isModuleBudgetProtection() &&  
				(routeStop.getCustomer().getGarmentInsurance() > 0 && routeStop.getCustomer().getGarmentInsurance() <= 7)){
			
			routeControl.setKeepInProgressStatus(true);
			writeModuleBudgetProtectionInLicenseAndGarmentInsuranceIsApplicable(routeStop);
			
		} else {	
			/* MODULE NORMAL */
			processStop(routeStop, stop);
		} /*validations for MODULE BUDGET PROTECTION >>END<<*/
	}
	
	/**
	 * Builds the customer parameters for a single-day period on invoiceDate and runs the
	 * per-customer generator. For a stop with status 3, the original route ID and invoice date
	 * come from the route control of its move-out stop. The shared global DTO is overwritten for
	 * every stop before being handed over, so its invoice date always matches the stop being
	 * processed.
	 */
	private void processStop(RouteStop routeStop, Stop stop) throws ServerArchipelException {
		AbstractCustomerInvoiceGenerator<RouteStop> cig = null;
		
		cig = Main.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
		
		cig.setParentAbstractInvoiceGenerator(this);
		 
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(routeStop.getCustomer());
		custParams.setStop(stop);
		custParams.setRouteStop(routeStop);
		custParams.setRouteControl(stop.getRouteControl());
		custParams.setRoute(routeStop.getRoute());

		custParams.setStartDate(invoiceDate);
		custParams.setEndDate(invoiceDate);
				
		custParams.setInvoiceBU(invoiceBU);

		custParams.setOriginalRouteID(stop.getStatus() != 3 ? 
				routeStop.getRoute().getID() : stop.getMoveOutStop().getRouteControl().getRoute().getID());
		
		// Once set under TRADE the sales-order flag stays true for all later stops of the run.
		if(getInvoiceSettingAndModulesReader().hasModule(ABSModules.TRADE))
			invoiceParametersForGlobalUseDTO.setForSalesOrder(true);
		invoiceParametersForGlobalUseDTO.setInvoiceDate(stop.getStatus() != 3 ? invoiceDate :
			stop.getMoveOutStop().getRouteControl().getOriginalDrivingDate());

		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);

		cig.doGenerate(routeStop, invoiceEntities, custParams);
		
		//	Associate manual invoices to the routecontrol!
		pdRouteControl.assignManualInvoicesToRouteControl(stop.getRouteControl(), routeStop);
	}
	
	/**
	 * Checks by customer, current unit and route control; a hit logs the stop and a warning, and
	 * processRouteStop then returns without invoicing.
	 */
	private boolean checkIfExistAlreadyAnInvoiceForTheSameRoute(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		if (pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(),routeControl.getID())) {
			writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
			writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": Invoice is already generated");
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Decides whether the route is processed. No stops: log and false. No stop of this unit: log,
	 * mark the route control and false. Some of this unit's stops plus other-unit stops with
	 * status 0 or 3: mark the route control, then true unless UNFCUSTOM applies. Otherwise true.
	 * For example, one own stop plus another unit's stop at status 0 gives true without UNFCUSTOM;
	 * other-unit stops at any other status are ignored.
	 */
	private boolean checkRouteStopsAndFilterOnInvoiceBU(List<RouteStop> routeStops, RouteControl routeControl) {
		
		if (routeStops == null || routeStops.isEmpty()) {
			noCustomersOnRoute(routeControl);
			return false;
		}
		
		final List<RouteStop> routeStopsOnThisBU =  routeStops.stream()
				.filter(t -> t.isInvoiceBuThisBu()).collect(Collectors.toList());
		
		if (routeStopsOnThisBU != null && !routeStopsOnThisBU.isEmpty()) {
			
			//	CASE 2:	Route with customers on other routing or that are not in final state from this BU
				
			//	Filter routestops without the stops on this routing from this BU
			List <RouteStop> auxRouteStopsList = routeStops.stream()
						.filter(t -> (!t.isInvoiceBuThisBu() &&  (t.getStopStatus() == 0 || t.getStopStatus() == 3 )))
						.collect(Collectors.toList());
				
			if (!auxRouteStopsList.isEmpty()) {
				markRouteIdWithCustomersFromOtherBU(routeControl.getID());
				return customersFromOtherBUOnRoute(routeControl);
			}
			
			return true;
		}
		
		//	CASE 1: Route with no customers from this BU on the routing
		allCustomersOnRouteFromOtherBU(routeControl);
		markRouteIdWithCustomersFromOtherBU(routeControl.getID());
		return false;
	}

		
	private void markRouteIdWithCustomersFromOtherBU(long routeId) {
		if (routeIdsWithCustomersFromOtherBU == null)
			routeIdsWithCustomersFromOtherBU = new ArrayList<Long>();
		routeIdsWithCustomersFromOtherBU.add(routeId);
	}
	
	
	private boolean areCustomersOnRouteFromOtherBU(long routeId) {
		return routeIdsWithCustomersFromOtherBU != null && routeIdsWithCustomersFromOtherBU.contains(routeId);
	}

	
	/**
	 * Keeps the route in progress and logs why; returns true so this unit's customers are still
	 * invoiced, except under UNFCUSTOM, where false skips the route.
	 */
	private boolean customersFromOtherBUOnRoute(RouteControl routeControl) {
		if(routeList)
			routeControl.setRouteListPrinted(true);
		routeControl.setKeepInProgressStatus(true);
		writeErrorLOG("\t"+res.getString("customersFromOtherBUonRoute"));
		writeErrorLOG("\t"+res.getString("routeControlNotSetToComplete"));
		return !(getInvoiceSettingAndModulesReader().hasModule(ABSModules.UNFCUSTOM));
	}

	private void noCustomersOnRoute(RouteControl routeControl) {
		writeMessageLOG("\t"+res.getString("noCustomerVisited"));
		if(routeList)
			routeControl.setRouteListPrinted(true);	
	}

	private void allCustomersOnRouteFromOtherBU(RouteControl routeControl) {
		writeErrorLOG("\t"+res.getString("allCustomersFromOtherBUonRoute"));
		writeErrorLOG("\t"+res.getString("routeControlNotSetToComplete"));
		if(routeList)
			routeControl.setRouteListPrinted(true);	
	}
	
	/**
	 * With settlement active and delivery notes not in full use, packing status 2, 3 or 4 passes;
	 * otherwise only 4 passes, so a route at status 3 passes in the first mode and fails in the
	 * second.
	 */
	protected boolean validateRouteControlPackingStatus(RouteControl routeControl) {
		
		if (getInvoiceSettingAndModulesReader().isSettlementActive() && !getInvoiceSettingAndModulesReader().isFullUseDeliveryNote()) {
			if (routeControl.getPackingstatus() != 2 
					&& routeControl.getPackingstatus() != 3 
					&& routeControl.getPackingstatus() != 4 ) {
				
 				this.writeMessageLOG("\tPut up documents are neither printed nor in progress !");
				return false;
			}
		} else {
			if (routeControl.getPackingstatus() != 4) {
				this.writeMessageLOG("\tPut up documents are not completed !");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks run in order: invoices from another unit, status 3 already generated, then packing
	 * status only when the PACKINGNOTEOBLIGATED setting is true.
	 */
	@Override
	protected boolean validateParameters(RouteControl routeControl) throws ServerArchipelException {
		
		if (invoices && !pdRouteControl.canInvoiceForBU(routeControl.getID(), session.getCurrentBusinessUnit().getID())) {
 			writeMessageLOG("Route Control has already Invoices of another Business Unit connected !");
			return false;
		}
		
		if (routeControl.getInvoicesGenStatus() == 3) {
			writeMessageLOG("\tInvoices are already generated !");
			return false;
		}
		
		boolean packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
		if (packingNoteObligated) {
			if (!validateRouteControlPackingStatus(routeControl))
				return false;
		}
		
		return true;
	}


	@Override
	protected void initializeFixedData(List<RouteControl> routeControl,
			InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Both flags come from the invoiceParametersForGlobalUseDTO field rather than the param
		// argument, and the cast requires it to be an InvoiceParametersForDirectDTO.
		routeList = ((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isRoutelist();
		invoices = ((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).getInvoices();
		
		// Reset per run so route control IDs marked in an earlier run do not hold back statuses or
		// soil tickets in this one.
		routeIdsWithCustomersFromOtherBU = null;
		
		
		if (inputPersistentObjects == null || inputPersistentObjects.isEmpty()) {
			writeMessageLOG("No Route Control selected !");
			throw new ServerArchipelException("No Route Control selected !"); 
		}
	}



	@Override
	protected void initializeFixedDataPersistentObjectDependent(RouteControl routeControl) throws ServerArchipelException {
		
		// Fails the route control before any loading when no invoice line types are configured.
		if (invoiceEntities.getInvoiceLineTypes() == null)
			throw new ServerArchipelException("InvoiceLineTypes not defined!");
		
		pdRouteControl.loadInfo(routeControl);
		pdRoute.loadInfo(routeControl.getRoute());
		
		String plantCode = pdPlant.getPlantCodeByID(routeControl.getPlant().getID());

		writeMessageLOG("Process Route Control for Route " + routeControl.getRoute().getRouteNumber() + ", Date " + ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate()));
		writeMessageLOG("Plant code " + plantCode);
	}


	/**
	 * Serves only ROUTESTOP; sort type 1 is passed on as a true flag, and any other collection
	 * name throws IllegalArgumentException.
	 */
	@Override
	protected List<?> collect(RouteControl routeControl,
			GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		List<?> list = null;
		switch(name){
		case ROUTESTOP:
			list = pdRouteStop.getRouteStopsAtCustomersToInvoiceForDirectUS(routeControl, routeControl.getOriginalDrivingDate(), 
					session.getCurrentBusinessUnit(), invoiceEntities.getDirectInvoiceFrequency(), ((InvoiceParametersForDirectDTO)param).getSorttype() == 1);
		break;
		default: throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check "+getClass().getName()+".collect method");
		}
		return list;
	}	
	
	/**
	 * A busy NOWAIT lock is logged and rethrown as a ResourceBusyException saying generation was
	 * already started; otherwise status 2 is set and stored.
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doUpdateStatusOfPersistentObject(RouteControl routeControl) throws ServerArchipelException {
		//Locks the RouteControl and marks the invoice generation as in progress
		try {
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");// Now we need to check if the same is not being processed.
		} catch (ResourceBusyException ex) {
			writeErrorLOG(ex.getMessage());
			throw new ResourceBusyException("\r\nInvoice Generation Process was already started",ex.getMessage(),ex);
		}
		routeControl.setInvoicesGenStatus(2);
		pdRouteControl.storeInfo(routeControl);
	}
	
	/**
	 * Three passes follow: soil tickets for routes at status 3 without other-unit customers when
	 * requested, bulk packing status for routes at status 3 where processing is allowed, and under
	 * AUSCUSTOM a PDA transfer check for every route, each in its own proxied transaction.
	 */
	@Override
	protected void endOperations(List<RouteControl> inputParams)
			throws ServerArchipelException {
		//Soil Tickets
		if(((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isSoiltickets()){
			for (RouteControl routeControl : inputParams) {
				if(routeControl.getInvoicesGenStatus() == 3)
					if (!areCustomersOnRouteFromOtherBU(routeControl.getID()))
						runThroughProxy(this).doGenerateAndExportSoilTickets(routeControl);
			}
		}
		//set lock
		for (RouteControl routeControl : inputParams) {
			if(routeControl.getInvoicesGenStatus() == 3) {
				if (isInvoiceProcessingAllowed(routeControl.getID()))
					runThroughProxy(this).setBulkPackingStatusCompletedOrCompleteButShort(routeControl.getID());
			}
		}
				
		if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.AUSCUSTOM)) {
			for (RouteControl obj : inputParams) {
				runThroughProxy(this).markReadyForPDA(obj);
			}
		}
	}
	
	/**
	 * For an eligible route, computes unassigned delivery notes, warns if any exist, then sets the
	 * transfer mark to 1; any exception is only logged, so other routes are still handled.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void markReadyForPDA(RouteControl routeControl) {
		writeMessageLOG("\tCheck if route " + routeControl.getRoute().getRouteNumber() + " from " 
												+ routeControl.getDrivingDate() + " is eligible for transfer");
		
		if (isRouteEligible(routeControl)) {
			writeMessageLOG("\tMarking route " + routeControl.getRoute().getRouteNumber() + " for transfer");
			try{
				pdRouteControl.calculateDnNotLinkedForOneRoute(routeControl);

				if (routeControl.isDnNotAssigned()) {
					writeWarningLOG("\tThere are unassigned delivery notes for routecontrol =" + routeControl.getRoute().getRouteNumber());
				}
				
				pdRouteControl.updateMarkTransfer(routeControl.getID(), 1, 
						getInvoiceSettingAndModulesReader().isPackingNoteObligated(), routeControl.hasOnlyPickStops());
				
				
				writeMessageLOG("\tRoute " + routeControl.getRoute().getRouteNumber() + " " + 
							routeControl.getDrivingDate() + " succesfully marked for transfer to PDA");
				
			} catch (Exception e){
				ExceptionHandlerServer.addToLog("Error in marking route control as ready to transfer with number = " + routeControl.getRoute().getRouteNumber());
			}
		}
		else {
			writeMessageLOG("\tRoute " + routeControl.getRoute().getRouteNumber() + " from " + routeControl.getDrivingDate() + " is not eligible for transfer");
		}
	}

	/**
	 * Requires pocket PC status 0, generation status 3 and a driver with a mobile device. The
	 * driving date must be today, or a later day numbered below SATURDAY that falls on or before
	 * the date two working days ahead. For example, if that date is Wednesday, Tuesday and
	 * Wednesday routes qualify and Thursday does not.
	 */
	private boolean isRouteEligible(RouteControl routeControl) {
		
		final int SATURDAY = 6; 

		int drivingDay = ABSDateUtils.getABSDayOfWeek(routeControl.getDrivingDate());
		// Weeks starts with Monday
		
		LocalDate currentLocalDate      = LocalDate.now();
		LocalDate localDrivingDate      = routeControl.getDrivingDate().toLocalDate();
		LocalDate currentLocalDatePlusTwo = ABSDateUtils.addWorkingDaysWithoutWeekend(currentLocalDate, 2);
		
		if(routeControl.getPocketPCStatus() != 0) {
			return false;
		}
		
		if (routeControl.getInvoicesGenStatus() != 3) {
			return false;
		}
		
		if (routeControl.getRoute().getDriver() == null || routeControl.getRoute().getDriver().getMobileDevice() == null) {
			return false;
		}
		
		
		if (currentLocalDate.isEqual(localDrivingDate) || (localDrivingDate.isAfter(currentLocalDate) && drivingDay < SATURDAY)) {
			
			if ((localDrivingDate.isEqual(currentLocalDate)) || localDrivingDate.isBefore(currentLocalDatePlusTwo) || localDrivingDate.isEqual(currentLocalDatePlusTwo)) {
				return true;
			}
		}
			
		return false;
	}

	
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException{return true;}

	/**
	 * Used only to update ROUTECONTROLEXTRAINFO columns for an existing row.
	 */
	private HelperService helperService;
	
	/**
	 * Makes one cost-specification call per route control, tagged with the current log's process
	 * job ID.
	 */
	public void doGenerateDpCostSpecification(List<RouteControl> routeControls) throws ServerArchipelException { 
		for (RouteControl routeControl : routeControls) {
			pdInvoiceHeader.generateDpCostSpecification(
					routeControl.getID(), 
					invoiceLog.getAbsLogProcessJobID());
			
		}
		
	}
	
	/**
	 * Generates delivery notes for late scans only on routes whose days-before value is above 0,
	 * each through the proxy in its own transaction.
	 */
	@Override
	protected void startOperations(List<RouteControl> inputParams)
			throws ServerArchipelException {
		//Generate DN last minute scans
		for (RouteControl routeControl : inputParams) {
			if(routeControl.getRoute().getDaysBeforeToGenerateGarmDelN() > 0)
				runThroughProxy(this).generateDNForLastMinuteScans(routeControl);
		}
	}
	
	/**
	 * Must run before doGenerate or generateDNForLastMinuteScans, since both dereference
	 * invoiceLog.
	 */
	public void setLogFileForInvoice(InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)  {
		this.invoiceLog = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO);
	}
	
	public InvoiceLogger getLogFileForInvoice() {
		return invoiceLog;
	}
}
