/*
 * Represents one delivery history record: ordered, delivered, shortage and standard amounts for a
 * product and size at a customer, distribution point and department on a delivery date. It also
 * carries pricing, currency, business units and calendar fields. It extends PersistentObject like
 * the holders in this package and only stores values; nothing is computed when a field is set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;

public class DeliveryHistory extends PersistentObject {

	/**
	 * The three amounts are longs stored independently; amountShortage is not derived from
	 * amountOrdered minus amountDelivered, so setting ordered 10 and delivered 8 leaves shortage
	 * at 0 unless 2 is also set.
	 */
	private long amountDelivered;
	private long amountOrdered;
	private long amountShortage;
	/**
	 * An int, not a long like the other amounts, so assigning it from one of them needs a
	 * narrowing cast that drops the high bits of any value above Integer.MAX_VALUE.
	 */
	private int amountStandard;
	private CustomerLink customerLink;
	/**
	 * deliveryDate, dayNumber, week and year sit side by side, and none is computed from the
	 * others, so they can disagree if they are set inconsistently.
	 */
	private Date deliveryDate;
	private DistributionPointLink distributionPointLink;
	private FinishingMethod finishingMethod;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private Currency currency;
	private int dayNumber;
	private DepartmentLink departmentLink;
	/**
	 * Two business units are tracked separately, one for invoicing and one for processing; each is
	 * null until set.
	 */
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * Stored as a short, so setPackIndication(1) does not compile; callers need
	 * setPackIndication((short) 1) or a short variable.
	 */
	private short packIndication;
	/**
	 * packingNoteLineID, parentPackProductID and parentProductID are plain long IDs rather than
	 * link objects like customerLink or productLink; each reads 0 when unset.
	 */
	private long packingNoteLineID;
	private long parentPackProductID;
	private long parentProductID;
	/**
	 * The only floating-point value in the record; all the price fields are ints.
	 */
	private double pieceWeight;
	private BusinessUnit processBusinessUnit;
	private int week;
	private int year;
	/**
	 * discount, internalPrice and price are ints with no unit or scale defined here; each reads 0
	 * until set.
	 */
	private int discount;
	private int internalPrice;
	private int price;

	/**
	 * Delegates with -1 to the id constructor, and from there to PersistentObject.
	 */
	public DeliveryHistory() {
		this(-1);
	}

	public DeliveryHistory(long id) {
		super(id);
	}

	public long getAmountDelivered() {
		return amountDelivered;
	}

	public void setAmountDelivered(long amountDelivered) {
		this.amountDelivered = amountDelivered;
	}

	public long getAmountOrdered() {
		return amountOrdered;
	}

	public void setAmountOrdered(long amountOrdered) {
		this.amountOrdered = amountOrdered;
	}

	public long getAmountShortage() {
		return amountShortage;
	}

	public void setAmountShortage(long amountShortage) {
		this.amountShortage = amountShortage;
	}

	public int getAmountStandard() {
		return amountStandard;
	}

	public void setAmountStandard(int amountStandard) {
		this.amountStandard = amountStandard;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public void setPackIndication(short packIndication) {
		this.packIndication = packIndication;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public void setParentPackProductID(long parentPackProductID) {
		this.parentPackProductID = parentPackProductID;
	}

	public void setParentProductID(long parentProductID) {
		this.parentProductID = parentProductID;
	}

	public void setPieceWeight(double pieceWeight) {
		this.pieceWeight = pieceWeight;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public void setInternalPrice(int internalPrice) {
		this.internalPrice = internalPrice;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public short getPackIndication() {
		return packIndication;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public long getParentPackProductID() {
		return parentPackProductID;
	}

	public long getParentProductID() {
		return parentProductID;
	}

	public double getPieceWeight() {
		return pieceWeight;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public int getWeek() {
		return week;
	}

	public int getYear() {
		return year;
	}

	public int getDiscount() {
		return discount;
	}

	public int getInternalPrice() {
		return internalPrice;
	}

	public int getPrice() {
		return price;
	}
}
