/*
 * A persistent record holding one code string, which callers can set but not read here.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class Region extends PersistentObject {

	private String code;

	public Region() {
		this(-1);
	}

	public Region(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}
}
