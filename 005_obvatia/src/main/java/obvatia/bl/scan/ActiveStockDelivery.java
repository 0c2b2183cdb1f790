/*
 * Holds one delivery line for a customer. It records the product, size and finishing method, the
 * quantities requested, delivered and substituted, the route control and stop number, the packing
 * note line, the business unit and a second, related customer. Each accessor reads or writes one
 * field, so the three quantities are not checked against each other and can be set in any order.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ActiveStockDelivery extends PersistentObject {

	/**
	 * Separate from relatedCustomer; setting one never changes the other, and either may be null.
	 */
	private Customer customer;
	/**
	 * Stored as a bare int whose meaning is set by callers; nothing here limits its range.
	 */
	private int deliverFrom;
	private FinishingMethod finishingMethod;
	private PackingNoteLine packingNoteLine;
	private Product product;
	/**
	 * No check relates the quantities: delivered may exceed requested, and substituted is neither
	 * subtracted from nor added to either one. A shortfall such as requested 10, delivered 7 is
	 * left for callers to compute as 10 - 7 = 3.
	 */
	private int quantityDelivered;
	private int quantityRequested;
	private int quantitySubstituted;
	private Customer relatedCustomer;
	private RouteControl routeControl;
	private SizeDefinition sizeDefinition;
	/**
	 * An int with no bound; it reads as 0 until set.
	 */
	private int stopNumber;
	private BusinessUnit businessUnit;

	/**
	 * Starts with id -1 like the other entities here.
	 */
	public ActiveStockDelivery() {
		this(-1);
	}

	public ActiveStockDelivery(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public int getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(int deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public int getQuantityRequested() {
		return quantityRequested;
	}

	public void setQuantityRequested(int quantityRequested) {
		this.quantityRequested = quantityRequested;
	}

	public int getQuantitySubstituted() {
		return quantitySubstituted;
	}

	public void setQuantitySubstituted(int quantitySubstituted) {
		this.quantitySubstituted = quantitySubstituted;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}
}
