package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    ABSResourceBundle resServer;

    private PDProductSize pdProductSize;
    
    private PDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasUnderUse;

    private PDGeneralRentPrice pdGeneralRentPrice;

    private PDGeneralReplacementPrice pdGeneralReplacementPrice;
    
    private PDGeneralSalesPrice pdGeneralSalesPrice;
    
    private boolean hasChargeSpecialSize;
    
    private PDContractComponentGrmCharges pdContractComponentGrmCharges;
    
    
    /**
     * Find the general replacement or sales price based on the specified
     * general priceList, productListPerCustomer, date and size billing group
     * 
     * @param generalPriceList
     *            the general price list
     * @param productListPerCustomer
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param replacement -
     *            if (replacement=true , price is replacement) else price is
     *            sales
     * @param sizeBillingGroupID
     *            the size billing group
     * @return GenericPrice{GeneralReplacementPrice, GeneralSalesPrice}
     * @throws ServerArchipelException 
     */
    protected GenericPrice findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
	    GeneralPriceList generalPriceList,
	    ProductListPerCustomer productListPerCustomer, Date date,
	    boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	GenericPrice po = null;

	try {
	    stmt = selectGeneralReplacementSalesPrice(generalPriceList,
		    productListPerCustomer, date, replacement, sizeBillingGroupID, false);
	    if (stmt == null)
		return null;
	    rs = stmt.executeQuery();
	    // Only the first row is used, so the ordering built by selectGeneralReplacementSalesPrice
	    // decides which price is returned.
	    if (rs.next()){
		
                if (replacement) {
        		GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
        		grp.setPrice(rs.getDouble(2));
        		grp.setStartDate(rs.getDate(3));
        		grp.setGeneralPriceList(generalPriceList);
        		grp.setProduct(productListPerCustomer.getProduct());
        		grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        		po = grp;
        	    } else {
        		GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
        		gsp.setPrice(rs.getDouble(2));
        		gsp.setStartDate(rs.getDate(3));
        		gsp.setGeneralPriceList(generalPriceList);
        		gsp.setProduct(productListPerCustomer.getProduct());
        		gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        		po = gsp;
        	    } 
			
			// The user ID and timestamp are common to both subtypes, so they are set once after
			// the branch. Columns 4 and 5 are read here, and column 6 holds the size definition.
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
	    }
	} catch (Exception e) {
	    // Errors are passed to the handler, and unless it rethrows, the caller gets null just as
	    // when no price exists.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	
	}
	return po;

    }
    
    /**
     * 
     * Find Rent Prices for a product based on productListPerCustomer and
     * date see findCustomerRentPrice() and findGeneralRentPrice()
     * 
     * @param productListPerCustomer
     * @param date
     * @return GenericRentPrice
     * @throws ServerArchipelException 
     */
    public GenericRentPrice findRentPrice(
	    ProductListPerCustomer productListPerCustomer, Date date) throws ServerArchipelException {
	
	// Only the customer's ID is copied into a fresh Customer, so the price-list lookup does not
	// depend on any other state of the customer held by productListPerCustomer.
	Customer customer = new Customer(productListPerCustomer.getCustomer().getID());
	// Price type 2 selects rent price lists, the same code the tooltip switch uses for rent.
	List<PriceListPerCustomer> priceLists = getAllActivePriceLists(
		customer, 2, date,
		PriceListPerCustomer.class);
	if (priceLists == null || priceLists.isEmpty())
	    return null;
	GenericRentPrice price = null;
	// Lists are tried in the order getAllActivePriceLists returns them, and the first list that
	// yields a price wins.
	for (PriceListPerCustomer priceListPerCustomer : priceLists) {
	    // A price list with no general price list behind it means the customer has its own rent
	    // prices, so those are searched instead of a general list.
	    if (priceListPerCustomer.getGeneralPriceList() == null)
		price = findCustomerRentPrice(productListPerCustomer, date, true, true, false);
	    else
		price = findGeneralRentPrice(priceListPerCustomer
			.getGeneralPriceList(), productListPerCustomer, date, true, false);
	    if (price != null)
		break;
	}
	return price;

    }

    
    /**
     * Find all size special prices and puts all to a list for the tootip
     * 
     * @param priceType - GeneralPricelist priceType
     * @param parentPrice
     * @return list of sizeSpecialRentPricesForToolTip,
     *         sizeSpecialReplacementPricesForToolTip or
     *         sizeSpecialSalesPricesForToolTip
     * @throws ServerArchipelException 
     */
    public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType,
	    GenericPrice parentPrice)throws ServerArchipelException{
	// Price types 2, 3 and 4 are rent, replacement and sales. parentPrice must be of the matching
	// class, or the cast throws. Any other type gives null.
	switch (priceType) {
	case 2:
	    return pdGeneralRentPrice
		    .getSizeSpecialRentPricesForToolTip((GeneralRentPrice) parentPrice);
	case 3:
	    return pdGeneralReplacementPrice
		    .getSizeSpecialReplacementPricesForToolTip((GeneralReplacementPrice) parentPrice);
	case 4:
	    return pdGeneralSalesPrice
		    .getSizeSpecialSalesPricesForToolTip((GeneralSalesPrice) parentPrice);
	default:
	    return null;
	}
    }
    
    /**
     * Find the changes per week rent prices of the first price list that has any
     * 
     * @param priceLists
     * @param po
     * @param date
     * @return the prices found, or null
     * @throws ServerArchipelException 
     */
    public ArrayList findContractChangesPerWeekPrices(ArrayList priceLists,
	    ProductListPerCustomer po, Date date)throws ServerArchipelException {

	if (priceLists == null || priceLists.isEmpty())
	    return null;
			
	if (isPriceApplicable(2, po)==false)
	    return null;
	
	// A product with none of the three rent frequency options has no changes-per-week prices to
	// look up.
	if(po.isChangesPerWeek()==false && po.isRentPriceFrequency()==false && po.isInvoiceFreqRelatedRentPrice()==false)
	    return null;
	
	Iterator it = priceLists.iterator();
	ArrayList result = new ArrayList();
	// The loop stops at the first price list that yields a non-empty result. It also stops when a
	// lookup returns null, which happens when the rent type is not 2 or 4 or when the query
	// failed, and that null is then returned to the caller.
	while (it.hasNext() && result!=null &&  result.isEmpty()){
	    GeneralPriceList priceList = (GeneralPriceList)it.next();
	    
	    PriceListPerCustomer dummyPriceListPerCustmer =new PriceListPerCustomer();
	    dummyPriceListPerCustmer.setCustomer(po.getCustomer());
	    dummyPriceListPerCustmer.setGeneralPriceList(priceList);
	    dummyPriceListPerCustmer.setPriceType((short) 2);
	    dummyPriceListPerCustmer.setPriority((short) 1);
	    
	    // Price mode (true) is used here, so a product whose rent type is not 2 or 4 gets null
	    // straight away.
	    result = findContractChangesPerWeekPriceDiscount(priceList, po, true, date);
	    
	}
	return result;
	
    }

    /**
     * Check if the contract uses product size surcharge pricing for rent prices
     * 
     * @param contractID
     * @return true if surcharge pricing applies
     */
    public boolean isContractProdSizeSurchargePricing(long contractID) {
	boolean contractUsesSurchargePricing = false;
	try {
	    contractUsesSurchargePricing = pdContractComponentGrmCharges
		    .isContractProdSizeSurchargePricing(contractID);
	    // Surcharge pricing applies only when both the special-size charge options cover rent and
	    // the contract itself uses surcharge pricing.
	    return PriceTypeBySSChargeSpecialSize
		    .isForRentPrice(getSSSizeSpecialChargeOptions())
		    && contractUsesSurchargePricing;
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
	    // On failure the contract flag read so far is returned. If the contract lookup itself
	    // threw, this is false.
	    return contractUsesSurchargePricing;
	}

    }
    
    /**
     * Find all the rent Price Discounts based on a priceDiscountList,
     * productListPerCustomer and Date
     * 
     * @param priceDiscountList
     * @param productListPerCustomer
     * @param price
     * @param endDate
     * @return All(GeneralRentPrice) or All(GeneralRentDiscount) found
     * @throws ServerArchipelException 
     */
    public ArrayList findContractChangesPerWeekPriceDiscount(PersistentObject priceDiscountList,
	    ProductListPerCustomer productListPerCustomer, boolean price, Date endDate)throws ServerArchipelException {

	//If the rent price is not changes per week or frequency then no point to look for Changes Per Week prices, but when price=false the considering is for the Rent Price DISCOUNT and in this case if invoiceFreq changes rent too, so Changes Per Week Prices should always be searched 
	if(price && (productListPerCustomer.getRentType(hasUnderUse()) != 2 && productListPerCustomer.getRentType(hasUnderUse()) != 4))
	    return null;
	
	ResultSet rs = null;
	PreparedStatement stmt = null;

	// Discounts are always searched with rent type 1, whatever the product's own rent type. This
	// is why the early return above applies only when price is true.
	int typeOfRent=productListPerCustomer.getRentType(hasUnderUse());
	if (!price) //(price=false) looking for Discount
	    typeOfRent=1;
	
	try {
	    stmt = selectGeneralRentPriceDiscount(priceDiscountList,
		    productListPerCustomer, endDate, price, typeOfRent,
		    true/*orderStartDateDesc*/, -999, false/*exactMatchStartDate*/, -999L);
	    rs = stmt.executeQuery();

	    PersistentObject po = null;
	    // The HashSet drops rows that compare equal under the price objects' equals. The list
	    // built from it does not keep the query's start-date order.
	    HashSet result = new HashSet();
	    while (rs.next()) {
		// Column 1 of the result is skipped, and reading starts at column 2 with the price or
		// discount ID.
		int index = 2;
		if (price) {
		    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
		    grp.setPrice(rs.getDouble(index++));
		    grp.setStartDate(rs.getDate(index++));
		    grp.setSystemUserID(rs.getLong(index++));
		    grp.setTimestamp(rs.getTimestamp(index++));
		    grp.setProduct(productListPerCustomer.getProduct());
		    grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		    grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		    grp.setCreationTimestamp(rs.getTimestamp(index++));
		    grp.setCreationUserID(rs.getLong(index++));
		    // The changes-per-week column is read only for rent types 2 and 4. For other types
		    // every later column, such as the size billing group, moves one place to the left.
		    if (typeOfRent == 2 || typeOfRent == 4)
			grp.setChangesPerWeek(rs.getInt(index++));
		    long sizeBillingGroupID = rs.getLong(index++);
		    // A size billing group ID of 0 or less means the price has no group, so nothing is
		    // attached or loaded.
		    if (sizeBillingGroupID > 0) {
			grp.setSizeBillingGroup(new SizeBillingGroup(
				sizeBillingGroupID));
			pdSizeBillingGroup.load(grp.getSizeBillingGroup());
		    }
		 
		    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
		    grp.setTypeOfRent(typeOfRent);
		    po = grp;
		} else {
		    GeneralRentDiscount grd = new GeneralRentDiscount(rs
			    .getLong(index++));
		    grd.setDiscount(rs.getDouble(index++));
		    grd.setStartDate(rs.getDate(index++));
		    grd.setSystemUserID(rs.getLong(index++));
		    grd.setTimestamp(rs.getTimestamp(index++));
		    grd.setProduct(productListPerCustomer.getProduct());
		    grd.setSizeDefinition(new SizeDefinition(rs
			    .getLong(index++)));
		    grd.setFinishingMethod(new FinishingMethod(rs
			    .getLong(index++)));
		    grd.setCreationTimestamp(rs.getTimestamp(index++));
		    grd.setCreationUserID(rs.getLong(index++));
		    grd.setGeneralDiscountList((GeneralDiscountList)priceDiscountList);
		    grd.setTypeOfRent((byte) typeOfRent);
		    po = grd;

		}
		result.add(po);
	    }
	    // An empty list means no rows were found. Null means the query failed and
	    // ExceptionHandlerServer.handle did not rethrow.
	    return new ArrayList(result);
	} catch (Exception e) {
	    // SQLException or ArchipelExection
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	
	
    }
    
    
    public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList priceList,
	    ProductListPerCustomer plpc) throws ServerArchipelException{
	// With special-size replacement charging, the search order is the product size's own billing
	// group, then the standard group, then the price for all sizes (-1). Without it, the order is
	// all sizes first, then the standard group.
	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())){
	    
	    //SpecificSizeBillingGroup price
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    boolean result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, sizeBillingGroupID);
	    
	    //serch standard billing group too!
	    if (result==false){
	        // When no standard group exists, -1 is used, so this second lookup repeats the
	        // all-sizes search.
	        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, standardSizeBillingGroupID);
	    }
	    
	    if (result==false){
		 result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, -1);
	    }
	    
	    return result;
	}
	//normal price for all sizes
	boolean result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, -1);
	
	//serch standard billing group too!
	if (result==false){
	    long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	    result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, standardSizeBillingGroupID);
	}
	
	return result;
	
    }
    
   
    /**
     * The date is passed as null, so any price row for the group counts, whatever its start date.
     */
    private boolean existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(GeneralPriceList priceList,
	    ProductListPerCustomer plpc, long sizeBillingGroupID) throws ServerArchipelException{
	
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    stmt = selectGeneralReplacementSalesPrice(priceList,
		    plpc, null, true, sizeBillingGroupID, false);

	    if (stmt == null)
		return false;
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		return true;
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return false;
    }
    
    private ArrayList getAllContractEmbTempPrices(
	    ContractEmbTemp contractEmblTemp) throws ServerArchipelException {
	// The connection belongs to the current Transaction, and only the result set and statement are
	// closed here.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	try {
	    String sqlStatement = "select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMP_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, contractEmblTemp.getID());
	    rs = stmt.executeQuery();
	    // getFetchSize is only a capacity hint and may be 0. The list still grows as rows are
	    // added.
	    al = new ArrayList(rs.getFetchSize());
	    while (rs.next()) {
		PersistentObject po = null;

		ContractEmbTempPrice tep = new ContractEmbTempPrice(rs.getLong(1));
		tep.setPrice(rs.getDouble(2));
		tep.setStartDate(rs.getDate(3));
		tep.setContractEmbTemp(contractEmblTemp);
		po = tep;

		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		al.add(po);
	    }
	} catch (Exception e) {
	    // After a handled error the list may hold only some of the rows, or be null if the query
	    // never ran.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }


    private ArrayList getAllContractEmbTempLinePrices(
	    ContractEmbTempLine contractEmblTempLine) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	try {
	    String sqlStatement = "select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, contractEmblTempLine.getID());
	    rs = stmt.executeQuery();
	    al = new ArrayList(rs.getFetchSize());
	    while (rs.next()) {
		ContractEmbTempLinePrice tep = new ContractEmbTempLinePrice(rs.getLong(1));
		tep.setPrice(rs.getDouble(2));
		tep.setStartDate(rs.getDate(3));
		tep.setContractEmbTempLine(contractEmblTempLine);
		tep.setSystemUserID(rs.getLong(4));
		tep.setTimestamp(rs.getTimestamp(5));
		al.add(tep);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }


    private ArrayList<GenericPrice> getAllGeneralEmblemSalesPrices(
	    GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	ArrayList<GenericPrice> prices = null;

	try {
	    stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
	    // A null statement gives an empty list, while a failed query gives null, so callers can
	    // tell "nothing to search" from an error.
	    if (stmt == null)
		return new ArrayList<GenericPrice>();
	    rs = stmt.executeQuery();
	    prices = new ArrayList<GenericPrice>(rs.getFetchSize());
	    while (rs.next()) {
		GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
		gsp.setPrice(rs.getDouble(2));
		gsp.setStartDate(rs.getDate(3));
		gsp.setGeneralPriceList(generalPriceList);
		gsp.setProduct(etl.getProduct());
		// The size definition comes from column 6 of the row, unlike emblem prices, which take it
		// from the template line.
		gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		gsp.setSystemUserID(rs.getLong(4));
		gsp.setTimestamp(rs.getTimestamp(5));
		prices.add(gsp);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return prices;
    }


    private ArrayList<GenericPrice> getAllGeneralEmblemPrices(
	    GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	ArrayList<GenericPrice> prices = null;

	try {
	    stmt = selectGeneralEmblemPrice(generalPriceList, etl, date);
	    if (stmt == null)
		return new ArrayList<GenericPrice>();
	    rs = stmt.executeQuery();
	    prices = new ArrayList<GenericPrice>(rs.getFetchSize());
	    while (rs.next()) {
		GeneralEmblemPrice gsp = new GeneralEmblemPrice(rs.getLong(1));
		gsp.setPrice(rs.getDouble(2));
		gsp.setStartDate(rs.getDate(3));
		gsp.setGeneralPriceList(generalPriceList);
		gsp.setProduct(etl.getProduct());
		// Emblem prices take their size from the template line rather than from the result row.
		gsp.setSizeDefinition(etl.getSizeDefinition());
		gsp.setSystemUserID(rs.getLong(4));
		gsp.setTimestamp(rs.getTimestamp(5));
		prices.add(gsp);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return prices;
    }

    
    
    /**
     * Get the general rent price for a product to be released based on
     * priceList, productlistpercustomer and date, falling back to the
     * standard size billing group and to the price for all sizes
     * 
     * 
     * @param priceList
     *            the pricelist
     * @param plpc
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param orderStartDateDesc
     * @param exactMatchStartDate
     * @return the rent price value, -999 if none found
     * @throws ServerArchipelException 
     */
    public double getGeneralRentPriceForReleaseProduct(
	    PersistentObject priceList, ProductListPerCustomer plpc, Date date,
	    boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
	
	  
	if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())){
	  
	    long sizeDefinitionID = -999;
	    if (plpc.getSizeDefinition()!= null)
		sizeDefinitionID = plpc.getSizeDefinition().getID();
	    else if (plpc.getDTOSizeDefinition() != null)
		sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
	    
	    long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	    // A size definition ID of 0 or less, or a missing size definition, skips the group lookup
	    // and searches the all-sizes price (-1) directly.
	    long sizeBillingGroupID = sizeDefinitionID > 0 ? 
		    pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID): -1;
		    
	    
		    //serch specific size billing group
		    double generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
		    
		    //serch standard billing group too!
		    if (generalRentPrice == -999 && sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0){
			    // This is skipped when the product's group already is the standard group, which
			    // avoids querying the same group twice.
			    generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
		    }
		    
		  //no price found, even for standard billing group
		    if (generalRentPrice==-999){
		    	// -1 asks for the price that applies to all sizes of the product.
		    	generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
		    }
		    
		    return generalRentPrice;
		
	}
	
	//standard price for all product sizes
	double generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
	
	//serch standard billing group too!
	long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	// Only a real standard group (ID > 0) is tried. Otherwise -999 is returned unchanged.
	if (generalRentPrice == -999 && standardSizeBillingGroupID > 0){
		    generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
	}
	
	return generalRentPrice;

    }
    
/**
     * Get the general rent price for a product to be released based on
     * priceList, productlistpercustomer, date and size billing group
     * 
     * 
     * @param priceList
     *            the pricelist
     * @param plpc
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param orderStartDateDesc
     * @param exactMatchStartDate
     * @param sizeBillingGroupID
     *            the size billing group
     * @return the rent price value, -999 if none found
     * @throws ServerArchipelException 
     */
    private double getGeneralRentPriceForReleaseProductBySizeBillingGroup(
	    PersistentObject priceList, ProductListPerCustomer plpc, Date date,
	    boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true,
		    plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate, sizeBillingGroupID);
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		// Column 3 holds the price, because column 2 is the price ID, as in
		// findContractChangesPerWeekPriceDiscount. Only the first row counts, so
		// orderStartDateDesc decides which start date wins.
		return rs.getDouble(3); // 3 = price column
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	// -999 means both "no price found" and "query failed", so callers cannot tell the two apart.
	return -999;
    }

    /**
     * Check if there is General Emblem Price for a given
     * generalPriceList/date/emblemTemplateline generalPriceList
     * 
     * @return true if there is general emblem price corresponding to given
     *         generalPricelist/date: date restrice equal/lower with startdate
     * @throws ServerArchipelException 
     */
    public boolean existsGeneralEmblemPriceForEmblemTemplateLine(
	    GeneralPriceList generalPriceList, EmblemTemplateLine emblem,
	    Date date) throws ServerArchipelException {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    // The same statement as getAllGeneralEmblemPrices is used, so the two agree on which rows
	    // count. A handled error gives false.
	    stmt = selectGeneralEmblemPrice(generalPriceList, emblem, date);
	    if (stmt == null)
		return false;
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		return true;
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return false;

    }
    
}
