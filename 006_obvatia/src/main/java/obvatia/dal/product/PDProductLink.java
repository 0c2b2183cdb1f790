/*
 * Persists product links in PRODUCT_LINK, together with their descriptions. The descriptions are
 * kept through a helper that is bound to the PRODUCT_LINK_DESC table once at start-up. create and
 * store write the row first and then the descriptions. loadInfo reads the row and then the
 * descriptions, so a missing row stops before any description work.
 */
package obvatia.dal.product;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The links of products (PRODUCT_LINK, written with the product): the code a work order line keeps of its product.
 */
@Repository
public class PDProductLink extends PersistenceDelegate<ProductLink> {

	/**
	 * The helper is shared across calls and must be initialized with the description table before
	 * use, which initialize does after construction.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDProductLink(DescriptionObjectPDHelper pdDescriptionObject) {
		// TABLE_FIELDS fixes the column order used by CREATE, LOAD and readDataIntoObject; the
		// values bound in create follow the same five positions.
		TABLE_FIELDS = "PRODUCT_LINK_ID, CODE, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRODUCT_LINK (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCT_LINK where PRODUCT_LINK_ID = ?";
		STORE = "update PRODUCT_LINK set CODE = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_LINK_ID = ?";
		TABLENAME = "PRODUCT_LINK";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("PRODUCT_LINK_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ProductLink obj, long sysUserID) throws Exception {
		// Binds in TABLE_FIELDS order. The ID is the object's own and not drawn here, and
		// SYSTEMUSER_ID and TIMESTAMP are the caller's user and the current time.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the insert succeeds, keyed by the link's ID.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductLink obj, long sysUserID) throws Exception {
		// Same values as create without the ID, which goes last for the where clause.
		BillingSql.bind(stmt, obj.getCode(), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row matches, the SQLException is thrown before the descriptions are touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions are loaded after the result set is closed, in their own query.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductLink obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// The product is read as a reference built by Product::new from the ID in column 3.
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
