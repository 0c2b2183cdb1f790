package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDRepairType extends PersistenceDelegate<RepairType> {

	@Override
	public void loadInfo(PreparedStatement stmt, RepairType obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
