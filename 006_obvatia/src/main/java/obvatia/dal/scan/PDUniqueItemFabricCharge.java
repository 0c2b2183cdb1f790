package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemFabricCharge extends PersistenceDelegate<UniqueItemFabricCharge> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFabricCharge obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFabricCharge obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFabricCharge obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
