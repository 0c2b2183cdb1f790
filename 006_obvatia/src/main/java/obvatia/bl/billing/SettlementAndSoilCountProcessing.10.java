package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDPackingNote pdPackingNote;
	private PDStop pdStop;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDTransportArticle pdTransportArticle;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDPlantDepartment pdPlantDepartment;
	private AppServerCache appServerCache;

	/**
	 * Builds and stores a packing note for the invoice date from the invoice lines. Lines with the
	 * same product, size definition and finishing method are merged into one packing note line,
	 * and their adjustment quantities are added up.
	 */
	private PackingNote createCorrectionDeliveryNote(InvoiceHeader invoice,
			ArrayList invoiceLines, ABSResourceBundle resSettlement, DistributionPoint dip) throws Exception {
		PackingNote pn = new PackingNote();
		ArrayList pnl = new ArrayList(invoiceLines.size());

		Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
		pdDepartment.loadInfo(dep);

		// An ID of zero or less means the distribution point is not set. In that case it is filled
		// in with the first distribution point of the customer's first department.
		if(dip.getID() <= 0){//correction DipID
			getFirstDistributionPointAndLoadInfo(dip, dep.getID());
		}

		pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(invoice.getInvoiceDate());
		pn.setDeliveryDate(invoice.getInvoiceDate());
		pn.setStatus(new Status(appServerCache.getStatusID("PN",
				"10", getCurrentLocale())));
		pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));

		pn.setDistributionPoint(dip);
		pn.setDeliveryPoint(dip.getDeliveryPoint());
		pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(getCurrentBusinessUnit());
		pn.setInternalProcessingBU(pn.getProcessBU());
		pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());
		List<PlantDepartment> processBUPlantDept = getProcessBUPlantDept(pn);
		pn.setPlantDepartment(ServerSessionMgr.getCurrentSession()
				.getDefaultPlantDepartmentForSession(true,
						processBUPlantDept));
		// A packing note cannot be created without a plant department, so processing stops here
		// with a message.
		if (pn.getPlantDepartment() == null) {
			throw new ServerArchipelException(resSettlement
					.getString("msgCompleteSettlement_26"));
		}

		pn
				.setRoute(invoice.getRouteStop() != null ? invoice
						.getRouteStop().getRoute() : null);
		// The stop is loaded before its stop number is read below.
		if (invoice.getStop() != null) {
			pdStop.loadInfo(invoice.getStop());
		}
		pn.setStop(invoice.getStop());
		pn.setStopNumber(invoice.getStop() != null ? invoice.getStop()
				.getStopNumber() : 0);
		pn.setRouteControl(invoice.getRouteControl());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy(dep.getOccupancy());
		pn.setInvoiceHeaderShortCut(invoice);
		pn.setOriginalDate(invoice.getInvoiceDate());
		pn.setEndDateForUse(invoice.getInvoiceDate());

		pn.setOrigin(3);
		pn.setInvoiceStatus(2);
		pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(invoice.getInvoiceDate()));
		pn.setCorrectedNoteNumber(0L);
		pn.setConsignmentNoteID(-1L);
		PackingNoteLine pnlFound;
		Iterator it = invoiceLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct invoiceline = (InvoiceLineProduct) it.next();
			pnlFound = getExistingPackingNoteLine(pnl, invoiceline);

			if (pnlFound != null) {
				// The adjustment quantity is cast to int, so any fractional part is dropped. For
				// example, 2.7 adds 2.
				pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount()
						+ (int) invoiceline.getAdjustmentDeliveredQty());
				pnlFound.setInvoiceHeader(invoice);
			} else {
				PackingNoteLine line = new PackingNoteLine();
				line.setDbFlag('I');
				line.setProduct(invoiceline.getProduct());

				line.setSizeDefinition(invoiceline.getSizeDefinition());
				line.setFinishingMethod(invoiceline.getFinishingMethod());

				line.setDeliveredAmount((int) invoiceline
						.getAdjustmentDeliveredQty());
				line.setCustomCode(invoiceline.getCode());
				//the description is shortened if it is longer than 30 chars
				if (invoiceline.getDescription() != null
						&& invoiceline.getDescription().length() > 30) {

					line.setCustomDesc(invoiceline.getDescription().substring(
							0, 29));
				} else {
					line.setCustomDesc(invoiceline.getDescription());
				}
				line.setAdjustmentReason(invoiceline.getAdjustmentReason());
				line.setOrigin(3);
				line.setInvoiceHeader(invoice);
				//set the put-up type
				line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(invoice.getInvoiceDate(),
						invoice.getCustomer().getID(), invoiceline.getProduct().getID(),
						invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));

				line.setPackingNote(pn);
				pnl.add(line);
			}
		}
		pn.setAllPackingNoteLines(pnl);

		pdPackingNote.create(pn);
		return pn;
	}

	/**
	 * The process business unit's plant is resolved by its ID when it is not set. The plant
	 * departments are loaded from storage when the plant has none cached.
	 */
	private List<PlantDepartment> getProcessBUPlantDept(final PackingNote pn) throws ServerArchipelException {
		if (pn.getProcessBU().getPlant() == null) {
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT",
					"BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		if(processBUPlantDept == null || processBUPlantDept.isEmpty()){
			// load plant departments
			long plantID = pn.getProcessBU().getPlant().getID();
			processBUPlantDept = pdPlantDepartment.loadAll(plantID);
		}
		return processBUPlantDept;
	}

	private void getFirstDistributionPointAndLoadInfo(DistributionPoint dip, long departmentID)
	throws ServerArchipelException {
		dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(departmentID, false));
		pdDistributionPoint.loadInfo(dip);
	}

	/**
	 * Returns the packing note line with the same product, size definition and finishing method
	 * as the invoice line, or null if there is none.
	 */
	private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls,
			InvoiceLineProduct il) {
		if (pnls != null && !pnls.isEmpty()) {
			PackingNoteLine pnl;
			PackingNoteLine pnlFound = null;
			Iterator it = pnls.iterator();
			while (it.hasNext()) {
				pnl = (PackingNoteLine) it.next();
				// The match uses equals on the invoice line's product, size definition and
				// finishing method, so none of these may be null on the invoice line. The first
				// match wins.
				if (il.getProduct().equals(pnl.getProduct())
						&& il.getSizeDefinition().equals(pnl.getSizeDefinition())
						&& il.getFinishingMethod().equals(pnl.getFinishingMethod())) {
					pnlFound = pnl;
					break;
				}
			}
			return pnlFound;
		}
		return null;
	}

	/**
	 * Get the soil count of the distribution point for the given soil count date.
	 *
	 * @param dipID
	 * @param ldate
	 * @param loadCircInventory
	 * @return the soil count, or null if it could not be loaded
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory, boolean alsoLoanProd) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		SoilCount soCount = null;
		try {
			soCount = getSoilCount(dipID, customerID, date, loadCircInventory, false, alsoLoanProd, null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return soCount;
	}

	/**
	 * Method to load or instantiate the soil counts for a routecontrol, for all active distribution points of the route control
	 * @param routeControl
	 * @param loadCircInv
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId, boolean isForRouteAssistant) throws  ServerArchipelException {
		SoilCount soilCount;
		DistributionPoint dip;
		Stop stop;

		boolean onlyExisting = false;
		// Any stop ID other than -1 limits the result to soil counts that already exist.
		if (stopId != -1){
			onlyExisting = true;
		}

		try{
			ArrayList soilCounts = new ArrayList();
			ArrayList dipPerRouteControl = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControl.getID(), stopId);
			if (dipPerRouteControl == null || dipPerRouteControl.isEmpty()){
				//No customers under this route control
				return soilCounts;
			}

			long previousCustomerID = -1;
			List<Stop> stops;
			Iterator itDip = dipPerRouteControl.iterator();
			Stop firstStopPerCustomer = null;
			while(itDip.hasNext()){
				dip = (DistributionPoint) itDip.next();
				// Called through the proxy so that the soil counts for each distribution point are
				// loaded or created and committed in a transaction of their own.
				List<SoilCount> soilCountsPerDP =
					runThroughProxy(this).loadOrCreateSoilCount(dip.getID(), routeControl.getDrivingDate());
				Iterator<SoilCount> itSCL = soilCountsPerDP.iterator();
				while (itSCL.hasNext()) {
					SoilCount soilCount2 = itSCL.next();
					soilCount = getSoilCount(dip.getID(), dip.getDepartment().getCustomer().getID(), routeControl.getDrivingDate(), loadCircInv, onlyExisting, false, soilCount2, isForRouteAssistant);
					//Get stop no from the distributionPoint for this routeControl.
					stop = pdStop.getFirstStopForDeliveryPoint(dip.getDepartment().getCustomer().getID(), routeControl.getID(), dip.getDeliveryPoint().getID());
					soilCount.setDistributionPoint(dip);
					// The stop list is reloaded only when the customer changes. This relies on the
					// distribution points of one customer coming next to each other; otherwise the
					// first stop would be looked up again for each group.
					if(previousCustomerID != dip.getDepartment().getCustomer().getID()){
						stops = pdStop.getStopsForCustomerInRouteControl(dip.getDepartment().getCustomer().getID(), routeControl.getID(), true);
						//first stop of the customer in this route control
						firstStopPerCustomer = stops.get(0);
					}
					// When the delivery point has no stop of its own, the soil count falls back to
					// the first stop of the customer in this route control.
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		}
	}

	/**
	 * Runs in its own committed transaction, so a soil count created here stays stored even if the
	 * caller's work fails later.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public List<SoilCount> loadOrCreateSoilCount(long dipID, Date date) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
		sc.addCondition("countDate", 1, date, 9);
		sc.addCondition("processBusinessUnit", 1, Long.valueOf(getCurrentBusinessUnit().getID()), 9);
		List<SoilCount> soilCountList = pdSoilCount.getCollection(sc);

		// Never returns an empty list. When no soil count matches the distribution point, date and
		// current business unit, one is created, stored and reloaded, so callers can take element
		// 0 directly.
		if (soilCountList.isEmpty()) {
			SoilCount soilCount = new SoilCount();
			soilCount.setDistributionPoint(new DistributionPoint(dipID));
			soilCount.setCountDate(date);
			soilCount.setProcessBusinessUnit(getCurrentBusinessUnit());

			// The ID from create is set before loadInfo, because loadInfo reads the soil count
			// back by that ID.
			soilCount.setID(pdSoilCount.create(soilCount));
			pdSoilCount.loadInfo(soilCount);

			soilCountList.add(soilCount);
		}

		return soilCountList;
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount) throws ServerArchipelException {
		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant) throws ServerArchipelException {
		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount,
				isForRouteAssistant, false, false, -1,-1);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant, final boolean fromSoilCountEntryPerCons,
			final boolean calledFromCleanroomBatch, final long washingProcessID,
			final long cleanroomBatchID) throws ServerArchipelException {

		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, isForRouteAssistant,
				fromSoilCountEntryPerCons, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant, final boolean fromSoilCountEntryPerCons,
			final boolean calledFromCleanroomBatch, final long washingProcessID,
			final long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

		DTOSoilCountProcessing soilCountDTO = new DTOSoilCountProcessing();
		soilCountDTO.setDistributionPointID(dipID);
		soilCountDTO.setCustomerID(customerID);
		soilCountDTO.setCountDate(date);
		soilCountDTO.setLoadCircInv(loadCircInv);
		soilCountDTO.setOnlyExisting(onlyExisting);
		soilCountDTO.setAlsoLoanProducts(alsoLoanProd);
		soilCountDTO.setSoilCount(soilCount);
		soilCountDTO.setForRouteAssistant(isForRouteAssistant);
		soilCountDTO.setFromSoilCountEntryPerConsPoint(fromSoilCountEntryPerCons);
		soilCountDTO.setFromCleanroomBatch(calledFromCleanroomBatch);
		soilCountDTO.setWashingProcessID(washingProcessID);
		soilCountDTO.setCleanroomBatchID(cleanroomBatchID);
		soilCountDTO.setFromInscan(fromInscan);

		// The call goes through the proxy so that the REQUIRES_NEW transaction on
		// getSoilCount(DTOSoilCountProcessing) applies; a plain this-call would run without that
		// transaction.
		return runThroughProxy(this).getSoilCount(soilCountDTO);
	}

	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public SoilCount getSoilCount(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {

		List<SoilCount> soilCountList = loadOrCreateSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());

		// A soil count passed in by the caller is kept, except for the route assistant, which
		// always works on the first soil count of the date.
		if(soilCountDTO.getSoilCount() == null || soilCountDTO.isForRouteAssistant()) {
			//new soil count, so take the first one for this date
			//for a route assistant, always take the first one
			soilCountDTO.setSoilCount(soilCountList.get(0));
		}

		// The initial lines are set and stored for even exchange before any lines from the product
		// list or unrelated loans are added. That way even exchange is checked only against the
		// lines that already existed.
		List<SoilCountLine> initialLines = loadInitialSoilCountLines(soilCountDTO, soilCountList);

		soilCountDTO.getSoilCount().setAllSoilLines(initialLines);

		// store for even exchange, so that even exchange can be checked for the initial soil count lines
		storeDelayEvenExchangeForInitialSCL(soilCountDTO.getCustomerID(), initialLines);

		// With onlyExisting set, no new lines are added unless the call is for the route
		// assistant.
		if(!soilCountDTO.isOnlyExisting() || soilCountDTO.isForRouteAssistant()) {
			//get the soil lines from plpc and unrelated loans
			// if only existing soil lines needed, then added lines not required
			addSoilCountLines(soilCountDTO);
		}

		//LAST get all existing soil count lines of the soil count
		List<SoilCountLine> allSoilCountLines = loadSoilCountLines(soilCountDTO);
		soilCountDTO.getSoilCount().setAllSoilLines(allSoilCountLines);

		return soilCountDTO.getSoilCount();
	}

	private void addSoilCountLines(final DTOSoilCountProcessing soilCountDTO ) throws  ServerArchipelException {
		List<SoilCountLine> allLines = getSoilCountLinesFromPLPC(soilCountDTO);
		allLines.addAll(getSoilCountLinesFromUnrelatedLoans(soilCountDTO));
		//store the new lines
		soilCountDTO.getSoilCount().setAllSoilLines(allLines);
		// The new lines are stored and the soil count is reloaded, so the IDs and state created by
		// the store are visible to the steps that follow.
		pdSoilCount.store(soilCountDTO.getSoilCount());
		pdSoilCount.loadInfo(soilCountDTO.getSoilCount());
	}

	private List<SoilCountLine> loadSoilCountLines(final DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
		Date countDate = null;

		boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
		// This is true only when both modules are present and the call comes from inscan.
		boolean internalCalcAndBatchJob = hasModule(ABSModules.INTERNALCALC) && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();

		if (soilCountDTO.isLoadCircInv() || soilCountDTO.isFromCleanroomBatch()) {
			//the count date is only passed for circulating inventory or a cleanroom batch
			countDate = soilCountDTO.getCountDate();
		}

		long customerID = -1;
		long distributionPointID = -1;
		// The customer and distribution point filters are passed only with internal calculation or
		// circulating inventory; otherwise both stay -1.
		if (hasInternalCalc || soilCountDTO.isLoadCircInv() ) {
			customerID = soilCountDTO.getCustomerID();
			distributionPointID = soilCountDTO.getDistributionPointID();
		}

		List<SoilCountLine> allSoilCountLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(),
				soilCountDTO.isLoadCircInv(), customerID, distributionPointID, countDate,
				hasInternalCalc,
				soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(),
				soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob);

		return allSoilCountLines;
	}

	/**
	 * Returns true when the unrelated loan should not become a soil count line. That is the case
	 * when its product has no finishing method, or when a line with the same key already exists.
	 */
	private boolean shouldSkipUnrelatedLoan(UnrelatedLoan unrelatedLoan, SoilCountLine scl) throws ServerArchipelException {
		ArrayList<ProductFinishingMethod> prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true, false);
		if ((prodFinMeths != null) && !prodFinMeths.isEmpty()){
			//for Unrelated loan finishing method is not always there
			scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
			scl.setUnrelatedLoan(true);
			// getUnique returns -1 when no matching line exists. Any other value means a matching
			// line is already stored.
			if(pdSoilCountLine.getUnique(scl) > -1){
				// the soil count line already exists
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

}
