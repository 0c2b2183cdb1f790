/*
 * Records one repair of an item. It holds the repair type, business unit, customer, distribution
 * point, wearer, price figures, date and week numbers, plus item data such as primary ID, product,
 * supplier and pool and ownership flags. As an IPOChild it reports a database flag through
 * getDbFlag, which only setDbFlag changes. Amount, unit price, price per minute, minutes and
 * quantity are stored side by side, and nothing in the class derives one from another, so callers
 * keep them consistent.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;

import java.sql.Timestamp;

public class RepairHistory extends PersistentObject implements IPOChild {

	private double amount;
	private BusinessUnit businessUnit;
	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * Read with getIsRepairPointer and written with setIsRepairPointer rather than the usual is
	 * and set pair.
	 */
	private boolean isRepairPointer;
	private int minutes;
	private double pricePerMinute;
	private int quantity;
	private Timestamp repairDate;
	private RepairType repairType;
	/**
	 * Set only through setSequenceNumber; the class does not number repairs itself.
	 */
	private int sequenceNumber;
	/**
	 * A plain int status, unlike the Status objects used by the items and scans in this package.
	 */
	private int status;
	private UniqueItem uniqueItem;
	private double unitPrice;
	private WearerEmployment wearerEmployment;
	private boolean customerOwned;
	/**
	 * Day, week and year are set one by one, unlike OutOfStockHistory, which derives them from a
	 * single instant. Nothing here ties them to repairDate.
	 */
	private int day;
	private boolean pool;
	private String primaryID;
	private Product product;
	private Supplier supplier;
	private int week;
	private int year;
	/**
	 * Holds the char zero until setDbFlag runs; getDbFlag returns it to meet the IPOChild
	 * contract.
	 */
	private char dbFlag;

	public RepairHistory() {
		this(-1);
	}

	public RepairHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public boolean getIsRepairPointer() {
		return isRepairPointer;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getRepairDate() {
		return repairDate;
	}

	public void setRepairDate(Timestamp repairDate) {
		this.repairDate = repairDate;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setPool(boolean pool) {
		this.pool = pool;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	@Override
	public char getDbFlag() {
		// Returns the stored flag as is; this class never sets it on its own.
		return dbFlag;
	}

	public void setIsRepairPointer(boolean isRepairPointer) {
		this.isRepairPointer = isRepairPointer;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getDay() {
		return day;
	}

	public boolean isPool() {
		return pool;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public int getWeek() {
		return week;
	}

	public int getYear() {
		return year;
	}
}
