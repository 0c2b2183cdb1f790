package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortBatchContents extends PersistenceDelegate<SortBatchContents> {

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchContents obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
