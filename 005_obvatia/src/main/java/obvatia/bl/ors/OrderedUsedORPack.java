/*
 * Mutable record of one OR pack. It gathers who ordered or used the pack (web user, customer,
 * department, delivery point and distribution point) and what the pack is (product, size
 * definition, finishing method, pack id code and unique item id). It also holds the servicing
 * business unit, a process status, the import and usage times, and an input string. Every field
 * has a plain getter and setter with no checks, so any value, null included, is stored as given.
 * The no-argument constructor passes -1 as the id.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Timestamp;

public class OrderedUsedORPack extends PersistentObject {

	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * A primitive long, so it reads 0 until it is set and can never be null the way the object
	 * fields can.
	 */
	private long uniqueItemID;
	private WEBUser webUser;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private Department department;
	/**
	 * The setter stores the reference to the passed Timestamp. Because Timestamp is mutable, a
	 * later change to that object shows through this field; the same holds for usageDate.
	 */
	private Timestamp importDate;
	/**
	 * A string kept apart from the numeric uniqueItemID; nothing in this class ties the two
	 * together.
	 */
	private String orPackIDCode;
	private BusinessUnit orServicingBu;
	/**
	 * A plain int with no range check. It reads 0 until set, so a fresh object cannot tell an
	 * unset status from a stored 0.
	 */
	private int processStatus;
	private Timestamp usageDate;
	/**
	 * Raw text stored as given; no parsing or validation happens in this class.
	 */
	private String inputString;

	public OrderedUsedORPack() {
		this(-1);
	}

	public OrderedUsedORPack(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setImportDate(Timestamp importDate) {
		this.importDate = importDate;
	}

	public void setOrPackIDCode(String orPackIDCode) {
		this.orPackIDCode = orPackIDCode;
	}

	public void setOrServicingBu(BusinessUnit orServicingBu) {
		this.orServicingBu = orServicingBu;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public void setUsageDate(Timestamp usageDate) {
		this.usageDate = usageDate;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}

	public Customer getCustomer() {
		return customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public Department getDepartment() {
		return department;
	}

	public Timestamp getImportDate() {
		return importDate;
	}

	public String getOrPackIDCode() {
		return orPackIDCode;
	}

	public BusinessUnit getOrServicingBu() {
		return orServicingBu;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public Timestamp getUsageDate() {
		return usageDate;
	}

	public String getInputString() {
		return inputString;
	}
}
