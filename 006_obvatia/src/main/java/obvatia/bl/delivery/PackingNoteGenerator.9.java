package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;

	private Session session = ServerSessionMgr.getCurrentSession();

	private PDStandardDelivery pdStandardDelivery;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDPackingNote pdPackingNote;
	private PDPlantDepartment pdPlantDepartment;

	private AppServerCache appServerCache;

	private boolean isCalledFromDeliveryVarForm;

	private boolean hasInternalcalc;
	private boolean hasORS;
	private boolean hasFixedDeliveryAdjustCirc;

	private boolean generatePrePackingNotes;

	private int settingALWAYSCONSIDERDELSTOPCPL;

	protected DTOStandardDeliveryLineLoadParameters createSDLLoadParams(StandardDelivery stdDelivery, RouteStop rs, Date deliveryDate,
			long processingBusinessUnitID, boolean forInternalBU) {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(stdDelivery.getID());
		sdlLoadDTO.setDate(deliveryDate);
		// -1 is used when there is no route stop or customer.
		sdlLoadDTO.setCustID(rs != null && rs.getCustomer() != null ? rs.getCustomer().getID() : -1L);
		sdlLoadDTO.setLoadPLPC(true);
		// Processing-business-unit filtering and internal-BU loading are mutually exclusive.
		sdlLoadDTO.setOnlyForProcBU(!forInternalBU);
		sdlLoadDTO.setForInternalBU(forInternalBU);
		sdlLoadDTO.setProcessingBusinessUnitID(processingBusinessUnitID);
		sdlLoadDTO.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
		return sdlLoadDTO;
	}

	private ArrayList<PlantDepartment> getAllPlantDepartments(ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines, long plantID) throws Exception {

		ArrayList<PlantDepartment> plantDepartments = new ArrayList<>();
		if (stdDelLines != null) {
			for (StandardDeliveryLine sdl : stdDelLines) {
				PlantDepartment pd = sdl.getProductListPerDistrPoint().getProduct().getProductGroup()
						.getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}

		if (delVarLines != null) {
			for (DeliveryVariations dv : delVarLines) {
				PlantDepartment pd = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}

		// When no line carries a department, the plant's default department is returned, so
		// callers always get at least one entry.
		if (plantDepartments == null || plantDepartments.isEmpty()) {
			// The default department is fetched once per generator instance and reused for later
			// calls; because the scope is prototype, that cache does not outlive this instance.
			if (defPlantDepart == null) {
				defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(plantID);
			}
			plantDepartments.add(defPlantDepart);
		}

		return plantDepartments;
	}

	private PlantDepartment defPlantDepart;

	private void fillPlantDepartmentLines(PlantDepartment pd, ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines, ArrayList<StandardDeliveryLine> myStdDelLines,
			ArrayList<DeliveryVariations> myDelVarLines) {
		if (stdDelLines != null) {
			for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd1 = sdl.getProductListPerDistrPoint().getProduct().getProductGroup()
						.getPlantDepartment();
				// Departments are compared by ID here, while getAllPlantDepartments uses contains,
				// which relies on the equals of PlantDepartment.
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myStdDelLines.add(sdl);
					// Matched lines are removed from the input list, so repeated calls for each
					// department leave only the unassigned lines behind.
					it.remove();
				}
			}
		}

		if (delVarLines != null) {
			for (Iterator it = delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd1 = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myDelVarLines.add(dv);
					it.remove();
				}
			}
		}
	}

	private int getToBeDeliveredAmount(PackingNote packNote) {
		// Returns -1 when the note has no line list; an empty list sums to 0.
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getToBeDeliveredAmount()).sum();
	}

	private int getReplaceNoDelAmount(PackingNote packNote) {
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getReplaceNoDelQty()).sum();
	}

	private ArrayList<PackingNote> createPackingNote(ProxyCallbackProgressListener proxyPL,
			DTOCreatePackingNote dtoCreatePackingNote) throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

		// input params
		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();
		RouteControl routeControl = dtoCreatePackingNote.getRouteControl();
		Route route = dtoCreatePackingNote.getRoute();
		RouteStop rs = dtoCreatePackingNote.getRouteStop();
		Stop stop = dtoCreatePackingNote.getStop();
		ProductListPerCustomer plpc = dtoCreatePackingNote.getPlpc();

		logMessageForDepartmentForCreatePackingNote(proxyPL, dtoCreatePackingNote);

		boolean pnCreated = false;

		// stop with services or truck load status 3/4: create the packing note without route information
		if ((stop != null && stop.getServices() == 1)
				|| (routeControl != null && routeControl.getRouteControlExtraInfo() != null
						&& (routeControl.getRouteControlExtraInfo().getTruckLoadStatus() == 4
								|| routeControl.getRouteControlExtraInfo()
										.getTruckLoadStatus() == 3))) {

			routeControl = null;
			route = null;
			rs = null;
			stop = null;

			proxyPL.setWarningMessage("\t\t" + res.getString("generate_Packing_Services_2TruckLoad"));
		}

		// build PackingNote
		PackingNote packNote = buildPackingNote(dtoCreatePackingNote, routeControl, route, rs, stop);
		// Pre-packing status and reduction factor are set before the return copy is made, so the
		// copy inherits them.
		processForPrePackingNote(dtoCreatePackingNote, stdDelivery, plpc, packNote);

		PackingNote packNoteStr = buildPackingNoteSER(packNote);

		// Zero lines are generated when there is no standard delivery or when it asks for them.
		// The standard delivery ID is passed only when the ALWAYSCONSIDERDELSTOPCPL setting is 1;
		// otherwise -1.
		ArrayList<DeliveryVariations> processedDelVars = addLinesToPackingNote(proxyPL, packNote, packNoteStr,
				dtoCreatePackingNote.getStdDelLines(), dtoCreatePackingNote.getDelVarLines(),
				stdDelivery == null || stdDelivery.isGeneratingZeroLines(), dtoCreatePackingNote.getHelperDates(),
				dtoCreatePackingNote.isFirstDeliveryOfWeek(), dtoCreatePackingNote.isLastDeliveryOfWeek(),
				dtoCreatePackingNote.isIncludeHolidayUsageFactor(), plpc,
				settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1L,
				dtoCreatePackingNote.isFromExchangeCart());

		// This must run before the cancel check and the saves, because a mismatch empties both
		// notes and the processed variations.
		boolean pnNoRouteToMatch = removeTheLinesBelongingToWrongDeliveryPoint(stdDelivery, rs, stop, packNote,
				packNoteStr, processedDelVars);

		boolean pnToCancel = isPNToCancel(packNote);

		boolean bothPNHaveLines = !pnToCancel && packNoteStr.getAllPackingNoteLines() != null
				&& !packNoteStr.getAllPackingNoteLines().isEmpty() && packNote.getAllPackingNoteLines() != null
				&& !packNote.getAllPackingNoteLines().isEmpty();

		// Matching variations are taken out of processedDelVars, so after this call the regular
		// note is saved only with the variations that did not go to the return note.
		ArrayList<DeliveryVariations> delVarsSER = getDeliveryVariationsSER(packNoteStr, processedDelVars,
				bothPNHaveLines);

		// The number of colli is truncated to int, so 2.9 gives 2 copies.
		int noOfPackingNoteCopies = (int) packNoteStr.getNumberOfColli();

		// One copy is printed per collo of the return note, with at least 1 copy when the collo
		// count is 0 or negative.
		int noOfCopies = noOfPackingNoteCopies > 0 ? noOfPackingNoteCopies : 1;

		// save Straight Even Return
		if (packNoteStr.getAllPackingNoteLines() != null && !packNoteStr.getAllPackingNoteLines().isEmpty()) {
			pnCreated = true;
			// Only the value 1 is copied onto the return note; any other value on the regular note
			// leaves the copy's own value unchanged.
			if (packNote.getStandardDeliveryIncluded() == 1) {
				packNoteStr.setStandardDeliveryIncluded(packNote.getStandardDeliveryIncluded());
			}
			generatePackNotes.addAll(savePackingNote(proxyPL, packNoteStr, routeControl, rs, delVarsSER, noOfCopies,
					packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null && packNote
							.getAllPackingNoteLines().isEmpty()),
					dtoCreatePackingNote.getBulkPackingNote(),
					stdDelivery != null && stdDelivery.isGeneratingZeroLines(),
					dtoCreatePackingNote.isFromExchangeCart(), dtoCreatePackingNote.isFilterForInternalBU()));
			// When the regular note also has lines, its own save below updates the date, so
			// updating here as well would store it twice.
			if (packNote.getAllPackingNoteLines() == null || packNote.getAllPackingNoteLines().isEmpty()) {
				// the last packing date is updated here only when the normal
				// packing note has no lines
				updateStdDeliveryLastPackingDate(dtoCreatePackingNote, stdDelivery);
			}
		}

		// save Packing Note
		if (!pnToCancel && packNote.getAllPackingNoteLines() != null && !packNote.getAllPackingNoteLines().isEmpty()) {
			pnCreated = true;
			generatePackNotes.addAll(savePackingNote(proxyPL, packNote, routeControl, rs, processedDelVars, noOfCopies,
					true, dtoCreatePackingNote.getBulkPackingNote(),
					stdDelivery != null && stdDelivery.isGeneratingZeroLines(),
					dtoCreatePackingNote.isFromExchangeCart(), false));
			updateStdDeliveryLastPackingDate(dtoCreatePackingNote, stdDelivery);
		}

		// adjust the packing note production date when ORS and internal
		// calculation apply and service days are found
		int serviceDays = hasORS && hasInternalcalc && dtoCreatePackingNote.getDeliveryDate() != null
				? pdPackingNote.getServiceDaysForPackingNoteProdDate(packNote.getID())
				: 0;
		if (serviceDays > 0) {
			Date newProductionDate = updatePNProductionDateForORSAndInternalCalc(dtoCreatePackingNote, packNote,
					serviceDays);
			proxyPL.setWarningMessage(res.getString("msgChangeProductionDate") + " " + newProductionDate);
		}

		// create the cancel packing note if needed and update the processed delivery variations
		if (processedDelVars != null && !processedDelVars.isEmpty()) {
			// The cancel result is ORed with the earlier flag so that a saved regular or return
			// note still counts as created when no cancel note is made.
			pnCreated = createCancelPackingNote(proxyPL, packNote, processedDelVars, pnToCancel) || pnCreated;

			updateProcessedDeliveryVariations(proxyPL, packNote, processedDelVars);
		}

		if (!pnCreated) {
			proxyPL.setMessage(getLogMessageWhenNotPNCreated(dtoCreatePackingNote, stdDelivery,
					dtoCreatePackingNote.getDistributionPoint(), pnNoRouteToMatch));
		}

		return generatePackNotes;
	}

	private boolean createCancelPackingNote(ProxyCallbackProgressListener proxyPL, PackingNote packNote,
			ArrayList<DeliveryVariations> processedDelVars, boolean pnToCancel) throws ServerArchipelException {
		boolean pnCreated = false;
		// A cancel note is created when the whole note cancels to zero, or when at least one
		// processed variation was really counted rather than only flagged as processed.
		if (pnToCancel || processedDelVars.stream().anyMatch(delVars -> !delVars.isOnlyProcessed())) {
			pnCreated = true;
			// Note number 0 and sequence number 2 mark this as the cancel note; status code 40 of
			// the "PN" type is looked up per session locale.
			packNote.setNoteNumber(0L);
			packNote.setStatus(new Status(appServerCache.getStatusID("PN", "40", session.getLocale())));
			packNote.setSequenceNumber((byte) 2);
			pdPackingNote.create(packNote);

			proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + packNote.getNoteNumber());
		}

		return pnCreated;
	}

	private void processForPrePackingNote(DTOCreatePackingNote dtoCreatePackingNote, StandardDelivery stdDelivery,
			ProductListPerCustomer plpc, PackingNote packNote) throws ServerArchipelException {
		if (generatePrePackingNotes) {
			// Without a standard delivery, the reduction is read for the distribution point with
			// the argument 1.
			int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction()
					: pdStandardDelivery.getLinenReduction(dtoCreatePackingNote.getDistributionPoint().getID(), 1);
			// get the customer linen reduction factor from the std delivery's or the distribution point's customer
			int customerLinenReduceFactor = getCustomerLinenReduceFactorForPrePackingNote(stdDelivery,
					dtoCreatePackingNote.getDistributionPoint(), plpc);
			// set the status and reduction factor for pre packing notes
			computeStatusAndReduceFactorForPrePackingNotes(packNote, customerLinenReduceFactor,
					standardDeliveryLinenReduction);
		}
	}

	private boolean isPNToCancel(PackingNote packNote) {
		boolean pnToCancel = false;
		if (hasFixedDeliveryAdjustCirc && packNote.getAllPackingNoteLines() != null
				&& !packNote.getAllPackingNoteLines().isEmpty()) {
			// Cancelling requires the delivered amount plus the replace-no-delivery amount to be
			// exactly 0, for example 3 + (-3). The list is checked non-null first, so the -1
			// sentinel never enters this sum.
			pnToCancel = getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote) == 0;
		}
		return pnToCancel;
	}

	private PackingNote buildPackingNoteSER(PackingNote packNote) {
		// build the straight even return copy without lines
		PackingNote packNoteStr = (PackingNote) packNote.makeCopy();
		packNoteStr.setStraightEvenReturn(true);
		packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
		return packNoteStr;
	}

	private void updateStdDeliveryLastPackingDate(DTOCreatePackingNote dtoCreatePackingNote,
			StandardDelivery stdDelivery) throws ServerArchipelException {
		if (stdDelivery != null) {
			stdDelivery.setLastPackingDate(dtoCreatePackingNote.getDeliveryDate());
			pdStandardDelivery.storeInfo(stdDelivery);
		}
	}

	private void logMessageForDepartmentForCreatePackingNote(ProxyCallbackProgressListener proxyPL,
			DTOCreatePackingNote dtoCreatePackingNote) {
		// The department log line is skipped when the department number is -1.
		boolean writeLogMessageForDepartment = -1L != (dtoCreatePackingNote.getStdDelivery() != null
				? dtoCreatePackingNote.getStdDelivery().getDistributionPoint().getDepartment().getNumber()
				: dtoCreatePackingNote.getDistributionPoint().getDepartment().getNumber());

		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();

		// write log for the specific department and consumption point
		if (proxyPL != null && writeLogMessageForDepartment) {
			proxyPL.setMessage("\t" + res.getString("Processing_department") + " "
					+ (stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber()
							: dtoCreatePackingNote.getDistributionPoint().getDepartment().getNumber())
					+ " " + res.getString("_Consumption_Point") + " "
					+ (stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber()
							: dtoCreatePackingNote.getDistributionPoint().getDistributionPointNumber())
					+ " " + res.getString("msgPNGen2") + " "
					+ dtoCreatePackingNote.getPlantDepartment().getCode());
		}
	}

	private boolean removeTheLinesBelongingToWrongDeliveryPoint(StandardDelivery stdDelivery, RouteStop rs, Stop stop,
			PackingNote packNote, PackingNote packNoteStr, ArrayList<DeliveryVariations> processedDelVars) {

		// clear all lines when the delivery point of the stop or route stop
		// differs from the delivery point of the standard delivery
		boolean pnNoRouteToMatch = false;
		// The check only runs when there are processed variations and the standard delivery has a
		// delivery point. A mismatch on either the stop or the route stop clears everything.
		if (!ABSCollectionsUtils.isEmpty(processedDelVars) && stdDelivery != null
				&& stdDelivery.getDistributionPoint().getDeliveryPoint() != null) {
			long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
			if ((stop != null && stop.getDeliveryPoint() != null
					&& stop.getDeliveryPoint().getID() != stdDeliveryPointID)
					|| (rs != null && rs.getDeliveryPoint() != null
							&& rs.getDeliveryPoint().getID() != stdDeliveryPointID)) {

				pnNoRouteToMatch = true;

				removeAll(processedDelVars);
				removeAll(packNote.getAllPackingNoteLines());
				removeAll(packNoteStr.getAllPackingNoteLines());
			}
		}

		return pnNoRouteToMatch;
	}

	/**
	 * Clears the list if it is not null.
	 * 
	 * @param list - the list to clear
	 */
	private static void removeAll(List list) {
		if (list != null) {
			list.clear();
		}
	}

	private ArrayList<DeliveryVariations> getDeliveryVariationsSER(PackingNote packNoteStr,
			ArrayList<DeliveryVariations> processedDelVars, boolean bothPNHaveLines) {
		// When only one note has lines, both saves share the same full list.
		if (!bothPNHaveLines) {
			return processedDelVars;
		}

		ArrayList<DeliveryVariations> delVarsSER = new ArrayList<DeliveryVariations>();
		Iterator itDelVarsSER = processedDelVars.iterator();
		while (itDelVarsSER.hasNext()) {
			DeliveryVariations dvSER = (DeliveryVariations) itDelVarsSER.next();
			for (PackingNoteLine pnLineSER : packNoteStr.getAllPackingNoteLines()) {
				// Only variations already stored (positive ID) whose product, size and finishing
				// method all match a return line are moved. The same variation may be added more
				// than once if it matches several lines.
				if (dvSER.getID() > 0 && pnLineSER.getProduct().getID() == dvSER.getProduct().getID()
						&& pnLineSER.getSizeDefinition().getID() == dvSER.getSizeDefinition().getID()
						&& pnLineSER.getFinishingMethod().getID() == dvSER.getFinishingMethod().getID()) {
					delVarsSER.add(dvSER);
					itDelVarsSER.remove();
				}
			}
		}
		return delVarsSER;
	}

	private int getCustomerLinenReduceFactorForPrePackingNote(StandardDelivery stdDelivery,
			DistributionPoint distributionPoint, ProductListPerCustomer plpc) {
		int customerLinenReduceFactor = 0;
		// The standard delivery's customer takes precedence. Without a customer product list the
		// factor stays 0.
		if (stdDelivery != null) {
			customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().getCustomer()
					.getLinenReduceFactor();
		} else if (plpc != null) {
			customerLinenReduceFactor = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
		}
		return customerLinenReduceFactor;
	}

	/**
	 * update all processed delivery variations
	 */
	private void updateProcessedDeliveryVariations(ProxyCallbackProgressListener proxyPL, PackingNote packNote,
			ArrayList<DeliveryVariations> processedDelVars) throws ServerArchipelException {
		Iterator itDelVars = processedDelVars.iterator();
		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = (DeliveryVariations) itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);

				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " "
							+ delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize")
							+ " " + delVars.getSizeDefinition().getCode() + " " + res.getString("and")
							+ res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " "
							+ res.getString("not_active_counted_and_processed"));
				}

				// ID -1 means the packing note was never stored. Only-processed variations are
				// then stored directly, without a note link.
				if (packNote.getID() == -1) {
					pdDeliveryVariations.storeInfo(delVars);
				}
			}
			// For a stored note, every variation is linked. New ones (ID -1) get the note as cause
			// note and are created; existing ones get it as packing note, which replaces the null
			// set just above.
			if (packNote.getID() != -1) {
				createOrStoreDelVarWhenUpdatingProcessedDV(packNote, delVars);
			}
		}

	}

	private void createOrStoreDelVarWhenUpdatingProcessedDV(PackingNote packNote, DeliveryVariations delVars)
			throws ServerArchipelException {
		if (delVars.getID() == -1) {
			delVars.setCauseNote(packNote);
			pdDeliveryVariations.createOrStoreDV(delVars, true);
		} else {
			delVars.setPackingNote(packNote);
			pdDeliveryVariations.storeInfo(delVars);
		}
	}

}
