package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerScan extends PersistenceDelegate<ContainerScan> {

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerScan obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
