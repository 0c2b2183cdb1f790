package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductCatalogue;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The catalogue entries of a product (PRODUCTCATALOGUE, parent PRODUCT_ID).
 */
@Repository
public class PDProductCatalogue extends PDPOChild<ProductCatalogue> {

	private static final String FIELDS = "PRODUCTCATALOGUE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductCatalogue() {
		super("insert into PRODUCTCATALOGUE (PRODUCTCATALOGUE_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update PRODUCTCATALOGUE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCATALOGUE_ID = ?",
				"delete from PRODUCTCATALOGUE where PRODUCTCATALOGUE_ID = ?");
		LOAD = "select " + FIELDS + " from PRODUCTCATALOGUE where PRODUCTCATALOGUE_ID = ?";
		REMOVE_ALL = "delete from PRODUCTCATALOGUE where PRODUCT_ID = ?";
	}

	@Override
	public void load(ProductCatalogue po) throws ServerArchipelException {
		ProductCatalogue loaded = BillingSql.first(LOAD, this::read, po.getID());
		if (loaded != null) {
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<ProductCatalogue> loadAll(long productID) throws ServerArchipelException {
		return BillingSql.list("select " + FIELDS + " from PRODUCTCATALOGUE where PRODUCT_ID = ? order by PRODUCTCATALOGUE_ID", this::read,
				productID);
	}

	private ProductCatalogue read(ResultSet rs) throws SQLException {
		ProductCatalogue entry = new ProductCatalogue(rs.getLong(1));
		entry.setSystemUserID(rs.getLong(2));
		entry.setTimestamp(rs.getTimestamp(3));
		return entry;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductCatalogue po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCATALOGUE");
		BillingSql.bind(stmt, id, parentID, sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductCatalogue po, long sysUserID) throws Exception {
		BillingSql.bind(stmt, sysUserID, Timestamp.valueOf(LocalDateTime.now()), po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The entry does not know its product; storeAll passes the product ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ProductCatalogue " + po.getID();
	}
}
