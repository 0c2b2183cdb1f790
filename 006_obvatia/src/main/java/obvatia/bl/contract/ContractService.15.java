package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.systemsettingvalues.PriceControlAccess;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractComponentNonGrmCharges;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.plant.PDCostPriceList;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDContractProduct pdContractProduct;
    private PDContractCustomer pdContractCustomer;
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;
	private PDContract pdContract;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContractComponentGrmCharges pdContractComponentGrmCharges;
	private PDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDContractPOCustomer pdContractPOCustomer;
	private PDContractSpecialCharge pdContractSpecialCharge;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDCostPriceList pdCostPriceList;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDContractPriceList pdContractPriceList;
	private PDResidualValueScheme pdResidualValueScheme;

	public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		reactivateOneContract(pl, contract, newContractEndDate);
		// For a category 3 contract, every linked secondary contract is reactivated with the same
		// end date; the primary goes first.
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (Long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				reactivateOneContract(pl, secondaryContract, newContractEndDate);
			}
		}
	}

	/**
	 * Returns true only when SIMPLEINVOICEPO is 0; a failure to read the setting is logged and
	 * treated as false.
	 */
	private boolean showSimpleInvoicePOContractLevel() {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError"));
			return false;
		}
	}

	/**
	 * Reactivates a single contract without its secondary contracts, updating customers, products,
	 * purchase orders, price lists and the contract row, in that order.
	 */
	public void reactivateOneContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		final ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {
			// Every reactivation step sits inside this check, so calling without a progress
			// listener leaves the contract and all its children unchanged.
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(5);
				proxyPL.setMessage(res.getString("msgStartUpdateCC"));
				// Customers whose period would overlap another contract up to the new end date are
				// left out of the end date change and reported back as a warning.
				List<ContractCustomerDTO> contractCustomersOverlappingOtherContracts = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newContractEndDate));
				// Customers whose contract usage differs from 1 are excluded in the same way; a
				// customer found by both queries appears twice in the warning but once in the
				// exclusion list.
				List<ContractCustomerDTO> contractCustomersNotHavingPredefinedContract = pdContractCustomer.getContractCustomersWithDifferentContractUsage(contract.getID(), 1);
				List<ContractCustomerDTO> contractCustomersToBeExcluded = Stream.of(contractCustomersOverlappingOtherContracts, contractCustomersNotHavingPredefinedContract)
						.flatMap(Collection::stream).collect(Collectors.toList());

				// Duplicates are dropped so each customer ID is passed once to the end date
				// update.
				List<Long> idsToBeExcluded = contractCustomersToBeExcluded.stream().map(ContractCustomerDTO::getCustomerID).distinct().collect(Collectors.toList());
				pdContractCustomer.changeEndDateOnReactivatedContract(contract, newContractEndDate, idsToBeExcluded);
                
                if(!contractCustomersToBeExcluded.isEmpty()) {
                    // One warning line per excluded customer entry, joined with a comma and a
                    // CRLF.
                    String message = contractCustomersToBeExcluded.stream().map(this::getMessageForCustomerThatCannotBeReactivated).collect(Collectors.joining(",\r\n"));
					proxyPL.setWarningMessage(message);
                }
				
				proxyPL.setMessage(res.getString("msgEndUpdateCC"));
				proxyPL.incrementBar();

				// The same start message as the customer step is reused here, while the end
				// message refers to contract products.
				proxyPL.setMessage(res.getString("msgStartUpdateCC"));
				// Miscellaneous product rows are updated before the product rows themselves.
				pdContractProductMiscellaneous.updateContractProductsMiscForReactivatedContract(contract);
				pdContractProduct.updateContractProductsForReactivatedContract(contract, newContractEndDate);
				proxyPL.setMessage(res.getString("msgEndUpdateCP"));
				proxyPL.incrementBar();

				// Purchase orders are only touched when the SIMPLEINVOICEPO setting is 0; if
				// reading it fails, the step is skipped. The bar was sized for 5 units, so when
				// this step is skipped it ends one short of full.
				if (showSimpleInvoicePOContractLevel()) {
					proxyPL.setMessage(res.getString("msgStartUpdateCPO"));
					pdContractPurchaseOrder.updatePurchaseOrdersOnReactivatedContract(contract, newContractEndDate);
					pdContractPOCustomer.updateContractPOCustomersForReactivatedContract(contract, newContractEndDate);
					proxyPL.setMessage(res.getString("msgEndUpdateCPO"));
					proxyPL.incrementBar();
				}

				proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
				pdContractPriceList.updateEndDatesForReactivatedContract(contract, newContractEndDate);
				pdContractPriceList.updateEndDatesForPRPCForReactivatedContract(contract);
				proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
				proxyPL.incrementBar();

				proxyPL.setMessage(res.getString("msgStartUpdateContract"));
				// The contract row itself is reactivated last, after all its dependent rows.
				pdContract.reactivateTerminatedContract(contract, newContractEndDate);
				proxyPL.setMessage(res.getString("msgEndUpdateContract"));
				proxyPL.incrementBar();
			}
		} catch (Exception e) {
			// proxyPL is only non-null when a listener was passed; with a null listener no step in
			// the try runs, so this handler is only reached with a non-null proxyPL.
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				// The progress process is always closed, also after a failure, so the listener is
				// not left waiting.
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * With loadPrices false the price and discount collections are set to null instead of empty
	 * lists, so callers must allow for null.
	 */
	public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
		ProductListPerCustomer plpc = genericLoad(productListPerCustomerID, ProductListPerCustomer.class);
		if (!loadPrices) {
			plpc.setCurrPrices(null);
			plpc.setAllPrices(null);
			plpc.setAllDiscounts(null);
			plpc.setCurrDiscounts(null);
		}
		// The fixed rent quantity is read as of today, whatever dates the list itself has.
		plpc.setFixedQuantity(pdProductListPerCustomer.getFixedRentQuantity(Date.valueOf(LocalDate.now()), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true));
		if (plpc.getResidualValueScheme() != null) {
			plpc.setDTOResidualValueScheme(pdResidualValueScheme.getRVSCodeAndDescriptionFromRVSID(plpc.getResidualValueScheme().getID()));
		}
		return plpc;
	}

	/**
	 * Returns 0 when the setting cannot be read.
	 */
	private int contractCustomerEndDate() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("CONTRACTCUSTOMERENDDATE");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting CONTRACTCUSTOMERENDDATE not found !");
			return 0;
		}
	}

	/* Returns the calculated visit scheme for each of the given years */
	public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
		DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
		Map<Integer, Map<Integer, List<Integer>>> deliveryDays = new HashMap<>();
		for (Integer year : years) {
			// -1L is passed for both IDs and false for both flags on every year; the result is
			// keyed by year, so a repeated year keeps only its last result.
			Map<Integer, List<Integer>> deliveryDaysPerYear = dsp.calculateVisitScheme(year, customer, -1L, -1L, false, false);
			deliveryDays.put(year, deliveryDaysPerYear);
		}
		return deliveryDays;
	}

	public void addContractSpecialChargeToCustomers(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        copyContractComponentToCustomers(proxyPL, contractSpecialCharge, contractCustomers, this::addContractSpecialChargeToCustomers);
    }

	/**
	 * Each customer receives its own copy, so the contract level charge is never inserted
	 * directly.
	 */
	private void addContractSpecialChargeToCustomers(ProcessAddCustomerToContract processAddCustomerToContract, ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer) throws ServerArchipelException {
        ContractSpecialCharge csc = (ContractSpecialCharge) contractSpecialCharge.makeCopy();
        processAddCustomerToContract.createAndInsertToDBContractSpecialCharge(csc, contractCustomer);                    
    }

	public void removeContractSpecialChargesFromCustomer(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws  ServerArchipelException {
        final ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

        // The bar is sized before the empty check; an empty list yields a zero-unit bar and no
        // messages.
        proxyPL.setNoOfUnitsBar(contractCustomers.size());

        if (ABSCollectionsUtils.isNotEmpty(contractCustomers)) {
            proxyPL.setMessage("Removing SpecialCharge " + contractSpecialCharge.getCode() + " for following Customer(s):");
        }

        for (ContractCustomer contractCustomer: contractCustomers) {
            proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
            pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(contractCustomer.getCustomer().getID(), contractSpecialCharge.getID());
            proxyPL.incrementBar();
        }
    } 
	
	public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
		List contractSpecialChargeList= pdContractSpecialCharge.storeContractSpecialCharges(contractID,specialCharges);
		
		// Only the first charge with BillAssure enabled decides: flag 'I' enables the loss and
		// residual value update and 'D' disables it. Any other flag, or later BillAssure charges,
		// cause no update.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			final Optional<SpecialCharge> optionalSpecialCharge = specialCharges.stream().filter(sc -> sc.isEnableBillAssure()).findFirst();
			if (optionalSpecialCharge.isPresent()) {
				if (optionalSpecialCharge.get().getDbFlag() == 'I') {
					updateChargeLossChargeAndResidualValueForBillAssure(true, contractID);
				} else if (optionalSpecialCharge.get().getDbFlag() == 'D') {
					updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
				}
			}

		}
		return contractSpecialChargeList;
	}

	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long contractID) throws ServerArchipelException {
		pdContractComponentNonGrmCharges.updateChargeNonGarmentLossAndResidualValueForBillAssure(isEnableBillAssure,contractID);
		pdContractComponentGrmCharges.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure,contractID);

	}
	
	public void deleteContractSpecialCharge(long contractID, long specialchargeID,long customerID) throws ServerArchipelException {
		// Child rows are removed before the charge is checked, so the BillAssure lookup below runs
		// after the removal.
		pdContractSpecialCharge.removeContractSpecialChargeChilds(contractID, specialchargeID);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			final SpecialCharge deletedContractSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedContractSpecialCharge.isEnableBillAssure()) {
				contractService.updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
				/* a customer was given: update the customer level as well */
				if (customerID!= -1L) {
					customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
				}
			}

		}
	}

    public GenericPrice findReplacementPriceForResidualValueDisplay(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = getPricesPDHelper();
		GenericPrice price = null;
		// The first active price list of type 3 that yields a price wins. Lists without a general
		// price list fall back to the customer's own replacement sales price.
		List<PriceListPerCustomer> priceLists =  pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, date, PriceListPerCustomer.class);
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while (it.hasNext() && price == null) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = pdPrices.findCustomerReplacementSalesPrice(plpc, date, true, true, true);
			} else {
				price = pdPrices.findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), plpc, date, true);
			}
		}
		return price;
    }

	/**
	 * A failed lookup is only logged, and null is returned in that case.
	 */
	public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException {
		DTOContractPriceList dtoCpl = null;
		try {
			dtoCpl = pdGeneralPriceList.getDTOContractPriceList(priceType, contractID);
		} catch (final Exception ex ) { 
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return dtoCpl;
	}

	public boolean existSPChargeOnActiveContractCustomers(long contractID, long specialCharge) throws ServerArchipelException {
		 return pdContractSpecialCharge.existSPChargeOnActiveContractCustomers(contractID, specialCharge);
	 }

	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType) throws ServerArchipelException{
		return pdCostPriceList.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID, sizeDefinitionID, finishingMethodID, priceType);
    }
	
	public void deleteSPChargeAtCustomerLevel(long customerID, long specialChargeID) throws ServerArchipelException {
		pdCustomerSpecialCharge.remove(customerID, specialChargeID);
	}

	public ArrayList getActiveContractCustomersEligibleForSPChargeDeletion(long contractID, long specialChargeID) throws ServerArchipelException {
		return pdCustomerSpecialCharge.allActiveCustomersWithSpecialCharge(contractID, specialChargeID);
	}
	
	public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
		// The flag returned is true only when the product line had several auto-soil rows, all
		// zero, before the delivery line was added, and no longer does afterwards.
		boolean isAutoSoilBefore = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
		final long id = addStandardDeliveryLine(sdl, false, routeAssistantTransactionID);
		final boolean isAutoSoilAfter = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
		final boolean z = isAutoSoilBefore && !isAutoSoilAfter;
		return new DTONumberBoolean(id, z);
	}
	
	public void storeAutoSoilQuantities(long plpcID, long plpdID, List<Byte> dayList) throws ServerArchipelException {
		// Existing quantities are always removed first, so the day list fully replaces them.
		pdAutoSoilQuantity.removeAutoSoilQuantities(plpcID);
		// Auto-soil is switched off when there are no days, or when a positive plpdID has zero
		// total rental adjustments; no new quantities are stored then.
		if (ABSCollectionsUtils.isEmpty(dayList) || (plpdID > 0 && pdRentalQuantityAdjustment.isTotalRentalQtyAdjustmentsZero(plpdID))) {
			pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER","AUTOSOIL", plpcID, "0");
		} else {
			// The AUTOSOIL column is only set to 1 for a negative plpdID; for a positive one the
			// column is left unchanged.
			if (plpdID < 0) {
				pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER","AUTOSOIL", plpcID, "1");
			}
			pdAutoSoilQuantity.recreateAutoSoilQuantities(plpcID, dayList);
		}
	}
	
	public String checkContractCustomerStartDate(ContractCustomer contractCustomer, long lnewStartDate, long loldStartDate) throws ServerArchipelException {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		Date newStartDate = ABSDateUtils.fromLongToDate(lnewStartDate);
		Contract contract = contractCustomer.getContract();
		// The new start date must lie within the contract period; both limits are inclusive. A
		// non-null return is the error message and means nothing was changed.
		if (newStartDate.before(contract.getStartDate())) {
			return res.getString("msgStartDateLess");
		}
		if (newStartDate.after(contract.getEndDate())) {
			return res.getString("msgStartDateGreater");
		}
		Date oldStartDate = ABSDateUtils.fromLongToDate(loldStartDate);
		// Dependent start dates move from the old date to the new one only after both checks have
		// passed.
		pdContractPOCustomer.updateContractPOCustomersStartDate(contractCustomer, newStartDate, oldStartDate);
		pdPriceListPerCustomer.updatePriceListsPerCustomersStartDate(contractCustomer, newStartDate, oldStartDate);
		pdProductListPerCustomer.updateDateActiveForPLPC(newStartDate, oldStartDate);
		pdStandardDeliveryLine.updateDateActiveForSDVL(newStartDate, oldStartDate);

		return null;
	}

	public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
		// Without the special size module or an eligible setting the price counts as standard, so
		// the result is true.
		if (PriceControlAccess.isEligibleForSizeBillingSurcharge(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE), systemSettingsAndModulesMgr.getIntSettingValue("SIZEBILLINGGROUPPRICECTL"), priceType)) {
			return Main.getBean(PricesPDHelper.class).checkSizeBillingGroupStandard(priceType, price);
		}
		return true;
	}

	public void deleteNotStandardSizeBillingGroupPrice(int priceType, GenericPrice price) throws ServerArchipelException {
		if (PriceControlAccess.isEligibleForSizeBillingSurcharge(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE), systemSettingsAndModulesMgr.getIntSettingValue("SIZEBILLINGGROUPPRICECTL"), priceType)) {
			Main.getBean(PricesPDHelper.class).deleteNotStandardSizeBillingGroupPrices(priceType, price);
		}
	}
}
