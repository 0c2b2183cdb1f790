package obvatia.dal.rest;

import obvatia.bl.customer.ContactPerson;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactPersonRest extends PersistenceDelegate<ContactPerson> {

	@Override
	public ArrayList<ContactPerson> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ContactPerson obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactPerson obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, ContactPerson obj, long loggedUserID) throws Exception {
	}
}
