/*
 * Stores a subject e-mail text, a task id and an srNumber string as a PersistentObject that
 * Contact refers to; all three are set and read without checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ContactTeleservices extends PersistentObject {

	private String subjectEmail;
	private long taskId;
	private String srNumber;

	public ContactTeleservices() {
		this(-1);
	}

	public ContactTeleservices(long id) {
		super(id);
	}

	public String getSubjectEmail() {
		return subjectEmail;
	}

	public void setSubjectEmail(String subjectEmail) {
		this.subjectEmail = subjectEmail;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getSrNumber() {
		return srNumber;
	}

	public void setSrNumber(String srNumber) {
		this.srNumber = srNumber;
	}
}
