package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ContactDetailsForUpdate implements Serializable {

	private long contactResolutionID;
	private String contactResolutionDescription;
	private String systemUserName;
	private long systemUserID;

	public long getContactResolutionID() {
		return contactResolutionID;
	}

	public void setContactResolutionID(long contactResolutionID) {
		this.contactResolutionID = contactResolutionID;
	}

	public void setContactResolutionDescription(String contactResolutionDescription) {
		this.contactResolutionDescription = contactResolutionDescription;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
