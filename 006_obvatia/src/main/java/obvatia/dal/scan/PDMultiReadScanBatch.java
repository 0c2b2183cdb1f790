package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> {

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatch obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
