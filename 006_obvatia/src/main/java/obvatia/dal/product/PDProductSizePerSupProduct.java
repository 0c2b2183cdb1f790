/*
 * Reads and writes PRODUCTSIZEPERSUPPRODUCT rows, each pairing a product with a size definition
 * under a supplier product whose ID is the parent key. The constructor hands PDPOChild the insert,
 * update and delete strings and sets the single-row load, the remove-all-by-parent statement and
 * the table name. create and store receive a statement for those strings and bind its placeholders
 * in their column order. Both read paths, by row ID and by parent, go through readDataIntoObject,
 * and one extra method deletes by the product, size and supplier product triple.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSizePerSupProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The laundry product sizes a supplier product delivers (parent SUPPLIERPRODUCT_ID).
 */
@Repository
public class PDProductSizePerSupProduct extends PDPOChild<ProductSizePerSupProduct> {

	/**
	 * Shared column list of load and loadAll; it leaves out SUPPLIERPRODUCT_ID, so objects read
	 * through it get no supplier product from the row, and its order is the order
	 * readDataIntoObject reads in.
	 */
	private static final String FIELDS = "PRODUCTSIZEPERSUPPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductSizePerSupProduct() {
		super("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update PRODUCTSIZEPERSUPPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTSIZEPERSUPPRODUCT_ID = ?",
				"delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ?");
		LOAD = "select " + FIELDS + " from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
		REMOVE_ALL = "delete from PRODUCTSIZEPERSUPPRODUCT where SUPPLIERPRODUCT_ID = ?";
		TABLENAME = "PRODUCTSIZEPERSUPPRODUCT";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductSizePerSupProduct obj, long sysUserID) throws Exception {
		// The new ID is fetched before binding because it is both the first insert value and the
		// return value; the values follow the insert columns: ID, parent, product, size, user,
		// time.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTSIZEPERSUPPRODUCT");
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductSizePerSupProduct obj, long sysUserID) throws Exception {
		// The update's placeholders take the four set values first and the row ID last, matching
		// its where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID no longer exists, and it is reported as a SQLException
		// with vendor code 1403 rather than passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(ProductSizePerSupProduct obj) throws ServerArchipelException {
		// Only the statement is closed in finally; the connection comes from Transaction and is
		// left open.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, ProductSizePerSupProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same code-1403 exception as a failed update.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<ProductSizePerSupProduct> loadAll(long parentID) throws ServerArchipelException {
		// Rows come back in ID order, so the list for a supplier product keeps a stable order
		// between calls.
		return BillingSql.list("select " + FIELDS + " from PRODUCTSIZEPERSUPPRODUCT where SUPPLIERPRODUCT_ID = ? order by PRODUCTSIZEPERSUPPRODUCT_ID", rs -> {
			ProductSizePerSupProduct obj = new ProductSizePerSupProduct();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Throws NullPointerException when the object has no supplier product.
		return ((ProductSizePerSupProduct) po).getSupplierProduct().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ProductSizePerSupProduct " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductSizePerSupProduct obj, int idx) throws SQLException {
		// Reads five columns starting at idx and returns the index after them, e.g. 1 in gives 6
		// out, so a caller can go on reading a wider row.
		obj.setID(rs.getLong(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public void removeProductSizePerSupProduct(long productID, long sizeDefinitionID, long supplierProductID) throws ServerArchipelException {
		// Removes every row matching all three IDs, which may be none or several, without failing
		// when nothing matches.
		BillingSql.update("delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and SUPPLIERPRODUCT_ID = ?", productID, sizeDefinitionID, supplierProductID);
	}
}
