package obvatia.dal.delivery;

import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteExtraInfo extends PersistenceDelegate<RouteExtraInfo> {

	@Override
	public void loadInfo(PreparedStatement stmt, RouteExtraInfo obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, RouteExtraInfo obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, RouteExtraInfo obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
