/*
 * A persistent object that pairs a code string with a description string; both accessors keep null
 * as given.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class TreatmentCheckScheme extends PersistentObject {

	private String code;
	private String description;

	public TreatmentCheckScheme() {
		this(-1);
	}

	public TreatmentCheckScheme(long id) {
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
}
