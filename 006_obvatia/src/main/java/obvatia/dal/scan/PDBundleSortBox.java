/*
 * Stores bundle sort boxes (BUNDLESORTBOX), each keyed by product, size definition and an optional
 * customer, plus the unique items sorted into them (BUNDLESORTBOXCONTENTS). The generic load,
 * create and store path uses COLUMNS with readRow and bindRow. loadContents adds the item list and
 * count on top of a loaded box. getBundleSortBoxForScan finds or creates the box for an item and
 * inserts its content row, then rereads the box. A box without customer is matched through
 * coalesce(CUSTOMER_ID, -1), so -1 means no customer throughout.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BundleSortBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.scan.BundleSortBoxContents;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDBundleSortBox extends PersistenceDelegate<BundleSortBox> {

	/**
	 * Order shared by LOAD, readRow, bindRow and STORE's set list.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDBundleSortBox() {
		// Six placeholders: the ID plus the five COLUMNS.
		CREATE = "insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update BUNDLESORTBOX set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUNDLESORTBOX_ID = ?";
		LOAD = "select " + COLUMNS + " from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
		REMOVE = "delete from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
	}

	@Override
	public ArrayList<BundleSortBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BundleSortBox> list = new ArrayList<>();
		try {
			String sqlStatement = "select BUNDLESORTBOX_ID, " + COLUMNS + " from BUNDLESORTBOX where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by BUNDLESORTBOX_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BundleSortBox obj = new BundleSortBox(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "BUNDLESORTBOX_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BundleSortBox obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, BundleSortBox obj, int idx) throws SQLException {
		// CUSTOMER_ID may be NULL; wasNull tells that apart from 0 so a box without customer gets
		// null, while product and size have no such check and read 0 for NULL.
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, BundleSortBox obj, long sysUserID, int idx) throws SQLException {
		// A null customer is written as SQL NULL, which the lookups match with
		// coalesce(CUSTOMER_ID, -1) = -1.
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is always the current time.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, BundleSortBox obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BUNDLESORTBOX");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BundleSortBox obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the box is gone, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadDetails(BundleSortBox box) throws ServerArchipelException {
		// Details are only the contents; the box's own columns come from loadInfo.
		loadContents(box);
	}

	private void loadContents(BundleSortBox box) throws ServerArchipelException {
		// Each content holds a UniqueItemPool with only the item ID set.
		ArrayList<BundleSortBoxContents> contents = BillingSql.list("select BUNDLESORTBOXCONTENTS_ID, UNIQUEITEM_ID from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ? order by BUNDLESORTBOXCONTENTS_ID",
				rs -> {
					BundleSortBoxContents c = new BundleSortBoxContents(rs.getLong(1));
					c.setUniqueitem(new UniqueItemPool(rs.getLong(2)));
					return c;
				}, box.getID());
		box.setAllBundleSortBoxContents(contents);
		// The count is taken from the loaded list, so it equals the number of content rows.
		box.setNumberOfItems(contents.size());
	}

	public BundleSortBox getBundleSortBoxWithContents(long uniqueItemID, long productID, long sizeDefinitionID, long customerID) throws ServerArchipelException {
		return getBundleSortBoxWithContents(uniqueItemID, productID, sizeDefinitionID, customerID, false);
	}

	/**
	 * The box holding the unique item, or when uniqueItemID is -1 the box for the product, size
	 * and customer (-1: none), with its contents; null when there is none. lock keeps the box
	 * row locked for the rest of the transaction.
	 */
	public BundleSortBox getBundleSortBoxWithContents(long uniqueItemID, long productID, long sizeDefinitionID, long customerID, boolean lock) throws ServerArchipelException {
		// An item ID > 0 looks up the box holding that item; otherwise product, size and customer
		// are matched, e.g. customerID -1 finds a box whose CUSTOMER_ID is NULL.
		String sql = uniqueItemID > 0
				? "select BUNDLESORTBOX_ID from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?"
				: "select BUNDLESORTBOX_ID from BUNDLESORTBOX where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and coalesce(CUSTOMER_ID, -1) = ?";
		Long boxID = uniqueItemID > 0 ? BillingSql.first(sql, rs -> rs.getLong(1), uniqueItemID) : BillingSql.first(sql, rs -> rs.getLong(1), productID, sizeDefinitionID, customerID);
		if (boxID == null) {
			return null;
		}
		if (lock) {
			// The select for update locks the box row until the transaction ends; its result is
			// ignored, and the lock is taken before the box is read.
			BillingSql.exists("select 1 from BUNDLESORTBOX where BUNDLESORTBOX_ID = ? for update", boxID);
		}
		BundleSortBox box = new BundleSortBox(boxID);
		// loadInfo fills the box columns and loadContents the item list.
		loadInfo(box);
		loadContents(box);
		return box;
	}

	public boolean existsBundleSortBoxContent(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Takes the items out of the box before the box itself is removed. */
	public void updateUIWhenRemoveBundleSortBox(long bundleSortBoxID) throws ServerArchipelException {
		// Only the content rows are deleted; the caller removes the box row afterwards.
		BillingSql.update("delete from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ?", bundleSortBoxID);
	}

	/**
	 * Sorts the item into a bundle sort box: the given one (> 0), else the box of its product,
	 * size and related customer, made when there is none yet. An item already in a box stays
	 * there. Returns the box with its contents.
	 */
	public BundleSortBox getBundleSortBoxForScan(UniqueItem uniqueItem, long bundleSortBoxID) throws ServerArchipelException {
		// An item already in a box is returned with that box, and bundleSortBoxID is ignored.
		if (existsBundleSortBoxContent(uniqueItem.getID())) {
			return getBundleSortBoxWithContents(uniqueItem.getID(), -1, -1, -1);
		}
		// No related customer gives -1, which matches boxes with a NULL customer.
		long customerID = uniqueItem.getRelatedCustomer() != null ? uniqueItem.getRelatedCustomer().getID() : -1;
		long boxID = bundleSortBoxID;
		// Example: with bundleSortBoxID 0 and a box found for the item's product and size, that
		// box is used; with none found a new box is created.
		if (boxID <= 0) {
			Long found = BillingSql.first("select BUNDLESORTBOX_ID from BUNDLESORTBOX where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and coalesce(CUSTOMER_ID, -1) = ?",
					rs -> rs.getLong(1), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID);
			if (found != null) {
				boxID = found;
			} else {
				BundleSortBox box = new BundleSortBox();
				box.setProduct(uniqueItem.getProduct());
				box.setSizeDefinition(uniqueItem.getSizeDefinition());
				// Only a customer ID > 0 is stored, so -1 leaves CUSTOMER_ID NULL and later
				// lookups with -1 find this box.
				box.setCustomer(customerID > 0 ? new Customer(customerID) : null);
				boxID = create(box);
			}
		}
		// A box ID > 0 passed in is used as given; its product and size are not compared with the
		// item's.
		BillingSql.update("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOXCONTENTS_ID, BUNDLESORTBOX_ID, UNIQUEITEM_ID) values (?, ?, ?)",
				getTableNextID("BUNDLESORTBOXCONTENTS"), boxID, uniqueItem.getID());
		// The box is reread after the insert so the contents and count include the new item.
		BundleSortBox box = new BundleSortBox(boxID);
		loadInfo(box);
		loadContents(box);
		return box;
	}

	/** A ragged item leaves its bundle sort box. */
	public void deleteBundleSortBoxContentForRag(long uniqueItemID) throws ServerArchipelException {
		// Removes the item from whichever box holds it; the box row stays.
		BillingSql.update("delete from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}
}
