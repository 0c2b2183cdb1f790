package obvatia.dal.delivery;

import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDCleanCountDelivery extends PersistenceDelegate<CleanCountDelivery> {

	@Override
	public void loadInfo(PreparedStatement stmt, CleanCountDelivery obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
