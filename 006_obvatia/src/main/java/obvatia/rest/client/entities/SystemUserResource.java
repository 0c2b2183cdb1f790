/*
 * Describes a system user to the client: user name and full name, with the language and user group
 * nested as resources. Both nested types take their text only through constructors and have no
 * setters for it, so their values arrive complete.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.SysUserProfile;

/**
 * Client-side data holder for the system user a REST application logs in as.
 */
public class SystemUserResource extends PersistentResource<SysUserProfile> {

	private String userName;
	private String fullName;
	private LanguageResource language;
	private UserGroupResource userGroup;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public LanguageResource getLanguage() {
		return language;
	}

	public void setLanguage(LanguageResource language) {
		this.language = language;
	}

	public UserGroupResource getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroupResource userGroup) {
		this.userGroup = userGroup;
	}
}
