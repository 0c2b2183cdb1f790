package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortBatchDefinition extends PersistenceDelegate<SortBatchDefinition> {

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchDefinition obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
