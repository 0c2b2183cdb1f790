package obvatia.dal.delivery;

import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDInternetOrder extends PersistenceDelegate<InternetOrder> {

	@Override
	public void loadInfo(PreparedStatement stmt, InternetOrder obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
