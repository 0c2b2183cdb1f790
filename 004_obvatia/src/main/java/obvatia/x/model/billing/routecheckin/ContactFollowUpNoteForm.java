/*
 * Holds the state of one contact's follow-up note popup as a view-scoped form: the contact, the
 * typed note and the chosen status, plus two permission flags and two integer settings that the
 * page reads to shape its status choices. init clears only the per-contact input and leaves the
 * permission flags and settings as they were. The preselected status is not stored; it is read
 * from the contact on each call.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The add-follow-up-note popup of a contact: the note, the status chosen for the contact and the
 * user's rights and settings that decide the status choices.
 */
@Named
@ViewScoped
public class ContactFollowUpNoteForm extends GenericForm<ContactsTableObject> {

	private static final long serialVersionUID = 1L;

	private Contact contact;
	private String newFollowUpNote;
	/**
	 * The status picked in the popup, kept apart from the contact's own status that
	 * getDefaultStatus reads; init resets it to 0.
	 */
	private int newDefaultStatus;
	private boolean hasReviewPermissions;
	private boolean hasClosePermissions;
	private int ssContactStatuses;
	private int ssContactUpdateDuringRCI;

	/**
	 * Call before showing the popup for another contact; until setContact runs again,
	 * getDefaultStatus returns 0.
	 */
	public void init() {
		contact = null;
		newFollowUpNote = "";
		newDefaultStatus = 0;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/**
	 * The status preselected in the popup: the contact's current one.
	 */
	public int getDefaultStatus() {
		// With no contact, as right after init, the preselected status falls back to 0.
		return contact != null ? contact.getStatus() : 0;
	}

	public int getNewDefaultStatus() {
		return newDefaultStatus;
	}

	public void setNewDefaultStatus(int newDefaultStatus) {
		this.newDefaultStatus = newDefaultStatus;
	}

	public String getNewFollowUpNote() {
		return newFollowUpNote;
	}

	public void setNewFollowUpNote(String newFollowUpNote) {
		this.newFollowUpNote = newFollowUpNote;
	}

	public boolean isHasReviewPermissions() {
		return hasReviewPermissions;
	}

	public void setHasReviewPermissions(boolean hasReviewPermissions) {
		this.hasReviewPermissions = hasReviewPermissions;
	}

	public boolean isHasClosePermissions() {
		return hasClosePermissions;
	}

	public void setHasClosePermissions(boolean hasClosePermissions) {
		this.hasClosePermissions = hasClosePermissions;
	}

	public int getSsContactStatuses() {
		return ssContactStatuses;
	}

	public void setSsContactStatuses(int ssContactStatuses) {
		this.ssContactStatuses = ssContactStatuses;
	}

	public int getSsContactUpdateDuringRCI() {
		return ssContactUpdateDuringRCI;
	}

	public void setSsContactUpdateDuringRCI(int ssContactUpdateDuringRCI) {
		this.ssContactUpdateDuringRCI = ssContactUpdateDuringRCI;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
