package obvatia.dal.delivery;

import obvatia.bl.delivery.ConsignmentNote;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDConsignmentNote extends PersistenceDelegate<ConsignmentNote> {

	@Override
	public void loadInfo(PreparedStatement stmt, ConsignmentNote obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
