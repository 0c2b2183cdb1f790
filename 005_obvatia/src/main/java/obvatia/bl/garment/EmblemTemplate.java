/*
 * Describes a set of emblem lines for a customer, with prep-charge prices, totals for emblems,
 * code labels and name labels, contract data and an optional list of wearer functions. As an
 * IPriceParent it ignores the priceType argument throughout: price lookups and updates all go to
 * the single price and allPrices fields, while discount calls do nothing, return null or return a
 * fresh empty list. makeCopy takes the copy from PersistentObject and then flags each emblem line,
 * giving lines without a product their own price map.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.IPriceParent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

public class EmblemTemplate extends PersistentObject implements IPriceParent {

	public static final String CODE                     ="code";
	public static final String DESCRIPTION              ="description";
	public static final String CUSTOMER                 ="customer";
	public static final String ACTIVE                   ="active";
	public static final String RENTEMBLEM               = "rentemblem";
	public static final String FUNCTIONRELATEDTEMPLATE  = "functionrelatedtemplate";
	public static final String WEARERFUNCTION           = "wearerfunction";


	private String                   code;
	private String                   description;
	private Customer                 customer;
	/**
	 * Package-private, unlike the other fields, so classes in obvatia.bl.garment can read and
	 * write it directly without going through isPrintNameLabel.
	 */
	boolean                          printnamelabel;
	private IPOPrice                 prepChargePrice;
	private double                   totalAmountEmblems;
	private double                   totalAmountCodeLabels;
	private double                   totalAmountNameLabels;
	/**
	 * Declared with a wildcard so a list of any EmblemTemplateLine subtype can be stored; through
	 * this type callers can read lines but cannot add to the list.
	 */
	private List<? extends EmblemTemplateLine>  emblems;
	private ArrayList                 prepChargePrices;
	private boolean                  active;
	private boolean                  rentEmblem;
	private GenericPrice             price;
	/**
	 * Filled via setAllPrices; getAllPrices(int) returns this same list for every priceType.
	 */
	private List<GenericPrice> allPrices;
	private boolean                  embroidery;
	private String                   contractCode;
	private String                   contractDescription;
	private long                     contractID;
	private int                      contractCompliancyRule;
	private boolean                  functionRelatedTemplate;
	private List<EmblemTemplateFunction> wearerFunctionList;

	public List<EmblemTemplateFunction> getWearerFunctionList() {
		return wearerFunctionList;
	}

	public void setWearerFunctionList(List<EmblemTemplateFunction> wearerFunctionList) {
		this.wearerFunctionList = wearerFunctionList;
	}

	/**
	 * Delegates with ID -1; fillDefaultValues then sets the starting field values.
	 */
	public EmblemTemplate() {
		this(-1);
	}


	public EmblemTemplate(long ID) {
		super(ID);
		fillDefaultValues();
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}


	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setPrintNameLabel(boolean printNameLabel) {
		this.printnamelabel = printNameLabel;
	}
	public boolean isPrintNameLabel() {
		return printnamelabel;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isActive() {
		return active;
	}

	public void setRentEmblem(boolean rentEmblem) {
		this.rentEmblem = rentEmblem;
	}
	public boolean isRentEmblem() {
		return rentEmblem;
	}


	public void setPrepChargePrice(IPOPrice price) {
		this.prepChargePrice = price;
	}
	public IPOPrice getPrepChargePrice() {
		return prepChargePrice;
	}

	public void setTotalAmountEmblems(double amount) {
		this.totalAmountEmblems = amount;
	}
	public double getTotalAmountEmblems() {
		return totalAmountEmblems;
	}

	public void setTotalAmountCodeLabels(double amount) {
		this.totalAmountCodeLabels = amount;
	}
	public double getTotalAmountCodeLabels() {
		return totalAmountCodeLabels;
	}

	public void setTotalAmountNameLabels(double amount) {
		this.totalAmountNameLabels = amount;
	}
	public double getTotalAmountNameLabels() {
		return totalAmountNameLabels;
	}

	public void setAllEmblems(List<? extends EmblemTemplateLine> emblems) {
		this.emblems = emblems;
	}
	public List<? extends EmblemTemplateLine> getAllEmblems() {
		return emblems;
	}
	/**
	 * Requires emblems to have been set, since stream() is called on it directly. Returns a new
	 * list holding only lines whose isActive is true; for lines [active, inactive, active] it
	 * yields two, and the stored list is left unchanged.
	 */
	public List<? extends EmblemTemplateLine> getAllActiveEmblems() {
		return emblems.stream().filter(EmblemTemplateLine::isActive).collect(Collectors.toList()); 
	}

	public void setAllPrepChargePrices(ArrayList prices) {
		this.prepChargePrices = prices;
	}
	public ArrayList getAllPrepChargePrices() {
		return prepChargePrices;
	}

	/**
	 * Sets only the flags, code, description and customer; a new template is active, while
	 * emblems, prices, totals and contract fields keep their Java defaults (null, 0 or 0.0).
	 */
	public void fillDefaultValues() {

		code         = "";
		description  = "";
		customer     = null;
		printnamelabel     = false;
		active       = true;
		rentEmblem         = false;
		embroidery         = false;
		functionRelatedTemplate = false;
	}

	public PersistentObject makeCopy() {
		// Which fields super.makeCopy duplicates is decided in PersistentObject; the loop below
		// edits the lines reachable from the copy's getAllEmblems.
		EmblemTemplate emblemtemplate = (EmblemTemplate) super.makeCopy();
		if(emblemtemplate.getAllEmblems() != null){
			// Each line gets flag 'I' whether or not it has a product; only lines with no product
			// and a non-null price get their price flagged too.
			for(EmblemTemplateLine etl : emblemtemplate.getAllEmblems()){
				// lines without a product carry their own price, which is copied as a new record
				if(etl.getProduct() == null){
					if(etl.getPrice() != null){
						etl.getPrice().setDbFlag('I');
						// The single price is wrapped in a one-element list stored under key 7 and
						// set as the line's whole price map, replacing any map the line held.
						Hashtable<Integer, List<GenericPrice>> prices = new Hashtable<Integer, List<GenericPrice>>();
						ArrayList<GenericPrice> pricesList = new ArrayList<GenericPrice>();
						pricesList.add(etl.getPrice());
						prices.put(7, pricesList);
						etl.setAllPrices(prices);
					}
				}
				etl.setDbFlag('I');
			}
		}
		return emblemtemplate;
	}

	/**
	 * The customer is printed by ID, with "null" when none is set, so toString works on an
	 * unassigned template.
	 */
	public String toString() {
		return "EmblemTemplate: ID=" +getID() +",code="+code +",description="+description
				+",customer="+(customer == null ? "null" : String.valueOf(customer.getID()))+",active="
				+active+",rentEmblem="+rentEmblem+",embroidery="+embroidery;
	}

	/**
	 * No activity window is given to IPriceParent callers; both date getters return null.
	 */
	@Override
	public Date getDateActive() {
		return null;
	}


	@Override
	public Date getDateInactive() {
		return null;
	}


	/**
	 * priceType is ignored: every type writes the same price field, which getCurrentPrice and
	 * getPrice then return.
	 */
	@Override
	public void setCurrentPrice(int priceType, GenericPrice price) {
		this.setPrice(price);
	}


	/**
	 * Discounts are not kept; this call and setAllDiscounts discard their arguments.
	 */
	@Override
	public void setCurrentDiscount(int priceType, GenericDiscount discount) {
	}


	@Override
	public List<GenericPrice> getAllPrices(int priceType) {
		return getAllPrices();
	}


	/**
	 * Returns a new empty list on each call, so changes a caller makes to it are not stored.
	 */
	@Override
	public ArrayList getAllDiscounts(int priceType) {
		return new ArrayList();
	}


	/**
	 * priceType is ignored, so every type replaces the same allPrices list.
	 */
	@Override
	public void setAllPrices(int priceType,  List<GenericPrice> prices) {
		setAllPrices(prices);
	}


	@Override
	public void setAllDiscounts(int priceType, List discounts) {
	}


	/**
	 * Returns true for every combination of arguments.
	 */
	@Override
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean ssCOG) {
		return true;
	}

	@Override
	public boolean isDiscountApplicable(int priceType) {
		return true;
	}

	/**
	 * Returns null, since discounts are never stored.
	 */
	@Override
	public GenericDiscount getCurrentDiscount(int priceType) {
		return null;
	}

	@Override
	public GenericPrice getCurrentPrice(int priceType) {
		return this.getPrice();
	}

	public void setPrice(GenericPrice price) {
		this.price = price;
	}


	public GenericPrice getPrice() {
		return price;
	}


	public void setAllPrices(List<GenericPrice> allPrices) {
		this.allPrices = allPrices;
	}


	public List<GenericPrice> getAllPrices() {
		return allPrices;
	}

	/**
	 * Joins code and description with one space, e.g. code "E12" and description "Chest logo" give
	 * "E12 Chest logo"; with the default empty code the result starts with a space.
	 */
	public String getDetailStrDesc() {
		return (code + " " + getDescription());
	}

	public void setEmbroidery(boolean embroidery) {
		this.embroidery = embroidery;
	}
	public boolean isEmbroidery() {
		return embroidery;
	}

	/**
	 * Sales prices are not kept: this returns a fresh empty list and setAllSalesPrices discards
	 * its argument.
	 */
	@Override
	public ArrayList getAllSalesPrices() {
		return new ArrayList();
	}

	@Override
	public void setAllSalesPrices(List list) {
	}

	public String getContractDescription() {
		return contractDescription;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public int getContractCompliancyRule() {
		return contractCompliancyRule;
	}

	public void setContractCompliancyRule(int contractCompliancyRule) {
		this.contractCompliancyRule = contractCompliancyRule;
	}

	public boolean isFunctionRelatedTemplate() {
		return functionRelatedTemplate;
	}

	public void setFunctionRelatedTemplate(boolean functionRelatedTemplate) {
		this.functionRelatedTemplate = functionRelatedTemplate;
	}

}
