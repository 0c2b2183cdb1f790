package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryNoteRemark extends PersistenceDelegate<DeliveryNoteRemark> {

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryNoteRemark obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
