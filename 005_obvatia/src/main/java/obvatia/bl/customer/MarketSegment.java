/*
 * A described persistent object, through PersistentObjectDesc, that adds only a String code with
 * its getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class MarketSegment extends PersistentObjectDesc {

	public MarketSegment() {
		this(-1);
	}

	public MarketSegment(long id) {
		super(id);
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
