package obvatia.dal.rest;

import obvatia.bl.garment.WearerInventory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerInventoryRest extends PersistenceDelegate<WearerInventory> {

	@Override
	public ArrayList<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventory obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventory obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventory obj, long loggedUserID) throws Exception {
	}
}
