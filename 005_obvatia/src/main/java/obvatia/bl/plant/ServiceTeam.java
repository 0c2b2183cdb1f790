/*
 * A service team record with a code, a description and a sort address, all plain strings that stay
 * null until their setters run.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class ServiceTeam extends PersistentObject {

	private String code;
	private String description;

	/**
	 * Independent of code; nothing here derives one from the other.
	 */
	private String sortAddress;
	public ServiceTeam() {
		this(-1);
	}

	public ServiceTeam(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}
}
