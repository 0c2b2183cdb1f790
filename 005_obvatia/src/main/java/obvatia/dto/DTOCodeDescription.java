/*
 * Carries an ID, a code, a description and a file name as one serializable value, with the ID
 * handed to PersistentObject and the other three held here.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and description, with the name of a file that belongs to them.
 */
public class DTOCodeDescription extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String fileName;

	/**
	 * The only constructor needs all four values; each can later be replaced through its setter,
	 * and nothing here checks any of them for null.
	 */
	public DTOCodeDescription(long id, String code, String description, String fileName) {
		super(id);
		this.code = code;
		this.description = description;
		this.fileName = fileName;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
