/*
 * Adds a code, a description and a default tare weight to a PersistentResource typed on
 * ContainerType.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.ContainerType;

/**
 * Client-side data holder for a ContainerType.
 */
public class ContainerTypeResource extends PersistentResource<ContainerType> {

	private String code;
	private String description;
	/**
	 * A double that reads 0.0 until set; nothing here ties it to the tareWeight held in
	 * TruckLoadManagerPNContainer.
	 */
	private double defaultTareWeight;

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

	public double getDefaultTareWeight() {
		return defaultTareWeight;
	}

	public void setDefaultTareWeight(double defaultTareWeight) {
		this.defaultTareWeight = defaultTareWeight;
	}
}
