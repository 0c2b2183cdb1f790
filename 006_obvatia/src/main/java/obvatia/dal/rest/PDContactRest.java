/*
 * Serves contacts to the REST gateway as pages keyed on (TIMESTAMP, CONTACT_ID), optionally
 * narrowed to one call number. Each row becomes a GetContactTypeDTO with nested creation, in
 * progress, closing, follow up and contact person parts. getPriorityName translates the stored
 * priority. toLong turns stored dates into epoch milliseconds or null, and that decides whether
 * the in progress, closing and follow up parts are attached. Paging reads one row past the page to
 * know whether to return a next cursor. The inherited persistence hooks return an empty list or
 * zero or do nothing.
 */
package obvatia.dal.rest;

import obvatia.bl.applicationaccess.Contact;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContactClosingTypeDTO;
import obvatia.rest.gateway.dtos.ContactContactPersonTypeDTO;
import obvatia.rest.gateway.dtos.ContactCreationTypeDTO;
import obvatia.rest.gateway.dtos.ContactFollowUpTypeDTO;
import obvatia.rest.gateway.dtos.ContactInProgressTypeDTO;
import obvatia.rest.gateway.dtos.GetContactTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.RetrieveOrRemoveContactTypeDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactRest extends PersistenceDelegate<Contact> {

	@Override
	public ArrayList<Contact> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, Contact obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Contact obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, Contact obj, long loggedUserID) throws Exception {
	}

	/**
	 * Contacts (optionally the one with the requested call number) changed after the pagination
	 * key, in (TIMESTAMP, CONTACT_ID) order. The in progress, closing and follow up parts are only
	 * filled when their date is set (dates at the maximum date count as not set).
	 */
	public PaginableList<GetContactTypeDTO> getAllContacts(RetrieveOrRemoveContactTypeDTO request, PaginationRequestParamDTO paginationParams) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GetContactTypeDTO> contactList = new ArrayList<>();
		long contactID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// Every lookup is an outer join, so a contact with no customer link, business unit,
			// category, department link or contact person still appears, with nulls in those
			// columns. The customer and the department are reached through their link tables.
			String sqlStatement = "select CT.CONTACT_ID,\n"
					+ "       CT.TIMESTAMP,\n"
					+ "       CT.CALLNUMBER,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       BU.CODE,\n"
					+ "       CC.CODE,\n"
					+ "       D.DEPARTMENTNUMBER,\n"
					+ "       CT.PRIORITY,\n"
					+ "       CT.CONTACTNOTES,\n"
					+ "       CT.SHOWONROUTEASSISTANT,\n"
					+ "       CT.ATTACHMENT,\n"
					+ "       CT.CREATEDBYUSERNAME,\n"
					+ "       CT.NEWDATE,\n"
					+ "       CT.INPROGRESSBYUSERNAME,\n"
					+ "       CT.INPROGRESSDATE,\n"
					+ "       CT.CLOSEDBYUSERNAME,\n"
					+ "       CT.CLOSEDATE,\n"
					+ "       CT.FOLLOWUPBYUSERNAME,\n"
					+ "       CT.FOLLOWUPDATE,\n"
					+ "       CT.FOLLOWUPNOTES,\n"
					+ "       CP.CONTACTPERSONNUMBER,\n"
					+ "       CT.CONTACTPERSONNAME\n"
					+ "  from CONTACT CT\n"
					+ "  left outer join CUSTOMER_LINK CL\n"
					+ "    on CL.CUSTOMER_LINK_ID = CT.CUSTOMER_LINK_ID\n"
					+ "  left outer join CUSTOMER C\n"
					+ "    on C.CUSTOMER_ID = CL.CUSTOMER_ID\n"
					+ "  left outer join BUSINESSUNIT BU\n"
					+ "    on BU.BUSINESSUNIT_ID = CT.BUSINESSUNIT_ID\n"
					+ "  left outer join CONTACTCATEGORY CC\n"
					+ "    on CC.CONTACTCATEGORY_ID = CT.CONTACTCATEGORY_ID\n"
					+ "  left outer join DEPARTMENT_LINK DL\n"
					+ "    on DL.DEPARTMENT_LINK_ID = CT.DEPARTMENT_LINK_ID\n"
					+ "  left outer join DEPARTMENT D\n"
					+ "    on D.DEPARTMENT_ID = DL.DEPARTMENT_ID\n"
					+ "  left outer join CONTACTPERSON CP\n"
					+ "    on CP.CONTACTPERSON_ID = CT.CONTACTPERSON_ID\n"
					+ " where (CT.TIMESTAMP > ? or (CT.TIMESTAMP = ? and CT.CONTACT_ID > ?))\n"
					+ (request.getCallNumber() != null ? "   and CT.CALLNUMBER = ?\n" : "")
					+ " order by CT.TIMESTAMP, CT.CONTACT_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			// The call number placeholder sits between the cursor and the row limit in the SQL
			// text. It must therefore be bound here, after the cursor and before the limit, and
			// only when the clause was added.
			if (request.getCallNumber() != null) {
				stmt.setLong(index++, request.getCallNumber());
			}
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (contactList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				contactID = rs.getLong(index++);
				// The ID and timestamp of the last mapped row are kept across iterations; together
				// they form the next page key returned at the end.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				GetContactTypeDTO contact = new GetContactTypeDTO();
				contact.setCallNumber(rs.getLong(index++));
				// getLong gives 0 for a null customer number, so a contact without a customer
				// shows customer number 0.
				contact.setCustomerNumber(rs.getLong(index++));
				contact.setBusinessUnitCode(rs.getString(index++));
				contact.setContactCategoryCode(rs.getString(index++));
				long departmentNumber = rs.getLong(index++);
				// wasNull keeps a missing department as null instead of the 0 that getLong
				// returns.
				contact.setDepartmentNumber(rs.wasNull() ? null : departmentNumber);
				contact.setPriority(getPriorityName(rs.getInt(index++)));
				contact.setContactNotes(rs.getString(index++));
				contact.setShowOnRouteList("Y".equals(rs.getString(index++)));
				contact.setAttachment(rs.getString(index++));

				ContactCreationTypeDTO creation = new ContactCreationTypeDTO();
				creation.setUsername(rs.getString(index++));
				// The creation part is always attached, but its date is null when NEWDATE is null
				// or at the maximum date.
				creation.setNewDate(toLong(rs.getTimestamp(index++)));
				contact.setContactCreation(creation);

				// The user name and date are read before the check so the column index advances
				// whether or not the part is built.
				String inProgressUserName = rs.getString(index++);
				Long inProgressDate = toLong(rs.getTimestamp(index++));
				if (inProgressDate != null) {
					ContactInProgressTypeDTO inProgress = new ContactInProgressTypeDTO();
					inProgress.setInProgressUserName(inProgressUserName);
					inProgress.setInProgressDate(inProgressDate);
					contact.setContactInProgress(inProgress);
				}

				String closingUserName = rs.getString(index++);
				Long closingDate = toLong(rs.getTimestamp(index++));
				if (closingDate != null) {
					ContactClosingTypeDTO closing = new ContactClosingTypeDTO();
					closing.setClosingUserName(closingUserName);
					closing.setClosingDate(closingDate);
					contact.setContactClosing(closing);
				}

				String followUpUserName = rs.getString(index++);
				Long followUpDate = toLong(rs.getTimestamp(index++));
				String followUpNotes = rs.getString(index++);
				if (followUpDate != null) {
					ContactFollowUpTypeDTO followUp = new ContactFollowUpTypeDTO();
					followUp.setFollowUpUserName(followUpUserName);
					followUp.setFollowUpDate(followUpDate);
					followUp.setFollowUpNotes(followUpNotes);
					contact.setContactFollowUp(followUp);
				}

				long contactPersonNumber = rs.getLong(index++);
				// A null contact person number means no contact person was joined; then no part is
				// built and the name column is left unread.
				if (!rs.wasNull()) {
					ContactContactPersonTypeDTO contactPerson = new ContactContactPersonTypeDTO();
					contactPerson.setContactPersonNumber(contactPersonNumber);
					contactPerson.setContactPersonName(rs.getString(index));
					contact.setContactPerson(contactPerson);
				}
				contactList.add(contact);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(contactList, hasNextPage ? contactID : 0, timestamp);
	}

	/**
	 * The priority as requests name it: 1 Low, 2 Medium, any other value High.
	 */
	private static String getPriorityName(int priority) {
		// For example, 0, 3, or a NULL column that getInt reads as 0 all map to High.
		switch (priority) {
			case 1:
				return "Low";
			case 2:
				return "Medium";
			default:
				return "High";
		}
	}

	/**
	 * A date as epoch milliseconds; null when it is not set or is the maximum date.
	 */
	private static Long toLong(Timestamp timestamp) {
		// before is strict, so a timestamp exactly equal to the maximum counts as not set, as does
		// any later one. An earlier one becomes milliseconds since the epoch through getTime.
		if (timestamp == null || !timestamp.before(ABSDateUtils.getABSMaxTimestamp())) {
			return null;
		}
		return timestamp.getTime();
	}
}
