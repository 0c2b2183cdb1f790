/*
 * Persists a sort session that links a batch, a customer and a sorting station with a sort type,
 * using the base PersistenceDelegate. The constructor builds the statements from TABLE_FIELDS.
 * create and store bind the references as IDs through PDRowSupport.id, and readDataIntoObject
 * rebuilds them with PDRowSupport.ref in the same column order.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSession extends PersistenceDelegate<LTXSortSession> {

	public PDLTXSortSession() {
		// Seven columns; create binds and readDataIntoObject reads them in this order.
		TABLE_FIELDS = "LTXSORTSESSION_ID, BATCH_ID, CUSTOMER_ID, LTXSORTINGSTATION_ID, SORTTYPE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LTXSORTSESSION (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LTXSORTSESSION where LTXSORTSESSION_ID = ?";
		STORE = "update LTXSORTSESSION set BATCH_ID = ?, CUSTOMER_ID = ?, LTXSORTINGSTATION_ID = ?, SORTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSION_ID = ?";
		REMOVE = "delete from LTXSORTSESSION where LTXSORTSESSION_ID = ?";
		TABLENAME = "LTXSORTSESSION";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSession obj, long sysUserID) throws Exception {
		// The new ID comes from the transaction's connection and is set on obj before the insert.
		obj.setID(getTableNextID(Transaction.getConnection(), "LTXSORTSESSION"));
		// Batch, customer and station are stored by ID; the sort type is an int.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getLtxSortingStation()), obj.getSortType(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSession obj, long sysUserID) throws Exception {
		// SET values first, ID last; zero updated rows mean the session no longer exists.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getLtxSortingStation()), obj.getSortType(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSession obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LTXSortSession obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Each reference is rebuilt from its ID column with the matching constructor, so only the
		// IDs are filled, not the referenced rows.
		obj.setBatch(PDRowSupport.ref(rs, idx++, Batch::new));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setLtxSortingStation(PDRowSupport.ref(rs, idx++, LTXSortingStation::new));
		obj.setSortType(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
