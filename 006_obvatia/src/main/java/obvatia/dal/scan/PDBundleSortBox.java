package obvatia.dal.scan;

import obvatia.bl.scan.BundleSortBox;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDBundleSortBox extends PersistenceDelegate<BundleSortBox> {

	@Override
	public void loadInfo(PreparedStatement stmt, BundleSortBox obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, BundleSortBox obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, BundleSortBox obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
