package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAmendment;
import obvatia.dal.contract.PDContractBillingComments;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractDiscountList;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDPlantsPerRSContract;
import obvatia.dal.delivery.PDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	
private PDGeneralPriceList pdGeneralPriceList;
	
	private PDContractProduct pdContractProduct;
	
	private PDContractDiscountList pdContractDiscountList;
	
	private PDContractCustomer pdContractCustomer;
	
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;
	
	private PDAddress pdAddress;
	
	private PDStatus pdStatus;
	
	private PDContract pdContract;
	
	private PDContractAmendment pdContractAmendment;
	
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	
	private PDPlantsPerRSContract pdPlantsPerRSContract;
	
	private PDContractBillingComments pdContractBillingComments;
	
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private PDContractPriceList pdContractPriceList;

	/**
	 * Returns null when there are no criteria or no "contract" condition. Otherwise the "contract"
	 * condition is removed from the caller's criteria, and the minimal info of each linked
	 * secondary is returned, possibly as an empty list.
	 */
	public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !sc.getConditions().isEmpty()) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract");
			long id = -1;
			if (co != null) {
				// The condition value must be a Long; any other type makes this cast throw.
				id = (long) co.getValue();
				sc.removeCondition(co);
			}
			if (id == -1) {
				return null;
			}
			ArrayList<ContractDTO> c = new ArrayList<>();
			ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
			for(long id1 : ids) {
				c.add(pdContract.getContractMinimalInfo(id1));
			}
			return c;
		}
		return null;
	}
	
	/**
	 * Terminates the contract, then, for category 3, each linked secondary with the same reason,
	 * competitor, date and component flag.
	 */
	public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, 
									long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
		terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);

		// also terminate the linked secondary contracts
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (long secondaryContractId : secondaryContractIdList) {
				// Each secondary is loaded in full, because terminateOneContract reads its end and
				// start dates.
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
			}
		}
	}
	
	/**
	 * Customers, price lists, products and miscellaneous items, discount lists and finally the
	 * contract itself get the new termination date. Any exception is reported to the listener and
	 * passed to the server exception handler, and the listener is always closed.
	 */
	public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException{
		 ProxyCallbackProgressListener proxyPL = null;
		 ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		 if(pl != null) {
			 proxyPL = new ProxyCallbackProgressListener(pl);
		 }
		 try {
			 if(proxyPL != null) {
				 proxyPL.startProcess();
			 }
			 
			 proxyPL.setNoOfUnitsBar(3);

			 // update contract customers
			 proxyPL.setMessage(res.getString("msgStartUpdateCC"));
			 updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
			 proxyPL.setMessage(res.getString("msgEndUpdateCC"));
			 proxyPL.incrementBar();
		
			 // update contract price lists
			 proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
			 // The current contract end date is passed alongside the new date, so price lists can
			 // be matched against the old end date.
			 pdContractPriceList.updateContractPriceListsForTerminatedContract(contract, ABSDateUtils.fromDateToLong(contract.getEndDate()), newTerminationDateLong, shouldTerminateComponents);
			 proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
			 proxyPL.incrementBar();
			 // update contract products & miscellaneous
			 proxyPL.setMessage(res.getString("msgStartUpdateCP"));
			 pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);
			 pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract, newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
			 proxyPL.setMessage(res.getString("msgEndUpdateCP"));
			 proxyPL.incrementBar();
				
			 // update contract discount lists
			 proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
			 pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
			 proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
			 proxyPL.incrementBar();
		
			 // update contract
			 proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			 // The contract row is updated last, after all dependent tables have been changed.
			 pdContract.updateTerminatedContract(contract.getID(), ABSDateUtils.fromDateToLong(contract.getStartDate()), 
					 											lostReasonCodeID, lostCompetitorID, newTerminationDateLong);
			 proxyPL.setMessage(res.getString("msgEndUpdateContract"));
			 proxyPL.incrementBar();
		 }catch(Exception e) {
			 if(proxyPL != null) {
				 proxyPL.setErrorMessage(e.getMessage());
			 }
			ExceptionHandlerServer.handle(e);
		 }
		 finally {
			 if(proxyPL != null) {
				 proxyPL.endProcess(getSession());
			 }
		 }
	}
	
	/**
	 * The customers are read once and used for both updates, so the gain/loss records match the
	 * customers whose end date was changed.
	 */
	private void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong, 
																long lostReasonCodeID, long lostCompetitorID) throws ServerArchipelException {
		ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getActiveContractCustomersWithInfoForContractID(contractID);

		// update contract customer end date
		pdContractCustomer.updateContractCustomersForTerminatedContract(contractCustomers, newTerminationDateLong);

		// update contract customer gain loss info (lost reason + lost competitor)
		updateContractCustomerGainLossInfoForTerminatedContract(lostReasonCodeID, lostCompetitorID, contractCustomers);
	}
	
	/**
	 * Only missing lost reason or competitor values are filled in; values already set are kept.
	 */
	private void updateContractCustomerGainLossInfoForTerminatedContract(long lostReasonCodeID, long lostCompetitorID, ArrayList<ContractCustomer> contractCustomers) 
																															throws ServerArchipelException {
		for (ContractCustomer cc : contractCustomers) {
			if (cc.getContractCustomerGainLoss() == null 
					|| (cc.getContractCustomerGainLoss() != null && 
								(cc.getContractCustomerGainLoss().getLostReason() == null 
																	|| cc.getContractCustomerGainLoss().getLostCompetitor() == null))) {
				if (cc.getContractCustomerGainLoss().getLostReason() == null) {
					cc.getContractCustomerGainLoss().setLostReason(new GainLostReason(lostReasonCodeID));
				}
				if (cc.getContractCustomerGainLoss().getLostCompetitor() == null) {
					cc.getContractCustomerGainLoss().setLostCompetitor(new Competitor(lostCompetitorID));
				}
				
				pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(cc.getContractCustomerGainLoss());
			}
		}
	}
	
	/**
	 * Builds the overlap warning from the customer number, name and contract code.
	 */
	private String getMessage(ContractCustomerDTO contractCustomer) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
		return MessageFormat.format(res.getString("msgContractOverlapsWithOtherContract"),
											String.valueOf(contractCustomer.getCustomerNumber()), contractCustomer.getCustomerName(), contractCustomer.getContractCode());
	}
	
	/**
	 * Builds the warning from customer number and name only.
	 */
	private String getMessageForCustomerThatCannotBeReactivated(ContractCustomerDTO contractCustomer) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		return MessageFormat.format(res.getString("msgWarningContractCannotBeReactivatedForCustomer"),
											String.valueOf(contractCustomer.getCustomerNumber()), contractCustomer.getCustomerName());
	}
	
	
	/**
	 * Dependent tables are extended before the contract row, and only one progress step is
	 * reported.
	 */
	public void extendContract(CallbackObject pl, ScheduledProcessLogFile processLog, final Contract contract, long contractEndDateLong, int newDuration,
											long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
		
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
		if(pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {
			if(proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(1);

				proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			}
			
			// update contract customers + contract price lists + contract products + contract discount lists
			updateTablesRelatedToExtendContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);

			// update contract
			pdContract.updateExtendedContract(contract.getID(), ABSDateUtils.fromDateToLong(contract.getStartDate()), newDuration, 
																											newEndDateLong, newRenegotiatedDateLong);

			if(proxyPL != null) {
				proxyPL.setMessage(res.getString("msgEndUpdateContract"));
				proxyPL.incrementBar();
			}
		}catch(Exception e) {
			if(proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if(proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}
	
	/**
	 * Customers come first; price lists, products and discount lists are then shifted from the old
	 * end date to the new one.
	 */
	public void updateTablesRelatedToExtendContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog)
			throws ServerArchipelException {

		// update contract customers
		updateContractCustomersForExtendedContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);

		// update contract price lists
		pdContractPriceList.updateContractPriceListsForExtendedContract(contract, contractEndDateLong, newEndDateLong);

		// update contract products
		pdContractProduct.updateContractProductsForExtendedContract(contract, contractEndDateLong, newEndDateLong);

		// update contract discount lists
		if (proxyPL != null) {
			pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract, contractEndDateLong, newEndDateLong);
		}
	}

	private void updateContractCustomersForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL,
																														ScheduledProcessLogFile processLog) 
																																		throws ServerArchipelException {
		// Only customers whose end date equals the contract's current end date are extended;
		// customers that ended earlier keep their own end date.
		List<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndSameEndDate(contract.getID(), contractEndDateLong);

		// With no matching customers, neither the overlap check nor the warning runs.
		if(contractCustomers == null || contractCustomers.isEmpty()) {
			return;
		}
		
		List<ContractCustomerDTO> overlappingContractCustomers = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newEndDateLong));
		if (overlappingContractCustomers != null && !overlappingContractCustomers.isEmpty()) {
			List<Long> overlappingContractCustomersIDs = overlappingContractCustomers.stream().map(cc -> cc.getID()).collect(Collectors.toList());
			// Customers whose new end date would overlap another contract are dropped here, so
			// only the rest get the new end date below; the overlapping ones are reported instead
			// of extended.
			contractCustomers.removeIf(contractCustomer -> overlappingContractCustomersIDs.contains(contractCustomer.getID()));

			// display warning message stating that certain customers have overlapping contracts
			if (proxyPL != null || processLog != null) {
				// One line per overlapping customer, joined with a comma and CRLF, so the warning
				// or log entry lists every skipped customer.
				String message = overlappingContractCustomers.stream().map(contractCustomer -> getMessage(contractCustomer)).collect(Collectors.joining(",\r\n"));
				// The interactive listener takes precedence: when both a listener and a process
				// log are given, only the listener gets the warning.
				if (proxyPL != null) {
					proxyPL.setWarningMessage(message);
				} else {
					processLog.addMessageLinePlusNewLine(message);
				}
			}
		}

		// contractCustomers will actually contain only the ones that don't have overlapping contracts
		pdContractCustomer.updateContractCustomersForExtendedContract(contractCustomers, contractEndDateLong, newEndDateLong);
	}
	
	public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException {
		genericStore(comp);
		// Without a contract, -1 is used as the primary ID when looking up secondary contracts.
		long id = comp.getContract() != null ? comp.getContract().getID() : -1;
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
		// The same comments object is reused for each secondary contract: its contract, ID and
		// timestamp are replaced by the secondary's record before each store. After the loop it
		// therefore holds the values of the last secondary that was stored, not of the primary.
		for (long secondaryContractID : secondaryIDList) {
			ContractBillingComments billingComments;

			try {
				billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
			} catch (Exception ex) {
				billingComments = null;
			}
			// Only secondaries that already have comments of the same type are overwritten; none
			// are created here.
			if (billingComments != null) {
				comp.setContract(new Contract(secondaryContractID));
				comp.setID(billingComments.getID());
				// The existing record's timestamp is copied so that the store updates that record
				// instead of conflicting with it.
				comp.setTimestamp(billingComments.getTimestamp());
				genericStore(comp);
			}
		}
	} 

	public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");

		long id = 0;
		boolean hasSpecialSizeChargePriceList = false;

		// An address with ID -1 is new and is inserted first, so the contract can reference it.
		if (contract.getAddress() != null && contract.getAddress().getID() == -1) {
			pdAddress.create(contract.getAddress());
		}
		// A status without a positive ID is resolved through its unique index before the contract
		// is created.
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}

		id = pdContract.create(contract);
		String message = "";
		StringBuilder sb = new StringBuilder("");

		// Price lists, amendments and purchase orders are created only when the contract insert
		// returned a positive ID.
		if (id > 0) {
			for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {

				boolean saved = false;
				ContractPriceList cpl = gpl.getContractPriceList();

				// Price lists flagged 'V' are stored as they are; all others are created as new
				// general price lists with their special-size prices.
				if (cpl.getDbFlag() != 'V') {
					String oldCode;
					oldCode = gpl.getCode();

					// retry with a new numeric code until the code is unique
					while (!saved) {
						try {
							id = pdGeneralPriceList.create(gpl);
							gpl.setID(id);
							createSpecialSizePrices(gpl);
							saved = true;
						} catch (UniqueConstrainedException ex) {
							gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
						}
					}
					// A renamed price list is reported as "<old code> <txtSavedAs> <new code>",
					// one per line, in the returned message.
					if (!oldCode.equals(gpl.getCode())) {
						sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " "
								+ gpl.getCode() + "\n");
					}
				} else {
					pdGeneralPriceList.store(gpl);
				}
				cpl.setGeneralPriceList(gpl);
				cpl.setContract(contract);
				pdContractPriceList.create(cpl);
				// Price type 12 is the one that loadDefaultSpecialSizeChargePriceLists queries, so
				// having one here skips adding the defaults.
				if(gpl.getPriceType()==12){
					hasSpecialSizeChargePriceList = true;
				}
			}
			// Default lists are added only when the contract brought no type-12 list and the
			// one-off special size charge module is active; every matching default is linked.
			if(!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()){
				ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);
				if(!specialSizeChargePriceLists.isEmpty()){
					for(GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists){
						createContractPriceList(contract, specialSizeChargePriceList);
					}
				}
		   }
			
			// A positive AUTOADDDEFREPLACEMENTPL setting links only the first default replacement
			// list found, even when several match.
			if(autoAddDefrePlacementpl() > 0) {
				ArrayList<GeneralPriceList> replacementPriceLists = loadDefaultReplacementPriceLists(contract);
				if(!replacementPriceLists.isEmpty()){
					GeneralPriceList replacementPriceList = replacementPriceLists.get(0);
					createContractPriceList(contract, replacementPriceList);
				}
		   }

			for (ContractAmendment ca : contract.getContractAmendments()) {
				ca.setContract(contract);
				pdContractAmendment.create(ca);
			}
			if (showSimpleInvoicePOContractLevel() == true) {
				for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
					cpo.setContract(contract);
					pdContractPurchaseOrder.create(cpo);
				}
			}

		}

		// If Contract Management module is not active, create the contract customer
		if (!hasModuleContractManagement() && contract.getCustomer() != null) {
			long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(),
					contract.getID());
			if (contractCustomerID <= 0) {
				contractService.createContractCustomer(contract);
			}
		}

		// attach the group attributes that are connected with the new contract
		if (contract.getCategory() == 4) {
			// store plants per rs
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		} else {
			// add the group attributes
			contractService.addAllGroupAttributesToContract(contract.getID());
		}

		// Attributes are copied and the contract is linked to its primary only for category 1,
		// with contract management active and a positive primary ID.
		if(contract.getCategory() == 1 && hasModuleContractManagement() 
			&& contract.getPrimaryContractID() > 0) {
			contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
			contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
		}
		
		// The result is empty when no price list code had to change.
		message = String.valueOf(sb);
		return message;
	}

	/**
	 * Links an existing general price list to the contract as agreed, from today until the
	 * contract end date.
	 */
	private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
		ContractPriceList contractPriceList = new ContractPriceList();
		contractPriceList.setContract(contract);
		contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
		// The start date is the server's current local date.
		contractPriceList.setStartDate(Date.valueOf(LocalDate.now()));
		contractPriceList.setEndDate(contract.getEndDate());
		contractPriceList.setAgreed(true);
		contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());
		pdContractPriceList.create(contractPriceList);
	}
	
	private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract) throws ServerArchipelException {
		// Active default price lists of type 12 in the contract's currency.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1, Integer.valueOf(12), 9);
		sc.addCondition("defaultpricelist", 1, "Y", 9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()), 9);
		return pdGeneralPriceList.getCollection(sc);
	}
	
	
	private ArrayList<GeneralPriceList> loadDefaultReplacementPriceLists(Contract contract) throws ServerArchipelException {
		// Same query as the special size charge lists, but for price type 3.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1, Integer.valueOf(3), 9);
		sc.addCondition("defaultpricelist", 1, "Y", 9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()), 9);
		return pdGeneralPriceList.getCollection(sc);
	}
	
	/**
	 * A missing or unreadable setting is logged and read as 0, which turns the automatic
	 * replacement price list off.
	 */
	private int autoAddDefrePlacementpl() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("AUTOADDDEFREPLACEMENTPL");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting AUTOADDDEFREPLACEMENTPL not found !");
			return 0;
		}
	}
	

	
	private boolean hasModuleOneOffSpecialSizeCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE);
	}
	
	private boolean hasModuleMerchandiseBuyoutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}
	
	private boolean hasModuleChargeSpecialSize() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
	}
	
	public boolean hasModuleContactManager() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
	}
	
	private boolean hasModuleContractManagement() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
	}
}
