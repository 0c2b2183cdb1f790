/*
 * Holds an integer reader status and the ID of a UHF reader configuration, each with a plain
 * getter and setter; the no-argument constructor passes -1 as the ID.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UHFReaderStatus extends PersistentObject {
	private int status;
	private long uhfReaderConfigurationID;

	public UHFReaderStatus() {
		this(-1);
	}

	public UHFReaderStatus(long id) {
		super(id);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}
}
