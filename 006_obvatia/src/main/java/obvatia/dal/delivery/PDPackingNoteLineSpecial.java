package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineSpecial;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineSpecial extends PersistenceDelegate<PackingNoteLineSpecial> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineSpecial obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
