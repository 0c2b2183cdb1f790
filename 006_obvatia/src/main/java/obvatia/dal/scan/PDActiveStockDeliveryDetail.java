package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveStockDeliveryDetail extends PersistenceDelegate<ActiveStockDeliveryDetail> {

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDeliveryDetail obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
