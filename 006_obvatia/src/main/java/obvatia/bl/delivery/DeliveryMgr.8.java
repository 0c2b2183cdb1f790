package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr{

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDProduct pdProduct;
	private PDCustomer pdCustomer;
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDStraightEvenReturn pdStraightEvenReturn;
	private PDRouteControl pdRouteControl;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDPackContents pdPackContent;
	private PDPlantDepartment pdPlantDepartment;	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
		
	/**
	 * deletes a RouteStop and possibly its corresponding DeliverySchemesPerStop
	 * and CustomerDeliverySchemes
	 * 
	 * @param id
	 *          the ID of the RouteStop to be deleted
	 * @throws ServerArchipelException
	 *           if a Route or Stop, which has this RouteStop, is active
	 *           otherwise it delete the RouteStop and possibly its corresponding
	 *           DeliverySchemesPerStop that has no other RouteStops with a
	 *           driving day equal to this RouteStop.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteRouteStop(long id)throws ServerArchipelException{
		// check if there are active Stops for this RouteStop
		// if there are, then the RouteStop cannot be deleted
		if (pdStop.existsActiveStop(id))
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in")+
																								getResourceBundle().getString("msgfor_a_future_date"));

		// Whether routes are obligated decides the whole flow: with the setting on, delivery
		// schemes are cleaned up around the stop; with it off, only the RouteStop row itself is
		// removed.
		boolean routeObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("ROUTEOBLIGATED");
		// The RouteStop and its Route must both be loaded before anything else, because the
		// customer, driving day and delivery point read below come from them.
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counts the customer's other RouteStops on the same driving day, excluding this one; true
		// means the schemes of that day are still served by another stop and must be kept.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(), id) >= 1;    
		// Starts with "-1" so the list passed to the scheme cleanup is never empty; scheme IDs are
		// appended as ",id", e.g. schemes 7 and 9 give "-1,7,9".
		StringBuilder result = new StringBuilder("-1");
		if (routeObligated){
			// Only when this is the last stop for the customer on this driving day can it leave
			// the customer without garment deliveries, so the guard is checked just in that case.
			if( !otherStops ){
				// Applies only if the customer has delivery days of kind 2; then at least one
				// other stop with garment delivery days must remain or the deletion is refused.
				if (!pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(),2).isEmpty())
					if (!pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(), id)) 
						throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));					
			}			 
			// Each DeliverySchemesPerStop of this stop contributes its scheme ID to the list,
			// whether or not the scheme itself is deleted.
			List <DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
			for (DeliverySchemesPerStop dsps: deliverySchemesPerStop){
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {",",""+ dsps.getDeliveryscheme().getID()});					
				// Schemes are deleted only when no other stop of the same driving day remains; the
				// delivery point is passed as -1 when the stop has none.
				if( !otherStops )
					deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(),dsps.getDay().getID(), 
							(rs.getDeliveryPoint() == null) ? -1 : rs.getDeliveryPoint().getID());
			}					    			
			// With routes obligated, the RouteStop row is removed here only when other stops
			// exist; otherwise it is left to the scheme deletion above.
			if( otherStops ) // there are more RouteStops with the same Driving Day
				removeRouteStop(id);

		}else
			removeRouteStop(id);	    
		
		// Runs after the RouteStop is gone so the cleanup sees no stop for the listed schemes on
		// this driving day.
		if (routeObligated){			
			String delSchemes = result.toString();
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID(), delSchemes);			
		}
		// Always runs last, in both branches, so customer and department delivery days reflect the
		// schemes that remain.
		pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());		      
	}

	/**
	 * removes the RouteStop with the given ID; if it no longer exists this is only logged
	 * 
	 * @param id
	 *          the ID of the RouteStop to be removed
	 */
	public void removeRouteStop(long id) throws ServerArchipelException{
		// A RouteStop already removed, for instance by the scheme deletion in deleteRouteStop, is
		// not an error here; it is only logged and the caller carries on.
		try{
			pdRouteStop.remove(id);
		}catch(NoDataFoundException ndfe){
			ExceptionHandlerServer.handleWithLogOnly(ndfe,getResourceBundle().getString("proxyPL_Message19"));
		}
	}  
	
	/**
	 * loads all RouteStops for a given Route
	 * 
	 * @param routeID
	 *          The routeID for which the RouteStops will be loaded
	 * @return List, loaded with all RouteStops for the given routeID
	 */
	public List getAllRouteStops(long routeID) throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID);
	}

	public ArrayList getAllRouteStops(long routeID,boolean onlyActive) throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID, onlyActive);
	}

	public ArrayList getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException{
		return pdRouteStop.getFutureStops(routeStop);
	}

	@AbsTransactional(doCommit=true)
	public void updateAllRouteStops(long routeID, List routeStops) throws ServerArchipelException{
		pdRouteStop.storeAll(routeID,routeStops);    
	}

	/**
	 * Dates arrive as longs and are converted to java.sql.Date before the check.
	 */
	public boolean isAllowedStopNumber(RouteStop routeStop, long ldateActive, long ldateInactive, boolean checkCustomer) throws ServerArchipelException{
		Date dateActive = ABSDateUtils.fromLongToDate(ldateActive);
      Date dateInactive = ABSDateUtils.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer);
	}

	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException{
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID, routeID);
	}

	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException{
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}  

	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException{
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}

	/* Soil count methods */
	
	public ArrayList getAllSoilCountRoutesFromRouteControls(long ldate, long plantID, String routeActive) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID, routeActive);
	}
 

	/** includes in packingnote the objects: transportArticle, status, deliveryPoint, plantDepartment, origin 
	 */
	@AbsTransactional(doCommit=true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		// pn and obj are the same object, so every change made to pn below is what gets stored by
		// create(obj).
		PackingNote pn = obj;
		// handle Status
		pn.setStatus(deliveryService.getStatus("PN","20"));
		// handle process BusinesUnit
		if (pn.getProcessBU() == null)
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		// The plant is needed further on to pick a plant department, so when it is missing it is
		// looked up from the business unit record.
		if (pn.getProcessBU().getPlant() == null){
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}      
		
		// An internal processing unit is filled in only when the internal-calculation flag is set,
		// and then only if none is present yet.
		if (hasInternalCalcAndOverallUniqueID)
         if (pn.getInternalProcessingBU() == null)
            pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

		// now try to handle plantDepartmentID;
		pn.setPlantDepartment(getPlantDepartment(pn));
		// handle invoiceBusUnit;				
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null){
			//check if pn has at least one PNL, retrieves the invoiceBusinessUnit on the ProductListPerCustomer
			if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()){
				// The invoice business unit is taken from the first line's product only; all lines
				// are assumed to share it.
				PackingNoteLine pnl = (PackingNoteLine)pn.getAllPackingNoteLines().get(0);
				Product product = pnl.getProduct();				
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), product.getID(),hasInternalCalcAndOverallUniqueID));
				// Every line's product gets its aggregate pack contents for the delivery date and
				// is marked as a pack; a failure for one line is handled and the loop goes on to
				// the next.
				Iterator it = pn.getAllPackingNoteLines().iterator();
				while (it.hasNext()){
					pnl = (PackingNoteLine)it.next();
					try{
						ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						if (contents != null){
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}catch(Exception ex){
						ExceptionHandlerServer.handle(ex, "", "", false, true);
					}
				}
			}
			else
				pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
		}

		// handle transportArticle
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())));
		// Requires a distribution point on the note; its delivery point becomes the note's
		// delivery point.
		pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
		// These fixed values mark the note as a correction: sequence 1, full occupancy, no clean
		// return and origin 3, with all dates equal to the delivery date.
		pn.setSequenceNumber((byte)1);
		pn.setOccupancy((short)100);
		pn.setCleanReturn(false);
		pn.setOrigin(3);
		pn.setOriginalDate(pn.getDeliveryDate());
		pn.setEndDateForUse(pn.getDeliveryDate());
		pn.setProductionDate(pn.getDeliveryDate());

		// The route control is computed before the insert, and its packing status is updated only
		// after the note exists in the database.
		RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
		// first insert object into DB
		long id = pdPackingNote.create(obj);
		// update the packing status of the routeControl
		pdRouteControl.updateRouteControlPackingStatus(rc);

		return id;
	} 

	/**
	 * Prefers the workstation's department if it belongs to the plant of the process business
	 * unit; otherwise the first department of that plant is returned.
	 */
	public PlantDepartment getPlantDepartment(PackingNote pn) throws ServerArchipelException{
		PlantDepartment workstationPlantDept = getSession().getWorkstation().getPlantDepartment();
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		// first try to set the Dept of the workstation, if it exists and it's between the plant departments
		if (workstationPlantDept != null && processBUPlantDept != null && !processBUPlantDept.isEmpty() && processBUPlantDept.indexOf(workstationPlantDept) >= 0)
			return workstationPlantDept;
		else{	
			//load all the plantDepartments for the plantID of the processBusinessUnit
			if (processBUPlantDept == null || processBUPlantDept.isEmpty()){
				// When the plant has no departments attached, they are loaded from the database;
				// the first one is taken, so the plant must have at least one.
				long plantID = pn.getProcessBU().getPlant().getID();
				processBUPlantDept = pdPlantDepartment.loadAll(plantID);
			}
			return processBUPlantDept.get(0);
		}
	}
	                   
	@AbsTransactional(doCommit=true)
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException{
		// Status code 40 of kind PN is the cancelled state passed to the canceller.
		Status status = deliveryService.getStatus("PN","40");      
      Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);
      // The quantity update runs only when the note carries lines.
      if (pn.getAllPackingNoteLines() != null)
         Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());
	}
	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException{
		return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routeStopID);
	}	
	
   public ArrayList getPackingNotesForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException{
		return pdPackingNote.getPackingNotesForRouteControls(routes, minPlantDep, maxPlantDep, showOnlyFromInternalBU);      
   }
	public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException{
		return deliveryService.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);      		
   }

	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException{
		return pdStraightEvenReturn.getStopMinInfo(stopID);
	}
	
	//***************** Methods for the new Deliveries screen **********************
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted,long stopId,long distributionPointId ) throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId);
	}  

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted,long stopId,long distributionPointId, boolean checkOnPLPCEndDate ) throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId, checkOnPLPCEndDate);
	}

	/**
	 * Updates Deliveries and PickUps for the Stops in the list.
	 */
	@AbsTransactional(doCommit=true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}  
	
	/**@param allDeliveriesAndPickUps
	 *        list of deliveries and pick-ups to process
	 * @param routeControls
	 *        list of all RouteControls for the operation Delivery screen
	 */
	@AbsTransactional(doCommit=true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,List allDeliveriesAndPickUps) throws ServerArchipelException{
		// A RecordChangedException is rethrown with the update info kept and a message saying the
		// packing note is locked.
		try{
			deliveryService.processDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
		}catch(RecordChangedException ex){
			throw new RecordChangedException(
					ex.getPOUpdateInfo(),getResourceBundle().getString("Packingnote_is_locked"),ex);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls)throws ServerArchipelException{
		Main.getBean(StraightEvenReturnProcessing.class).updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}

	/* method to check whether PackingNoteLine for delivery variation given, is greater than the quantity entered;
	 *  the purpose of this is for cases when the customer has a free of charge quantity defined, and if the quantity ordered
	 *  on the delivery variation line added/updated is > X, then raise a warning 
	 *  step 1: get free of charge quantity for the given customer/product/size/finish on the given delivery date
	 *  step 2: define the week
	 *  step 3: get sum of all PNL for the given customer/product/size/finish(ignoring price) between first and last day of week in which
	 *  the delivery date defined on the delivery variation falls; return warning value
	 * */	
	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID, long sizeID, long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException{
		// The week of the delivery date bounds the quantities summed below, from its first to its
		// last day.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDate = ABSDateUtils.getDateFirstDayOfWeek(deliveryDate);
		Date endDate = ABSDateUtils.getDateLastDayOfWeek(deliveryDate);
		int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		int qtyFreeOfCharge = 0;
		int freeFrequency = 0;
		// A split-invoice value of 2 means the free quantity comes from the standard delivery line
		// of the distribution point; otherwise from the customer's product list.
		if (splitinvoices == 2){
			StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID, productID, sizeID, finishingID, deliveryDate);
			if (sdl != null){
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency(); 
			}
		}
		else{
			ProductListPerCustomer plpc= pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, customerID, productID, sizeID, finishingID);
			if (plpc != null){
				qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				freeFrequency = plpc.getFreeQtyFrequency();
			}
		}
		// Only a free quantity with no frequency is checked against the week; with a frequency set
		// or no free quantity the result is 0.
		if (qtyFreeOfCharge != 0 && freeFrequency == 0){
			// The delivery variation with the given id is excluded so an edited line is not
			// counted twice.
			int amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate, id);
			int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID, productID, sizeID, finishingID, startDate, endDate);
			// Returns the excess over the free quantity, e.g. 4 outstanding + 3 on notes + 5
			// ordered against 10 free gives 2.
			if ((amDV + amPNL + orderedQty) > qtyFreeOfCharge)
				return amDV + amPNL + orderedQty - qtyFreeOfCharge;
			else
				return 0;
		}
		return 0;				
	}

	/**
	 *  cleans up all data created by the pickup functionality
	 */
	@AbsTransactional(doCommit=true)
	public void cleanUpPickUpQuantities(CallbackObject progress,long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException{
		// use straightEvenReturnProcessing
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);		
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,lfromPickUpDate, ltoPickUpDate,  minCustomerNo,  maxCustomerNo,  minDepartmentNo, maxDepartmentNo,  minDistributionPointNo,  maxDistributionPointNo,  statusCode, action);
	}

	public ArrayList<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long customerID, boolean activeTodayAndFuture, boolean isCallFromDashBoard) throws ServerArchipelException{
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, activeTodayAndFuture, isCallFromDashBoard);		
	}
	
	/**
	 * To verify whether a RouteStop is defined for a given 
	 * customerID, routeID, sequenceNumber and a firstVisitDate.
	 * A Routestop may be completely Active, may be only defined for the indicated routeID but not for the indicated customerID, 
	 * defined completely as active, defined but inactive for the given customerID, routeID and sequenceNumber.
	 * 
	 * It returns one of 6 different codes: 
	 * 1 if defined for another customer
	 * 2 if defined for the correct customer 
	 * 3 if defined but for another deliveryPoint 
	 * 4 if defined for the correct deliveryPoint but the stop is inactive 
	 * 5 if the routeStop is inactive/expired 
	 * 0 if not defined. 
	 *
	 * @param customerID to check with 
	 * @param routeID to check with
	 * @param stopNumber to check with
	 * @param deliveryPointID to check with (-1 if doesn't belong to a distributionPoint)
	 * @param firstVisitDateL
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long firstVisitDateL) throws ServerArchipelException{
		Date firstVisitDate = ABSDateUtils.fromLongToDate(firstVisitDateL);
		
	   // Returns -1 when no RouteStop matches this customer, route and stop number.
	   long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
	   if (id != -1L){
	   	RouteStop rs = new RouteStop(id);
	   	pdRouteStop.loadInfo(rs);
	   	// An inactive RouteStop gives 5 before any date or delivery point check.
	   	if (!rs.isActive())
	   		return 5;
	   	// Active means active date on or before the first visit and the first visit before the
	   	// inactive date, so the inactive date itself counts as inactive.
	   	boolean isActiveAtEndDate = (ABSDateUtils.compareSQLDates(rs.getActiveDate(), firstVisitDate) <= 0) 
	   	&& (ABSDateUtils.compareSQLDates(firstVisitDate, rs.getInactiveDate()) < 0);
	   	// The delivery point must match exactly: both absent, or both present with the same ID;
	   	// any other combination gives 3.
	   	if (deliveryPointID == -1 && rs.getDeliveryPoint() == null)
	   		return (isActiveAtEndDate)? 2 : 4;
	   	else
	   	if (deliveryPointID != -1 && rs.getDeliveryPoint() != null && rs.getDeliveryPoint().getID() == deliveryPointID)
	   		return (isActiveAtEndDate)? 2 : 4;
	   	else
	   		return 3;
	   }
	   
	   // Checked only when the customer has no matching RouteStop.
	   if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber))
	   	return 1;

	   return 0;	   
	}

	/**
	 * To verify whether a RouteStop is defined for a given 
	 * routeID.
	 * @param routeID to check with
	 */
	public boolean	isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException{
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	}

	/**
	 * Checks whether the given delivery scheme of the customer can be deleted;
	 * throws an exception if it is the only scheme of a required kind.
	 * @param customerID to check with
	 * @param deliverySchemeID to check with
	 * @return 1 if standard delivery lines exist for this delivery scheme, otherwise 0
	 */
	public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException{
		// Kind 2 deliveries are checked only when the DELIVERYDAYS_US setting is on.
		boolean deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
		ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
		// The only-scheme checks for kinds 1 and 5 apply only while the customer has active
		// product lists.
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 1) && (activePLPC != null && !activePLPC.isEmpty())) 
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only")); 
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 5) && (activePLPC != null && !activePLPC.isEmpty())) 
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
		if (deliveryDaysUS){
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 2) && (activePLPC != null && !activePLPC.isEmpty())) 
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
			//check if there are activePLPCs without other valid delivery days on the other active schemes
			ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID, deliverySchemeID);
			// The first product list that would lose all billing days is named in the message.
			if (al != null && !al.isEmpty()){
				ProductListPerCustomer plpc = (ProductListPerCustomer)al.get(0);
				 throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1")+ " "+ 
						 plpc.getProduct().getCode() + " "  + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage()))); 
			}
		}
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// Standard delivery lines matter only for customers whose standard quantity definition is
		// 1.
		if (customer.getStandardQtyDefinition() == 1){
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, deliverySchemeID, -1)){
				return 1;
			}
		}
		return 0;
	}

}
