package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortTub extends PersistenceDelegate<SortTub> {

	@Override
	public void loadInfo(PreparedStatement stmt, SortTub obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, SortTub obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, SortTub obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
