package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveStockLocation extends PersistenceDelegate<ActiveStockLocation> {

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocation obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
