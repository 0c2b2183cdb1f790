package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteBoxQuantity extends PersistenceDelegate<PackingNoteBoxQuantity> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBoxQuantity obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
