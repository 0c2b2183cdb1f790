package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDRoute;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, so the flag fields below are not shared between
 * runs.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
	
	private ABSResourceBundle res;
	
	private DeliveryService deliveryService;
	
	private PDRoute pdRoute;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;

	public static class HelperDay {
		private Date date;
		private int closeStatus;
		
		HelperDay(Date date, int closeStatus) {
			this.date = date;
			this.closeStatus = closeStatus;
		}
		
		public Date getDate() {
			return date;
	    }
		
		public int getCloseStatus() {
			return closeStatus;
	    }
	}
	
	/**
	 * These flags are instance state read by the methods below; they must be set before those
	 * methods run.
	 */
	private boolean hasBagTags;
	private boolean hasExtraBags;
	private boolean generatePrePackingNotes;
	private boolean isRouteObligated;
	
	/**
	 * Runs as a nested transaction. Notes are appended to arrayPackNotes, which the caller owns,
	 * so entries added before a failure stay in the list even if the work is rolled back.
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)	
	public void generatePackingNoteForStop(
			Date deliveryDate, Date productionDate, Time packDeadlineDate, int deliveriesType, String reference,
			int ssRestrictGeneratePN, String pnRemark, String dnRemark, String minPackingDepartmentCode, 
			String maxPackingDepartmentCode, boolean fromExchangeCart, boolean isSplitByReference,
			ArrayList<PackingNote> arrayPackNotes, BusinessUnit processBU, 
			ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList<HelperDay> helperDates, 
			boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, DistributionPoint dPoint, 
			StandardDelivery stdDelivery, RouteStop routeStop, Route route, RouteControl routeControl, 
			Stop stop) throws Exception {
	
		try {
			// A null stop or a status-0 stop falls through to normal generation for deliveryDate.
			// Statuses 1, 2 and 4 only post a warning, and only when a listener exists. Any other
			// status produces no notes for this stop.
			if (stop != null && stop.getStatus() != 0) {
				if (stop.getStatus() == 1 && proxyPL != null) {
					proxyPL.setWarningMessage(
						"\t\t" + res.getString("Generate_Packing_2"));
				} else if (stop.getStatus() == 4 && proxyPL != null) {
					proxyPL.setWarningMessage(
						"\t\t" + res.getString("Generate_Packing_3"));
				} else if  (stop.getStatus() == 2 && proxyPL != null) {
					// Status 2 expects getMoveToStop() and its route control and route to be
					// populated; the message shows the target route and its driving date.
					proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " "  
					+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() 
					+ " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() 
					+ " " + res.getString("Generate_Packing_5") + " " 
					+ ABSDateUtils.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
				} else if  (stop.getStatus() == 3) {
					// Status 3 is the only branch that generates notes for an existing
					// non-zero-status stop. It first loads the stop it was moved out of, because
					// the delivery date comes from that stop's route control.
					stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));	
					
					Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
					stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
					
					pdRouteControl.loadInfo(stop.getRouteControl());
					
					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(routeControl);
					dtoProcessStandardDelivery.setRoute(route);
					dtoProcessStandardDelivery.setRouteStop(routeStop);
					dtoProcessStandardDelivery.setStop(stop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					// For status 3 the deliveryDate argument is ignored in favour of the move-out
					// stop's driving date.
					dtoProcessStandardDelivery.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
				}

			} else {
					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(routeControl);
					dtoProcessStandardDelivery.setRoute(route);
					dtoProcessStandardDelivery.setRouteStop(routeStop);
					dtoProcessStandardDelivery.setStop(stop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					dtoProcessStandardDelivery.setDeliveryDate(deliveryDate);
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
			}
		
			// This runs after the stop's own generation, so it sees the notes just produced,
			// whichever branch ran.
			checkAndDeleteStopIfNoPN(stop);

			// Moved-in stops are looked up by customer and the original deliveryDate, even when
			// the stop itself was delivered on another date.
			ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(
					dPoint.getDepartment().getCustomer().getID(), deliveryDate);
	
			// The current stop is removed from the moved-in list so its notes are not generated a
			// second time, because it was already handled above; contains() and remove() rely on
			// Stop equality.
			if (stop != null && movedInStops.contains(stop)) {
				movedInStops.remove(stop);
			}
					
			// Moved-in stops of the customer are delivered on the driving date of their move-out stop
			for (Stop movedInStop : movedInStops) {
				// A moved-in stop is processed when either side has no delivery point, or when
				// both delivery point IDs match. A null on either side therefore counts as a
				// match, not a skip.
				if (movedInStop.getDeliveryPoint() == null || dPoint.getDeliveryPoint() == null ||
						movedInStop.getDeliveryPoint().getID() == dPoint.getDeliveryPoint().getID()) {
					pdRouteControl.loadInfo(movedInStop.getRouteControl());					
					
					movedInStop.setMoveOutStop(pdStop.getMoveOutStop(movedInStop.getID()));	
					
					// The move-out route control is filled only with its driving date here, and
					// that date is then written into the in-memory object that later steps read.
					Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(movedInStop.getMoveOutStop().getRouteControl().getID());
					movedInStop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(movedInStop.getRouteControl());
					dtoProcessStandardDelivery.setRoute(movedInStop.getRouteControl().getRoute());
					dtoProcessStandardDelivery.setRouteStop(movedInStop.getRouteStop());
					dtoProcessStandardDelivery.setStop(movedInStop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					// Moved-in stops take the delivery date from the driving date of their
					// move-out stop's route control, not the deliveryDate passed in. That date
					// must be loaded first, on the lines above.
					dtoProcessStandardDelivery.setDeliveryDate(movedInStop.getMoveOutStop().getRouteControl().getDrivingDate());
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
				}
			}			
		} catch (ProcessCancelledException pce) {
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
			}
			throw new NestedTransactionProcessException(ex.getMessage());
		}
    }
	
	/**
	 * With a route control, the stop comes from the route control's own driving date; otherwise it
	 * is found by customer, deliveryDate, delivery point and business unit. The result may be
	 * null.
	 */
	private Stop calculateStopForGeneratingPackingNote(Date deliveryDate, BusinessUnit processBU, 
		ProxyCallbackProgressListenerWithLogger proxyPL, DistributionPoint dPoint, 
		RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		
		Stop stop = null;
		
		if (routeControl != null) {
			stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(
					dPoint.getDepartment().getCustomer(), routeControl, routeStop, routeControl.getDrivingDate());
		 } else {
				stop = pdStop.getStopForCustomerForDate(
					dPoint.getDepartment().getCustomer().getID(), 
					deliveryDate, false, 
					dPoint.getDeliveryPoint().getID(), 
					processBU.getID());
				
				// A missing stop is reported only when a route is obligated and a listener exists.
				// Null is still returned either way.
				if (stop == null && isRouteObligated && proxyPL != null) {
					String deliveryPointCode = (String)HelperService.getObjectByCode("DELIVERYPOINT", "CODE", 
							1, new String []{"DELIVERYPOINT_ID"}, new Object[]{dPoint.getDeliveryPoint().getID()});
					
					proxyPL.setErrorMessage(res.getString("msgErrRouteDelPointDate1")
							+" "+deliveryPointCode+" "+res.getString("msgErrRouteDelPointDate2"));
				}
				
				// Route control and route details are loaded only for a stop found by date lookup;
				// the route-control branch returns its stop as given.
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
		 }
		
		return stop;
	}

	/**
	 * Returns null when pre-packing notes are off, and also when the status lookup fails, so
	 * callers cannot tell those two cases apart.
	 */
	private Status calculatePrePackingNoteStatus() {
		try {
			if (!generatePrePackingNotes) {
				return null;
			}
			
			return deliveryService.getStatus("PN", "60");
		} catch (ServerArchipelException sae) {
			return null;
		}
	}
	
	/**
	 * Unlike the pre-packing variant, a lookup failure here propagates to the caller.
	 */
	private Status calculateGenPackingNoteStatus() throws ServerArchipelException {		
		return deliveryService.getStatus("PN", "10");
	}

	
	/**
	 * Close status 2 maps to the delivery-closed message; every other value maps to the rent-stop
	 * message.
	 */
	private String getCloseStatusErrorMessage(NonBusinessDay nbd) {
		return nbd.getCloseStatus() == 2 ?
				res.getString("Closed_for_delivery") : res.getString("Closed_including_rent_stop");
	}
	
	/**
	 * Does nothing unless both bag-tag flags are set, and also does nothing for a null or empty
	 * map. Each map entry is handled separately, one list of bag tags per key.
	 */
	public void processExtraBagTags(BusinessUnit processBU, Hashtable<Long, ArrayList<BagTag>> hs) 
			throws ServerArchipelException {
		if (hasBagTags && hasExtraBags) {
	        if (hs != null && !hs.isEmpty()) {
	            for (Map.Entry<Long, ArrayList<BagTag>> bagTagEntry : hs.entrySet()) {
	            	ArrayList<BagTag> bagTagsPerCustomer = bagTagEntry.getValue();
	            	// One packing note is taken per bag tag, in order, so a note repeats when
	            	// several tags share it. The cast assumes toList() returns an ArrayList.
	            	ArrayList<PackingNote> packingNotePerCustomer = (ArrayList<PackingNote>) bagTagsPerCustomer.stream()
			               .map(bt -> bt.getPackingNote())
			               .collect(Collectors.toList());
	            	
	            	createExtraBagsBT(packingNotePerCustomer, processBU.getID());
	            }
	        }
		}
	}
}
