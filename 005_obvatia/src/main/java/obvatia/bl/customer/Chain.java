/*
 * Describes a chain by code, name and description as a persistent object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject {

	public Chain() {
		this(-1);
	}

	public Chain(long id) {
		super(id);
	}

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null after Chain() or Chain(long); only the three-argument constructor and setName assign
	 * it.
	 */
	private String name;

	/**
	 * Sets code and name in one step after the id; description stays null until setDescription is
	 * called.
	 */
	public Chain(long id, String code, String name) {
		super(id);
		this.code = code;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}
}
