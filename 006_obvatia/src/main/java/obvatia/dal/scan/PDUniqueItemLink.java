package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemLink extends PersistenceDelegate<UniqueItemLink> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLink obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemLink obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLink obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
