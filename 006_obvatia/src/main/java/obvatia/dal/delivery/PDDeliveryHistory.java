package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryHistory extends PersistenceDelegate<DeliveryHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
