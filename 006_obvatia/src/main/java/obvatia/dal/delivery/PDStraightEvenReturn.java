package obvatia.dal.delivery;

import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDStraightEvenReturn extends PersistenceDelegate<StraightEvenReturn> {

	@Override
	public void loadInfo(PreparedStatement stmt, StraightEvenReturn obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
