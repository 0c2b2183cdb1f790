/*
 * Attaches a SerialDevice to a configuration row as an IPOChild PersistentObject; besides the
 * device it holds only the dbFlag char, which stays the zero char until set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ComportConfiguration extends PersistentObject implements IPOChild {

	private char dbFlag;
	private SerialDevice serialDevice;

	public ComportConfiguration() {
		this(-1);
	}

	public ComportConfiguration(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SerialDevice getSerialDevice() {
		return serialDevice;
	}

	public void setSerialDevice(SerialDevice serialDevice) {
		this.serialDevice = serialDevice;
	}
}
