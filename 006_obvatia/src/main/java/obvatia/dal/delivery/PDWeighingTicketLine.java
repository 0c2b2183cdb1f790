package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDWeighingTicketLine extends PDPOChild<WeighingTicketLine> {

	public PDWeighingTicketLine() {
		super(null, null, null);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WeighingTicketLine po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WeighingTicketLine po, long sysUserID) throws Exception {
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
