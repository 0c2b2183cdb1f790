package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractDiscountList;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeBillGroupPerProdGroup;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

    private PDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
    private PDProductGroup pdProductGroup;
    private PDGeneralPriceList pdGeneralPriceList;
    private PDContractAttribute pdContractAttribute;
    private PDContractProduct pdContractProduct;
    private PDContractProductAddBilling pdContractProductAddBilling;
    private PDContractProductBilling pdContractProductBilling;
    private PDContractCompliancy pdContractCompliancy;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDContractPriceList pdContractPriceList;

    /**
     * Builds one rent price per size billing group of the product's group. Each entry is a copy of
     * the passed price with that group and its surcharge applied, so the passed price itself keeps
     * its own amount.
     */
    public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
        List<GenericPrice> specialRentPrices = new ArrayList<>();
        // Special prices are only built for the wildcard size code "*" and only when the plant
        // setting enables them for rent prices. Otherwise an empty list is returned and the passed
        // price is left untouched.
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice) generalRentPrice.makeCopy();
                generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalRentPriceCopy.getPrice();
                // Each copy gets the base price raised by its group's surcharge percentage: a
                // price of 80.0 with a surcharge of 25 becomes 80.0 * 125 / 100 = 100.0. A
                // surcharge of 0 leaves the price unchanged, and a negative surcharge lowers it.
                generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialRentPrices.add(generalRentPriceCopy);
            }
            // When the product group has no size billing groups, no copies are built and the
            // passed price loses its size billing group instead. Callers therefore see a changed
            // input object even though the returned list is empty.
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalRentPrice.setSizeBillingGroup(null);
        }
        return specialRentPrices;
    }

    /**
     * Same scheme as the rent variant, but for sales prices. It is gated by the sales flag of the
     * same plant setting.
     */
    public List<GenericPrice> buildSpecialGeneralSalesPrices(long productID, String sizeCode, GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
        List<GenericPrice> specialSalesPrices = new ArrayList<>();
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralSalesPrice generalSalesPriceCopy = (GeneralSalesPrice) generalSalesPrice.makeCopy();
                generalSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalSalesPriceCopy.getPrice();
                generalSalesPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialSalesPrices.add(generalSalesPriceCopy);
            }
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalSalesPrice.setSizeBillingGroup(null);
        }
        return specialSalesPrices;
    }

    /**
     * Same scheme as the rent variant, but for replacement prices. It is gated by the replacement
     * flag of the same plant setting.
     */
    public List<GenericPrice> buildSpecialGeneralReplacementPrices(long productID, String sizeCode, GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
        List<GenericPrice> specialReplacementPrices = new ArrayList<>();
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralReplacementPrice generalReplacementPriceCopy = (GeneralReplacementPrice) generalReplacementPrice.makeCopy();
                generalReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalReplacementPriceCopy.getPrice();
                generalReplacementPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialReplacementPrices.add(generalReplacementPriceCopy);
            }
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalReplacementPrice.setSizeBillingGroup(null);
        }
        return specialReplacementPrices;
    }

    /**
     * Reads the size special charge options of the current business unit's plant. Any failure is
     * only logged and yields 0, which callers pass on to the PriceTypeBySSChargeSpecialSize
     * checks.
     */
    private int getSSSizeSpecialChargeOptions() {
        Plant plant = getSession().getCurrentBusinessUnit().getPlant();
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return 0;
    }

    /**
     * Loads the price lists attached to the contract. A failure is only logged, and the result is
     * then null rather than an empty list.
     */
    public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		List<GeneralPriceList> priceLists = null;
		try {
			priceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return priceLists;
	}

    /**
     * Collects every general price of type 9 from the contract's type 9 price lists. The date
     * range runs from today to the ABS maximum date, and results are appended in price list order.
     */
    public ArrayList<GenericPrice> getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        List<GenericPrice> contractAllPrice = new ArrayList<>();
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
        List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(
                generalPriceList -> generalPriceList.getPriceType() == 9)
                .collect(Collectors.toList());
        Date date = Date.valueOf(LocalDate.now());
        for(GeneralPriceList gpl: contractInsurancePriceLists) {
            contractAllPrice.addAll(getPricesPDHelper().findAllGeneralPrices(9,
                    gpl, plpc, date, ABSDateUtils.getABSMaxDate(), true, true));
        }
        return (ArrayList<GenericPrice>) contractAllPrice;
    }

    /**
     * Returns the first type 9 general price found, scanning the contract's type 9 price lists in
     * load order for today's date. It returns null when no list yields a price.
     */
    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        GenericPrice genericPrice = null;
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(
				generalPriceList -> generalPriceList.getPriceType() == 9)
				.collect(Collectors.toList());
		Date date = Date.valueOf(LocalDate.now());
		for(GeneralPriceList gpl: contractInsurancePriceLists) {
			genericPrice = getPricesPDHelper().findGeneralPrice(9,
					gpl, plpc, date, true, false);
			if(genericPrice != null) return genericPrice;
		}
		return genericPrice;
	}

    /**
     * Starts from the customers that have contract products and narrows down their pricing group
     * flag. A customer stays compliant only if it has a customer price for every attached price
     * type and a discount for every attached discount type. Its loss and SR charge percentages
     * must also match when those attributes are used. The returned DTOs are the same objects, with
     * their flags possibly cleared.
     */
    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID)
            throws ServerArchipelException {
        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);
        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getAllCustomersWithContractProducts(contractID,priceTypeContractAttributes,
                        discountTypeContractAttributes);
        if(ABSCollectionsUtils.isEmpty(commonPricingCompliancy)) return new ArrayList<>();
        // Only customers already flagged compliant are passed to the bulk queries below. The
        // queries are run once for this whole set rather than per customer.
        List<Long> customerIdWithPricingGroupCompliantList = commonPricingCompliancy.stream()
                .filter(DTOCustomerContractCompliancy::isPricingGroupCompliant).map(PersistentObject::getID)
                .collect(Collectors.toList());
        Map<Long, List<Integer>> customerPriceTypeForCPLMap = getCustomerPriceTypeForCPLMap(
                priceTypeContractAttributes, customerIdWithPricingGroupCompliantList);
        Map<Long, List<Integer>> customerPriceTypeForDPLMap = getCustomerPriceTypeForDPLMap(
                discountTypeContractAttributes, customerIdWithPricingGroupCompliantList);
        boolean useLossChargePercentage = priceAttributesForContract.contains(
                IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName());
        boolean useSRChargePercentage = priceAttributesForContract.contains(
                IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName());
        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = getCompliantForChargePercentagesMap(
                contractID, customerIdWithPricingGroupCompliantList, useLossChargePercentage, useSRChargePercentage);
        // These caches map a price or discount type to the compliant customer IDs that have it.
        // Each type is queried at most once across all customers.
        Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice = new HashMap<>();
        Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice = new HashMap<>();
        for(DTOCustomerContractCompliancy customer: commonPricingCompliancy) {
            List<Integer> priceTypeForCPL = customerPriceTypeForCPLMap.get(customer.getID());
            if(!ABSCollectionsUtils.isEmpty(priceTypeForCPL)) {
                checkCustomerPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForCPL, contractID,
                        priceTypeCustIdsHasCustomerPrice, customer);
            }
            List<Integer> priceTypeForDPL = customerPriceTypeForDPLMap.get(customer.getID());
            if(!ABSCollectionsUtils.isEmpty(priceTypeForDPL)) {
                checkDiscountPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForDPL, contractID,
                        priceTypeCustIdsHasCustomerDiscountPrice, customer);
            }
            // This runs after the price and discount list checks. A customer already cleared there
            // is skipped here by the early return.
            checkChargePercentages(customer, compliantForChargePercentagesMap,
                    useLossChargePercentage, useSRChargePercentage);
        }
        return commonPricingCompliancy;
    }



    /**
     * Returns an empty map without querying when the contract has no discount attributes.
     * Customers then skip the discount list check.
     */
    private Map<Long, List<Integer>> getCustomerPriceTypeForDPLMap(List<Integer> discountTypeContractAttributes,
                                                                   List<Long> customerIdWithPricingGroupCompliantList)
            throws ServerArchipelException {
        Map<Long, List<Integer>> customerPriceTypeForDPLMap = new HashMap<>();
        if(!discountTypeContractAttributes.isEmpty()) customerPriceTypeForDPLMap = pdContractPriceList
                .getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes,
                        customerIdWithPricingGroupCompliantList);
        return customerPriceTypeForDPLMap;
    }

    /**
     * Returns an empty map without querying when the contract has no price attributes. Customers
     * then skip the customer price list check.
     */
    private Map<Long, List<Integer>> getCustomerPriceTypeForCPLMap(List<Integer> priceTypeContractAttributes,
                                                                   List<Long> customerIdWithPricingGroupCompliantList)
            throws ServerArchipelException {
        Map<Long, List<Integer>> customerPriceTypeForCPLMap = new HashMap<>();
        if(!priceTypeContractAttributes.isEmpty()) {
            customerPriceTypeForCPLMap = pdContractPriceList.
                    getPriceTypeForCustomersPriceListAttached(priceTypeContractAttributes,
                            customerIdWithPricingGroupCompliantList);
        }
        return customerPriceTypeForCPLMap;
    }

    /**
     * Queries only when at least one charge percentage attribute is in use. Otherwise the empty
     * map makes the charge percentage check a no-op.
     */
    private Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesMap(long contractID,
                                                                                            List<Long> customerIdWithPricingGroupCompliantList,
                                                                                            boolean useLossChargePercentage,
                                                                                            boolean useSRChargePercentage)
            throws ServerArchipelException {
        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = new HashMap<>();
        if(useLossChargePercentage || useSRChargePercentage) {
            compliantForChargePercentagesMap = pdContractPriceList
                    .getCompliantForChargePercentagesInfo(contractID, customerIdWithPricingGroupCompliantList);
        }
        return compliantForChargePercentagesMap;
    }

    private void checkChargePercentages(DTOCustomerContractCompliancy customer,
                                        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap,
                                        boolean useLossChargePercentage, boolean useSRChargePercentage) {
        if(!customer.isPricingGroupCompliant()) return;
        // A customer missing from a non-empty map is treated as compliant. Only a present entry
        // whose counters do not match clears the flag.
        if(!compliantForChargePercentagesMap.isEmpty()) {
            DTOCompliantForChargePercentages dtoCompliantForChargePercentages =
                    compliantForChargePercentagesMap.get(customer.getID());
            boolean isCompliantForChargePercentages = dtoCompliantForChargePercentages == null
                    || isCompliantForChargePercentages(dtoCompliantForChargePercentages,
                    useLossChargePercentage, useSRChargePercentage);
            if(!isCompliantForChargePercentages) customer.setPricingGroup(false);
        }
    }


    /**
     * Each enabled percentage is compliant when its counter equals the counter to match. A
     * disabled percentage counts as compliant, so passing false for both always returns true.
     */
    public boolean isCompliantForChargePercentages(DTOCompliantForChargePercentages dtoCompliantForChargePercentages,
                                                   boolean useLossChargePercentage, boolean useSRChargePercentage) {
        boolean resultLossChargePercentage = true;
        if(useLossChargePercentage) {
            resultLossChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterLossChargePercentage() ==
                    dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
        }
        boolean resultSRChargePercentage = true;
        if(useSRChargePercentage) {
            resultSRChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterSrChargePercentage() ==
                    dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
        }
        return resultLossChargePercentage && resultSRChargePercentage;
    }

    private void checkDiscountPriceLists(List<Long> customerIdWithPricingGroupCompliantList,
                                         List<Integer> priceTypeForDPL, long contractID,
                                         Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice, DTOCustomerContractCompliancy customer)
            throws ServerArchipelException {
        // Customers already cleared are not checked again, which avoids loading discount types for
        // them.
        if(!customer.isPricingGroupCompliant()) return;
        for(Integer discountType: priceTypeForDPL) {
            List<Long> custIdsWithDiscountType = priceTypeCustIdsHasCustomerDiscountPrice.get(discountType);
            if(custIdsWithDiscountType == null) {
                // The lookup covers all compliant customer IDs at once. Its result is cached under
                // the discount type for the customers that follow.
                custIdsWithDiscountType = PDContractDiscountList.hasCustomerDiscountForPriceType(contractID,
                        customerIdWithPricingGroupCompliantList, discountType);
                priceTypeCustIdsHasCustomerDiscountPrice.put(discountType, custIdsWithDiscountType);
            }
            // One missing discount type is enough to clear the flag. The loop stops there, so
            // later types are neither loaded nor cached for this customer.
            if(!custIdsWithDiscountType.contains(customer.getID())) {
                customer.setPricingGroup(false);
                break;
            }
        }
    }

    private void checkCustomerPriceLists(List<Long> customerIdWithPricingGroupCompliantList,
                                         List<Integer> priceTypeForCPL, long contractID,
                                         Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice, DTOCustomerContractCompliancy customer)
            throws ServerArchipelException {
        // Customers already cleared are not checked again, which avoids loading price types for
        // them.
        if(!customer.isPricingGroupCompliant()) return;
        for(Integer priceType: priceTypeForCPL) {
            List<Long> custIdsWithPriceType = priceTypeCustIdsHasCustomerPrice.get(priceType);
            if(custIdsWithPriceType == null) {
                custIdsWithPriceType = pdContractPriceList.hasCustomerPriceForPriceType(contractID,
                        customerIdWithPricingGroupCompliantList, priceType);
                priceTypeCustIdsHasCustomerPrice.put(priceType, custIdsWithPriceType);
            }
            // One missing price type is enough to clear the flag. The remaining types are skipped
            // for this customer.
            if(!custIdsWithPriceType.contains(customer.getID())) {
                customer.setPricingGroup(false);
                break;
            }
        }
    }

    /**
     * Maps attribute names to type codes, filling the two output lists passed in. Rent becomes 2,
     * Wash 1, Sales 4 and Replacement 3 as price types; RentDiscount becomes 2 and WashDiscount 1
     * as discount types. Unknown names are ignored, and repeated names add repeated codes.
     */
    private void getPriceTypesFromAttributes(List<String> priceAttributesForContract,
                                             List<Integer> priceTypeContractAttributes, List<Integer> discountTypeContractAttributes) {
        for(String priceAttribute: priceAttributesForContract) {
            if("RentPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(2);
            } else if("WashPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(1);
            } else if("SalesPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(4);
            } else if("ReplacementPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(3);
            } else if("RentDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(2);
            } else if("WashDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(1);
            }
        }
    }

    /**
     * Returns the add billing record of a contract product, or a fresh object carrying only the ID
     * when loading fails. In both cases the compliancy rule is filled in.
     */
    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException {
        // The contract ID is looked up first because the fallback compliancy rule is defined per
        // contract.
        long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
        ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);
        try {
            pdContractProductAddBilling.load(product, logNoDataFound);
        } catch(Exception ex) {
            // a missing record leaves the new, unloaded object in use
        }
        // A negative rule from the product billing means none is set there. The contract's billing
        // group compliancy is then used instead.
        int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
        if(compliancyRule < 0) {
            compliancyRule = pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID,
                    IContractFields.FIELDS.BILLING_GROUP.getName());
        }
        product.setCompliancyRule(compliancyRule);
        return product;
    }

    /**
     * Updates the add billing record, creating it when none exists yet. The product billing
     * compliancy rule is then updated from it in both cases.
     */
    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling) throws ServerArchipelException {
        try {
            pdContractProductAddBilling.storeInfo(contractProductAddBilling);
        } catch(NoDataFoundException e) {
            //no persistent add billing record exists yet for the contract product, so the passed one is created
            pdContractProductAddBilling.create(contractProductAddBilling);
        }
        //the contract product billing group compliancy rule is synchronized with the add billing compliancy rule
        pdContractProductBilling.updateCompliancyRuleFromAddBilling(contractProductAddBilling.getID(), contractProductAddBilling.getCompliancyRule());
    }

}
