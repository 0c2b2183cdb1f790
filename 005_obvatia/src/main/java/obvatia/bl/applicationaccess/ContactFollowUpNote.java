/*
 * One follow-up note of a Contact as an IPOChild PersistentObject: the note text, its creation
 * time, and the creating user by id, user name and full name, plus a system user name and the
 * dbFlag char. Contact.generateNewFollowUpNotesString reads the timestamp, user name and note text
 * from these.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ContactFollowUpNote extends PersistentObject implements IPOChild {

	private char dbFlag;

	/**
	 * Points back to the owning Contact; it is set apart from adding the note to that contact's
	 * list, so the two can disagree.
	 */
	private Contact contact;
	/**
	 * Serves as the sort key, latest first, when the contact joins its notes; a null timestamp
	 * puts the note last.
	 */
	private Timestamp creationTimestamp;
	private String createdByUserFullName;
	private String createdByUserName;
	private long createdByUserID;
	private String note;
	private String systemUserName;

	public ContactFollowUpNote() {
		this(-1);
	}

	public ContactFollowUpNote(long id) {
		super(id);
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreatedByUserFullName() {
		return createdByUserFullName;
	}

	public void setCreatedByUserFullName(String createdByUserFullName) {
		this.createdByUserFullName = createdByUserFullName;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public void setCreatedByUserID(long createdByUserID) {
		this.createdByUserID = createdByUserID;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Contact getContact() {
		return contact;
	}

	public long getCreatedByUserID() {
		return createdByUserID;
	}

	public String getSystemUserName() {
		return systemUserName;
	}
}
