package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerType extends PersistenceDelegate<ContainerType> {

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerType obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
