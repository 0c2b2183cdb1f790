/*
 * Records which fabric charges apply to a unique item link and in what sequence, and answers two
 * lookups through BillingSql. create, store and loadInfo bind their parameters directly rather
 * than through shared row helpers, so each method's index order must match its CREATE, STORE or
 * LOAD text by hand.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The fabric charges on a unique item (table UNIQUEITEMFABRICCHARGE). The object's ID is the
 * fabric charge; a row is known by fabric charge and unique item link.
 */
@Repository
public class PDUniqueItemFabricCharge extends PersistenceDelegate<UniqueItemFabricCharge> {

	public PDUniqueItemFabricCharge() {
		// This column order fixes create's binding: fabric charge, link, sequence, user, time.
		CREATE = "insert into UNIQUEITEMFABRICCHARGE (FABRICCHARGE_ID, UNIQUEITEM_LINK_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update UNIQUEITEMFABRICCHARGE set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FABRICCHARGE_ID = ? and UNIQUEITEM_LINK_ID = ?";
		// The row is looked up by FABRICCHARGE_ID, and the select list starts at the link, which
		// loadInfo reads as column 1.
		LOAD = "select UNIQUEITEM_LINK_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFabricCharge obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises a SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			obj.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
			// SEQUENCENUMBER is read and written as a short.
			obj.setSequenceNumber(rs.getShort(2));
			obj.setSystemUserID(rs.getLong(3));
			obj.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFabricCharge obj, long sysUserID) throws Exception {
		int idx = 1;
		// The supplied ID is inserted and returned unchanged. A link must be set, since its ID is
		// read directly.
		stmt.setLong(idx++, obj.getID());
		stmt.setLong(idx++, obj.getUniqueItemLink().getID());
		stmt.setShort(idx++, obj.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFabricCharge obj, long sysUserID) throws Exception {
		int idx = 1;
		// Sequence, user and time fill positions 1 to 3; the fabric charge and link at positions 4
		// and 5 pick the row.
		stmt.setShort(idx++, obj.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		stmt.setLong(idx, obj.getUniqueItemLink().getID());
		// Zero updated rows raises the 1403 error.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean isFabricChargeUsedOnUniqueItem(long fabricChargeID) throws ServerArchipelException {
		// True as soon as any row refers to the charge.
		return BillingSql.exists("select 1 from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ?", fabricChargeID);
	}

	/** The fabric charges of the unique item, or of the ragged item when rag is true, in their sequence. */
	public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long itemID, boolean rag) throws ServerArchipelException {
		// rag only chooses between two fixed column names, and itemID is the single bound value.
		// For example, rag true gives UIL.RAGGEDITEM_ID = ? in the join with UNIQUEITEM_LINK.
		return BillingSql.list("select UIFC.FABRICCHARGE_ID, UIFC.UNIQUEITEM_LINK_ID, UIFC.SEQUENCENUMBER, UIFC.SYSTEMUSER_ID, UIFC.TIMESTAMP from UNIQUEITEMFABRICCHARGE UIFC, UNIQUEITEM_LINK UIL"
				+ " where UIFC.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID and " + (rag ? "UIL.RAGGEDITEM_ID" : "UIL.UNIQUEITEM_ID") + " = ? order by UIFC.SEQUENCENUMBER", rs -> {
					UniqueItemFabricCharge uifc = new UniqueItemFabricCharge(rs.getLong(1));
					uifc.setUniqueItemLink(new UniqueItemLink(rs.getLong(2)));
					uifc.setSequenceNumber(rs.getShort(3));
					uifc.setSystemUserID(rs.getLong(4));
					uifc.setTimestamp(rs.getTimestamp(5));
					return uifc;
				}, itemID);
	}
}
