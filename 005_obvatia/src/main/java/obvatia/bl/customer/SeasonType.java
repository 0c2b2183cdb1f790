/*
 * Persistent season type with a code and the descriptions it inherits from PersistentObjectDesc.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;

public class SeasonType extends PersistentObjectDesc {

	public SeasonType() {
		this(-1);
	}

	public SeasonType(long id) {
		super(id);
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the id through the superclass, then stores the code and adds the one description given.
	 */
	public SeasonType(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		addDescription(description);
	}
}
