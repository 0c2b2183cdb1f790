package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartDeliveryStop;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDExchangeCartDeliveryStop extends PersistenceDelegate<ExchangeCartDeliveryStop> {

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartDeliveryStop obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
