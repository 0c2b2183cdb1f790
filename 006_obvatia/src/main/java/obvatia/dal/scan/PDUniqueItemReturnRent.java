package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemReturnRent;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemReturnRent extends PersistenceDelegate<UniqueItemReturnRent> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemReturnRent obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
