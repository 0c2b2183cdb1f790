/*
 * Persists treatment types (code, sort code, active flag) in the TREATMENTTYPE table with create,
 * store, load and collection methods that all read rows through readDataIntoObject. On top of that
 * it sorts a list by code for combos, tells whether a business-unit link exists, and finds the
 * types allowed for a unique item by its primary ID. Those allowed types come either from the
 * customer's product list or from the product itself, and both queries turn rows into objects
 * through read.
 */
package obvatia.dal.product;

import obvatia.bl.product.TreatmentType;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Treatment types (sterilization and the like) of OR packs and cleanroom products.
 */
@Repository
public class PDTreatmentType extends PersistenceDelegate<TreatmentType> {

	/**
	 * Six columns in the order create binds and readDataIntoObject reads; STORE puts the ID last,
	 * as store binds it.
	 */
	public PDTreatmentType() {
		TABLE_FIELDS = "TREATMENTTYPE_ID, CODE, SORTCODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into TREATMENTTYPE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
		STORE = "update TREATMENTTYPE set CODE = ?, SORTCODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPE_ID = ?";
		REMOVE = "delete from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
		TABLENAME = "TREATMENTTYPE";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentType obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "TREATMENTTYPE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getSortcode(), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentType obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getSortcode(), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		// No row with this ID raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TreatmentType obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSortcode(rs.getString(idx++));
		// Active only when the column holds Y; null or any other text reads as false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<TreatmentType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<TreatmentType> list = new ArrayList<>();
		try {
			// All rows when there are no criteria or no where text, ordered by ID; the connection
			// stays with Transaction and only the statement is closed.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from TREATMENTTYPE" + (where == null ? "" : " where " + where) + " order by TREATMENTTYPE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					TreatmentType obj = new TreatmentType();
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

	public ArrayList<TreatmentType> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<TreatmentType> types = getCollection(sc);
		// String.valueOf makes a null code compare as the text null instead of throwing, and
		// List.sort is stable, so equal codes keep the ID order getCollection gave.
		types.sort((a, b) -> String.valueOf(a.getCode()).compareTo(String.valueOf(b.getCode())));
		return types;
	}

	public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException {
		// True when any TREATMENTTYPEPERBU row refers to the type.
		return BillingSql.exists("select 1 from TREATMENTTYPEPERBU where TREATMENTTYPE_ID = ?", treatmentTypeID);
	}

	/** The treatment types the customer's product list allows for the item with the primary ID. */
	public List<TreatmentType> getTreatmentTypesForUIFromPLPCLevel(String primaryID) throws ServerArchipelException {
		// An item matches a product-list row only when both its product and its customer agree;
		// distinct drops repeats when several list rows allow the same type, and results come
		// ordered by code.
		return BillingSql.list("select distinct " + getTableFields("TT") + " from TREATMENTTYPE TT join PLPCTREATMENTTYPE X on X.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID"
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = X.PRODUCTLISTPERCUSTOMER_ID join UNIQUEITEM UI on UI.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " and UI.CUSTOMER_ID = PLPC.CUSTOMER_ID where UI.PRIMARYID = ? order by TT.CODE", this::read, primaryID);
	}

	/** The treatment types the product of the item with the primary ID allows. */
	public List<TreatmentType> getTreatmentTypesForUIFromProductLevel(String primaryID) throws ServerArchipelException {
		return BillingSql.list("select distinct " + getTableFields("TT") + " from TREATMENTTYPE TT join PRODUCTTREATMENTTYPE X on X.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID"
				+ " join UNIQUEITEM UI on UI.PRODUCT_ID = X.PRODUCT_ID where UI.PRIMARYID = ? order by TT.CODE", this::read, primaryID);
	}

	private TreatmentType read(ResultSet rs) throws SQLException {
		// Reads from column 1, so it relies on getTableFields("TT") giving the TREATMENTTYPE
		// columns first and in TABLE_FIELDS order.
		TreatmentType obj = new TreatmentType();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
