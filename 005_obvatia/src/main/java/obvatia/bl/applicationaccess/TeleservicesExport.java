/*
 * Pairs one contact with an outgoing e-mail and renders that contact as plain text in
 * buildEmailBody. The int status and the time the mail was sent are stored as given; nothing in
 * the class sets them itself.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TeleservicesExport extends PersistentObject {

	private Contact contact;
	private int status;

	private Date emailSentTimestamp;
	public TeleservicesExport() {
		this(-1);
	}

	public TeleservicesExport(long id) {
		super(id);
	}

	public Contact getContact() {
		return contact;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setEmailSentTimestamp(Date emailSentTimestamp) {
		this.emailSentTimestamp = emailSentTimestamp;
	}

	/**
	 * The e-mail text sent for this export: the contact's call number, priority, dates, contact
	 * person, notes and follow-up notes, one item a line.
	 */
	public String buildEmailBody() {
		// Line ends follow the host's separator, so the same export yields \r\n on Windows and \n
		// elsewhere.
		String nl = System.lineSeparator();
		if (contact == null) {
			return "";
		}
		// A fresh formatter is made on each call because SimpleDateFormat is not thread-safe;
		// dates print as year-month-day with no time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		StringBuilder sb = new StringBuilder();
		// The first three lines are always written; a getter returning a null object is appended
		// as the text null.
		sb.append("Call number: ").append(contact.getCallNumber()).append(nl);
		sb.append("Priority: ").append(contact.getPriority()).append(nl);
		sb.append("Status: ").append(contact.getStatus()).append(nl);
		if (contact.getNewDate() != null) {
			sb.append("Created: ").append(format.format(contact.getNewDate())).append(nl);
		}
		if (contact.getFollowUpDate() != null) {
			sb.append("Follow-up date: ").append(format.format(contact.getFollowUpDate())).append(nl);
		}
		if (contact.getContactPersonName() != null) {
			sb.append("Contact person: ").append(contact.getContactPersonName()).append(nl);
		}
		if (contact.getContactNotes() != null) {
			sb.append("Notes: ").append(contact.getContactNotes()).append(nl);
		}
		String followUpNotes = contact.generateNewFollowUpNotesString();
		// generateNewFollowUpNotesString must not return null, since isEmpty is called on it
		// directly; an empty result also drops the heading line.
		if (!followUpNotes.isEmpty()) {
			sb.append("Follow-up notes:").append(nl).append(followUpNotes).append(nl);
		}
		return sb.toString();
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Date getEmailSentTimestamp() {
		return emailSentTimestamp;
	}

	public int getStatus() {
		return status;
	}
}
