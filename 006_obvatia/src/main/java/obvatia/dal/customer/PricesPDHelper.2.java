package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
    private PDSizeDefinition pdSizeDefinition;
    
    private PDInvoiceFrequency pdInvoiceFrequency;
    
    private PDProductSize pdProductSize;
    
    private PDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasChargeSpecialSize;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public GenericPrice findFuturePrice(int priceType, List<PriceListPerCustomer> priceLists, PersistentObject po, Date dateNext, boolean exactMatchPLPC, Date date) 
            throws ServerArchipelException
    {
        // With no current date, the next-date search requires an exact start date match.
        boolean exactMatchStartDate = (date==null);
                
        // Price lists are tried in list order and the first one that yields a price wins, so
        // callers must pass them sorted by the priority they want.
        if((priceLists == null) || (priceLists.isEmpty())) return null;
                
        if(!isPriceApplicable(priceType, po)){
            return null;
        }
        
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();
            GenericPrice price = null;
            // A list without a general price list stands for the customer's own prices.
            if(priceListPerCustomer.getGeneralPriceList() == null){
                if(date!=null){
                    // The current date is tried first, searching prices in effect at that date;
                    // dateNext is tried only if that finds nothing.
                    price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true, false);
                }
                
                if(price==null) {
                    price = findCustomerPrice(priceType, po, dateNext, exactMatchPLPC, false, exactMatchStartDate);
                }
            }else{
                if(date!=null){
                    price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
                }
                
                if(price == null){
                    price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, dateNext, false, exactMatchStartDate);
                }
            }
            if(price != null){
                // The price takes the priority of the price list it came from, so callers can tell
                // which list supplied it.
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        
        return null;
    }
    
    public GenericRepairPrice findRepairPrice(List<PriceListPerCustomer> priceLists, RepairType repairType, Customer customer, Date date) 
            throws ServerArchipelException
    {
        if((priceLists == null) || (priceLists.isEmpty())) return null;
        
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            GenericRepairPrice price = null;        	
            // A list without a general price list stands for the customer's own repair prices.
            if(priceListPerCustomer.getGeneralPriceList() == null)
                price = findCustomerRepairPrice(repairType, customer, date);
            else
                price = findGeneralRepairPrice(priceListPerCustomer.getGeneralPriceList(), repairType, date);
            
            if(price != null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        
        return null;
    }
    
    /**
     * Searches the Changes Per Week Prices of the product in the price lists
     * attached to the customer and active at the date.
     */
    public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException
    {
        if(!isPriceApplicable(2, po)){
            return null;
        }
        Customer customer = new Customer(po.getCustomerID());
        // Price type 2 selects the changes-per-week rent prices for the checks and the price list
        // lookup.
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, PriceListPerCustomer.class);
        return findChangesPerWeekPricesForPriceLists(priceLists, po, date, checkFreq, matchExactCustomerFrequency);
    }
    
    public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, 
                                                    int noOfChanges, 
                                                    long customerID, 
                                                    long productID, 
                                                    long sizeDefinitionID, 
                                                    long finishingMethodID, 
                                                    Date date, 
                                                    boolean findBestFitPriceForGivenNoOfChanges, 
                                                    boolean sSettingSetPricePerChange,
                                                    boolean fromWearerInv) 
    throws ServerArchipelException {
        // This lookup never requires an exact start date match.
        boolean exactMatchStartDate = false;
        GenericRentPrice previousPrice = null;
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(new Customer(customerID), 2, date, PriceListPerCustomer.class);

        // Returns null when the customer has no active price lists.
        if((priceLists == null) || (priceLists.isEmpty())) return previousPrice;

        for(PriceListPerCustomer priceListPerCustomer : priceLists){
            GenericRentPrice price = null;

            if(priceListPerCustomer.getGeneralPriceList() == null){
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(date);
                dtoParameter.setUseSysSettingSetPricePerChange(sSettingSetPricePerChange && isSetPricePerChange());
                // The customer search starts without best fit;
                // calculateChangePerWeekPriceWithSSChangesPerWeekPricing may switch it on for a
                // second attempt.
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setSearchPriorTo(true);
                dtoParameter.setOrderStartDateDesc(true);
                dtoParameter.setExactMatchStartDate(exactMatchStartDate);
                dtoParameter.setSearchAny(true);
                
                price = calculateChangePerWeekPriceWithSSChangesPerWeekPricing(fromWearerInv, dtoParameter);
            }
            else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoGeneralParam.setTypeOfRent(typeOfRent);
                dtoGeneralParam.setNoOfChanges(noOfChanges);
                dtoGeneralParam.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoGeneralParam.setProductID(productID);
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setDate(date);
                dtoGeneralParam.setOrderStartDateDesc(true);
                dtoGeneralParam.setUseSysSettingSetPricePerChange(sSettingSetPricePerChange && isSetPricePerChange());
                dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                // For general price lists, best fit is requested only when the
                // CHANGESPERWEEKPRICING setting is 0.
                dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(getSSChangesPerWeekPricing() == 0);
                
                price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
            }

            if(!findBestFitPriceForGivenNoOfChanges){
                if(price != null){
                    price.setPriority(priceListPerCustomer.getPriority());
                    return price;
                }
            } else {
                if(price != null){
                    // A price whose changes per week equals the requested count, or is -1, is
                    // taken at once; otherwise the price with the highest changes per week seen so
                    // far is kept as the fallback.
                    if((price.getChangesPerWeek() == noOfChanges) || (price.getChangesPerWeek() == -1)) {
                        price.setPriority(priceListPerCustomer.getPriority());
                        return price;
                    } 
                    else if(previousPrice == null || (price.getChangesPerWeek() > previousPrice.getChangesPerWeek())){
                        previousPrice = price;
                    }
                }
            }
        }

        // Without best-fit search, reaching here means no price list yielded a price; with it, the
        // highest partial match is returned, or null if none was found.
        return findBestFitPriceForGivenNoOfChanges ? previousPrice : null;
    }
    /**
     * Find Changes Per Week Price considering the setting ChangesPerWeekPricing.
     * 1. Find the customer Changes Per Week Price with the given parameters.
     * 2. If the price was not found, the type of rent is changes per week and the setting
     * ChangesPerWeekPricing is 0 (normal), then, when the call comes from wearer invoicing
     * or the product size is the size star, search the price again.
     */
    private GenericRentPrice calculateChangePerWeekPriceWithSSChangesPerWeekPricing(boolean fromWearerInv, DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
        GenericRentPrice price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
        // The retry happens only for type of rent 2 with the setting at 0, and only from wearer
        // invoicing or for the size star; in every other case the first result, possibly null, is
        // returned.
        if(price == null && dtoParameter.getTypeOfRent() == 2 && getSSChangesPerWeekPricing() == 0) {
        	if(fromWearerInv || dtoParameter.getSizeDefinitionID() == pdSizeDefinition.getSizeStarID()){
	        	if(!fromWearerInv) {
	            // called from allocate-Changes per week popup for the size star:
	            // search the best fit price for the given no of changes
	        		dtoParameter.setFindBestFitPriceForGivenNoOfChanges(true);
	        	}
	        
	        	price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
        	}
        }
        return price;
    }
    
    private int getSSChangesPerWeekPricing() {
        int changesPerWeekPricing = 0;
        try {
            // Any failure reading the setting, including a missing session or business unit, falls
            // back to 0, which the callers treat as the normal pricing mode that allows best-fit
            // retries.
            changesPerWeekPricing = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e) {
            changesPerWeekPricing = 0;
        }
        return changesPerWeekPricing;
    }
    
    //-------------------------------------------
    // Input : typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID
    // finishingMethodID, dateNext, priceLists, date
    // -------------------------------------------
    public GenericRentPrice findChangesPerWeekFuturePrice(int typeOfRent, 
            int noOfChanges, 
            long customerID, 
            long productID, 
            long sizeDefinitionID, 
            long finishingMethodID, 
            Date dateNext, 
            List<PriceListPerCustomer> priceLists, 
            Date date ) 
    throws ServerArchipelException {
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        // A null date means there is no current-date lookup, so the next-date lookup is made to
        // match the start date exactly.
        boolean exactMatchStartDate = (date==null);
        int changesPerWeekPricing = 0;
        try {
            changesPerWeekPricing = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e) {
            changesPerWeekPricing = 0;
        }

        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            GenericRentPrice price = null;

            if(priceListPerCustomer.getGeneralPriceList() == null) {
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(date);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setUseSysSettingSetPricePerChange(false);
                dtoParameter.setSearchPriorTo(true);
                dtoParameter.setOrderStartDateDesc(true);
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setSearchAny(true);
                
                // The current date is tried first; the next date is used only when no price is
                // active at the current date or no current date was given.
                if(date!=null){
                    price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
                }
                
                if(price==null) {
                    dtoParameter.setDate(dateNext);
                    // The second attempt orders start dates ascending, so the earliest price from
                    // dateNext onward is preferred.
                    dtoParameter.setFindBestFitPriceForGivenNoOfChanges(changesPerWeekPricing == 0);
                    dtoParameter.setOrderStartDateDesc(false);
                    // For customer prices the exact start date match is kept only for type of rent
                    // 4; other types accept any later start.
                    dtoParameter.setExactMatchStartDate(exactMatchStartDate && typeOfRent==4);
                    
                    price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
                }
            } else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoGeneralParam.setTypeOfRent(typeOfRent);
                dtoGeneralParam.setNoOfChanges(noOfChanges);
                dtoGeneralParam.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoGeneralParam.setProductID(productID);
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setDate(date);
                dtoGeneralParam.setOrderStartDateDesc(true);
                dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoGeneralParam.setUseSysSettingSetPricePerChange(false);
                dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                
                if(date!=null){
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
                
                if(price==null){
                    dtoGeneralParam.setDate(dateNext);
                    dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                    
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
                
                // A third attempt, with best fit and ascending start dates, is made for general
                // price lists only when the setting is 0.
                if(price==null && changesPerWeekPricing==0){
                    dtoGeneralParam.setDate(dateNext);
                    dtoGeneralParam.setOrderStartDateDesc(false);
                    dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(true);
                    dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                    
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
            }

            if(price != null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }

        return null;
    }

    private GenericRentPrice calculateGeneralChangesPerWeekRentPrice(
            long customerID,
            DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam
            ) throws ServerArchipelException {
        GenericRentPrice price;
        long sizeDefinitionID = dtoGeneralParam.getSizeDefinitionID();
        long finishingMethodID = dtoGeneralParam.getFinishingMethodID();

        // With special-size charging for this customer, the search tries the product size's
        // billing group, then the standard billing group, then no billing group (-1), and stops at
        // the first price found.
        if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)){
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoGeneralParam.getProductID(), dtoGeneralParam.getSizeDefinitionID());
            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            
            dtoGeneralParam.setSizeBillingGroupID(sizeBillingGroupID);
            price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
            
            if(price==null){
                // The standard group is retried only when it differs from the size's own group and
                // has a positive ID; -1 means no standard group exists.
                if(sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID>0) {
                    dtoGeneralParam.setSizeBillingGroupID(standardSizeBillingGroupID);
                    // The size definition and finishing method are set again from the values saved
                    // before the first search, so each attempt starts from the caller's inputs
                    // even if the search changed them in the parameter.
                    dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                    dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                    
                    price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
                }
                if(price==null){
                    dtoGeneralParam.setSizeBillingGroupID(-1);
                    dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                    dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                    
                    price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
                }
            }
        } else {
            // Without special-size charging, the search first ignores billing groups and only then
            // tries the standard billing group, if one exists.
            dtoGeneralParam.setSizeBillingGroupID(-1);

            price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);

            if(price==null && (pdSizeBillingGroup.getStandardSizeBillingGroup() != null)){
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setSizeBillingGroupID(pdSizeBillingGroup.getStandardSizeBillingGroup().getID());
                
                price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
            }
        }
        return price;
    }
    public ArrayList findChangesPerWeekPriceByStartDate(int typeOfRent, 
                                                        int noOfChanges, 
                                                        long customerID, 
                                                        long productID, 
                                                        long sizeDefinitionID, 
                                                        long finishingMethodID, 
                                                        Date date, 
                                                        Date endDate, 
                                                        boolean useSysSettingSetPricePerChange) 
    throws ServerArchipelException {    	
        Customer customer = new Customer(customerID);

        // Active price lists are looked up at endDate, while date is passed to the per-list search
        // as the lower bound of start dates.
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, endDate, PriceListPerCustomer.class);

        if((priceLists == null) || (priceLists.isEmpty())){
            return null;
        }
        ArrayList allPrices = new ArrayList();
        
        ArrayList prices = null;
        Iterator itp;
        GenericRentPrice gp = null;
        for (PriceListPerCustomer priceListPerCustomer : priceLists) {
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(endDate);
                dtoParameter.setUseSysSettingSetPricePerChange(useSysSettingSetPricePerChange && isSetPricePerChange());
                dtoParameter.setSearchPriorTo(true);
                // Customer prices are ordered by ascending start date here, while general prices
                // use descending order.
                dtoParameter.setOrderStartDateDesc(false);
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setSearchAny(true);
                
                prices = findAllCustomerChangesPerWeekWPriceByStartDate(dtoParameter, 
                                                                        date, 
                                                                        priceListPerCustomer.getPriority());
            } else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoParameter = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(endDate);
                dtoParameter.setUseSysSettingSetPricePerChange(useSysSettingSetPricePerChange && isSetPricePerChange());
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setOrderStartDateDesc(true);

                prices = findAllGeneralChangesPerWeekWPriceByStartDate(dtoParameter, 
                                                                       date, 
                                                                       priceListPerCustomer.getPriority(), 
                                                                       customerID);
            }
            
            // merge the prices
            if((prices != null) && (!prices.isEmpty())){
                itp = prices.iterator();
                while(itp.hasNext()){
                    gp = (GenericRentPrice)itp.next();
                    if(!allPrices.contains(gp)){
                        allPrices.add(gp);
                    }
                }            
            }
        }
                
        // Unlike the single-price lookups, this returns every matching price across all lists, and
        // null only when the customer has no active price list.
        return allPrices;        
    }
    private ArrayList findChangesPerWeekPricesForPriceLists(List<PriceListPerCustomer> priceLists, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency)
    throws ServerArchipelException {    	
        ArrayList result = new ArrayList();
        
        if((priceLists == null) || (priceLists.isEmpty())){
            return result;
        }
        
        // An empty list is returned, not null, when the price type is not applicable or the
        // product is billed neither per change, nor by rent price frequency, nor by
        // invoice-frequency-related rent price.
        if(!isPriceApplicable(2, po) || 
		!(po.isChangesPerWeek() || po.isRentPriceFrequency() || po.isInvoiceFreqRelatedRentPrice())){
            return result;
        }

        ArrayList crtResult;
        Iterator itGrp;
        GenericRentPrice grp;
        int customerInvoiceFreq;

        Iterator<PriceListPerCustomer> it = priceLists.iterator();

        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            if(priceListPerCustomer.getGeneralPriceList() == null){
                crtResult = calculateAllCustomerChangesPerWeekPrices(po, date, checkFreq, priceListPerCustomer);                    
            }
            else{
                customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForProduct(po.getCustomerID(), po.getProduct().getID(), true);
                // The exact customer frequency check is applied only when the caller asks for it
                // and the general price list actually holds a price for the customer's invoice
                // frequency.
                boolean checkExactCustomerFrequency = matchExactCustomerFrequency && existsExactCustomerFrequency(priceListPerCustomer.getGeneralPriceList(), po, date, matchExactCustomerFrequency, customerInvoiceFreq);
                crtResult = calculateAllGeneralChangesPerWeekPrices(po, date, priceListPerCustomer, customerInvoiceFreq, checkExactCustomerFrequency);
            }
            
            if((crtResult != null) && (!crtResult.isEmpty())){
                itGrp = crtResult.iterator();
                while(itGrp.hasNext()){
                    grp = (GenericRentPrice) itGrp.next();
                    // The frequency is compared when filtering duplicates only for customer price
                    // lists and only when checkFreq is set.
                    if(!isChangesPerWeekPriceFound(grp, result, (priceListPerCustomer.getGeneralPriceList() == null) && checkFreq)){
                        result.add(grp);
                    }
                }            
            }            
        }

        return result;
    }
    
}
