/*
 * Records one activation of a LicenseInfo on an ApplicationServer as a persistent record, with the
 * activation time and a sequence number.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class LicenseInfoEvent extends PersistentObject {

	private LicenseInfo licenseInfo;
	private ApplicationServer applicationServer;
	private Date activationTimestamp;

	/**
	 * This class never assigns or increments the value itself, so any numbering comes from whoever
	 * calls setSequenceNumber.
	 */
	private long sequenceNumber;
	public LicenseInfoEvent() {
		this(-1);
	}

	public LicenseInfoEvent(long id) {
		super(id);
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public void setActivationTimestamp(Date activationTimestamp) {
		this.activationTimestamp = activationTimestamp;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public Date getActivationTimestamp() {
		return activationTimestamp;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}
}
