/*
 * A mutable record of one emblem event: references to domain objects such as the customer,
 * product, stock room, issue history and two business units, plus plain values for charge,
 * quantity, date parts, status codes and workstation. Every one of its 26 fields has a setter that
 * stores the argument as given and a getter that returns it, with no validation, defaulting or
 * copying. Callers therefore fill it field by field, and any field not set stays null or 0. The id
 * goes to PersistentObject; the no-argument constructor passes -1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class EmblemHistory extends PersistentObject {

	private DistributionPoint distributionPoint;
	private GarmentSalesHistory garmentSalesHistory;
	private Customer customer;
	private Product product;
	private Currency currency;
	/**
	 * Day, week and year are three independent ints with no check that they agree with each other
	 * or with issueDate; each stays 0 until its setter runs.
	 */
	private int day;
	/**
	 * Stored as a double, so amounts carry binary floating-point rounding; nothing here rounds or
	 * checks the sign.
	 */
	private double emblemCharge;
	private EmblemProduct emblemProduct;
	private EmblemTemplateLine emblemTemplateLine;
	/**
	 * A bare int code; the values it may take are not defined or checked in this class.
	 */
	private int emblemType;
	/**
	 * Held as a plain long id rather than an object reference, unlike most other relations here,
	 * so it reads 0 rather than null when unset.
	 */
	private long invoiceHeaderID;
	/**
	 * A java.sql.Date is mutable and is stored by reference, so changing the Date passed in later
	 * also changes this record.
	 */
	private Date issueDate;
	private IssueHistory issueHistory;
	private String primaryID;
	private long quantity;
	private ReasonCode reasonCode;
	private SizeDefinition sizeDefinition;
	/**
	 * An int status code with no range check; it is 0 until setStatus is called.
	 */
	private int status;
	private StockRoom stockRoom;
	private long uniqueItemID;
	private WearerEmployment wearerEmployment;
	private int week;
	private int year;
	/**
	 * Two separate BusinessUnit references are kept, so the invoiced unit can differ from
	 * businessUnit; neither is derived from the other.
	 */
	private BusinessUnit businessUnit;
	private BusinessUnit invoicedBusinessUnit;
	private String workstationCode;

	/**
	 * Passes -1 as the id to PersistentObject; every other field starts at null or 0.
	 */
	public EmblemHistory() {
		this(-1);
	}

	public EmblemHistory(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setGarmentSalesHistory(GarmentSalesHistory garmentSalesHistory) {
		this.garmentSalesHistory = garmentSalesHistory;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setEmblemCharge(double emblemCharge) {
		this.emblemCharge = emblemCharge;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct) {
		this.emblemProduct = emblemProduct;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	/**
	 * Keeps the caller's Date object itself, not a copy.
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueHistory(IssueHistory issueHistory) {
		this.issueHistory = issueHistory;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public GarmentSalesHistory getGarmentSalesHistory() {
		return garmentSalesHistory;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getDay() {
		return day;
	}

	public double getEmblemCharge() {
		return emblemCharge;
	}

	public EmblemProduct getEmblemProduct() {
		return emblemProduct;
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	/**
	 * Returns the stored Date object itself, so a caller that mutates it also changes this record.
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	public IssueHistory getIssueHistory() {
		return issueHistory;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public long getQuantity() {
		return quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public int getStatus() {
		return status;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public int getWeek() {
		return week;
	}

	public int getYear() {
		return year;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}
}
