package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBox;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteBox extends PersistenceDelegate<PackingNoteBox> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBox obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
