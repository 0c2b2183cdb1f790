/*
 * Holds one line of a packing note as a bean parameterized over PackingNoteLine. It pairs a
 * product, its size definition and its finishing method with a set of amount and scanning
 * counters. Each value has a getter and setter, with no validation and no derived values.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNoteLine;

public class PackingNoteLineResource extends PersistentResource<PackingNoteLine>{

	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	private FinishingMethodResource finishingMethod;
	private int toBeDeliveredAmount;
	private int deliveredAmount;
	/**
	 * The only counter typed long; the others are int, so moving a value from scannedBundles into
	 * one of them needs an explicit cast and can lose range above Integer.MAX_VALUE.
	 */
	private long scannedBundles;
	private int bundleQty;
	/**
	 * None of the amounts is computed from the others here; for example, setting correctedDelivery
	 * leaves deliveredAmount untouched, so any relationship between them is kept by whoever fills
	 * the bean.
	 */
	private int correctedDelivery;
	private int standardAmount;
	private int variationAmount;
	private int scannedQty;
	
	public ProductResource getProduct() {
		return product;
	}
	public void setProduct(ProductResource product) {
		this.product = product;
	}
	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}
	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
	public FinishingMethodResource getFinishingMethod() {
		return finishingMethod;
	}
	public void setFinishingMethod(FinishingMethodResource finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
	public int getToBeDeliveredAmount() {
		return toBeDeliveredAmount;
	}
	public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}
	public int getDeliveredAmount() {
		return deliveredAmount;
	}
	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}
	public long getScannedBundles() {
		return scannedBundles;
	}
	public void setScannedBundles(long scannedBundles) {
		this.scannedBundles = scannedBundles;
	}
	public int getBundleQty() {
		return bundleQty;
	}
	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}
	public int getCorrectedDelivery() {
		return correctedDelivery;
	}
	public void setCorrectedDelivery(int correctedDelivery) {
		this.correctedDelivery = correctedDelivery;
	}
	public int getStandardAmount() {
		return standardAmount;
	}
	public void setStandardAmount(int standardAmount) {
		this.standardAmount = standardAmount;
	}
	public int getVariationAmount() {
		return variationAmount;
	}
	public void setVariationAmount(int variationAmount) {
		this.variationAmount = variationAmount;
	}
	public int getScannedQty() {
		return scannedQty;
	}
	public void setScannedQty(int scannedQty) {
		this.scannedQty = scannedQty;
	}
	
}
