package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemEmblem extends PersistenceDelegate<UniqueItemEmblem> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemEmblem obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
