/*
 * Holds one stock movement record: a quantity of a product, size and quality grade moving for a
 * stock room and business unit, with a reason code, an optional customer, a rag reason, a supplier
 * and a unique item. The full constructors fill the movement data and stamp the time. They then
 * split that one instant into year, week and day numbers through ABSDateUtils, so the four time
 * fields agree. The no-argument constructor and the setters let a loader fill each field on its
 * own, and then nothing keeps the time fields in step.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;

public class OutOfStockHistory extends PersistentObject {

	private boolean customerOwned;
	private Timestamp outOfStockDate;
	/**
	 * Day, week and year of the movement. The full constructors derive all three from the same
	 * milliseconds as outOfStockDate, while the setters store whatever they are given.
	 */
	private int outOfStockDay;
	private int outOfStockWeek;
	private int outOfStockYear;
	private BusinessUnit processedBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * Signed count of the movement. No sign or range check is made here, so the caller's sign
	 * alone decides the direction.
	 */
	private int quantity;
	/**
	 * Rag reason, supplier and unique item are taken by no constructor; they stay null until their
	 * setters are called.
	 */
	private RagReason ragReason;
	private ReasonCode reasoncode;
	private Customer relatedCustomer;
	private SizeDefinition sizeDefinition;
	private StockRoom stockroom;
	private Supplier supplier;
	private UniqueItem uniqueitem;

	public OutOfStockHistory() {
		// Starts the record with id -1. Both full constructors reach this through this(), so every
		// constructor in the class starts from the same id.
		this(-1);
	}

	public OutOfStockHistory(long id) {
		super(id);
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setOutOfStockDate(Timestamp outOfStockDate) {
		this.outOfStockDate = outOfStockDate;
	}

	public void setOutOfStockDay(int outOfStockDay) {
		this.outOfStockDay = outOfStockDay;
	}

	public void setOutOfStockWeek(int outOfStockWeek) {
		this.outOfStockWeek = outOfStockWeek;
	}

	public void setOutOfStockYear(int outOfStockYear) {
		this.outOfStockYear = outOfStockYear;
	}

	public void setProcessedBusinessUnit(BusinessUnit processedBusinessUnit) {
		this.processedBusinessUnit = processedBusinessUnit;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public void setReasoncode(ReasonCode reasoncode) {
		this.reasoncode = reasoncode;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public void setUniqueitem(UniqueItem uniqueitem) {
		this.uniqueitem = uniqueitem;
	}

	/**
	 * The record of a quantity of a stock item leaving (negative) or entering the stock room now.
	 */
	public OutOfStockHistory(BusinessUnit processedBusinessUnit, StockRoom stockroom, ReasonCode reasoncode, Customer relatedCustomer,
			Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int quantity) {
		// Passes the current clock in milliseconds, so two records built in the same millisecond
		// get equal dates and equal year, week and day numbers.
		this(processedBusinessUnit, stockroom, reasoncode, relatedCustomer, product, sizeDefinition, qualityGrade, customerOwned, quantity,
				System.currentTimeMillis());
	}

	/**
	 * As above, dated at the given time in milliseconds.
	 */
	public OutOfStockHistory(BusinessUnit processedBusinessUnit, StockRoom stockroom, ReasonCode reasoncode, Customer relatedCustomer,
			Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int quantity, long outOfStockTime) {
		// Runs the no-argument constructor first, which Java requires of this(), so the id is set
		// before any field below.
		this();
		this.processedBusinessUnit = processedBusinessUnit;
		this.stockroom = stockroom;
		this.reasoncode = reasoncode;
		this.relatedCustomer = relatedCustomer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		this.quantity = quantity;
		// The Timestamp keeps the full instant. The java.sql.Date built from the same milliseconds
		// only feeds the calendar helpers below.
		this.outOfStockDate = new Timestamp(outOfStockTime);
		Date date = new Date(outOfStockTime);
		// Year, week and day all come from that one Date through ABSDateUtils, so they describe
		// the same instant as outOfStockDate; each helper only reads the Date.
		this.outOfStockYear = ABSDateUtils.getYearNumberOfWeek(date);
		this.outOfStockWeek = ABSDateUtils.getWeekNumber(date);
		this.outOfStockDay = ABSDateUtils.getABSDayOfWeek(date);
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public Timestamp getOutOfStockDate() {
		return outOfStockDate;
	}

	public int getOutOfStockDay() {
		return outOfStockDay;
	}

	public int getOutOfStockWeek() {
		return outOfStockWeek;
	}

	public int getOutOfStockYear() {
		return outOfStockYear;
	}

	public BusinessUnit getProcessedBusinessUnit() {
		return processedBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public ReasonCode getReasoncode() {
		return reasoncode;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public UniqueItem getUniqueitem() {
		return uniqueitem;
	}
}
