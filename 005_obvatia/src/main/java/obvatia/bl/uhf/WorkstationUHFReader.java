/*
 * Holds the ID of a UHF reader configuration and a one-character database flag, whose getter and
 * setter fulfil the IPOChild interface; the no-argument constructor passes -1 as the ID to
 * PersistentObject.
 */
package obvatia.bl.uhf;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WorkstationUHFReader extends PersistentObject implements IPOChild {
	private char dbFlag;
	private long uhfReaderConfigurationID;

	public WorkstationUHFReader() {
		this(-1);
	}

	public WorkstationUHFReader(long id) {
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

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}
}
