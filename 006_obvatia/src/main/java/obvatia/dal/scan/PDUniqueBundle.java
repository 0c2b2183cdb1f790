package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundle obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
