/*
 * Persistent EDI record with a code, a description and four identifier strings. Code and
 * description have getters but no setters, so only the three-argument constructor fills them,
 * while the identifiers are written through setters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class EDIInfo extends PersistentObject {

	public EDIInfo() {
		this(-1);
	}

	public EDIInfo(long id) {
		super(id);
	}

	private String identifier1;
	private String identifier2;
	private String identifier3;
	private String identifier4;
	private String code;
	private String description;

	public void setIdentifier1(String identifier1) {
		this.identifier1 = identifier1;
	}

	public void setIdentifier2(String identifier2) {
		this.identifier2 = identifier2;
	}

	public void setIdentifier3(String identifier3) {
		this.identifier3 = identifier3;
	}

	public void setIdentifier4(String identifier4) {
		this.identifier4 = identifier4;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Only constructor that sets code and description; the other two leave both null.
	 */
	public EDIInfo(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
	}
}
