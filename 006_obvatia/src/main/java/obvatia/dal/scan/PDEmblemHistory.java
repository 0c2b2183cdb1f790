package obvatia.dal.scan;

import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
