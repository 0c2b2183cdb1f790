/*
 * Adds a code and a description string, both null until set, to a PersistentResource typed on
 * BusinessUnit.
 */
package obvatia.rest.client.entities;

import obvatia.bl.plant.BusinessUnit;

/**
 * Client-side data holder for a BusinessUnit.
 */
public class BusinessUnitResource extends PersistentResource<BusinessUnit> {

	private String code;
	private String description;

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
