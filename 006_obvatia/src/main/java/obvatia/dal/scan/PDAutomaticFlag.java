package obvatia.dal.scan;

import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDAutomaticFlag extends PersistenceDelegate<AutomaticFlag> {

	@Override
	public void loadInfo(PreparedStatement stmt, AutomaticFlag obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
