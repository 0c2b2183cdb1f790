package obvatia.dal.delivery;

import obvatia.bl.delivery.MatCarryUnitContents;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatCarryUnitContents extends PersistenceDelegate<MatCarryUnitContents> {

	@Override
	public void loadInfo(PreparedStatement stmt, MatCarryUnitContents obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, MatCarryUnitContents obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, MatCarryUnitContents obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
