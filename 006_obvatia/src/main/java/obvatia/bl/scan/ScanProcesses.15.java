package obvatia.bl.scan;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

	private AppServerCache appServerCache;
	private AppServerConfig appServerConfig;
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Handles an accepted cleanroom packout: moves the item to the outscan stay, may count a wash
	 * and add the max-washes flag, stores the item, non-pool data and flags, and writes a scan of
	 * transaction type 2.
	 */
	private void processCleanroomPackoutAcceptedScan(UniqueItem uniqueItem, ArrayList scanFlags,
			String cleanroomBatchNumber) throws ServerArchipelException {

		HashMap uniqueItemUpdatableFields = new HashMap();

		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		Flag flagMaxWashes = getAutomaticFlag(1);

		long stayOutscanID, stayInStockroomID, staySoiledInGarmDispenserID;

		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		boolean fromStock = uniqueItem.isDeliveryFromStock();
		boolean updateuniqueitemnonpool = false;

		// Update some UniqueItem fields
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setTimestamp(timestamp);
		uniqueItem.setActiveStockLocation(null);

		uniqueItemUpdatableFields.put("LASTOUTSCANDATE", uniqueItem.getLastOutScanDate());
		uniqueItemUpdatableFields.put("LASTSCANDATE", uniqueItem.getLastScanDate());
		uniqueItemUpdatableFields.put("TIMESTAMP", uniqueItem.getTimestamp());
		uniqueItemUpdatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		uniqueItemUpdatableFields.put("ACTIVESTOCKLOCATION_ID", null);

		// Stay processing
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItemUpdatableFields.put("PREVSTAY_ID",
				(uniqueItem.getPrevStay() != null) ? uniqueItem.getPrevStay().getID() : null);

		uniqueItem.setStayChangeDate(timestamp);
		uniqueItemUpdatableFields.put("STAYCHANGEDATE", uniqueItem.getStayChangeDate());

		// The stay IDs are looked up per session locale; outscan becomes the new stay, while the
		// stockroom and soiled-in-dispenser stays only decide whether the reason code is cleared.
		stayOutscanID = appServerCache.getStayID(1, 20, getSession().getLocale());

		stayInStockroomID = appServerCache.getStayID(1, 10, getSession().getLocale());
		staySoiledInGarmDispenserID = appServerCache.getStayID(1, 25, getSession().getLocale());

		uniqueItem.setStay(new Stay(stayOutscanID));
		uniqueItemUpdatableFields.put("STAY_ID", stayOutscanID);

		// Work on a copy so the non-pool fields can be saved on their own, and only when a wash
		// was counted; the wearer employment is copied too so the copy does not share that object
		// with the item.
		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem.makeCopy();

		uinp.setWearerEmployment((WearerEmployment) uinp.getWearerEmployment().makeCopy());

		if (isCountWashes(uniqueItem, fromStock, stayOutscanID)) {

			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			uniqueItemUpdatableFields.put("WASHESTOTAL", (long) uniqueItem.getWashesTotal());

			increaseWashes = true;

			// add flags but only when not present
			if (shouldAddFlagMaxWashes(uniqueItem, flagMaxWashes)) {
				UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
				uif.setFlagType((short) 1); // flag type

				uif.setStartDate(currentDate);
				uif.setDbFlag('I');

				// Add the max-washes flag with DB flag 'I' only if an equal flag is not already in
				// the list, so a repeated scan does not add it twice.
				if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
					uniqueItem.getAllUniqueItemFlags().add(uif);
				}
			}

			// Adjust the UniqueItemNonPool

			uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);

			// clear the deposit stock location
			uinp.setDepositStockLocation("");
			updateuniqueitemnonpool = true;
		}

		// create scan
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 2L);

		scan.setQualityGrade(null);

		// remove the planned delivery date
		uniqueItem.setPlannedDeliveryDate(null);
		uniqueItemUpdatableFields.put("PLANNEDDELIVERYDATE", null);

		scan.setStay(new Stay(stayOutscanID));
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());

		if (shouldSetReasonCodeNull(uniqueItem, fromStock, staySoiledInGarmDispenserID, stayInStockroomID)) {
			scan.setReasonCode(null);
		}

		// Reset the from-stock marker only after isCountWashes and shouldSetReasonCodeNull have
		// read it, since both depend on the value the item arrived with.
		uniqueItem.setDeliveryFromStock(false);
		uniqueItemUpdatableFields.put("DELIVERYFROMSTOCK", uniqueItem.isDeliveryFromStock());
		scan.setBatchnumber(cleanroomBatchNumber);

		// store Uniqueitem
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);

		if (updateuniqueitemnonpool) {
			pdUniqueItemNonPool.storeInfo(uinp);
		}

		boolean existsUniqueItemRouteForUI = pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID());

		// Load the route only when one exists in the database and the item has none yet, so an
		// already loaded route is never overwritten.
		if (existsUniqueItemRouteForUI) {

			if (uniqueItem.getUniqueItemRoute() == null) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			}
		}

		// update the flags with the options of the cleanroom batch packing dialog
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueItem, scanFlags, this.flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking"), true);
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

		scan.setAllFlags(scanFlags);

		// The scan is created last so it carries the outscan stay, the batch number and the merged
		// flags.
		pdScan.create(scan);
	}

	/**
	 * Entry point for cleanroom packout scans. Flags are loaded first because both branches change
	 * the item's flag list. A rejected scan only writes a type 0 scan with no quality grade or
	 * reason code and leaves the item fields as they are.
	 */
	public void processCleanroomPackoutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept,
			String cleanroomBatchNumber) throws ServerArchipelException {

		long uiID = uniqueItem.getID();

		try {

			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("START PROCESS SCAN: " + uiID + " SCAN TYPE: "
						+ "CLEANROOM PACKOUT SCAN" + " TIME: " + LocalDateTime.now().format(dateFormat));
			}

			ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);

			uniqueItem.setAllUniqueItemFlags(allFlags);

			if (accept) {

				processCleanroomPackoutAcceptedScan(uniqueItem, scanFlags, cleanroomBatchNumber);

			} else {

				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);

				// clear quality grade and reason code
				scan.setQualityGrade(null);
				scan.setReasonCode(null);

				// The reject branch does not call getFlagsForMultipleDialogs, so it relies on the
				// options map already being filled.
				updateFlagsList(uniqueItem, scanFlags, this.flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking"));

				scan.setAllFlags(scanFlags);
				pdScan.create(scan);

			}

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + uniqueItem.getPrimaryID() + " SCAN TYPE: "
						+ "CLEANROOM PACKOUT SCAN" + " TIME: " + LocalDateTime.now().format(dateFormat));
				ExceptionHandlerServer.addToLog(
						"=====================================================================");
			}
		} catch (ServerArchipelException ex) {
			// Server exceptions are handled here and not rethrown, so the caller gets no signal
			// that the scan failed.
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Process generic scan.<br>
	 * Some parameters are only used by some scan types.
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList processScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber,
			Date inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID,
			java.sql.Date outscanDate, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId,
			CleanroomBatch cleanroomBatch, String customerContainer, double productWeight, long sterilizationDate,
			long dpForPool, long deliveryLoadID) throws ServerArchipelException, ScanException {

		ArrayList printQueuesToReturn = new ArrayList();

		try {
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog(
						"START PROCESS SCAN: " + uiID + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dateFormat));
			}

			UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

			// A missing item after the session reconnected means the in-memory item list was lost,
			// so the user is asked to scan again instead of the scan being skipped silently.
			if (currentUniqueItem == null && getSession().isReconnected()) {
				throw new ScanException(res.getString("msgReconnectedTo") + " "
						+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
						+ res.getString("msgScanAgain"));
			}

			// Without a current item nothing is processed and an empty print queue list is
			// returned.
			if (currentUniqueItem == null) { // no current item for this id
				return printQueuesToReturn;
			}

			// load all flags of the item
			ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);
			currentUniqueItem.setAllUniqueItemFlags(allFlags);

			//
			// processing scan
			//

			switch (scantype) {

			case 1:
				// The given inscan date applies only to this scan and is then put back to today so
				// later scans do not reuse it.
				setInscanDate(inscanDate);
				processInScan(currentUniqueItem, scanFlags, accept, null, null, false, false, cleanroomBatch, customerContainer, productWeight, sterilizationDate, dpForPool);
				setInscanDate(new java.sql.Date(ABSCalendar.getInstance().getTime().getTime()));
				break;

			case 2:
				processOutScan(currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, 
						outgoingRouteID, outgoingRouteDate, outgoingStopId, customerContainer, productWeight, deliveryLoadID);
				break;

			case 17:
				processBundleSortScan(currentUniqueItem);
				break;

			case 18:
				processDepositStockScan(currentUniqueItem, scanFlags, accept);
				break;

			case 15:
				// Only active stock outscans return print queues; every other type returns the
				// empty list.
				printQueuesToReturn = processActiveStockOutScan((UniqueItemPool) currentUniqueItem, scanFlags);
				break;

			case 6:
				processCheckPointScan(currentUniqueItem, scanFlags, accept, qualityTestTypeID);
				break;

			case 4:
				processRewashScan(currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
				break;

			case 5:
				processLateScan(currentUniqueItem, scanFlags, accept);
				break;

			case 24:
				processPickingScan(currentUniqueItem, scanFlags, pickListID);
				break;

			case 16:
				processOutScanPerRoute((UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
				break;
				
			case 39:
				processOutscanBulkPutUpByRoute((UniqueItemPool) currentUniqueItem, false);
				break;

			case 10:
				processRepairPointers(uiID, scanFlags);
				break;

			case 3:
			case 14:
			case 23:
			case 25:
			case 26:
				// nothing to process for these scan types
				break;
				
			case 40:
				processOutscanFullLoad((UniqueItemPool) currentUniqueItem);
				break;

			case 22:
				processOutScan(currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, scantype);
				break;

			default:
				// An unknown scan type is an IllegalArgumentException, which is not caught below
				// and reaches the caller.
				throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
			}

			// remove the unique item from the current items, except for these scan types
			if (scantype != 15
					&& scantype != 14
					&& scantype != 18
					&& scantype != 25
					&& scantype != 26) {
				removeUI(currentUniqueItem);
			}

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + currentUniqueItem.getPrimaryID()
						+ " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dateFormat));
				ExceptionHandlerServer.addToLog(
						"=====================================================================");
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}

		return printQueuesToReturn;
	}

	/**
	 * Writes a stock correction scan of transaction type 84. When the location changes, a copy
	 * holding the old location is passed with the updated item so the stock info can compare the
	 * two.
	 */
	public void processStockCorrectionUnique(long uiID, boolean changeLocation, ReasonCode reason) throws Exception {

		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " "
					+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
					+ res.getString("msgScanAgain"));
		}

		if (currentUniqueItem != null) {

			currentUniqueItem.setLastScanDate(Timestamp.valueOf(LocalDateTime.now()));

			long transactionTypeID = 84L;

			Scan scan = currentUniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
			scan.setReasonCode(reason);

			currentUniqueItem
					.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(currentUniqueItem.getID()));

			if (changeLocation) {

				// Set the new location before the copy is made; the copy gets its own fixed info
				// and is put back to the current location, so only the old copy holds the previous
				// value.
				currentUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(this.stockRoomLocation); // save the new
																								// stockroomlocation.

				UniqueItem oldUniqueItem = (UniqueItem) currentUniqueItem.makeCopy();

				oldUniqueItem.setAllUniqueItemModifications(currentUniqueItem.getAllUniqueItemModifications());
				oldUniqueItem.setUniqueItemFixedInfo((UniqueItemFixedInfo) currentUniqueItem.getUniqueItemFixedInfo()
						.makeCopy());
				oldUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(this.currentStockRoomLocation);

				stockRoomService.updateStockInfoForUniqueItem(oldUniqueItem, currentUniqueItem,
						transactionTypeID, reason, true);

			}

			// The scan gets a timestamp one second ahead of now, so for example a correction at
			// 10:00:00.000 is stamped 10:00:01.000.
			scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000)); // one second ahead of now

			pdScan.create(scan);

			pdUniqueItem.storeInfo(currentUniqueItem);

			// The fixed info is stored separately when the location changed.
			if (changeLocation) {
				// Uniqueitemfixedinfo is dirty!
				// Hence we need to store it again.
				pdUniqueItemFixedInfo.storeInfo(currentUniqueItem.getUniqueItemFixedInfo());
			}
		}
	}

	/**
	 * Processes a storage scan: moves the item to the storage stay at the given active stock location.
	 * @param uiID
	 * @param scanFlags
	 * @param activeStockLocation
	 * @throws ServerArchipelException
	 * @throws ScanException
	 */
	public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {

		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " "
					+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
					+ res.getString("msgScanAgain"));
		}

		if (currentUniqueItem == null) {
			return;
		}

		Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
		Stay stay = new Stay(appServerCache.getStayID(1, 34, getSession().getLocale()));
		
		currentUniqueItem.setActiveStockLocation(activeStockLocation);
		currentUniqueItem.setLastScanDate(currentDate);
		currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
		currentUniqueItem.setStay(stay);
		currentUniqueItem.setStayChangeDate(currentDate);
		
		pdUniqueItem.store(currentUniqueItem);

		// The planned outgoing route and date are cleared only when the item has a route loaded.
		if (currentUniqueItem.getUniqueItemRoute() != null) {
			currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
			pdUniqueItemRoute.store(currentUniqueItem.getUniqueItemRoute());
		}
		
		getFlagsForMultipleDialogs();
		updateFlagsList(currentUniqueItem, scanFlags,
				this.flagOptionsPerDialog.get("CheckPointScan"));
		// add the new flags
		pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), currentUniqueItem.getAllUniqueItemFlags());

		// build a new scan
		Scan scan = new Scan();
		scan.setScanTimestamp(currentDate);

		scan.setBusinessUnit(currentUniqueItem.getBusinessUnit());

		scan.setPrimaryID(currentUniqueItem.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(currentUniqueItem.getID()));
		scan.setSecondaryID(currentUniqueItem.getSecondaryID());
		if (currentUniqueItem.getRelatedCustomer() != null) {
			scan.setCustomerLink(
					new CustomerLink(currentUniqueItem.getRelatedCustomer().getID())); // Set the customer.
		}
		scan.setProductLink(new ProductLink(currentUniqueItem.getProduct().getID())); // Set the product.
		scan.setSizeDefinitionLink(
				new SizeDefinitionLink(currentUniqueItem.getSizeDefinition().getID())); // Set the sizedefinition.
		scan.setStay(currentUniqueItem.getStay());
		scan.setPrevStay(currentUniqueItem.getPrevStay());
		scan.setScanStation(getSession().getWorkstationCode());

		scan.setStatus(currentUniqueItem.getStatus());

		scan.setIssueDate(currentUniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		scan.setTransactionType(new TransactionType(7L));

		// route of the last in-scan
		if (currentUniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(currentUniqueItem.getUniqueItemRoute().getLastInRoute());
		}

		scan.setCustomerOwned(currentUniqueItem.isCustomerOwned());

		// Set the quality grade of the unique item
		scan.setQualityGrade(
				currentUniqueItem.getUniqueItemFixedInfo().getQualityGrade());

		// Year, week and day number come from today's date, so for a scan near midnight they can
		// fall on a different day than the timestamp above.
		java.util.Date today = java.sql.Date.valueOf(LocalDate.now());

		scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		scan.setWeek(ABSDateUtils.getWeekNumber(today));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
		
		scan.setAllFlags(scanFlags);
		pdScan.create(scan);

		procedureQuitMat(currentUniqueItem);
	}
}
