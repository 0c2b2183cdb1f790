package obvatia.bl.billing;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {
   
    private PDCustomer pdCustomer;
    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDSpecialCharge pdSpecialCharge;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDWeighingCategory pdWeighingCategory;
    private PDCustomerActivities pdCustomerActivities;
    protected PDInvoiceHeader pdInvoiceHeader;
    protected PDCostCenterSpecialCharge pdCostCenterSpecialCharge;
    /**
     * Captured when the bean is created, so the instance is tied to the session current at that
     * moment; reusing it from another session would read the wrong plant language and business
     * unit.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    private Country taxableCountry;
    protected boolean hasChargeSpecialSize;
    protected int sizeSpecialChargeOptions;
    private boolean hasVertexTax = false;
    
    public void fillManualPSFMInvoiceLineInfo(InvoiceLineProduct invoiceLineProduct) throws ServerArchipelException {
        Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();    
        long plantLanguageID = plantLanguage.getID();
        ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
        // A type 11 line without a product list entry is left untouched; every other type gets a
        // blank ProductListPerCustomer so the lookup below can still run on product, customer,
        // size and finishing method alone.
        if (invoiceLineProduct.getInvoiceLineType().getType() == 11 && plpc == null) {
            return;
        }
        if (plpc == null) {
            plpc = new ProductListPerCustomer();
        }
        plpc.setProduct(invoiceLineProduct.getProduct());
        plpc.setCustomer(customer);
        plpc.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
        plpc.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
        // Fills custom code, description, billing method and related fields on plpc; the setters
        // below read them back, so this call must come before them.
        pdProductListPerCustomer.loadAdditionalInfoForManualInvoice(plpc, plantLanguageID);
        invoiceLineProduct.setCode(plpc.getCustomCode());
        invoiceLineProduct.setDescription(plpc.getCustomDescription());
        invoiceLineProduct.setExtend(true);
        invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());
        // billing method
        if (invoiceLineProduct.getPLPC() == null && invoiceLineProduct.getInvoiceLineType().getType() == 1 &&
                invoiceLineProduct.getRelatedProduct() == 2) {
            invoiceLineProduct.setBillingMethod(9);
        } else {
            invoiceLineProduct.setBillingMethod(plpc.getBillingMethod());
        }
        invoiceLineProduct.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
        invoiceLineProduct.setSoilCountMethod(plpc.getSoilCountMethod());
        // Manual lines always start with zero soil and abused quantities, whatever the product
        // list says.
        invoiceLineProduct.setSoilQuantity(0L);
        invoiceLineProduct.setAbusedQuantity(0L);
        invoiceLineProduct.setProductGroup(plpc.getProduct().getProductGroup());
        // Runs before the tax group is filled, but it reads the line price, so the price must
        // already be set for the special-size check to see it.
        setSpecialSizeGroupPrice(invoiceLineProduct, plpc);
        fillRelatedTaxGroup(invoiceLineProduct, invoiceLineProduct.getProduct().getID());
        // set the business unit responsible for processing the item
        if (invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency() != null && 
                invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency().getID() == 200L) {
            // An ID of -1 marks an entry that was never stored, so the processing unit is then
            // looked up by customer and product instead of by PLPC ID.
            if (invoiceLineProduct.getPLPC() != null && invoiceLineProduct.getPLPC().getID() != -1L){
                invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForPLPC(plpc.getID())));
            } else {
                invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID())));
            }
        }
    }
    
    /**
     * Only line types 1, 5 and 7 carry a special-size price, mapped to price types 2, 4 and 3
     * respectively; other types leave the flag unchanged.
     */
    private void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLineProduct, ProductListPerCustomer plpc) throws ServerArchipelException {
        switch (invoiceLineProduct.getInvoiceLineType().getType()) {
            case 1 :
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 2);
                break;
            case 5 :
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 4);
                break;
            case 7 : 
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 3);
                break;
        }
    }
    
    private void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine, ProductListPerCustomer plpc,
            InvoiceHeader invoiceHeader, int priceType) throws ServerArchipelException {
        if (useSpecialCharge(invoiceHeader.getCustomer(), priceType)) {
            invoiceLine.setSpecialSizeGroupPrice(Main.getBean(PricesPDHelper.class).isSpecialPrice(plpc,
                    invoiceHeader.getInvoiceDate(), invoiceLine.getPrice(), priceType));
        }
    }
    
    /**
     * A failure reading the customer setting is passed to the handler and treated as false, so the
     * special-size price is then skipped rather than aborting the line.
     */
    private boolean useSpecialCharge(Customer customer, int priceType) throws ServerArchipelException {
        boolean customerUsesSurchargePricing = false;
        try {
            customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customer.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return hasChargeSpecialSize && customerUsesSurchargePricing && getSSChargeSpecialSizeForPriceType(priceType);
    }
    
    /**
     * Price types other than 2, 3 and 4 never use the special-size charge.
     */
    private boolean getSSChargeSpecialSizeForPriceType(int priceType) {
        switch(priceType) {
            case 2 :
                return PriceTypeBySSChargeSpecialSize.isForRentPrice(sizeSpecialChargeOptions);
            case 3 :
                return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(sizeSpecialChargeOptions);
            case 4 :
                return PriceTypeBySSChargeSpecialSize.isForSalesPrice(sizeSpecialChargeOptions);
        }
        return false;
    }
    
    public void fillRelatedTaxGroup(InvoiceLine invoiceLine, long idToFilterTaxGroups) throws ServerArchipelException {
        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
        // With Vertex tax only type 16 lines get a tax group here; all other lines return with
        // their tax group unchanged, unlike the branch below which clears it first.
        if (hasVertexTax) {
            if (invoiceLine.getInvoiceLineType().getType() == 16) {
                invoiceLine.setTaxGroup(getApplicableTaxGroup(5, idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, null));
            }
            return;
        }
        InvoiceLineType invoiceLineType = invoiceLine.getInvoiceLineType();
        // Cleared first so every early return below leaves the line with no tax group rather than
        // a stale one.
        invoiceLine.setTaxGroup(null);
        if (!customer.isTaxable()) {// customer is not to be taxed
            return;
        }
        if (taxableCountry == null) {// no valid country exists for tax  
            return;
        }
        int taxType = invoiceLineType.getTaxType();
        // 0 indicates that the invoice line is not associated with any tax groups (OK for default tax definition)
        // but it is not acceptable for tax definition per USA states 
        if (isTaxDefinitionUS() && taxType == 0) {
            return;
        }
        TaxGroup taxGroup = null;
        int type = invoiceLineType.getType();
        switch (type) {
            case 2 :
            case 1 :
            case 11 :
            case 7 :
            case 8 :
            case 5 :
            case 26 :
            case 30 :
                int taxGroupType = 2;
                // These product-like line types look up a group-type 2 tax group with a
                // customer-specific tax type derived from line type and subtype.
                taxGroup = getApplicableTaxGroup(taxGroupType, 
                        idToFilterTaxGroups,
                        taxableCountry.getID(), customer.getID(), 
                        AbstractInvoiceGenerator_OldMechanism.getTaxTypeForCustomerSpecificTax(type, invoiceLine.getInvoiceLineSubType()), null);
                break;
            case 3 :
            case 4 :
                // Types 3 and 4 pass the invoice end date, so the group valid on that date is
                // used.
                taxGroup = getApplicableTaxGroup(3,
                        idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0,
                        invoiceLine.getInvoiceHeader().getEndDate());
                break;
            // Types 15 and 17 fall through to the subtype map and the general lookup after the
            // switch.
            case 17 :
            case 15 :
                break;
            case 16 :
                taxGroup = getApplicableTaxGroup(5,
                        idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, null);
                break;
            default :
                // The trailing true argument selects a different overload from the fallback call
                // below, which is only tried when both it and the subtype map give nothing.
                taxGroup = getApplicableTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null, true);
                if (taxGroup == null) {
                    HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(taxableCountry.getID());
                    if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
                        // Keys have the form type*subtype, for example "9*2" for type 9, subtype
                        // 2.
                        String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
                        taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
                    }
                    if (taxGroup == null) {
                        taxGroup = getApplicableTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null);
                    }
                }
        }
        // Last resorts for any branch that found nothing: the subtype map, then the group-type 4
        // group for the line type and taxable country.
        if (taxGroup == null) {
            HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(taxableCountry.getID());
            if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
                String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
                taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
            }
            if (taxGroup == null) {
                taxGroup = pdTaxGroup.getRelatedTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID());
            }
        }
        if (taxGroup == null) {// no tax group defined
            return;
        }
        // The group found for the taxable country is swapped for the group with the same code in
        // the customer's own country; a missing match (ID 0 or below) stops invoice creation.
        TaxGroup taxGroupForDelToCust = getTaxGroupForCode(taxGroup.getCode(), customer.getCountry().getID());
        if (taxGroupForDelToCust.getID() <= 0) {
            throw new ServerArchipelException("\nInvoice cannot be created.", "Tax group " 
                    + taxGroup.getCode() + " is not defined for the country of the del to customer " + customer.getNumber());
        }
        // Under per-state US tax, a group not linked to the customer's state for this line type is
        // left unset instead of raising an error.
        if (isTaxDefinitionUS() && customer.getStates() != null 
                && !pdTaxGroup.existsTaxGroupForStateAndInvLineType(customer.getStates().getID(), invoiceLineType.getID(), taxGroupForDelToCust.getID())) {
            return;
        }    
        invoiceLine.setTaxGroup(taxGroupForDelToCust);    
    }
    
    public void fillManualWEIGHTInvoiceLineInfo(InvoiceLineProduct invoiceLineProduct) throws ServerArchipelException {
        Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
        long plantLanguageID = plantLanguage.getID();
        long customerLanguageID = customer.getLanguage().getID();
        WeighingCategory weighingCategory = invoiceLineProduct.getWeighingCategory();
        // Loads code and description in both plant and customer language before they are copied
        // onto the line.
        pdWeighingCategory.loadAdditionalInfoForManualInvoice(weighingCategory, plantLanguageID, customerLanguageID);
        invoiceLineProduct.setCode(weighingCategory.getCode());
        invoiceLineProduct.setDescription(weighingCategory.getStrDescription());
        invoiceLineProduct.setExtend(true);
        invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());
        // The weighing category ID, not a product ID, filters the tax groups for weight lines.
        fillRelatedTaxGroup(invoiceLineProduct, weighingCategory.getID());
        invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForWeighingCategory(customer.getID(), weighingCategory.getID())));
    }
    
    public void fillManualMinimumInvoiceAmountInvoiceLineInfo(InvoiceLine invoiceLine, 
            BusinessUnit invoiceProcessingBU) throws ServerArchipelException {
        // The line type is set before the tax group is filled, because the lookup depends on the
        // type; a generated minimum line never counts toward the minimum itself.
        invoiceLine.setInvoiceLineType(getInvoiceLineTypeMIN());
        invoiceLine.setSubjectToMinimum(false);
        invoiceLine.setTurnoverGroup(null);
        invoiceLine.setGenerated(true);
        fillRelatedTaxGroup(invoiceLine, 0);
        invoiceLine.setProcessingBusinessUnit(invoiceProcessingBU);
    }
    
    public void fillManualMiscellaneousInvoiceLineInfo(InvoiceLineVarious invoiceLineVarious, 
            BusinessUnit invoiceProcessingBU) throws ServerArchipelException {
        // A single space is used for code and description instead of leaving them empty.
        invoiceLineVarious.setCode(" ");
        invoiceLineVarious.setDescription(" ");
        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc());
        fillRelatedTaxGroup(invoiceLineVarious, 0);
        invoiceLineVarious.setProcessingBusinessUnit(invoiceProcessingBU);
    }
    
    /**
     * Returns the customer's special charges that also apply to this line's product, weighing
     * category or line type, or null when none remain. The customer list is filtered in place with
     * remove and retainAll.
     */
    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (invoiceLine == null || invoiceLine.getInvoiceHeader() == null) {
            return null;
        }
        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
        Date invoiceDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
        // A header without a customer is reloaded, and the customer is reloaded too when it has no
        // special charges for the invoice date.
        if (customer == null) {
            pdInvoiceHeader.load(invoiceLine.getInvoiceHeader());
            if (invoiceLine.getInvoiceHeader().getCustomer() != null && 
                    (invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate) == null
                    || invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate).isEmpty())) {
                pdCustomer.load(invoiceLine.getInvoiceHeader().getCustomer());
            }
            customer = invoiceLine.getInvoiceHeader().getCustomer();
        }
        List<SpecialCharge> customerSpecialCharges = customer.getAllSpecialChargesForManualIH(invoiceDate);
        if (customerSpecialCharges != null && invoiceLine.getInvoiceHeader().getCostCenter() != null && 
                invoiceLine.getInvoiceHeader().getCostCenter().isSpecificSpecialCharge()) {
            // With a cost-centre-specific setup, only charges linked to that cost centre are kept.
            Iterator<SpecialCharge> it = customerSpecialCharges.iterator();
            while (it.hasNext()) {
                SpecialCharge customerSpecialCharge = it.next();
                if (!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceLine.getInvoiceHeader().getCostCenter().getID(), customerSpecialCharge.getID())) {
                    it.remove();
                }
            }
        }
        if (customerSpecialCharges == null || customerSpecialCharges.isEmpty()) {
            return null;
        }
        int type = invoiceLine.getInvoiceLineType().getType();
        List productSpecialCharges = null;
        if (invoiceLine instanceof InvoiceLineProduct) {
            InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
            // Types 1, 2 and 5 use the charges of the product and finishing method; a missing
            // product or method gives an empty list, so only line-type charges can match.
            if (type == 1 || type == 2 || type == 5) {
                if (invoiceLineProduct.getProduct() != null && invoiceLineProduct.getFinishingMethod() != null) {
                    productSpecialCharges = pdProductFinishingMethod.loadRelatedSpecialCharges(invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getFinishingMethod().getID(), 0);
                } else {
                    productSpecialCharges = new ArrayList<SpecialCharge>();
                }
            }
            // Types 3 and 4 take the charges linked to the line's weighing category.
            if (type == 4 || type == 3) {
                productSpecialCharges = pdSpecialCharge.loadRelatedChildren("select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " + 
                        " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", invoiceLineProduct.getWeighingCategory().getID(), "obvatia.bl.billing.SpecialCharge");
            }
        }
        if (invoiceLine instanceof InvoiceLineVarious) {
        }
        if (invoiceLine.getInvoiceLineType().isDefineSpecialCharge()) {
            ArrayList invoiceLineTypeSpecialCharges = pdInvoiceLineType.getInvLineTypeSpecialCharges((int) invoiceLine.getInvoiceLineType().getID());
            // Charges defined on the line type are added to the product charges before
            // intersecting.
            productSpecialCharges = PersistentObject.union(productSpecialCharges, invoiceLineTypeSpecialCharges);
        }
        if (productSpecialCharges == null || productSpecialCharges.isEmpty()) {
            return null;
        }
        // Keeps only the customer charges also present in the product list, so the result is their
        // intersection.
        customerSpecialCharges.retainAll(productSpecialCharges);
        
        InvoiceLineUtilityBean invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
        customerSpecialCharges = invoiceLineUtilityBean.getSpecialChargesBasedOnProductGroup(invoiceLine, customerSpecialCharges, isSettlementActive());
        
        return customerSpecialCharges;
    }

    public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
        updatePercentageSpecialChargeLines(invoiceLine, alsoCreate, updateTaxLines, null, null, false);
    }

    public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines,
            List<PriceListPerCustomer> specialChargePriceLists, boolean priceSetAtClientLevel) throws ServerArchipelException {
        updatePercentageSpecialChargeLines(invoiceLine, alsoCreate, updateTaxLines, specialChargePriceLists, null, priceSetAtClientLevel);
    }
    
    /**
     * Matches by charge code, not by identity, so a different object with the same code counts as
     * defined.
     */
    public boolean isSpecialChargeDefinedPerCustomer(Customer cust, SpecialCharge spCharge){
        if(cust.getAllSpecialCharges()==null || cust.getAllSpecialCharges().isEmpty() || spCharge ==null){
            return false;
        }
        Iterator it = cust.getAllSpecialCharges().iterator();
        while(it.hasNext()){
            SpecialCharge custSpCh = (SpecialCharge)it.next();
            if(custSpCh.getCode().equals(spCharge.getCode())){
                return true;
            }
        }
        return false;
    }
    
    public CustomerSpecialCharge getCustomerSpecificSpecialCharge(Customer cust, SpecialCharge spCharge){
        if(cust.getAllSpecialCharges()==null || cust.getAllSpecialCharges().isEmpty() || spCharge ==null){
            return null;
        }
        Iterator it = cust.getAllSpecialCharges().iterator();
        while(it.hasNext()){
            // The cast assumes every entry of the customer's charge list is a
            // CustomerSpecialCharge.
            CustomerSpecialCharge custSpCh = (CustomerSpecialCharge)it.next();
            if(custSpCh.getCode().equals(spCharge.getCode())){
                return custSpCh;
            }
        }
        return null;
    }

}
