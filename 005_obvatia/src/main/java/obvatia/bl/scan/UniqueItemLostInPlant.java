/*
 * Holds an int loss status and the dbFlag char required by IPOChild. Both are stored and returned
 * as given, defaulting to 0 and the zero char.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UniqueItemLostInPlant extends PersistentObject implements IPOChild {

	private int lossStatus;
	private char dbFlag;

	public UniqueItemLostInPlant() {
		this(-1);
	}

	public UniqueItemLostInPlant(long id) {
		super(id);
	}

	public int getLossStatus() {
		return lossStatus;
	}

	public void setLossStatus(int lossStatus) {
		this.lossStatus = lossStatus;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
