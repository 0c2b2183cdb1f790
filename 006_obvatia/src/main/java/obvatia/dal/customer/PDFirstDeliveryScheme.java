/*
 * Maps first delivery schemes to the FIRSTDELIVERYSCHEME table and loads their percentage splits
 * from FIRSTDELIVERYSCHEMESPLIT. The constructor fills the SQL strings the PersistenceDelegate
 * base uses, and create, store and loadInfo receive statements prepared from them. Those three
 * share bind and readDataIntoObject, so the column order CODE, BASIS, SYSTEMUSER_ID, TIMESTAMP
 * must stay the same in TABLE_FIELDS, STORE, bind and readDataIntoObject. Every write stamps the
 * caller's user id and the current time.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.dal.billing.BillingSql;
import obvatia.bl.customer.FirstDeliveryScheme;
import obvatia.bl.customer.FirstDeliverySchemeSplit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDFirstDeliveryScheme extends PersistenceDelegate<FirstDeliveryScheme> {

	/**
	 * The placeholders in each string are filled by position in the methods below;
	 * LOCK_AND_GET_UPD_INFO reads the user and time stamped by the last write while holding a row
	 * lock through "for update".
	 */
	public PDFirstDeliveryScheme() {
		TABLE_FIELDS = "FIRSTDELIVERYSCHEME_ID, CODE, BASIS, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from FIRSTDELIVERYSCHEME where FIRSTDELIVERYSCHEME_ID = ?";
		CREATE = "insert into FIRSTDELIVERYSCHEME (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update FIRSTDELIVERYSCHEME set CODE = ?, BASIS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FIRSTDELIVERYSCHEME_ID = ?";
		REMOVE = "delete from FIRSTDELIVERYSCHEME where FIRSTDELIVERYSCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FIRSTDELIVERYSCHEME where FIRSTDELIVERYSCHEME_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, FirstDeliveryScheme obj, long sysUserID) throws Exception {
		// The new id is fetched on the transaction's connection and set on the object before
		// binding, so the object carries its id once the insert runs; the id fills parameter 1 and
		// bind fills 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "FIRSTDELIVERYSCHEME");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FirstDeliveryScheme obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 (CODE to TIMESTAMP) and returns 5, the position of the id
		// in the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the id is not in the table; that case is raised as an SQLException
		// with vendor code 1403 rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, FirstDeliveryScheme obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getBasis());
		stmt.setLong(idx++, sysUserID);
		// The time is taken at the write rather than from the object, so the stored TIMESTAMP is
		// always that of this insert or update.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FirstDeliveryScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id the object already has, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, FirstDeliveryScheme obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setBasis(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadDetails(FirstDeliveryScheme scheme) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select FIRSTDELIVERYSCHEMESPLIT_ID, PERCENTAGE, SEQUENCENUMBER from FIRSTDELIVERYSCHEMESPLIT where FIRSTDELIVERYSCHEME_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, scheme.getID());
			rs = stmt.executeQuery();
			// The list is cleared first so that reloading replaces the splits instead of appending
			// them; the query's order by SEQUENCENUMBER sets the list order.
			scheme.getAllDeliverySplits().clear();
			while (rs.next()) {
				FirstDeliverySchemeSplit split = new FirstDeliverySchemeSplit(rs.getLong(1));
				split.setPercentage(rs.getInt(2));
				split.setSequenceNumber(rs.getInt(3));
				scheme.getAllDeliverySplits().add(split);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The first delivery schemes, by code. */
	public List<FirstDeliveryScheme> getAllFirstDeliverySchemesForRA(long plantID) throws ServerArchipelException {
		// Each row becomes a scheme built with its id from column 1 and the other fields read from
		// column 2; the splits of these schemes are not loaded here.
		return BillingSql.list("select " + TABLE_FIELDS + " from FIRSTDELIVERYSCHEME order by CODE", rs -> {
			FirstDeliveryScheme obj = new FirstDeliveryScheme(rs.getLong(1));
			readDataIntoObject(rs, obj, 2);
			return obj;
		});
	}
}
