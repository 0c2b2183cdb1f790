package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoad;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryLoad extends PersistenceDelegate<DeliveryLoad> {

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoad obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoad obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoad obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
