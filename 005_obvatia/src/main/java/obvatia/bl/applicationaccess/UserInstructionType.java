package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A kind of user instruction that can be shown in a dialog step.
 */
public class UserInstructionType extends PersistentObject {
	private String code;
	private String description;

	/**
	 * Starts with id -1, as every no-argument constructor in this package does. Code and
	 * description stay null until they are set.
	 */
	public UserInstructionType() {
		this(-1);
	}

	public UserInstructionType(long id) {
		super(id);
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
