package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortBatch extends PersistenceDelegate<SortBatch> {

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatch obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
