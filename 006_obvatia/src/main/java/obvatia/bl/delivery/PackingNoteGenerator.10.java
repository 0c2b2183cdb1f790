package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;
	/**
	 * The session is captured when the bean is created. The bean has prototype scope, so each
	 * instance is bound to the session current at that moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();	
	private HelperService helperService;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDPackingNote pdPackingNote;
	private PDProduct pdProduct;
	private PDTransportArticle pdTransportArticle;
	private PDCustomerActivities pdCustomerActivities;
	private boolean isCalledFromDeliveryVarForm;
	private boolean hasInternalcalc;
	private boolean isCalledFromDashBoard;
	
	public static class HelperDay{
		private Date date;
		private int closeStatus;

		HelperDay(Date date, int closeStatus){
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
	 * Builds the log line used when no packing note was generated. It appends why: either the stop
	 * and delivery point did not match, or a packing note already exists, with its number and any
	 * delivery date shift.
	 */
	private String getLogMessageWhenNotPNCreated(DTOCreatePackingNote dtoCreatePackingNote, 
			StandardDelivery stdDelivery, DistributionPoint distributionPoint, boolean pnNoRouteToMatch) throws ServerArchipelException {
		String messageStr = "\t\t" + res.getString("_No_products_to_be");
		if(pnNoRouteToMatch){
			messageStr = messageStr + " " + res.getString("msgStopDeliveryPointNotMatch");
		} else if (dtoCreatePackingNote.isPackNoteFound()) {
			// Lookups use -1 when there is no plant department or bulk note. The distribution
			// point comes from the standard delivery when present, otherwise from the DTO.
			PackingNote packingNote = pdPackingNote.getPackingNote((stdDelivery != null) ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID(), 
					dtoCreatePackingNote.getDeliveryDate(), 0, 
					(dtoCreatePackingNote.getPlantDepartment() != null) ? dtoCreatePackingNote.getPlantDepartment().getID() : -1L, 
							(dtoCreatePackingNote.getBulkPackingNote() != null) ? dtoCreatePackingNote.getBulkPackingNote().getID(): -1L);
			String pattern;
			MessageFormat messageFormat;
			String message;
			if (packingNote == null) {
				messageStr = messageStr + " " + res.getString("because_a_packing");
			} else {
				pattern = res.getString("because_a_packing_note_number");
				messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				message = messageFormat.format(new String[] { String.valueOf(packingNote.getNoteNumber())});
				messageStr = messageStr + " " + message;
				// The date change is only reported when the existing note's original date differs
				// from its current delivery date.
				if (ABSDateUtils.compareSQLDates(packingNote.getOriginalDate(), packingNote.getDeliveryDate()) != 0) {
					pattern = res.getString("msgDeliveryDateChanged");
					messageFormat = new MessageFormat("");
					messageFormat.applyPattern(pattern);
					message = messageFormat.format(new String[] { String.valueOf(packingNote.getOriginalDate()), String.valueOf(packingNote.getDeliveryDate())});
					messageStr = messageStr + " " + message;
				}
			}
		}
		return messageStr;
	}
	
	/**
	 * Recalculates the production date as the delivery date minus service days, moved earlier for
	 * closures and weekends. The result is persisted and returned.
	 */
	private Date updatePNProductionDateForORSAndInternalCalc(DTOCreatePackingNote dtoCreatePackingNote, PackingNote packNote, int serviceDays) throws ServerArchipelException {
		Date newProductionDate = ABSDateUtils.getDatePlusDays(dtoCreatePackingNote.getDeliveryDate(), (-serviceDays));
		Date currentDate = Date.valueOf(LocalDate.now());
		Date dateCheck;
		int daysToDecrease = 0;
		dateCheck = newProductionDate;
		// Counts every non-business day from the initial production date through the delivery date
		// inclusive: plant (type 1), customer (type 2) and department (type 3) closures, plus ABS
		// weekdays 6 and 7. Each one found pushes production one more day earlier.
		while (ABSDateUtils.compareSQLDates(dateCheck, dtoCreatePackingNote.getDeliveryDate()) <= 0){
			if ((pdNonBusinessDay.isNonBusinessDay(1, packNote.getPlantDepartment().getPlant().getID(), dateCheck)) ||
					(pdNonBusinessDay.isNonBusinessDay(2, packNote.getCustomer().getID(), dateCheck)) ||
					(pdNonBusinessDay.isNonBusinessDay(3, packNote.getDepartment().getID(), dateCheck)) ||
					ABSDateUtils.getABSDayOfWeek(dateCheck) == 6 || ABSDateUtils.getABSDayOfWeek(dateCheck) == 7) {
				daysToDecrease++;
			}
			dateCheck = ABSDateUtils.getDatePlusDays(dateCheck, 1);
		}
		// The days counted in the window are only subtracted once and never rechecked, so the
		// shifted date can itself fall on a closure day. Example: delivery Wednesday, 2 service
		// days, one plant closure in between gives Monday minus 1 day.
		newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, - daysToDecrease);
		// A shifted date on weekday 6 moves back one day, and one on weekday 7 moves back two, so
		// both land on weekday 5. The checks run in this order, so a date moved off day 6 cannot
		// then match day 7.
		if(ABSDateUtils.getABSDayOfWeek(newProductionDate) == 6){
			newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, -1);
		}
		if(ABSDateUtils.getABSDayOfWeek(newProductionDate) == 7){
			newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, -2);
		}
		// Production is never scheduled in the past. A date before today is clamped to today, even
		// if today is a non-business day.
		if (ABSDateUtils.compareSQLDates(newProductionDate, Date.valueOf(LocalDate.now())) < 0){
			newProductionDate = currentDate;
		}
		// The in-memory note and the stored row are both updated, so later steps in the same run
		// see the recalculated production date.
		packNote.setProductionDate(newProductionDate);
		pdPackingNote.updatePNProductionDate(packNote.getID(), newProductionDate);
		return newProductionDate;
	}
	
	private PackingNote buildPackingNote(DTOCreatePackingNote dtoCreatePackingNote, RouteControl routeControl,
			Route route, RouteStop rs, Stop stop) throws ServerArchipelException {
		PackingNote packNote = new PackingNote();
		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();
		DistributionPoint distributionPoint = dtoCreatePackingNote.getDistributionPoint();

		packNote.setNoteNumber(0L);	
		packNote.setProductionDate(dtoCreatePackingNote.getProductionDate());
		// A stop with status 3 that has a route control takes the route control's driving date as
		// the delivery date. In every other case the requested delivery date is used. The original
		// date always keeps the requested one.
		if (stop !=null && stop.getStatus() == 3 && routeControl != null ){
			packNote.setDeliveryDate(routeControl.getDrivingDate());
		} else {
			packNote.setDeliveryDate(dtoCreatePackingNote.getDeliveryDate());
		}
		packNote.setEndDateForUse(dtoCreatePackingNote.getDeliveryDate());
		// Customers with standard quantity definition 2 use the last helper date as their end
		// date. This requires that helper dates is non-empty, otherwise the lookup at size minus 1
		// throws.
		if (((stdDelivery != null) && stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2) ||
				((dtoCreatePackingNote.getPlpc() != null) && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)){
			HelperDay helperDay = (HelperDay) dtoCreatePackingNote.getHelperDates().get(dtoCreatePackingNote.getHelperDates().size()-1);
			packNote.setEndDateForUse(helperDay.date);
		}
		packNote.setOriginalDate(dtoCreatePackingNote.getDeliveryDate());		
		packNote.setStatus(calculateGenPackingNoteStatus());
		
		packNote.setDistributionPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint);
		packNote.setDeliveryPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint().getDeliveryPoint() : distributionPoint.getDeliveryPoint());
		packNote.setPlantDepartment(dtoCreatePackingNote.getPlantDepartment());
		packNote.setTransportArticle((stdDelivery != null) ? stdDelivery.getTransportArticle() : pdTransportArticle.getDefaultTransportArticle());
		packNote.setEmployee(null);

		Map<String, BusinessUnit> pnBusinessUnits = getPackingNoteBusinessUnits(packNote.getDistributionPoint().getID(), 
				dtoCreatePackingNote.getDelVarLines(), dtoCreatePackingNote.getProcessBU(), dtoCreatePackingNote.isFilterForInternalBU());
		packNote.setProcessBU(pnBusinessUnits.get("processingBU"));
		packNote.setInternalProcessingBU(pnBusinessUnits.get("internalBU"));
		packNote.setInvoiceBU(dtoCreatePackingNote.getProcessBU());
		
		// A customer-specific invoice business unit, when found, overrides the process business
		// unit set just above.
		BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1L);
		if (invBU != null) {
			packNote.setInvoiceBU(invBU);
		}
		if (route != null){
			packNote.setRoute(route);
		} else if (rs !=null){
			packNote.setRoute(rs.getRoute());
		}
		packNote.setRouteControl(routeControl);
		packNote.setDeadline(dtoCreatePackingNote.getPackDeadlineDate());
		DistributionPoint dipForRemark = (stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint; 
		packNote.setRemark((dtoCreatePackingNote.getDnRemark() == null)	? 
				dipForRemark.getRemarkOnDeliveryNote(dtoCreatePackingNote.getDeliveryDate()) : dtoCreatePackingNote.getDnRemark());
		packNote.setPnRemark((dtoCreatePackingNote.getPnRemark() == null) ? 
				dipForRemark.getRemarkOnPackingNote(dtoCreatePackingNote.getDeliveryDate()) : dtoCreatePackingNote.getPnRemark());
		packNote.setCleanReturn(false);		
		packNote.setOccupancy((stdDelivery!= null) ? stdDelivery.getDistributionPoint().getDepartment().getOccupancy() : distributionPoint.getDepartment().getOccupancy());
		// Sequence number 2 is kept; any other value is reset to 1.
		if (packNote.getSequenceNumber() != 2) 
			packNote.setSequenceNumber((byte) 1);
		packNote.setOrigin(0);
		// Only the first variation line decides the origin: origin 12 on that line maps the note
		// to origin 19. The reference number is also taken from that first line.
		if (dtoCreatePackingNote.getDelVarLines() != null && !dtoCreatePackingNote.getDelVarLines().isEmpty() && 
				((DeliveryVariations) dtoCreatePackingNote.getDelVarLines().get(0)).getOrigin() == 12){
			packNote.setOrigin(19);
		}
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		packNote.setStop(stop);
		if(dtoCreatePackingNote.isSplitByReference()){
			if(dtoCreatePackingNote.getDelVarLines() != null && !dtoCreatePackingNote.getDelVarLines().isEmpty()){
				packNote.setReferenceNumber(((DeliveryVariations) dtoCreatePackingNote.getDelVarLines().get(0)).getReference());
			}
		}
		if (stop != null){
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			packNote.setStopNumber((rs == null) ? 0 : rs.getStopNumber());
		}
		if(stdDelivery != null) {
			packNote.setNumberOfColli(stdDelivery.getNumberOfTransportArticles());
		} 
		// -999 marks that there is no standard delivery to supply a combined transportation
		// number.
		packNote.setCombinedTransportationNr((stdDelivery != null) ? stdDelivery.getCombinedTransportationNr() : -999);

		return packNote;
	}
	
	/**
	 * Resolves the processing and internal business units for the note. Both are reloaded by ID
	 * before being returned under the keys "processingBU" and "internalBU".
	 */
	private Map<String, BusinessUnit> getPackingNoteBusinessUnits(long distributionPointID, ArrayList<DeliveryVariations> deliveryVariations, 
			BusinessUnit procBu, boolean isFilterForInternalBu) throws ServerArchipelException {
		Map<String, BusinessUnit> pnBusinessUnits = new HashMap<String, BusinessUnit>(2);
		BusinessUnit processingBu = null;
		BusinessUnit internalProcessingBu = null;
		// From the delivery variation form with internal calculation, the units come from the
		// first variation line. With no lines, they fall back to the distribution point's
		// processing unit and the session's unit. Without internal calculation, the internal unit
		// equals the processing unit.
		if (isCalledFromDeliveryVarForm) {
			if (hasInternalcalc) {
				if (deliveryVariations != null && !deliveryVariations.isEmpty() ){
					processingBu = deliveryVariations.get(0).getProcessingBusinessUnit();
					internalProcessingBu = deliveryVariations.get(0).getInternalBusinessUnit();
				} else {
					processingBu = pdCustomerActivities.getProcessingBUForDistributionPoint(distributionPointID);
					internalProcessingBu = session.getCurrentBusinessUnit();
				}
			} else {
				if (isCalledFromDashBoard) {
					processingBu = pdCustomerActivities.getProcessingBUForDistributionPoint(distributionPointID);
				} else {
					processingBu = session.getCurrentBusinessUnit();
				}
				internalProcessingBu = processingBu;
			}
		} else {
			processingBu = procBu;
			// Outside the form, the internal unit stays null unless internal calculation is on.
			if (hasInternalcalc) {
				internalProcessingBu = isFilterForInternalBu ? session.getCurrentBusinessUnit() : procBu;
			} 
		}
		// The processing unit must be non-null on every path here, or getID throws. The internal
		// unit may be null and is then stored as null.
		processingBu = helperService.genericLoadInfo(processingBu.getID(), BusinessUnit.class);
		if (internalProcessingBu != null) {
			internalProcessingBu = helperService.genericLoadInfo(internalProcessingBu.getID(), BusinessUnit.class);
		}
		pnBusinessUnits.put("processingBU", processingBu);
		pnBusinessUnits.put("internalBU", internalProcessingBu);
		return pnBusinessUnits;
	}
}
