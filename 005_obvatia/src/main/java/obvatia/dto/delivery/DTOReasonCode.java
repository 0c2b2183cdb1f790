/*
 * Adds a code string to a PersistentObjectDesc, with id -1 unless an id is given.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObjectDesc;

public class DTOReasonCode extends PersistentObjectDesc {

	private String code;

	public DTOReasonCode() {
		this(-1);
	}

	public DTOReasonCode(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}
}
