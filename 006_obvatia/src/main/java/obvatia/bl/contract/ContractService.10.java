package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.PDCompliancyGroupAttributes;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductImageCare;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.customer.PDGeneralRentPrice;
import obvatia.dal.customer.PDGeneralReplacementPrice;
import obvatia.dal.customer.PDGeneralSalesPrice;
import obvatia.dal.customer.PDGeneralWashPrice;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private PDProductListPerCustomer         pdProductListPerCustomer;
    private PDSizeDefinition                 pdSizeDefinition;
    private PDGeneralRentPrice               pdGeneralRentPrice;
    private PDGeneralSalesPrice              pdGeneralSalesPrice;
    private PDGeneralReplacementPrice        pdGeneralReplacementPrice;
    private PDGeneralWashPrice               pdGeneralWashPrice;
    private PDContractProduct                pdContractProduct;
    private PDContractProductAddBilling      pdContractProductAddBilling;
    private PDContractProductBilling         pdContractProductBilling;
    private PDCompliancyGroupAttributes      pdCompliancyGroupAttributes;
    private PDContractProductOrderDelivery   pdContractProductOrderDelivery;
    private PDContractProductMiscellaneous   pdContractProductMiscellaneous;
    private PDContractProductBgProtection    pdContractProductBgProtection;
    private PDContractProductImageCare       pdContractProductImageCare;

    /**
     * Retrieves all available contract sizes for a given customer and product combination.
     * 
     * @param customerID The ID of the customer
     * @param productID The ID of the product
     * @return ArrayList of SizeDefinition objects representing available sizes
     * @throws ServerArchipelException if an error occurs during retrieval
     */
    public ArrayList<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID)
            throws ServerArchipelException {
        ArrayList<SizeDefinition> productContractSizeDefList = null;
        Date deliveryDate = Date.valueOf(LocalDate.now());
        boolean foundStar = pdProductListPerCustomer.existActivePLPC(customerID, productID, pdSizeDefinition.getSizeStarID(), deliveryDate);
        if(foundStar)
        {
            productContractSizeDefList = (ArrayList<SizeDefinition>) pdSizeDefinition.getAllSizesFromProductSizeWhenPlpcSizeStarExists(customerID,productID);
        }
        else{
            productContractSizeDefList = (ArrayList<SizeDefinition>) pdSizeDefinition.getAllSizesFromPlpcWhenSizeStarNotExists(customerID, productID, deliveryDate);
        }
        return productContractSizeDefList;
    }
    /**
     * Validates prices required for releasing a contract product.
     * 
     * Checks if all required price lists (Rent, Sales, Wash, Replacement) exist and have prices
     * required for the specific contract product configuration.
     * 
     * @param contractProductBilling The contract product billing information containing usage types
     * @param res Resource bundle for localized error messages
     * @return Error message if any required prices are missing, null if validation passes
     * @throws ServerArchipelException if price validation fails due to internal error
     */
    public String pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res) throws ServerArchipelException {
        
        // Create contract product object and determine if merchandise is MBYO type
        ContractProduct cp = new ContractProduct(contractProductBilling.getID());
        ContractProductOrderDelivery cpod = loadContractProductOrderAndDelivery(contractProductBilling);
        if(cpod==null)
            return res.getString("msgMissingContractProductOrderDelivery");
        // This must be read before the loads below. Without an order and delivery record the
        // method has already returned with a message.
        boolean isMBYO = cpod.getAllowReturnToStock() == 4;

        // Load detailed product and billing information
        pdContractProduct.loadInfo(cp);
        // loadInfo fills in the billing object passed by the caller. The product and start date
        // are then copied from the contract product, so the validators and the dummy PLPC can see
        // them.
        pdContractProductBilling.loadInfo(contractProductBilling);
        contractProductBilling.setProduct(cp.getProduct());
        contractProductBilling.setStartDate(cp.getStartDate());

        // Create dummy PLPC (Product List Per Customer) for price validation
        ProductListPerCustomer plpc = createDummyPLPC(cp, contractProductBilling);

        // Get all price lists for the contract
        List<GeneralPriceList> priceLists =
                getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());

        // Categorize price lists by type
        List<GeneralPriceList> rentList =
                priceLists.stream().filter(el -> el.getPriceType() == 2).collect(Collectors.toList());
        List<GeneralPriceList> washList =
                priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
        List<GeneralPriceList> salesList =
                priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
        List<GeneralPriceList> replaceList =
                priceLists.stream().filter(el -> el.getPriceType() == 3).collect(Collectors.toList());

        // Check if Rent Prices needs to be validated
        String errorMessage = null;
        // With no rent price list on the contract, validation runs against an empty list. The
        // product is then rejected only when its billing settings require a rent price.
        if (rentList.isEmpty()) {
            errorMessage =
                    validateRentPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
        }
        // Each rent price list is tried in turn. The loop stops at the first list that returns
        // prices and passes validation. If every list fails, errorMessage keeps the result of the
        // last list tried.
        for (GeneralPriceList priceList : rentList) {
            List<GeneralRentPrice> rentPricesList = pdGeneralRentPrice.getGeneralRentPriceList(priceList, plpc);
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPricesList);
            if (!rentPricesList.isEmpty() && errorMessage == null)
                break;
        }
        if (errorMessage != null)
            return errorMessage;

        // If wash prices needs to be validated
        if (washList.isEmpty()) {
            errorMessage =
                    validateWashPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
        }
        // The wash price type is taken from the dummy PLPC. That PLPC carries the price usage and
        // the COG charge setting from the billing record.
        for (GeneralPriceList priceList : washList) {
            List<GeneralWashPrice> washPricesList =
                    pdGeneralWashPrice.getGeneralWashPriceList(priceList, plpc,getWashPriceType(plpc));
            errorMessage =
                    validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPricesList);
            if (!washPricesList.isEmpty() && errorMessage == null)
                break;
        }
        if (errorMessage != null)
            return errorMessage;
        // If sales prices needs to be validated
        if (salesList.isEmpty()) {
                errorMessage=
                        validateSalesPriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>(),cpod);
           }
        for (GeneralPriceList priceList : salesList) {
            List<GeneralSalesPrice> salePricesList = pdGeneralSalesPrice.getGeneralSalesPrices(priceList, plpc);
            errorMessage =
                    validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePricesList,cpod);
            if (!salePricesList.isEmpty() && errorMessage == null) 
                break;
        }
        if (errorMessage != null)
            return errorMessage;

        // If prices of replacement types needs to be validated, in case of MBYO
        if(isMBYO)
        {
            if(replaceList.isEmpty()) {
                errorMessage=
                        validateReplacePriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>());
            }
            for(GeneralPriceList priceList:replaceList) {
                List<GeneralReplacementPrice> replacePrice=
                        pdGeneralReplacementPrice.getGeneralReplacementPricesList(priceList, plpc);
                errorMessage=validateReplacePriceForReleaseContractProduct(contractProductBilling, res,replacePrice);
                // Unlike the other loops, this one stops on a non-null list, even an empty one,
                // when validation passes. Billing method 4 passes with an empty list, so the first
                // price list found ends the search.
                if (replacePrice!= null && errorMessage == null) 
                    break;
            }
            if (errorMessage != null)
                return errorMessage;        
        }

        // When this line is reached every check has passed, so the value returned is null.
        return errorMessage;
    }
