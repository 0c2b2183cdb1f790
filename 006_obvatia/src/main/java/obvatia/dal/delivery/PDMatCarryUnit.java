package obvatia.dal.delivery;

import obvatia.bl.delivery.MatCarryUnit;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatCarryUnit extends PersistenceDelegate<MatCarryUnit> {

	@Override
	public void loadInfo(PreparedStatement stmt, MatCarryUnit obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, MatCarryUnit obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, MatCarryUnit obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
