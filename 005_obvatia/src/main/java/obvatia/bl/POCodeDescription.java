/*
 * Holds a row ID with the code and description of a stored object. fillDefaultValues resets both
 * to empty strings, but the constructor does not call it, so a new instance keeps the values
 * passed in, null included.
 */
package obvatia.bl;

/**
 * Code and description of a stored object, read without loading the object itself.
 */
public class POCodeDescription extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public POCodeDescription(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void fillDefaultValues() {
		code = "";
		description = "";
	}

	@Override
	public String toString() {
		return "POCodeDescription: ID=" + getID() + ",code=" + code + ",description=" + description;
	}
}
