package obvatia.dal.rest;

import obvatia.bl.garment.Wearer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerRest extends PersistenceDelegate<Wearer> {

	@Override
	public ArrayList<Wearer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, Wearer obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Wearer obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, Wearer obj, long loggedUserID) throws Exception {
	}
}
