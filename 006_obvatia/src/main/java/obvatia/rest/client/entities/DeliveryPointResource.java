/*
 * Carries a delivery point's code, description and active flag between the server's DeliveryPoint
 * and the client. The ID, user ID and timestamp come from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.DeliveryPoint;

/**
 * Client-side data holder for a DeliveryPoint.
 */
public class DeliveryPointResource extends PersistentResource<DeliveryPoint> {

	private String code;
	private String description;
	/**
	 * DeliveryPointMapper copies this flag in both directions with isActive and setActive.
	 */
	private boolean active;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
