/*
 * Persists follow-up notes as children of a contact through PDPOChild. The constructor hands the
 * insert, update and delete statements to the base and sets REMOVE_ALL to drop every note of one
 * contact. The parent ID passed to create and store is written to CONTACT_ID, and getParentID
 * takes it back from the note's contact. Loading runs through SqlRunner with read as the row
 * mapper. getNewContactFollowUpNotes finds the IDs of notes that have no CONTACTFOLLOWUPNOTERASYNC
 * row for a given route control and device.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import java.util.ArrayList;

/**
 * The follow-up notes of a contact.
 */
@Repository
public class PDContactFollowUpNote extends PDPOChild<ContactFollowUpNote> {

	private static final String SELECT = "select CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, CREATIONTIMESTAMP, CREATEDBYUSER_ID, CREATEDBYUSERNAME, CREATEDBYUSERFULLNAME, NOTE, SYSTEMUSER_ID, TIMESTAMP from CONTACTFOLLOWUPNOTE";

	public PDContactFollowUpNote() {
		super("insert into CONTACTFOLLOWUPNOTE (CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, CREATIONTIMESTAMP, CREATEDBYUSER_ID, CREATEDBYUSERNAME, CREATEDBYUSERFULLNAME, NOTE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")",
				"update CONTACTFOLLOWUPNOTE set CONTACT_ID = ?, CREATIONTIMESTAMP = ?, CREATEDBYUSER_ID = ?, CREATEDBYUSERNAME = ?, CREATEDBYUSERFULLNAME = ?, NOTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTFOLLOWUPNOTE_ID = ?",
				"delete from CONTACTFOLLOWUPNOTE where CONTACTFOLLOWUPNOTE_ID = ?");
		REMOVE_ALL = "delete from CONTACTFOLLOWUPNOTE where CONTACT_ID = ?";
	}

	/**
	 * Starts at column 1 because the ID is read from the row. It returns the object so it can
	 * serve as a SqlRunner row mapper. The contact gets only its ID.
	 */
	private static ContactFollowUpNote read(ResultSet rs, ContactFollowUpNote obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setContact(new Contact(rs.getLong(index++)));
		obj.setCreationTimestamp(rs.getTimestamp(index++));
		obj.setCreatedByUserID(rs.getLong(index++));
		obj.setCreatedByUserName(rs.getString(index++));
		obj.setCreatedByUserFullName(rs.getString(index++));
		obj.setNote(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(ContactFollowUpNote obj) throws ServerArchipelException {
		// A null from first means no row has the ID; ExceptionHandlerServer.handle then receives
		// an SQLException with code 1403.
		if (SqlRunner.first(SELECT + " where CONTACTFOLLOWUPNOTE_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<ContactFollowUpNote> loadAll(long parentID) throws ServerArchipelException {
		// A contact's notes come back ordered by creation time, earliest first.
		return SqlRunner.list(SELECT + " where CONTACT_ID = ? order by CREATIONTIMESTAMP", rs -> read(rs, new ContactFollowUpNote()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContactFollowUpNote obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CONTACTFOLLOWUPNOTE");
		obj.setID(id);
		// Keeps the object's contact in step with the CONTACT_ID being inserted.
		obj.setContact(new Contact(parentID));
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContactFollowUpNote obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 8 and returns 9, the placeholder for the note ID. Because
		// CONTACT_ID is bound from parentID, an update also rewrites the note's contact.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, ContactFollowUpNote obj, long sysUserID, int index) throws SQLException {
		// CONTACT_ID comes from parentID, not from the object's contact.
		stmt.setLong(index++, parentID);
		stmt.setTimestamp(index++, obj.getCreationTimestamp());
		stmt.setLong(index++, obj.getCreatedByUserID());
		stmt.setString(index++, obj.getCreatedByUserName());
		stmt.setString(index++, obj.getCreatedByUserFullName());
		stmt.setString(index++, obj.getNote());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The note's contact must be set; a null contact throws NullPointerException here.
		return ((ContactFollowUpNote) po).getContact().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ContactFollowUpNote " + po.getID();
	}

	/**
	 * The follow-up notes of the customers' open contacts the device has not received for the
	 * route control yet.
	 */
	public List<ContactFollowUpNoteDTO> getNewContactFollowUpNotes(List<Long> customerIDs, long routeControlID, long mobileDeviceID, double raVersion)
			throws ServerArchipelException {
		// Returns early because an empty list would produce "in ()", which SQL does not accept.
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Parameter values follow placeholder order: the customer IDs first, then the route
		// control and device for the not exists subquery. Example: customers [10, 20], route
		// control 4 and device 9 give "in (?, ?)" and values [10, 20, 4, 9].
		List<Object> values = new ArrayList<>(customerIDs);
		values.add(routeControlID);
		values.add(mobileDeviceID);
		return SqlRunner.list("select N.CONTACTFOLLOWUPNOTE_ID from CONTACTFOLLOWUPNOTE N join CONTACT C on C.CONTACT_ID = N.CONTACT_ID "
				+ "where C.STATUS in (1, 2, 3) and C.CUSTOMER_LINK_ID in (" + String.join(", ", java.util.Collections.nCopies(customerIDs.size(), "?"))
				+ ") and not exists (select 1 from CONTACTFOLLOWUPNOTERASYNC S where S.CONTACTFOLLOWUPNOTE_ID = N.CONTACTFOLLOWUPNOTE_ID "
				+ "and S.ROUTECONTROL_ID = ? and S.MOBILEDEVICE_ID = ?) order by N.CONTACTFOLLOWUPNOTE_ID", rs -> {
					// Only the note ID is filled in each DTO.
					ContactFollowUpNoteDTO note = new ContactFollowUpNoteDTO();
					note.setContactFollowUpNoteID(rs.getLong(1));
					return note;
				}, values.toArray());
	}
}
