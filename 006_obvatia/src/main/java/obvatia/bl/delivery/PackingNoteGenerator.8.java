package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;
	private Session session = ServerSessionMgr.getCurrentSession();

	private DeliveryService deliveryService;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductConversion pdProductConversion;

	private boolean isCalledFromDeliveryVarForm;
	private boolean hasInternalcalc;
	private boolean hasUniqueItemServiceModule;

	private int settingALWAYSCONSIDERDELSTOPCPL;

	private ArrayList<String> dvToBeUpdated;

	private ArrayList<DeliveryVariations> getDeliveryVariationsListToProcess(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery, DeliverySchemeProcedures deliverySchemeProcedures, boolean isUniqItemService) throws ServerArchipelException {
		ArrayList<DeliveryVariations> delVarLines = new ArrayList<DeliveryVariations>();

		// With standard-delivery-only processing, no variations are locked or read, and an empty
		// list is returned.
		if (dtoProcessStandardDelivery.isStdDelOnly()) {
			return delVarLines;
		}

		boolean isSettingALWAYSCONSIDERDELSTOPCPL = this.settingALWAYSCONSIDERDELSTOPCPL == 1;
		Date deliveryDate = dtoProcessStandardDelivery.getDeliveryDate();
		StandardDelivery stdDelivery = dtoProcessStandardDelivery.getStdDelivery();
		Customer customer = stdDelivery.getDistributionPoint().getDepartment().getCustomer();

		DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations = buildDTOLockNotProcessedDeliveryVariations(dtoProcessStandardDelivery);
		// The query locks the unprocessed variations it returns, so every row removed below is
		// either rescheduled or queued in dvToBeUpdated rather than left untouched.
		delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations(dtoLockNotProcessedDeliveryVariations, isUniqItemService);

		Iterator<DeliveryVariations> delVarLinesIterator = delVarLines.iterator();
		while (delVarLinesIterator.hasNext()) {
			DeliveryVariations deliveryVariations = delVarLinesIterator.next();
			boolean itMustBeRemoved = false;
			// With the setting on, a temporary delivery stop moves the variation to a later
			// delivery date and takes it off this packing note. The PLPC and standard-line checks
			// below still run for it.
			if (isSettingALWAYSCONSIDERDELSTOPCPL && deliveryService.existsTemporaryDeliveryStop(deliveryDate, customer.getID(), stdDelivery.getDistributionPoint().getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID(), false)) {
				storeDeliveryVariationsNewDateWhenHasDeliveryStop(deliverySchemeProcedures, stdDelivery, deliveryDate, deliveryVariations);
				itMustBeRemoved = true;
			}

			int plpcCheck = checkActivePLPCForDV(stdDelivery, deliveryDate, deliveryVariations);
			// Check results 1 and 3 take this branch. Any other result falls through to the
			// standard delivery line check instead.
			if (plpcCheck == 1 || plpcCheck == 3) {
				if (!isDVForCabinetContent(deliveryVariations)) {
					deliveryVariations.setOutstanding(true);
					// The variation stays on the note only when isProcessOutstandingDV allows it.
					// Otherwise it is marked processed and its ID is queued in dvToBeUpdated, so
					// it is not picked up again.
					if (!isProcessOutstandingDV(stdDelivery, deliveryVariations)) {
						deliveryVariations.setProcessed(true);
						dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
						itMustBeRemoved = true;
						proxyPL.setMessage("Delivery variation for customer " + customer.getNumber() + ", product " + deliveryVariations.getProduct().getCode() + ", size " + deliveryVariations.getSizeDefinition().getCode() + ", finishing method " + deliveryVariations.getFinishingMethod().getCode() + ", date " + ABSStringUtils.getABSDateFormatted(session.getLocale(), deliveryDate) + " is not added on the packingnote because the PLPC is not active.");
					}
				}
			} else if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customer.getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID(), stdDelivery.getDistributionPoint().getID(), deliveryDate)) {
				// Without the setting, an inactive standard delivery line only marks the variation
				// outstanding when a product conversion exists for the customer, product and
				// distribution point. Otherwise the variation is kept unchanged.
				if (isSettingALWAYSCONSIDERDELSTOPCPL || getDTOProductConversion(stdDelivery, deliveryVariations) != null) {
					deliveryVariations.setOutstanding(true);

					if (!isProcessOutstandingDV(stdDelivery, deliveryVariations)) {
						deliveryVariations.setProcessed(true);
						dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
						itMustBeRemoved = true;


						// The error message is reported only when the setting is on. In the
						// conversion-only case the variation is dropped without a message.
						if (isSettingALWAYSCONSIDERDELSTOPCPL) {
							proxyPL.setErrorMessage("\t" + res.getString("msgDVCust") + " " + customer.getNumber() + ", " + res.getString("tproxyPL_Message14") + deliveryVariations.getProduct().getCode() + res.getString("msg_Size") + deliveryVariations.getSizeDefinition().getCode() + res.getString("_Finishing_Method_") + deliveryVariations.getFinishingMethod().getCode() + "," + res.getString("Date") + ABSStringUtils.getABSDateFormatted(session.getLocale(), deliveryDate) + " " + res.getString("msgNotAdded"));
						}
					}
				}
			}

			// Removal goes through the iterator because the list is being traversed. Removing
			// directly from the list would throw a ConcurrentModificationException on the next
			// step.
			if (itMustBeRemoved) {
				delVarLinesIterator.remove();
			}
		}

		return delVarLines;
	}

	/**
	 * Any lookup failure is logged and treated as "no conversion", so a failed lookup behaves the
	 * same as a missing one in the caller.
	 */
	private DTOProductConversion getDTOProductConversion(StandardDelivery stdDelivery, DeliveryVariations deliveryVariations) {
		DTOProductConversion dtopc = null;
		try {
			dtopc = pdProductConversion.getProductConversionDTO(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),
					deliveryVariations.getProduct().getID(), true, 1,
					stdDelivery.getDistributionPoint().getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return dtopc;
	}

	private boolean hasSomethingToGenerateOn(DTOProcessStandardDelivery dtoProcessStandardDelivery, ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> delVarLines, ArrayList<DeliveryVariations> delVarLinesForCabinetProducts) {
		boolean hasSomethingToGenerateOn = false;
		// The restriction applies only when the setting equals 1 and the note is not split by
		// reference. In every other case this returns false.
		if (dtoProcessStandardDelivery.getSsRestrictGeneratePN() == 1 && !dtoProcessStandardDelivery.isSplitByReference()) {
			// Lines whose amounts are null are skipped, so isAmountPerDayToDeliver never sees a
			// null list. A line counts only if some day has an amount above zero.
			hasSomethingToGenerateOn = stdDelLines.stream().filter(sdl -> sdl.getAllAmounts() != null).anyMatch(sdl -> isAmountPerDayToDeliver(sdl));
			if (!hasSomethingToGenerateOn && delVarLines != null && !delVarLines.isEmpty()) {
				hasSomethingToGenerateOn = delVarLines.stream().anyMatch(deliveryVariation -> deliveryVariation.getOrigin() == 1 || deliveryVariation.getOrigin() == 2
						|| deliveryVariation.getOrigin() == 3 || deliveryVariation.getOrigin() == 6);
			}
			// Cabinet-product variations are checked only when the unique-item service module is
			// active, using the same origin values as the other variations.
			if (hasUniqueItemServiceModule && !hasSomethingToGenerateOn && delVarLinesForCabinetProducts != null && !delVarLinesForCabinetProducts.isEmpty()) {
				hasSomethingToGenerateOn = delVarLinesForCabinetProducts.stream().anyMatch(deliveryVariation -> deliveryVariation.getOrigin() == 1 || deliveryVariation.getOrigin() == 2
						|| deliveryVariation.getOrigin() == 3 || deliveryVariation.getOrigin() == 6);
			}
		}
		return hasSomethingToGenerateOn;
	}

	private boolean isAmountPerDayToDeliver(StandardDeliveryLine sdl) {
		return sdl.getAllAmounts().stream().anyMatch(amountPerDay -> amountPerDay.getAmount() > 0);
	}

	private void storeDeliveryVariationsNewDateWhenHasDeliveryStop(DeliverySchemeProcedures deliverySchemeProcedures, StandardDelivery stdDelivery, Date deliveryDate, DeliveryVariations deliveryVariations) throws ServerArchipelException {
		// The search for the next delivery date starts the day after the current one, so the
		// current date, which has the stop, can never be returned again.
		Date newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(deliveryDate, 1), stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), stdDelivery.getDistributionPoint().getDepartment().getID(), deliveryVariations.getProduct().getTypeOfMerchandise(), false, false);
		deliveryVariations.setDeliveryDate(newDeliveryDate);
		pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(deliveryVariations, true);
	}

	/**
	 * The returned code comes straight from existsProductListPerCustomer. The caller treats 1 and
	 * 3 as the case where the PLPC is not active for the delivery date.
	 */
	private int checkActivePLPCForDV(StandardDelivery stdDelivery, Date deliveryDate, DeliveryVariations deliveryVariations) throws ServerArchipelException {
		// New objects holding only IDs are built here, so the existence check matches on keys
		// alone and none of the loaded objects' other fields are used.
		ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
		plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
		plpcForDVCheck.setProduct(new Product(deliveryVariations.getProduct().getID()));
		plpcForDVCheck.setSizeDefinition(new SizeDefinition(deliveryVariations.getSizeDefinition().getID()));
		plpcForDVCheck.setFinishingMethod(new FinishingMethod(deliveryVariations.getFinishingMethod().getID()));
		return pdProductListPerCustomer.existsProductListPerCustomer(plpcForDVCheck, true, true, deliveryDate);
	}

	private DTOLockNotProcessedDeliveryVariations buildDTOLockNotProcessedDeliveryVariations(DTOProcessStandardDelivery dtoProcessStandardDelivery) {
		Date dvDate = calculateDeliveryDateForDTOLockNotProcessedDeliveryVariations(dtoProcessStandardDelivery.getStop(), dtoProcessStandardDelivery.getDeliveryDate());

		DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations = new DTOLockNotProcessedDeliveryVariations();
		dtoLockNotProcessedDeliveryVariations.setDistributionPointID(dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID());
		dtoLockNotProcessedDeliveryVariations.setDeliveryDate(dvDate);
		dtoLockNotProcessedDeliveryVariations.setReference(dtoProcessStandardDelivery.getReference());
		// Soil-count variations are excluded only for internal calculation when this run was not
		// started from the delivery variation form.
		dtoLockNotProcessedDeliveryVariations.setNoSoilCountDV(!isCalledFromDeliveryVarForm && hasInternalcalc);
		dtoLockNotProcessedDeliveryVariations.setForInscan(dtoProcessStandardDelivery.getDeliveriesType() == 3);
		dtoLockNotProcessedDeliveryVariations.setFilterForInternalBU(dtoProcessStandardDelivery.isFilterForInternalBU());
		dtoLockNotProcessedDeliveryVariations.setProcessingBusinessUnitID(dtoProcessStandardDelivery.getProcessBU().getID());
		dtoLockNotProcessedDeliveryVariations.setProcessingPlantID(dtoProcessStandardDelivery.getProcessBU().getPlant().getID());
		dtoLockNotProcessedDeliveryVariations.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
		return dtoLockNotProcessedDeliveryVariations;
	}

	private Date calculateDeliveryDateForDTOLockNotProcessedDeliveryVariations(Stop stop, Date deliveryDate) {
		Date dvDate;
		// A stop with status 3 whose move-out stop and own route both have driving dates uses the
		// later of the two dates. Any missing link falls back to the delivery date.
		if (stop != null && stop.getStatus() == 3 && stop.getMoveOutStop() != null && stop.getMoveOutStop().getRouteControl() != null && stop.getMoveOutStop().getRouteControl().getDrivingDate() != null && stop.getRouteControl() != null && stop.getRouteControl().getDrivingDate() != null) {
			if (ABSDateUtils.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0) {
				// the move-out stop's route is driven before the current route
				dvDate = stop.getRouteControl().getDrivingDate();
			} else {
				// This branch is also taken when both driving dates are equal.
				dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
			}
		} else {
			dvDate = deliveryDate;
		}
		return dvDate;
	}

	private ArrayList<PackingNote> generatePNByReference(ProxyCallbackProgressListener proxyPL, DTOCreatePackingNote dtoCreatePackingNote) throws Exception {

		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		ArrayList<DeliveryVariations> myDelVarLines = dtoCreatePackingNote.getDelVarLines();
		ArrayList<StandardDeliveryLine> myStdDelLines = dtoCreatePackingNote.getStdDelLines();

		Map<String, List<DeliveryVariations>> allDelVar = splitDeliveryVariationsByReference(myDelVarLines);


		if (myStdDelLines != null) {
			// This runs before the per-reference loop, so a fixed-amount variation in any
			// reference group removes the matching standard delivery lines (same product, size and
			// finishing method) from the final note.
			removeSDLforFixedDV(myDelVarLines, myStdDelLines);
		}

		// delivery variations without a reference are grouped under this key
		ArrayList<DeliveryVariations> delVarWithoutReference = (ArrayList<DeliveryVariations>) allDelVar.remove("ZZZZZZZZZZZZZZZ");

		for (Map.Entry<String, List<DeliveryVariations>> referenceDeliveryVariations : allDelVar.entrySet()) {

			proxyPL.setMessage("\t" + res.getString("msgSplitByReference"));
			ArrayList<DeliveryVariations> dvWithReference = (ArrayList<DeliveryVariations>) referenceDeliveryVariations.getValue();
			// Each reference note is built from variations alone; the standard delivery lines are
			// cleared here and restored only for the final reference-less note.
			dtoCreatePackingNote.setStdDelLines(new ArrayList<>());
			dtoCreatePackingNote.setDelVarLines(dvWithReference);
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));

		}

		// The final note is created only when there are reference-less variations or standard
		// delivery lines left. With neither, only the per-reference notes are returned.
		if ((delVarWithoutReference != null && !delVarWithoutReference.isEmpty()) || (myStdDelLines != null && !myStdDelLines.isEmpty())) {
			dtoCreatePackingNote.setStdDelLines(myStdDelLines);
			dtoCreatePackingNote.setDelVarLines(delVarWithoutReference);
			// The shared DTO is reused for every call, so the split flag is cleared only for this
			// last call, after all reference groups are done.
			dtoCreatePackingNote.setSplitByReference(false);
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
		}

		return generatePackNotes;
	}

	private DTOCreatePackingNote buildDTOCreatePackingNote(DTOProcessStandardDelivery dtoProcessStandardDelivery, ProductListPerCustomer plpc, DistributionPoint distributionPoint, boolean packNoteFound, ArrayList<StandardDeliveryLine> standardDeliveryLineList, ArrayList<DeliveryVariations> deliveryVariationsList) {
		DTOCreatePackingNote dtoCreatePackingNote = new DTOCreatePackingNote();
		dtoCreatePackingNote.setStdDelivery(dtoProcessStandardDelivery.getStdDelivery());
		dtoCreatePackingNote.setRouteControl(dtoProcessStandardDelivery.getRouteControl());
		dtoCreatePackingNote.setRoute(dtoProcessStandardDelivery.getRoute());
		dtoCreatePackingNote.setRouteStop(dtoProcessStandardDelivery.getRouteStop());
		dtoCreatePackingNote.setStop(dtoProcessStandardDelivery.getStop());
		dtoCreatePackingNote.setProcessBU(dtoProcessStandardDelivery.getProcessBU());
		dtoCreatePackingNote.setDeliveryDate(dtoProcessStandardDelivery.getDeliveryDate());
		dtoCreatePackingNote.setPackDeadlineDate(dtoProcessStandardDelivery.getPackDeadlineDate());
		dtoCreatePackingNote.setProductionDate(dtoProcessStandardDelivery.getProductionDate());
		dtoCreatePackingNote.setHelperDates(dtoProcessStandardDelivery.getHelperDates());
		dtoCreatePackingNote.setFirstDeliveryOfWeek(dtoProcessStandardDelivery.isFirstDeliveryOfWeek());
		dtoCreatePackingNote.setLastDeliveryOfWeek(dtoProcessStandardDelivery.isLastDeliveryOfWeek());

		if (dtoProcessStandardDelivery.getStdDelivery() != null) {
			dtoCreatePackingNote.setPlantDepartment(dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment());
		}

		dtoCreatePackingNote.setStdDelLines(standardDeliveryLineList);
		dtoCreatePackingNote.setDelVarLines(deliveryVariationsList);
		dtoCreatePackingNote.setPackNoteFound(packNoteFound);
		dtoCreatePackingNote.setBulkPackingNote(dtoProcessStandardDelivery.getBulkPackingNote());
		dtoCreatePackingNote.setIncludeHolidayUsageFactor(dtoProcessStandardDelivery.isIncludeHolidayUsageFactor());

		dtoCreatePackingNote.setPlpc(plpc);
		dtoCreatePackingNote.setDistributionPoint(distributionPoint);

		dtoCreatePackingNote.setPnRemark(dtoProcessStandardDelivery.getPnRemark());
		dtoCreatePackingNote.setDnRemark(dtoProcessStandardDelivery.getDnRemark());
		dtoCreatePackingNote.setFromExchangeCart(dtoProcessStandardDelivery.isFromExchangeCart());

		dtoCreatePackingNote.setSplitByReference(dtoProcessStandardDelivery.isSplitByReference());

		dtoCreatePackingNote.setFilterForInternalBU(dtoProcessStandardDelivery.isFilterForInternalBU());

		return dtoCreatePackingNote;
	}

	/**
	 * Only fixed-amount variations remove standard lines. The list is changed in place, and the
	 * removal relies on equals of product, size definition and finishing method.
	 */
	private void removeSDLforFixedDV(ArrayList<DeliveryVariations> deliveryVariations, ArrayList<StandardDeliveryLine> sdlLines) {
		for (DeliveryVariations dv : deliveryVariations) {
			if (!dv.isFixedAmount()) {
				continue;
			}

			sdlLines.removeIf(sdl -> dv.getProduct().equals(sdl.getProductListPerCustomer().getProduct())
					&& dv.getSizeDefinition().equals(sdl.getProductListPerCustomer().getSizeDefinition())
					&& dv.getFinishingMethod().equals(sdl.getProductListPerCustomer().getFinishingMethod()));
		}
	}

	private boolean isProcessOutstandingDV(StandardDelivery stdDelivery, DeliveryVariations deliveryVariations) throws ServerArchipelException {

		// A variation qualifies if it is a negative amount that updates the rental quantity, or if
		// its origin is 1. Even then, it only qualifies when the rented amount found below is
		// positive.
		boolean processOutstandingDV = (deliveryVariations.getAmount() < 0 && deliveryVariations.isUpdateRentQty()) || (deliveryVariations.getOrigin() == 1);
		DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
		dtoRentAmountPLPCCustomerInput.setCustomerID(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID());
		dtoRentAmountPLPCCustomerInput.setProductID(deliveryVariations.getProduct().getID());
		dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(deliveryVariations.getSizeDefinition().getID());
		dtoRentAmountPLPCCustomerInput.setFinishingMethodID(deliveryVariations.getFinishingMethod().getID());
		// The maximum date is used so the rent amount is looked up without a cut-off date.
		dtoRentAmountPLPCCustomerInput.setDate(ABSDateUtils.getABSMaxDate());
		dtoRentAmountPLPCCustomerInput.setDistributionPointID(stdDelivery.getDistributionPoint().getID());
		// Passing -1 as the origin means the origin takes no part in the rent amount lookup.
		dtoRentAmountPLPCCustomerInput.setOrigin(-1);
		dtoRentAmountPLPCCustomerInput.setNoLoan(false);
		dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
		dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);

		processOutstandingDV = processOutstandingDV && (pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput) > 0);

		return processOutstandingDV;
	}
}