/**
 * Loads order delivery information for a contract product.
 * Returns null if no order delivery record exists.
 * @param contractProductBilling The contract product billing containing the ID
 * @return ContractProductOrderDelivery object or null if not found
 * @throws ServerArchipelException if a database error occurs
 */
private ContractProductOrderDelivery loadContractProductOrderAndDelivery(
        ContractProductBilling contractProductBilling) throws ServerArchipelException {
    ContractProductOrderDelivery cpod =
            new ContractProductOrderDelivery(contractProductBilling.getID());
    try {
        // A missing record is reported as null rather than as an exception. The caller turns that
        // null into the msgMissingContractProductOrderDelivery message.
        pdContractProductOrderDelivery.loadInfo(cpod, false);
        return cpod;
    } catch (NoDataFoundException e) {
        return null;
    }
}
/**
 * Determines which wash price type to look up for the given PLPC.
 */
private int getWashPriceType(ProductListPerCustomer plpc) {
    // Mapping: price usage 1 gives type 4; COG charge 1 or 3 gives type 2; anything else gives 1.
    // Price usage is checked first, so a PLPC with price usage 1 and COG charge 3 gets type 4.
    int washPriceType = 1;
    if (plpc.getPriceUsage() == 1) {
        washPriceType = 4;
    } else if (plpc.getChargeWashesOnlyForCOG() == 1
            || plpc.getChargeWashesOnlyForCOG() == 3) {
        washPriceType = 2;
    }
    return washPriceType;
}
/**
 * Gets a PricesPDHelper bean instance from Spring context.
 * @return PricesPDHelper instance
 */
    public PricesPDHelper getPricesPDHelper() {
        return Main.getBean(PricesPDHelper.class);
    }

    /**
     * Validates sales prices for releasing a contract product.
     * Checks if sales price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method and merchandise type
     * @param res the resource bundle for error messages
     * 
     * @param salesPricesList the list of sales prices to validate
     * @param cpod the order and delivery settings of the contract product
     * @return error message if sales price is missing, null otherwise
     */
    public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralSalesPrice> salesPricesList,ContractProductOrderDelivery cpod) {
        // The sales price is required only under billing method 4, and only when the merchandise
        // type is 3 or the product is sold automatically.
        if (contractProductBilling.getBillingMethod() == 4
                && (contractProductBilling.getProduct().getTypeOfMerchandise() == 3
                || cpod.isAutomaticSales())
                && salesPricesList.isEmpty()) {
            return res.getString("msgMissingSalePrice");
        }
        return null;
    }

    /**
     * Validates wash prices for releasing a contract product.
     * Checks if wash price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method, merchandise type and COG charge
     * @param res the resource bundle for error messages
     * 
     * @param washPricesList the list of wash prices to validate
     * @return error message if wash price is missing, null otherwise
     */
    public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralWashPrice> washPricesList) {

        // A missing wash price is an error only if billing method 4 or billing method 3 requires
        // one. Otherwise an empty list passes.
        if ((needsWashPriceForBm4(contractProductBilling)
                || needsWashPriceForBM3(contractProductBilling))
                && washPricesList.isEmpty()) {
            return res.getString("msgMissingWashPrice");
        }
        return null;
    }

    private boolean needsWashPriceForBM3(ContractProductBilling contractProductBilling) {
        return contractProductBilling.getBillingMethod() == 3
                && (contractProductBilling.getPriceUsage() == 1
                || contractProductBilling.getPriceUsage() == 3);
    }

    private boolean needsWashPriceForBm4(ContractProductBilling contractProductBilling) {
        // Merchandise types below 3 need a wash price under method 4, unless the COG charge
        // setting is 4.
        return contractProductBilling.getBillingMethod() == 4
                && (contractProductBilling.getProduct().getTypeOfMerchandise() < 3)
                && (contractProductBilling.getChargeWashesOnlyForCOG() != 4);
    }

    /**
     * Validates rent prices for releasing a contract product.
     * Checks if rent price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method and merchandise type
     * @param res the resource bundle for error messages
     * 
     * @param rentPricesList the list of rent prices to validate
     * @return error message if rent price is missing, null otherwise
     */
    public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralRentPrice> rentPricesList) {
        // Billing methods 1, 2 and 6 always need a rent price. Method 3 needs one only for certain
        // price usages; methods 4 and 5 never do.
        if ((contractProductBilling.getBillingMethod() == 1
                || contractProductBilling.getBillingMethod() == 2
                || needsRentPriceForBM3(contractProductBilling)
                || contractProductBilling.getBillingMethod() == 6)
                && rentPricesList.isEmpty()) {
            return res.getString("msgMissingRentPrice");
        }
        return null;
    }

    private boolean needsRentPriceForBM3(ContractProductBilling contractProductBilling) {
        // Under billing method 3, price usage 1 requires both rent and wash prices, 2 only rent,
        // and 3 only wash.
        return contractProductBilling.getBillingMethod() == 3
                && (contractProductBilling.getPriceUsage() == 1
                || contractProductBilling.getPriceUsage() == 2);
    }

    /**
     * Validates replacement prices for releasing a contract product.
     * Checks if replacement prices list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing containing the billing method
     * @param res the resource bundle for error messages
     * 
     * @param replacePriceList the list of replacement prices
     * @return error message if replacement price is missing, null otherwise
     */
    public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralReplacementPrice> replacePriceList) {
        // Billing method 4 never needs a replacement price. Any other method fails on a null or
        // empty list.
        if(contractProductBilling.getBillingMethod()==4)
            return null;
        else if((replacePriceList==null||replacePriceList.isEmpty()))
            return res.getString("msgMissingReplacementPrice");
        return null;
    }

    /**
     * Creates a dummy ProductListPerCustomer object for price validation purposes.
     * 
     * @param cp ContractProduct with product and date information
     * @param cpb ContractProductBilling with billing configuration
     * @return ProductListPerCustomer object populated with contract and billing data
     */
    public ProductListPerCustomer createDummyPLPC(final ContractProduct cp,
                                            final ContractProductBilling cpb) {
        final ProductListPerCustomer plpc = new ProductListPerCustomer();
        // With no product, an empty PLPC is returned and the billing settings are not copied.
        if (cp.getProduct() != null) {
            plpc.setProduct(cp.getProduct());
            plpc.setSizeDefinition(cp.getSizeDefinition());
            plpc.setFinishingMethod(cp.getFinishingMethod());
            plpc.setBillingMethod(cpb.getBillingMethod());
            plpc.setDateActive(cp.getStartDate());
            plpc.setDateInactive(cp.getEndDate());
            plpc.setChangesPerWeek(cpb.isChangesPerWeek());
            plpc.setPriceUsage(cpb.getPriceUsage());
            plpc.setInventoryBillingType(cpb.getInventoryBillingType());
            plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
            plpc.setInvoiceFreqRelatedRentPrice(cpb.isInvoiceFreqRelatedRentPrice());
            plpc.setChargeWashesOnlyForCOG(cpb.getChargeWashesOnlyForCOG());
        }
        return plpc;
    }

    /**
     * Creates a dummy ProductListPerCustomer object for price validation.
     * 
     * @param c Contract with start/end date information
     * @param p Product information
     * @return ProductListPerCustomer object populated with contract dates and product
     */
    public ProductListPerCustomer createDummyPLPC(Contract c, Product p) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (p != null) {
            plpc.setProduct(p);
            plpc.setDateActive(c.getStartDate());
            plpc.setDateInactive(c.getEndDate());
        }
        return plpc;
    }
