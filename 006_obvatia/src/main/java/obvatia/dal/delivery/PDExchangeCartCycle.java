package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDExchangeCartCycle extends PersistenceDelegate<ExchangeCartCycle> {

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartCycle obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
