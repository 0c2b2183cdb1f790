/*
 * Carries a stay's number, code and description for the client, alongside the ID and update info
 * inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.Stay;

/**
 * Client-side data holder for a Stay.
 */
public class StayResource extends PersistentResource<Stay> {

	/**
	 * An int number, kept apart from the inherited long ID.
	 */
	private int stayNr;
	private String code;
	private String description;

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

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
}
