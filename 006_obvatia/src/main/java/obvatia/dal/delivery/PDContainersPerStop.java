package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainersPerStop extends PersistenceDelegate<ContainersPerStop> {

	@Override
	public void loadInfo(PreparedStatement stmt, ContainersPerStop obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
