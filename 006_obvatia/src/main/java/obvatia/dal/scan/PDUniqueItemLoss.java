package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemLoss extends PersistenceDelegate<UniqueItemLoss> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLoss obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
