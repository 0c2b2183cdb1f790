package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocationContent;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveStockLocationContent extends PersistenceDelegate<ActiveStockLocationContent> {

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationContent obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationContent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationContent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
