/*
 * Persists product rankings in the six-column PRODUCTRANKING table. The constructor sets the
 * statements, and create, store and loadInfo bind values in the column order of those statements,
 * with readDataIntoObject mapping rows back by the same order.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductRanking;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductRanking extends PersistenceDelegate<ProductRanking> {

	/**
	 * CREATE takes all six columns. STORE sets the five non-key columns and takes
	 * PRODUCTRANKING_ID last.
	 */
	public PDProductRanking() {
		TABLE_FIELDS = "PRODUCTRANKING_ID, RANKING, CODE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRODUCTRANKING (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
		STORE = "update PRODUCTRANKING set RANKING = ?, CODE = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTRANKING_ID = ?";
		REMOVE = "delete from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
		TABLENAME = "PRODUCTRANKING";
	}

	@Override
	public long create(PreparedStatement stmt, ProductRanking obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID before binding, since it is the first insert column and
		// the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "PRODUCTRANKING"));
		BillingSql.bind(stmt, obj.getID(), obj.getRanking(), obj.getCode(), obj.getPriority(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductRanking obj, long sysUserID) throws Exception {
		// The ID is bound last to fill the where clause of STORE.
		BillingSql.bind(stmt, obj.getRanking(), obj.getCode(), obj.getPriority(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ranking does not exist, which is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductRanking obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same 1403 SQLException.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductRanking obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setRanking(rs.getString(idx++));
		obj.setCode(rs.getString(idx++));
		// PRIORITY is read as a short. Returning idx lets a caller read further columns after
		// these six, and from 1 it returns 7.
		obj.setPriority(rs.getShort(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
