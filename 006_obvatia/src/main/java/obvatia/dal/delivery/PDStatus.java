package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDStatus extends PersistenceDelegate<Status> {

	@Override
	public void loadInfo(PreparedStatement stmt, Status obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, Status obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, Status obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
