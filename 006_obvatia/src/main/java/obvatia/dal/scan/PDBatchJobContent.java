package obvatia.dal.scan;

import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDBatchJobContent extends PersistenceDelegate<BatchJobContent> {

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJobContent obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
