package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Date;

public class LicenseInfoEvent implements Serializable {

	private LicenseInfo licenseInfo;
	private ApplicationServer applicationServer;
	private Date activationTimestamp;

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public void setActivationTimestamp(Date activationTimestamp) {
		this.activationTimestamp = activationTimestamp;
	}
}
