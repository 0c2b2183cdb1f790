package obvatia.dal.rest;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactPersonFunctionRest extends PersistenceDelegate<ContactPersonFunction> {

	@Override
	public ArrayList<ContactPersonFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ContactPersonFunction obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactPersonFunction obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, ContactPersonFunction obj, long loggedUserID) throws Exception {
	}
}
