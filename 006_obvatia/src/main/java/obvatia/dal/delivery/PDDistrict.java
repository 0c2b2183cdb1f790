package obvatia.dal.delivery;

import obvatia.bl.delivery.District;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistrict extends PersistenceDelegate<District> {

	@Override
	public void loadInfo(PreparedStatement stmt, District obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, District obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, District obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
