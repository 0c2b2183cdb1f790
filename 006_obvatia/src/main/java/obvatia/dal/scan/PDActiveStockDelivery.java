package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveStockDelivery extends PersistenceDelegate<ActiveStockDelivery> {

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDelivery obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