/**
 * Adds all compliance group attributes to a contract.
 * Groups: 10, 11, 12 and 13.
 * @param contractID The ID of the contract to add attributes to
 * @throws ServerArchipelException if a database error occurs
 */
public void addAllGroupAttributesToContract(long contractID) throws ServerArchipelException
    {
        List<Integer> groupNumbers = new ArrayList<Integer>();
        groupNumbers.add(Integer.valueOf(10));
        groupNumbers.add(Integer.valueOf(11));
        groupNumbers.add(Integer.valueOf(12));
        groupNumbers.add(Integer.valueOf(13));
    
        SelectionCriteria sc = new SelectionCriteria();
        // Only attributes in groups 10 to 13 with sequence number 0 are selected.
        sc.addCondition("groupNumber",17,groupNumbers, 9);
        sc.addCondition("sequenceNumber",3, Integer.valueOf(0), 9);
    
        ArrayList<ContractAttribute> contractAttributes = new ArrayList<ContractAttribute>();
        try
        {
            contractAttributes = genericGetAll(sc, ContractAttribute.class);
        }
        catch (ServerArchipelException e)
        {
            // A lookup failure is passed to the handler and does not propagate. No attributes are
            // stored in that case.
            ExceptionHandler.handle(e);
        }
    
        if (contractAttributes != null && !contractAttributes.isEmpty())
        {
            ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<CompliancyGroupAttributes>();
            for (ContractAttribute contractAttribute : contractAttributes)
            {
                CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
                compliancyAttribute.setContract(new Contract(contractID));
                // Flag 'I' marks each row for insertion by storeAll.
                compliancyAttribute.setDbFlag('I');
                groupAttributes.add(compliancyAttribute);
            }
            pdCompliancyGroupAttributes.storeAll(contractID,groupAttributes);
        }
    }
    /**
 * Validates that a contract product is ready for release.
 * 
 * Checks billing method, residual value scheme, sales person, and price configurations.
 * 
 * @param contractProductID The ID of the contract product to validate
 * @return Error message if validation fails, null if validation passes
 * @throws ServerArchipelException if database error occurs during validation
 */
