/*
 * Validates a product-list-per-customer REST request and copies its values onto a
 * ProductListPerCustomer entity (plpc), one attribute family per static method. The validate
 * methods reject bad input by throwing RestBadRequestException or RestPreconditionFailedException
 * carrying a message code. The setPLPC methods share one pattern: with addMode true they always
 * write, filling gaps with defaults; otherwise they write only fields the request supplies,
 * meaning non-null values or true flags. Several setters read values other setters may already
 * have written to plpc (changesPerWeek, delayedEvenExchange, straightEvenExchange,
 * chargeWashesOnlyForCOG), so their results depend on call order.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.HelperService;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSStringUtils;

import java.util.Iterator;

/**
 * Holds only static members; each method takes the request DTO, the entity, or both, and keeps no
 * state between calls.
 */
public class ProductListPerCustomerUtils {
    /**
     * Separator placed between the parts of the composite error text built in bm4PieceRentOnly and
     * bm3CirculatingInventory.
     */
    private static final String SPACE = " ";
    /**
     * The private constructor keeps the class from being instantiated, since all its methods are
     * static.
     */
    private ProductListPerCustomerUtils() {

    }
    /**
     * Checks the four identifying fields one at a time and throws on the first missing one, so a
     * request lacking several fields reports only the earliest. A customer number of 0 counts as
     * missing.
     */
    public static void validateMandatoryRequestParam(final ProductListPerCustomerRequestDTO plpcType) throws RestWebServicesException {
    	if (plpcType.getCustomerNumber() == 0) {
            throw new RestBadRequestException("WRR064");
        } if (ABSStringUtils.isEmpty(plpcType.getProductCode())) {
            throw new RestBadRequestException("PRD114");
        } if (ABSStringUtils.isEmpty(plpcType.getSizeDefinitionCode())) {
            throw new RestBadRequestException("PRD115");
        } if (ABSStringUtils.isEmpty(plpcType.getFinishingMethodCode())) {
            throw new RestBadRequestException("PRD116");
        }
    }
    /**
     * Each limit applies only when its field is present; a null field passes. Bounds are
     * inclusive, so a custom bundle quantity of 9999 passes and 10000 throws PLC065, and the mat
     * type and customization reason must be 1, 2 or 3.
     */
    public static void validateRangeForRequestParam(final ProductListPerCustomerRequestDTO plpcType) throws RestPreconditionFailedException{
    	if(plpcType.getCustomBundleQuantity() != null && (plpcType.getCustomBundleQuantity() < 0 || plpcType.getCustomBundleQuantity() > 9999)) {
            throw new RestPreconditionFailedException("PLC065");
            // Custom Bundle Size must be comprised between 0 and 9999
        } if(plpcType.getMaxWashes() != null && (plpcType.getMaxWashes() < 0 || plpcType.getMaxWashes() > 9999)) {
            throw new RestPreconditionFailedException("PLC066");
            // Maximum Wash Rentals must be comprised between 0 and 9999
        } if(plpcType.getNumberWashesSpecialTreatment() != null && (plpcType.getNumberWashesSpecialTreatment() < 0 || plpcType.getNumberWashesSpecialTreatment() > 9999)) {
            throw new RestPreconditionFailedException("PLC067");
            // Number of Washes for Special Treatment must be comprised between 0 and 9999
        } if(plpcType.getPercAfterDepreciation() != null && (plpcType.getPercAfterDepreciation() < 0 || plpcType.getPercAfterDepreciation() > 100)) {
            throw new RestPreconditionFailedException("PLC063");
            // % replacement after depreciation must be comprised between 0 and 100%
        } if(plpcType.getMatOrderingInfoType() != null && (plpcType.getMatOrderingInfoType() < 1 || plpcType.getMatOrderingInfoType() > 3)) {
            throw new RestPreconditionFailedException("PLC085");
            // MatOrderingInfoType must be comprised between 1 and 3
        } if(plpcType.getMatCustomizationReason() != null && (plpcType.getMatCustomizationReason() < 1 || plpcType.getMatCustomizationReason() > 3)) {
            throw new RestPreconditionFailedException("PLC086");
            // MatCustomizationReason must be comprised between 1 and 3
        }
    }
    /**
     * Mat details are checked only when the product's type of merchandise is 1, the size
     * definition code is not "*", and the request sets a mat ordering info type; otherwise the
     * method returns with nothing checked.
     */
    public static void validateMatFromRequest(final ProductListPerCustomerRequestDTO plpcType, final ProductListPerCustomer plpc) throws RestPreconditionFailedException {
        final boolean isMatApplicable =    (plpc.getProduct().getTypeOfMerchandise()==1)
                                    && !(plpc.getSizeDefinition().getCode().equals("*"));
        final boolean isMatProvided = isMatApplicable && (plpcType.getMatOrderingInfoType() != null);
        if(!isMatProvided) {
            return;
        } {
            // Each absent mat option counts as 1, which lies inside every range below, so omitted
            // options never fail. For example, a null backing becomes 1 and passes, while a
            // backing of 4 throws PLC088.
            int matBacking = (plpcType.getMatBacking() != null) ? plpcType.getMatBacking(): 1;
            if(matBacking<1  ||  matBacking>3)  {   // Invalid Mat Backing
                throw new RestPreconditionFailedException("PLC088");
            }
            int matBorderWidth = (plpcType.getMatBorderWidth() != null) ? plpcType.getMatBorderWidth(): 1;
            if(matBorderWidth<1  ||  matBorderWidth>2)  { // Invalid Mat Border Width
                throw new RestPreconditionFailedException("PLC089");
            }
            int matThickness = (plpcType.getMatThickness() != null) ? plpcType.getMatThickness(): 1;
            if(matThickness<1  ||  matThickness>4)  { // Invalid Mat Thickness
                throw new RestPreconditionFailedException("PLC098");
            }
            int matShape = (plpcType.getMatShape() != null) ? plpcType.getMatShape(): 1;
            if(matShape<1  ||  matShape>4)  { // Invalid Mat Shape
                throw new RestPreconditionFailedException("PLC090");
            }
            int matDirection = (plpcType.getMatDirection() != null) ? plpcType.getMatDirection(): 1;
            if(matDirection<1  ||  matDirection>2)  { // Invalid Mat Direction
                throw new RestPreconditionFailedException("PLC091");
            }
            // Border material has no default; null skips the check, and a 31-character value
            // throws PLC104.
            String matBorderMaterial = plpcType.getMatBorderMaterial();
            if((matBorderMaterial != null) && (matBorderMaterial.length()>30)) {  // Border Material can have max 30 characters
                throw new RestPreconditionFailedException("PLC104");
            }
        }
    }
    /**
     * Calls length() on product, size definition and finishing method codes without a null check,
     * so a null code here throws NullPointerException rather than a REST exception. The optional
     * fields are checked only when non-null.
     */
    public static void validateMaxLengthForRequestParam(final ProductListPerCustomerRequestDTO plpcType) throws RestBadRequestException, RestPreconditionFailedException{
    	if(plpcType.getProductCode().length() > 12) {
            throw new RestBadRequestException("PRD139");
        } if(plpcType.getSizeDefinitionCode().length() > 12) {
            throw new RestBadRequestException("PRD132");
        } if(plpcType.getFinishingMethodCode().length() > 6) {
            throw new RestBadRequestException("PRD242");
        } if(plpcType.getWashingProcessCode() != null && plpcType.getWashingProcessCode().length() > 6) {
            throw new RestBadRequestException("PLC119");
        } if(plpcType.getRemark() != null && plpcType.getRemark().length() > 80) {
            throw new RestBadRequestException("WOR009");
        } if(plpcType.getCustomCode() != null && plpcType.getCustomCode().length() > 12) {
            throw new RestPreconditionFailedException("PLC106");
            // Custom Code can have max 12 characters
        } if(plpcType.getCustomDescription() != null && plpcType.getCustomDescription().length() > 30) {
            throw new RestPreconditionFailedException("PLC107");
            // Custom Description can have max 30 characters
        } if(plpcType.getLocation() != null && plpcType.getLocation().length() > 6) {
            throw new RestPreconditionFailedException("PLC108");
            // Location can have max 6 characters
        }
    }
	/**
	 * Returns true when the product's BM6 setup is incomplete: any link from product to its
	 * per-day delivery list is null, the list does not hold exactly 7 entries, or any entry has a
	 * null or non-positive inventory multiplier or load percent. For example, 7 entries where one
	 * has a load percent of 0 give true, and 7 fully positive entries give false.
	 */
	public static boolean productNotCorrectlySetupBM6(Product product) {

		if ((product != null) && (product.getProductGroup() != null) && (product.getProductGroup().getProductGroupBM6() != null) && (product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek() != null)) {
			return ((product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek().size() != 7) || (product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek().stream()
						.anyMatch(p -> {
								return ((p.getCircInventoryMultiplier() == null) || (p.getCircInventoryMultiplier() <= 0)) 
										|| ((p.getLoadPercentPerDay() == null) || (p.getLoadPercentPerDay() <= 0));
													} )));
		}
		return true;
	}
	/**
	 * Plain copy of simple attributes. In add mode every guarded field is written, so absent
	 * strings and counts become null on the entity and an absent soil weight becomes 0. In update
	 * mode only supplied values overwrite, and the auto-replacement flag is written only when
	 * true, so a false value leaves the stored flag unchanged.
	 */
	public static void setPLPCValuesFromRequest(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
		// plpc attributes default values
        if ((addMode) || (plpcType.isAutoReplAfterLifeTime())) {
        	plpc.setAutoReplAfterLifeTime(plpcType.isAutoReplAfterLifeTime());
        }
        if ((addMode) || (plpcType.getCustomCode() != null)) {
        	plpc.setCustomCode(plpcType.getCustomCode());                    
        }
        if ((addMode) || (plpcType.getCustomDescription() != null)) {
        	plpc.setCustomDescription(plpcType.getCustomDescription());      
        }
        if ((addMode) || (plpcType.getLocation() != null)) {
        	plpc.setLocation(plpcType.getLocation());                        
        }
        if ((addMode) || (plpcType.getNumberWashesSpecialTreatment() != null)) {
        	plpc.setNumberWashesSpecialTreatment(plpcType.getNumberWashesSpecialTreatment());
        }        
        if ((addMode) || (plpcType.getSoilWeight() != null)) {
        	plpc.setSoilWeight((plpcType.getSoilWeight() != null) ? plpcType.getSoilWeight().floatValue() : 0);
        }
        // Bundle size and max washes carry no addMode guard; they are written only when supplied,
        // in both modes, so a new entry keeps whatever value the entity already held for them.
        if (plpcType.getCustomBundleQuantity() != null) {
        	plpc.setCustomBundleSize(plpcType.getCustomBundleQuantity());
        }
        if (plpcType.getMaxWashes() != null) {
        	plpc.setMaxWashes(plpcType.getMaxWashes());
        }
        
	}
    /**
     * Changes per week can be true only if the request asks for it, the product's type of
     * merchandise is 2 and the billing method is 1 or 5. For example, a request flag of true with
     * billing method 3 writes false, because the true flag also passes the write guard in update
     * mode.
     */
    public static void setPLPSetChangesPerWeek(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
		// Default is changesPerWeek = "No"
        int billingMethod = plpc.getBillingMethod();
        boolean changesPerWeek = plpcType.isChangesPerWeek() && 
           (plpc.getProduct().getTypeOfMerchandise() == 2)     && ( (billingMethod==1) || (billingMethod==5) );
        if((addMode) || (plpcType.isChangesPerWeek()) ) {
            plpc.setChangesPerWeek(changesPerWeek);
        }
    }
	/**
	 * Reads plpc.isChangesPerWeek(), so the result depends on whether setPLPSetChangesPerWeek has
	 * already run on this entity.
	 */
	public static void setPLPCDelayedEvenExchange(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		// Default is delayedEvenExchange = customerReturnGarments or customerReturnLinen
        int delayedEvenExchange = (plpcType.getDelayedEvenExchange() != null) ? plpcType.getDelayedEvenExchange().intValue() : 0;
        Product product = plpc.getProduct();
        Customer customer = plpc.getCustomer();
        // For types of merchandise other than 1 and 2, the value is forced to 0 on create and left
        // alone on update, and the request value is ignored without any range check.
        if( (product.getTypeOfMerchandise() != 2) &&
           (product.getTypeOfMerchandise() != 1) ) {
            if (addMode) {
                plpc.setDelayedEvenExchange(0);  // Only applicable for Mats and Garments
            }
        } else  {
            // Accepted range is 0 to 7 inclusive.
            if ((delayedEvenExchange < 0 ) || (delayedEvenExchange > 7 )) {// Delayed/Even Exchange
                throw new RestPreconditionFailedException("PLC055");
            } else {  
                // Billing method 1 with changes per week needs a non-zero value. Because a missing
                // value counts as 0 here, such an entry with no value in the request throws PLC027
                // even in add mode, before the customer default below could apply.
                if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && delayedEvenExchange == 0) {
                	throw new RestPreconditionFailedException("PLC027");
                } else {
                    // With no request value, add mode takes the customer default, return garments
                    // for type 2 and return linen for type 1, and this default is not
                    // range-checked. Update mode keeps the stored value.
                    if(plpcType.getDelayedEvenExchange() == null) {
                        if (addMode) { 
                            delayedEvenExchange = (product.getTypeOfMerchandise() == 2) ? customer.getReturnGarments() : customer.getReturnLinen();
                            plpc.setDelayedEvenExchange(delayedEvenExchange);
                        }
                    } else {
                    	plpc.setDelayedEvenExchange(delayedEvenExchange);
                    }
                }
            }
        }
        
	}
	/**
	 * Applies only to billing method 2 and returns at once for any other method.
	 */
	public static void setPLPCInfoForBM2(ProductListPerCustomerRequestDTO plpcType, boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		if(plpc.getBillingMethod() != 2) {
				return;
		}
        // Code if BM2
        Product product = plpc.getProduct();
        int minimumQuantity = 0;
        if(plpcType.getMinimumQuantity() != null) {
            minimumQuantity = plpcType.getMinimumQuantity();
        }
        // The product's minimum turnaround, cast to int, is the default; any fractional part is
        // dropped.
        int minTurnAround = (int) product.getMinimumTurnAround();
        if(plpcType.getMinTurnAround() != null) {
            if (plpcType.getMinTurnAround() < 0 || plpcType.getMinTurnAround() > 100) { 
                // Minimum Turn Around Time must be comprised between 0 and 100
                throw new RestPreconditionFailedException("PLC056");
            }
            minTurnAround = plpcType.getMinTurnAround();
            // Minimum quantity and minimum turnaround cannot both be non-zero. For example, a
            // turnaround of 5 with a quantity of 3 throws PLC019, while a turnaround of 5 with no
            // quantity stores 5 and 0.
            if(minimumQuantity != 0 && minTurnAround != 0) { 
                throw new RestPreconditionFailedException("PLC019"); 
            }
            plpc.setMinimumTurnAround(minTurnAround);
            plpc.setMinimumQuantity(minimumQuantity);
        } else {// minTurnAround == null
            // With no turnaround in the request, the check fails only when the request gives a
            // minimum quantity of exactly 0 in update mode. In update mode with a non-zero or
            // absent quantity, nothing is written, so a supplied quantity alone does not change
            // the entity.
            if(minimumQuantity != 0 || plpcType.getMinimumQuantity() == null || addMode) {
                if(addMode) {
                    plpc.setMinimumTurnAround(minTurnAround);
                    plpc.setMinimumQuantity(minimumQuantity);
                }
            } else {
                throw new RestPreconditionFailedException("PLC019"); 
            }
        }
        // Frequency defaults to 1 and must lie in 1 to 5.
        int minimumFrequency = (plpcType.getMinimumFrequency() != null) ? plpcType.getMinimumFrequency().intValue() : 1;
        if(minimumFrequency<1 || minimumFrequency>5) {
            throw new RestPreconditionFailedException("PLC057"); 
        }
        // A frequency of 5 is allowed only when plpc's delayed even exchange is 7, so
        // setPLPCDelayedEvenExchange needs to run first for a value supplied in the same request
        // to count. The rule applies only to a frequency given explicitly in the request.
        if(plpcType.getMinimumFrequency() != null && minimumFrequency == 5 && plpc.getDelayedEvenExchange() != 7) {
            throw new RestPreconditionFailedException("PLC058"); 
        }
        if(addMode || plpcType.getMinimumFrequency() != null) {
            plpc.setMinFrequency(minimumFrequency);
        }
        
	}
	public static void setPLPCChargeWashesPack(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		// Default is chargeWashesPack= 'Not Applicable'
        Product product = plpc.getProduct();
        // For billing methods other than 3 and 4, the request value is ignored, and add mode
        // stores 1.
        if((plpc.getBillingMethod() != 3) && (plpc.getBillingMethod() != 4) ) {
            if( addMode) {
                plpc.setChargeWashesPack(1);
            }
        } else {// BM3 or BM4 
            // Defaults to 1 when absent and must be 1, 2 or 3. Values 2 and 3 also require a pack
            // product, so a non-pack product with 2 throws the same PLC064 as an out-of-range
            // value.
            int chargeWashesPack = (plpcType.getChargeWashesPack() != null) ? plpcType.getChargeWashesPack().intValue(): 1;
            if(chargeWashesPack<1 || chargeWashesPack>3) {
                throw new RestPreconditionFailedException("PLC064");
            }
            if( !product.isPack() && (chargeWashesPack == 2 || chargeWashesPack == 3)) {
                throw new RestPreconditionFailedException("PLC064");
            }
            if(addMode || plpcType.getChargeWashesPack() != null) {
                plpc.setChargeWashesPack(chargeWashesPack);
            }
        }
        
	}
	/**
	 * The result can be true only when the customer's customer-related setting is above 0. Billing
	 * method 5 then forces true even if the request says false, but the result is written only in
	 * add mode or when the request flag is true.
	 */
	public static void setPLPCCustomerRelated(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
		// Default is customerRelated = 'No'
        boolean customerRelated = plpcType.isCustomerRelated();
        if (plpc.getCustomer().getCustomerRelated() > 0) {
            if( !(plpcType.isCustomerRelated()) ) {
                customerRelated = false;
            }
            if( plpc.getBillingMethod() == 5) {
                customerRelated = true;
            }
        } else {
            customerRelated = false; 
        }
        if (addMode || plpcType.isCustomerRelated() ) {
            plpc.setCustomerRelated(customerRelated);
        }   
	}
	public static void setPLPCAutomaticSales(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
		// default - automatic sales = 'No' always if  Customer Automatic Sales = 'No'.
        boolean automaticSales = plpcType.isAutomaticSales();
        // The result can be true only if the customer allows automatic sales.
        if (plpc.getCustomer().isAllowAutomaticSales()) {
            if( !(plpcType.isAutomaticSales())) {
                automaticSales = false;
            }
            // Billing method 4 combined with chargeWashesOnlyForCOG 4 forces automatic sales to
            // true. That value is read from plpc, so it must be set before this call to take
            // effect.
            if( (plpc.getBillingMethod() == 4) && (plpc.getChargeWashesOnlyForCOG() == 4) ) {
                automaticSales = true;
            }
        } else {                                      
            automaticSales = false;
        }
        if (addMode || plpcType.isAutomaticSales()) {
            plpc.setAutomaticSales(automaticSales);
        }
        
	}
	/**
	 * Types of merchandise other than 1 and 2 always get false. For type 1, a false request stays
	 * false. For type 2, a false request falls back to the customer's code-garments-uniquely
	 * value. Billing method 5 overrides everything with true for types 1 and 2.
	 */
	public static void setPLPCCodeUniquely(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
		// default - Code Uniquely for Garments follows the customer Code Garments Uniquely value.
        boolean codeUniquely = plpcType.isCodeUniquely();
        Customer customer = plpc.getCustomer();
        Product product =  plpc.getProduct();
        if( (product.getTypeOfMerchandise() != 1)  && (product.getTypeOfMerchandise() != 2)) {
            // Code Uniquely can only be applied for Mats or for Garments
            codeUniquely = false;
        } else {
            if( (product.getTypeOfMerchandise() == 1) && !(plpcType.isCodeUniquely()) ) {
                // Code Uniquely for Mats defaults to 'No'
                codeUniquely = false;
            }
            if( (product.getTypeOfMerchandise() == 2) && !(plpcType.isCodeUniquely()) ) {
                // Code Uniquely for Garments defaults to customer Garment Code Uniquely value !
                codeUniquely = customer.isCodeGarmentsUniquely();
            }
            if(plpc.getBillingMethod() == 5) {
                // Code Uniquely is always 'Yes' when the Billing Method is 5
                codeUniquely = true;
            }
        }
        // In update mode the computed value is written only when the request flag is true, so a
        // customer default or billing-method override is stored only on create or on an explicit
        // true.
        if( addMode || plpcType.isCodeUniquely() ) {
            plpc.setCodeUniquely(codeUniquely);
        }
        
	}
	/**
	 * A size definition code of "*" always yields false. Any other code yields true whether the
	 * request flag is true or false, so the request cannot turn clean count off.
	 */
	public static void setPLPCCleanCount(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
        // Default is cleanCount = 'Yes'
        boolean cleanCount = plpcType.isCleanCount();
        if(plpc.getSizeDefinition().getCode().equals("*") )  {   // sizeDefinitionCode = '*' and cleanCount = 'No' 
            cleanCount=false; 
        } else {                                      
            if(!(plpcType.isCleanCount())) {
                cleanCount = true;
            }
        }    
        
        if( addMode || plpcType.isCleanCount() ) {
            plpc.setCleanCount(cleanCount);
        }
	}
	/**
	 * Only billing method 5 takes the request value. Other methods store false on create and leave
	 * the field alone on update.
	 */
	public static void setPLPCReturnStockAllowed(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
        // returnStockAllowed can only be set from the request if billingMethod is 5, otherwise it is 'No'
        boolean returnStockAllowed = plpcType.isReturnStockAllowed();
        if(plpc.getBillingMethod() == 5) {
            if( addMode || plpcType.isReturnStockAllowed() ) {
                plpc.setReturnStockAllowed(returnStockAllowed);
            }   
        } else if(addMode) {
            plpc.setReturnStockAllowed(false);
        }
	}
	/**
	 * Applies only when plpc's src method is 1, and returns for any other method.
	 */
	public static void setPLPCSrcPercentageSoilCount(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		if(plpc.getSrcMethod() != 1) {
				return;
		}
		// Code if srcMethod == Soil Count
        float srcPercSoilCount = (plpcType.getSrcPercSoilCount() != null) ? plpcType.getSrcPercSoilCount().floatValue(): 0;
        if(srcPercSoilCount<0 || srcPercSoilCount>100) {                 
            throw new RestPreconditionFailedException("PLC080"); 
        }
        if(addMode || plpcType.getSrcPercSoilCount() != null) {
            plpc.setSrcPercentageSoilCount(srcPercSoilCount);
        }
     
	}
	/**
	 * Applies only when plpc's src method is 2.
	 */
	public static void setPLPCSrcPercentageInventory(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		if(plpc.getSrcMethod() != 2) {
				return;
		}
		// Code if srcMethod == 2 (Inventory Level)
        float srcPercInventory  = (plpcType.getSrcPercInventory() != null) ? plpcType.getSrcPercInventory().floatValue(): Double.valueOf(plpc.getProduct().getAutoReplacement()).floatValue() ;
        if(srcPercInventory < 0 || srcPercInventory > 100) {                   
            throw new RestPreconditionFailedException("PLC081"); 
        }
        if(addMode || plpcType.getSrcPercInventory() != null) {
            plpc.setSrcPercentageInventory(srcPercInventory);
        }
        
	}
	/**
	 * Applies only when plpc's src method is 3.
	 */
	public static void setPLPCSrcQuantity(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
		if(plpc.getSrcMethod() != 3) {
				return;
		}
		// Code if srcMethod == 3 (fixed Qty)
        int srcQuantity     = (plpcType.getSrcQuantity() != null) ? plpcType.getSrcQuantity(): 0;
        // The upper bound is the entity's current inventory in circulation, so that value needs to
        // be set first. For example, with 50 in circulation, 60 throws PLC082 and 50 passes.
        if(srcQuantity<0 || srcQuantity>plpc.getInventoryInCirc()) { 
            throw new RestPreconditionFailedException("PLC082");
        }
        if(addMode || plpcType.getSrcQuantity() != null) {
            plpc.setSrcQuantity(srcQuantity);
        }
		
	}
	/**
	 * The computed value is false when plpc's src method is 0 and true for every other method,
	 * whatever the request flag. It is written on create, or on update only when the request flag
	 * is true.
	 */
	public static void setPLPCDeliverReplaceQty(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
        // Default is deliverReplaceQty = 'Yes' unless srcMethod is 0
        boolean deliverReplacementQty = plpcType.isDeliverReplacementQty() ? plpcType.isDeliverReplacementQty() : false;
        if(plpc.getSrcMethod() == 0) { // sRCMethod == 0 means 'No' - then deliver no replacement qty...
            deliverReplacementQty = false;
        } else {
            //....otherwise deliver replacement quantity         
            deliverReplacementQty = deliverReplacementQty ? deliverReplacementQty : true;
        }    
        if (addMode || plpcType.isDeliverReplacementQty()) {                    
            plpc.setDeliverReplaceQty(deliverReplacementQty);
        }
	}
	public static void setPLPCSoilCountMethod(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
        Product product = plpc.getProduct();
        // An absent request value falls back to the product's soil count method.
        int soilCountMethod = (plpcType.getSoilCountMethod() != null) ? plpcType.getSoilCountMethod().intValue() : product.getSoilCountMethod();
        // Forced to 0 on create, with the request ignored, when the customer has no soil count,
        // the product's soil count method is 0, or the type of merchandise is not 1 or 2.
        if( (!(plpc.getCustomer().isSoilCount())) || (product.getSoilCountMethod() == 0) || ((product.getTypeOfMerchandise() != 1) && (product.getTypeOfMerchandise() != 2)) ) {
            // soilCountMethod can only be set for products of type Garment or Mat, in case the product soil count method is not None, otherwise, it should always be 0
            if( addMode ) {
                plpc.setSoilCountMethod(0);
            }   
        } else {
            // Allowed values are 0 to 3. Value 3 is rejected when plpc has straight even exchange,
            // and value 2 is rejected when it does not, so setPLPCStraightEvenExchange should
            // already have run. For example, 2 with straight even exchange false throws PLC069.
            if( (soilCountMethod < 0) || (soilCountMethod > 3) ) {                          
                throw new RestPreconditionFailedException("PLC068"); 
            }
            if( (soilCountMethod == 3) && (plpc.isStraightEvenExchange())) {                                          
                throw new RestPreconditionFailedException("PLC069");
            }
            if( (soilCountMethod == 2) && !(plpc.isStraightEvenExchange())) {                                             
                throw new RestPreconditionFailedException("PLC069"); 
            }
            if( addMode || plpcType.getSoilCountMethod() != null ) {
                plpc.setSoilCountMethod(soilCountMethod);
            }
        }  
	}
	/**
	 * A true request flag wins; otherwise the entity's current value is the starting point.
	 */
	public static void setPLPCStraightEvenExchange(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, ProductListPerCustomer plpc) {
        // Default is straightEvenExchange = existing straightEvenExchange value
        boolean straightEvenExchange = (plpcType.isStraightEvenExchange()) ? plpcType.isStraightEvenExchange() : plpc.isStraightEvenExchange();
        // Reads delayed even exchange from plpc, so setPLPCDelayedEvenExchange must have run. With
        // 0 delay and product exchange method 2, add mode turns a false request into true. Any
        // non-zero delay forces false.
        if( plpc.getDelayedEvenExchange() == 0 && plpc.getProduct().getExchangeMethod()==2 ) {
            // defaults to 1 when Even Exchange is relevant and the product exchange method is even exchange        
            if( addMode && !(plpcType.isStraightEvenExchange()) ) {
                straightEvenExchange = true;
            }
        } else if( plpc.getDelayedEvenExchange() != 0 ) {
            // defaults to 0 when Even Exchange is of type Delayed
            straightEvenExchange = false;
        }
        // In update mode the forced false from a delayed exchange is stored only when the request
        // flag is true.
        if( addMode || plpcType.isStraightEvenExchange() ) {
            plpc.setStraightEvenExchange(straightEvenExchange); 
        }
	}
	/**
	 * When the mat ordering info is new, every field is written, so absent strings become null and
	 * an absent direction becomes 1. For existing info, only fields present in the request
	 * overwrite.
	 */
	public static void setPLPCMatLogoInfo(final ProductListPerCustomerRequestDTO plpcType, MatOrderingInfo matOrderingInfo, boolean matOrderingInfoNeedsToBeCreated) {
        String matLogoFilePathOriginal = plpcType.getMatLogoFilePathOriginal();
        if(matOrderingInfoNeedsToBeCreated || matLogoFilePathOriginal != null) {
            matOrderingInfo.setLogoFilePathOriginal(matLogoFilePathOriginal);
        }
        String matLogoFilePathProduction = plpcType.getMatLogoFilePathProduction();
        if(matOrderingInfoNeedsToBeCreated || matLogoFilePathProduction!= null) {
            matOrderingInfo.setLogoFilePathProduction(matLogoFilePathProduction);
        }
        int matDirection = (plpcType.getMatDirection() != null) ? plpcType.getMatDirection() : 1;
        if(matOrderingInfoNeedsToBeCreated || plpcType.getMatDirection()!= null) {
            matOrderingInfo.setDirection(matDirection);
        }
        String matColorPaletteLogo = plpcType.getMatColorPaletteLogo();
        if(matOrderingInfoNeedsToBeCreated || matColorPaletteLogo != null) {
            matOrderingInfo.setColorPaletteLogo(matColorPaletteLogo);
        }
        String matColorPaletteBackground = plpcType.getMatColorPaletteBackground();
        if(matOrderingInfoNeedsToBeCreated || matColorPaletteBackground!= null) {
            matOrderingInfo.setColorPaletteBackground(matColorPaletteBackground);
        }
        
	}
	/**
	 * Follows the same create-or-supplied rule as setPLPCMatLogoInfo. Absent numbers default to 1
	 * for thickness and shape and to 0 for actual width and length.
	 */
	public static void setPLPCMatMaterialInfo(final ProductListPerCustomerRequestDTO plpcType, MatOrderingInfo matOrderingInfo, boolean matOrderingInfoNeedsToBeCreated) {
        String matBorderMaterial = plpcType.getMatBorderMaterial();
        if(matOrderingInfoNeedsToBeCreated || matBorderMaterial != null) {
            matOrderingInfo.setBorderMaterial(matBorderMaterial);
        }
        int matThickness = (plpcType.getMatThickness() != null) ? plpcType.getMatThickness() : 1;
        if(matOrderingInfoNeedsToBeCreated || plpcType.getMatThickness() != null) {
            matOrderingInfo.setThickness(matThickness);
        }
        double matActualWidth = (plpcType.getMatActualWidth() != null) ? plpcType.getMatActualWidth(): 0;
        if(matOrderingInfoNeedsToBeCreated || plpcType.getMatActualWidth() != null) {
            matOrderingInfo.setActualWidth(matActualWidth);
        }
        double matActualLength = (plpcType.getMatActualLength() != null) ? plpcType.getMatActualLength(): 0;
        if(matOrderingInfoNeedsToBeCreated || plpcType.getMatActualLength()!= null) {
            matOrderingInfo.setActualLength(matActualLength);
        }
           
        int matShape = (plpcType.getMatShape() != null) ? plpcType.getMatShape() : 1;
        if(matOrderingInfoNeedsToBeCreated || plpcType.getMatShape()!= null) {
            matOrderingInfo.setShape(matShape);
        }
	}
	/**
	 * Checks only products with type of merchandise 1 or 2 and returns for any other type. It
	 * writes nothing and only throws.
	 */
	public static void bm4PieceRentOnly(final Customer customer, final Product product, int chargeWashesOnlyForCOG) throws RestPreconditionFailedException {
		if( (product.getTypeOfMerchandise() != 1) && (product.getTypeOfMerchandise() != 2)) {
			return;
		}
		// Code only for type of merchandise 1 or 2
		if(chargeWashesOnlyForCOG <0 || chargeWashesOnlyForCOG >4) {             
			throw new RestPreconditionFailedException("ABS005", "<ChargeWashesOnlyForCOG> !");  
		}
		// A value of 4 requires a customer that allows automatic sales; otherwise the error text
		// lists the three conflicting settings joined by SPACE.
		if( (!(customer.isAllowAutomaticSales())) && (chargeWashesOnlyForCOG == 4  )){	 
			throw new RestPreconditionFailedException("ABS005", "<Billing Method> !,"+ SPACE + "<ChargeWashesOnlyForCOG> !,"+ SPACE + "<Customer.AllowAutomaticSales = 'Y'> !");
		}
    }
	/**
	 * Returns the chargeWashesOnlyForCOG value to use, for the caller to apply. For price usage 0
	 * or 3, only a null, 0 or 1 request value is accepted, and null gives 0. Any other price usage
	 * returns 0 and ignores the request, so a request of 4 with price usage 1 returns 0.
	 */
	public static int bm3CirculatingInventory(final ProductListPerCustomerRequestDTO plpcType, final ProductListPerCustomer plpc) throws
		RestPreconditionFailedException {
		int chargeWashesOnlyForCOG = 0;
		if(plpc.getPriceUsage() == 0  || plpc.getPriceUsage() == 3) {
			if( (plpcType.getChargeWashOnlyForCOG() != null )
				&& (plpcType.getChargeWashOnlyForCOG() != 0 )
				&& (plpcType.getChargeWashOnlyForCOG() != 1 ) ) { 
				throw new RestPreconditionFailedException("ABS005",null , "<ChargeWashesOnlyForCOG> !,"+SPACE+"<PriceUsage> !");
			}
			chargeWashesOnlyForCOG =(plpcType.getChargeWashOnlyForCOG() != null) ? plpcType.getChargeWashOnlyForCOG() : 0;
		}
		return chargeWashesOnlyForCOG;
    }
	/**
	 * A null or blank code resolves to no competitor. Because the write guard checks only for
	 * null, a code of spaces clears lostTo even on update.
	 */
	public static void lossCompetitorAction(final ProductListPerCustomerRequestDTO plpcType, final ProductListPerCustomer plpc, boolean plpcNeedsToBeCreated) throws
	    ServerArchipelException, RestPreconditionFailedException {
		Competitor lossCompetitor;
		String lossCompetitorCode = plpcType.getLossCompetitorCode();
		if( (lossCompetitorCode == null) || "".equals(lossCompetitorCode.trim())) {
			lossCompetitor = null;
		} else {
			long competitorID = -1;
			// The lookup goes through HelperService; any ServerArchipelException it throws is
			// reported as PLC041 with the code in the message.
			try {
				competitorID = HelperService.getIDByCode("COMPETITOR","CODE","COMPETITOR_ID",lossCompetitorCode);
			} catch (ServerArchipelException erse) {
				throw new RestPreconditionFailedException("PLC041", null, "LossCompetitorCode not found! Code " + lossCompetitorCode);
			}
			lossCompetitor = new Competitor(competitorID);
		}
		// Writes on create, or whenever the request carries any code at all, including a blank
		// one.
		if(plpcNeedsToBeCreated || plpcType.getLossCompetitorCode() != null) {
			plpc.setLostTo(lossCompetitor); // Lost To Competitor
		}
    }
	/**
	 * Writes on every call. When the season type is null or the type of merchandise is not 1 or 2,
	 * seasonal rent is set to 0 even in update mode.
	 */
	public static void seasonalRentalAction(final ProductListPerCustomerRequestDTO plpcType, final ProductListPerCustomer plpc, final Product product) throws RestPreconditionFailedException {
		if(plpc.getSeasonType() != null && (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1)) {
			// An absent value counts as 0, and 0 to 2 is the allowed range. Type 1 then needs
			// exactly 1 and type 2 needs 1 or 2, so an absent value always throws PLC046 or
			// PLC047.
			int seasonalRental = plpcType.getSeasonalRent() != null ? plpcType.getSeasonalRent() : 0;
			if( seasonalRental>2 || seasonalRental<0) {
				throw new RestPreconditionFailedException("PLC100");
			}
			if((product.getTypeOfMerchandise() == 1) && (seasonalRental != 1)) {
				throw new RestPreconditionFailedException("PLC046");
			}
			if((product.getTypeOfMerchandise() == 2) && (seasonalRental != 1) && (seasonalRental != 2)) {
				throw new RestPreconditionFailedException("PLC047");
			}
			plpc.setSeasonalRent(seasonalRental);
		} else {
			plpc.setSeasonalRent(0);
		}
	}
	/**
	 * Counts the customer's linen delivery days whose delivery type is 'B'; a null collection
	 * gives 0. Each element is cast to DeliveryDay, so an element of any other type would throw
	 * ClassCastException.
	 */
	public static int countCustomerBDeliveryDays(final Customer customer) {
		int countBdays = 0;
		if(customer.getLinenDeliveryDays() != null) {
		Iterator<?> itDays = customer.getLinenDeliveryDays().iterator();
			while(itDays.hasNext()) {
				DeliveryDay custDay = (DeliveryDay)itDays.next();
				if(custDay.getDeliveryType() == 'B') {// NOSONAR
					countBdays++;
				}
			}
		}
		return countBdays;
    }
	/**
	 * Applies when the billing method is 3 and the price usage is not 3. The request value, or
	 * else ssPercAfterDepreciation, must lie in 0 to 100.
	 */
	public static void setPLPCPercAfterDepreciation(final ProductListPerCustomerRequestDTO plpcType, final boolean addMode, final ProductListPerCustomer plpc, final int ssPercAfterDepreciation) throws RestPreconditionFailedException {
		if((plpc.getBillingMethod() == 3) && (plpc.getPriceUsage() != 3)) {
			int percAfterDepreciation = (plpcType.getPercAfterDepreciation() != null) ? plpcType.getPercAfterDepreciation(): ssPercAfterDepreciation;
			if(percAfterDepreciation<0 || percAfterDepreciation>100) { 
				throw new RestPreconditionFailedException("PLC063");
			}
			if(addMode || plpcType.getPercAfterDepreciation() != null) {
				plpc.setPercentageAfterDepreciation(percAfterDepreciation);
			}
		} else if(addMode) {
			plpc.setPercentageAfterDepreciation(ssPercAfterDepreciation);
		}
	}
}
