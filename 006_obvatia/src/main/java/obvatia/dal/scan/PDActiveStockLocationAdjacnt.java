package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocationAdjacnt;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveStockLocationAdjacnt extends PersistenceDelegate<ActiveStockLocationAdjacnt> {

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationAdjacnt obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationAdjacnt obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationAdjacnt obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
