package obvatia.dal.scan;

import obvatia.bl.scan.ResidentialRepair;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDResidentialRepair extends PersistenceDelegate<ResidentialRepair> {

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialRepair obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialRepair obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialRepair obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
