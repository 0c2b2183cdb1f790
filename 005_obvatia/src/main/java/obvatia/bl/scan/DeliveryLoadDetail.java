/*
 * One line of a DeliveryLoad: the WearerInventory entry it covers, the quantity to deliver, a sort
 * position and a Route. Each line holds its own Route, so lines of one load can name different
 * routes; nothing here keeps them equal.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.delivery.Route;

public class DeliveryLoadDetail extends PersistentObject {

	private DeliveryLoad deliveryLoad;
	private WearerInventory wearerInventory;
	/**
	 * The number of pieces to deliver for this line; an int with no range check that defaults to
	 * 0.
	 */
	private int toDeliverQuantity;
	/**
	 * A text position, so mixed values such as "A12" are accepted as given.
	 */
	private String sortPosition;
	private Route route;

	public DeliveryLoadDetail() {
		this(-1);
	}

	public DeliveryLoadDetail(long id) {
		super(id);
	}

	public DeliveryLoad getDeliveryLoad() {
		return deliveryLoad;
	}

	public void setDeliveryLoad(DeliveryLoad deliveryLoad) {
		this.deliveryLoad = deliveryLoad;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public int getToDeliverQuantity() {
		return toDeliverQuantity;
	}

	public void setToDeliverQuantity(int toDeliverQuantity) {
		this.toDeliverQuantity = toDeliverQuantity;
	}

	public String getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(String sortPosition) {
		this.sortPosition = sortPosition;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}
}
