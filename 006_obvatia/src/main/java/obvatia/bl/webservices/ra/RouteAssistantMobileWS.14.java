package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.scan.ScanService;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSStringUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	public void processModifyWearerTransaction(RouteTransaction routeTrans)
			throws Exception {
		Stop stop = null;
		Customer customer = null;
		Locker locker = null;
		DistributionPoint dp = null;
		long dpID = -1;
		try {
			// The customer link takes precedence, and the stop is used only without a positive
			// customer-link ID. With neither, customer stays null and is left to the validity
			// check.
			if (routeTrans.getCustomerLink() != null
					&& routeTrans.getCustomerLink().getID() > 0) {
				customer = new Customer(routeTrans.getCustomerLink().getID());
				pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null
					&& routeTrans.getStop().getID() > 0) {
				stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
				customer = stop.getCustomer();
			}
		} catch (ServerArchipelException e) {
			writeError("Error while searching stop for "
					+ (routeTrans.getStop() != null ? "stopID "
							+ routeTrans.getStop().getID() : "customerID "
							+ routeTrans.getCustomerLink().getID()));
			return;
		}
		String msgError = "Error on creating modify wearer method";
		msgError = checkValidEditWearerInvTrans(routeTrans, customer);
		// An empty string means the transaction is valid. Any other text is logged and nothing is
		// changed.
		if (!"".equals(msgError)) {
			writeError(msgError, null);
			return;

		}
		// Without a wearer on the transaction, nothing is modified.
		if (routeTrans.getWearer() != null) {
			// update the existing wearer with new information
			// modify the wearer
			Wearer wearer = routeTrans.getWearer();

			pdWearer.loadInfo(wearer);

			wearer.setWearerEmployments(pdWearerEmployment
					.getInfoCollection(wearer,
							(wearer.getCustomer().getSortCustomer() != null),
							wearer.getCustomer()));

			// check and set the new wearer number
			long oldWearerNumber = wearer.getWearerNumber();

			// The number is checked only when it changes. The lookup returns the requested number
			// when it is free; any other value means it is taken, and the method stops before
			// anything is stored.
			if (oldWearerNumber != routeTrans.getNumberValue7()) {

				try {
					// A default of 0 is replaced by 1 before the free-number lookup.
					if (defaultWearerNr == 0) {
						defaultWearerNr = 1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for "
							+ routeTrans.getNumberValue7()
							+ " check for errors in server log !!";
					wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(
							customer.getID(), routeTrans.getNumberValue7(),
							defaultWearerNr, null);

					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number "
								+ routeTrans.getNumberValue7()
								+ " already exists! The modify wearer process in stopped! ");
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			wearer.setWearerNumber(routeTrans.getNumberValue7());
			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());

			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record " + oldWearerNumber
						+ " for customer " + wearer.getCustomer().getName());
				return;
			}
			// wearer employment
			WearerEmployment we = wearer.getWearerEmployments().stream()
					.findFirst().orElse(null);
			if (we != null) {
				pdWearerEmployment.loadJustInfo(we);
				double lockerID = routeTrans.getDoubleValue2();

				String newBankStr = routeTrans.getStringValue9();
				String newLockerStr = routeTrans.getStringValue10();
				// set the function
				if (routeTrans.getNumberValue10() > 0
						&& we.getWearerFunction() != null
						&& we.getWearerFunction().getID() != routeTrans
								.getNumberValue10()) {
					we.setWearerFunction(new WearerFunction(routeTrans
							.getNumberValue10()));
				}
				// load the 1st distribution point for the department
				try {
					msgError = "First Distribution point record for wearer "
							+ routeTrans.getNumberValue7()
							+ " on department ID "
							+ routeTrans.getNumberValue8()
							+ " can not be found.";
					dpID = pdDistributionPoint
							.getFirstDistributionPointOfDepartment(
									routeTrans.getNumberValue8(), false);
					dp = new DistributionPoint(dpID);
					pdDistributionPoint.loadInfo(dp);
					we.setDistributionPoint(dp);

					// A positive locker ID selects locker management; otherwise both bank and
					// locker strings are needed. With neither, locker stays null and the existing
					// locker link is removed below.
					if (lockerID > 0) {// locker management
						locker = getLockerForLockerManagement(routeTrans,
								customer);
					} else if (!ABSStringUtils.isEmpty(newBankStr)
							&& !ABSStringUtils.isEmpty(newLockerStr)) {
						locker = getLockerForNoLockerManagement(routeTrans,
								customer, dp.getDeliveryPoint(), we);
					}

				} catch (Exception e) {
					writeError(msgError);
				}
				// Captured before setLocker overwrites the link. It stays -1 when the wearer had
				// no locker or keeps the same one, so nothing is released.
				long previousLockerID = -1;
				if (we.getLocker() != null
						&& (locker == null || locker.getID() != we.getLocker()
								.getID())) {
					previousLockerID = we.getLocker().getID();
				}
				we.setLocker(locker);
				// The employment holds either a locker or the distribution point's delivery point,
				// never both. With no locker and no distribution point, both are null.
				we
						.setDeliveryPoint(locker == null && dp != null ? dp
								.getDeliveryPoint() : null);
				we.setWearer(wearer);
				try {
					msgError = "Error when modify wearer employment record for wearer "
							+ routeTrans.getNumberValue7()
							+ ", customer "
							+ customer.getName()
							+ "! Please check error logs!";
					pdWearerEmployment.store(we);

					// The old locker is released only after the employment is stored with its new
					// locker, so a failed store leaves the old locker occupied.
					if (previousLockerID > 0) {
						pdLocker.makeLockerAvailable(previousLockerID, we
								.getID());
					}

				} catch (Exception e) {
					writeError(msgError);
				}
			}
		}
	}

	private Locker getLockerForLockerManagement(RouteTransaction routeTrans,
			Customer customer) throws ServerArchipelException {
		Locker locker = null;
		String msgError = null;

		// The locker ID from the PDA is loaded first, but without both bank and locker strings the
		// result is discarded and null returned.
		locker = pdLocker.loadLockerInfo((long) routeTrans.getDoubleValue2());
		if (ABSStringUtils.isEmpty(routeTrans.getStringValue9())
				|| ABSStringUtils.isEmpty(routeTrans.getStringValue10())) {
			return null;
		} else {
			try {
				msgError = "Error when load locker ID record "
						+ routeTrans.getDoubleValue2() + " for wearer "
						+ routeTrans.getNumberValue7()
						+ " : Please check, locker does not exits ";
				// the scanned locker may already belong to the current wearer
				boolean isLockerEqualWithExistingLockerForWearer = false;
				// Lets a wearer rescan its own occupied locker without being moved to another one.
				if (routeTrans.getWearer() != null) {
					isLockerEqualWithExistingLockerForWearer = pdLocker
							.getLockerIDForWearer(routeTrans.getWearer()
									.getID()) == locker.getID();
				}

				// Status 1 is treated as free and 2 as occupied. With the UNF module, an occupied
				// locker that is not this wearer's own is swapped for the customer's first free
				// locker. If none exists, null is returned and the wearer loses its locker link.
				if (hasUNFCustomModule && locker.getLockerStatus() != 1
						&& !isLockerEqualWithExistingLockerForWearer) {
					String oldLocker = locker.getLocker();
					locker = pdLocker
							.getFirstLockerFromCustomerByStatus(
									customer.getID(), 1);
					if (locker == null) {
						writeWarning("No available locker found for customer: "
								+ customer.getNumber());
						return locker;
					}
					writeWarning("Locker occupied: " + oldLocker
							+ ", locker to be used for this wearer: "
							+ locker.getLocker());
				}
				// a free locker is marked as occupied
				msgError = "Error when update locker record with status occupied  : locker/ bank  "
						+ locker.getLocker()
						+ "/ "
						+ locker.getBank()
						+ " for wearer " + routeTrans.getNumberValue7();
				if (locker.getLockerStatus() == 1) {
					locker.setLockerStatus((short) 2);
					pdLocker.updateColumn("LOCKER", "lockerStatus", locker
							.getID(), 2);
				}
			} catch (Exception e) {
				writeError(msgError);
			}
		}
		return locker;
	}

	private Locker getLockerForNoLockerManagement(RouteTransaction routeTrans,
			Customer customer, DeliveryPoint deliveryPoint,
			WearerEmployment wearerEmployment) throws ServerArchipelException {
		Locker locker = null;

		Locker existingLockerToBeUsed = pdLocker.getLockerByBankAndLocker(
				customer.getID(), routeTrans.getStringValue9(), routeTrans
						.getStringValue10());
		Locker alreadyLinkedLocker = pdLocker
				.getLockerForWearerEmploymentID(wearerEmployment.getID());

		if (existingLockerToBeUsed != null) {

			// An occupied locker is accepted only when it is already linked to this employment.
			// Otherwise the employment keeps its current locker, or gets none.
			if (existingLockerToBeUsed.getLockerStatus() == 2) {

				if (alreadyLinkedLocker != null
						&& existingLockerToBeUsed.getID() == alreadyLinkedLocker
								.getID()) {
					// the locker is already assigned to this wearer
					locker = existingLockerToBeUsed;
				} else {
					writeWarning(String
							.format(
									"Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.",
									routeTrans.getStringValue9(), routeTrans
											.getStringValue10()));
					if (alreadyLinkedLocker != null) {
						locker = alreadyLinkedLocker;
					}
				}

			} else if (existingLockerToBeUsed.getLockerStatus() == 1) {
				locker = existingLockerToBeUsed;
				// we need to update it to occupied
				pdLocker.updateColumn("LOCKER", "lockerStatus", locker.getID(),
						2);
			}
			if (locker != null) {
				locker.setCustomer(customer);
			}
		} else { // if locker doesn't exist, it will be created and will have
			// status occupied
			locker = new Locker();
			locker.setLocker(routeTrans.getStringValue10());
			locker.setLockerStatus((short) 2);
			locker.setCustomer(customer);
			locker.setBank(routeTrans.getStringValue9());
			locker.setDeliveryPoint(deliveryPoint);
			pdLocker.create(locker);
		}
		return locker;
	}

	public void processAllGarmentSoilAndDeliveryTransactions(
			List<TransactionDTO> allSoilAndDeliveryTrans, String mobileDeviceCode,
			RAMobileGarmentDeliveryScan raMobileDeliveryScan) throws Exception {

		// Null or empty input returns before any scan or mail processing.
		if (allSoilAndDeliveryTrans == null || allSoilAndDeliveryTrans.isEmpty()) {
			writeMessage("No Garment Soil or Delivery Scan Transactions found to import!", 1);
			return;
		}
		// need to have the plant set
		if (session.getCurrentBusinessUnit() != null) {
			session.getCurrentBusinessUnit().setPlant(plant);
		}

		ScanService scanService = Main.getBean(ScanService.class);
		Map allSoilTransHMPerStop = new HashMap();
		Map<Long, List<TransactionDTO>> allDeliveryTransactions = new HashMap<>();
		
		groupTransactionsPerStopID(allSoilAndDeliveryTrans, allSoilTransHMPerStop, allDeliveryTransactions);
		
		// process the soil scan transactions
		Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
		Map.Entry pairsHash = null;
		long stopID = -1;
		List soilScansListPerStopList = null;
		Map<Long, Integer> sendMail = new HashMap<>();
		while (itHash.hasNext()) {
			pairsHash = (Map.Entry) itHash.next();
			stopID = (Long) pairsHash.getKey();
			writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
			soilScansListPerStopList = (List) pairsHash.getValue();
			ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
			ArrayList soilScans = new ArrayList();
			while (itTransPerStopList.hasNext()) {

				TransactionDTO transaction = itTransPerStopList.next();

				// Scans already recorded for this stop under the same scan ID are skipped and
				// logged, so a resent upload is not booked twice.
				if (!pdScan.isPDASoilTransactionProcessed(stopID, transaction.getString1())) {
					// Each entry is a two-item list: scan ID, then creation time.
					ArrayList soilScanValues = new ArrayList();
					soilScanValues.add(transaction.getString1());// scan ID
					soilScanValues.add(transaction.getCreationTimestamp());
					soilScans.add(soilScanValues);
				} else {
					writeError("Transaction was already processed for on site soil scan with ID " + transaction.getString1());
				}
			}
			// A soil failure is logged per stop and the remaining stops still run. A stop whose
			// scans were all skipped still passes an empty list.
			try {
				if (soilScans != null && scanService.processOnSiteScans(raLog, soilScans, stopID, mobileDeviceCode, getRAVersion())) {
					sendMail.put(stopID, 1);
				}
			} catch (ServerArchipelException sae) {
				writeError("Error while processing on site soil scans." + sae);
			}
		}
		raMobileDeliveryScan.startLogging();
		for (Map.Entry<Long, List<TransactionDTO>> entry : allDeliveryTransactions.entrySet()) {
			writeMessage("Onsite Garment Delivery for stopID " + entry.getKey(), 6);
			Stop stop = pdStop.getStopForGarmentDeliveryLogging(entry.getKey());

			//go through all delivery transactions and process them
			for (TransactionDTO transaction : entry.getValue()) {
				raMobileDeliveryScan.processGarmentDeliveryTransaction(
							transaction, stop, raMobileDeliveryScan.versionPDA);
			}

			// Mail flag per stop: 1 means soil scans only, 2 deliveries only, 3 both. Soil stops
			// are entered first, so a stop whose soil scans were processed and that also has
			// deliveries gets 3.
			sendMail.put(entry.getKey(), sendMail.containsKey(entry.getKey()) ? 3 : 2);
		}
		raMobileDeliveryScan.stopLogging();

		scanService.exportOnSiteScansPDFAndSendMail(raLog, sendMail);
	}

	private void groupTransactionsPerStopID(List<TransactionDTO> allSoilAndDeliveryTrans, Map allSoilTransHMPerStop, Map<Long, List<TransactionDTO>> allDeliveryTransactions) {
		for(TransactionDTO transaction : allSoilAndDeliveryTrans) {
			// Type 808 is grouped as a delivery scan, and every other type as a soil scan. Order
			// within a stop follows the input list; order across stops is not kept by the HashMap.
			if(transaction.getType().intValue() == 808) {
				List<TransactionDTO> deliveryScans = allDeliveryTransactions.get(transaction.getStopID());

				if(deliveryScans == null) {
					deliveryScans = new ArrayList<>();
				}

				deliveryScans.add(transaction);

				allDeliveryTransactions.put(transaction.getStopID(), deliveryScans);
			} else {

				ArrayList soilScanTransactionsPerStop = (ArrayList) allSoilTransHMPerStop.get(transaction.getStopID());

				if (soilScanTransactionsPerStop == null) {
					soilScanTransactionsPerStop = new ArrayList();
				}

				soilScanTransactionsPerStop.add(transaction);
				allSoilTransHMPerStop.put(transaction.getStopID(), soilScanTransactionsPerStop);
			}
		}
	}

	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList)
			throws Exception {
		Timestamp today = null;
		try {
			validateRequest(plantCode, mobileDeviceCode, mobileUser,
					operationName);

			writeMessage("");
			writeMessage("START markRoutesAsExportedToPDA for user "
					+ mobileUser + " from plant " + plantCode
					+ " mobile device " + mobileDeviceCode);
			writeMessage("RA version:" + appVersion);

			// Debug level 6 or higher lists every received route.
			if (debugLevel >= 6) {
				writeDebug("Received Routes List To be marked as expoted:");

				for (RouteDownloadedDTO itTrans : routesList) {
					writeDebug(itTrans.toString());
				}
			}
			getRaLog().setLoggingRouteControlId(true);
			
			StringBuilder sbRouteControls = new StringBuilder();
			
			int index = 1;
			ListIterator it = routesList.listIterator();
			while (it.hasNext()) {
				RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
				setLogRouteControlID(routeDown.getRouteID());
				
				// The separator after the last route ID is dropped. Virtual route controls of each
				// route are appended with a leading comma, and the whole string goes to one status
				// update with status 1.
				ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{String.valueOf(routeDown.getRouteID()), ((index==routesList.size())?"":", ")});

				List<Long> virtualRoutesControlsList = pdRouteControl.getVirtualRouteControlsIDsList(routeDown.getRouteID());
				for (long virtualRouteControlID : virtualRoutesControlsList) {
					ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{","+virtualRouteControlID});
				}
				index++;
			}
			
			pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.toString(), 1);
			
			writeMessage("RouteControl with ID's: "+sbRouteControls.toString() + " successfully downloaded and marked as exported to PDA.");
			return "OK";
		} catch (Exception ex) {
			// A WebServicesException is logged twice, first with its error code. Every exception
			// is rethrown after logging.
			if(ex instanceof WebServicesException) {
				writeError("Error markRoutesAsExportedToPDA " + ((WebServicesException) ex).getErrorCode() + ex.getMessage(), ex);
			}
			writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
			throw ex;
		} finally {
			// Runs on success and failure alike: the end time is logged and the log is closed at
			// the end of every call.
			today = Timestamp.valueOf(LocalDateTime.now());
			writeMessage("END markRoutesAsExportedToPDA "
					+ sdftLogUS.format(today));
			if (raLog != null) {
				raLog.close();
			}
		}
	}

	public List<DistributionPointDTO> exportAllDistributionPointData(List<Long> customerIDList) {
		// A null or empty customer list returns an empty list without a query.
		if(customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<>();
		}
		List<DistributionPointDTO> distributionPointList = new ArrayList<>();

		try {
			List<DistributionPoint> distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(customerIDList);
			for (DistributionPoint dp : distributionPoints) {
				DistributionPointDTO dpDTO = new DistributionPointDTO();
				dpDTO.setDistributionPointID(dp.getID());
				dpDTO.setCustomerID(dp.getDepartment().getCustomer().getID());
				dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
				dpDTO.setDistributionPointDescription(dp.getDescription());
				dpDTO.setDepartmentID(dp.getDepartment().getID());
				dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
				dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
				dpDTO.setDriverInstruction(dp.getDriverInstruction());
				dpDTO.setActiveYn(dp.isActive());

				distributionPointList.add(dpDTO);
			}
		} catch (Exception e) {
			writeError(e.getMessage(), e);
		}
		return distributionPointList;
	}

	public List<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop) {
		ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();

		try {
			ArrayList<PackingNote> deliveryNotes = pdPackingNote.getPackingNotesForStop(stop);
			for(PackingNote pn : deliveryNotes) {
				DeliveryNoteDTO dnDTO = new DeliveryNoteDTO();
				dnDTO.setDeliveryNoteID(pn.getID());
				dnDTO.setStopID(stop.getID());
				dnDTO.setNoteNumber(pn.getNoteNumber());
				dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
				dnDTO.setOrigin(pn.getOrigin());
				dnDTO.setDeliveryIdCode(pn.getReferenceNumber());
				dnDTO.setNumberOfColli(pn.getNumberOfColli());

				deliveryNoteList.add(dnDTO);
			}
		} catch (Exception e) {
			writeError(e.getMessage(), e);
		}
		return deliveryNoteList;
	}

}
