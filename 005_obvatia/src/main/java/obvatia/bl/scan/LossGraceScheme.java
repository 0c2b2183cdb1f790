/*
 * Persistent object holding only a code string, set through setCode; the no-arg constructor passes
 * -1 as id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class LossGraceScheme extends PersistentObject {

	public LossGraceScheme() {
		this(-1);
	}

	public LossGraceScheme(long id) {
		super(id);
	}

	private String code;

	public void setCode(String code) {
		this.code = code;
	}
}
