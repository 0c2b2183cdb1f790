package obvatia.dal.delivery;

import obvatia.bl.delivery.UniqueCurtain;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueCurtain extends PersistenceDelegate<UniqueCurtain> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueCurtain obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
