package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DTOLicenseInfoEvent implements Serializable {

	private long licenseInfoID;

	public long getLicenseInfoID() {
		return licenseInfoID;
	}
}
