package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDWeighingHistory extends PersistenceDelegate<WeighingHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
