package obvatia.dal.scan;

import obvatia.bl.scan.WeightOverride;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDWeightOverride extends PersistenceDelegate<WeightOverride> {

	@Override
	public void loadInfo(PreparedStatement stmt, WeightOverride obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, WeightOverride obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, WeightOverride obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
