/*
 * Persists which unique residential item lies in which sorting cabinet box, one
 * SORTINGCABINETBOXCONTENTS row per item placed, using only the PersistenceDelegate create, store
 * and load steps. The box and the item are stored as the IDs of their references and read back
 * through PDRowSupport.ref, in the column order of TABLE_FIELDS. The box's own QUANTITY is kept in
 * SORTINGCABINETBOX, not here.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.bl.pwb.SortingCabinetBoxContents;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortingCabinetBoxContents extends PersistenceDelegate<SortingCabinetBoxContents> {

	public PDSortingCabinetBoxContents() {
		// Five columns, ID first; create, store and readDataIntoObject follow this order.
		TABLE_FIELDS = "SORTINGCABINETBOXCONTENTS_ID, SORTINGCABINETBOX_ID, UNIQUERESIDENTIALITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SORTINGCABINETBOXCONTENTS (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SORTINGCABINETBOXCONTENTS where SORTINGCABINETBOXCONTENTS_ID = ?";
		STORE = "update SORTINGCABINETBOXCONTENTS set SORTINGCABINETBOX_ID = ?, UNIQUERESIDENTIALITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCABINETBOXCONTENTS_ID = ?";
		REMOVE = "delete from SORTINGCABINETBOXCONTENTS where SORTINGCABINETBOXCONTENTS_ID = ?";
		TABLENAME = "SORTINGCABINETBOXCONTENTS";
	}

	@Override
	public long create(PreparedStatement stmt, SortingCabinetBoxContents obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert and returned as well.
		obj.setID(getTableNextID(Transaction.getConnection(), "SORTINGCABINETBOXCONTENTS"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getSortingCabinetBox()), PDRowSupport.id(obj.getUri()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortingCabinetBoxContents obj, long sysUserID) throws Exception {
		// Box and item IDs first, the ID last for STORE's where clause; the user is the sysUserID
		// argument.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getSortingCabinetBox()), PDRowSupport.id(obj.getUri()), sysUserID, PDRowSupport.now(), obj.getID());
		// No row updated means the ID does not exist, raised as an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingCabinetBoxContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same 1403 exception as store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SortingCabinetBoxContents obj, int idx) throws SQLException {
		// Reads the five columns from idx onward; starting at 1, the returned index is 6.
		obj.setID(rs.getLong(idx++));
		obj.setSortingCabinetBox(PDRowSupport.ref(rs, idx++, SortingCabinetBox::new));
		obj.setUri(PDRowSupport.ref(rs, idx++, UniqueResidentialItem::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
