package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.AmountPerDay;
import java.util.ArrayList;
import obvatia.bl.product.FinishingMethod;
import java.util.List;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ProductListPerDistributionPoint extends PersistentObject {

	public ProductListPerDistributionPoint() {
		this(-1);
	}

	public ProductListPerDistributionPoint(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private DistributionPoint distributionPoint;
	private int adjustCircInventory;
	private short countSequence;
	private int holydayUsageFactor;
	private int orderingMethod;
	private int rentalQuantity;
	private List allFreeOfChargeAdjustments;
	private ArrayList<Object> allAmounts;
	private int freeQtyFrequency;
	private int freeQtyPeriod;
	private int billingPercentage;
	private int deliveryPercentage;
	private List allRentalQuantitiesAdjustment;
	private List allOnSiteInventories;
	private int onSiteQuantity;
	private int freeOfChargeQuantity;
	private int contractPeriod;
	private int prolongationPeriod;
	private int cancelAdvancePeriod;
	private int delQtyPrevYear;
	private int prevYear;
	private int plannedDelQtyCurrentYear;
	private int freeQtyFrequencyFromCustomerActivities;
	private List<AmountPerDay> allMaxOrderQty;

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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getAdjustCircInventory() {
		return adjustCircInventory;
	}

	public void setAdjustCircInventory(int adjustCircInventory) {
		this.adjustCircInventory = adjustCircInventory;
	}

	public short getCountSequence() {
		return countSequence;
	}

	public void setCountSequence(short countSequence) {
		this.countSequence = countSequence;
	}

	public int getHolydayUsageFactor() {
		return holydayUsageFactor;
	}

	public void setHolydayUsageFactor(int holydayUsageFactor) {
		this.holydayUsageFactor = holydayUsageFactor;
	}

	public int getOrderingMethod() {
		return orderingMethod;
	}

	public void setOrderingMethod(int orderingMethod) {
		this.orderingMethod = orderingMethod;
	}

	public int getRentalQuantity() {
		return rentalQuantity;
	}

	public void setRentalQuantity(int rentalQuantity) {
		this.rentalQuantity = rentalQuantity;
	}

	public List getAllFreeOfChargeAdjustments() {
		return allFreeOfChargeAdjustments;
	}

	public ArrayList<Object> getAllAmounts() {
		return allAmounts;
	}

	public void setAllAmounts(ArrayList<Object> allAmounts) {
		this.allAmounts = allAmounts;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getFreeQtyPeriod() {
		return freeQtyPeriod;
	}

	public int getBillingPercentage() {
		return billingPercentage;
	}

	public void setBillingPercentage(int billingPercentage) {
		this.billingPercentage = billingPercentage;
	}

	public int getDeliveryPercentage() {
		return deliveryPercentage;
	}

	public void setDeliveryPercentage(int deliveryPercentage) {
		this.deliveryPercentage = deliveryPercentage;
	}

	public List getAllRentalQuantitiesAdjustment() {
		return allRentalQuantitiesAdjustment;
	}

	public List getAllOnSiteInventories() {
		return allOnSiteInventories;
	}

	public void setOnSiteQuantity(int onSiteQuantity) {
		this.onSiteQuantity = onSiteQuantity;
	}

	public void setFreeOfChargeQuantity(int freeOfChargeQuantity) {
		this.freeOfChargeQuantity = freeOfChargeQuantity;
	}

	public void setContractPeriod(int contractPeriod) {
		this.contractPeriod = contractPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod) {
		this.prolongationPeriod = prolongationPeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod) {
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public void setDelQtyPrevYear(int delQtyPrevYear) {
		this.delQtyPrevYear = delQtyPrevYear;
	}

	public void setPrevYear(int prevYear) {
		this.prevYear = prevYear;
	}

	public int getPlannedDelQtyCurrentYear() {
		return plannedDelQtyCurrentYear;
	}

	public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear) {
		this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
	}

	public void setFreeQtyFrequencyFromCustomerActivities(int freeQtyFrequencyFromCustomerActivities) {
		this.freeQtyFrequencyFromCustomerActivities = freeQtyFrequencyFromCustomerActivities;
	}

	public List<AmountPerDay> getAllMaxOrderQty() {
		return allMaxOrderQty;
	}

	public void setAllMaxOrderQty(List<AmountPerDay> allMaxOrderQty) {
		this.allMaxOrderQty = allMaxOrderQty;
	}
}
