package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private PDUniqueItem pdUniqueItem;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDQualityGrade pdQualityGrade;
	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
	private PDRouteControl pdRouteControl;
	private PDUniqueItemEmblem pdUniqueItemEmblem;
	private PDInternalValueHistory pdInternalValueHistory;
	private PDBatchJob pdBatchJob;
	private PDBatchJobContent pdBatchJobContent;
	private PDStockQuantity pdStockQuantity;
	private PDBusinessUnit pdBusinessUnit;
	private DatabaseSettingsCache databaseSettingsCache;

	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		// True whenever at least one unique item matches in deposit stock.
		return pdUniqueItem.countUniqueItemsInDepositStock(customerID, productID, sizeID, finMethID) != 0;
	}

	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, ArrayList uniqueItemEmblems, Boolean[] putOnStock, ReasonCode[] rc) throws ServerArchipelException {
		Iterator it = uniqueItemEmblems.iterator();
		int i = 0;
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			// return to stock when requested and the emblem has a product, otherwise just remove it
			if (putOnStock != null && putOnStock[i] && uie.getProduct() != null) {
				uie.setDetach(true);
				uie.setReturnToStock(true);
				uie.setReturnReason(rc[i]);
				// Marks the emblem as detached and returned to stock with its reason, then hands
				// it to the detach call. Emblems without a product or not flagged for stock are
				// deleted outright.
				scanService.detachUniqueEmblem(ui, uie, null);
			} else {
				pdUniqueItemEmblem.remove(uie.getID());
			}
			// The index moves forward for every emblem, including removed ones, so positions stay
			// aligned with putOnStock and rc.
			i++;
		}
	}

	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, ArrayList uiEmblemLines) throws ServerArchipelException {
		// A null or empty list leaves the item unchanged.
		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			return;
		}
		Iterator it = uiEmblemLines.iterator();
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			scanService.detachUniqueEmblem(ui, uie, null);
		}
	}

	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException {
		ArrayList listToCompare = null;
		// The emblem template takes precedence over the work order line. If both are -1, there is
		// nothing to compare against.
		if (emblemTemplateID != -1) {
			listToCompare = getUniqueIemEmblemsToAttachET(emblemTemplateID, -1, false);
		} else if (workOrderLineID != -1) {
			listToCompare = getUniqueIemEmblemsToAttachWOL(workOrderLineID, -1);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueItemID, 9);
		ArrayList uiEmblemLines = pdUniqueItemEmblem.getCollection(sc);
		// An item with no emblems never needs a detach.
		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			return false;
		}
		// Emblems are present but none are expected (no source, or an empty expected list), so all
		// of them must go.
		if (listToCompare == null || listToCompare.isEmpty()) {
			return true;
		}
		Iterator it = uiEmblemLines.iterator();
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			Iterator it1 = listToCompare.iterator();
			boolean found = false;
			while (it1.hasNext() && found == false) {
				UniqueItemEmblem uie1 = (UniqueItemEmblem) it1.next();
				// When the expected emblem has no template line, the item's own description and
				// type are used, so only product and size have to match.
				if (uie.belongsTo(uie1.getProduct(), uie1.getSizeDefinition(), uie1.getEmblemTemplateLine() == null ? uie.getDescription() : uie1.getDescription(),
						uie1.getEmblemTemplateLine() == null ? uie.getEmblemType() : uie1.getEmblemType())) {
					found = true;
				}
			}
			// A single emblem that matches nothing expected is enough to require a detach;
			// otherwise every emblem matched and the result is false.
			if (found == false) {
				return true;
			}
		}
		return false;
	}

	public long getNoOfAvailableEmblemsOnStock(long productID, long sizeDefinitionID, long requestedQuantity) throws ServerArchipelException {
		ArrayList stockRooms = pdStockRoomServicingBU.loadAllForEmblems(getSession().getCurrentBusinessUnit().getID());

		SelectionCriteria sc = new SelectionCriteria();

		// The stock lookup is limited to the first grade with priority 1. Having no such grade is
		// an error even if no stock rooms exist.
		sc.addCondition("priority", 1, 1L, 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		long qualityGradeID = -1;
		if (qualityGrades != null && !qualityGrades.isEmpty()) {
			qualityGradeID = ((QualityGrade) qualityGrades.get(0)).getID();
		} else {
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}

		if (stockRooms == null || stockRooms.isEmpty()) {
			return 0;
		}
		// An empty room list returns 0 above; a request of 0 or less skips the loop and is
		// returned unchanged.
		long rest = requestedQuantity;
		Iterator itSR = stockRooms.iterator();
		// Walks the stock rooms until the requested quantity is covered; once the rooms run out,
		// it returns only what was found. Example: 10 requested with rooms holding 4 and 3 returns
		// 7.
		while (rest > 0) {
			if (itSR.hasNext()) {
				StockRoom stockRoom = (StockRoom) itSR.next();
				StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom.getID(), productID, sizeDefinitionID, false,
						-1, qualityGradeID);
				if (srg != null) {
					srg = (StockReservationPerGrade) pdStockQuantity.getAvailableStockQuantity(srg.getID(), true);
				}
				// Only rooms with a positive non-unique ordered quantity at the priority 1 grade
				// reduce the remainder; any other room is passed over.
				if (srg != null && srg.getQtyNonUniqueOrdered() > 0L) {
					long qty = srg.getQtyNonUniqueOrdered();
					// The amount is capped at what is still needed, so the result never exceeds
					// the request.
					if (rest > qty) {
						rest -= qty;
					} else {
						rest = 0;
					}
				}
			} else {
				if (rest > 0) {
					return requestedQuantity - rest;
				}
			}
		}
		return requestedQuantity;
	}

	public ArrayList getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueGarmentsPerPLPC(customerID, productID, sizeID, finMethID);
	}

	public ArrayList getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueGarmentsPerWePLPC(customerID, productID, sizeID, finMethID);
	}

	public boolean existPLPCWearerGarments(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdUniqueItem.existPLPCWearerGarments(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public long countUniqueItemFlagForQuitMat(long customerID, long ldate, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdUniqueItem.countUniqueItemFlagForQuitMat(customerID, date, productID, sizeID, finishingMethodID);
	}

	@AbsTransactional(doCommit = true)
	public void outscanActiveStockAlternativeProcedure(CallbackObject pl, long routeControlID) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		FileWriter logProcessing = null;
		String NEWLINE = "\r\n";
		String message = "";
		try {
			proxyPL.startProcess();

			// The timestamp is only precise to the minute, so two runs in the same minute use the
			// same log file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
			logProcessing = new FileEncodingWriter(new File(ABSFolders.getInstance().getLogFolder(), "ActiveStock_AlternativeProcedure_"
					+ sdf.format(ABSCalendar.getInstance().getTime()) + ".log"));

			message = getResourceBundle().getString("titleActiveStockAlternativeProcedure");
			proxyPL.setMessage(message);
			logProcessing.write(message + NEWLINE);

			RouteControl routeControl = new RouteControl(routeControlID);
			pdRouteControl.load(routeControl);

			message = getResourceBundle().getString("msgRoute") + " : " + routeControl.getRoute().getRouteNumber() + " " + getResourceBundle().getString("msgDrivingDate") + " : "
					+ String.valueOf(routeControl.getDrivingDate());
			proxyPL.setMessage(message);
			logProcessing.write(message + NEWLINE);

			// A put-up report setting of 2 reverses the stop order; every other value sorts
			// ascending.
			boolean ascendingOrder = routeControl.getRoute().getPutUpReportPerRouteStop() != 2;
			ArrayList allActiveStockDeliveries = scanService.generateActiveStockDelivery(routeControlID, false);
			if (allActiveStockDeliveries == null || allActiveStockDeliveries.isEmpty()) {
				message = getResourceBundle().getString("NoActiveStockDeliveriesFound");
				proxyPL.setMessage(message);
				logProcessing.write(message + NEWLINE);
				return;
			}
			AlternativeComparator comparator = new AlternativeComparator(ascendingOrder);
			Collections.sort(allActiveStockDeliveries, comparator);
			Iterator it = allActiveStockDeliveries.iterator();

			while (it.hasNext()) {
				message = "  ";
				proxyPL.setMessage(message);
				logProcessing.write(message + NEWLINE);

				ActiveStockDelivery asd = (ActiveStockDelivery) it.next();
				// Only deliveries with deliver-from value 1 and a related customer are processed.
				// Each of these gets a header line, then its matching items are reserved.
				if (asd.getDeliverFrom() == 1 && asd.getRelatedCustomer() != null) {
					message = getResourceBundle().getString("msgStopNumber") + " : " + asd.getStopNumber() + " " + getResourceBundle().getString("Customer") + " : "
							+ asd.getRelatedCustomer().getNumber() + " " + getResourceBundle().getString("msgPackingNote") + " : " + asd.getPackingNoteLine().getPackingNote().getNoteNumber();
					proxyPL.setMessage(message);
					logProcessing.write(message + NEWLINE);

					message = getResourceBundle().getString("Product") + " : " + asd.getProduct().getCode() + " " + getResourceBundle().getString("Size1") + " : "
							+ asd.getSizeDefinition().getCode() + " " + getResourceBundle().getString("msgRequested") + " : " + asd.getQuantityRequested() + " "
							+ getResourceBundle().getString("msgDelivered") + " : " + asd.getQuantityDelivered();
					proxyPL.setMessage(message);
					logProcessing.write(message + NEWLINE);

					// search for matching unique items of the customer
					ArrayList foundUniques = pdUniqueItem.getUniqueItemsForActiveOutscanAlternativeProcedure(asd.getProduct().getID(), asd.getSizeDefinition().getID(), asd.getRelatedCustomer()
							.getID());
					if (foundUniques != null && !foundUniques.isEmpty()) {
						Iterator it2 = foundUniques.iterator();
						// Emergency details already stored for this delivery count toward the open
						// quantity, so a rerun does not reserve the same amount again. Example: 5
						// requested, 2 delivered, 1 existing detail leaves 2 items to reserve.
						int noAsdd = pdActiveStockDeliveryDetail.getNoOfEmergencyDetails(asd.getID());
						while (it2.hasNext() && asd.getQuantityRequested() - asd.getQuantityDelivered() - noAsdd > 0) {
							UniqueItem ui = (UniqueItem) it2.next();
							ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
							asdd.setActiveStockDelivery(asd);
							asdd.setUniqueID(ui.getPrimaryID());
							asdd.setActiveStockLocation(ui.getActiveStockLocation());
							// Detail info 4 marks the reservation as made by this alternative
							// procedure.
							asdd.setDetailInfo(4);
							pdActiveStockDeliveryDetail.create(asdd);

							message = getResourceBundle().getString("msgReserved") + " : " + ABSStringUtils.LeftPad(ui.getPrimaryID(), 24, ' ') + " "
									+ getResourceBundle().getString("msgSection") + " : " + ABSStringUtils.LeftPad(ui.getActiveStockLocation().getSection(), 10, ' ') + " "
									+ getResourceBundle().getString("msgLocation") + " : " + ABSStringUtils.LeftPad(ui.getActiveStockLocation().getLocation(), 10, ' ') + " ";

							proxyPL.setMessage(message);
							logProcessing.write(message + NEWLINE);
							// Counting the new detail here is what stops the loop once the open
							// quantity reaches 0.
							noAsdd++;
						}
					} else {
						message = getResourceBundle().getString("msgNoMatsFound");
						proxyPL.setMessage(message);
						logProcessing.write(message + NEWLINE);
					}
				}
			}
			// The progress bar is advanced once after all deliveries, not once per delivery.
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
			return;
		} catch (Exception ex) {
			// Errors are reported to the listener and written to the log before normal handling. A
			// failure to write the log is only logged, so the original error is not hidden.
			proxyPL.setErrorMessage("Error" + ex.getMessage());
			try {
				if (logProcessing != null) {
					logProcessing.write("Error" + ex.getMessage() + NEWLINE);
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			proxyPL.endProcess(getSession());
		}

	}

	@AbsTransactional(doCommit = true)
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException {
		getScanProcedures().clearActiveStockLocationsAlternativeProcedure(routeControlID);
	}

	public void setScanMode(int scanMode, String batchnumber) throws ServerArchipelException {
		setScanMode(scanMode, batchnumber, null);
	}

	public void setScanMode(int scanMode, String batchnumber, PersistentObject po) throws ServerArchipelException {
		getScanProcedures().setScanMode(scanMode, batchnumber, po);
	}

	public void printBundleLabels(CallbackObject pl, ArrayList idList, long buID) throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		// Bundle labels are printed only when the company short name matches the LAV code,
		// ignoring case; in all other cases nothing happens.
		if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName)) {
			Main.getBean(PrintBundleStickersLavantex.class).printStickers(pl, idList, buID);
		}
	}

	public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
		return pdAutomaticFlag.existsItemsLinkedToFlag(flagID);
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForReturnCreditItems(IDCode, productID, sizeID, workorderID);
	}

	@AbsTransactional(doCommit = true)
	public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress, boolean updateStatusToCompleted, long workorderLineID, int qtyReturned,
			boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade, boolean rag, RagReason ragReason) throws ServerArchipelException {
		// Every emblem is detached before the return is booked.
		if (uniqueItem != null && uniqueItem.getAllEmblems() != null && !uniqueItem.getAllEmblems().isEmpty()) {
			// detach all emblems before the item is returned
			Iterator it = uniqueItem.getAllEmblems().iterator();
			while (it.hasNext()) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				scanService.detachUniqueEmblem(uniqueItem, uie, null);
			}
		}
		getScanProcedures().returnCreditItems(uniqueItem, workorderID, updateStatusToInProgress, updateStatusToCompleted, workorderLineID, qtyReturned, unique, srl, customerRelated, sizeID, grade, rag,
				ragReason);
	}

	@AbsTransactional(doCommit = true)
	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		Main.getBean(ImportInOutScans.class).importInOutScans(pl, importInscans, importOutscans);
	}

	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		return pdInternalValueHistory.getLastInternalValueHistory(sc);
	}

	// Batch Jobs Business Logic

	@AbsTransactional(doCommit = true)
	public BatchJob createNewBatchJob(PlantDepartment pd) throws ServerArchipelException {
		BatchJob bj = new BatchJob();
		bj.setPlant(getSession().getCurrentBusinessUnit().getPlant());
		bj.setPlantDepartment(pd);
		bj.setCreationDate(new Date(System.currentTimeMillis()));
		bj.setYear(ABSDateUtils.getYearNumber(bj.getCreationDate()));
		// A new batch job always starts with status 1.
		bj.setStatus(1);
		// The prefix is the week number times 100 plus the department code. Example: week 12 and
		// code 7 give 1207. The code has to be numeric, or parseInt throws.
		int prefix = ABSDateUtils.getWeekNumber(bj.getCreationDate()) * 100 + Integer.parseInt(pd.getCode());
		bj.setBatchNumber(pdBatchJob.getNextFreeBatchNumber(prefix, getSession().getCurrentBusinessUnit().getPlant().getID()));
		bj.setWorkstation(getSession().getWorkstation());
		pdBatchJob.create(bj);
		// The new batch job also becomes the session's current batch job.
		getSession().setCurrentBatchJob(bj);
		return bj;
	}

	// Cleanroom Batches Business Logic

	@AbsTransactional(doCommit = true)
	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber)
			throws ServerArchipelException {
		CleanroomBatch cleanroomBatch = null;
		cleanroomBatch = scanService.createNewCleanroomBatchForTreatmentScan(pd, creationWorkstation, remark, treatmentType, cleanroomBatchNumber);
		return cleanroomBatch;
	}

	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		long batchNumber = -1;
		// If the first call fails, the business unit sequence is created and the number is asked
		// for once more.
		try {
			return scanService.getNextCleanroomBatchNumber();
		} catch (Exception e1) {
			try {
				// The call goes through the proxy so that REQUIRES_NEW applies and the sequence is
				// created in its own transaction.
				runThroughProxy(this).createSequenceBusinessUnit();
				batchNumber = scanService.getNextCleanroomBatchNumber();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// If the retry fails, the error is handled and -1 is returned.
		return batchNumber;
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createSequenceBusinessUnit() throws ServerArchipelException {
		// The sequence runs from 1 to 99999999999999 and is named for the current business unit
		// code.
		pdBusinessUnit.createSequence("SEQ_CLEANROOMBATCHNR", getSession().getCurrentBusinessUnit().getCode(), 1L, 99999999999999L);
	}

	public ArrayList getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
		return pdBatchJobContent.getAllBatchJobContentsForDepartment(departmentID);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList getAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
		// Batch jobs that are unused and not closed are deleted before every listing, which is why
		// this read commits.
		pdBatchJob.cleanUpNotUsedAndNotClosedBatchJobs();
		return pdBatchJob.getCollection(sc);
	}

	public ArrayList getAllBatchJobsForInscan(SelectionCriteria sc) throws ServerArchipelException {
		return pdBatchJob.loadAllBatchJobs(sc);
	}

	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		return scanService.getAllCleanroomBatches(sc);
	}

	@SuppressWarnings("rawtypes")
	public List getAllBatchJobContents(long parentID) throws ServerArchipelException {
		return pdBatchJobContent.loadAll(parentID);
	}

}
