/*
 * Maintains the CATALOGUEPRODUCT links between a product and its catalogues as child rows of the
 * product, through the insert, update and delete strings given to PDPOChild. An entry is
 * identified only by its catalogue ID, and the product ID comes in as parentID, so the two
 * together form the row's key. loadAll returns the product's catalogue IDs in ascending order.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductCatalogue;
import obvatia.dal.PDPOChild;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The catalogues a product is in (CATALOGUEPRODUCT, parent PRODUCT_ID); the ID of an entry is the
 * catalogue's.
 */
@Repository
public class PDProductCatalogue extends PDPOChild<ProductCatalogue> {

	public PDProductCatalogue() {
		super("insert into CATALOGUEPRODUCT (CATALOGUE_ID, PRODUCT_ID) values (?, ?)",
				"update CATALOGUEPRODUCT set CATALOGUE_ID = ? where CATALOGUE_ID = ? and PRODUCT_ID = ?",
				"delete from CATALOGUEPRODUCT where CATALOGUE_ID = ? and PRODUCT_ID = ?");
		// Removes every catalogue link of one product in a single statement.
		REMOVE_ALL = "delete from CATALOGUEPRODUCT where PRODUCT_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductCatalogue obj, long sysUserID) throws Exception {
		// Binding follows the insert: catalogue ID first, then the parent product ID.
		BillingSql.bind(stmt, obj.getID(), parentID);
		stmt.execute();
		return obj.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductCatalogue obj, long sysUserID) throws Exception {
		// The catalogue ID is bound both as the new value and in the where clause. The update
		// therefore changes nothing and only confirms that the pair exists, failing with vendor
		// code 1403 when it does not.
		BillingSql.bind(stmt, obj.getID(), obj.getID(), parentID);
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ProductCatalogue obj) throws SQLException {
		BillingSql.bind(stmt, obj.getID(), parentID);
		// Deleting a pair that is not present raises the same 1403 error.
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", 1403);
	}

	@Override
	public ArrayList<ProductCatalogue> loadAll(long parentID) throws ServerArchipelException {
		return BillingSql.list("select CATALOGUE_ID from CATALOGUEPRODUCT where PRODUCT_ID = ? order by CATALOGUE_ID", rs -> {
			ProductCatalogue obj = new ProductCatalogue(rs.getLong(1));
			// Each loaded entry gets the ' ' db flag, and only the catalogue ID is filled.
			obj.setDbFlag(' ');
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 for every entry instead of reading a product from the object.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ProductCatalogue " + po.getID();
	}
}
