/*
 * Links one customer to one weighing category for a period, with weighing, invoicing, tax, budget
 * and cost-specification settings. It also plays the price-parent role. Pricing code reaches its
 * single price and discount through the IPriceParent methods, which take a price type. Only type 5
 * is reported as applicable, and every price type reads and writes the same two fields. The plain
 * price accessors share those fields, so both paths always see the same price and discount.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.WeighingCategory;

/**
 * The IPriceParent methods below ignore their priceType argument when storing or returning data.
 * Only the applicability checks compare it with 5.
 */
public class WeighingCategoryPerCustomer extends PersistentObject implements IPriceParent {

	public WeighingCategoryPerCustomer() {
		this(-1);
	}

	public WeighingCategoryPerCustomer(long id) {
		super(id);
	}

	private boolean referenceWeighing;
	private double soilPercentage;
	private int invoiceMethod;
	private Customer customer;
	private WeighingCategory weighingCategory;
	/**
	 * Both dates may be null; nothing here orders them or checks them against each other.
	 */
	private Date dateActive;
	private Date dateInactive;
	private boolean weightSoiled;
	private long totalWeightSoiled;
	private boolean weightClean;
	private long totalWeightClean;
	private long totalAmountInvoicedSoil;
	private long totalAmountInvoicedClean;
	private String invoiceGroupingCode;
	private long eanNumber;
	private TaxGroup taxGroup;
	private String remark;
	private CustomerCostSpecification customerCostSpecification;
	private CustomerBudgetDefinition customerBudgetDef;
	private int budgetUsage;
	private boolean referenceWeighingSoil;
	private int usedForCurtains;
	/**
	 * One field serves both getPrice/setPrice and the priceType-based current-price methods.
	 */
	private GenericPrice price;
	/**
	 * Written by setDiscount and setCurrentDiscount and read by getCurrentDiscount; no other
	 * getter is shown.
	 */
	private GenericDiscount discount;
	/**
	 * Starts as an empty list, so getAllPrices returns a non-null list until setAllPrices is given
	 * null.
	 */
	private List<GenericPrice> allPrices = new ArrayList<>();
	/**
	 * A raw List, so elements are not type-checked; it starts empty like allPrices.
	 */
	private List allDiscounts = new ArrayList<>();
	/**
	 * Null until its setter is called, unlike the two lists above, so callers must check for null.
	 */
	private List allWCPCSpecialCharges;
	private List allTurnoverGroups;

	public boolean isReferenceWeighing() {
		return referenceWeighing;
	}

	public void setReferenceWeighing(boolean referenceWeighing) {
		this.referenceWeighing = referenceWeighing;
	}

	public double getSoilPercentage() {
		return soilPercentage;
	}

	public void setSoilPercentage(double soilPercentage) {
		this.soilPercentage = soilPercentage;
	}

	public int getInvoiceMethod() {
		return invoiceMethod;
	}

	public void setInvoiceMethod(int invoiceMethod) {
		this.invoiceMethod = invoiceMethod;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isWeightSoiled() {
		return weightSoiled;
	}

	public void setWeightSoiled(boolean weightSoiled) {
		this.weightSoiled = weightSoiled;
	}

	public long getTotalWeightSoiled() {
		return totalWeightSoiled;
	}

	public void setTotalWeightSoiled(long totalWeightSoiled) {
		this.totalWeightSoiled = totalWeightSoiled;
	}

	public boolean isWeightClean() {
		return weightClean;
	}

	public void setWeightClean(boolean weightClean) {
		this.weightClean = weightClean;
	}

	public long getTotalWeightClean() {
		return totalWeightClean;
	}

	public void setTotalWeightClean(long totalWeightClean) {
		this.totalWeightClean = totalWeightClean;
	}

	public long getTotalAmountInvoicedSoil() {
		return totalAmountInvoicedSoil;
	}

	public void setTotalAmountInvoicedSoil(long totalAmountInvoicedSoil) {
		this.totalAmountInvoicedSoil = totalAmountInvoicedSoil;
	}

	public long getTotalAmountInvoicedClean() {
		return totalAmountInvoicedClean;
	}

	public void setTotalAmountInvoicedClean(long totalAmountInvoicedClean) {
		this.totalAmountInvoicedClean = totalAmountInvoicedClean;
	}

	public String getInvoiceGroupingCode() {
		return invoiceGroupingCode;
	}

	public void setInvoiceGroupingCode(String invoiceGroupingCode) {
		this.invoiceGroupingCode = invoiceGroupingCode;
	}

	public long getEANNumber() {
		return eanNumber;
	}

	public void setEANNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public CustomerCostSpecification getCustomerCostSpecification() {
		return customerCostSpecification;
	}

	public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification) {
		this.customerCostSpecification = customerCostSpecification;
	}

