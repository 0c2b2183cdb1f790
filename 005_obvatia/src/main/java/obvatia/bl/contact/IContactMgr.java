package obvatia.bl.contact;

import obvatia.bl.IGenericManager;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Contacts with customers as handled on route check-in. Implemented by the application server's
 * ContactMgr.
 */
public interface IContactMgr extends IGenericManager {

	/**
	 * Loads one contact for route check-in. Every method here reports server failures as
	 * ServerArchipelException.
	 */
	Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException;

	/**
	 * @return the contacts made at the stops of the route control, or at the stops of every route
	 */
	List<Contact> getContactsForRouteCheckIn(long routeControlID, boolean allRoutes) throws ServerArchipelException;

	/**
	 * Returns the note dates of one contact, packed into a single DTO.
	 */
	DTOContactNotesDates getDTOContactNotesDates(long contactID) throws ServerArchipelException;

	/**
	 * Returns all follow-up notes of the contact as a list.
	 */
	List<ContactFollowUpNote> getContactFollowUpNotes(long contactID) throws ServerArchipelException;

	ContactResolution getDefaultContactResolution() throws ServerArchipelException;

	/**
	 * @return true when the system user is the manager or the driver of the route control
	 */
	boolean isRouteCheckInUserManagerOrDriver(long routeID, long routeControlID, long sysUserID) throws ServerArchipelException;

	void processAddFollowUpNoteInRouteCheckIn(Contact contact, ContactFollowUpNote followUpNote) throws ServerArchipelException;

	void updateContactSetFollowUpBy(Contact contact) throws ServerArchipelException;
}
