package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLinePerDelScheme extends PDPOChild<PackingNoteLinePerDelScheme> {

	public PDPackingNoteLinePerDelScheme() {
		super(null, null, null);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLinePerDelScheme po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLinePerDelScheme po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}
}
