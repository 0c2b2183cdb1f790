/*
 * Serves follow up notes of contacts to the REST gateway in pages ordered by change timestamp and
 * note ID, optionally for one contact call number. The collection and CRUD hooks of the
 * persistence delegate are overridden to do nothing, so the paging query is the only path that
 * reads data.
 */
package obvatia.dal.rest;

import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContactFollowUpNoteDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactFollowUpNoteRest extends PersistenceDelegate<ContactFollowUpNote> {

	@Override
	public ArrayList<ContactFollowUpNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ContactFollowUpNote obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactFollowUpNote obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, ContactFollowUpNote obj, long loggedUserID) throws Exception {
	}

	/**
	 * Follow up notes of the contact with the given call number changed after the pagination key,
	 * in (TIMESTAMP, CONTACTFOLLOWUPNOTE_ID) order.
	 */
	public PaginableList<ContactFollowUpNoteDTO> getFollowUpNotesByContactNumber(PaginationRequestParamDTO paginationParams, Long contactNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactFollowUpNoteDTO> noteList = new ArrayList<>();
		long noteID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// CONTACT is joined so notes can be returned and filtered by the contact's call number
			// rather than its internal ID.
			String sqlStatement = "select N.CONTACTFOLLOWUPNOTE_ID,\n"
					+ "       N.TIMESTAMP,\n"
					+ "       C.CALLNUMBER,\n"
					+ "       N.NOTE,\n"
					+ "       N.CREATIONTIMESTAMP,\n"
					+ "       N.CREATEDBYUSERNAME\n"
					+ "  from CONTACTFOLLOWUPNOTE N\n"
					+ "  join CONTACT C\n"
					+ "    on C.CONTACT_ID = N.CONTACT_ID\n"
					+ " where (N.TIMESTAMP > ? or (N.TIMESTAMP = ? and N.CONTACTFOLLOWUPNOTE_ID > ?))\n"
					+ (contactNumber != null ? "   and C.CALLNUMBER = ?\n" : "")
					+ " order by N.TIMESTAMP, N.CONTACTFOLLOWUPNOTE_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The key is bound as the last timestamp twice and the cursor once, before the
			// optional call number. The row limit therefore sits at index 4, or 5 when a call
			// number is given.
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			if (contactNumber != null) {
				stmt.setLong(index++, contactNumber);
			}
			// Asks for one row beyond the page size. Reading stops at the page size, and the
			// rs.next call afterwards shows whether more rows exist.
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (noteList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				noteID = rs.getLong(index++);
				// noteID and timestamp track the last row read, which becomes the key for the next
				// request.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				ContactFollowUpNoteDTO note = new ContactFollowUpNoteDTO();
				note.setContactFollowUpID(noteID);
				note.setContactNumber(rs.getLong(index++));
				note.setNote(rs.getString(index++));
				note.setCreationDate(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
				note.setCreatedByUserName(rs.getString(index));
				noteList.add(note);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement whether or not the query failed.
			DbUtils.close(rs, stmt);
		}
		// A zero cursor tells the caller there is no next page.
		return new PaginableList<>(noteList, hasNextPage ? noteID : 0, timestamp);
	}
}
