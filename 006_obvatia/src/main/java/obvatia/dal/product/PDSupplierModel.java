/*
 * Persists supplier models in the SUPPLIERMODEL table on the PersistenceDelegate pattern. The
 * constructor builds the SQL, create and store bind a model's fields into the prepared insert or
 * update, and loadInfo and getCollection turn rows back into models through readDataIntoObject.
 * Two lookups report whether aggregated terms with TERMSLEVEL 2 still hang off the supplier
 * products of a model.
 */
package obvatia.dal.product;

import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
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
 * Supplier models: the level above supplier products in aggregated purchasing.
 */
@Repository
public class PDSupplierModel extends PersistenceDelegate<SupplierModel> {

	/**
	 * TABLE_FIELDS fixes the column order: create binds in it and readDataIntoObject reads in it,
	 * while STORE lists the same columns with SUPPLIERMODEL_ID moved to the last placeholder. A
	 * new column means changing TABLE_FIELDS, the getParams count, STORE and both bind calls
	 * together.
	 */
	public PDSupplierModel() {
		TABLE_FIELDS = "SUPPLIERMODEL_ID, SUPPLIER_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SUPPLIERMODEL (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SUPPLIERMODEL where SUPPLIERMODEL_ID = ?";
		STORE = "update SUPPLIERMODEL set SUPPLIER_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERMODEL_ID = ?";
		REMOVE = "delete from SUPPLIERMODEL where SUPPLIERMODEL_ID = ?";
		TABLENAME = "SUPPLIERMODEL";
	}

	@Override
	public long create(PreparedStatement stmt, SupplierModel obj, long sysUserID) throws Exception {
		// The ID from getTableNextID is set on the model before binding, so the caller's object
		// carries its new key after the insert and gets it back as the result.
		obj.setID(getTableNextID(Transaction.getConnection(), "SUPPLIERMODEL"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getSupplier()), obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SupplierModel obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getSupplier()), obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero rows updated means no row has this ID, and that is raised as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SupplierModel obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SupplierModel obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setSupplier(PDRowSupport.ref(rs, idx++, Supplier::new));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index past the last column, so reading from 1 gives 7 and a caller can go on
		// reading the same row.
		return idx;
	}

	@Override
	public ArrayList<SupplierModel> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SupplierModel> list = new ArrayList<>();
		try {
			// With no criteria or no where text every model is selected, ordered by ID, and
			// binding is skipped because the SQL has no placeholders. The connection belongs to
			// Transaction; only the statement is closed here.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SUPPLIERMODEL" + (where == null ? "" : " where " + where) + " order by SUPPLIERMODEL_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SupplierModel obj = new SupplierModel();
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

	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		// True as soon as one TERMSLEVEL 2 ordering-terms row points, through PARENT_ID, at a
		// supplier product of this model.
		return BillingSql.exists("select 1 from AGGSUPPLIERORDERINGTERMS T join AGGSUPPLIERPRODUCT P on P.AGGSUPPLIERPRODUCT_ID = T.PARENT_ID where T.TERMSLEVEL = 2"
				+ " and P.SUPPLIERMODEL_ID = ?", supplierModelID);
	}

	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS T join AGGSUPPLIERPRODUCT P on P.AGGSUPPLIERPRODUCT_ID = T.PARENT_ID where T.TERMSLEVEL = 2"
				+ " and P.SUPPLIERMODEL_ID = ?", supplierModelID);
	}
}
