package obvatia.bl.pwb;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {

	private PwbService pwbService;
	
	private Session session = ServerSessionMgr.getCurrentSession();
	
	private PDPresortBatch         pdPresortBatch;
	private PDBatchPickUp          pdBatchPickUp;
	private PDClient               pdClient;
	private PDCustomer             pdCustomer;
	private PDRoute                pdRoute;
	private PDRouteStop            pdRouteStop;
	private PDUniqueItemRoute      pdUniqueItemRoute;
	private PDPlant                pdPlant;
	private PDRouteControl         pdRouteControl;
	private DeliveryService        deliveryService;
	
	
    private int pwbRouteControlCreation;
	boolean hasRESIDENTDELNOTE;
	boolean hasINTERNALCALC;
	private int ssCDNDELIVERYDATE;


	/**
	 * This method is responsible to take needed Stop / Route info according to
	 * specified RDN dates etc.
	 */
	public void computeRouteInfoUsingPackDeliveryBasics( Batch batch, 
			long departmentID, long distributionPointID, long deliveryPointID, boolean fromOutscan,ClientDeliveryNote cdn) throws ServerArchipelException {
		if ( cdn == null ) {
			return;
		}

		// Plant comes from the delivery note's processing business unit when internal calculation
		// is on, otherwise from the session's current business unit.
		long plantID = hasINTERNALCALC ? pdPlant.getPlantForBusinessUnit( cdn.getProcessBU().getID() ) : session.getCurrentBusinessUnit().getPlant().getID();

		Date tsPickUpDayDate = null;
		// A failed pick-up lookup is only logged; the date then stays null and the batch-based
		// date is used instead.
		try { 
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(),cdn.getCustomer().getID());
		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}
		Date sysDate = Date.valueOf(LocalDate.now()); 	
		// Reference date for routing: at outscan the later of today and the batch date, otherwise
		// the batch date; a pick-up date, when present, overrides both.
		Date aDate = null;
		if ( fromOutscan ) {
			aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate,batch.getBatchDate());
		}
		else {
			aDate = batch.getBatchDate();
		}
		if ( tsPickUpDayDate != null ) {
			aDate = tsPickUpDayDate;
		}

		UniqueItemRoute uir = null;
		// At outscan the last outbound stop becomes the planned one, and its stop number is read
		// from the stop table, or from the route stop table when only a route stop exists; a
		// missing value becomes 0.
		if ( fromOutscan ) {
			uir = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID, cdn.getCustomer().getID(), deliveryPointID, departmentID, 5, aDate, -1L, distributionPointID, "N", false);
			uir.setPlannedOutStop( uir.getLastOutStop() );// use Last Stop
			if ( uir.getPlannedOutStop() != null ) {
				uir.getPlannedOutStop().setStopNumber( ABSNumberUtils.toInt( pdUniqueItemRoute.selectOneColumnGeneric("select stopnumber from stop where stop_id = " +  uir.getPlannedOutStop().getID()),0) );
			}
			else if ( uir.getPlannedOutRS() != null ) {
				uir.getPlannedOutRS().setStopNumber( ABSNumberUtils.toInt( pdUniqueItemRoute.selectOneColumnGeneric("select stopnumber from routestop where routestop_id = " +  uir.getPlannedOutRS().getID()),0) );
			}
		}
		else {
			uir = pdUniqueItemRoute.determineDeliveryDatePWBSoil(plantID, cdn.getCustomer().getID(), deliveryPointID, departmentID, aDate, distributionPointID, "N", false);
		}

		// With no planned out date the delivery date falls back to today.
		if ( uir.getPlannedOutDate() != null ) {
			cdn.setDeliveryDate( uir.getPlannedOutDate() );
		}
		else {
			cdn.setDeliveryDate( Date.valueOf(LocalDate.now() ));
		}

		// Route, stop number and route control are filled only when a route stop or a stop was
		// planned; otherwise the note keeps no route.
		if ( uir.getPlannedOutRS() != null || uir.getPlannedOutStop() != null ) {		
			cdn.setRoute( uir.getPlannedOutRoute() );

			//Although it is going to be overlapped in case of a Stop, fill the StopNumber 
			cdn.setStopNumber( uir.getPlannedOutStop() != null? uir.getPlannedOutStop().getStopNumber() : uir.getPlannedOutRS().getStopNumber() );

			// Route Control Creation
			if ( pwbRouteControlCreation == 1 ) {
				if ( uir.getPlannedOutRouteControl() == null ) {
					List<RouteControl> routeControls = null;
					if ( uir.getPlannedOutRoute() != null ) {
						if ( uir.getPlannedOutDate() != null ) {
							routeControls = getRcForRouteAndDate( uir.getPlannedOutRoute().getID(), uir.getPlannedOutDate());
						}
					}
					// An existing route control for the route and date is reused: its first entry
					// gets a new stop numbered 0 built from the planned route stop. If there is no
					// planned route stop, nothing is assigned.
					if(routeControls != null && !routeControls.isEmpty()){
						if ( uir.getPlannedOutRS() != null ) {
							RouteControl rc = routeControls.get(0);
							RouteStop rs = uir.getPlannedOutRS();
							pdRouteStop.loadInfo(rs);
							cdn.setRouteControl(rc);
							cdn.setStop(createStopZeroForRSandRC(rs, rc));
							cdn.setStopNumber(0);

						}
					}
					else{
						//Instantiating a new Spring managed Object.
						PackingNoteGenerator packingNoteGenerator =  Main.getBean(PackingNoteGenerator.class);
						RouteControl routeControl = packingNoteGenerator.createNewRouteControl(uir.getPlannedOutRoute(),uir.getPlannedOutDate(),new Plant(plantID),1,false);
						// The delivery point is set before determineStop, which receives the note.
						cdn.setDeliveryPoint( new DeliveryPoint(deliveryPointID) );
						Stop stop = deliveryService.determineStop(cdn, routeControl, false, uir.getPlannedOutRS());
						if ( stop != null && stop.getID() > 0) {
							cdn.setRouteControl(routeControl);
							cdn.setStop(stop);
						}
						else {
							cdn.setRouteControl(null);
							cdn.setStop(null);
						}	
					}
				}
				else { 
					//RouteControl found
					if ( uir.getPlannedOutStop() == null ) {
						cdn.setRouteControl(null);
						cdn.setStop(null);
					}
					else {
						cdn.setRouteControl( uir.getPlannedOutRouteControl());	
						cdn.setStop(uir.getPlannedOutStop());
					}
				}
			}
		}
	}

	/**
	 * Collects the available route controls of one route for the given driving date.
	 */
	private List<RouteControl> getRcForRouteAndDate(long routeID, Date outDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("route_id", routeID);
		sc.addCondition("drivingDate", 1, outDate, 9);
		return pdRouteControl.getAvailableRouteControl(sc);
	}


	/**
	 * Builds and persists a stop numbered 0 that copies the route stop's timing, fee, container,
	 * delivery point, contact and type. The passed route stop's own number is also set to 0. The
	 * returned stop carries the ID from genericCreate.
	 */
	private Stop createStopZeroForRSandRC(RouteStop rs, RouteControl rc) throws ServerArchipelException {
		Stop stop = new Stop();
		stop.setRouteControl(rc);
		rs.setStopNumber(0);
		stop.setRouteStop( rs);
		stop.setCustomer( rs.getCustomer());
		stop.setStopNumber(0);
		stop.setArrivalTime(null);
		stop.setDepartureTime(null);
		stop.setTravelMinutes( rs.getTravelMinutes());
		stop.setVisitMinutes( rs.getServiceMinutes());
		stop.setRouteListInstructions( rs.getRoutListInstructions());
		stop.setTimestamp( Timestamp.valueOf(LocalDateTime.now() ));
		stop.setMoveToStop(null);
		stop.setStatus(0);
		stop.setDeliveryFee( rs.getDeliveryFee());
		stop.setReasonCode(null);
		stop.setContainerNumber( rs.getContainerNumber());
		stop.setSoilCountStartDate(null);
		stop.setInscanStartDate(null);
		stop.setDeliveryPoint( rs.getDeliveryPoint());
		stop.setContactPerson( rs.getContactPerson());
		stop.setStopType( rs.getStopType());
		stop.setDeliveryFee( rs.getDeliveryFee());
		stop.setID( pwbService.genericCreate(stop));
		return stop;
	}


	/**
	 * Returns -1 when resident delivery notes are off. Otherwise reuses the presort batch for the
	 * batch and presort number, or creates an open one with rdnCreated 0 when the lookup gives a
	 * non-positive ID. An existing batch keeps its own delivery date.
	 */
	public long createPresortBatchIfNotExists(long batchId, int presortNumber, Date deliveryDate) throws ServerArchipelException {
		
		if (!hasRESIDENTDELNOTE ){
			return -1L;
		}
		long presortBatchId = pdPresortBatch.getUniquePresortBatch(batchId,presortNumber);

		if (presortBatchId <= 0){
			PresortBatch pb = new PresortBatch();
			pb.setBatch(new Batch(batchId));
			pb.setClosed(false);
			pb.setDeliveryDate(deliveryDate);
			pb.setPresortNumber(presortNumber);
			pb.setRdnCreated(0);
			presortBatchId = pdPresortBatch.create(pb);
			pb.setID(presortBatchId);
		} 

		return presortBatchId;
	}


	/**
	 *  This core method should lead to the date when the customer accepts the next delivery date if the customer accepts at outscan.
	 */
	public Date getNextDeliveryDateAtOutscan(Customer customer, Batch batch, Department department) throws ServerArchipelException {
		// Visit days of the department apply when a department with a positive ID is given,
		// otherwise all delivery days of the customer. An empty visit-day list becomes null.
		ArrayList deliveryDays = null;
		if ( department != null && department.getID() > 0) {
			deliveryDays = fromIntegerToDay( pdCustomer.getVisitDaysOfCustomer(customer.getID(), department.getID(), 5)); 
		}
		else {
			deliveryDays = pdCustomer.getAllDeliveryDays(customer.getID(), 5);
		}

		Date tsPickUpDayDate = null;
		try { 
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(), customer.getID());
		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}

		// Starts from the later of today and the batch date, replaced by the pick-up date when one
		// exists.
		Date sysDate = Date.valueOf(LocalDate.now()); 	
		Date aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate,batch.getBatchDate());

		if ( tsPickUpDayDate != null ) {
			aDate = tsPickUpDayDate;
		}

		Date result = getNextDeliveryDateAfterADate(deliveryDays, aDate);
		
		// When the setting is 0 and the computed date is today, the search is repeated from the
		// next day so delivery never lands on today.
		if ( ABSDateUtils.compareSQLDates( sysDate, result ) == 0 && ssCDNDELIVERYDATE == 0 ){		
			aDate = ABSDateUtils.getDatePlusDays( aDate, 1);
			result = getNextDeliveryDateAfterADate(deliveryDays, aDate);
		}

		return result;
	}


	/**
	 * Returns null rather than an empty list for null or empty input.
	 */
	private static ArrayList<Day> fromIntegerToDay(ArrayList<Integer> dayNumbers) {
		if ( dayNumbers == null || dayNumbers.isEmpty() ) {
			return null;
		}
		else {
			ArrayList<Day> days = new ArrayList<Day>();
			for ( Integer i : dayNumbers ) {
				days.add( new Day(i.intValue()));
			}
			return days;
		}
	}

	/**
	 *  This core method should lead to the date when the customer accepts the next pick up date i.e if the customer accepts at Inscan.
	 *  @param retRoute - Is a route and not a RouteControl
	 */
	public Date getNextDeliveryDateAtInscan(Customer customer, Batch batch, Route retRoute, Client client, Department department) throws ServerArchipelException {
		// Department visit days are used only when a client is also given.
		ArrayList deliveryDays = null;
		if ( client != null && department != null && department.getID() > 0) {
			deliveryDays = fromIntegerToDay( pdCustomer.getVisitDaysOfCustomer(customer.getID(), department.getID(), 5) );
		}		
		else{ 
			deliveryDays = pdCustomer.getAllDeliveryDays(customer.getID(), 5);
		}


		Date tsPickUpDayDate = null;
		try {		
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(), customer.getID());

		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}
		DeliveryPoint deliveryPoint = null;
		if (client != null){
			deliveryPoint = pdClient.getClientDeliveryPoint(client.getID());
		}

		Date sysDate = Date.valueOf(LocalDate.now()); 	

		// Return route: with a pick-up date it is taken from the last inbound route stop on that
		// date. Without one, a passed route is kept, else it is looked up for today. A found route
		// stop without a return route yields null.
		RouteStop routeStop = null;
		Route returnRoute = retRoute;
		if ( tsPickUpDayDate != null ) {
			DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), tsPickUpDayDate,	5, deliveryPoint!=null?deliveryPoint.getID():-1);

			routeStop       = dateRouteAndRouteStopDTO.getRouteStop();

			if ( routeStop != null ) {
				returnRoute = routeStop.getReturnRoute();
			}
		}
		else { // tsPickUpDayDate == null
			if ( returnRoute == null ) {
				DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), sysDate,	5, deliveryPoint!=null?deliveryPoint.getID():-1);
				routeStop       = dateRouteAndRouteStopDTO.getRouteStop();

				if ( routeStop != null ) {			    
					returnRoute = routeStop.getReturnRoute();
				}
			}
		}

		// Without residential settings no date can be derived, so null is returned; the lookups
		// above have already run.
		if ( customer.getCustomerResidentialSettings() == null ){
			return null;
		}

		// Receive date is the delivery day on or before the pick-up date, or the batch date when
		// there is none.
		Date receiveDate = getReceiveDate(tsPickUpDayDate != null ? tsPickUpDayDate : batch.getBatchDate(), deliveryDays);

		// Return items mode 1 uses the next delivery day. Mode 2 uses the next Saturday after
		// pick-up or a weekly cycle. Mode 3 uses the return route's driving day. Any other value
		// returns null.
		switch ( customer.getCustomerResidentialSettings().getReturnItems() ) {
		case 1:
		{    
			Date aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate, batch.getBatchDate());
			if ( tsPickUpDayDate != null ) {
				aDate = tsPickUpDayDate;
			}
			return getNextDeliveryDateAfterADate(deliveryDays, aDate);
		}
		case 2 : {
			if ( tsPickUpDayDate != null ) {
				return ABSDateUtils.getNextDayAfterDate( tsPickUpDayDate, java.util.Calendar.SATURDAY); 
			}
			else {
				// Example: receive date Monday 3rd and today Wednesday 12th gives 10th, then 17th,
				// the first weekly step after today.
				Date nextDate = ABSDateUtils.getDatePlusDays(receiveDate, 7);

				// Step forward week by week until the date lies after today
				while ( ABSDateUtils.compareSQLDates( sysDate, nextDate ) >= 0 ) {
					nextDate = ABSDateUtils.getDatePlusDays(nextDate, 7);
				}
				return nextDate;
			}
		}
		case 3 : {
			if ( returnRoute  != null ) {
				// Return route found with the help of LAST IN Route and LAST InRoute Stop
				Date tomorrowDate = ABSDateUtils.getDatePlusDays( Date.valueOf(LocalDate.now()), 1);
				Date referenceDate = ABSDateUtils.getMaxDateAcceptNull(tomorrowDate, tsPickUpDayDate != null ? tsPickUpDayDate : ABSDateUtils.getDatePlusDays( batch.getBatchDate(), 1) );
				return ABSDateUtils.getNextDayAfterDate( referenceDate, ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRoute.getDrivingDay().getID()));
			}
			// There is no Return Route.
			// Return Receive Date in case tsPickUp otherwise get next delivery date after today and or Soil Date.
			if ( tsPickUpDayDate != null ) {
				return receiveDate;
			}
			else {
				return getNextDeliveryDateAfterADate(deliveryDays, ABSDateUtils.getMaxDateAcceptNull(sysDate, batch.getBatchDate()));
			}
		}
		}

		return null;

	}



	private Date getNextDeliveryDateAfterADate(ArrayList deliveryDays, Date aDate) {
		
		// Day numbers are in ABS form, converted to Java weekdays only for the final lookup. When
		// the setting is 0 the search starts the day after aDate, and 8 wraps back to 1.
		int dayOfWeek = ABSDateUtils.getABSDayOfWeek(aDate);
		if(ssCDNDELIVERYDATE == 0)
			dayOfWeek++;
		if(dayOfWeek >7 )
			dayOfWeek = 1;
		int nextday = Day.getNextDeliveryDay(dayOfWeek, deliveryDays);
		nextday = ABSDateUtils.fromABSToJavaDayOfWeek(nextday);

		return 	ABSDateUtils.getNextDayAfterDate( aDate, nextday);
	}


	/**
	 * Returns the date unchanged when its weekday is itself the previous delivery day; otherwise
	 * the latest earlier date on that weekday.
	 */
	public  Date getReceiveDate(Date date, ArrayList deliveryDays) {

		int absDayOfWeek = ABSDateUtils.getABSDayOfWeek( date );
		int day = Day.getPreviousDeliveryDay(absDayOfWeek, deliveryDays);
		if ( day == absDayOfWeek ) {
			return date;
		}	
		else {	
			return ABSDateUtils.getPrevDayBeforeDate(date, ABSDateUtils.fromABSToJavaDayOfWeek(day));
		}
	}

}
