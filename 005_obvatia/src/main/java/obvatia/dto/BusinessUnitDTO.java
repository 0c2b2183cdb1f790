package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * A business unit as a list shows it: its ID and description.
 */
public class BusinessUnitDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;

	/**
	 * Starts with ID -1 and no description; setters fill in the rest.
	 */
	public BusinessUnitDTO() {
		super(-1);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
