package obvatia.bl.webservices.ra;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The contacts (customer calls) a Route Assistant updates between uploads: status, follow-up date
 * and follow-up notes.
 */
@Service
@Scope("prototype")
public class RAMobileContactSyncService extends RouteAssistantMobileBasicWS {

	/**
	 * Stores a contact update transaction of the device as route transaction.
	 *
	 * @return the stored route transaction, or null when it could not be stored (logged)
	 */
	public RouteTransaction createDefaultTransaction(TransactionDTO transaction) {
		// Failures are logged and turned into null, so callers must check for null instead of
		// catching.
		try {
			RouteTransaction rt = toRouteTransaction(transaction);
			pdRouteTransaction.create(rt);
			return rt;
		} catch (Exception e) {
			writeError("Error storing contact transaction " + transaction.getTransactionDtoID(), e);
			return null;
		}
	}

	/**
	 * Applies a contact update to the contact (number value 1): a new status (number value 2), a
	 * new follow-up date (date value 1) and a follow-up note (string value 2) made on the device
	 * at the transaction's device time.
	 *
	 * @return the updated contact with its follow-up notes, or null when the transaction names no
	 *         contact
	 */
	public Contact processUpdateContactTransactionOnSync(RouteTransaction transaction) throws ServerArchipelException {
		// Zero or a negative number value 1 names no contact, so nothing is loaded or stored.
		if (transaction.getNumberValue1() <= 0) {
			return null;
		}
		Contact contact = new Contact(transaction.getNumberValue1());
		pdContact.load(contact);
		// The details are loaded before storing, so the returned contact includes its existing
		// follow-up notes.
		pdContact.loadDetails(contact);
		// A status of 0 or less leaves the status unchanged. The long is cast to int.
		if (transaction.getNumberValue2() > 0) {
			contact.setStatus((int) transaction.getNumberValue2());
		}
		if (transaction.getDateValue1() != null) {
			contact.setFollowUpDate(Timestamp.valueOf(transaction.getDateValue1()));
			// The flag records that the follow-up date was set explicitly by the device.
			contact.setDefaultFollowUpDateChanged(true);
		}
		// The contact is stored even when the transaction changes only the note, or nothing at
		// all.
		pdContact.store(contact);
		String note = transaction.getStringValue2();
		if (note != null && !note.isEmpty()) {
			ContactFollowUpNote followUpNote = new ContactFollowUpNote();
			followUpNote.setContact(contact);
			followUpNote.setNote(note);
			followUpNote.setCreatedByUserID(transaction.getCreationSystemUserID());
			// The note gets the device's creation time when there is one, otherwise the server's
			// current time.
			followUpNote.setCreationTimestamp(transaction.getPdaCreationTimestamp() == null ? new Timestamp(System.currentTimeMillis())
					: Timestamp.valueOf(transaction.getPdaCreationTimestamp()));
			pdContactFollowUpNote.create(followUpNote);
			// Without a list the note could not be added to the returned contact.
			if (contact.getFollowUpNotesList() == null) {
				contact.setFollowUpNotesList(new ArrayList<>());
			}
			contact.getFollowUpNotesList().add(followUpNote);
		}
		return contact;
	}

	public ContactDTO createContactDTO(Contact contact, double raVersion) {
		ContactDTO dto = new ContactDTO();
		// Original ID and contact ID both carry the stored contact's ID.
		dto.setOriginalID(contact.getID());
		dto.setContactID(contact.getID());
		// A contact without a notes list leaves the DTO's notes list unset.
		if (contact.getFollowUpNotesList() != null) {
			dto.setFollowUpNotesList(contact.getFollowUpNotesList().stream().map(note -> createContactFollowUpNoteDTO(note, raVersion))
					.collect(Collectors.toList()));
		}
		return dto;
	}

	public ContactFollowUpNoteDTO createContactFollowUpNoteDTO(ContactFollowUpNote followUpNote, double raVersion) {
		ContactFollowUpNoteDTO dto = new ContactFollowUpNoteDTO();
		// Only the note's ID is copied into the DTO.
		dto.setContactFollowUpNoteID(followUpNote.getID());
		return dto;
	}
}
