/*
 * Template header holding a code string, set through setCode and null until then.
 */
package obvatia.bl.mobile;

import obvatia.bl.PersistentObject;

public class MAATemplateHeader extends PersistentObject {

	private String code;

	public MAATemplateHeader() {
		this(-1);
	}

	public MAATemplateHeader(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}
}
