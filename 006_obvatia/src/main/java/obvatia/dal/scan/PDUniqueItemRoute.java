package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemRoute obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
