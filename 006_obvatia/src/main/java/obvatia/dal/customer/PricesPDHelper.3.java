package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

	private PDProductSize pdProductSize;
	private PDSizeBillingGroup pdSizeBillingGroup;
	ABSResourceBundle resServer;
	private PlantProcess plantProcess;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private boolean hasUnderUse;
	private boolean hasChargeSpecialSize;

	/*
	 * Looks up the general changes-per-week prices: first by the size billing group of the product size,
	 * then by the standard size billing group, then without a size billing group.
	 */
	private ArrayList calculateAllGeneralChangesPerWeekPrices(ProductListPerCustomer po, Date date, PriceListPerCustomer priceListPerCustomer, int customerInvoiceFreq, boolean checkExactCustomerFrequency)
		throws ServerArchipelException {
		// -1 turns off the invoice frequency filter; the customer's own frequency is passed
		// through only when an exact frequency match is asked for.
		int calculatedCustomerInvoiceFreq = checkExactCustomerFrequency ? customerInvoiceFreq : -1;
		ArrayList result;
		// With special size charging on for this customer, the search order is product size group,
		// then standard group, then no group. Otherwise it starts with no group and tries only the
		// standard group after that.
		if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(po.getCustomer().getID())){
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(po.getProduct().getID(), po.getSizeDefinition().getID());
			result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, sizeBillingGroupID);
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
			// Fall back to the standard size billing group only when one exists (ID above 0) and
			// it differs from the product size's own group, so the same lookup is not repeated.
			if(result.isEmpty() && standardSizeBillingGroupID > 0L && standardSizeBillingGroupID != sizeBillingGroupID)
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, standardSizeBillingGroupID);
			// Last resort: search with -1, meaning no size billing group filter, so a price is
			// still found when neither the product size's group nor the standard group has one.
			if(result.isEmpty())
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, -1L);
		} else {
			result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, -1L);
			// In this branch the standard group is tried only after the ungrouped search comes
			// back empty, so an ungrouped price wins over a standard group price.
			if(result.isEmpty() && pdSizeBillingGroup.getStandardSizeBillingGroup() != null){
				long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, standardSizeBillingGroupID);
			}
		}
		return result;
	}

	/*
	 * Looks up the customer changes-per-week prices: first by the size billing group of the product size,
	 * then by the standard size billing group, then without a size billing group.
	 */
	private ArrayList calculateAllCustomerChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq, PriceListPerCustomer priceListPerCustomer)
		throws ServerArchipelException {
		ArrayList result;
		if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(po.getCustomer().getID())){
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(po.getProduct().getID(), po.getSizeDefinition().getID());
			result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, sizeBillingGroupID);
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
			// Same order as the general lookup: try the standard group only if it exists and
			// differs from the group already searched.
			if(result.isEmpty() && standardSizeBillingGroupID > 0L && standardSizeBillingGroupID != sizeBillingGroupID)
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, standardSizeBillingGroupID);
			if(result.isEmpty())
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, -1L);
		} else {
			// Without special size charging, the ungrouped customer price is tried first and the
			// standard group is the only fallback.
			result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, -1L);
			if(result.isEmpty() && pdSizeBillingGroup.getStandardSizeBillingGroup() != null){
				long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, standardSizeBillingGroupID);
			}
		}
		return result;
	}
	
	/**
	 * First it finds the price list for the date
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID)
		throws ServerArchipelException {
		
		return findWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, plpcID);
	}
	
	/**
	 * Price lists come back from getAllActivePriceLists in the order they are walked here. The
	 * first list that gives a non-null price wins, and that price is stamped with the list's
	 * priority. Returns null when no active list exists or none has a price.
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean priceCOG, long plpcID)
		throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 1, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericWashPrice price = null;
			// A price list with no general price list holds customer-specific prices; otherwise
			// the linked general price list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, priceCOG, plpcID);
			} else {
				price = findGeneralWashPrice(priceType, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	public ArrayList findWashPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
		if(!isPriceApplicable(1, po))
			return null;
		Customer customer = new Customer(po.getCustomerID());
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 1, date, PriceListPerCustomer.class);
		
		return findWashPrices(priceLists, po, date);
	}
	
	/**
	 * Returns null, not an empty list, when there are no price lists, the wash price does not
	 * apply, or COG is off for this product line.
	 */
	public ArrayList findWashPrices(List<PriceListPerCustomer> priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {
		if(priceLists == null || priceLists.isEmpty())
			return null;
		if(!isPriceApplicable(1, po))
			return null;
		if(!po.isCOGEnabled(hasSsCogEnabled()))
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		ArrayList result = new ArrayList<GenericWashPrice>();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			// Each pass replaces result. A customer list's prices are not merged with earlier
			// ones, while a general list receives the current result to build on, so the order of
			// priceLists decides what is kept.
			if (priceListPerCustomer.getGeneralPriceList() == null){
				result = findCustomerWashPrices(po, date, priceListPerCustomer.getPriority());
			} else {
				result = findGeneralWashPrices(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), result);
			}
		}
		return result;
	}

	/**
	 * Price type 9 lists are shared by insurance and image care. For customer lists, hasImageCare
	 * chooses between them. Every lookup retries with the special "star" size when the exact size
	 * finds nothing.
	 */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare)
		throws ServerArchipelException {

		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 9, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				if(hasImageCare){
					price = findImageCarePrice(customerID, productID, sizeDefinitionID, date);
					if(price == null)
						price = findImageCarePrice(customerID, productID, getSpecialSizeStarID(), date);
				} else {
					// Customer insurance prices are looked up only when that feature is on;
					// otherwise a customer list yields null and the next list is tried.
					if(hasCustomerInsurancePriceProduct()){
						price = findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
						if(price == null)
							price = findPLPCInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
					}
				}
			} else {
				price = findGeneralInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
				if(price == null)
					price = findGeneralInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	/**
	 * Uses the same type 9 price lists as insurance. Only general lists get the "star" size
	 * fallback; customer lists are searched by the exact size only.
	 */
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date)
		throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 9, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
			} else {
				price = findGeneralBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
				if(price == null)
					price = findGeneralBudgetProtectionPrice(customerID, productID, getSpecialSizeStarID(), priceComponent, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	/**
	 * A failure reading the CHARGEWASHCHG/WEEK setting is only logged and the setting is treated
	 * as false, so price applicability is still decided.
	 */
	private boolean isPriceApplicable(int priceType, PersistentObject po){
		boolean ssChargeWashChgWeek = false;
		try{
			// Uses the plant of the injected plant process when there is one, otherwise the plant
			// of the current session's business unit.
			Plant plant = plantProcess == null?
				getSession().getCurrentBusinessUnit().getPlant(): plantProcess.getPlant();
			ssChargeWashChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
		}catch(Exception ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
    	}
		// Weighing categories only ever take price type 5; every other type is refused before the
		// object is asked.
		if (po instanceof WeighingCategoryPerCustomer) {
			if (priceType != 5)
				return false;
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
			return wcpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof ProductListPerCustomer) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) po;
			// Product lines count the wash-change-per-week setting as equal to COG enabled when
			// deciding whether a price applies.
			return plpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled() || ssChargeWashChgWeek);
		} else if (po instanceof EmblemTemplateLine) {
			EmblemTemplateLine etl = (EmblemTemplateLine) po;
			return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof EmblemTemplate) {
			EmblemTemplate etl = (EmblemTemplate) po;
			return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof CustomerProdSizeFM) {
			return priceType == 9;
		} else if (po instanceof CustomerSpecialCharge) {
			return priceType == 10;
		} else if (po instanceof ResidentialRent) {
			return priceType == 106;
		} else if (po instanceof IssueHistory) {
			return priceType == 12;
		} 
		return false;
	}

	private Session getSession(){
		return ServerSessionMgr.getCurrentSession();
	}
	
	/**
	 * The cast for each price type assumes po is the matching class, so a mismatched object causes
	 * a ClassCastException. Unlisted price types return null.
	 */
	public ArrayList findAllCustomerPrices(int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate)
		throws ServerArchipelException {
		switch(priceType){
			case 1 :
				// For type 1, a product line with COG enabled but LOG disabled is priced with wash
				// price type 2 instead of 1.
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				int priceType1 = 1;
				if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
					priceType1 = 2;					
				return findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, priceType1, endDate);
			case 2 : 
				return findAllCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
			case 3 : 
				return findAllCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
			case 4 : 
				return findAllCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, searchAny, endDate);
			case 5 : 
				return findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true, endDate);
			case 7 : 
				return findCustomerEmblemPrice((EmblemTemplateLine) po, date, endDate);
			case 8 : 
				return findCustomerEmblemTemplatePrice((EmblemTemplate) po, date, endDate);
			case 9 : 
				return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true, endDate);		
		}
		return null;
	}	

	public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate)
		throws ServerArchipelException {
		GenericPrice gp;
		long customerID;
		long productID;
		long sizeDefinitionID;
		long finishingMethodID;
		switch(priceType){
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				int priceType1 = 1;
				// First try: type 2 only when COG is on and LOG is off. If that finds nothing,
				// retry with type 2 whenever COG is on, and with type 1 otherwise.
				if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
					priceType1 = 2;
				gp= (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, priceType1, exactMatchPLPC);
				if(gp!= null)
					return gp;
				// When COG and LOG are both enabled, the second search differs from the first one
				// by switching from type 1 to type 2.
				if(plpc.isCOGEnabled(hasSsCogEnabled()))
					priceType1 = 2;
				else
					priceType1 = 1;
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, priceType1, exactMatchPLPC);
			case 2 : 
				return findCustomerRentPrice((ProductListPerCustomer) po, date, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
			case 3 : 
				return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, true);
			case 4 : 
				// Type 4 is also used for emblem lines. These are priced only when both product
				// and size are set, and return null otherwise.
				if(po instanceof ProductListPerCustomer)
					return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, true);
				else {
					if (((EmblemTemplateLine)po).getProduct() != null && ((EmblemTemplateLine)po).getSizeDefinition() != null)
						return (GenericPrice) findCustomerEmblemSalesPrice((EmblemTemplateLine)po, date);
					else
						return null;
				}
			case 5 : 
				return (GenericPrice) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true);
			case 7 : 
				return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine) po, date);
			case 8 : 
				return (GenericPrice) findCustomerEmblemTemplatePrice((EmblemTemplate) po, date);
			case 9 : 
				// With image care on, type 9 always means the image care price and insurance is
				// never looked up.
				if(hasImageCare())
					return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true);

				if(po instanceof ProductListPerCustomer){
					// find the insurance price from the fields of the existing PLPC
					customerID = ((ProductListPerCustomer) po).getCustomer() != null ? ((ProductListPerCustomer) po).getCustomer().getID() : -1;
					productID = ((ProductListPerCustomer) po).getProduct() != null ? ((ProductListPerCustomer) po).getProduct().getID() : -1;
					sizeDefinitionID = ((ProductListPerCustomer) po).getSizeDefinition() != null ? ((ProductListPerCustomer) po).getSizeDefinition().getID() : -1;
					finishingMethodID = ((ProductListPerCustomer) po).getFinishingMethod() != null ? ((ProductListPerCustomer) po).getFinishingMethod().getID() : -1;

					// Without the customer insurance feature, a product line falls through to the
					// CustomerProdSizeFM check and then returns null.
					if(hasCustomerInsurancePriceProduct())
						return findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
				}
				if(po instanceof CustomerProdSizeFM){
					if(hasCustomerInsurancePriceProduct()){
						// Unlike the product line path, this path dereferences customer, product,
						// size and finishing method directly, so all four must be set.
						CustomerProdSizeFM customerProdSizeFM= (CustomerProdSizeFM) po;
						/*
						 * 1. 	Try to find insurance price
						 * 2.	if not successfull, try to find price for size with "star" 
						 */
						GenericPrice price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), date);
						if(price==null)
							price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), getSpecialSizeStarID(), customerProdSizeFM.getFinishingMethod().getID(), date);
						return price;
					}
				}
				return null;
			case 10 : 
				return findCustomerSpecialChargePrice((CustomerSpecialCharge) po, ((CustomerSpecialCharge)po).getCustomer(), date);
			// Price types 100, 105 and 1000 are fixed wash price types 2, 5 and 3, with no COG or
			// LOG logic.
			case 100 : 
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 2, exactMatchPLPC);
			case 104 : 
				return findCustomerLoanPrice((ProductListPerCustomer) po, date);

			case 105 : 
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 5, exactMatchPLPC);
			case 106:
				return findCustomerResidentialRentPrice((ResidentialRent) po, date);
			case 108:
				return findCustomerMinResValueAmount((ProductListPerCustomer) po, date, true);
			case 1000:
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 3, exactMatchPLPC);
		}
		return null;
	}		

	/**
	 * Only types 1, 2 and 5 have discounts; any other type returns null.
	 */
	public GenericDiscount findCustomerDiscount(int priceType, PersistentObject po, Date date)
		throws ServerArchipelException {
		GenericDiscount gd;
		switch(priceType){
			case 1:
				gd = (GenericDiscount) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, false, 0);
				break;
			case 2 : 
				gd = (GenericDiscount) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, false,true,true,false,true, false);
				break;
			case 5 : 
				gd = (GenericDiscount) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, false);
				break;
			default:
				gd = null;
		}
		return gd;
	}
}
