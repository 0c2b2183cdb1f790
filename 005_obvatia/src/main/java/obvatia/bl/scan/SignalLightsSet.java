/*
 * Persistent record of a code and a description, filled through setters. The no-argument
 * constructor passes ID -1 to the superclass.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SignalLightsSet extends PersistentObject {

	private String code;
	private String description;

	public SignalLightsSet() {
		this(-1);
	}

	public SignalLightsSet(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
