/*
 * Carries, as a Serializable plain object, a contact's id and call number, a resolution id with
 * its description, a system user id with a name, and customer and department names.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ContactDetailsForUpdate implements Serializable {

	/**
	 * Ids and their matching texts (resolution id and description, user id and name) are set
	 * separately; nothing here checks that they agree.
	 */
	private long contactResolutionID;
	private String contactResolutionDescription;
	private String systemUserName;
	private long systemUserID;
	private long contactID;
	/**
	 * Kept apart from contactID; both are plain longs that stay 0 when never set.
	 */
	private long callNumber;
	/**
	 * customerName and departmentName are plain text copies, not links to customer or department
	 * objects.
	 */
	private String customerName;
	private String departmentName;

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

	public long getContactID() {
		return contactID;
	}

	public void setContactID(long contactID) {
		this.contactID = contactID;
	}

	public long getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(long callNumber) {
		this.callNumber = callNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getContactResolutionDescription() {
		return contactResolutionDescription;
	}

	public String getSystemUserName() {
		return systemUserName;
	}

	public long getSystemUserID() {
		return systemUserID;
	}
}
