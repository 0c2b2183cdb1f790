package obvatia.dal.delivery;

import obvatia.bl.delivery.BagTag;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDBagTag extends PersistenceDelegate<BagTag> {

	@Override
	public void loadInfo(PreparedStatement stmt, BagTag obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
