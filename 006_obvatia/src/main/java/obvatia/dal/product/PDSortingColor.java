/*
 * Reads and writes sorting colours, which are rows of a code and a colour value in SORTINGCOLOR
 * with no descriptions or child rows. The base class runs create, store and loadInfo with the SQL
 * set in the constructor. All reads go through readDataIntoObject in TABLE_FIELDS order.
 * getCollection strips one marker condition from the criteria before it builds its where clause.
 */
package obvatia.dal.product;

import obvatia.bl.product.SortingColor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortingColor extends PersistenceDelegate<SortingColor> {

	public PDSortingColor() {
		TABLE_FIELDS = "SORTINGCOLOR_ID, CODE, COLOR, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SORTINGCOLOR (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SORTINGCOLOR where SORTINGCOLOR_ID = ?";
		STORE = "update SORTINGCOLOR set CODE = ?, COLOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCOLOR_ID = ?";
		REMOVE = "delete from SORTINGCOLOR where SORTINGCOLOR_ID = ?";
		TABLENAME = "SORTINGCOLOR";
	}

	@Override
	public long create(PreparedStatement stmt, SortingColor obj, long sysUserID) throws Exception {
		// The ID is fetched before binding because it is the first insert value and is also
		// returned to the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "SORTINGCOLOR"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getColor(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortingColor obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getColor(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero rows updated means no colour has this ID, which is reported as an SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingColor obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises an SQLException rather than leaving obj unfilled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads five columns from idx in TABLE_FIELDS order and returns idx + 5, so a call from 1
	 * returns 6.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, SortingColor obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setColor(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<SortingColor> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// "orderedByColorNumber" (the batch job's colours) asks for the order the list has anyway; it names no column
		if (sc != null) {
			// This changes the caller's criteria: the condition is gone after the call, and
			// getSQLWhere never sees it.
			sc.getAndRemoveCondition("orderedByColorNumber");
		}
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SortingColor> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SORTINGCOLOR" + (where == null ? "" : " where " + where) + " order by SORTINGCOLOR_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SortingColor obj = new SortingColor();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}
}
