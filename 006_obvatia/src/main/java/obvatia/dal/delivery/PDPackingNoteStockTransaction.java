package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteStockTransaction;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteStockTransaction extends PersistenceDelegate<PackingNoteStockTransaction> {

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteStockTransaction obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
