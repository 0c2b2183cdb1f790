/*
 * Persists MRP codes in MRPCODE with the inherited create, store and load-by-ID pattern, and lists
 * them by criteria. It also answers the questions an edit of a code needs: whether another row
 * already has the code text, whether products use it, and which products they are.
 */
package obvatia.dal.product;

import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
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

/**
 * MRP codes products are planned with.
 */
@Repository
public class PDMRPCode extends PersistenceDelegate<MRPCode> {

	public PDMRPCode() {
		TABLE_FIELDS = "MRPCODE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		// There are four columns, hence four placeholders; create binds and readDataIntoObject
		// reads in this order.
		CREATE = "insert into MRPCODE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MRPCODE where MRPCODE_ID = ?";
		STORE = "update MRPCODE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MRPCODE_ID = ?";
		REMOVE = "delete from MRPCODE where MRPCODE_ID = ?";
		TABLENAME = "MRPCODE";
	}

	@Override
	public long create(PreparedStatement stmt, MRPCode obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "MRPCODE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MRPCode obj, long sysUserID) throws Exception {
		// The ID goes last for the where clause, and an update that matches no row throws the
		// SQLException with code 1403.
		BillingSql.bind(stmt, obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MRPCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MRPCode obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index past the last column, which is 5 when reading from 1.
		return idx;
	}

	@Override
	public ArrayList<MRPCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria or no where clause, every code is read, in ID order. The statement is
		// closed in finally, and any failure goes to ExceptionHandlerServer.handle.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<MRPCode> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from MRPCODE" + (where == null ? "" : " where " + where) + " order by MRPCODE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					MRPCode obj = new MRPCode();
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

	/** Whether another MRP code has the code. */
	public boolean existsMRPCode(MRPCode code) throws ServerArchipelException {
		// Excluding the code's own ID lets an unchanged code pass on store: code A with ID 12 is a
		// clash only if another row, such as ID 9, also has A.
		return BillingSql.exists("select 1 from MRPCODE where CODE = ? and MRPCODE_ID <> ?", code.getCode(), code.getID());
	}

	/** Whether products (active ones when checkForActive) have the MRP code. */
	public boolean existsProductsHavingThisMRPCode(long mrpCodeID, boolean checkForActive) throws ServerArchipelException {
		// Without checkForActive, inactive products count too, so a code used only by inactive
		// products gives true here but false with the check.
		return BillingSql.exists("select 1 from PRODUCT where MRPCODE_ID = ?" + (checkForActive ? " and ACTIVE = 'Y'" : ""), mrpCodeID);
	}

	/** The products with the MRP code, with their code, by code. */
	public ArrayList<Product> getExtendedDTOMRPCode(long mrpCodeID) throws ServerArchipelException {
		// Only the ID and code are filled, ordered by product code.
		return BillingSql.list("select PRODUCT_ID, CODE from PRODUCT where MRPCODE_ID = ? order by CODE", rs -> {
			Product product = new Product(rs.getLong(1));
			product.setCode(rs.getString(2));
			return product;
		}, mrpCodeID);
	}
}
