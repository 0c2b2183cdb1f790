package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineDetails extends PersistenceDelegate<PackingNoteLineDetails> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineDetails obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
