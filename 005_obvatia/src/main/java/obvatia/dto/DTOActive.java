package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID of an object with its active flag.
 */
public class DTOActive extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean active;

	/**
	 * Starts with ID -1 and active set to false.
	 */
	public DTOActive() {
		super(-1);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
