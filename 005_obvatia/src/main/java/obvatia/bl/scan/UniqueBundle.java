/*
 * Persistent bundle of unique items that carries its own product, size, customer, distribution
 * point, finishing method, status and stay, along with quantities, dates and a delivery note
 * number. Items are kept in an in-memory list: addUniqueItem appends to it and getAllUniqueItems
 * exposes it directly. Nothing here checks that the list size matches quantity or maxQuantity, or
 * that each item's product or size agrees with the bundle's. UniqueItem keeps its own reference to
 * a bundle through its own setter, which this class never calls.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.util.ArrayList;

public class UniqueBundle extends PersistentObject {

	private String contentsType;
	/**
	 * Both outscanDate and creationDate are java.sql.Date values, so they hold days rather than
	 * times of day.
	 */
	private Date outscanDate;
	private String primaryID;
	private Product product;
	private int quantity;
	private BusinessUnit businessUnit;
	private Date creationDate;
	private Customer customer;
	private boolean customerOwned;
	/**
	 * A primitive long, so a bundle with no note number set holds 0.
	 */
	private long deliveryNoteNumber;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private int maxQuantity;
	private boolean newItem;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Stay stay;
	/**
	 * Created eagerly, so addUniqueItem and getAllUniqueItems never meet null on a new bundle. The
	 * list holds only what was added in memory, in insertion order.
	 */
	private ArrayList<UniqueItem> allUniqueItems = new ArrayList<>();

	public UniqueBundle() {
		this(-1);
	}

	public UniqueBundle(long id) {
		super(id);
	}

	public String getContentsType() {
		return contentsType;
	}

	public void setContentsType(String contentsType) {
		this.contentsType = contentsType;
	}

	public Date getOutscanDate() {
		return outscanDate;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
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

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setDeliveryNoteNumber(long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Customer getCustomer() {
		return customer;
	}

	public long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public ArrayList<UniqueItem> getAllUniqueItems() {
		// Returns the list itself, not a copy, so adding or removing through the returned list
		// changes this bundle.
		return allUniqueItems;
	}

	public void addUniqueItem(UniqueItem uniqueItem) {
		// Appends without a duplicate or null check. Adding the same item twice lists it twice and
		// changes neither quantity nor the item's own bundle reference.
		allUniqueItems.add(uniqueItem);
	}

	public void setOutscanDate(Date outscanDate) {
		this.outscanDate = outscanDate;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public boolean getCustomerOwned() {
		return customerOwned;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public boolean getNewItem() {
		return newItem;
	}

	public Status getStatus() {
		return status;
	}

	public Stay getStay() {
		return stay;
	}
}
