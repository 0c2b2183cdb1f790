package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteContainerQty;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteContainerQty extends PersistenceDelegate<PackingNoteContainerQty> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteContainerQty obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteContainerQty obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteContainerQty obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
