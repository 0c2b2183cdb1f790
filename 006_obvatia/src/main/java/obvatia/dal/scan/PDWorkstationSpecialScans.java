package obvatia.dal.scan;

import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationSpecialScans extends PDPOChild<WorkstationSpecialScans> {

	public PDWorkstationSpecialScans() {
		super(null, null, null);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationSpecialScans po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationSpecialScans po, long sysUserID) throws Exception {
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
