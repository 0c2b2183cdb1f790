package obvatia.dal.scan;

import obvatia.bl.scan.OutOfStockHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDOutOfStockHistory extends PersistenceDelegate<OutOfStockHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfStockHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
