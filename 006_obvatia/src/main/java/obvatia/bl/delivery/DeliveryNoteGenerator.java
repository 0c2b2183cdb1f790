/*
 * Builds packing notes from laundry delivery scans and from garment work orders and sales orders.
 * The two generateFromDeliveryScans overloads walk route controls, customers, departments and
 * distribution points. They gather and sort each customer's scans, pass them to a
 * DeliveryScansToPNProcessor, then book temporary-loan rental adjustments from the note it
 * produced. The garment path, entered through generate, builds one note with grouped lines and
 * stores it while the business-unit note sequence is locked. initialize must run first, because
 * every path reads the flags and the message bundle res that it fills.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.MobileUserSession;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives a new instance for each bean request, so the run flags, lastPN and
 * errorsAdded belong to one generation run as long as callers do not reuse an instance across
 * runs.
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DeliveryNoteGenerator implements MethodObject {
	
	/**
	 * Captured once when the bean is created. Business unit, plant, language, workstation and
	 * locale are all read from this object later, so the bean has to be created inside the session
	 * it works for.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	/**
	 * Used for generic loads and creates by ID and class, and for status lookups by type and code.
	 */
	private DeliveryService deliveryService;
	
	/**
	 * Writes one delivery history record per line when a sales-order note is processed.
	 */
	private GarmentService garmentService;
	
	/**
	 * Supplies the next delivery date for a customer when the caller passes none, or passes the
	 * ABS maximum date.
	 */
	private ContractService contractService;
	
	/**
	 * Recalculates autosoil for a product list entry after its rental quantity adjustment is
	 * booked.
	 */
	private ProductService productService;
	
	/**
	 * When true, the first generateFromDeliveryScans overload checks each customer's visit or stop
	 * before collecting scans and skips its own finalization step. The value is also handed to
	 * every processor and creator bean configured here.
	 */
	private boolean fromBatchDeliveryNote;
	/**
	 * Compared against fixed codes. TSPacking limits the route loop to one pass, and
	 * OutscanDeliveryLot replaces the scan query with scans supplied by the caller. The
	 * scans-and-counts, GarmentDeliveryNote and OutScan codes become boolean arguments of the scan
	 * query.
	 */
	private String dialogCode;
	/**
	 * When true, generateFromWorkOrder rethrows its failure instead of only logging it, and the
	 * value is also passed to the packing note processor.
	 */
	private boolean throwRCLockedException;
	/**
	 * Derived in initialize. It makes the scan processor add to an existing note and is passed to
	 * the in-progress note lookup during finalization.
	 */
	private boolean startedFromScansAndCounts;
	/**
	 * Data-access objects through which the methods below read and write records.
	 */
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDRouteControl pdRouteControl;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDStandardDelivery pdStandardDelivery;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDDeliveryScan pdDeliveryScan;
	private PDTransportArticle pdTransportArticle;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDStop pdStop;
	private PDCustomerProcessList pdCustomerProcessList;
	private PDBatchJobContent pdBatchJobContent;
	private PDWorkOrder pdWorkOrder;
	private PDCustomerActivities pdCustomerActivities;
	private PDGarmentSalesHistory pdGarmentSalesHistory;
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private PDWorkstation pdWorkstation;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDShipmentListLine pdShipmentListLine;
	private PDPlantProcess pdPlantProcess;
	private PDBatchJob pdBatchJob;
	private PDDeliveryNoteRemark pdDeliveryNoteRemark;
	private PDPlantDepartment pdPlantDepartment;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	
	private static final String SPACE = " ";
	/**
	 * Loaded in initialize for the session language; every progress and error text is looked up
	 * here, so no generation method can run before initialize.
	 */
	private ABSResourceBundle res;
	/**
	 * Holds the last note returned by the scan processor while the loan step reads its quantities,
	 * cleared before and after each customer. The garment line builders also set it to the note
	 * being filled.
	 */
	private PackingNote lastPN = null;
	/**
	 * Read from the plant setting FORCEPICKINGFROMSTOCK; it keeps its default 0 when the read
	 * fails.
	 */
	int settingForcePickingFromStock;
	
	/**
	 * Set once a finalized note has been appended to the result list. At the end of a run it
	 * suppresses one extra bar increment and is then reset, so the next run on this instance
	 * starts clean.
	 */
	private boolean errorsAdded = false;
	private PDIssueHistory pdIssueHistory;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Property keys read by initialize; missing keys give false, null and false.
	 */
	public static final String PROPERTY_FROM_BATCH_DELIVERY_NOTE = "fromBatchDeliveryNote";
	public static final String PROPERTY_DIALOG_CODE = "dialogCode";
	public static final String PROPERTY_THROW_RC_LOCKED_EXCEPTION = "throwRCLockedException";

	/**
	 * Reads the three run options, derives startedFromScansAndCounts, loads the message bundle and
	 * reads the forced-picking setting. A failing setting read is only logged, so initialize still
	 * completes.
	 */
	public void initialize(PropertiesChecked dleNoteGeneratorProperties) throws ServerArchipelException {
		this.fromBatchDeliveryNote = dleNoteGeneratorProperties.getBooleanProperty(PROPERTY_FROM_BATCH_DELIVERY_NOTE, false);
		this.dialogCode = dleNoteGeneratorProperties.getProperty(PROPERTY_DIALOG_CODE, null);
		this.throwRCLockedException = dleNoteGeneratorProperties.getBooleanProperty(PROPERTY_THROW_RC_LOCKED_EXCEPTION, false);
		// The dialog code must match exactly as spelled; any other code, or none, leaves this
		// false.
		this.startedFromScansAndCounts = dialogCode != null && "ComplenenessCheckScansAndCounts".equals(dialogCode);
		
		// The locale comes from the code of the session's current language.
		res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	
		try {
			settingForcePickingFromStock = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"FORCEPICKINGFROMSTOCK");	
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
	}

	/**
	 * Finds the outscan no-delivery quantity that pn records for the scan's product, size and
	 * finishing method. Lines with 0 or less are skipped and the first match wins: for lines
	 * (P,S,F,0) and (P,S,F,3) the result is 3. Any exception, a null pn included, is swallowed and
	 * yields 0, which callers treat as nothing fulfilled.
	 */
	private long getPackingNoteLineFullfilledQty(PackingNote pn, DeliveryScan ds) {
		Iterator<PackingNoteLine> it;
		try{
			it = pn.getAllPackingNoteLines().iterator();
		
			while(it.hasNext()) {
				PackingNoteLine pnl = it.next();
				if(pnl.getOutScanNoDelivery() <= 0) {
					continue;
				}
				if(ds.getProductLink().getID() == pnl.getProduct().getID() 
					&& ds.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() && ds.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
					return pnl.getOutScanNoDelivery();
					
				}
			}
		}
		catch(Exception ex) {
			// ignore
		}
		return 0;
	}
	
	/**
	 * Generates notes for each chosen route control and customer, querying scans per department
	 * and distribution point pair. One processor call handles all of a customer's scans. When
	 * finalizePackingNotes is set outside batch mode, that customer's in-progress notes are
	 * processed afterwards. The returned list mixes String messages and PackingNote objects, and
	 * callers tell them apart with instanceof. departments and distributionPoints must be
	 * ArrayList instances, because finalization clones them through a cast.
	 */
	public ArrayList generateFromDeliveryScans(ProxyCallbackProgressListener proxyPL,
			List<RouteControl> routeControls, 
			List<CustomerLink> customers,
			List<DepartmentLink> departments, 
			List<DistributionPointLink> distributionPoints,
 			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, 
			int deliveryDateSelectionMode,
			boolean finalizePackingNotes,
			int plantDepartmentSelection, 
			Date deliveryScansReferenceDate,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
			long garmentBatchID,
			List<DTONumber> shipmentListIDs,
			ArrayList<DeliveryScan> deliveryScans,
			DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo)
			throws Exception {
		// Scan procedures without a plant process. They go to the processor, and later release the
		// sorting colours of batch job contents.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// Configured once with the add-to-existing, batch and dialog settings, then reused for
		// every customer.
		DeliveryScansToPNProcessor deliveryScansToPnProcessor = getDeliveryScanProcessor();
		ArrayList errors = new ArrayList();
		// Caching is stopped in the finally block, so every exit turns it off again, early error
		// returns included.
		Transaction.startCaching(CacheManager.BATCHDELIVERYNOTES);
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		try {
			boolean scanByRoute = false;
			try{
				// If the SCANBYROUTE setting cannot be read, the run continues as if it were
				// false, after logging.
				scanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SCANBYROUTE");
			} catch (Exception ex) {
				scanByRoute = false;
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_getting1") + " SCANBYROUTE " + res.getString("systemsetting_"));
			}
			if (proxyPL != null)
				proxyPL.setMessage("(" + (finalizePackingNotes ? res.getString("msgFinalizePackingNote3") : res.getString("msgFinalizePackingNote4")) + ") " + res.getString("msgRetrieveDeliveryScans") + "...");
			
			// Resolved once for all shipment lists; the loop narrows these IDs per department and
			// distribution point.
			List<Long> shipmentListLineIDs = null;
			if (shipmentListIDs != null && !shipmentListIDs.isEmpty()) {
				shipmentListLineIDs = pdShipmentListLine.getShipmentListLineListFromShipmentListWorkOrderLine(shipmentListIDs);			
			}
			
			try{
				// The plant department is fixed on po for the whole run. With none found, the run
				// returns only the error message before any route control is touched.
				po.setPlantDepartment(getPlantDepartment(pnlpo));
				
				if (po.getPlantDepartment() == null) {
					if (proxyPL != null)
						proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
					errors.add(res.getString(" proxyPL_ErrorMessage4"));
					return errors;
				}
			}
			catch(Exception ex) {
				// A failing lookup also ends the run, with a general message and a second one
				// carrying the exception text.
				if (proxyPL != null) {
					proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
					proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6") + SPACE + ex.getMessage());
				}
				errors.add(res.getString(" proxyPL_ErrorMessage5"));
				errors.add(res.getString(" proxyPL_ErrorMessage6") + SPACE + ex.getMessage());
				return errors;
			}  
			
			// One bar unit per route control; the bar moves after each route control and again for
			// each finalized note at the end.
			Iterator<RouteControl> itRC = routeControls.iterator();
			if (!routeControls.isEmpty())
				if (proxyPL != null)
					proxyPL.setNoOfUnitsBar(routeControls.size());
			// Becomes true once any processor call succeeds; the batch job content update after
			// the loop depends on it.
			boolean ret = false;
			Iterator itCust = null;
			RouteControl rcOrig = null;
			long routeControlID = -1;
			RouteControl rc = null;
			CustomerLink cust;
						
			// One criteria object is shared by every scan query of the run. For TSPacking it
			// carries a TSPacking condition, with -1 and null for the other arguments.
			SelectionCriteria sc = new SelectionCriteria();
			if (dialogCode != null && dialogCode.equals("TSPacking")) {
				sc.addCondition(
						"TSPacking", 
						-1, 
						null, 
						-1);
			}
			// For TSPacking the loop runs even with no route controls, and the break at the end of
			// the body limits it to one pass. That pass uses the first route control if there is
			// one; otherwise it covers all customers with route control ID -1.
			while(itRC.hasNext() || (dialogCode != null && dialogCode.equals("TSPacking"))){
				if(itRC.hasNext()) {
					rcOrig = itRC.next();
					routeControlID = rcOrig.getID();
					// Only positive IDs are loaded. The route is loaded separately so that its
					// number is available for messages and the processor.
					if (routeControlID>0) {
						rc = deliveryService.genericLoadInfo(routeControlID,RouteControl.class);
						rc.setRoute(deliveryService.genericLoadInfo(rc.getRoute().getID(),Route.class));
						if (proxyPL != null) {
							proxyPL.setMessage("   ");
							proxyPL.setMessage(res.getString("msgRoute") + SPACE + rc.getRoute().getRouteNumber());
							proxyPL.setMessage(res.getString("msgRetrieveDeliveryScans"));
						}
					}
					// A route control carrying its own customer list restricts the run to those
					// customers; an empty list falls back to the caller's customers.
					itCust = (rcOrig.getCustomerIDList().isEmpty() ? customers.iterator() : rcOrig.getCustomerIDList().iterator());
				} else {
					// Without a route control (the TSPacking case), all given customers are
					// processed.
					itCust = customers.iterator();
				}
				cust = null;
				boolean deliveryDateWasNull = false;
				Date nextDeliveryDate = null;
				while(itCust.hasNext()) {
					cust = (CustomerLink)itCust.next();
					long customerID = cust.getID();
					boolean processCustomer = true;
					// A missing delivery date, or the ABS maximum date, is replaced with the
					// contract service's next date for this customer. deliveryDateWasNull makes
					// the end of the customer loop clear the date again, so the next customer gets
					// its own.
					if (po.getDeliveryDate() == null || ABSDateUtils.fromDateToLong(po.getDeliveryDate()) == ABSDateUtils.fromDateToLong(ABSDateUtils.getABSMaxDate())){ 
						deliveryDateWasNull = true;						
						po.setDeliveryDate(contractService.getNextDeliveryDateWithinTrans(nextDeliveryDate, customerID, -1, 2, true, false, 0, -2L));
					}
					// Batch runs first check whether the customer was visited or moved in a stop
					// on the date. An unvisited customer is still processed when a stop exists for
					// that date.
					if(fromBatchDeliveryNote && customerID > -1) {
						try {
							if(po.getDeliveryDate() == null || po.getDeliveryDate().equals(ABSDateUtils.getABSMaxDate())) {
								deliveryDateWasNull = true;
								po.setDeliveryDate(contractService.getNextDeliveryDateWithinTrans(po.getDeliveryDate(), customerID, -1, 2, true, false, 0, -2L));
							}
							boolean custVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(po.getDeliveryDate(), customerID, true);
							if (!custVisited) {
								processCustomer = pdStop.getStopForCustomerForDate(customerID,po.getDeliveryDate(),false) != null;
							}
							
							// The warning branch is taken only when every listed condition is
							// false. That means: not (processable and scan by route), not visited,
							// the date was derived, and the original route control has a DTO plant
							// whose number equals the customer ID. In every other case
							// processCustomer keeps the value from the stop check.
							if( (processCustomer && scanByRoute) || ( custVisited) || (!deliveryDateWasNull) 
									|| 	(rcOrig == null) || (rcOrig.getDTOPlant() == null) || (rcOrig.getDTOPlant().getNumber() != customerID)) {
								// do nothing
							}
							else {
								if (proxyPL != null) {
									proxyPL.setMessage(res.getString("Warning_Mgs") + ": " + res.getString("msgCustomer2") + SPACE + cust.getCustomerNumber() + SPACE + res.getString("msgNotVisited") + SPACE + res.getString("msgOnDate") + po.getDeliveryDate().toString());
								}
							
								processCustomer = false;
							}
							
						}
						catch (ProcessCancelledException ex) {
							// A cancelled date lookup reports the customer and skips it, without
							// ending the run.
							processCustomer = processCancelledException(proxyPL, errors, cust);
						}
					}
					// Records, per department, which distribution points were already queried for
					// this customer. A department ID repeated in the list therefore does not query
					// the same pair twice.
					HashMap<Long, ArrayList<Long>> departmentsCheckedForDelVars = new HashMap<Long, ArrayList<Long>>();
					if(processCustomer) {
						List<DeliveryScan> scans = new ArrayList();
						Iterator<DepartmentLink> it = departments.iterator();
						List<DeliveryScan> loanVariationLines = new ArrayList<DeliveryScan>();
						while(it.hasNext()) {	
							long departmentID = it.next().getID();
							// A department with a positive ID that is not delivered on the
							// delivery date is skipped; IDs of 0 or less always pass.
							if(!((departmentID > 0) && (!pdDepartment.isDepartmentDeliveredOnDate(departmentID,po.getDeliveryDate())))) {
								boolean calledFromScansAndCountsDialog = ("ComplenenessCheckScansAndCounts".equals(dialogCode));
								boolean calledFromBatchDNDialog = ("GarmentDeliveryNote".equals(dialogCode));
								boolean calledFromOutscanDialog = ("OutScan".equals(dialogCode));
								ArrayList<Long> deliveryPoints=null;
								boolean useRouteDateOnly=false;
								// A delivery-point restriction applies only when the map is given
								// and the route control ID is positive. useRouteDateOnly is then
								// true even when the map has no entry for this customer; in that
								// case deliveryPoints stays null.
								if (deliveryPointsPerCustomerAndRouteControlId != null && routeControlID > 0) {
									useRouteDateOnly=true;
									HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(routeControlID);

									deliveryPoints = deliveryPointsPerCustomerId != null ? 
											deliveryPointsPerCustomerId.get(customerID) : null;
								}
								List<DeliveryScan> allDeliveryScans = new ArrayList<DeliveryScan>();
								ArrayList<Long> distrPointsCheckedForDelVars = new ArrayList<Long>();
								long distributionPointID = -1;
								if(departmentsCheckedForDelVars.containsKey(departmentID)) {
									distrPointsCheckedForDelVars = departmentsCheckedForDelVars.get(departmentID);
								}
								boolean fromOSB = false;
								// fromOSB marks a run for a batch job content whose batch job has
								// a positive ID. It is passed to the scan, standard-line and
								// variation queries.
								if(pnlpo.getBjc() != null && pnlpo.getBjc().getBatchJob() != null && pnlpo.getBjc().getBatchJob().getID() > 0) {
									fromOSB = true;
								}
								for (DistributionPointLink dispObjIter : distributionPoints) {
									DistributionPointLink dispIter = dispObjIter;
									distributionPointID = dispIter.getID(); 
									// When either the department or the distribution point ID is
									// -1, the department match check is skipped and the pair goes
									// straight to the query.
									if(!((departmentID != -1) && (distributionPointID != -1))) {
										// leave empty
									}
									else {
										DepartmentLink dispDepartment =	dispIter.getDepartmentLink();
						
										// A distribution point without a loaded department is
										// logged with the current stack trace and skipped, so one
										// incomplete record does not stop the run.
										if (dispDepartment == null) {
											String msgError = res.getString("msgGeneratePNDepartmentNotLoaded01") + SPACE
													+ dispIter.getDistributionPointNumber() + " | " + dispIter.getDescription() 
													+ SPACE + res.getString("msgGeneratePNDepartmentNotLoaded02");
											
											StringBuilder sbStackTrace = new StringBuilder();
											StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
											
											// Starting at index 1 leaves out the frame of
											// getStackTrace itself.
											for (int i = 1; i < stElements.length; i++) {
												sbStackTrace.append("\n\t" + (i == 1 ? "Stack trace: " : "at ") + stElements[i]);
											}
											
											ExceptionHandlerServer.addToLog(ABSCalendar.getInstance().getTime()
													+" GenerateDeliveryNotes process has been affected by: "+ msgError + sbStackTrace, false);
											continue;
										}
										
										// Distribution points of other departments are left for
										// their own department's iteration.
										if (dispDepartment.getID() != departmentID)
											continue;
									}
									
									// The criteria object is shared across all pairs, so the
									// previous pair's shipment line condition is removed before
									// the current one is added. Without this, the query would be
									// filtered by another pair's lines.
									SelectionCriteria.ConditionObject shipmentListLineIDsCondition = sc.getConditionForField("shipmentlistline_id");
									if (shipmentListLineIDsCondition != null) {
										sc.removeCondition(shipmentListLineIDsCondition);
									}
									
									if (shipmentListLineIDs != null && !shipmentListLineIDs.isEmpty()) {
										List<Long> shipmentListLines = pdShipmentListLine.getShipmentListLineForDepartment(shipmentListLineIDs, departmentID, distributionPointID);
										sc.addCondition("shipmentlistline_id", 1, shipmentListLines, 9);
									}
										
									// Each pair is queried at most once per customer and
									// department; the pair is marked only after the query returns.
									if(!distrPointsCheckedForDelVars.contains(distributionPointID)) { 
										try {
											// Scans are selected relative to
											// deliveryScansReferenceDate when it is given,
											// otherwise relative to the delivery date.
											Date referenceDate = (deliveryScansReferenceDate == null) ? po.getDeliveryDate() : deliveryScansReferenceDate;
											// OutscanDeliveryLot skips the query. The pair is
											// still marked as checked, and the caller's scans are
											// added after the department loop.
											if (!"OutscanDeliveryLot".equals(dialogCode)) {
												// The processing business unit from pnlpo is used
												// when positive, otherwise the session's business
												// unit; every query below makes the same choice.
												List<DeliveryScan> deliveryScansForDN = pdDeliveryScan.getDeliveryScansForDeliveryNote (
														pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID(), 
														customerID,departmentID,distributionPointID,
														routeControlID,
														pnlpo.getProcessingPlantDepartmentID(),
														calledFromScansAndCountsDialog,
														calledFromBatchDNDialog, 
														calledFromOutscanDialog,
														-1,
														pnlpo.getBjc() != null,
														referenceDate, 
														pnlpo.getBuDto().getInternalBusinessUnitId(),
														pnlpo.getInternalPlantDepartmentId(),
														plantDepartmentSelection,
														deliveryDateSelectionMode,
														deliveryPoints,
														useRouteDateOnly,
														garmentBatchID,
														sc,
														fromOSB,
														-1);
											
												allDeliveryScans.addAll(deliveryScansForDN);
											}
										
											distrPointsCheckedForDelVars.add(distributionPointID);
										}
										catch(ResourceBusyException rbe) {
											// A busy resource ends the run at once with this
											// message; scans gathered so far are not processed,
											// and caching is still stopped by the finally block.
											if (proxyPL != null)
												proxyPL.setErrorMessage(res.getString("AnotherUserGeneratesDeliveryNotes"));
											errors.add(res.getString("AnotherUserGeneratesDeliveryNotes"));
											return errors;
										}
										
									}
								}

								// Saved even when empty, so a repeat of this department reuses the
								// list.
								departmentsCheckedForDelVars.put(departmentID,distrPointsCheckedForDelVars);
								
								// load standard lines
								if (pnlpo.isShowallOutscanSort()) {
									// With show-all set, standard delivery lines and delivery
									// variation lines are merged in as well. Only products not
									// already present are kept, and loan variations are set aside
									// for the rental adjustment step.
									List<DeliveryScan> standardLines = pdStandardDelivery.getAllStandardDeliveryScansForOutscanSort(
											po.getDeliveryDate(), 
											customerID, 
											departmentID,
											pnlpo.getProcessingPlantDepartmentID(),
											fromOSB,
											pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID(),
											pnlpo.getBuDto().getInternalBusinessUnitId());
									addListDeliveryScans(allDeliveryScans, standardLines);
									
									List<DeliveryScan> variationLines = pdDeliveryVariations.getAllDeliveryVariationScansForOutscanSort(
											po.getDeliveryDate(), 
											customerID, 
											departmentID,
											calledFromScansAndCountsDialog,
											pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID(),
											pnlpo.getProcessingPlantDepartmentID(), 
											pnlpo.getBuDto().getInternalBusinessUnitId(),
											pnlpo.getInternalPlantDepartmentId(),
											fromOSB);
									addListDeliveryScans(allDeliveryScans, variationLines);
									
									// filter the loan lines
									for(int i = 0; i < variationLines.size(); i++){
										// Every loan variation is collected, including those whose
										// product was already present and so was not merged.
										DeliveryScan varScan = variationLines.get(i);
										if (varScan.isDeliveryvariationForLoan()){
											loanVariationLines.add(varScan);
										}
									}
									
									
								}

								if (allDeliveryScans != null && !allDeliveryScans.isEmpty()) {
									scans.addAll(allDeliveryScans);
								}
							}
						}

						// On this dialog, the caller's scans are appended for each processed
						// customer.
						if ("OutscanDeliveryLot".equals(dialogCode)) {
							scans.addAll(deliveryScans);
						}	

						if (!scans.isEmpty()) {
							// lastPN is cleared first, so a note from an earlier customer cannot
							// feed this customer's loan step.
							lastPN = null;
							if (scans != null) 
								Collections.sort(scans, new DeliveryScanComparatorBySizeFmID());
							// Placing the call before || ret makes the processor run even when ret
							// is already true, and ret stays true once any call succeeds.
							ret = deliveryScansToPnProcessor.process(scans,proxyPL,rc,errors,finalizePackingNotes,scanProcedures, po, pnlpo) || ret;
							lastPN = deliveryScansToPnProcessor.getLastPN();
							
							// For each loan variation, the no-delivery quantity found on the last
							// note is the quantity booked; a variation whose product does not
							// appear there books nothing.
							for(int i = 0; i < loanVariationLines.size(); i++){
								DeliveryScan varScan = loanVariationLines.get(i);
								int fullFilledQty = (int)getPackingNoteLineFullfilledQty(lastPN, varScan);
							
								if (varScan.isDeliveryvariationForLoan()){
									// The variation is reloaded, and a temporary-loan variation is
									// derived from it.
									DeliveryVariations dv = deliveryService.genericLoadInfo(varScan.getDeliveryVariationId(),DeliveryVariations.class);
									
									PackingNoteGenerator pnGenerator = null;
									pnGenerator = Main.getBean(PackingNoteGenerator.class);
									
									DeliveryVariations tempLoandv = pnGenerator.fillDeliveryVariationsForTemporaryLoan(dv);
									
									// The derived variation is stored, and the product list
									// handling runs, only when its amount is non-zero and the
									// original has origin 3.
									if (tempLoandv.getAmount() != 0 && dv.getOrigin() == 3) {
										tempLoandv.setUpdateRentQty(false);
										pdDeliveryVariations.createOrStoreDV(tempLoandv, true);
										
										// -1 means no product list entry exists for this
										// distribution point, product, size and finishing method,
										// so one is created.
										long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(varScan.getDistributionPointLink().getID(),varScan.getProductLink().getID(),varScan.getSizeDefinitionLink().getID(),varScan.getFinishingMethod().getID());
										
										// create PLPDP
										if(plpdpID == -1){
											ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
											plpdp.setProduct(new Product(varScan.getProductLink().getID()));
											plpdp.setSizeDefinition(new SizeDefinition(varScan.getSizeDefinitionLink().getID()));
											plpdp.setFinishingMethod(varScan.getFinishingMethod());
											plpdp.setDistributionPoint(new DistributionPoint(varScan.getDistributionPointLink().getID()));
											// New entries get ordering method 2, holiday usage
											// factor 100 and the next count sequence.
											plpdp.setOrderingMethod((byte)2);
											plpdp.setHolydayUsageFactor(100);
											// Next sequence example: with a current maximum of 7
											// for the distribution point, the entry gets 8, stored
											// as a short.
											int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint((plpdp.getDistributionPoint()).getID()) + 1;
											plpdp.setCountSequence((short)seq);
											deliveryService.genericCreate(plpdp);
											plpdpID = plpdp.getID();
											
											// Standard delivery lines are created for the new
											// entry where they do not yet exist.
											pdStandardDeliveryLine.createNotExistingSDL(plpdpID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
										}
										
										// if not fulfilled proper, no need handle this
										if (fullFilledQty != 0){
											// change (master data) rent qty
											RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
											// The adjustment is keyed by the product list entry
											// and dated on the delivery date. Its reason and
											// remark come from the original variation.
											rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
											rentalQtyAdjustment.setAdjustmentDate(po.getDeliveryDate());
											rentalQtyAdjustment.setQuantity(fullFilledQty);
											rentalQtyAdjustment.setReasonCode(dv.getAdjustmentReason());
											rentalQtyAdjustment.setRemark(dv.getReference());
											rentalQtyAdjustment.setDeliveryVariation(dv);
											
											// getUnique returns a positive ID when a matching
											// adjustment is already stored.
											long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
											
											// An existing adjustment accumulates: stored 4 plus
											// fulfilled 3 gives 7, with the variation and remark
											// refreshed.
											if( rqaID > 0) {
												rentalQtyAdjustment.setID(rqaID);
												rentalQtyAdjustment = deliveryService.genericLoadInfo(rqaID, RentalQuantityAdjustment.class);
												rentalQtyAdjustment.setQuantity(fullFilledQty + rentalQtyAdjustment.getQuantity());
												rentalQtyAdjustment.setDeliveryVariation(dv);
												rentalQtyAdjustment.setRemark(dv.getReference());
												pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);														
											}
											else {
												deliveryService.genericCreate(rentalQtyAdjustment);
											}
											
											// Autosoil is recalculated for the adjusted entry
											// after each booking.
											productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
										}									
									}
								}
							}
							
							// Cleared again, so finalization and the next customer do not see this
							// note.
							lastPN = null;
						}
						else
							if (proxyPL != null)
								proxyPL.setMessage(res.getString("msgNoDeliveryScans"));
						// Finalize packing note(s)
						if(finalizePackingNotes && !fromBatchDeliveryNote) {
							if (proxyPL != null)
								proxyPL.setMessage(SPACE);
							
							// Finalization runs per customer, and only outside batch mode. Copies
							// are passed because getDistinctDistributionPoints removes entries
							// from the lists it receives, and the casts require ArrayList
							// arguments.
							List<DepartmentLink> departmentsCopy = (ArrayList) ((ArrayList) departments).clone();
							List<DistributionPointLink> distributionPointsCopy = (ArrayList) ((ArrayList) distributionPoints).clone();
							ArrayList<DistributionPoint> distributionPointsList = getDistinctDistributionPoints(cust.getID(), po.getDeliveryDate(), routeControlID, customerDeliverypointsToBeProcessed, departmentsCopy, distributionPointsCopy, pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID());
							ArrayList<Long> pnEmptyIDs = new ArrayList<Long>();
							// Walks the notes already in the result list that are not yet
							// processed, loading their lines and containers when they are missing.
							Iterator<PackingNote> itPnErr = errors.iterator();
							while (itPnErr.hasNext())
							{
								Object pn = itPnErr.next();
								if (pn instanceof PackingNote && !((PackingNote)pn).isProcessed())
								{
									if(((PackingNote) pn).getAllPackingNoteLines() == null|| ((PackingNote) pn).getAllPackingNoteLines().isEmpty()) {
										((PackingNote) pn).setAllPackingNoteLines(pdPackingNoteLine.loadAll(((PackingNote) pn).getID()));
									}
								
									if(((PackingNote) pn).getAllPNContainers() == null|| ((PackingNote) pn).getAllPNContainers().isEmpty()) {
										((PackingNote) pn).setAllPNContainers(pdPackingNoteContainer.loadAll(((PackingNote) pn).getID()));
									}
									 
									// A note with neither lines nor containers is collected as
									// empty and reported.
									if ((((PackingNote) pn).getAllPackingNoteLines() == null || ((PackingNote) pn).getAllPackingNoteLines().isEmpty())
											&& (((PackingNote) pn).getAllPNContainers() == null || ((PackingNote) pn).getAllPNContainers().isEmpty())){
											pnEmptyIDs.add(((PackingNote) pn).getID());
										if (proxyPL != null)
											proxyPL.setMessage(res.getString("msgPackingNote1") + SPACE +((PackingNote) pn).getNoteNumber()+ SPACE + res.getString("msgPackingNote2"));
									}
									
									// Each such note takes its e-mail flag from its department and
									// is marked processed, so later customers skip it.
									boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(((PackingNote) pn).getDistributionPoint().getDepartment().getID());
									((PackingNote) pn).setEmailMayBeSent(isEmailDeliveryNote);
									((PackingNote) pn).getDistributionPoint().getDepartment().setDelNoteToEmail(true);
									((PackingNote) pn).setProcessed(true);	
								}
							}

							// Empty notes get their status updated in one call.
							if (!pnEmptyIDs.isEmpty()) {
								pdPackingNote.updateStatusEmptyPackingNotes(pnEmptyIDs);
							}
							
							// For each distinct distribution point and delivery point pair, the
							// note still in progress for the business unit and date is looked up;
							// a positive ID means one exists.
							if (distributionPointsList != null && !distributionPointsList.isEmpty()) {
								long distributionPointID = -1;
								long delPointID = -1;
								DistributionPoint distribPoint = null;

								Iterator<DistributionPoint> itDip2 = distributionPointsList.iterator();
								while (itDip2.hasNext()) {
									distribPoint = itDip2.next();
									distributionPointID = distribPoint.getID();
									delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1;
									// The pair's delivery point ID is -1 when the distribution
									// point has no delivery point.
									long packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID(), po.getDeliveryDate(), -1,pnlpo.getBuDto().getInternalBusinessUnitId(),startedFromScansAndCounts);
									if (packingNoteId>0) {
										PackingNote pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
										if (proxyPL != null)
											proxyPL.setMessage(res.getString("msgFinalizePackingNote1") + SPACE +pn.getNoteNumber()+ SPACE + res.getString("msgFinalizePackingNote2") + SPACE +
															   pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + SPACE + res.getString("department") + SPACE + pn.getDistributionPoint().getDepartment().getNumber() + SPACE +
															   res.getString("distribution_point") + SPACE + pn.getDistributionPoint().getDistributionPointNumber() + ".");
										// The note is processed by ID for the session plant.
										getPackingNoteProcessor().process(packingNoteId, session.getCurrentBusinessUnit().getPlant(), false, true);
										// If pn is not marked processed, a note without lines or
										// containers gets status PN 40 by a direct column update.
										if (!pn.isProcessed()) {
											List lines = pn.getAllPackingNoteLines();
											if (lines == null || lines.isEmpty()) {
												lines = pdPackingNoteLine.loadAll(packingNoteId);
											}
											if (pn.getAllPNContainers()== null || pn.getAllPNContainers().isEmpty()) {
												pn.setAllPNContainers(pdPackingNoteContainer.loadAll(pn.getID()));
											}
											if ((lines == null || lines.isEmpty()) && (pn.getAllPNContainers()== null || pn.getAllPNContainers().isEmpty())) {
												try {
													// A failure of this status update is only logged, so
													// finalization continues.
													pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", pn.getID(), deliveryService.getStatus("PN", "40").getID(), Types.NUMERIC);
													if (proxyPL != null)
														proxyPL.setMessage(res.getString("msgPackingNote1") + SPACE +pn.getNoteNumber()+ SPACE + res.getString("msgPackingNote2"));
												}
												catch (Exception e) {
													ExceptionHandlerServer.addToLog("error when cancelling Packing note: " + e.getMessage());
												}
											}
											
											// The e-mail flag comes from the note's department,
											// and the note is marked processed.
											boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(pn.getDistributionPoint().getDepartment().getID());
											pn.setEmailMayBeSent(isEmailDeliveryNote);
											pn.setProcessed(true);
											pn.getDistributionPoint().getDepartment().setDelNoteToEmail(true);
										}
										if (proxyPL != null)
											proxyPL.addProcessedObject(pn);
										// Notes added here are counted at the end, where each also
										// updates its route control's packing status.
										errors.add(pn);
										errorsAdded = true;
									}
								}
							}
						}
					}
					// Restores the null date so that the next customer computes its own.
					if (deliveryDateWasNull) {
						deliveryDateWasNull = false;
						po.setDeliveryDate(null);
					}
				}
				
				// One increment per route control, or per TSPacking pass.
				if (proxyPL != null) 
					proxyPL.incrementBar();
				
				if (dialogCode != null && dialogCode.equals("TSPacking")) {
					break;
				}
			}
						
			// Applies only to a batch job content run that produced at least one note.
			if (pnlpo.getBjc() != null && pnlpo.getBjc() .getID() > 0) { 	// from OSB Delivery lot 
				if (ret){
					List<BatchJobContent> contents = pdBatchJobContent.getAllBatchJobContentsForDeliveryNote(pnlpo.getBjc().getDepartment().getID(), (pnlpo.getBjc().getPlannedDeliveryDate()));
				
					Iterator<BatchJobContent> it3 = contents.iterator();
					while(it3.hasNext()) {
						// Every content of the same department and planned delivery date gets
						// status 4. pnlpo is left holding the last of them.
						pnlpo.setBjc(it3.next());
						pnlpo.getBjc().setStatus(4);
						pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", pnlpo.getBjc().getID(), 4, Types.NUMERIC);
						// A batch job with no other content left gets status 3.
						if(!pdBatchJobContent.hasAnotherBatchJobContent(pnlpo.getBjc().getBatchJob().getID())) {
							pdBatchJob.updateColumn("BATCHJOB", "STATUS", pnlpo.getBjc().getBatchJob().getID(), 3, Types.NUMERIC);
						}
						// The content's sorting colour is looked up before its customer process
						// list entries are deleted, then released through scanProcedures.
						SortingColor color = pdCustomerProcessList.getSortingColorOfBJC(pnlpo.getBjc().getID());
						pdCustomerProcessList.deleteCPLForBatchJobContent(pnlpo.getBjc().getID());
						scanProcedures.removeUsedColor(color);
					}
				}
			}
			
			// One more increment only when no finalized note was added; the flag is then reset for
			// a later run on this instance.
			if (proxyPL != null && !errorsAdded) {
				proxyPL.incrementBar();
			}
			errorsAdded = false;
			
			// Each PackingNote in the result list updates its route control's packing status,
			// moves the bar and counts towards the summary message.
			int nrDN = 0;
			Iterator it = errors.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof PackingNote) {
					PackingNote pn = (PackingNote) obj;
					updateRCPackingStatus(pn);
					nrDN++;
					if (proxyPL != null) 
						proxyPL.incrementBar();
				}
			}
		
			if (proxyPL != null)
				proxyPL.setMessage("   ");
			
			if (proxyPL != null)
				proxyPL.setMessage(res.getString("msgTotalOf") + SPACE + nrDN + SPACE + res.getString("msgDeliverynotesCreated"));	
		}
		catch(Exception e) {  
			// Other failures go to the exception handler, and the list gathered so far is still
			// returned.
			ExceptionHandlerServer.handle(e); 
		}
		finally {
			Transaction.stopCaching();			
		}
		return errors;		
	}

	/**
	 * Each call builds a fresh processor configured with this run's batch flag and dialog code.
	 */
	private PackingNoteProcessor getPackingNoteProcessor() throws ServerArchipelException {
		PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
		pnProcessor.initialize(fromBatchDeliveryNote, dialogCode);
		return pnProcessor;
	}

	/**
	 * Updates the packing status of the note's route control.
	 */
	private void updateRCPackingStatus(PackingNote pn) throws ServerArchipelException {
		pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
		
	}

	/**
	 * For each route control, the customers are the keys of that route control's entry in
	 * deliveryPointsPerCustomerAndRouteControlId. Scans come from the garment delivery note query
	 * for the plant of plantProcess, and processing goes through
	 * generateDeliveryNotesFromDeliveryScansFinal. The map must contain every route control ID,
	 * and customers must hold an element equal to each key. Otherwise a NullPointerException or an
	 * index error ends the run in the catch block.
	 */
	public ArrayList generateFromDeliveryScans(ProxyCallbackProgressListener proxyPL,
			List<RouteControl> routeControls, 
			List<CustomerLink> customers,
			List<DepartmentLink> departments, 
			List<DistributionPointLink> distributionPoints,
			int deliveryDateSelectionMode,
			boolean finalizePackingNotes, 
			int plantDepartmentSelection, 
			Date deliveryScansReferenceDate,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
			DeliveryNoteForDeliveryNoteGeneration po, 
			PackingNoteLineForDeliveryNoteGeneration pnlpo, 
			PlantProcess plantProcess)
			throws Exception {
		// Unlike the first overload, the scan procedures are bound to the given plant process.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(plantProcess);
		DeliveryScansToPNProcessor deliveryScansToPnProcessor = getDeliveryScanProcessor();
		ArrayList errors = new ArrayList();
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		try {
			// The delivery date is formatted directly, so po must carry a date whenever a listener
			// is given.
			if (proxyPL != null)
				proxyPL.setMessage((finalizePackingNotes ? "(Finalizing)" : "(Generating)")
						+ " Retrieve Delivery Scans for delivery date "
						+ new SimpleDateFormat("dd-MM-yyyy").format(po
								.getDeliveryDate()) + "...");

			PlantDepartment plantDepartment=null;
			try {
				// Resolved once, kept local and set on po just before each processor call.
				plantDepartment = getPlantDepartment( pnlpo);
				if (plantDepartment == null) {
					if (proxyPL != null)
						proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
					errors.add(res.getString(" proxyPL_ErrorMessage4"));
					return errors;
				}
			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
					proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6") + SPACE + ex.getMessage());
				}
				errors.add(res.getString(" proxyPL_ErrorMessage5"));
				errors.add(res.getString(" proxyPL_ErrorMessage6") + SPACE + ex.getMessage());
				return errors;
			}

			// One bar unit per route control, advanced by the index logic at the end of each
			// iteration.
			if (!routeControls.isEmpty())
				if (proxyPL != null)
					proxyPL.setNoOfUnitsBar(routeControls.size());

			
			
			boolean ret = false;
			Iterator itCust = null;
			RouteControl originalRouteControl = null;
			CustomerLink cust = null;

			for (int routeControlIndex = 0; routeControlIndex < routeControls.size(); routeControlIndex++){
				originalRouteControl = routeControls
						.get(routeControlIndex);
				if (proxyPL != null) {
					proxyPL.setMessage("   ");
					proxyPL.setMessage(res.getString("msgRoute")
							+ SPACE +
							(originalRouteControl.getRoute() != null ? originalRouteControl
									.getRoute().getRouteNumber() : " no Route"));
					proxyPL.setMessage(res
							.getString("msgRetrieveDeliveryScans"));
				}

				// Customers are the keys of this route control's entry in the map.
				itCust = deliveryPointsPerCustomerAndRouteControlId.get(originalRouteControl.getID()).keySet().iterator();

				cust = null;
				while (itCust.hasNext()) {
					long customerID = (Long)itCust.next();
					// indexOf matches through CustomerLink.equals; a key with no matching element
					// gives -1, and get then throws.
					cust = customers.get(customers.indexOf(new CustomerLink(customerID)));
					// Also locks the route control; if the lock is busy, the customer is skipped
					// and an error is recorded.
					boolean processCustomer = isProcessCustomer(proxyPL, po,
							errors, deliverySchemeProcedures, cust, customerID,
							originalRouteControl);
					// Same per-customer bookkeeping as the first overload: each department
					// remembers which distribution points it has already queried.
					HashMap<Long, ArrayList<Long>> departmentsCheckedForDelVars = new HashMap<Long, ArrayList<Long>>();
					if (processCustomer) {
						List<DeliveryScan> scans = new ArrayList();
						
						List<DeliveryScan> loanVariationLines = new ArrayList<DeliveryScan>();

						for (DepartmentLink departmentLink : departments) {
							long departmentID = departmentLink.getID();

							// The delivery points chosen for this route control and customer are
							// passed to the query; null when the map has none.
							HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(originalRouteControl.getID());

							ArrayList<Long> deliveryPoints = deliveryPointsPerCustomerId != null ? deliveryPointsPerCustomerId.get(customerID) : null;
							List<DeliveryScan> deliveryScanList = new ArrayList<DeliveryScan>();
							ArrayList<Long> distrPointsCheckedForDelVars = new ArrayList<Long>();
							long distributionPointID = -1;
							if (departmentsCheckedForDelVars.containsKey(departmentID)) {
								distrPointsCheckedForDelVars = departmentsCheckedForDelVars
										.get(departmentID);
							}
							for (DistributionPointLink distributionPoint : distributionPoints) {
								distributionPointID = distributionPoint.getID();
								// A -1 department or distribution point skips the department match
								// check, as in the first overload.
								if (!((departmentID != -1) && (distributionPointID != -1))) { 
									// leave empty
								} else {
									DepartmentLink dispDepartment = distributionPoint.getDepartmentLink();

									if (dispDepartment == null) {
										String msgError = res.getString("msgGeneratePNDepartmentNotLoaded01")
												+ SPACE
												+ distributionPoint.getDistributionPointNumber()
												+ " | " + distributionPoint.getDescription()
												+ SPACE + res.getString("msgGeneratePNDepartmentNotLoaded02");
										
										StringBuilder sbStackTrace = new StringBuilder();
										StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
										
										for (int i = 1; i < stElements.length; i++) {
											sbStackTrace.append("\n\t" + (i == 1 ? "Stack trace: " : "at ") + stElements[i]);
										}
										
											
										ExceptionHandlerServer.addToLog(ABSCalendar.getInstance().getTime()
															+" GenerateDeliveryNotes process has been affected by: "+ msgError + sbStackTrace, false);
										continue;
									}

									if (dispDepartment.getID() != departmentID)
										continue;
								}

								// Each pair is queried once; the pair is marked only after the
								// query returns.
								if (!distrPointsCheckedForDelVars.contains(distributionPointID)) { 
									try {
										Date referenceDate = (deliveryScansReferenceDate == null) ?
												po.getDeliveryDate()
												: deliveryScansReferenceDate;
													
										// The plant ID is -1 when there is no plant process or
										// plant.
										long processPlantId = plantProcess != null && plantProcess.getPlant() != null ? plantProcess.getPlant().getID() : -1;		
										deliveryScanList.addAll(pdDeliveryScan.getDeliveryScansForGarmentDN(
												pnlpo.getBuDto().getProcessingBusinessUnitID() > 0 ? pnlpo.getBuDto().getProcessingBusinessUnitID() : session.getCurrentBusinessUnit().getID(), 
												customerID,departmentID,distributionPointID, 
												pnlpo.getProcessingPlantDepartmentID(), 
												referenceDate, 
												pnlpo.getBuDto().getInternalBusinessUnitId(),
												pnlpo.getInternalPlantDepartmentId(),
												plantDepartmentSelection,
												deliveryDateSelectionMode,
												deliveryPoints,
												processPlantId));
										distrPointsCheckedForDelVars.add(distributionPointID);
									} catch (ResourceBusyException rbe) {
										// A busy resource ends the run with this message.
										if (proxyPL != null)
											proxyPL.setErrorMessage(res.getString("AnotherUserGeneratesDeliveryNotes"));

										errors.add(res.getString("AnotherUserGeneratesDeliveryNotes"));
										return errors;
									}
								}
							}
							departmentsCheckedForDelVars.put(departmentID,
									distrPointsCheckedForDelVars);
																
							if (deliveryScanList != null && !deliveryScanList.isEmpty()) {
								scans.addAll(deliveryScanList);
							}
						}
						// loanVariationLines is never filled on this path, so the loan adjustment
						// loop in the final step does nothing here.
						ret = generateDeliveryNotesFromDeliveryScansFinal(proxyPL, finalizePackingNotes, po, pnlpo, scanProcedures, deliveryScansToPnProcessor, errors, plantDepartment, ret, originalRouteControl, cust, scans, loanVariationLines);	
					}
				}
				
				// With sub-units, the bar is set to the number of route controls done. Otherwise
				// it is incremented only while it still equals the index, so it moves at most once
				// per route control. For index 2, a current value of 2 becomes 3, while 3 stays 3.
				if (proxyPL != null) {
					if (proxyPL.getNoOfSubunitsBar() > 0) {
						proxyPL.setCurrentNoOfUnitsBar(routeControlIndex+1);
					} else if ( proxyPL.getCurrentNoOfUnitsBar() == routeControlIndex) {
						proxyPL.incrementBar(); 
					}
				}
			}


			if (proxyPL != null && !errorsAdded) {
				proxyPL.incrementBar();
			}
			errorsAdded = false;
			
			
			int nrDN = 0;
			// Counts notes and updates route control packing status; unlike the first overload,
			// this does not move the bar.
			Iterator it = errors.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof PackingNote) {
					PackingNote pn = (PackingNote) obj;
					updateRCPackingStatus(pn);
					nrDN++;
				}
			}

			if (proxyPL != null)
				proxyPL.setMessage("   ");

			if (proxyPL != null)
				proxyPL.setMessage(res.getString("msgTotalOf")
						+ SPACE
						+ nrDN
						+ SPACE + res.getString("msgDeliverynotesCreated"));
		} catch (Exception e) {
			// Failures, including a missing map entry or customer, are handled here, and the
			// errors gathered so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			Transaction.stopCaching();
		}
		return errors;
	}

	/**
	 * Chooses the plant department in this order: the positive processing plant department ID from
	 * pnlpo, then the workstation's, then the first plant department of a plant. A null result
	 * makes both callers stop with an error message.
	 */
	private PlantDepartment getPlantDepartment( PackingNoteLineForDeliveryNoteGeneration pnlpo) throws ServerArchipelException
	{
		PlantDepartment plantDepartment=null;
		// Only the ID is set on this object; the callers pass it on without loading further
		// details.
		if (pnlpo.getProcessingPlantDepartmentID() > 0) {
			return new PlantDepartment(pnlpo.getProcessingPlantDepartmentID());
		}
		// The workstation is looked up by the session's workstation code.
		Workstation ws = (Workstation) pdWorkstation.getWorkstation(session.getWorkstationCode(),false);
		plantDepartment = ws.getPlantDepartment();
	
		// The plant is the processing business unit's when one is set, otherwise the session
		// plant.
		if (plantDepartment == null) {
			long plantId=session.getCurrentBusinessUnit().getPlant().getID();
			
			if (pnlpo.getBuDto().getProcessingBusinessUnitID() > 0) {
				// Reads PLANT_ID from BUSINESSUNIT for the processing business unit ID.
				plantId = ((Long) HelperService.getObjectByCode("BUSINESSUNIT", "PLANT_ID", 1, new String[]{"BUSINESSUNIT_ID"}, new Object[]{pnlpo.getBuDto().getProcessingBusinessUnitID()}));
			}
			
			plantDepartment = pdPlantDepartment.getFirstPlantDepartment(plantId);
		}
		return plantDepartment;
	}

	/**
	 * Decides whether a customer's scans are processed, and locks the route control. A customer
	 * with an ID above -1 is processed when visited, or when a stop exists on the delivery date; a
	 * cancelled date lookup skips it. The lock is tried for every positive route control ID, even
	 * when the customer is already skipped. A busy lock also skips the customer and adds an error
	 * to the result list.
	 */
	private boolean isProcessCustomer(
			ProxyCallbackProgressListener proxyPL,
			DeliveryNoteForDeliveryNoteGeneration po, ArrayList errors,
			DeliverySchemeProcedures deliverySchemeProcedures, CustomerLink cust,
			long customerID, RouteControl originalRouteControl)
			throws ServerArchipelException {
		boolean processCustomer = true;
		if (customerID > -1) {
			try {
				boolean custVisited = deliverySchemeProcedures
						.isCustomerVisitedOrHasMovedInStop(
								po.getDeliveryDate(), customerID, true);

				if (!custVisited) {
					processCustomer = pdStop.getStopForCustomerForDate(
							customerID, po.getDeliveryDate(), false) != null;
				}

				// The warning is shown only for a skipped customer, and only when a listener is
				// present.
				if (processCustomer || proxyPL == null)
					;
				else
					proxyPL.setMessage(res.getString("Warning_Mgs") + ": "
							+ res.getString("msgCustomer2") + SPACE
							+ cust.getCustomerNumber() + SPACE
							+ res.getString("msgNotVisited") + SPACE
							+ res.getString("msgOnDate")
							+ po.getDeliveryDate().toString());
			} catch (ProcessCancelledException ex) {
				processCustomer = processCancelledException(proxyPL, errors,
						cust);
			}
		}
		if(originalRouteControl.getID() > 0) {
			try {
				// A lock held by another process surfaces as ResourceBusyException, handled below.
				pdRouteControl.lockAndGetUpdateInfo(originalRouteControl, "NOWAIT");
			}
			catch (ResourceBusyException ex) {
				// The listener message names the route number when a route is loaded, otherwise
				// the route control ID.
				if (proxyPL != null) {
					if(originalRouteControl.getRoute() != null) {
						proxyPL.setErrorMessage("ResourceBusyException - routeControls can not be locked - other process is started on " + res.getString("msgRoute")
						+ SPACE + originalRouteControl.getRoute().getRouteNumber() + SPACE +
								 res.getString("msgOnDate") + po.getDeliveryDate().toString());
					}
					else {
						proxyPL.setErrorMessage("ResourceBusyException - routeControls can not be locked - other process is started on routeControl id = " + originalRouteControl.getID());
					}
				}
				// The result list always gets the ID-based message, whether or not a route is
				// loaded.
				errors.add("ResourceBusyException - routeControls can not be locked - other process is started on routeControl id = " + originalRouteControl.getID());
				processCustomer = false;
			}
		}
		return processCustomer;
	}

	/**
	 * Processes one customer's scans: sorts them, sets the plant department on po, runs the
	 * processor, then books temporary-loan variations from the note it produced. ret is ORed with
	 * the processor result, so a true value passed in stays true. With no scans, only a message
	 * naming the customer is shown.
	 */
	private boolean generateDeliveryNotesFromDeliveryScansFinal(
			ProxyCallbackProgressListener proxyPL, boolean finalizePackingNotes,
			DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo,
			ScanProcedures scanProcedures, DeliveryScansToPNProcessor deliveryScansToPnProcessor,
			ArrayList errors, PlantDepartment plantDepartment, boolean ret,
			RouteControl rcOrig, CustomerLink cust, List<DeliveryScan> scans, List<DeliveryScan> loanVariationLines)
			throws Exception, ServerArchipelException {
		if (!scans.isEmpty()) {
			lastPN = null;
			// Sorted with DeliveryScanComparatorBySizeFmID before processing, as in the first
			// overload.
			Collections.sort(scans, new DeliveryScanComparatorBySizeFmID());
			// po needs the plant department before the processor creates any note.
			po.setPlantDepartment(plantDepartment);
			ret = deliveryScansToPnProcessor.process(scans, proxyPL,
					rcOrig, errors, finalizePackingNotes, scanProcedures, po, pnlpo) || ret;
			lastPN = deliveryScansToPnProcessor.getLastPN();
			for (int i = 0; i < loanVariationLines.size(); i++){
				DeliveryScan varScan = loanVariationLines.get(i);
				int fullFilledQty = (int)getPackingNoteLineFullfilledQty(lastPN, varScan);
			
				if (varScan.isDeliveryvariationForLoan()){
					// The variation is loaded through its data-access object, instead of the
					// generic load used in the first overload.
					DeliveryVariations dv = new DeliveryVariations(varScan.getDeliveryVariationId());
					pdDeliveryVariations.loadInfo(dv);
					
					PackingNoteGenerator pnGenerator = null;
					pnGenerator = Main.getBean(PackingNoteGenerator.class);
					
					DeliveryVariations tempLoandv = pnGenerator.fillDeliveryVariationsForTemporaryLoan(dv);
				
					// Only a derived variation with a non-zero amount and an original of origin 3
					// is stored and booked.
					if (tempLoandv.getAmount() != 0 && dv.getOrigin() == 3) {
						tempLoandv.setUpdateRentQty(false);
						pdDeliveryVariations.createOrStoreDV(tempLoandv, true);
						// -1 again means the product list entry is missing and has to be created
						// with the next count sequence.
						long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(varScan.getDistributionPointLink().getID(),varScan.getProductLink().getID(),varScan.getSizeDefinitionLink().getID(),varScan.getFinishingMethod().getID());
						
						// create PLPDP
						if(plpdpID == -1){
							ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
							plpdp.setProduct(new Product(varScan.getProductLink().getID()));
							plpdp.setSizeDefinition(new SizeDefinition(varScan.getSizeDefinitionLink().getID()));
							plpdp.setFinishingMethod(varScan.getFinishingMethod());
							plpdp.setDistributionPoint(new DistributionPoint(varScan.getDistributionPointLink().getID()));
							plpdp.setOrderingMethod((byte)2);
							plpdp.setHolydayUsageFactor(100);
							int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint((plpdp.getDistributionPoint()).getID()) + 1;
							plpdp.setCountSequence((short)seq);
							deliveryService.genericCreate(plpdp);
							plpdpID = plpdp.getID();
							
							pdStandardDeliveryLine.createNotExistingSDL(plpdpID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
						}
						
						// if not fulfilled proper, no need handle this
						if (fullFilledQty != 0){
							// change (master data) rent qty
							RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
							rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
							rentalQtyAdjustment.setAdjustmentDate(po.getDeliveryDate());
							rentalQtyAdjustment.setQuantity(fullFilledQty);
							rentalQtyAdjustment.setReasonCode(dv.getAdjustmentReason());
							rentalQtyAdjustment.setRemark(dv.getReference());
							rentalQtyAdjustment.setDeliveryVariation(dv);
							
							// A matching stored adjustment is increased by the fulfilled quantity;
							// otherwise a new one is created.
							long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
							
							if( rqaID > 0) {
								rentalQtyAdjustment.setID(rqaID);
								rentalQtyAdjustment = deliveryService.genericLoadInfo(rqaID, RentalQuantityAdjustment.class);
								rentalQtyAdjustment.setQuantity(fullFilledQty + rentalQtyAdjustment.getQuantity());
								rentalQtyAdjustment.setDeliveryVariation(dv);
								rentalQtyAdjustment.setRemark(dv.getReference());
								pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);														
							}
							else {
								deliveryService.genericCreate(rentalQtyAdjustment);
							}
							
							// Autosoil follows every booked adjustment.
							productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
						}
					}
				}
			}
			
			// Cleared so the next customer's loan step cannot read this note.
			lastPN = null;
		} else
			if (proxyPL != null)
				proxyPL.setMessage("For customer " + cust.getCustomerNumber() + SPACE + res.getString("msgNoDeliveryScans"));
		return ret;
	}

	/**
	 * Reports a customer whose delivery date could not be determined, to the listener and to the
	 * result list, and returns false so the caller skips that customer.
	 */
	private boolean processCancelledException(ProxyCallbackProgressListener proxyPL, ArrayList errors, CustomerLink cust) {
		if (proxyPL != null)
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6") + SPACE + res.getString("msgNoDeliveryDate") + cust.getCustomerNumber()+">");
		errors.add(res.getString(" proxyPL_ErrorMessage6") + SPACE + res.getString("msgNoDeliveryDate") + cust.getCustomerNumber()+">");
		return false;
	}

	/**
	 * Returns a new processor per call. It adds to an existing note when started from scans and
	 * counts, or when the plant setting BATCHADDTOEXISTINGNOTE is on.
	 */
	private DeliveryScansToPNProcessor getDeliveryScanProcessor() {
		DeliveryScansToPNProcessor deliveryScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
		deliveryScansToPnProcessor.setAddToExistingNote(startedFromScansAndCounts || ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "BATCHADDTOEXISTINGNOTE"));
		deliveryScansToPnProcessor.setFromBatchDeliveryNote(fromBatchDeliveryNote);
		deliveryScansToPnProcessor.setDialogCode(dialogCode);
		return deliveryScansToPnProcessor;
	}
	
	/**
	 * Lists the distribution points a customer's in-progress notes are looked up for, deduplicated
	 * and sorted. With a delivery-point map it works per delivery point; without one it matches
	 * the given distribution points to the given departments. In the second mode it removes
	 * entries from both passed lists, which is why the caller passes copies.
	 */
	public ArrayList<DistributionPoint> getDistinctDistributionPoints(long customerId, Date deliveryDate, long routeControlID, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, long processingBusinessUnitId) throws ServerArchipelException{
		
		ArrayList<DistributionPoint> distributionPointsList = new ArrayList<DistributionPoint>();
		List<DistributionPoint> distribPointsPerDelPoint;
		Iterator<DistributionPoint> it;
		DistributionPointLink dip = null;
		DistributionPoint distribPoint = null;
		// The map branch takes precedence; departments and distribution points are then ignored.
		if (customerDeliverypointsToBeProcessed != null) {
			ArrayList<DeliveryPoint> list;
			Long key = customerId;
			list = customerDeliverypointsToBeProcessed.get(key);
			boolean allDeliveryPoints = false;
			// A missing entry, or a single entry with an ID of 0 or less, means all delivery
			// points: [DeliveryPoint(-1)] selects them all.
			if (list == null || (list.size() == 1 && list.get(0).getID()<=0)) {
				allDeliveryPoints=true;
			}
			if (allDeliveryPoints) {
				distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(customerId, -1, true, false);
				if (distribPointsPerDelPoint != null && !distribPointsPerDelPoint.isEmpty()) {
					it = distribPointsPerDelPoint.iterator();
					while(it.hasNext()) {
						DistributionPoint dip5 = it.next();
						// Each result is copied into a new DistributionPoint holding the ID,
						// number, department and delivery point.
						distribPoint = new DistributionPoint(dip5.getID());
						distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
						distribPoint.setDepartment(dip5.getDepartment());
						distribPoint.setDeliveryPoint(dip5.getDeliveryPoint());
						// compareDistributionPointAndDeliveryPoint keeps one entry for each pair
						// it treats as equal.
						if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList))
							distributionPointsList.add(distribPoint);
					}
				}
				
			}
			else {
				Iterator<DeliveryPoint> itDeliverypoint = list.iterator();
				while(itDeliverypoint.hasNext()) {
					DeliveryPoint deliveryPoint = itDeliverypoint.next();
					
					// For each delivery point, the customer's configured distribution points are
					// collected first.
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(customerId, deliveryPoint.getID(), true, false);
					if (distribPointsPerDelPoint != null && !distribPointsPerDelPoint.isEmpty()) {
						it = distribPointsPerDelPoint.iterator();
						while(it.hasNext()) {
							DistributionPoint dip5 = it.next();
							
							distribPoint = new DistributionPoint(dip5.getID());	
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							// Each entry is tagged with the requested delivery point rather than
							// the one loaded with it.
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList))
								distributionPointsList.add(distribPoint);
						}
					}
					
					// Distribution points having delivery scans for the date, route control and
					// business unit are added too, so a point with scans is finalized even if not
					// configured for that delivery point.
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForDeliveryScan(customerId, deliveryPoint.getID(), deliveryDate, routeControlID, processingBusinessUnitId);
					if (distribPointsPerDelPoint != null && !distribPointsPerDelPoint.isEmpty()) {
						it = distribPointsPerDelPoint.iterator();
						while(it.hasNext()) {
							DistributionPoint dip5 = it.next();
							
							distribPoint = new DistributionPoint(dip5.getID());
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList))
								distributionPointsList.add(distribPoint);
						}
					}			
				}
				}
		}
		else {
			
			// Without a map, distribution points are matched to departments by department ID.
			DepartmentLink dep = null;
			long departmentID =-1;
			Iterator<DistributionPointLink> itDip = null;
			Iterator<DepartmentLink> itDep = departments.iterator();
			while(itDep.hasNext()) {
				dep = itDep.next();
				departmentID = dep.getID();
				itDip = distributionPoints.iterator();
				while(itDip.hasNext()) {
					dip = itDip.next();
					// A point without a department link counts as department -1, so it matches a
					// department with ID -1.
					long newDepId = -1;
					if(dip.getDepartmentLink() != null) {
						newDepId = dip.getDepartmentLink().getID();
					}
					if (newDepId == departmentID) {
						distribPoint = new DistributionPoint(dip.getID());
						// contains relies on DistributionPoint equality; department info is loaded
						// only for new entries.
						if (!distributionPointsList.contains(distribPoint)) {
							pdDistributionPoint.loadDepartmentInfo(distribPoint);
							distribPoint.setDeliveryPoint(dip.getDeliveryPoint());
							distributionPointsList.add(distribPoint);
						}
						// Matched points with a real ID are removed from the passed list, so later
						// departments do not consider them again.
						if (dip.getID() != -1)
							itDip.remove();
					}
				}
				// The department is removed when it has no customer link or belongs to this
				// customer.
				boolean excludeCurrentDep = (dep.getCustomerLink() == null) || 
											(dep.getCustomerLink() != null && dep.getCustomerLink().getID() == customerId);
				if (excludeCurrentDep) {
					// Batch runs keep a department with ID -1 in the list.
					if (!fromBatchDeliveryNote || dep.getID() != -1)
						itDep.remove();
				}
			}
		}
		// Sorted with MyDistributionPointComparator before return.
		Collections.sort(distributionPointsList, new MyDistributionPointComparator());
		return distributionPointsList;
	}

	//adds the scans whose product is not yet in the list, then sorts the list
		private void addListDeliveryScans(List<DeliveryScan> container, List<DeliveryScan> lst2) {
	
			// Candidates are checked against the growing container, so duplicates within lst2 are
			// dropped as well.
			for (DeliveryScan ds : lst2) {
				if (!(containsDeliveryScan(container, ds))) {
					container.add(ds);
				}
			}
			// Sorted with DeliveryScanComparator; the caller sorts again with
			// DeliveryScanComparatorBySizeFmID before processing.
			Collections.sort(container, new DeliveryScanComparator());
		}
	
		/**
		 * Linear search by equalProductTo, so a match depends on that method's notion of the same
		 * product rather than on scan identity.
		 */
		private boolean containsDeliveryScan (List<DeliveryScan> scans, DeliveryScan ds) {
			for (int i = 0; i < scans.size(); i++) {
				DeliveryScan initialScan = scans.get(i);
				if (initialScan.equalProductTo(ds)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Decides, together with a future delivery date, whether assigned items stay assigned.
		 */
		private boolean isProcessActivatedForCurrPlant() throws ServerArchipelException {
			return pdPlantProcess.isProcessActivatedForCurrPlant();
		}

	/********************* GARMENT *****************************************/

	public List<PackingNote> generate(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration wopo) throws Exception {
		// for the work orders
		if(wopo.getWorkOrder().getOrigin() != 6 && wopo.getWorkOrder().getOrigin() != 7) {
			// Work orders with origins other than 6 and 7 take the work order path; origins 6 and
			// 7 take the sales order path.
			return generateFromWorkOrder(proxyPL, wopo);
		} else {
			// for the sales orders
			return generateFromSalesOrder(proxyPL, wopo);
		}
	}

	/**
	 * Builds, stores and, when allowed, processes one note for a work order, returning a
	 * one-element list. On failure the listener is told; the exception is then rethrown when
	 * throwRCLockedException is set, otherwise logged, and an empty list is returned.
	 */
	private List<PackingNote> generateFromWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration woPo)
			throws Exception {
		PackingNoteLineCreator packingNoteLineCreator = Main.getBean(PackingNoteLineCreator.class);
		packingNoteLineCreator.setDialogCode(dialogCode);
		
		List<PackingNote> notes = new ArrayList<PackingNote>();
		PlantDepartment plantDepartment = new PlantDepartment(woPo.getPlantDepartmentID());
		// A plant department ID of -1 takes the last plant department from the line creator.
		if (woPo.getPlantDepartmentID() == -1) {
			plantDepartment = packingNoteLineCreator.getLastPlantDepartment(proxyPL);
		}

		try {
			// The business-unit note sequence stays locked for the whole build, and the finally
			// block unlocks it on every exit.
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
			pdWorkOrder.loadDetails(woPo.getWorkOrder());
			
			if (proxyPL != null)
				proxyPL.setNoOfUnitsBar((3 + woPo.getWorkOrder().getAllWorkOrderLines().size()));

			// The work order's scans in the current business unit feed the header business units
			// and the line counters.
			List<DeliveryScan> deliveryScans = pdDeliveryScan.getDeliveryScansForWorkOrder(session.getCurrentBusinessUnit().getID(), woPo.getWorkOrder().getID(), false);
			
			// buildPackingNote also sorts the work order lines, which the line grouping relies on.
			PackingNote pn = buildPackingNote(proxyPL, woPo, plantDepartment, deliveryScans);
			
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			
			// The note gets origin 4, and each of its lines gets the same origin.
			pn.setOrigin(4);
			
			// Lines are added to pn in memory, before the note is stored.
			buildPackingNoteLines(proxyPL, woPo, packingNoteLineCreator, deliveryScans, pn);
			
			// The returned ID is used to mark the scans processed and to process the note.
			long pnID = deliveryService.genericCreate(pn);
			
			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("msgCreated_delivery_note") + SPACE + pn.getNoteNumber()+ SPACE + res.getString("Customer") + SPACE +
						   pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + SPACE + res.getString("department") + SPACE + pn.getDistributionPoint().getDepartment().getNumber() + SPACE +
						   res.getString("distribution_point") + SPACE + pn.getDistributionPoint().getDistributionPointNumber() + ".");
			}
			
			// Runs after the note is stored, so the note's delivery date and the scans' previous
			// stays are final.
			putAssignedInCirculation(proxyPL, deliveryScans, pn, scanProcedures);
			
			if (proxyPL != null) {
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgSetDelScanToPro"));
			}
			
			// Marks the work order's scans as processed under the new note ID.
			pdDeliveryScan.setDeliveryScansToProcess(session.getCurrentBusinessUnit().getID(), pnID, woPo.getWorkOrder().getID());
						
			if (proxyPL != null) {
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgProcessPN"));
			}

			// allowProcessDeliveryNote runs first, so its cut-off messages appear even when the
			// workstation setting is neither 1 nor 2.
			if (allowProcessDeliveryNote(proxyPL, pn) 
					&& (session.getWorkstation().getDelNotePrintAndProcessing() == 1 || session.getWorkstation().getDelNotePrintAndProcessing() == 2)) {
				// Processing gets onSiteInventory true and the rethrow flag.
				PropertiesChecked processingBooleanParams = new PropertiesChecked(null);
				processingBooleanParams.setBooleanProperty("onSiteInventory", true);
				processingBooleanParams.setBooleanProperty(PROPERTY_THROW_RC_LOCKED_EXCEPTION, throwRCLockedException);
				getPackingNoteProcessor().process(null, pnID, session.getCurrentBusinessUnit().getPlant(), null, processingBooleanParams);
			} else {
				// An unprocessed note still updates its route control's packing status.
				pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
			}
			
			
			if (proxyPL != null) 
				proxyPL.addProcessedObject(pn);
			notes.add(pn);
		} catch (Exception e) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t  " + res.getString("msgFailWO") + SPACE + woPo.getWorkOrder().getWorkOrderNumber() + "; " + e.getMessage());
			// With the flag set, the caller sees the failure; the sequence is still unlocked in
			// finally.
			if (throwRCLockedException) {
				throw e;
			}
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return notes;
		} finally {
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
		return notes;
	}

	/**
	 * Puts still-assigned items back into circulation for the note's date. Circulation is delayed
	 * only when the delivery date is after today and the plant process is active. For example,
	 * tomorrow's note in a plant with the process on gives true, while today's note gives false.
	 */
	private void putAssignedInCirculation(ProxyCallbackProgressListener proxyPL, List<DeliveryScan> deliveryScans, PackingNote pn, ScanProcedures scanProcedures) throws ServerArchipelException {
		if (proxyPL != null) {
			proxyPL.incrementBar();
			proxyPL.setMessage(res.getString("msgPutAssignInCirc"));
		}
		
		boolean bDelayInCirc = false;
		// compareSQLDates above 0 means the delivery date lies after today.
		if(ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), Date.valueOf(LocalDate.now())) > 0) {
			if(isProcessActivatedForCurrPlant()) {
				bDelayInCirc =  true;
			} else {
				bDelayInCirc =  false;
			}
		}
		if (proxyPL != null && bDelayInCirc) {
			proxyPL.incrementBar();
			proxyPL.setMessage(res.getString("msgRemainAssigned"));
		}

		// Only scans whose previous stay equals the UI 30 status are passed on.
		long statusAssigned = appServerCache.getStatusID("UI", "30", session.getLocale());
		
		if (!deliveryScans.isEmpty()) {
			Iterator<DeliveryScan> itd = deliveryScans.iterator();
			while(itd.hasNext()) {
				DeliveryScan ds = itd.next();
				long uniqueItemID = ds.getUniqueItemLink().getID();
				long statusID = ds.getPreviousStay().getID();
				if (statusID == statusAssigned) {
					scanProcedures.putAssignedInCirculationOnDeliveryNote(uniqueItemID,pn.getDeliveryDate(), bDelayInCirc, false);
				}
			}
		}
	}

	/**
	 * Decides whether a work order note may be processed, based on the ALLOWDELIVERYBEFORECUTOFF
	 * setting and the oldest cut-off date of its lines.
	 */
	private boolean allowProcessDeliveryNote(ProxyCallbackProgressListener proxyPL, PackingNote pn) throws ServerArchipelException {

		int allowDeliveryBeforeCutOff = 0;
		try {
			allowDeliveryBeforeCutOff = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDELIVERYBEFORECUTOFF");	
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// A setting of 0, or one that cannot be read, always allows processing.
		if (allowDeliveryBeforeCutOff == 0 ) {
			return true;
		}
		
		boolean allowProcessDeliveryNote = true;
		
		pdCustomer.loadCustomerInfoForPackingNote(pn.getCustomer());
		Date oldestCutoffDate = null;
		
		try {
			// A failed cut-off lookup leaves the date null, which also allows processing.
			oldestCutoffDate = pdCustomerActivities.getMinCutOffDateForPackingNote(pn.getAllPackingNoteLines(), pn.getCustomer().getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// Rules apply only when the delivery date is on or before the oldest cut-off date.
		if (oldestCutoffDate != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
			// The first branch warns and still allows. Example: setting 2, a non-direct customer,
			// delivery on the 10th, cut-off on the 12th. The first branch fails, because the
			// setting is not 1 and the frequency is not 5, so the second branch refuses.
			if ((allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) || pn.getCustomer().getInvoiceFrequency().getID() == 5) {
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
				}
			} else if ((allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()) || pn.getCustomer().getInvoiceFrequency().getID() == 5 || (allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer())) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(res.getString("Error") + SPACE + res.getString("msgCutOffDateErrorLog") + SPACE + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
				}
				// Refusal makes the caller only update the route control packing status.
				allowProcessDeliveryNote = false;
				
			} else if (allowDeliveryBeforeCutOff == 4 && pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
						// Setting 4 with a direct-frequency customer only warns.
						if (proxyPL != null) {
						proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
					}
			}		
		}
		
		return allowProcessDeliveryNote;
	}

	/**
	 * Creates one packing note line for each run of consecutive work order lines with equal
	 * product, size and finishing method. Counters for each run come from the matching delivery
	 * scans.
	 */
	private void buildPackingNoteLines(ProxyCallbackProgressListener proxyPL, 
									   WorkOrderForDeliveryNoteGeneration woPo,
									   PackingNoteLineCreator packingNoteLineCreator, 
									   List<DeliveryScan> deliveryScans, 
									   PackingNote pn)
			throws ServerArchipelException {
		long productID = -1;
		long sizeDefinitionID = -1;
		long finishingMethodID = -1;
		int packSeq = 0;
		WorkOrderLine workOrderLine = null;
		// Iterates in the order set by the sort in buildPackingNote.
		Iterator<WorkOrderLine> it = woPo.getWorkOrder().getAllWorkOrderLines().iterator();
		while (it.hasNext()) {
			workOrderLine = it.next();
			
			if (proxyPL != null) 
				proxyPL.incrementBar();
			
			// A line whose key differs from the previous one closes the previous run. The -1 start
			// values keep the first line from emitting anything: for A, A, B the loop emits A when
			// B arrives, and B after the loop.
			if (!(productID == workOrderLine.getProduct().getID() && sizeDefinitionID == workOrderLine.getSizeDefinition().getID() && finishingMethodID == workOrderLine.getFinishingMethod().getID())) {

				if (productID != -1 && sizeDefinitionID != -1 && finishingMethodID != -1) {
					// Counter order: 0 wash, 1 wash customer-owned, 2 customer-owned, 3 delivered
					// count, used as the line counter, and 4 no-delivery.
					List<Integer> counters = getCounterQtys(deliveryScans, productID, sizeDefinitionID,  finishingMethodID);
					
					lastPN = pn;
					PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
					pnlpo.setProdID(productID).setPackSeq(packSeq).setFmID(finishingMethodID).setSizeID(sizeDefinitionID)
							.setCounter(counters.get(3)).setCounterWash(counters.get(0)).setCounterWashCog(counters.get(1))
							.setCounterCog(counters.get(2)).setCounterNoDelivery(counters.get(4))
							.setCreateForWO(true);
					PackingNoteLine pnl = packingNoteLineCreator.createLine(pn, pnlpo);
					pnl.setOrigin(4);
					pn.addPackingNoteLine(pnl);
				}
			}		
			// The current line's values are kept for comparison with the next line and for
			// emitting the final run.
			productID = workOrderLine.getProduct().getID();
			sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
			finishingMethodID = workOrderLine.getFinishingMethod().getID();
			packSeq = workOrderLine.getProduct().getPackingSequence();
		}

		List<Integer> counters = getCounterQtys(deliveryScans, workOrderLine.getProduct().getID(),workOrderLine.getSizeDefinition().getID(),workOrderLine.getFinishingMethod().getID());

		
		// no scans for this product: count the scans of issued substitute items instead
		boolean counterSumZero = counters.get(0) + counters.get(1) + counters.get(2) + counters.get(3) + counters.get(4) == 0;
		// Only the final run gets this lookup. The line keeps the original product, size and
		// finishing method IDs, while the counters come from the substitute's scans.
		if(counterSumZero) {
			DTONumber2 dto = pdIssueHistory.getIssuedSubstituteItemsForWorkOrder(workOrderLine.getWorkOrder().getID(),workOrderLine.getProduct().getID(),workOrderLine.getSizeDefinition().getID());
			if(dto!=null) {
				// found some substitute items, change product and size and calculate deliveryscans
				counters = getCounterQtys(deliveryScans, dto.getNumber(),dto.getNumber2(),workOrderLine.getFinishingMethod().getID());
			}
		}
		lastPN = pn;
		PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
		pnlpo.setProdID(productID).setPackSeq(packSeq).setFmID(finishingMethodID).setSizeID(sizeDefinitionID)
		.setCounter(counters.get(3)).setCounterWash(counters.get(0)).setCounterWashCog(counters.get(1))
		.setCounterCog(counters.get(2)).setCounterNoDelivery(counters.get(4))
		.setCreateForWO(true);
			
		// createLine builds the line from pnlpo; it gets origin 4 like the note.
		PackingNoteLine pnl = packingNoteLineCreator.createLine(pn, pnlpo);
		pnl.setOrigin(4);
		pn.addPackingNoteLine(pnl);
	}

	/**
	 * Builds the note header for a work order. It chooses the transport article, status, delivery
	 * point and business units, then lets a fresh PackingNoteCreator create the note.
	 */
	private PackingNote buildPackingNote(ProxyCallbackProgressListener proxyPL,
			WorkOrderForDeliveryNoteGeneration woPo,
			PlantDepartment plantDepartment, List<DeliveryScan> deliveryScans)
			throws Exception {
		TransportArticle ta = null;
		try {
			// A lookup failure is handled and leaves ta null, which the next check turns into an
			// exception.
			ta = pdTransportArticle.getDefaultTransportArticle();
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e,res.getString("msgTransportArticle"));			
		}
		
		if (ta == null) {
			throw new Exception(res.getString("msgTransportArticle"));
		}
		
		// Read before the sort, so this is the first line in loaded order.
		long firstProductID = woPo.getWorkOrder().getAllWorkOrderLines().get(0).getProduct().getID();

		long statusPNProgressID = appServerCache.getStatusID("PN", "20", session.getLocale());
		long statusPNPackedID = appServerCache.getStatusID("PN", "25", session.getLocale());
		
		
		// Workstation setting 5 or 6 creates the note with the PN 25 status; any other value uses
		// PN 20.
		long statusPackedOrInProgress = session.getWorkstation().getDelNotePrintAndProcessing() == 5 || session.getWorkstation().getDelNotePrintAndProcessing() == 6 ? statusPNPackedID : statusPNProgressID;
		
		// buildPackingNoteLines merges only consecutive equal lines, so the order set here decides
		// how lines group.
		Collections.sort(woPo.getWorkOrder().getAllWorkOrderLines(), new WorkOrderLineComparatorForDN());
		
		// Starts from the distribution point's delivery point when employment and distribution
		// point exist.
		DeliveryPoint delPoint = woPo.getWorkOrder().getWearerEmployment() != null && woPo.getWorkOrder().getWearerEmployment().getDistributionPoint() != null ? woPo.getWorkOrder().getWearerEmployment().getDistributionPoint().getDeliveryPoint() : null;
		
		// Precedence: locker, then garment dispenser, then the employment's own delivery point.
		// These checks require a wearer employment.
		if (woPo.getWorkOrder().getWearerEmployment().getLocker() != null) {
			delPoint = woPo.getWorkOrder().getWearerEmployment().getLocker().getDeliveryPoint();
		} else if (woPo.getWorkOrder().getWearerEmployment().getGarmentDispenser() != null) {
			delPoint = woPo.getWorkOrder().getWearerEmployment().getGarmentDispenser().getDeliveryPoint();			
		} else if (woPo.getWorkOrder().getWearerEmployment().getDeliveryPoint() != null ) {
			delPoint = woPo.getWorkOrder().getWearerEmployment().getDeliveryPoint();
		}

		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		// With SETTLEMENTACTIVE on, invoiced route controls are excluded.
		boolean settlementActive = ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		po.setEmployeeID(woPo.getEmployeeID()).setDeliveryDate(woPo.getDeliveryDate())
										.setDipDescr(woPo.getWorkOrder().getWearerEmployment().getDistributionPoint().getRemarkOnDeliveryNote(woPo.getDeliveryDate()))
										.setPnRemark(woPo.getWorkOrder().getWearerEmployment().getDistributionPoint().getRemarkOnPackingNote(woPo.getDeliveryDate()))
										.setDipID(woPo.getWorkOrder().getWearerEmployment().getDistributionPoint().getID())
										.setCustNo(woPo.getWorkOrder().getWearerEmployment().getWearer().getCustomer().getNumber()).setDelPointID(delPoint == null ? -1 : delPoint.getID()).setPlantDepartment(plantDepartment).setTa(ta)
										.setCustomerID(woPo.getWorkOrder().getWearerEmployment().getWearer().getCustomer().getID()).setStatus(new Status(statusPackedOrInProgress)).setFirstProductID(firstProductID)
										.setCreateForWO(true)
										.setExcludeInvoicedRouteControls(settlementActive);
		
		// Take the business units from the first scan.
		if(deliveryScans.size() > 0) {
			// Business units come from the first scan only. The internal one is set only with the
			// INTERNALCALC module, and without scans both stay as po created them.
			DeliveryScan firstDeliveryScan = deliveryScans.get(0);
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				po.getBuDto().setInternalBusinessUnitId(firstDeliveryScan.getInternalProcessingBU().getID());
			}	
			po.getBuDto().setProcessingBusinessUnitID(firstDeliveryScan.getBusinessUnit().getID());
		}
		
		return getPackingNoteCreator().create(proxyPL, po);
	}

	/**
	 * Returns a new creator per call, configured with the batch flag and dialog code.
	 */
	private PackingNoteCreator getPackingNoteCreator() throws ServerArchipelException {
		PackingNoteCreator pnCreator = Main.getBean(PackingNoteCreator.class);
		pnCreator.initialize(fromBatchDeliveryNote, dialogCode);
		return pnCreator;
	}

	/**
	 * Returns five counters over the scans matching product, size and finishing method. Example
	 * with three matches: one charged and customer-owned, one uncharged and not owned, one
	 * uncharged, owned and flagged no-delivery. The result is wash 2, wash-owned 1, owned 2,
	 * delivered 3, no-delivery 1.
	 */
	private List<Integer> getCounterQtys(List<DeliveryScan> deliveryScans, long prodID, long sizeID, long finMethID) {
		List<Integer> counters = new ArrayList<Integer>(5);
		
		// Callers read five entries from the result, so an empty scan list gives five zero
		// counters.
		if(deliveryScans.isEmpty()) {
			counters.addAll(Collections.nCopies(5, 0));
			return counters;
		}
		
		int counterWash = 0;
		int counterWashCog = 0;
		int counterCog = 0;
		int deliveredAmt = 0;
		int counterNoDeliveredAmt = 0 ;
		
		Iterator<DeliveryScan> it = deliveryScans.iterator();
		while(it.hasNext()){
			DeliveryScan deliveryScan = it.next();
			// All three IDs must match; other scans are ignored.
			if (deliveryScan.getProductLink().getID() == prodID && deliveryScan.getSizeDefinitionLink().getID() == sizeID && deliveryScan.getFinishingMethod().getID() == finMethID) {
				if (!deliveryScan.isChargeWashing()) {
					counterWash++;
				}
				if (deliveryScan.getUniqueItemLink().isCustomerOwned()) {
					counterCog++;
				}
				if (!deliveryScan.isChargeWashing() && deliveryScan.getUniqueItemLink().isCustomerOwned()) {
					counterWashCog++;
				}
				deliveredAmt++;
				if (deliveryScan.getOutScanNoDelivery() != 0) {
					counterNoDeliveredAmt++;
				}
			}
		}
		// Order matters: callers read the counters by index.
		counters.add(counterWash);
		counters.add(counterWashCog);
		counters.add(counterCog);
		counters.add(deliveredAmt);
		counters.add(counterNoDeliveredAmt);
		return counters;
	}

	/**
	 * Builds one note for a sales order. Quantities come either from the garment sales history or,
	 * in new-status mode, from what is still open on the order. Afterwards the note is either
	 * processed and the history updated, or linked to the order as a new-status note. Failures are
	 * handled and reported, an empty list is returned, and the method never rethrows.
	 */
	private List<PackingNote> generateFromSalesOrder(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration woPo) throws Exception{
		PackingNoteLineCreator packingNoteLineCreator = Main.getBean(PackingNoteLineCreator.class);
		packingNoteLineCreator.setDialogCode(dialogCode);
		List<PackingNote> notes = new ArrayList<PackingNote>();
		PlantDepartment plantDepartment = new PlantDepartment(woPo.getPlantDepartmentID());
		// A plant department ID of -1 takes the last plant department from the line creator.
		if (woPo.getPlantDepartmentID() == -1) {
			plantDepartment = packingNoteLineCreator.getLastPlantDepartment(proxyPL);
		}
		
		DistributionPoint dPoint = woPo.getWorkOrder().getDistributionPoint();
		StandardDelivery stdDelivery = null;
		if(dPoint != null) {
			// Standard delivery of type 1 for the order's distribution point, when it has one.
			stdDelivery = pdStandardDelivery.getDeliveryStandard(dPoint.getID(), (byte)1, true);
			if(stdDelivery != null) {
				stdDelivery.setDistributionPoint(dPoint);
			}
		}
		
		TransportArticle ta = stdDelivery != null ? stdDelivery.getTransportArticle() : null;//ta can be changed by the corresponding std. del. 
		
		if (ta == null) {
			// The default transport article is the fallback; with none at all the build stops.
			ta = pdTransportArticle.getDefaultTransportArticle();
		}
		
		if (ta == null) {
			throw new Exception(res.getString("msgTransportArticle"));
		}

		// A standard delivery with a positive plant department overrides the one chosen above.
		if(stdDelivery != null && stdDelivery.getPlantDepartment() != null && stdDelivery.getPlantDepartment().getID() > 0) {   
			plantDepartment = stdDelivery.getPlantDepartment();
		}

		try {
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
						
			pdWorkOrder.loadDetails(woPo.getWorkOrder());

			// An order without lines produces only a message and an empty list.
			if(woPo.getWorkOrder().getAllWorkOrderLines() == null || woPo.getWorkOrder().getAllWorkOrderLines().isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("pnNotCreated") + SPACE + res.getString("Customer") + SPACE + woPo.getWorkOrder().getCustomer().getNumber() + SPACE + res.getString("salesNumber") + SPACE + woPo.getWorkOrder().getWorkOrderNumber() + ".");
				}
				return Collections.emptyList();
			}
			
			List<WorkOrderLine> workOrderLines = new ArrayList<WorkOrderLine>();
			List<WorkOrderLineEmblem> workOrderLinesEmblem = new ArrayList<WorkOrderLineEmblem>();
			// Without new-status mode, the quantities come from the sales history lines of this
			// order.
			if(!woPo.isShouldCreatePNWithNewStatus()) {
				List<GarmentSalesHistory> salesLines = pdGarmentSalesHistory.getLinesForPackingNote(woPo.getWorkOrder().getID());
				
				for(int i = 0; i < salesLines.size(); i++){
					GarmentSalesHistory gs = salesLines.get(i);
					
					// find corresponding workorderline
					int j = 0;
					while(j < woPo.getWorkOrder().getAllWorkOrderLines().size()) {
						WorkOrderLine wol = woPo.getWorkOrder().getAllWorkOrderLines().get(j);
					
						// Each sales line is matched to its work order line by ID; the first match
						// ends the search.
						if (gs.getWorkOrderLine() != null && gs.getWorkOrderLine().getID() == wol.getID()){
							// Quantities are summed per line: sales lines of 2 and 3 for one work
							// order line give a filled quantity of 5.
							if(workOrderLines.contains(wol)) {
								wol.setQuantityFilled(wol.getQuantityFilled() + gs.getQuantity());
							} else {
								wol.setQuantityFilled(gs.getQuantity());
								workOrderLines.add(wol);
							}
							break;
						}
						
						j++;
					}
				}
				
				// Emblem lines are matched the same way, summing the issued quantity.
				List<WorkOrderLineEmblem> workOrderLinesEmblemAll = pdWorkOrderLineEmblem.loadAllWO(woPo.getWorkOrder().getID());
												
				if (proxyPL != null)
				proxyPL.setNoOfUnitsBar((workOrderLines.size() + workOrderLinesEmblemAll.size()));
				
				for(int i = 0; i < salesLines.size(); i++){
					GarmentSalesHistory gs = salesLines.get(i);
					
					// find corresponding workorderline
					int j = 0;
					while(j < workOrderLinesEmblemAll.size()) {
						WorkOrderLineEmblem wole = workOrderLinesEmblemAll.get(j);
					
						if (gs.getWorkOrderLineEmblem() != null && gs.getWorkOrderLineEmblem().getID() == wole.getID()){
							if(workOrderLinesEmblem.contains(wole)) {
								wole.setQtyIssued(wole.getQtyIssued() + gs.getQuantity());
							} else {
								wole.setQtyIssued(gs.getQuantity());
								// not yet been loaded
								wole.getWorkOrderLine().setFinishingMethod(gs.getWorkOrderLineEmblem().getWorkOrderLine().getFinishingMethod());
								workOrderLinesEmblem.add(wole);
							}
							break;
						}
						
						j++;
					}
				}
			} else {
				// New-status mode: one delivered amount for the whole order is subtracted from
				// every line.
				int deliveredAmt = pdPackingNote.getDeliveredAmtOnPnNewInProgressLinked(woPo.getWorkOrder().getID());
				
				// Keeps the lines still open. Ordered 10, filled 4, cancelled 1 and delivered 2
				// give 7 < 10, so the line stays.
				workOrderLines = woPo.getWorkOrder().getAllWorkOrderLines().stream()
						.filter(wol -> wol.getQuantityFilled() + wol.getQuantityCancelled() + deliveredAmt < wol.getQuantityOrdered())
						.collect(Collectors.toList());
				
				if(workOrderLines == null || workOrderLines.isEmpty()) {
					if (proxyPL != null) {
						proxyPL.setMessage(res.getString("pnNotCreated") + SPACE + res.getString("Customer") + SPACE + woPo.getWorkOrder().getCustomer().getNumber() + SPACE + res.getString("salesNumber") + SPACE + woPo.getWorkOrder().getWorkOrderNumber() + SPACE + res.getString("reason"));
					}
					return Collections.emptyList();
				}
				
				// The filled quantity becomes the open rest: 10 − 4 − 1 − 2 = 3.
				workOrderLines.forEach(wol -> wol.setQuantityFilled(wol.getQuantityOrdered() - wol.getQuantityFilled() 
						- wol.getQuantityCancelled() - deliveredAmt));
			}
		
			Iterator<WorkOrderLine> it = workOrderLines.iterator();
			ProductListPerCustomer plpc = null;
			boolean isActivePLPC = false;
			
			// The order's distribution point must have a delivery point, because its ID is read
			// below.
			DeliveryPoint delPoint = woPo.getWorkOrder().getDistributionPoint().getDeliveryPoint();
			// The first product comes from the order's first line, before any filtering.
			long firstProductID = woPo.getWorkOrder().getAllWorkOrderLines().get(0).getProduct().getID();

			Workstation ws = (Workstation) pdWorkstation.getWorkstation(session.getWorkstationCode(),false);
			
			long statusPNProgressID = appServerCache.getStatusID("PN", "20", session.getLocale());
			long statusPNNewID = appServerCache.getStatusID("PN", "10", session.getLocale());
			long statusPNPackedID = appServerCache.getStatusID("PN", "25", session.getLocale());
			// Origin 6 gives note and line origin 11; any other origin on this path gives 12.
			int pnOrigin = woPo.getWorkOrder().getOrigin() == 6 ? 11 : 12;
			// Without a workstation the PN 20 status is used; workstation setting 5 or 6 gives PN
			// 25.
			long getStatusPackedOrInProgress = ws != null && (ws.getDelNotePrintAndProcessing() == 5 || ws.getDelNotePrintAndProcessing() == 6) ? statusPNPackedID : statusPNProgressID;
			
			// New-status mode overrides both with PN 10.
			long statusId = woPo.isShouldCreatePNWithNewStatus() ? statusPNNewID : getStatusPackedOrInProgress;	
			
			DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			boolean settlementActive = ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
			// The header takes customer, distribution point remarks and delivery point from the
			// order, together with the plant department and transport article chosen above.
			po.setEmployeeID(woPo.getEmployeeID()).setDeliveryDate(woPo.getDeliveryDate())
											.setDipDescr(woPo.getWorkOrder().getDistributionPoint().getRemarkOnDeliveryNote(woPo.getDeliveryDate()))
											.setPnRemark(woPo.getWorkOrder().getDistributionPoint().getRemarkOnPackingNote(woPo.getDeliveryDate()))
											.setDipID(woPo.getWorkOrder().getDistributionPoint().getID())
											.setCustNo(woPo.getWorkOrder().getCustomer().getNumber()).setDelPointID(delPoint.getID()).setPlantDepartment(plantDepartment).setTa(ta)
											.setCustomerID(woPo.getWorkOrder().getCustomer().getID()).setStatus(new Status(statusId)).setFirstProductID(firstProductID)
											.setCreateForWO(true).setPackingNoteOrigin(pnOrigin)
											.setExcludeInvoicedRouteControls(settlementActive);
			
			// use the order's route without creating a route control
			if(woPo.isShouldCreatePNWithNewStatus()) {
				po.setRouteId(woPo.getWorkOrder().getRoute().getID());
				po.setSkipRouteControlCreation(true);
			}
			
			// The creator also assigns the note number.
			PackingNote pn = getPackingNoteCreator().create(proxyPL, po);
			
			// Linking to the given route control and stop needs the FACILITYSERVICE module and
			// both objects.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE) 
					&& woPo.getRouteControl() != null
					&& woPo.getStop() != null) {
				
				// A failed truck load status lookup is ignored; if the route control then has no
				// extra info, the note is linked.
				try {
					//get FSDC truck load status
					int truckLoadStatus = (int)HelperService.getIDByCode("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", "TRUCKLOADSTATUS",woPo.getRouteControl().getID());
					woPo.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());
					woPo.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
				} catch (Exception e) {
					// do nothing
				}

				// Don't link the packing note when the truck load status is 3 or 4
				if(woPo.getRouteControl().getRouteControlExtraInfo() == null
						|| (woPo.getRouteControl().getRouteControlExtraInfo().getTruckLoadStatus() != 4
						&& woPo.getRouteControl().getRouteControlExtraInfo().getTruckLoadStatus() != 3)
						) {
					pn.setRouteControl(woPo.getRouteControl());
					pn.setStop(woPo.getStop());
				}
			}
			
			// Sequence 1, parcel trace code and the order itself are stored on the note.
			pn.setSequenceNumber((byte) 1);
			pn.setParcelTraceCode(woPo.getParcelTracking());
			pn.setSalesNote(woPo.getWorkOrder());
			
			// The department's e-mail setting is copied onto the note's department.
			boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(woPo.getWorkOrder().getDistributionPoint().getDepartment().getID());
			pn.getDistributionPoint().getDepartment().setDelNoteToEmail(isEmailDeliveryNote);
				
			// set the invoice business unit on the packing note
			if(woPo.getWorkOrder().getInvoiceBusinessUnit() != null) {
				// The order's invoice business unit wins; otherwise the customer's default
				// applies.
				pn.setInvoiceBU(woPo.getWorkOrder().getInvoiceBusinessUnit());
			} else {
				pn.setInvoiceBU(woPo.getWorkOrder().getCustomer().getDefaultInvoiceBU());
			}
			
			// generate sends only origins 6 and 7 here, so this always runs: transport costs are
			// calculated only if not yet calculated for this order.
			if(woPo.getWorkOrder().getOrigin() == 6 || woPo.getWorkOrder().getOrigin() == 7) {
				pn.setCalculateTransportCosts(!pdPackingNote.isTransportCostCalculated(woPo.getWorkOrder().getID()));
			}
			
			
			long productID = -1;
			long sizeDefinitionID = -1;
			long finishingMethodID = -1;
			WorkOrderLine workOrderLine = null;
			PackingNoteLine pnl = null;
			int counterWash = 0;
			int counterWashCog = 0 ;
			int counterCog = 0;
			int counterNoDelivery = 0;
			
			// Same grouping as the work order path: a new line starts whenever product, size or
			// finishing method changes.
			while (it.hasNext()) {   
				workOrderLine = it.next();
				
				if (proxyPL != null) 
					proxyPL.incrementBar();		
			
				// The wash, wash-owned, owned and no-delivery counters stay 0 on this path; only
				// the delivered amount is set.
				if (!(productID == workOrderLine.getProduct().getID() && sizeDefinitionID == workOrderLine.getSizeDefinition().getID() && finishingMethodID == workOrderLine.getFinishingMethod().getID())) {
					isActivePLPC = true;
					// Looks for a product list entry valid on the delivery date first.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(woPo.getDeliveryDate(), woPo.getWorkOrder().getCustomer().getID(), workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
					
					if (plpc == null) {
						isActivePLPC = false;
						// Otherwise any entry for the customer is taken, and it is marked
						// inactive.
						plpc = pdProductListPerCustomer.getProductListPerCustomer(null, woPo.getWorkOrder().getCustomer().getID(), workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
					}
					
					// The delivered amount is taken from the run's first work order line.
					int deliveredAmount = workOrderLine.getQuantityFilled();
					
					int packSeq = workOrderLine.getProduct().getPackingSequence();
					
					lastPN = pn;
					
					PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
					pnlpo.setProdID(workOrderLine.getProduct().getID()).setPackSeq(packSeq).setFmID(workOrderLine.getFinishingMethod().getID()).setSizeID(workOrderLine.getSizeDefinition().getID())
							.setCounter(deliveredAmount).setCounterWash(counterWash).setCounterWashCog(counterWashCog)
							.setCounterCog(counterCog).setCounterNoDelivery(counterNoDelivery).setCreateForWO(true)
							.setFillStandardAndToDeliverAmt(true);
					// Line values are filled from the standard and to-deliver amounts as well.
					pnl = packingNoteLineCreator.createLine(pn, pnlpo);
					pnl.setOrigin(pnOrigin);
					pnl.setCustomDesc(plpc != null ? plpc.getCustomDescription() : null);
					pnl.setCustomCode(plpc != null ? plpc.getCustomCode() : null);
					pnl.setProductListPerCustomer(plpc);
					
					if(systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
						// With FACILITYSERVICE, the put-up type comes from the product list entry.
						pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, pnlpo.getProdID()));
					}
					
					if(plpc != null) {
						// Records on the entry whether it was valid on the delivery date; delivery
						// history reads this flag.
						pnl.getProductListPerCustomer().setProductActive(isActivePLPC);
					}
					
					pn.addPackingNoteLine(pnl);	
				}
							
				// Kept for comparison with the next line.
				productID = workOrderLine.getProduct().getID();
				sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
				finishingMethodID = workOrderLine.getFinishingMethod().getID();
				// Every line of a run adds its ID to the run's packing note line.
				pnl.getWorkOrderLineIds().add(workOrderLine.getID());
				
				lastPN = pn;
				
				// Emblem lines are created per work order line from the collected emblem lines.
				packingNoteLineCreator.createEmblemLine(proxyPL, woPo.getDeliveryDate(), woPo.getWorkOrder(), workOrderLinesEmblem, pnOrigin, pn, workOrderLine); 
			}
			
			int ssPROCESSSALESDN;
			try {
				// PROCESSSALESDN decides processing together with the workstation; a failed read
				// counts as 0.
				ssPROCESSSALESDN = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"PROCESSSALESDN");
			} catch (Exception ex) {
				ssPROCESSSALESDN = 0;
				ExceptionHandlerServer.handleWithLogOnly(ex, "PROCESSSALESDN" + "error Reading systemsetting");
			}
			
			// Evaluated left to right: with no workstation only a route-assistant mobile session
			// allows processing; otherwise the workstation display setting decides.
			boolean allowProcessDeliveryNote = (ws == null && session instanceof MobileUserSession && (((MobileUserSession)session).getMobileDevice() != null && ((MobileUserSession) session).getMobileDevice().isRouteAssistant()) 
												|| ws != null && ws.getDelNotePrintAndProcessing() == 1 
												|| ws != null && ws.getDelNotePrintAndProcessing() == 2)
												&& (ssPROCESSSALESDN == 0 || (ssPROCESSSALESDN == 2 && woPo.getWorkOrder().getCustomer().getCustomerType() == 0));
						
			// process the packing note only when the workstation (or route assistant) and PROCESSSALESDN allow it
			if (!woPo.isShouldCreatePNWithNewStatus() && allowProcessDeliveryNote) {
				// Delivery history is written per line, with the line's product list entry and
				// whether it was active.
				Status status = new Status(appServerCache.getStatusID("PN", "30", session.getLocale()));
				Iterator<PackingNoteLine> itPnl = pn.getAllPackingNoteLines().iterator();
				while(itPnl.hasNext()){
					PackingNoteLine pnlIt = itPnl.next();
					garmentService.createOrUpdateDeliveryHistory(woPo.getDeliveryDate(), woPo.getWorkOrder().getCustomer(), woPo.getWorkOrder().getDistributionPoint().getDepartment(), woPo.getWorkOrder().getDistributionPoint(), pnlIt, pnlIt.getProductListPerCustomer(), (pnlIt.getProductListPerCustomer() != null && pnlIt.getProductListPerCustomer().isProductActive()), pnlIt.getOrigin());
				}
			
				// The status and remark are set before the note is stored, so it is created
				// already processed.
				pn.setStatus(status);
				
				// A positive ID means an active delivery note remark exists for the plant and
				// date.
				long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(session.getCurrentBusinessUnit().getPlant().getID(), pn.getDeliveryDate());
				if (dnrID > 0) {
					pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
				}
			} 
			// The created ID is set back on pn, for linking and messages.
			long pnId = deliveryService.genericCreate(pn); 
			pn.setID(pnId);
			
			// The message names a packing note in new-status mode, otherwise a delivery note.
			if (proxyPL != null) {
				proxyPL.setMessage((woPo.isShouldCreatePNWithNewStatus() ? res.getString("msgCreated_packing_note") : res.getString("msgCreated_delivery_note")) + SPACE + pn.getNoteNumber()+ SPACE + res.getString("Customer") + SPACE +
						   		   pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + SPACE + res.getString("department") + SPACE + pn.getDistributionPoint().getDepartment().getNumber() + SPACE +
						   		   res.getString("distribution_point") + SPACE + pn.getDistributionPoint().getDistributionPointNumber() + ".");
			}
			
			if (!woPo.isShouldCreatePNWithNewStatus()) {
				if (proxyPL != null) {
					proxyPL.incrementBar();
					proxyPL.setMessage(res.getString("msgProcessPN"));
				}
							
				if(pn.getAllPackingNoteLines() != null) {
					// Sales history is updated to refer to the created lines.
					pdGarmentSalesHistory.updateGarmentSalesHistoryForPackingNote(pn.getAllPackingNoteLines());
				}
			} else {
				// New-status mode links the order to the note and sets the order to status WO 20.
				pdPackingNote.linkSalesOrderToPn(woPo.getWorkOrder().getID(), pn.getID());
				woPo.getWorkOrder().setStatus(deliveryService.getStatus("WO", "20"));
				pdWorkOrder.updateWorkOrderStatus(woPo.getWorkOrder());
			}
			
			if (proxyPL != null) 
				proxyPL.addProcessedObject(pn);
			
			// Applies only with both the BULKPACKINGASSISTANT and FACILITYSERVICE modules and a
			// linked route control.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT)	&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
				if(pn.getRouteControl() != null) {
					int routeBulkPackingStatus = pdRouteControlExtraInfo.getRouteBulkPackingStatus(pn.getRouteControl().getID());
					
					// Only routes whose bulk packing status is 3 or 4 are checked.
					if(routeBulkPackingStatus == 3 || routeBulkPackingStatus == 4) {
						List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
						// a line with put up type 2 resets the route's bulk packing status to 2
						for (PackingNoteLine packingNoteLine : packingNoteLines) {
							if(packingNoteLine.getPutUpType() == 2) {
								pdRouteControlExtraInfo.updateBulkPackingStatus(pn.getRouteControl().getID(), 2);
								break;
							}
						}
					}
				}
			}
			// Added last, so any failure above returns an empty list.
			notes.add(pn);
		} catch (Exception e) {
			// Failures are handled and reported here, and are never rethrown on this path.
			ExceptionHandlerServer.handle(e);
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t  " + res.getString("msgFailWO") + SPACE + woPo.getWorkOrder().getWorkOrderNumber() + "; " + e.getMessage());
			return notes;
		} finally {
			// Unlocks the sequence on every exit, the early empty returns included.
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
		return notes;
	}
}
