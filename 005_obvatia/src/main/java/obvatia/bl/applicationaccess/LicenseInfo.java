/*
 * Stores one license as a persistent record: the license file's raw bytes, its file name, when the
 * record was created and a free-text remark.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class LicenseInfo extends PersistentObject {

	private byte[] license;
	private String licenseFilename;
	private Date creationTimestamp;
	private String remark;

	public LicenseInfo() {
		this(-1);
	}

	public LicenseInfo(long id) {
		super(id);
	}

	/**
	 * Returns the stored array itself, so a caller that changes its contents changes this record
	 * too.
	 */
	public byte[] getLicense() {
		return license;
	}

	public void setLicense(byte[] license) {
		this.license = license;
	}

	public String getLicenseFilename() {
		return licenseFilename;
	}

	public void setLicenseFilename(String licenseFilename) {
		this.licenseFilename = licenseFilename;
	}

	public void setCreationTimestamp(Date creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCreationTimestamp() {
		return creationTimestamp;
	}
}