public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {
    ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
    // IDs of zero or below are rejected before any database access.
    if (contractProductID <= 0) {
        return res.getString("msgInvalidContractProduct");
    }
    ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
    ContractProductMiscellaneous cpm = pdContractProductMiscellaneous.getMinimalInfo(contractProductID);
    // The miscellaneous record is loaded before this null check. It is used only later, by the
    // sales person check.
    if (contractProductBilling == null) {
        return res.getString("msgMissingContractProductBilling");
    }
    if (contractProductBilling.getBillingMethod() == -1) {
        return res.getString("msgMissingBillingMethod");
    }
    // Every billing method except 5 needs a residual value scheme.
    if (contractProductBilling.getBillingMethod() != 5
            && !pdContractProductAddBilling.existsResidualValueScheme(contractProductID)) {
        return res.getString("msgMissingResValueScheme");
    }
    // A COG charge setting of 4 is allowed only for products sold automatically.
    if (contractProductBilling.getChargeWashesOnlyForCOG() == 4
            && !pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)) {
        return res.getString("msgInvalidSalesProduct");
    }
    // A sales employee is required when extended commission is active, or when sales persons are
    // kept without the zip sales employee module.
    if (((hasModuleCommission() && isCommissionExtended())
            || (!hasModuleZipSalesEmployee() && isKeepSalesPersonEnabled()))
            && (cpm.getSalesEmployee() == null))
        return res.getString("msgMissingSalesPerson");
    // Price checks run last, after the cheaper record checks have passed.
    return pricesValidationForReleaseProduct(contractProductBilling, res);
}
/**
 * Releases a contract product after validating all required fields.
 * @param contractproductID The ID of the contract product to release
 * @throws ServerArchipelException if a database error occurs
 * @throws ContractProductValidationException if validation fails
 */
