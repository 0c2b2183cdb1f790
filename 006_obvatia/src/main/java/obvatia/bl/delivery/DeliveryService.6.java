package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.StringAsNumber;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private PDStatus pdStatus;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDProduct pdProduct;
	private PDPlant pdPlant;
	private PDCustomer pdCustomer;
	private PDRoute pdRoute;
	private PDRouteControl pdRouteControl;
	private PDProductListPerCustomer pdProductListPerCustomer;
   	private PDContainer pdContainer;

	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDCustomerActivities pdCustomerActivities;
	private PDContainerScan pdContainerScan;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	public boolean checkPackingNote(PackingNote pn,
			                        int selectionOn,
			                        String minDepotCode,
			                        String maxDepotCode,
			                        long minDepartmentCode,
			                        long maxDepartmentCode,
			                        String minPackDepCode,
			                        String maxPackDepCode,
			                        long businessunit_id) throws ServerArchipelException {
		// " " and "ZZZZZZ" are the open bounds, so a bound is checked only when it differs from
		// them. Codes are compared as numbers where StringAsNumber allows.
		if (!" ".equals(minPackDepCode) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), minPackDepCode) < 0)
			return false;
		if (!"ZZZZZZ".equals(maxPackDepCode) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), maxPackDepCode) > 0)
			return false;
		// selectionOn 2 filters on the route's depot and 3 filters on department number. A bounded
		// depot filter rejects notes that have no route or no depot.
		if (selectionOn == 2) {
			if (!" ".equals(minDepotCode) && pn.getRoute() == null)
				return false;
			if (!" ".equals(minDepotCode) && pn.getRoute().getDepot() == null)
				return false;
			if (!" ".equals(minDepotCode) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), minDepotCode) < 0)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && pn.getRoute() == null)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && pn.getRoute().getDepot() == null)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), maxDepotCode) > 0)
				return false;
		}
		
		if (selectionOn == 3) {
			if (minDepartmentCode != 0L && pn.getDepartment().getNumber() < minDepartmentCode)
				return false;
			if (maxDepartmentCode != 999999L && pn.getDepartment().getNumber() > maxDepartmentCode)
				return false;
		}

		// Any failure in the business-unit check counts as not matching, so the note is excluded
		// instead of raising an error.
		try {
			if (pdCustomer.isCustomerProcessedByBusinessUnit(pn.getCustomer().getID(), businessunit_id)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public void updateStopAndRouteControl(PackingNote pn) throws ServerArchipelException {
		if (pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
			if (rc != null) {
				// With no route control for the route and date, the stop and control are cleared.
				// The stop number is reset only when there is no route at all.
				determineAndFillStop(null, pn, rc, true);
			} else {
				pn.setStop(null);
				pn.setRouteControl(null);
			}
		} else {
			pn.setStop(null);
			pn.setStopNumber(0);
			pn.setRouteControl(null);
		}
	}
	
	private int getSS_ShowDelVarBillingMethod() {
		// -1 is returned when the setting cannot be read, which turns the delivery-variation
		// billing method off.
		int showDelVarBillingMethod = -1;
		try {
		 showDelVarBillingMethod = systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return showDelVarBillingMethod;
	}
	
	public int calculateBillingMethodForDelVar(long customerID, Product product, SizeDefinition size, FinishingMethod fm, long deliveryDate) {
		if (getSS_ShowDelVarBillingMethod() == 1) {
			ProductListPerCustomer plpc;
			int billingMethod = -1;
			try {
				// A size code of "*" passes -1 as the size ID, which the lookup receives in place
				// of a concrete size.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(deliveryDate), customerID, product.getID(),"*".equals(size.getCode())?-1L:size.getID(), fm.getID(), -1, false, true);
			} catch (Exception e) {
				plpc = null;
			}
			try {
				// A billing method of 0 on the product-list row counts as unset and falls through
				// to getPLPCBillingMethod. If both lookups fail, -1 is returned.
				if (plpc != null && plpc.getBillingMethod() != 0) {
					billingMethod = plpc.getBillingMethod();
				} else {
					Date date = ABSDateUtils.fromLongToDate(deliveryDate);
					billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, product.getID(), size.getID(), fm.getID(), date);
				}
		    } catch (Exception e) {
		    	ExceptionHandler.handle(e, "");
		    }
			return billingMethod;
		} else {
			return -1;
		}
	}
	
	/**
	 * @param customerID
	 * @param dayID
	 * @param date
	 * @return ArrayList You have to look up the plant that prepares the PWB&B garments of the customer. 
	 *         The record for customers indicates this with the help of a business unit. 
	 *         The plant is indicated there.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		Date activeDate = ABSDateUtils.fromLongToDate(date);
		long processingBU = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
		return pdRoute.getAllActiveRoutesForTS(pdPlant.getPlantForBusinessUnit(processingBU), dayID, customerID, activeDate);
	}
	
	/**
	 * @param plantID
	 * @param dayID
	 * @param customerID
	 * @param date
	 * @return List of routes
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		Date activeDate = ABSDateUtils.fromLongToDate(date);
		return pdRoute.getAllActiveRoutesForTS(plantID, dayID, customerID, activeDate);
	}

	public Date getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, int addNrDays) throws ServerArchipelException {		
		
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		Date currentSysdate = ABSDateUtils.getTruncSysdate();
		
		int defaultDelDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
		// -1 for addNrDays selects the DEFAULTREQUESTEDDELDAYS setting. For example, today plus 3
		// days gives the earliest start date that is considered.
		Date dateLaterChecked = ABSDateUtils.getDatePlusDays(currentSysdate, addNrDays == -1 ? defaultDelDays : addNrDays);
		Date neededDate = null;
		// -999 means no requested date. Otherwise the start date steps back one day at a time,
		// stopping once the next delivery date falls before the requested date or the start drops
		// below dateLaterChecked.
		if(lfutureDate != -999) {
			Date futureDate = ABSDateUtils.fromLongToDate(lfutureDate);
			Date startDate = ABSDateUtils.fromLongToDate(lfutureDate);
			Date nextDeliveryDate = null;
				
			do {
				nextDeliveryDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
				neededDate = nextDeliveryDate;
				// A delivery date earlier than the requested date ends the search. If none is
				// found, neededDate keeps the last value computed, which can be null.
				if (ABSDateUtils.compareSQLDates(nextDeliveryDate, futureDate) < 0) { 
					break;
				}	
				startDate = ABSDateUtils.getDatePlusDays(startDate, -1);	
			} while (ABSDateUtils.compareSQLDates(startDate, dateLaterChecked) >= 0);
		}
		
		// This fallback is used when no requested date was given or every lookup returned null. It
		// searches forward from dateLaterChecked.
		if(neededDate == null) {
			neededDate = contractService.getNextDeliveryDate(dateLaterChecked, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);	
		}
		
		return neededDate;
	}
	
	 /**
	 * Delivery note and its linked notes
	 * @param pn
	 * @param plant
	 * @param correctionTicket
	 * @param onSiteInventory
	 * @throws ServerArchipelException
	 */
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        pdPackingNote.updateStatusCustomerPackingNote(pn.getID());

        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(pn.getID());
        // Linked notes with status PN/40 are skipped. The customer note's delivered quantity is
        // updated only after all linked notes have been processed.
        Status statusCancelled = deliveryService.getStatus("PN", "40");

        for (PackingNote linkedNote : allLinkedNotes) {
            if (linkedNote.getStatus().getID() != statusCancelled.getID()) {
                pdPackingNoteLine.updateDeliveredQtyOnLinkedPNline(linkedNote.getID());
                deliveryService.processDeliveryNote(null, linkedNote, plant, correctionTicket, onSiteInventory);
            }
        }

        pdPackingNote.updateDeliveredQtyCustomerPackingNote(pn.getID());
    }
    
    /**
     * For multiread shipment generate a delivery note formed by multiple packing notes
     * returns the bulk packing note
     * @param packingNotes
     * @return
     * @throws ServerArchipelException
     */
	public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes)
			throws ServerArchipelException {
		PackingNote bulkPackingNote = new PackingNote();
		// New bulk notes start with status PN/10 and origin 14. The product, delivery and original
		// dates are all today.
		Status status = new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale()));
        pdStatus.loadInfo(status);
		bulkPackingNote.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		bulkPackingNote.setProductionDate(Date.valueOf(LocalDate.now()));
		bulkPackingNote.setDeliveryDate(Date.valueOf(LocalDate.now()));

		bulkPackingNote.setStatus(status);
		bulkPackingNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));
		bulkPackingNote.setProcessBU(getSession().getCurrentBusinessUnit());
		// The distribution point, delivery point and transport article come from the first note,
		// so the list must not be empty.
		bulkPackingNote.setDistributionPoint(packingNotes.get(0).getDistributionPoint());
		bulkPackingNote.setDeliveryPoint(packingNotes.get(0).getDeliveryPoint());
		bulkPackingNote.setTransportArticle(packingNotes.get(0).getTransportArticle());
		bulkPackingNote.setInvoiceBU(getSession().getCurrentBusinessUnit());

		bulkPackingNote.setOriginalDate(Date.valueOf(LocalDate.now()));
		bulkPackingNote.setOrigin(14);

		// The ID returned by create must be set before the lines are added, because the lines and
		// the links reference the bulk note by that ID.
		long bulkPackingNoteID = pdPackingNote.create(bulkPackingNote);
	
		bulkPackingNote.setID(bulkPackingNoteID);
		addLineToBulkPackingNote(bulkPackingNote, packingNotes);
		return bulkPackingNote;
	}

	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
		processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, true);
	}
    
	/**
     * Process all packing notes linked to the delivery note
     * @param bulkPackingNote - the delivery not that to be processed
     * @param copyContainer - decided if the container be copied from the delivery note to the packing notes
     * @throws ServerArchipelException
     */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		try {
		SelectionCriteria sc = new SelectionCriteria();
		// Selects every packing note whose bulkpackingnote link equals this bulk note's ID, so
		// only notes attached by addLineToBulkPackingNote are processed.
		sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote.getID()), 9);
		ArrayList<PackingNote> packingNotes = pdPackingNote.getCollection(sc);
		if (packingNotes != null) {
			for (PackingNote pn : packingNotes) {
				if (CustomerCode.ELI.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
					pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(pn);
				}
				deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
			}
		}
		// The bulk note is reloaded before its status is set, so that store writes current values
		// rather than the caller's copy.
		pdPackingNote.loadInfo(bulkPackingNote); // load updated info for status
		bulkPackingNote.setStatus(new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
		pdPackingNote.store(bulkPackingNote);
		// The container is copied only after the bulk note is stored with status PN/40, so each
		// linked note receives the bulk note's container.
		if(copyContainer)
		copyContainerFromBulkPackingNoteToCPNs(bulkPackingNote.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Rebuilds the lines of the bulk packing note from the given packing notes
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// The old links are removed and the old bulk lines deleted before rebuilding, otherwise
		// quantities from notes no longer in the list would be counted twice.
		pdPackingNote.updateLinkForAllPackingNotesFromBulkToNull(bulkPackingNote.getID());
		pdPackingNoteLine.deleteLinesOnBulkPackingNote(bulkPackingNote);
		addLineToBulkPackingNote(bulkPackingNote, packingNotes);
	}

	/**
	 * Keep only one row for a unique product,size and fm
	 * sum amount of all rows to put in bulk packing note
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	private void addLineToBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// Lines are merged by product, size and finishing method. The first line seen for a key
		// becomes the bulk line and later lines add their quantities to it. For example, lines of
		// 3 and 5 for the same key give one bulk line of 8.
		Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap = new HashMap<>();
		for (PackingNote pn : packingNotes) {
			// Each packing note is linked to the bulk note before its lines are read, so a failure
			// partway leaves the earlier notes already linked.
			pdPackingNote.updatePackingNoteWithBulkPackingNote(pn.getID(), bulkPackingNote.getID());
			pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
			pn.getAllPackingNoteLines().forEach(pnl -> addToMapOrUpdateQuantities(packingNoteLinesMap, pnl));
		}
		for (Map.Entry<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLine : packingNoteLinesMap.entrySet()) {
			PackingNoteLine pnl = packingNoteLine.getValue();
			// The ID is set to -1 so that create inserts a new row instead of overwriting the
			// source packing note line that this object was loaded from.
			pnl.setID(-1L);
			pnl.setPackingNote(bulkPackingNote);
			// Per-note fields such as location, remarks, replacement and COG quantities are
			// cleared because they do not add up across notes. Origin 1 marks the line as
			// generated.
			pnl.setDeliveredCogQty(0);
			pnl.setLocation(null);
			pnl.setRemarkForPackingInstructions(null);
			pnl.setAutoReplacementQty(0);
			pnl.setReplacementQty(0);
			pnl.setReplacementLossQty(0);
			pnl.setUpdateRentQty(0);
			pnl.setOrigin(1);
			pdPackingNoteLine.create(pnl, false);
		}
	}

	private void addToMapOrUpdateQuantities(Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap,
			PackingNoteLine pnl) {
		ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		// The key type's equals and hashCode decide whether two lines merge, so duplicates are
		// found only if they compare on the three IDs.
		if (packingNoteLinesMap.containsKey(key)) {
			updateQuantitiesOnBulkPackingNoteLine(pnl, packingNoteLinesMap.get(key));
		} else {
			packingNoteLinesMap.put(key, pnl);
		}
	}

	private void updateQuantitiesOnBulkPackingNoteLine(PackingNoteLine newPnLine, PackingNoteLine pnLine) {
		// These amounts are summed into the first line of the key. Fields that are not listed here
		// keep the first line's value.
		pnLine.setToBeDeliveredAmount(pnLine.getToBeDeliveredAmount() + newPnLine.getToBeDeliveredAmount());
		pnLine.setStandardAmount(pnLine.getStandardAmount() + newPnLine.getStandardAmount());
		pnLine.setVariationAmount(pnLine.getVariationAmount() + newPnLine.getVariationAmount());
		pnLine.setDeliveredAmount(pnLine.getDeliveredAmount() + newPnLine.getDeliveredAmount());
		pnLine.setActualDelivery(pnLine.getActualDelivery() + newPnLine.getActualDelivery());
		pnLine.setScannedQty(pnLine.getScannedQty() + newPnLine.getScannedQty());
	}
	
	/**
	 * Copies the container of the bulk packing note to every packing note linked to it
	 * @throws ServerArchipelException 
	 */
	public void copyContainerFromBulkPackingNoteToCPNs(long bulkPackingNote) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote), 9);

		ArrayList<PackingNote> packingNotesLinkToBulk = pdPackingNote.getCollection(sc);
		PackingNoteContainer pnc = pdPackingNoteContainer.getPackingNoteContainerFromPN(bulkPackingNote);
		if (pnc != null) {
			pdPackingNoteContainer.loadInfo(pnc);
			for (PackingNote pnb : packingNotesLinkToBulk) {
				// A single container object is reused for each linked note. Only the packing note
				// ID changes between the create calls.
				pnc.setPackingNoteID(pnb.getID());
				// No container scan is written per copy, because the scan is handled separately
				// from these link records.
				pnc.setCreateContainerScanAfterStore(false); // don't create
																// container
																// scan
				pdPackingNoteContainer.create(pnc);
			}
		}
	}
	
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		int packingSequence;
		packingSequence = pdProduct.getPackingSequenceForDeliveryVariations(productID);
		// A negative result means no sequence is defined for delivery variations, and the
		// product's own packing sequence is used.
		if (packingSequence < 0) {
			Product product = new Product(productID);
			pdProduct.loadInfo(product);
			packingSequence = product.getPackingSequence();
		}
		return packingSequence;
	}
	
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException  {
		ArrayList<PackingNoteLine> packingNoteLines = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			List<PackingNoteLine> packingNoteLinesCurrentPN = pdPackingNoteLine.loadALLForMultireadShipment(pn.getID());
			for(PackingNoteLine pnl : packingNoteLinesCurrentPN) {
				// Each line is pointed at its loaded note so that callers can tell which note a
				// line came from.
				pnl.setPackingNote(pn);
			}
			packingNoteLines.addAll(packingNoteLinesCurrentPN);
		}
		return packingNoteLines;
	}
	
	/**
	 * When a container is matched with multi-read packing notes
	 * 		- create packing note containers for each packing note
	 *      - update container with information from the packing notes
	 *  	- create a new container scan for the out-scan
	 * @param containerID
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		long transactionTypeID = 0l;
		try {
			transactionTypeID = 540;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		long stayID = 0L;
		try {
			// Failures while reading the stay are only logged, and stayID then stays 0.
			stayID = appServerCache.getStayID(2, 20, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		if (bulkPackingNote != null) {
			createPackingNoteContainerIfNotExists(stayID, container, bulkPackingNote);
		}
		if (packingNotes != null) {

		    	// Notes are handled from last to first, so the last note in the list gets its
		    	// container link first. updateContainerForPackingNoteMultiRead therefore ends with
		    	// the container's distribution point and last note number taken from the first
		    	// note in the list.
		    	for(int i = packingNotes.size() - 1; i >= 0; i --) {
		        PackingNote pn = packingNotes.get(i);
				createPackingNoteContainerIfNotExists(stayID, container, pn);

        	}
		}
		// Exactly one out-scan is recorded for the container, however many packing note links were
		// created above.
		ContainerScan cs = container.makeScan(getSession().toUserSession(), transactionTypeID);
		cs.setDistributionPoint(container.getDistributionPoint());
		pdContainerScan.create(cs);
	}

	private void createPackingNoteContainerIfNotExists(long stayID, Container container, PackingNote pn)
			throws ServerArchipelException {
		// Linking is skipped when the pair already exists, so calling this again neither
		// duplicates links nor bumps the shipment count.
		if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pn.getID(), container.getID())) {
			PackingNoteContainer packingNoteContainer = createPackingNoteContainer(pn, container);
			pdPackingNoteContainer.create(packingNoteContainer);
			updateContainerForPackingNoteMultiRead(container, pn, stayID);
		}
	}
	
	private PackingNoteContainer createPackingNoteContainer(PackingNote bulkPackingNote, Container container)
			throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setPackingNoteID(bulkPackingNote.getID());
		packingNoteContainer.setSequenceNumber(pdPackingNoteContainer
				.getNextAvailableSequenceNrForPackingNote(bulkPackingNote.getID()));
		packingNoteContainer.setTareWeight(0.0);
		packingNoteContainer.setGrossWeight(0.0);
		packingNoteContainer.setSoilPortion(0.0);
		packingNoteContainer.setWeightDecimals(0);
		packingNoteContainer.setCreateContainerScanAfterStore(false); // don't
																		// create
																		// container
																		// scan
		return packingNoteContainer;
	}

	private void updateContainerForPackingNoteMultiRead(Container container, PackingNote packingNote, long stayID)
			throws ServerArchipelException {
		// The container is reloaded before each update, so the previous stay and shipment count
		// reflect what was stored by the earlier call.
		pdContainer.loadInfo(container);
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(stayID));
		container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastOutScanDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		if (container.getDistributionPoint() != null) {
			container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
		} else {
			container.setLastDistributionPoint(null);
		}
		// The shipment count goes up by one for each packing note newly linked, bulk note
		// included, not once per out-scan.
		container.setNumberOfShipments(container.getNumberOfShipments() + 1L);
		container.setLastNoteNumber(packingNote.getNoteNumber());
		container.setDistributionPoint(packingNote.getDistributionPoint());
		pdContainer.store(container);
	}
}
