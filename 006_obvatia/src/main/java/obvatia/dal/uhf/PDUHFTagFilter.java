/*
 * Keeps the UHF tag filters in UHFTAGFILTER, each a filter string with a FORCONTAINERS flag
 * written as "Y" or "N". create, store and loadInfo follow the column order of TABLE_FIELDS.
 * getCollection lists every row through the same readDataIntoObject, and existsUHFTagForContainers
 * tells whether any filter is marked for containers.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The tag filters (UHFTAGFILTER) the UHF readers apply to what they read.
 */
@Repository
public class PDUHFTagFilter extends PersistenceDelegate<UHFTagFilter> {

	public PDUHFTagFilter() {
		TABLE_FIELDS = "UHFTAGFILTER_ID, TAGFILTER, FORCONTAINERS";
		CREATE = "insert into UHFTAGFILTER (" + TABLE_FIELDS + ") values (?, ?, ?)";
		LOAD = "select " + TABLE_FIELDS + " from UHFTAGFILTER where UHFTAGFILTER_ID = ?";
		STORE = "update UHFTAGFILTER set TAGFILTER = ?, FORCONTAINERS = ? where UHFTAGFILTER_ID = ?";
		REMOVE = "delete from UHFTAGFILTER where UHFTAGFILTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFTagFilter obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "UHFTAGFILTER"));
		// Three values for the three literal placeholders of CREATE; the flag becomes "Y" for true
		// and "N" for false.
		BillingSql.bind(stmt, obj.getID(), obj.getTagFilter(), obj.isForContainers() ? "Y" : "N");
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UHFTagFilter obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getTagFilter(), obj.isForContainers() ? "Y" : "N", obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFTagFilter obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UHFTagFilter obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setTagFilter(rs.getString(idx++));
		// Only "Y" reads as true, so NULL or any other stored value gives false.
		obj.setForContainers("Y".equals(rs.getString(idx++)));
		return idx;
	}

	/**
	 * All tag filters; no criteria are applied.
	 */
	@Override
	public ArrayList<UHFTagFilter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The SelectionCriteria argument is not used; the whole table comes back, ordered by ID.
		return BillingSql.list("select " + TABLE_FIELDS + " from UHFTAGFILTER order by UHFTAGFILTER_ID", rs -> {
			UHFTagFilter filter = new UHFTagFilter();
			readDataIntoObject(rs, filter, 1);
			return filter;
		});
	}

	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		// Relies on the literal 'Y' that create and store write for container filters.
		return BillingSql.exists("select 1 from UHFTAGFILTER where FORCONTAINERS = 'Y'");
	}
}
