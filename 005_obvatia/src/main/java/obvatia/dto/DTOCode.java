/*
 * Holds an ID, a code and a description. The three constructors fill these in that order, so any
 * field not passed stays null until its setter is called.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and description of an object, read without loading the object itself.
 */
public class DTOCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public DTOCode(long id) {
		super(id);
	}

	/**
	 * Leaves the description null, e.g. new DTOCode(5, "A") has code A and no description.
	 */
	public DTOCode(long id, String code) {
		super(id);
		this.code = code;
	}

	public DTOCode(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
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
