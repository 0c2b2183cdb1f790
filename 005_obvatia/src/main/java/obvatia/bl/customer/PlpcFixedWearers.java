/*
 * Child record (IPOChild) that holds only a dbFlag char beside its inherited ID; the no-argument
 * constructor passes ID -1.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PlpcFixedWearers extends PersistentObject implements IPOChild {

	public PlpcFixedWearers() {
		this(-1);
	}

	public PlpcFixedWearers(long id) {
		super(id);
	}

	private char dbFlag;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
