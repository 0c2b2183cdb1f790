/*
 * Holds totals for one customer product line: long counts and quantities, double prices and an
 * amount, and text for delivery scheme, department and route. The class computes nothing, so every
 * total is exactly what its setter was last given and is only as current as the code that fills
 * it. When built through the product-line constructor, it takes id -1 from the default constructor
 * and keeps the line reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MyDummyGroup extends PersistentObject {

	public MyDummyGroup() {
		this(-1);
	}

	public MyDummyGroup(long id) {
		super(id);
	}

	/**
	 * Counts and quantities are longs that start at 0, and no setter rejects negatives, so a
	 * variance or shortage can be stored below zero.
	 */
	private long packNoteCount;
	private long inscanSoilCount;
	private long deliveredCogQty;
	private long ordered;
	private long delivered;
	/**
	 * The code and description of a delivery scheme are held as text rather than as a
	 * DeliveryScheme link, and both start null.
	 */
	private String delSchemeCode;
	private String delSchemeDesc;
	/**
	 * standardDelivery, rolledForwardDelivery and futureDelivery are independent longs, and none
	 * is summed from the others.
	 */
	private long standardDelivery;
	/**
	 * The LOG and COG scan counts are kept apart, each with its own getter and setter.
	 */
	private long countScanLOG;
	private long countScanCOG;
	private long fixedRentQuantity;
	private long circulatingInventory;
	/**
	 * deliveryVarAmount and deliveryVarAmountTotal are separate fields; setting one leaves the
	 * other unchanged.
	 */
	private long deliveryVarAmount;
	private long deliveryVarAmountTotal;
	private long shortageAmount;
	private String plantDepartmentCode;
	private String plantDepartmentDescription;
	private String routeNumber;
	/**
	 * Two prices held as doubles, 0.0 until set; neither is derived from the other or from the
	 * counts.
	 */
	private double priceCOG;
	private double price;
	private long rolledForwardDelivery;
	private long futureDelivery;
	/**
	 * A flag that is only stored and returned here, false until set.
	 */
	private boolean skipUpdateSRCMethod;
	private double amount;

	public long getPackNoteCount() {
		return packNoteCount;
	}

	public void setPackNoteCount(long packNoteCount) {
		this.packNoteCount = packNoteCount;
	}

	public long getInscanSoilCount() {
		return inscanSoilCount;
	}

	public void setInscanSoilCount(long inscanSoilCount) {
		this.inscanSoilCount = inscanSoilCount;
	}

	public long getDeliveredCogQty() {
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(long deliveredCogQty) {
		this.deliveredCogQty = deliveredCogQty;
	}

	public long getOrdered() {
		return ordered;
	}

	public void setOrdered(long ordered) {
		this.ordered = ordered;
	}

	public long getDelivered() {
		return delivered;
	}

	public void setDelivered(long delivered) {
		this.delivered = delivered;
	}

	public String getDelSchemeCode() {
		return delSchemeCode;
	}

	public void setDelSchemeCode(String delSchemeCode) {
		this.delSchemeCode = delSchemeCode;
	}

	public String getDelSchemeDesc() {
		return delSchemeDesc;
	}

	public void setDelSchemeDesc(String delSchemeDesc) {
		this.delSchemeDesc = delSchemeDesc;
	}

	public long getStandardDelivery() {
		return standardDelivery;
	}

	public void setStandardDelivery(long standardDelivery) {
		this.standardDelivery = standardDelivery;
	}

	public long getCountScanLOG() {
		return countScanLOG;
	}

	public void setCountScanLOG(long countScanLOG) {
		this.countScanLOG = countScanLOG;
	}

	public long getCountScanCOG() {
		return countScanCOG;
	}

	public void setCountScanCOG(long countScanCOG) {
		this.countScanCOG = countScanCOG;
	}

	public long getFixedRentQuantity() {
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(long fixedRentQuantity) {
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public long getCirculatingInventory() {
		return circulatingInventory;
	}

	public void setCirculatingInventory(long circulatingInventory) {
		this.circulatingInventory = circulatingInventory;
	}

	public long getDeliveryVarAmount() {
		return deliveryVarAmount;
	}

	public void setDeliveryVarAmount(long deliveryVarAmount) {
		this.deliveryVarAmount = deliveryVarAmount;
	}

	public long getDeliveryVarAmountTotal() {
		return deliveryVarAmountTotal;
	}

	public void setDeliveryVarAmountTotal(long deliveryVarAmountTotal) {
		this.deliveryVarAmountTotal = deliveryVarAmountTotal;
	}

	public long getShortageAmount() {
		return shortageAmount;
	}

	public void setShortageAmount(long shortageAmount) {
		this.shortageAmount = shortageAmount;
	}

	public void setPlantDepartmentCode(String plantDepartmentCode) {
		this.plantDepartmentCode = plantDepartmentCode;
	}

	public void setPlantDepartmentDescription(String plantDepartmentDescription) {
		this.plantDepartmentDescription = plantDepartmentDescription;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public double getPriceCOG() {
		return priceCOG;
	}

	public void setPriceCOG(double priceCOG) {
		this.priceCOG = priceCOG;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getRolledForwardDelivery() {
		return rolledForwardDelivery;
	}

	public void setRolledForwardDelivery(long rolledForwardDelivery) {
		this.rolledForwardDelivery = rolledForwardDelivery;
	}

	public void setFutureDelivery(long futureDelivery) {
		this.futureDelivery = futureDelivery;
	}

	public boolean isSkipUpdateSRCMethod() {
		return skipUpdateSRCMethod;
	}

	public void setSkipUpdateSRCMethod(boolean skipUpdateSRCMethod) {
		this.skipUpdateSRCMethod = skipUpdateSRCMethod;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * Assigned by the product-line constructor, which keeps the shared object rather than a copy.
	 */
	private ProductListPerCustomer productListPerCustomer;

	/**
	 * Totals shown for one product line of a customer.
	 */
	public MyDummyGroup(ProductListPerCustomer productListPerCustomer) {
		// Runs the default constructor first, so the object gets id -1 through the shared chain
		// before the line is stored.
		this();
		this.productListPerCustomer = productListPerCustomer;
	}
}
