/*
 * Carries a status's code, description and status type, all as strings, with the inherited ID and
 * update info.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.Status;

/**
 * Client-side data holder for a Status.
 */
public class StatusResource extends PersistentResource<Status> {

	private String code;
	private String description;
	/**
	 * Free text here, and no set of allowed values is checked.
	 */
	private String statusType;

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

	public String getStatusType() {
		return statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}
}