public void releaseContractProduct(long contractproductID)throws ServerArchipelException, ContractProductValidationException {
    String msg = validateContractProductForRelease(contractproductID);
    if (msg != null)
        throw new ContractProductValidationException(msg);
    // The release flag is set only after validation returns no message.
    pdContractProduct.updateRelease(contractproductID);
}
    /**
 * Stores a list of persistent objects and validates them for contract product release.
 * 
 * @param <T> The type of persistent object
 * @param list The list of objects to store
 * @param contractProductID The ID of the contract product for release validation
 * @return The list of stored objects
 * @throws ServerArchipelException if a database error occurs
 * @throws ContractProductValidationException if validation fails
 */
    @SuppressWarnings("unchecked")
    public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> list,
            long contractProductID) throws ServerArchipelException, ContractProductValidationException {

        for (final T d : list) {
            final IPersistenceDelegate<T> pdTable;
            pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
            // Each object is reloaded after storing, so the returned list reflects what was
            // persisted.
            pdTable.store(d);
            pdTable.load(d);
        }

        // Once a product is released, every later change must keep it valid. The changes above are
        // already stored when this check throws.
        if (contractProductID > 0 && pdContractProduct.isReleased(contractProductID)) 
        {
            String msg = validateContractProductForRelease(contractProductID);
            if (msg != null)
                throw new ContractProductValidationException(msg);
        }
        return list;
    }
    /**
 * Retrieves compliance rules for all contract attribute groups.
 * 
 * Returns a map of compliance rules for billing, pricing, logistic,
 * miscellaneous, budget protection, and image care.
 * 
 * @param contractID The ID of the contract
 * @param contractProductID The ID of the contract product
 * @return HashMap mapping group numbers to DTOCompliancyProductAttributes
 * @throws ServerArchipelException if a database error occurs
 */
