package obvatia.dal.scan;

import obvatia.bl.scan.CustomerRagReason;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerRagReason extends PersistenceDelegate<CustomerRagReason> {

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRagReason obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRagReason obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRagReason obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
