package obvatia.dal.scan;

import obvatia.bl.scan.IssueHistory;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDIssueHistory extends PersistenceDelegate<IssueHistory> {

	@Override
	public void loadInfo(PreparedStatement stmt, IssueHistory obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, IssueHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, IssueHistory obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
