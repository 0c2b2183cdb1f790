package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetail;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryLoadDetail extends PersistenceDelegate<DeliveryLoadDetail> {

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetail obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
