package obvatia.dto;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;

/**
 * ID and code of an object with its description, read without loading the object itself. The
 * description is held as plain text and, where its language is known, as a DescriptionObject.
 */
public class DTOCodeDesc extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;

	public DTOCodeDesc(long id) {
		super(id);
	}

	public DTOCodeDesc(long id, String code) {
		super(id);
		this.code = code;
	}

	/**
	 * Plain text only: no DescriptionObject is added, because no language is given.
	 */
	public DTOCodeDesc(long id, String code, String description) {
		super(id);
		this.code = code;
		setDescription(description);
	}

	public DTOCodeDesc(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// A null description leaves both forms of the description unset, so only the ID and the
		// code are kept.
		if (description != null) {
			setDescription(description.getDescription());
			addDescription(description);
		}
	}

	public DTOCodeDesc(long id, String code, Language language, String description) {
		// Wraps the text in a DescriptionObject with 'X' and the language, then uses the
		// constructor above.
		this(id, code, new DescriptionObject('X', language, description));
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": ID=" + getID() + ",code=" + code + ",description=" + getDescription();
	}
}
