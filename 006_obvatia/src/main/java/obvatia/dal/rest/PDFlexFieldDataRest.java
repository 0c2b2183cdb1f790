package obvatia.dal.rest;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDFlexFieldDataRest extends PersistenceDelegate<Characteristic> {

	@Override
	public ArrayList<Characteristic> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, Characteristic obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Characteristic obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, Characteristic obj, long loggedUserID) throws Exception {
	}
}
