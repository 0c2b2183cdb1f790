/*
 * Competitor record with a code and a description. The id-only constructors leave both fields
 * null, while the three-argument constructor calls super(id) directly and sets both.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class Competitor extends PersistentObject {

	public Competitor() {
		this(-1);
	}

	public Competitor(long id) {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Competitor(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
	}
}
