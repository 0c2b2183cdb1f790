package obvatia.dal.scan;

import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDNonGarmentMBYO extends PersistenceDelegate<NonGarmentMBYO> {

	@Override
	public void loadInfo(PreparedStatement stmt, NonGarmentMBYO obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, NonGarmentMBYO obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, NonGarmentMBYO obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
