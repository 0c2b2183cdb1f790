/*
 * Serves contact categories to the REST gateway as pages ordered by change timestamp and ID, each
 * with a description in one language. The persistence delegate's collection and CRUD hooks are
 * overridden to do nothing: the collection is empty and create returns 0. The paging query is the
 * only path that reads data.
 */
package obvatia.dal.rest;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContactCategoryTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactCategoryRest extends PersistenceDelegate<ContactCategory> {

	@Override
	public ArrayList<ContactCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ContactCategory obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactCategory obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, ContactCategory obj, long loggedUserID) throws Exception {
	}

	/**
	 * Contact categories changed after the pagination key, in (TIMESTAMP, ID) order, each with its description in
	 * the given language (the session language when none is given).
	 */
	public PaginableList<ContactCategoryTypeDTO> getAllContactCategoriesForLanguageCode(String languageCode, PaginationRequestParamDTO paginationParams) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactCategoryTypeDTO> resultList = new ArrayList<>();
		long lastID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The description subselect comes first in the statement, so its language parameter is
			// bound before the paging ones. That parameter is a language code when one is given,
			// else the session language's ID.
			String sqlStatement = "select T.CONTACTCATEGORY_ID,\n"
					+ "       T.TIMESTAMP,\n"
					+ "       T.CODE,\n"
					+ "       (select TD.DESCRIPTION\n"
					+ "          from CONTACTCATEGORY_DESC TD\n"
					+ "          join LANGUAGES L\n"
					+ "            on L.LANGUAGE_ID = TD.LANGUAGE_ID\n"
					+ "         where TD.CONTACTCATEGORY_ID = T.CONTACTCATEGORY_ID\n"
					+ (languageCode != null ? "           and L.CODE = ?)\n" : "           and L.LANGUAGE_ID = ?)\n")
					+ "  from CONTACTCATEGORY T\n"
					+ " where (T.TIMESTAMP > ? or (T.TIMESTAMP = ? and T.CONTACTCATEGORY_ID > ?))\n"
					+ " order by T.TIMESTAMP, T.CONTACTCATEGORY_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (languageCode != null) {
				stmt.setString(index++, languageCode);
			} else {
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}
			// Keyset paging selects rows after the previous page's (timestamp, ID) pair, binding
			// the timestamp twice and the cursor once.
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			// One row more than the page size is fetched, and that extra row shows whether another
			// page follows. With 20 records asked, 21 are fetched and 20 are read; a 21st row sets
			// hasNextPage.
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// lastID and timestamp end up holding the last row put on the page, which is the key
			// for the next request.
			while (resultList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				lastID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				ContactCategoryTypeDTO dto = new ContactCategoryTypeDTO();
				dto.setCode(rs.getString(index++));
				dto.setDescription(rs.getString(index));
				resultList.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed even when the query fails.
			DbUtils.close(rs, stmt);
		}
		// The cursor is 0 when no further page exists, and timestamp stays null for an empty page.
		return new PaginableList<>(resultList, hasNextPage ? lastID : 0, timestamp);
	}
}
