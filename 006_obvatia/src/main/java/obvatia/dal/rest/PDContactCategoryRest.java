package obvatia.dal.rest;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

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
}
