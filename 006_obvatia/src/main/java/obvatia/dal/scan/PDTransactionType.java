package obvatia.dal.scan;

import obvatia.bl.scan.TransactionType;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDTransactionType extends PersistenceDelegate<TransactionType> {

	@Override
	public void loadInfo(PreparedStatement stmt, TransactionType obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, TransactionType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, TransactionType obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
