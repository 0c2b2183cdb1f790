/*
 * Stores the business units a rag reason is limited to as child rows of that rag reason. The
 * constructor hands the insert, update and delete SQL to PDPOChild and then sets LOAD and
 * REMOVE_ALL. read turns a FIELDS row into a link. create binds ID, rag reason ID, business unit,
 * user and timestamp in the insert's order, and store binds the set values before the ID.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BusinessUnitPerRagReason;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The business units a rag reason is offered in when it is filtered by business unit
 * (BUSINESSUNITPERRAGREASON, parent RAGREASON_ID).
 */
@Repository
public class PDBusinessUnitPerRagReason extends PDPOChild<BusinessUnitPerRagReason> {

	/**
	 * read depends on this order; RAGREASON_ID is not selected, so loaded links do not carry their
	 * parent.
	 */
	private static final String FIELDS = "BUSINESSUNITPERRAGREASON_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDBusinessUnitPerRagReason() {
		// The insert takes the parent RAGREASON_ID second, which create fills from the parentID it
		// is given.
		super("insert into BUSINESSUNITPERRAGREASON (BUSINESSUNITPERRAGREASON_ID, RAGREASON_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update BUSINESSUNITPERRAGREASON set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITPERRAGREASON_ID = ?",
				"delete from BUSINESSUNITPERRAGREASON where BUSINESSUNITPERRAGREASON_ID = ?");
		LOAD = "select " + FIELDS + " from BUSINESSUNITPERRAGREASON where BUSINESSUNITPERRAGREASON_ID = ?";
		REMOVE_ALL = "delete from BUSINESSUNITPERRAGREASON where RAGREASON_ID = ?";
	}

	@Override
	public void load(BusinessUnitPerRagReason po) throws ServerArchipelException {
		// When no row matches, po is left unchanged and no error is raised.
		BusinessUnitPerRagReason loaded = BillingSql.first(LOAD, this::read, po.getID());
		if (loaded != null) {
			po.setBusinessUnit(loaded.getBusinessUnit());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<BusinessUnitPerRagReason> loadAll(long ragReasonID) throws ServerArchipelException {
		return BillingSql.list("select " + FIELDS + " from BUSINESSUNITPERRAGREASON where RAGREASON_ID = ? order by BUSINESSUNITPERRAGREASON_ID", this::read,
				ragReasonID);
	}

	private BusinessUnitPerRagReason read(ResultSet rs) throws SQLException {
		BusinessUnitPerRagReason link = new BusinessUnitPerRagReason(rs.getLong(1));
		link.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
		link.setSystemUserID(rs.getLong(3));
		link.setTimestamp(rs.getTimestamp(4));
		return link;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitPerRagReason po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITPERRAGREASON");
		// Values follow the insert's column order; the link must have a business unit.
		BillingSql.bind(stmt, id, parentID, po.getBusinessUnit().getID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitPerRagReason po, long sysUserID) throws Exception {
		// Set values first, then the ID for the where clause.
		BillingSql.bind(stmt, po.getBusinessUnit().getID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), po.getID());
		// No updated row means the link is gone, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The link does not know its rag reason; storeAll passes the rag reason ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For example "BusinessUnitPerRagReason 12" for the link with ID 12.
		return "BusinessUnitPerRagReason " + po.getID();
	}
}
