/*
 * Holds one issue record as a persistent object: which product, size and quantity went to which
 * customer, wearer employment and distribution point, from which stock room, under which business
 * units, with its dates, charges and grades. Every field is set and read through a plain accessor
 * with no checks, so the class keeps no rule between fields; callers fill it in and read it back.
 * Fields left unset keep Java defaults: 0, 0.0, false or null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class IssueHistory extends PersistentObject {

	/**
	 * The amount is a double and the quantity an int; nothing in this class relates the two or
	 * links the amount to the currency field.
	 */
	private double amount;
	/**
	 * assignDate and issueDate are separate java.sql.Date fields; the setters store the reference
	 * passed in, so a caller that later mutates that Date changes what this record returns.
	 */
	private Date assignDate;
	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * Three BusinessUnit roles are kept apart: forBusinessUnit, processBusinessUnit and
	 * invoicedBusinessUnit; each may hold a different unit or the same one.
	 */
	private BusinessUnit forBusinessUnit;
	/**
	 * Status codes are plain numbers, an int here and a byte for the two charge statuses, stored
	 * and returned without range checks.
	 */
	private int issueStatus;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private int quantity;
	private ReasonCode reasonCode;
	private SizeDefinition sizeDefinition;
	/**
	 * A byte, so only values from -128 to 127 fit; because the setter takes a byte, a caller
	 * holding an int must narrow it before calling.
	 */
	private byte specialSizeChargeStatus;
	private StockRoom stockRoom;
	private WearerEmployment wearerEmployment;
	private Currency currency;
	private byte exchangeChargeStatus;
	/**
	 * fromNonUniqueStock, freeOfCharge and willBeSold are primitive booleans, so each reads false
	 * unless set.
	 */
	private boolean fromNonUniqueStock;
	/**
	 * An int, unlike the long id passed to the constructor, so a header id above Integer.MAX_VALUE
	 * cannot be held here.
	 */
	private int invoiceHeaderID;
	private BusinessUnit invoicedBusinessUnit;
	/**
	 * issueGrade and originalGrade are held apart, as are product and substituteProduct with their
	 * two SizeDefinition fields; each pair can be read independently and nothing here forces them
	 * to match.
	 */
	private QualityGrade issueGrade;
	private QualityGrade originalGrade;
	private StockDefinitionPerItem originalStockDefPerItem;
	/**
	 * prepCharge is an int while specialSizeChargePrice is a double; they are stored separately
	 * and never combined here.
	 */
	private int prepCharge;
	private double specialSizeChargePrice;
	private StockRoomLocation stockRoomLocation;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrder workOrder;
	private String workstationCode;
	/**
	 * The UniqueItem link; null on a new record until setUniqueItem is called.
	 */
	private UniqueItem uniqueItem;
	/**
	 * A second Customer reference, independent of customer; the two may differ.
	 */
	private Customer relatedCustomer;
	private Date issueDate;
	private boolean freeOfCharge;
	private boolean willBeSold;

	public IssueHistory() {
		// Chains to the id constructor with -1, as each no-arg constructor in these files does.
		this(-1);
	}

	public IssueHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getForBusinessUnit() {
		return forBusinessUnit;
	}

	public int getIssueStatus() {
		return issueStatus;
	}

	public void setIssueStatus(int issueStatus) {
		this.issueStatus = issueStatus;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public byte getSpecialSizeChargeStatus() {
		return specialSizeChargeStatus;
	}

	public void setSpecialSizeChargeStatus(byte specialSizeChargeStatus) {
		this.specialSizeChargeStatus = specialSizeChargeStatus;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setExchangeChargeStatus(byte exchangeChargeStatus) {
		this.exchangeChargeStatus = exchangeChargeStatus;
	}

	public void setFromNonUniqueStock(boolean fromNonUniqueStock) {
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public void setInvoiceHeaderID(int invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public void setIssueGrade(QualityGrade issueGrade) {
		this.issueGrade = issueGrade;
	}

	public void setOriginalGrade(QualityGrade originalGrade) {
		this.originalGrade = originalGrade;
	}

	public void setOriginalStockDefPerItem(StockDefinitionPerItem originalStockDefPerItem) {
		this.originalStockDefPerItem = originalStockDefPerItem;
	}

	public void setPrepCharge(int prepCharge) {
		this.prepCharge = prepCharge;
	}

	public void setSpecialSizeChargePrice(double specialSizeChargePrice) {
		this.specialSizeChargePrice = specialSizeChargePrice;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setFreeOfCharge(boolean freeOfCharge) {
		this.freeOfCharge = freeOfCharge;
	}

	public void setWillBeSold(boolean willBeSold) {
		this.willBeSold = willBeSold;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit) {
		this.forBusinessUnit = forBusinessUnit;
	}

	public Currency getCurrency() {
		return currency;
	}

	public boolean isFromNonUniqueStock() {
		return fromNonUniqueStock;
	}

	public int getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public QualityGrade getIssueGrade() {
		return issueGrade;
	}

	public QualityGrade getOriginalGrade() {
		return originalGrade;
	}

	public StockDefinitionPerItem getOriginalStockDefPerItem() {
		return originalStockDefPerItem;
	}

	public int getPrepCharge() {
		return prepCharge;
	}

	public double getSpecialSizeChargePrice() {
		return specialSizeChargePrice;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public boolean isFreeOfCharge() {
		return freeOfCharge;
	}

	public boolean isWillBeSold() {
		return willBeSold;
	}

	public byte getExchangeChargeStatus() {
		return exchangeChargeStatus;
	}
}
