package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueBundleItemLink extends PersistenceDelegate<UniqueBundleItemLink> {

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundleItemLink obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
