package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDInternalValueHistory extends PersistenceDelegate<InternalValueHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, InternalValueHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
