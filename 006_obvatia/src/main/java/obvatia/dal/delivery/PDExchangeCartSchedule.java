package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDExchangeCartSchedule extends PersistenceDelegate<ExchangeCartSchedule> {

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartSchedule obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
