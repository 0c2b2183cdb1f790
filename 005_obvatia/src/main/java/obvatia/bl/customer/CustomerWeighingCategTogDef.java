/*
 * Persistent IPOChild record holding a single char flag with a getter and a setter. The flag
 * defaults to the null character.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerWeighingCategTogDef extends PersistentObject implements IPOChild {

	public CustomerWeighingCategTogDef() {
		this(-1);
	}

	public CustomerWeighingCategTogDef(long id) {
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
