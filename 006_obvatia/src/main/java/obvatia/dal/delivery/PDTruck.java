package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDTruck extends PersistenceDelegate<Truck> {

	@Override
	public void loadInfo(PreparedStatement stmt, Truck obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
