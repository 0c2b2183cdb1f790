package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDDistributionPoint pdDistributionPoint;
	private PDStandardDelivery pdStandardDelivery;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPlantDepartment pdPlantDepartment;

	private boolean isCalledFromDeliveryVarForm;

	private boolean hasInternalcalc;

	private boolean hasUniqueItemServiceModule;

	private int settingALWAYSCONSIDERDELSTOPCPL;

	/** cache of the distribution point to process, per customer ID */
	private HashMap<Long, DistributionPoint> hashDistribPoint = new HashMap<Long, DistributionPoint>();

	/** with the generatePNForContent method we will generate the packing notes linked to a plpc content */
	private ArrayList<PackingNote> generatePNForContent(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<DeliveryVariations> delVarLinesContent, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
			throws Exception {
		ArrayList<PackingNote> generateContentPackNotes = new ArrayList<PackingNote>();
		// The work is done on a copy with split-by-reference forced on. This keeps the caller's
		// DTO unchanged for later plpcs.
		DTOProcessStandardDelivery cloneDtoProcessStandardDelivery = (DTOProcessStandardDelivery)dtoProcessStandardDelivery.makeCopy();
		cloneDtoProcessStandardDelivery.setSplitByReference(true);
		// A standard delivery tied to one plant department is handled for that department only.
		// Otherwise every plant department in the plant that the lines use is handled.
		if (dtoProcessStandardDelivery.getStdDelivery() != null
				&& dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment() != null) {
			generateContentPackNotes.addAll(generatePackingNotesForStandardDelivery(proxyPL, cloneDtoProcessStandardDelivery, null,
					delVarLinesContent, distributionPoint, plpc));
		} else {
			generateContentPackNotes.addAll(generatePackingNotesForPLPC(proxyPL, cloneDtoProcessStandardDelivery, null,
					delVarLinesContent, distributionPoint, plpc));
		}
		return generateContentPackNotes;
	}
	private void handleServerArchipelExceptionForProcessStandardDelivery(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery, ServerArchipelException sae)  {
		if(proxyPL != null && dtoProcessStandardDelivery.getStdDelivery()!=null && dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint() != null){
			proxyPL.setMessage("\t" 
					+res.getString("Processing_Department")
					+" "
					+ (dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment()!=null
					?dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment().getNumber()
							:"")
									+" "+res.getString("_Consumption_Point")
									+" "+ dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDistributionPointNumber() 
							);
		}
		if(proxyPL != null){
			proxyPL.setErrorMessage("\t\t"+res.getString("Error") +sae.getMessage());
		}
		ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));
	}
	@SuppressWarnings("unused")
	private ArrayList<PackingNote> generatePackingNotesForPLPC(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> delVarLines, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
					throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		// With the internal BU filter, the plant comes from the processing BU. Without it, the
		// plant comes from the session's current business unit.
		long plantID = dtoProcessStandardDelivery.isFilterForInternalBU() ?
				dtoProcessStandardDelivery.getProcessBU().getPlant().getID()
				: session.getCurrentBusinessUnit().getPlant().getID();
		ArrayList<PlantDepartment> plantDepartments = getAllPlantDepartments(
				stdDelLines, delVarLines, plantID);
		boolean atLeastOnePlantDepartmentProcessed = false;
		for (PlantDepartment plantDepartment : plantDepartments) {
			// The department is loaded for each pass before any packing note lookup or creation
			// uses it.
			pdPlantDepartment.loadPlantDepartment(plantDepartment, false); 
			boolean packNoteFound = false;
			PackingNote pn = null;

			/** if a plpc is given, we first search if there is already a packing note generated
			 * for the same distribution point, delivery date and department */
			if (plpc == null) {
				DTOPackingNoteFound dtoPackingNoteFound = buildDtoPackingNoteFound(dtoProcessStandardDelivery, delVarLines, plantDepartment.getID());
				if (stdDelLines != null) {
					packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, true); 
				} else {
					packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, false);            	
				}
			} else {
				// A plpc needs a straight even return note when it is straight even exchange or
				// its specific put-up type is 2, 4 or 5. Any other type looks for the regular
				// note. This flag picks which of the two existing notes is searched.
				boolean pnStr = plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2
						|| plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5;
				pn = pdPackingNote.getPackingNoteFound(
						dtoProcessStandardDelivery.getStdDelivery() != null
						? dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID()
								: distributionPoint.getID(),
								dtoProcessStandardDelivery.getDeliveryDate(), plantDepartment.getID(), pnStr);
				packNoteFound = pn != null;
			}

			ArrayList<StandardDeliveryLine> myStdDelLines = new ArrayList<StandardDeliveryLine>();
			ArrayList<DeliveryVariations> myDelVarLines = new ArrayList<DeliveryVariations>();
			fillPlantDepartmentLines(plantDepartment, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);

			/**In case of exchange cart and pn found: in this case, we must update the packing notes by adding the exchange lines if needed*/
			if(plpc != null && packNoteFound){
				addPackingNoteLinesWhenPLPCAndPNFound(proxyPL,
						dtoProcessStandardDelivery, plpc, pn);
				atLeastOnePlantDepartmentProcessed = true;
				continue;
			}

			// Departments whose code is outside the requested min/max packing department codes are
			// skipped, and the range is inclusive at both ends.
			if (!isPlantDepartmentProcessed(dtoProcessStandardDelivery, plantDepartment)) {
				continue;
			}		
			boolean isProcessedStdDelLinesNull = isProcessedStdDelLinesNull(dtoProcessStandardDelivery,
					distributionPoint, plantDepartment, packNoteFound);

			DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery,
					plpc, distributionPoint, packNoteFound, isProcessedStdDelLinesNull ? null :  myStdDelLines, myDelVarLines);
			dtoCreatePackingNote.setPlantDepartment(plantDepartment);
			generatePackNotes.addAll(generatePackingNotesForPLPCPlantDep(proxyPL, dtoCreatePackingNote));
			atLeastOnePlantDepartmentProcessed = true;
		}
		/**If there is no packing department or elligible packing department, we will log it*/
		if (!atLeastOnePlantDepartmentProcessed) {
			proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		}
		// Product groups are warned about from the full line lists, not from the lines of each
		// department.
		logProductGroupWithoutPackingDepartment(proxyPL,
				dtoProcessStandardDelivery, stdDelLines, delVarLines);
		return generatePackNotes;
	}

	private boolean isProcessedStdDelLinesNull(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			DistributionPoint distributionPoint, PlantDepartment pd,
			boolean packNoteFound) throws ServerArchipelException {
		// This is true only when a packing note already exists and the standard delivery was
		// already processed on it. When it is true, the caller passes null standard delivery
		// lines, so the same standard lines are not added to the note twice. A missing bulk
		// packing note is sent as -1.
		return packNoteFound && pdPackingNote.isStandardDeliveryProcessedOnPackingNote(
				dtoProcessStandardDelivery.getStdDelivery() != null
				? dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID()
						: distributionPoint.getID(),
						dtoProcessStandardDelivery.getDeliveryDate(), pd.getID(),
						dtoProcessStandardDelivery.getBulkPackingNote() == null
						? -1
								: dtoProcessStandardDelivery.getBulkPackingNote().getID());
	}

	/**
	 * Split-by-reference goes through generatePNByReference, and the plpc is kept. Otherwise, when
	 * a packing note already exists, the plpc is cleared before createPackingNote, so the existing
	 * note is extended instead of being built again from the customer's product list.
	 */
	private ArrayList<PackingNote> generatePackingNotesForPLPCPlantDep(
			ProxyCallbackProgressListener proxyPL, DTOCreatePackingNote dtoCreatePackingNote) throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		if (dtoCreatePackingNote.isSplitByReference()) {
			generatePackNotes.addAll(generatePNByReference(proxyPL, dtoCreatePackingNote));
		} else {
			if (dtoCreatePackingNote.isPackNoteFound()) {
				dtoCreatePackingNote.setPlpc(null);
			}
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
		}
		return generatePackNotes;
	}

	private boolean isPlantDepartmentProcessed(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			PlantDepartment pd) {
		return ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMinPackingDepartmentCode(), pd.getCode()) <= 0
				&& ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMaxPackingDepartmentCode(),
						pd.getCode()) >= 0;
	}
	private void addPackingNoteLinesWhenPLPCAndPNFound(
			ProxyCallbackProgressListener proxyPL,
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ProductListPerCustomer plpc, PackingNote pn) throws ServerArchipelException {
		PackingNote packNote = null;
		PackingNote packNoteStr = null;
		// Each packing note is split into a straight even return note and a regular one. Whichever
		// half pn is, a copy with the opposite flag and an empty line list is made to hold the
		// other kind. Both are handed to addLinesToPackingNote, so each line can go to the
		// matching half.
		if (pn.isStraightEvenReturn()) {
			packNote = (PackingNote)pn.makeCopy();
			packNote.setStraightEvenReturn(false);
			packNote.setAllPackingNoteLines(new ArrayList<>());
			packNoteStr = pn;
		} else {
			packNote = pn;
			packNoteStr = (PackingNote)pn.makeCopy();
			packNoteStr.setStraightEvenReturn(true);
			packNoteStr.setAllPackingNoteLines(new ArrayList<>());
		}
		addLinesToPackingNote(proxyPL, packNote, packNoteStr,
				null, null,
				dtoProcessStandardDelivery.getStdDelivery() == null
				|| dtoProcessStandardDelivery.getStdDelivery().isGeneratingZeroLines()
				, dtoProcessStandardDelivery.getHelperDates(), 
				dtoProcessStandardDelivery.isFirstDeliveryOfWeek(),
				dtoProcessStandardDelivery.isLastDeliveryOfWeek(), 
				dtoProcessStandardDelivery.isIncludeHolidayUsageFactor(),
				plpc,
				settingALWAYSCONSIDERDELSTOPCPL == 1
				&& dtoProcessStandardDelivery.getStdDelivery() != null ? 
						dtoProcessStandardDelivery.getStdDelivery().getID()
						: -1L, dtoProcessStandardDelivery.isFromExchangeCart());
		// Only the lines of the half that pn itself is are stored, under that half's ID. When pn
		// is regular, the lines stored are pn's under packNote's ID, which is the same object as
		// pn. The lines put on the copy are not stored here.
		if (!pn.isStraightEvenReturn()) {
			pdPackingNoteLine.storeAll(packNote.getID(), pn.getAllPackingNoteLines());
		} else {
			pdPackingNoteLine.storeAll(packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());
		}
	}
	private void logProductGroupWithoutPackingDepartment(
			ProxyCallbackProgressListener proxyPL,
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines) {
		ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
		if (stdDelLines != null && !stdDelLines.isEmpty()) {
			for (StandardDeliveryLine sdl: stdDelLines) {
				// Product groups are kept free of duplicates using contains, so this depends on
				// ProductGroup equality. The list is searched in full each time, so the cost is
				// quadratic in the number of groups.
				if (!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup())) {
					productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
				}
			}
		}
		if (delVarLines != null && !delVarLines.isEmpty()) {
			for (DeliveryVariations dv: delVarLines) {
				if (!productGroups.contains(dv.getProduct().getProductGroup())) {
					productGroups.add(dv.getProduct().getProductGroup());
				}
			}

		}
		if(!productGroups.isEmpty()) {
			if (proxyPL != null) {
				// The standard delivery, its distribution point and its department are used here
				// without a null check. This holds only when the caller has a standard delivery
				// with a department.
				proxyPL.setMessage("\t" + res.getString("Processing_Department") 
						+ " " + dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment().getNumber() 
						+ " " + res.getString("_Consumption_Point") + " " +  dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDistributionPointNumber()
						+ ": " +  res.getString("msgPNGen1"));
			}
			for (ProductGroup pg: productGroups) {
				if(proxyPL != null){
					proxyPL.setWarningMessage("\t\t"+pg.getCode()+" "+pg.getDescription(session.getCurrentLanguage()));
				}
			}    
		}
	}

	private ArrayList<PackingNote> generatePackingNotesForStandardDelivery(
			ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			 ArrayList<StandardDeliveryLine> stdDelLines,
			 ArrayList<DeliveryVariations> delVarLines, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
					throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		// The existence check uses the standard delivery's own department, because -1 falls back
		// to it in buildDtoPackingNoteFound.
		pdPlantDepartment.loadPlantDepartment(dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment(), false);
		/** We first check whether a packing note already exists. */
		DTOPackingNoteFound dtoPackingNoteFound = buildDtoPackingNoteFound(dtoProcessStandardDelivery, delVarLines, -1L);

		boolean packNoteFound = false;
		if (stdDelLines != null) {
			packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, true); 
		} else {
			packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, false);            	
		}
		// When a note already exists, the standard lines are dropped so only delivery variations
		// are added to it.
		if (packNoteFound) {
			stdDelLines = null;
		}
		boolean atLeastOnePlantDepartmentProcessed = false;
		// The same inclusive min/max code range is applied, here to the single department of the
		// standard delivery.
		if (ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMinPackingDepartmentCode(),
				dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getCode()) <= 0
				&& ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMaxPackingDepartmentCode(),
						dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getCode()) >= 0) {
			if(dtoProcessStandardDelivery.isSplitByReference()){
				DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery, plpc,
						distributionPoint, packNoteFound, stdDelLines, delVarLines);
				generatePackNotes.addAll(generatePNByReference(proxyPL, dtoCreatePackingNote));
			}else{
				// Without split by reference, the plpc and distribution point are not passed on.
				DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery, null, null,
						packNoteFound,  stdDelLines, delVarLines);
				generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
			}
			atLeastOnePlantDepartmentProcessed = true;
		}
		/**If there is no packing department or elligible packing department, we will log it*/
		if (!atLeastOnePlantDepartmentProcessed) {
			proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		}    
		return generatePackNotes;
	}

	private DTOPackingNoteFound buildDtoPackingNoteFound(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<DeliveryVariations> delVarLines, long plantDepartmentID) throws ServerArchipelException {
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(
				dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID());
		dtoPackingNoteFound.setDeliveryDate(dtoProcessStandardDelivery.getDeliveryDate());
		dtoPackingNoteFound.setOrigin(0);
		// A non-positive department ID means the department of the standard delivery is used.
		dtoPackingNoteFound.setPlantDepartmentID(plantDepartmentID > 0 ?
				plantDepartmentID
				: dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getID());

		Map<String, BusinessUnit> pnBusinessUnits = getPackingNoteBusinessUnits(dtoPackingNoteFound.getDistributionPointID(), 
				delVarLines, dtoProcessStandardDelivery.getProcessBU(), dtoProcessStandardDelivery.isFilterForInternalBU());
		// This needs the "processingBU" key in the map. A missing entry throws a
		// NullPointerException.
		dtoPackingNoteFound.setProcessingBusinessUnitID(pnBusinessUnits.get("processingBU").getID());
		// When called from the delivery variations form, the internal calculation flag replaces
		// the DTO's filter.
		dtoPackingNoteFound.setFilterForInternalBU(isCalledFromDeliveryVarForm ? 
				hasInternalcalc : dtoProcessStandardDelivery.isFilterForInternalBU());
		return dtoPackingNoteFound;
	}

	private void logNothingToProcessWhenRestrictGeneratePN(ProxyCallbackProgressListener proxyPL,
			StandardDelivery stdDelivery) throws ServerArchipelException {
		ArrayList<Long> stdDeliveryInfo = pdStandardDelivery.getInfoForLog(stdDelivery.getID());
		proxyPL.setMessage( 
				res.getString("msgRestrictGeneratePNNoPNCreated1")
				+" "+(!stdDeliveryInfo.isEmpty() ? stdDeliveryInfo.get(0) : "")
						+" "+ res.getString("msgRestrictGeneratePNNoPNCreated2")
						+" "+(!stdDeliveryInfo.isEmpty() ? stdDeliveryInfo.get(1) : "")
								+" "+res.getString("msgRestrictGeneratePNNoPNCreated3") 
				);
	}

	/** We detect the distribution point we want to process */
	private DistributionPoint getDistributionPointToProcess(ProductListPerCustomer plpc) throws ServerArchipelException {
		DistributionPoint distributionPoint;
		// Distribution points are cached per customer ID for the life of this prototype-scoped
		// object. The customer is set again on every hit, because the cached department may hold
		// an earlier customer instance.
		if (hashDistribPoint.containsKey(plpc.getCustomer().getID())) {
			distributionPoint = hashDistribPoint.get(plpc.getCustomer().getID());
		} else {
			distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(plpc.getCustomer().getID());
			if (distributionPoint.getDepartment() != null) {
				distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
			}
			hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
		}
		if (distributionPoint.getDepartment() != null) {
			distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
		}
		return distributionPoint;
	}
	private ArrayList<StandardDeliveryLine> getStandardDeliveryLineListToProcess(
			DTOProcessStandardDelivery dtoProcessStandardDelivery, ArrayList<StandardDeliveryLine> stdDelLines) throws ServerArchipelException {
		/**We load the standard delivery lines only for the delivery types that need them */
		if (dtoProcessStandardDelivery.getDeliveriesType() != 2
				&& dtoProcessStandardDelivery.getDeliveriesType() != 3) {
			DTOStandardDeliveryLineLoadParameters sdlLoadDTO = createSDLLoadParams(dtoProcessStandardDelivery.getStdDelivery(),
					dtoProcessStandardDelivery.getRouteStop(), dtoProcessStandardDelivery.getDeliveryDate(),
					dtoProcessStandardDelivery.getProcessBU().getID(), dtoProcessStandardDelivery.isFilterForInternalBU());
			sdlLoadDTO.setProcessingPlantID(dtoProcessStandardDelivery.getProcessBU().getPlant().getID());
			stdDelLines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);    
		}
		return stdDelLines;
	}

	/** a unique item service of type 2 marks a cabinet content */
	private boolean isDVForCabinetContent(DeliveryVariations deliveryVariations) {
		return hasUniqueItemServiceModule && deliveryVariations != null && deliveryVariations.getProduct() != null 
				&& deliveryVariations.getProduct().getUniqueItemService() != null
				&& deliveryVariations.getProduct().getUniqueItemService().getType() == 2;
	}
}
