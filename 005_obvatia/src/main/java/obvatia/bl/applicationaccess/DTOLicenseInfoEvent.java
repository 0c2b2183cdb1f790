/*
 * Serializable pair of a licence info ID and a sequence number, set only by the constructor since
 * the class has no setters.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DTOLicenseInfoEvent implements Serializable {

	private long licenseInfoID;

	private long sequenceNumber;
	public long getLicenseInfoID() {
		return licenseInfoID;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public DTOLicenseInfoEvent(long licenseInfoID, long sequenceNumber) {
		this.licenseInfoID = licenseInfoID;
		this.sequenceNumber = sequenceNumber;
	}
}
