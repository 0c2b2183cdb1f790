package obvatia.dal.rest;

import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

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
}
