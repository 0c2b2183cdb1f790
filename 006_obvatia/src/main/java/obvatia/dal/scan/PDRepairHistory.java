package obvatia.dal.scan;

import obvatia.bl.scan.RepairHistory;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDRepairHistory extends PDPOChild<RepairHistory> {

	public PDRepairHistory() {
		super(null, null, null);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RepairHistory po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RepairHistory po, long sysUserID) throws Exception {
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
