package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractBillingComments;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractComponentBgProtection;
import obvatia.dal.contract.PDContractComponentBilling;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractComponentGrmSettings;
import obvatia.dal.contract.PDContractComponentMisc;
import obvatia.dal.contract.PDContractComponentNonGrmCharges;
import obvatia.dal.contract.PDContractComponentPayment;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDPlantsPerRSContract;
import obvatia.dal.delivery.PDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	private PDContractCompliancy pdContractCompliancy;
	private PDContractCustomer pdContractCustomer;
	private PDAddress pdAddress;
	private PDStatus pdStatus;
	private PDContract pdContract;
	private PDPlantsPerRSContract pdPlantsPerRSContract;
	private PDContractComponentGrmCharges pdContractComponentGrmCharges;
	private PDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private PDContractComponentGrmSettings pdContractComponentGrmSettings;
	private PDContractComponentPayment pdContractComponentPayment;
	private PDContractComponentBilling pdContractComponentBilling;
	private PDContractBillingComments pdContractBillingComments;
	private PDContractComponentBgProtection pdContractComponentBgProtection;
	private PDContractComponentMisc pdContractComponentMisc;
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private PDContractPrice pdContractPrice;


	protected void createContractCustomer(Contract contract) throws ServerArchipelException {
		try {
			ContractCustomer cc = new ContractCustomer(contract.getID());

			cc.setContractID(contract.getID());
			cc.setCustomerID(contract.getCustomer().getID());
			cc.setCustomer(contract.getCustomer());
			cc.setCode(contract.getCode());
			cc.setDescription(contract.getDescription());
			cc.setStartDateCustomerContract(contract.getStartDate());

			// When contractCustomerEndDate() returns 0, the termination date is used; otherwise
			// the end date is used.
			cc.setEndDateCustomerContract(contractCustomerEndDate() == 0
					? contract.getTerminationDate()
					: contract.getEndDate());

			cc.setDbFlag('I');

			pdContractCustomer.create(cc);

		} catch (UniqueConstrainedException e) {
			// contract customer already exists...
		}
	}

	/**
	 * Method to copy the primary contract attributes to the secondary after creating them.
	 */
	protected void copyPrimaryContractAttributes (long secondaryContractID, long primaryContractID) throws ServerArchipelException {

		//copy all the attributes of the Primary Contract's Products to the Secondary Contract by its ID
		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentNonGrmCharges nonGrmCharges = buildSecondaryNonGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID, primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID, primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID, primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID, primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID, primaryContractID);
		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID, primaryContractID);

		// Each build method returns null when the primary has no such component, so only
		// components that exist are created.
		if (grmCharges != null) {
			pdContractComponentGrmCharges.create(grmCharges);
			// Only the garment charge price valid today is copied, and only when the garment
			// charges component itself exists.
			ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(primaryContractID, (Date.valueOf(LocalDate.now())), 0, 6);
			if (grmChargePrice != null) {
				// The same price object is reassigned to the secondary contract and created again
				// as a new row.
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}

		if (nonGrmCharges != null) {
			pdContractComponentNonGrmCharges.create(nonGrmCharges);
		}

		if (grmSettings != null) {
			pdContractComponentGrmSettings.create(grmSettings);
		}

		if (billing != null) {
			pdContractComponentBilling.create(billing);
		}

		if (payment != null) {
			pdContractComponentPayment.create(payment);
		}

		if (misc != null) {
			pdContractComponentMisc.create(misc);
		}

		if (bgProtection != null) {
			pdContractComponentBgProtection.create(bgProtection);
		}

		if (billingComments != null) {
			// A failing billing comment is handled and skipped, so the remaining comments are
			// still copied.
			for (ContractBillingComments b : billingComments) {
				try {
					pdContractBillingComments.create(b);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * Creates a {@linkplain ContractComponentBgProtection} for the secondary contract.
	 */
	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// The component is loaded under the primary ID and then given the secondary ID, so the
		// copy is created as the secondary's row. Any load failure yields null.
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);
		try {
			pdContractComponentBgProtection.loadInfo(bgProtection, false);
			bgProtection.setID(secondaryContractID);
		} catch (Exception ex) {
			bgProtection = null;
		}

		return bgProtection;
	}

	/**
	 * Creates a {@linkplain ContractComponentMisc} for the secondary contract.
	 */
	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);

		try {
			pdContractComponentMisc.loadInfo(misc, false);
			misc.setID(secondaryContractID);
		} catch (Exception ex) {
			misc = null;
		}

		return misc;
	}

	/**
	 * Creates a {@linkplain ContractComponentPayment} for the secondary contract.
	 */
	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);

		try {
			pdContractComponentPayment.loadInfo(payment, false);
			payment.setID(secondaryContractID);
		} catch (Exception ex) {
			payment = null;
		}

		return payment;
	}

	/**
	 * Creates a {@linkplain ContractComponentBilling} for the secondary contract.
	 */
	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);

		try {
			pdContractComponentBilling.loadInfo(billing, false);
			billing.setID(secondaryContractID);
		} catch (Exception ex) {
			billing = null;
		}
		return billing;
	}

	/**
	 * Creates a {@linkplain ContractComponentGrmSettings} for the secondary contract.
	 */
	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);

		try {
			pdContractComponentGrmSettings.loadInfo(grmSettings, false);
			grmSettings.setID(secondaryContractID);
		} catch (Exception ex) {
			grmSettings = null;
		}

		return grmSettings;
	}

	/**
	 * Creates a {@linkplain ContractComponentGrmCharges} for the secondary contract.
	 */
	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);
		try {
			pdContractComponentGrmCharges.loadInfo(grmCharges, false);
			// The budget protection component is cleared so it is not created together with the
			// charges; it is copied separately by buildSecondaryBgProtection.
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			grmCharges = null;
		}

		return grmCharges;
	}

	/**
	 * Creates a {@linkplain ContractComponentNonGrmCharges} for the secondary contract.
	 */
	protected ContractComponentNonGrmCharges buildSecondaryNonGrmCharges(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(primaryContractID);
		try {
			pdContractComponentNonGrmCharges.loadInfo(nonGarmentCharges, false);
			nonGarmentCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			nonGarmentCharges = null;
		}
		return nonGarmentCharges;
	}

	/**
	 * Creates a {@linkplain ContractBillingComments} for the secondary contract.
	 */
	 protected ArrayList<ContractBillingComments> buildSecondaryBillingComments (long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Returns null, not an empty list, when loading or reassigning the comments fails.
		ArrayList<ContractBillingComments> billingCommentsList = new ArrayList<>();

		try {
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList
					.stream()
					.forEach(b -> b.setContract(new Contract(secondaryContractID)));
		} catch (Exception ex) {
			billingCommentsList = null;
		}

		return billingCommentsList;
	}
	 
	/**
	 * Category 3 contracts use the primary query filtered by fromStartDate; category 1 contracts
	 * use the secondary query, which ignores that date. Any other category returns null.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, Date fromStartDate) throws ServerArchipelException {
		int contractCategory = pdContract.getContractCategory(contractID);
		if (contractCategory == 3){
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName, customerNumber, fromStartDate);
		}else if (contractCategory == 1){
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID, currencyID, nationalAccountID, chainID, customerName, customerNumber);
		}
		return null;
	}

	/**
	 * Creates the relation between the secondary contract and its primary.
	 */
	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);

		pdContractPrimaryToSecLink.create(link);
	}

	/**
	 * For a category 3 contract, the references of every linked secondary are terminated as well.
	 */
	public void terminateContractReferences(Contract contract) throws ServerArchipelException {
		terminateOneContractReferences(contract);

		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());

			for (long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = (Contract) genericLoadInfo(secondaryContractId, Contract.class);

				terminateOneContractReferences(secondaryContract);
			}
		}
	}

	/**
	 * Ends the price list, customers, amendments and per-customer price lists; the general price
	 * list is updated right after the contract price list is ended.
	 */
	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException {
		pdContract.endContractPriceList(contract);

		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);

		pdContract.endContractCustomers(contract);

		pdContract.endContractAmendments(contract);

		pdContract.endPriceListPerCustomers(contract);
	}

	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {

		if (contract.getAddress() != null) {
			// An ID of -1 marks a new address, which is created rather than stored.
			if (contract.getAddress().getID() == -1) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}
		}

		// A status without a valid ID is resolved through its unique index before the contract is
		// stored.
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}

		// All user group rows of the contract are removed.
		genericRemoveAll(contract.getID(), ContractUserGroup.class);

		Timestamp oldContractDate = (Timestamp) HelperService.getObjectByCode("CONTRACT", "ENDDATE", 1,
				new String[]{"CONTRACT_ID"}, new Object[]{Long.valueOf(contract.getID())});

		// Related tables are only extended when the stored end date differs from the new one; this
		// is read before pdContract.store, because that store overwrites the old value.
		if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(oldContractDate), contract.getEndDate()) != 0) {
			// The old end date is divided by 1,000,000 and the new one is not, so the two longs
			// are on different scales when passed on.
			contractService.updateTablesRelatedToExtendContract(contract, ABSDateUtils.fromTimestampToLong(oldContractDate) / 1_000_000, ABSDateUtils.fromDateToLong(contract.getEndDate()), null, null);
		}

		pdContract.store(contract);
		// This must run after store and reads the code still held by the CONTRACT row with
		// CONTRACT_ID = contract ID; general price lists with usage 1 whose code equals that value
		// are renamed to the contract's code.
		keepOldContractCode(contract);

		// References are terminated only when the termination date is not the ABS maximum date,
		// which marks an open contract.
		if (ABSDateUtils.compareSQLDates(contract.getTerminationDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			terminateContractReferences(contract);
		}

		shouldCreateContractCustomer(contract);

		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}

		if(contract.getCategory() == 1) {
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			// Runs only when a secondary is moved to a different primary: its copied components
			// and its current garment charge price are removed, missing rows are ignored, the new
			// primary's attributes are copied, and then the link is replaced.
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()) {
				try {
					pdContractComponentGrmCharges.remove(contract.getID(), false); //remove garment product charges
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(contract.getID(), (Date.valueOf(LocalDate.now())), 0, 6);
				if(grmChargePrice != null) {
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {
						//nothing to do
					}
				}
				try{
					pdContractComponentGrmSettings.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentBilling.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentPayment.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentMisc.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentBgProtection.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
				pdContractPrimaryToSecLink.remove(contract.getID());
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}
	}

	private void shouldCreateContractCustomer(Contract contract) throws ServerArchipelException {
		// A contract customer is created only when contract management is not active, a customer
		// is set, and no contract customer row exists yet.
		if (!hasModuleContractManagement() && contract.getCustomer() != null) {
			long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(), contract.getID());
			if (contractCustomerID <= 0) {
				createContractCustomer(contract);
			}
		}
	}

	private void keepOldContractCode(Contract contract) throws ServerArchipelException {
		String oldContractCode = (String) HelperService.getObjectByCode("CONTRACT", "CODE", 1,
				new String[]{"CONTRACT_ID"}, new Object[]{Long.valueOf(contract.getID())});
		for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
			if (oldContractCode.equals(gpl.getCode()) &&
					gpl.getUsage() == 1) {

				pdContract.updateColumn("GENERALPRICELIST",
						"GENERALPRICELIST_ID",
						Long.valueOf(gpl.getID()),
						"CODE",
						contract.getCode(),
						java.sql.Types.VARCHAR);
			}
		}
	}

	/**
	 * Stores the component and then propagates it to every secondary linked to it. For payment
	 * components with a payment type other than 2, the credit card compliancy entries are dropped
	 * and GENERATEPAYMENT is reset to 0.
	 */
	public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
		genericStore(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());

		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePricePrimary = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), (Date.valueOf(LocalDate.now())), 0, 6);

				if (grmChargePricePrimary != null) {
					ContractPrice grmChargePriceSecondary = (ContractPrice) pdContractPrice.getActualPrice(secondaryContractID, grmChargePricePrimary.getStartDate(), 0, 6);
					// An existing secondary price is updated in place only when it starts on the
					// same date as the primary price; otherwise the primary price is recreated
					// under the secondary contract.
					if (grmChargePriceSecondary != null && ABSDateUtils.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) == 0) {
						grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
						Date priceStartDate = grmChargePricePrimary.getStartDate();
						try {
							// The later of the two start dates is kept; if the comparison throws,
							// the primary start date stays.
							priceStartDate = ABSDateUtils.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
						} catch (Exception e) {
							// keep the primary start date
						}
						grmChargePriceSecondary.setStartDate(priceStartDate);
						pdContractPrice.store(grmChargePriceSecondary);
					} else {
						grmChargePricePrimary.setContract(new Contract(secondaryContractID));
						pdContractPrice.create(grmChargePricePrimary);
					}
				}
				// After the first secondary, the component carries that secondary's ID, so later
				// loop passes and the payment branch below use the last secondary's ID rather than
				// the primary's; anything needing the primary ID must read it before this point.
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);

					try {
						POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);

						if (poui != null) {
							cbg.setTimestamp(poui.getTimestamp());
							cbg.setSystemUserID(poui.getSystemUserID());
						}
					} catch (NoDataFoundException e) {
						// No bg protection row exists yet for this secondary, so it is flagged for
						// insert, unless it is already marked for deletion.
						if (cbg.getDbFlag() != 'D') {
							cbg.setDbFlag('I');
						}
					}
				}
			} else {
				component.setID(secondaryContractID);
			}

			// The stored timestamp of the secondary row is copied onto the component before
			// storing it, so the store runs against the secondary's current version and not the
			// primary's.
			PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());

			component.setTimestamp(tempComponent.getTimestamp());

			genericStore(component);
		}

		if (component instanceof ContractComponentPayment) {
			ContractComponentPayment paymentComponent = (ContractComponentPayment) component;
			if (paymentComponent.getCreditCardChargeSchedule() != null &&
					paymentComponent.getPaymentType() == 2 &&
					paymentComponent.getGeneratePayment() == 2) {
				billingService.createContractCreditCardChargeSchedule(paymentComponent.getID(), paymentComponent.getCreditCardChargeSchedule());
			}
			if (paymentComponent.getPaymentType() != 2) {
				pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.RB_CREDIT_CARD_PAYMENT.getName());
				pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.BTN_SCHEDULE.getName());
				pdContractComponentPayment.updateColumn("CONTRACTCOMPONENTPAYMENT", "CONTRACT_ID", Long.valueOf(paymentComponent.getID()), "GENERATEPAYMENT", Integer.valueOf(0), java.sql.Types.NUMERIC);
			}
		}

	}

	public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
		storeContractComponents(contractComponentCharges.getGarmentCharges());
		storeContractComponents(contractComponentCharges.getNonGarmentCharges());
	}

	/**
	 * Creates the component and a copy of it for each linked secondary, including today's garment
	 * charge price.
	 */
	public void createContractComponents(PersistentObject component) throws ServerArchipelException {
		genericCreate(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());

		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), (Date.valueOf(LocalDate.now())), 0, 6);
				if (grmChargePrice != null) {
					grmChargePrice.setContract(new Contract(secondaryContractID));
					pdContractPrice.create(grmChargePrice);
				}
				// As in storeContractComponents, the component's ID is repointed to each secondary
				// in turn, so after the loop it holds the last secondary's ID and the credit card
				// schedule below is created for that ID, or for the primary's only when there are
				// no secondaries.
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
				}
			} else {
				component.setID(secondaryContractID);
			}
			genericCreate(component);

		}
		if (component instanceof ContractComponentPayment && ((ContractComponentPayment) component).getCreditCardChargeSchedule() != null) {
			billingService.createContractCreditCardChargeSchedule(component.getID(), ((ContractComponentPayment) component).getCreditCardChargeSchedule());
		}
	}

	public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
		createContractComponents(contractComponentCharges.getGarmentCharges());
		createContractComponents(contractComponentCharges.getNonGarmentCharges());
	}

}
