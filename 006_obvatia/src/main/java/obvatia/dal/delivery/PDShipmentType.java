package obvatia.dal.delivery;

import obvatia.bl.delivery.ShipmentType;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDShipmentType extends PersistenceDelegate<ShipmentType> {

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentType obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ShipmentType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
