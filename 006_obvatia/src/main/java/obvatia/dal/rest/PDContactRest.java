package obvatia.dal.rest;

import obvatia.bl.applicationaccess.Contact;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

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
}
