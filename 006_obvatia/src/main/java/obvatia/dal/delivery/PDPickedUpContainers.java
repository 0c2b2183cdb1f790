package obvatia.dal.delivery;

import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPickedUpContainers extends PersistenceDelegate<PickedUpContainers> {

	@Override
	public void loadInfo(PreparedStatement stmt, PickedUpContainers obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
