package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryTerm extends PersistenceDelegate<DeliveryTerm> {

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryTerm obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryTerm obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryTerm obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
