package obvatia.dal.scan;

import obvatia.bl.scan.CleanRoomBoxLocation;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDCleanRoomBoxLocation extends PersistenceDelegate<CleanRoomBoxLocation> {

	@Override
	public void loadInfo(PreparedStatement stmt, CleanRoomBoxLocation obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, CleanRoomBoxLocation obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, CleanRoomBoxLocation obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
