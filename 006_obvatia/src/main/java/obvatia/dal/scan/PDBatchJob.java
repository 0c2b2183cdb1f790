package obvatia.dal.scan;

import obvatia.bl.scan.BatchJob;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> {

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJob obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
