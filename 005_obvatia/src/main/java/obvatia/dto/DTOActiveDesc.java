package obvatia.dto;

/**
 * ID of an object with its active flag and a description.
 */
public class DTOActiveDesc extends DTOActive {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds only the description; the ID and the flag come from DTOActive.
	 */
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