	public CustomerBudgetDefinition getCustomerBudgetDef() {
		return customerBudgetDef;
	}

	public void setCustomerBudgetDef(CustomerBudgetDefinition customerBudgetDef) {
		this.customerBudgetDef = customerBudgetDef;
	}

	public int getBudgetUsage() {
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage) {
		this.budgetUsage = budgetUsage;
	}

	public boolean isReferenceWeighingSoil() {
		return referenceWeighingSoil;
	}

	public void setReferenceWeighingSoil(boolean referenceWeighingSoil) {
		this.referenceWeighingSoil = referenceWeighingSoil;
	}

	public int getUsedForCurtains() {
		return usedForCurtains;
	}

	public void setUsedForCurtains(int usedForCurtains) {
		this.usedForCurtains = usedForCurtains;
	}

	/**
	 * Returns the same object as getCurrentPrice for any price type.
	 */
	public GenericPrice getPrice() {
		return price;
	}

	public void setPrice(GenericPrice price) {
		this.price = price;
	}

	/**
	 * Overwrites the discount that getCurrentDiscount returns for every price type.
	 */
	public void setDiscount(GenericDiscount discount) {
		this.discount = discount;
	}

	/**
	 * Returns the stored list itself, so a caller that adds to it changes this object's prices.
	 */
	public List<GenericPrice> getAllPrices() {
		return allPrices;
	}

	public List getAllDiscounts() {
		return allDiscounts;
	}

	public List getAllWCPCSpecialCharges() {
		return allWCPCSpecialCharges;
	}

	public void setAllWCPCSpecialCharges(List allWCPCSpecialCharges) {
		this.allWCPCSpecialCharges = allWCPCSpecialCharges;
	}

	public List getAllTurnoverGroups() {
		return allTurnoverGroups;
	}

	public void setAllTurnoverGroups(List allTurnoverGroups) {
		this.allTurnoverGroups = allTurnoverGroups;
	}

	/**
	 * A weighing category carries one current price and discount, of price type 5 (weight).
	 */
	public GenericPrice getCurrentPrice(int priceType) {
		// The price type is not read: asking for type 5 or type 2 returns the same stored price,
		// or null if none is set.
		return price;
	}

	/**
	 * Replaces the one shared price whatever the type, so a later getPrice returns this value too.
	 */
	public void setCurrentPrice(int priceType, GenericPrice price) {
		this.price = price;
	}

	public GenericDiscount getCurrentDiscount(int priceType) {
		return discount;
	}

	public void setCurrentDiscount(int priceType, GenericDiscount discount) {
		this.discount = discount;
	}

	/**
	 * Null is treated as zero. With no price set this gives 0; with a price whose getPrice is 12.5
	 * it gives 12.5.
	 */
	public double getCurrentPriceValue(int priceType) {
		return price == null ? 0 : price.getPrice();
	}

	/**
	 * Same rule as the price value: a null discount reads as 0, otherwise the discount's own
	 * value.
	 */
	public double getCurrentDiscountValue(int priceType) {
		return discount == null ? 0 : discount.getDiscount();
	}

	/**
	 * The same live list as getAllPrices(), for any type.
	 */
	public List<GenericPrice> getAllPrices(int priceType) {
		return allPrices;
	}

	/**
	 * Stores the given reference, not a copy. Passing null makes both getAllPrices variants return
	 * null.
	 */
	public void setAllPrices(int priceType, List<GenericPrice> prices) {
		this.allPrices = prices;
	}

	/**
	 * Returns the single discounts list for any type, the same list as getAllDiscounts().
	 */
	public List getAllDiscounts(int priceType) {
		return allDiscounts;
	}

	/**
	 * Replaces the one discounts list for every type, keeping the given reference.
	 */
	public void setAllDiscounts(int priceType, List discounts) {
		this.allDiscounts = discounts;
	}

	/**
	 * Only the type decides. The two flags are not read, so 5 gives true and 4 gives false for any
	 * flag values.
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean ssCOG) {
		return priceType == 5;
	}

	/**
	 * Matches isPriceApplicable: true only for type 5.
	 */
	public boolean isDiscountApplicable(int priceType) {
		return priceType == 5;
	}

	/**
	 * Weighing categories have no sales prices.
	 */
	public List getAllSalesPrices() {
		// A new empty list on each call, so anything a caller adds to it is never kept.
		return new java.util.ArrayList();
	}

	/**
	 * The given list is dropped and nothing is stored, so getAllSalesPrices stays empty.
	 */
	public void setAllSalesPrices(List list) {
	}
}