public HashMap<Integer,DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
    // Groups 10 to 13 get a rule only if the contract has that group. Groups 14 and 15 are always
    // added.
    HashMap<Integer,DTOCompliancyProductAttributes> map = pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);
    DTOCompliancyProductAttributes dtoCompliancyProductAttributes = 
            map.get(10);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(11);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getPricingCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(12);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.getLogisticCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(13);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
    }
    dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
    dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.getBgProtectionCompliancyRuleForContractProduct(
            contractProductID));
    String[] fieldName = new String[1];
    fieldName[0] = IContractFields.FIELDS.PLPC_BUDGET_PROTECTION_FIELD.getName();
    dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
    map.put(14, dtoCompliancyProductAttributes);
    dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
    dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.getImageCareCompliancyRuleForContractProduct(contractProductID));
    fieldName = new String[1];
    fieldName[0] = IContractFields.FIELDS.PLPC_IMAGECARE_FIELD.getName();
    dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
    map.put(15, dtoCompliancyProductAttributes);
    return map;
    
}
/**
 * Retrieves all applicable price types for a product list per customer on the current date.
 * 
 * Returns a Hashtable containing the prices found, keyed by price type.
 * 
 * @param plpc ProductListPerCustomer to get prices for
 * @return Hashtable mapping price type integers to GenericPrice objects
 * @throws ServerArchipelException if a database error occurs
 */
public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
    Hashtable<Integer, GenericPrice> allPrices = new Hashtable<>(4);
    GenericPrice gp;
    Date currDate = Date.valueOf(LocalDate.now());
    PricesPDHelper pricesPDHelper = Main.getBean (PricesPDHelper.class);
    gp = pricesPDHelper.findPrice (2, plpc, currDate, true);
    if (gp != null)
        allPrices.put (2, gp);

    // This switch stays set on the shared helper bean for later calls.
    pricesPDHelper.setWashCOGPriceSeparate(true);
    // COG charge setting 3 looks up price type 100, but the result is still stored under key 1.
    if (plpc.getChargeWashesOnlyForCOG() == 3)
        gp = pricesPDHelper.findPrice (100, plpc, currDate, true);
    else
        gp = pricesPDHelper.findPrice (1, plpc, currDate, true);
    if (gp != null)
        allPrices.put (1, gp);
    // Only rent and wash lookups pass true as the last argument.
    gp = pricesPDHelper.findPrice (3, plpc, currDate, false);
    if (gp != null)
        allPrices.put (3, gp);
    gp = pricesPDHelper.findPrice (4, plpc, currDate, false);
    if (gp != null)
        allPrices.put (4, gp);
    gp = pricesPDHelper.findPrice (9, plpc, currDate, false);
    if (gp != null)
        allPrices.put (9, gp);
    gp = pricesPDHelper.findPrice (104, plpc, currDate, false);
    if (gp != null)
        allPrices.put (104, gp);
    gp = pricesPDHelper.findPrice (105, plpc, currDate, false);
    if (gp != null)
        allPrices.put (105, gp);
    return allPrices;
}

}
