package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCart;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDExchangeCart extends PersistenceDelegate<ExchangeCart> {

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCart obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
