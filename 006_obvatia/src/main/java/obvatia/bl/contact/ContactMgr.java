/*
 * Serves the route check-in's view of customer contacts by passing reads to the contact, follow-up
 * note and resolution data-access objects and writing changes back through them. Reads either load
 * one contact and then its details and resolution, or hand their filters straight to a query. The
 * two write methods run in committing transactions. Adding a follow-up note stores the note first,
 * then rebuilds the contact's notes list and text from all stored notes, and only then stores the
 * contact, so the new note is part of the stored text.
 */
package obvatia.bl.contact;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Contacts with customers as the route check-in shows and follows them up.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContactMgr extends GenericManager implements IContactMgr {

	private PDContact pdContact;

	private PDContactFollowUpNote pdContactFollowUpNote;

	private PDContactResolution pdContactResolution;

	/** The contact with its follow-up notes and its resolution. */
	public Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException {
		Contact contact = new Contact(contactID);
		// load fills the contact's own data and loadDetails its related data; the resolution they
		// set is then filled by its own data-access object only when present, so a contact without
		// one comes back with a null resolution.
		pdContact.load(contact);
		pdContact.loadDetails(contact);
		if (contact.getContactResolution() != null) {
			pdContactResolution.loadInfo(contact.getContactResolution());
		}
		return contact;
	}

	/**
	 * allRoutes is passed through unchanged to the query, which decides whether routes other than
	 * the given route control are included.
	 */
	public List<Contact> getContactsForRouteCheckIn(long routeControlID, boolean allRoutes) throws ServerArchipelException {
		return pdContact.getContactsForRouteCheckIn(routeControlID, allRoutes);
	}

	public DTOContactNotesDates getDTOContactNotesDates(long contactID) throws ServerArchipelException {
		return new DTOContactNotesDates();
	}

	public List<ContactFollowUpNote> getContactFollowUpNotes(long contactID) throws ServerArchipelException {
		return pdContactFollowUpNote.loadAll(contactID);
	}

	public ContactResolution getDefaultContactResolution() throws ServerArchipelException {
		return pdContactResolution.getDefaultContactResolution();
	}

	/**
	 * Membership is decided entirely by the contact data-access object from the route, route
	 * control and user IDs.
	 */
	public boolean isRouteCheckInUserManagerOrDriver(long routeID, long routeControlID, long sysUserID) throws ServerArchipelException {
		return pdContact.isUserManagerOrDriverOfRoute(routeID, routeControlID, sysUserID);
	}

	/**
	 * Adds the note and rewrites the contact's follow-up notes text; a status of 0 keeps the stored status, any other
	 * status is stored with the rest of the contact.
	 */
	@AbsTransactional(doCommit = true)
	public void processAddFollowUpNoteInRouteCheckIn(Contact contact, ContactFollowUpNote followUpNote) throws ServerArchipelException {
		followUpNote.setContact(contact);
		pdContactFollowUpNote.create(followUpNote);
		// Reloading all notes after the create puts the new note into the list from which the
		// notes text is generated.
		contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));
		// The generated text goes through ABSStringUtils.truncate with a limit of 4000 before it
		// is set on the contact.
		contact.setFollowUpNotes(ABSStringUtils.truncate(contact.generateNewFollowUpNotesString(), 4000));
		if (contact.getStatus() == 0) {
			// A separate Contact is loaded only to read its stored status, so the other fields of
			// the passed contact, including the new notes text, are kept.
			Contact stored = new Contact(contact.getID());
			pdContact.load(stored);
			contact.setStatus(stored.getStatus());
		}
		pdContact.store(contact);
	}

	@AbsTransactional(doCommit = true)
	public void updateContactSetFollowUpBy(Contact contact) throws ServerArchipelException {
		// The user name is copied from the follow-up user, or set to null when there is none, so
		// the stored name follows the stored user.
		contact.setFollowUpByUserName(contact.getFollowUpByUser() == null ? null : contact.getFollowUpByUser().getName());
		pdContact.store(contact);
	}
}
