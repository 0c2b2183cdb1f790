/*
 * Persistent record implementing IPOChild that adds one char database flag to the ID handled by
 * its PersistentObject base.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WEBUserCustomer extends PersistentObject implements IPOChild {

	public WEBUserCustomer() {
		this(-1);
	}

	public WEBUserCustomer(long id) {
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
