package obvatia.dal.scan;

import obvatia.bl.scan.CustomerProcessList;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerProcessList extends PersistenceDelegate<CustomerProcessList> {

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessList obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
