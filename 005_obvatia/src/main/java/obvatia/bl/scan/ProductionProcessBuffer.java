/*
 * A stored record, identified by its id, that holds a single code string, which is null until
 * setCode runs.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ProductionProcessBuffer extends PersistentObject {

	private String code;

	public ProductionProcessBuffer() {
		this(-1);
	}

	public ProductionProcessBuffer(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
