package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartReplacement;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDExchangeCartReplacement extends PersistenceDelegate<ExchangeCartReplacement> {

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartReplacement obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartReplacement obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartReplacement obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
