package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so versionPDA and
 * invLineLossAdjustDecreasedGarmentTransList are per-upload state and must not be shared between
 * concurrent uploads.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/** List of garment transactions of decreased type <br> for which an InvoiceLineLossAdjust transaction was found */
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<>();


	/**
	 * Uploads/saves the latest information of a route.<br>
	 * 
	 * @param appVersion - Current Route Assistant Version.
	 * @param operationName - Name of the called operation.
	 * @param mobileUser - User connecting from the mobile device.
	 * @param plantCode - Plant for which the route is processed.
	 * @param mobileDeviceCode - Code of the mobile device.<br> Important to validate the mobile device record exists.
	 * @param transactionList - List of transactions to be applied to ABSolute.
	 * @param routeControlIDsParam - List with all route control identifiers for which this method is called.
	 * @return "OK", followed by the already settled route control identifiers if there are any,
	 *         or an error code if the mobile device record is locked
	 * @throws ServerArchipelException
	 */
	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
			String mobileDeviceCode, List<TransactionDTO> transactionList, List<Long> routeControlIDsParam)
			throws ServerArchipelException {
		Timestamp today = null;
		List<Long> alreadySettledRouteControlIds;
		Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM;
		boolean hasInvoicesToBeEmailed = false;
		// the version received as a parameter will be saved in the mobile device record
		versionPDA = appVersion;

		try {
			// validate general information and plant
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// A locked mobile device record is reported as a returned error code, not an
			// exception, and nothing is imported in that case.
			String updateMobileDeviceResult = updateAndLockMobileDevice();
			if (updateMobileDeviceResult != null) {
				return updateMobileDeviceResult;
			}
			List<TransactionDTO> transList = getTransactionListToBeProcessed(transactionList);
			// set the default workstation for the Pa
			session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());
			writeMessage("");
			writeMessage("START uploadRouteData for user " + mobileUser + " from plant " + plantCode + " mobile device "
					+ mobileDeviceCode);
			writeMessage("RA version:" + appVersion);

			// This logs the list as received, not the list returned by
			// getTransactionListToBeProcessed.
			if (debugLevel >= 6) {
				// in debug mode, the list of transactions is logged
				writeDebug("Received Transaction List :");
				for (TransactionDTO itTrans : transactionList) {
					writeDebug(itTrans.toString());
				}
			}
			// initiate the variables for all types of transactions
			alreadySettledRouteControlIds = null;
			allInvoiceAdjAndSettleTransHM = null; // will be a hash map for invoice ids --> transactions
			List<TransactionDTO> allRouteTrans = null;
			List<TransactionDTO> allRouteSafety = null;
			List<TransactionDTO> allStopTrans = null;
			List<TransactionDTO> allGarmentTrans = null;
			List<TransactionDTO> allGarmentFlagTrans = null;
			List<TransactionDTO> allGarmentReplaceAndDamageTrans = null;
			List<TransactionDTO> allGarmentSoilAndDeliveryTrans = null;
			List<TransactionDTO> allDeliveryTrans = null;
			List<TransactionDTO> allGarmentScanReturnTrans = null;
			List<TransactionDTO> allStatementTransactions = null;
			List<TransactionDTO> allContractTransactions = null;
			List<TransactionDTO> allServiceTransactions = null;
			List<TransactionDTO> allOneOffOrderTransactions = null;
			List<TransactionDTO> allMatTransportTransactions = null;
			List<String> stopIds = new ArrayList<>();
			List<String> routeControlIds = new ArrayList<>();
			List<String> wearerInvIds = new ArrayList<>();

			writeMessage("Start Import Transactions");
			// With no transactions every list stays null, and the processors below are still
			// called with null lists.
			if (transList != null && !transList.isEmpty()) {
				TransactionDTO transDTO = null;
				ListIterator<TransactionDTO> transItr = transList.listIterator();
				int transType = -1;
				// log the route control id with the messages
				getRaLog().setLoggingRouteControlId(true);
				// get the already settled route controller identifiers
				alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);
				// process the transactions one by one and assign them to the proper list based on the transaction type
				while (transItr.hasNext()) {
					transDTO = transItr.next();
					transType = transDTO.getType();
					setLogRouteControlID(transDTO.getRouteID());
					// save all stop ids
					if (transDTO.getStopID() != null && transDTO.getRouteID() != null) {
						// indexOf keeps the id lists free of duplicates; a stop id is collected
						// only when the route id is also present.
						if (stopIds.indexOf(transDTO.getStopID().toString()) < 0)
							stopIds.add(transDTO.getStopID().toString());
						// add the route id to the list of route ids only if not already there
						if (routeControlIds.indexOf(transDTO.getRouteID().toString()) < 0)
							routeControlIds.add(transDTO.getRouteID().toString());
					}
					// add the route control to the parameter for error
					if (transDTO.getRouteID() != null && routeControlIDsParam.indexOf(transDTO.getRouteID()) < 0)
						routeControlIDsParam.add(transDTO.getRouteID());
					// skip the transactions where the route control has already been settled
					if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) {
						// Stop ids, route control ids and routeControlIDsParam are filled before
						// this skip, so settled routes still get their route managers looked up
						// and their RA error flag reset at the end.
						continue;
					}
					// validate the range of the current transaction type and save it to the corresponding list
					if (transType >= 100
							&& transType <= 101) {
						if (allRouteTrans == null)
							allRouteTrans = new ArrayList<>();
						allRouteTrans.add(transDTO);
					}
					else if (transType >= 102
							&& transType <= 103) {
						if (allRouteSafety == null)
							allRouteSafety = new ArrayList<>();
						allRouteSafety.add(transDTO);
					}
					else if (transType >= 200
							&& transType <= 299) {
						if (allStopTrans == null)
							allStopTrans = new ArrayList<>();
						allStopTrans.add(transDTO);
					}
					else if (transType >= 300
							&& transType <= 350
							&& transType != 308
							&& transType != 309
							&& transType != 310) {
						// 308, 309 and 310 are cut out of the 300-350 garment range; 310 goes to
						// the invoice map below, while 308 and 309 match no branch and are
						// dropped, as is any type outside every branch.
						if (allGarmentTrans == null)
							allGarmentTrans = new ArrayList<>();
						allGarmentTrans.add(transDTO);
					}
					else if (transType >= 400
							&& transType <= 419) {
						if (allDeliveryTrans == null)
							allDeliveryTrans = new ArrayList<>();
						allDeliveryTrans.add(transDTO);
					}
					else if (transType >= 500
							&& transType <= 599) {
						if (allContractTransactions == null)
							allContractTransactions = new ArrayList<>();
						allContractTransactions.add(transDTO);
					}
					else if (transType >= 600
							&& transType <= 699) {
						// nothing to be done
					}
					else if (transType == 701
							|| transType == 702
							|| transType == 703
							|| transType == 704
							|| transType == 705
							|| transType == 700
							|| transType == 310
							|| transType == 706
							|| transType == 707) {
						// Keyed by invoice id, which may be null; every value is an ArrayList, so
						// the cast below holds, and putting back an existing list changes nothing.
						if (allInvoiceAdjAndSettleTransHM == null)
							allInvoiceAdjAndSettleTransHM = new HashMap<>();
						ArrayList<TransactionDTO> allInAdjAndSettleTrans = (ArrayList<TransactionDTO>) allInvoiceAdjAndSettleTransHM
								.get(transDTO.getInvoiceID());
						if (allInAdjAndSettleTrans == null)
							allInAdjAndSettleTrans = new ArrayList<>();
						allInAdjAndSettleTrans.add(transDTO);
						allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
					}
					else if (transType == 800) {
						if (allGarmentFlagTrans == null)
							allGarmentFlagTrans = new ArrayList<>();
						allGarmentFlagTrans.add(transDTO);
					}
					else if (transType == 801
							|| transType == 806) {
						if (allGarmentReplaceAndDamageTrans == null)
							allGarmentReplaceAndDamageTrans = new ArrayList<>();
						// With the UNF module a transaction with a missing or non-positive wearer
						// or wearer inventory id is logged and dropped; the list is still created,
						// so downstream gets an empty list instead of null.
						if (hasUNFCustomModule) {
							if (transDTO.getWearerID() == null || transDTO.getWearerID() <= 0
									|| transDTO.getWearerInvID() == null || transDTO.getWearerInvID() <= 0)
								writeMessage("Scanned garment with id code : " + transDTO.getString1()
										+ " was rejected because wearer or wearer inventory id's were not found!");
							else
								allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						else {
							// The AUS wearer inventory ids below are collected even for
							// transactions the UNF check rejected.
							allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						// for AUS collect the wearer inventory ids
						if (hasAUSCustomModule && transDTO.getWearerInvID() != null
								&& wearerInvIds.indexOf(transDTO.getWearerInvID().toString()) < 0)
							wearerInvIds.add(transDTO.getWearerInvID().toString());
					}
					else if (transType == 803
							|| transType == 808) {
						if (allGarmentSoilAndDeliveryTrans == null)
							allGarmentSoilAndDeliveryTrans = new ArrayList<>();
						allGarmentSoilAndDeliveryTrans.add(transDTO);
					}
					else if (transType == 804) {
						if (allGarmentScanReturnTrans == null)
							allGarmentScanReturnTrans = new ArrayList<>();
						if (hasUNFCustomModule) {
							if (transDTO.getWearerID() == null || transDTO.getWearerID() <= 0
									|| transDTO.getWearerInvID() == null || transDTO.getWearerInvID() <= 0)
								writeMessage("Scanned garment with id code : " + transDTO.getString1()
										+ " was rejected because wearer or wearer inventory id's were not found!");
							else
								allGarmentScanReturnTrans.add(transDTO);
						}
						else {
							allGarmentScanReturnTrans.add(transDTO);
						}
					}
					else if (transType == 750
							|| transType == 751
							|| transType == 752) {
						if (allStatementTransactions == null)
							allStatementTransactions = new ArrayList<>();
						allStatementTransactions.add(transDTO);
					}
					else if (transType >= 850
							&& transType <= 856) {
						if (allServiceTransactions == null)
							allServiceTransactions = new ArrayList<>();
						allServiceTransactions.add(transDTO);
					}
					else if (transType == 360
							|| transType == 361
							|| transType == 362) {
						if (allOneOffOrderTransactions == null)
							allOneOffOrderTransactions = new ArrayList<>();
						allOneOffOrderTransactions.add(transDTO);
					}
					else if (transType >= 420
							&& transType <= 431) {
							
						if(allMatTransportTransactions==null)
							allMatTransportTransactions = new ArrayList<>();
						allMatTransportTransactions.add(transDTO);
					}
				}
			}
			// Looked up for all collected route control ids, including those of already settled
			// routes.
			List<DTORouteSystemUserManager> systemUserManagers = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(routeControlIds);
			
			// call the direct delivery scan transactions
			RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
			raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raDelivery.versionPDA = versionPDA;
			raDelivery.setMobileDevice(mobileDevice);
			raDelivery.processDeliveryTransactions(allDeliveryTrans);

			/* collect the decreased garment transactions for which an invoice line loss adjust transaction was made */
			if(allGarmentTrans != null)
				checkInvLineLossAdjustForDecreasedGarmentTransactions(allInvoiceAdjAndSettleTransHM, allGarmentTrans);
			
			processAllGarmentTransactions(allGarmentTrans, systemUserManagers);
			processAllGarmentFlagTransactions(allGarmentFlagTrans);

			RAMobileGarmentScanReplace raScanReplace = Main.getBean(RAMobileGarmentScanReplace.class);
			raScanReplace.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReplace.versionPDA = versionPDA;
			raScanReplace.setMobileDevice(mobileDevice);
			List<RouteTransaction> allReplaceRouteTrans = raScanReplace
					.processAllGarmentReplaceTransactions(allGarmentReplaceAndDamageTrans);
			// for AUS process the transactions needed to make billing adjustments
			if (hasAUSCustomModule && allReplaceRouteTrans != null && !allReplaceRouteTrans.isEmpty()) {
				// keep just the route transactions of type 801 and 805
				List<RouteTransaction> filteredReplaceRouteTrans = allReplaceRouteTrans.stream().filter(
						trans -> trans.getRouteTransactionType().getID() == 801L ||
						trans.getRouteTransactionType().getID() == 805L
						).collect(Collectors.toList());
				raScanReplace.processReplaceTransForAUS(filteredReplaceRouteTrans, stopIds, routeControlIds,
						wearerInvIds);
			}
			RAMobileGarmentDeliveryScan raDeliveryScan = Main.getBean(RAMobileGarmentDeliveryScan.class);
			raDeliveryScan.initLogFilePlantAndSettings(getPlant(), raLog);
			raDeliveryScan.versionPDA = versionPDA;
			raDeliveryScan.setMobileDevice(mobileDevice);
			raDeliveryScan.username = username;
			processAllGarmentSoilAndDeliveryTransactions(allGarmentSoilAndDeliveryTrans, mobileDeviceCode,
					raDeliveryScan);

			// process all the transactions for statements, invoice adjust and settle invoice
			RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
			raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raInvoicing.versionPDA = versionPDA;
			raInvoicing.setMobileDevice(mobileDevice);

			// process the statement transactions and collect the invoices which need to be emailed
			List<InvoiceHeader> invoicesToBeEmailed = raInvoicing
					.processAllStatementsTransactions(allStatementTransactions, allInvoiceAdjAndSettleTransHM);
			
			// apply the open payments to the invoices
			raInvoicing.processApplyOpenPaymentToInvoice(allInvoiceAdjAndSettleTransHM);

			// AUS:sets wearer inventories used in replace scan
			if (hasAUSCustomModule) {
				// The replace scan above must run first: its wearer inventories are handed to
				// invoicing before the adjust and settle transactions are processed.
				raInvoicing.setWearerInventoriesAndIDs(raScanReplace.getWearerInventoriesAndIDs());
			}
			
			// The second argument is true only when invoiceLineAdjApproveRule is 0.
			raInvoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(allInvoiceAdjAndSettleTransHM,
					invoiceLineAdjApproveRule == 0, versionPDA);
			// save all the data like stops, routes, weight of a route or garments
			processStopTransactions(allStopTrans, systemUserManagers);
			processRouteSafetyTransactions(allRouteSafety);
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT)) {
				RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
				raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileMatCarryUnit.versionPDA = versionPDA;
				raMobileMatCarryUnit.setMobileDevice(mobileDevice);
				raMobileMatCarryUnit.processMatTransportTransactions(allMatTransportTransactions);
			}
			processRouteTransactions(allRouteTrans, appVersion);
			
			// call the scan return transactions (RAMobileGarmentScanReturn)
			RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
			raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReturn.versionPDA = versionPDA;
			raScanReturn.setMobileDevice(mobileDevice);
			raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);
			
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raMobileContractManagement.versionPDA = versionPDA;
			raMobileContractManagement.setMobileDevice(mobileDevice);
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)) {
				RAMobileUniqueItemService raMobileUniqueItemService = Main.getBean(RAMobileUniqueItemService.class);
				raMobileUniqueItemService.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileUniqueItemService.versionPDA = versionPDA;
				raMobileUniqueItemService.processAllServiceTransactions(allServiceTransactions);
			}
			// contract adjust transactions are processed after the services, garments etc. transactions
			raMobileContractManagement.processAllContractTrans(allContractTransactions);
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER)) {
				RAMobileOneOffOrdering raMobileOneOffOrdering = Main.getBean(RAMobileOneOffOrdering.class);
				raMobileOneOffOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileOneOffOrdering.versionPDA = versionPDA;
				raMobileOneOffOrdering.setMobileDevice(mobileDevice);
				raMobileOneOffOrdering.username = username;
				raMobileOneOffOrdering.processAllOneOffOrderTransactions(allOneOffOrderTransactions);
			}

			writeMessage("End Import Transactions");

			// The list returned by processAllStatementsTransactions is dereferenced without a null
			// check, so that call must return a list even with no statements.
			if (!invoicesToBeEmailed.isEmpty()) {
				// raLog is passed to emailInvoices, and this flag keeps the finally block from
				// closing it.
				hasInvoicesToBeEmailed = true;
				emailInvoices(invoicesToBeEmailed, plant, raLog);
			}
			
			// once the process finished with no error, reset the last PA error
			if(!routeControlIDsParam.isEmpty())
				pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDsParam, 0);

			// The settled ids use List.toString; ids 12 and 15 give "OK [12, 15]". The list stays
			// null when there were no transactions to process.
			return alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty() ? 
					"OK" : "OK " + alreadySettledRouteControlIds	.toString();
		}
		catch (Exception ex) {

			if (ex instanceof WebServicesException)
				writeError("Error uploadRouteData from ABSSolute ! " + ((WebServicesException) ex).getErrorCode()
						+ ex.getMessage(), ex);
			else
				writeError("Error uploadRouteData from ABSSolute ! " + ex.getMessage(), ex);
			// all the exceptions are sent as server exceptions to the application
			ServerArchipelException e = new ServerArchipelException(ex.getMessage());
			// The original exception is kept only as a suppressed exception, not as the cause; a
			// ServerArchipelException thrown inside is wrapped again.
			e.addSuppressed(ex);
			throw e;
		}
		finally {
			// The finally block also runs on the locked-record early return, so END is logged
			// without a matching START; raLog is closed there too unless invoices are being
			// emailed.
			today = Timestamp.valueOf(LocalDateTime.now());
			writeMessage("END uploadRouteData " + sdftLogUS.format(today));
			if (!hasInvoicesToBeEmailed && raLog != null)
				raLog.close();
		}
	}
	
	/**
	 * Returns null when the update succeeded, or the lock error code when the record is busy;
	 * other exceptions propagate to the caller's catch.
	 */
	private String updateAndLockMobileDevice() throws ServerArchipelException {
		try {
			updateMobileDevice(versionPDA);
		}
		catch (ResourceBusyException e) {
			return "ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD";
		}
		return null;
	}
	
	/**
	 * Check if the decreased garment transactions have an InvoiceLineLossAdjust transaction for the same stop and wearer inventory.
	 * @param allInvoiceAdjAndSettleTransHM
	 * @param allGarmentTrans
	 */
	private void checkInvLineLossAdjustForDecreasedGarmentTransactions(Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM,
			List<TransactionDTO> allGarmentTrans) 
	{
		// Cleared before the early return, so a call with no invoice transactions leaves the list
		// empty.
		invLineLossAdjustDecreasedGarmentTransList.clear();
		
		if(allInvoiceAdjAndSettleTransHM == null || allInvoiceAdjAndSettleTransHM.isEmpty() || ABSCollectionsUtils.isEmpty(allGarmentTrans))
			return;
		
		for(TransactionDTO garmentTrans : allGarmentTrans) {
			/* check if decreased garment transaction */
			if(!RouteTransaction.hasDecreased(garmentTrans.getType()))
				continue;
			
			// A garment transaction may match in any invoice; the break adds it at most once.
			for(Map.Entry<Long, List<TransactionDTO>> invoiceEntry : allInvoiceAdjAndSettleTransHM.entrySet()) {
				List<TransactionDTO> invoiceAdjTransList = invoiceEntry.getValue();
				
				// Type 703 with the same stop and wearer inventory; a null stop or wearer
				// inventory id on the garment transaction never matches.
				Optional<TransactionDTO> findAnyInvLineLossAdjustTrans = invoiceAdjTransList.stream()
						.filter(invLineAdjustTrans -> invLineAdjustTrans.getType() == 703
								/* same stop and wearer inv */
								&& invLineAdjustTrans.getStopID() != null && invLineAdjustTrans.getStopID().equals(garmentTrans.getStopID())
								&& invLineAdjustTrans.getWearerInvID() != null && invLineAdjustTrans.getWearerInvID().equals(garmentTrans.getWearerInvID()))
						.findAny();
				
				if(findAnyInvLineLossAdjustTrans.isPresent()) {
					invLineLossAdjustDecreasedGarmentTransList.add(garmentTrans);
					break;
				}
			}
		}
	}

}
