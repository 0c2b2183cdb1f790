package obvatia.dal.scan;

import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerProcessListDetail extends PersistenceDelegate<CustomerProcessListDetail> {

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessListDetail obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
