/*
 * Persists supplier products, the code, size code, order quantities and flags under which a
 * supplier delivers a product or product size, in the SUPPLIERPRODUCT table. The CRUD methods bind
 * and read eighteen columns in one fixed order, and readDataIntoObject serves every query here
 * that returns supplier products. Lookups by supplier, product and size go through forProductSize,
 * and the purchasing variants then attach a price from PDSupplierProductPrice for today or a given
 * date. savePurchasePrice writes SUPPLIERPRODUCTPRICE rows directly, replacing the price of an
 * existing start date or adding a new row.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * What a supplier delivers a product (size) as, with its purchase prices (SUPPLIERPRODUCTPRICE).
 */
@Repository
public class PDSupplierProduct extends PersistenceDelegate<SupplierProduct> {

	/**
	 * Gives the dated purchase price that the purchasing lookups set as the actual price of a
	 * found supplier product.
	 */
	private PDSupplierProductPrice pdSupplierProductPrice;

	/**
	 * TABLE_FIELDS order is the contract for create, readDataIntoObject and the select lookups;
	 * STORE repeats the columns after the ID and moves the ID to the last placeholder, matching
	 * the bind order in store.
	 */
	public PDSupplierProduct() {
		TABLE_FIELDS = "SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERPRODUCTDESCRIPTION, SUPPLIERSIZECODE, MINORDERQTY, BOXQUANTITY, UNIQUE, ACTIVE, REMARK, PACKING, TURNOVERGROUP_ID, TRANSPORTCHARGEPERCENTAGE, QUALITYGRADE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SUPPLIERPRODUCT (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
		STORE = "update SUPPLIERPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SUPPLIER_ID = ?, SUPPLIERPRODUCTCODE = ?, SUPPLIERPRODUCTDESCRIPTION = ?, SUPPLIERSIZECODE = ?, MINORDERQTY = ?, BOXQUANTITY = ?, UNIQUE = ?, ACTIVE = ?, REMARK = ?, PACKING = ?, TURNOVERGROUP_ID = ?, TRANSPORTCHARGEPERCENTAGE = ?, QUALITYGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
		TABLENAME = "SUPPLIERPRODUCT";
	}

	@Override
	public long create(PreparedStatement stmt, SupplierProduct obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCT"));
		// Eighteen values in TABLE_FIELDS order: references go in as their IDs through
		// PDRowSupport.id, and sysUserID and the current time fill the two audit columns.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSupplier()), obj.getSupplierProductCode(), obj.getSupplierProductDescription(), obj.getSupplierSizeCode(), obj.getMinOrderQty(), obj.getBoxQuantity(), obj.isUnique(), obj.isActive(), obj.getRemark(), obj.getPacking(), PDRowSupport.id(obj.getTurnoverGroup()), obj.getTransportchargepercentage(), PDRowSupport.id(obj.getQualityGrade()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SupplierProduct obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSupplier()), obj.getSupplierProductCode(), obj.getSupplierProductDescription(), obj.getSupplierSizeCode(), obj.getMinOrderQty(), obj.getBoxQuantity(), obj.isUnique(), obj.isActive(), obj.getRemark(), obj.getPacking(), PDRowSupport.id(obj.getTurnoverGroup()), obj.getTransportchargepercentage(), PDRowSupport.id(obj.getQualityGrade()), sysUserID, PDRowSupport.now(), obj.getID());
		// No row with this ID is raised as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SupplierProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SupplierProduct obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSupplier(PDRowSupport.ref(rs, idx++, Supplier::new));
		obj.setSupplierProductCode(rs.getString(idx++));
		obj.setSupplierProductDescription(rs.getString(idx++));
		obj.setSupplierSizeCode(rs.getString(idx++));
		obj.setMinOrderQty(rs.getLong(idx++));
		obj.setBoxQuantity(rs.getLong(idx++));
		// The flags are true only for the text Y; any other value, null included, reads as false.
		obj.setUnique("Y".equals(rs.getString(idx++)));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setRemark(rs.getString(idx++));
		obj.setPacking(rs.getInt(idx++));
		obj.setTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setTransportchargepercentage(rs.getInt(idx++));
		obj.setQualityGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index past the last column, 19 when reading starts at 1.
		return idx;
	}

	@Override
	public ArrayList<SupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SupplierProduct> list = new ArrayList<>();
		try {
			// Without criteria or where text every supplier product is listed, ordered by ID;
			// placeholders are bound only when there is where text.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SUPPLIERPRODUCT" + (where == null ? "" : " where " + where) + " order by SUPPLIERPRODUCT_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SupplierProduct obj = new SupplierProduct();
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

	private SupplierProduct forProductSize(long supplierID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Accepts rows for exactly this size and rows with no size, and nulls last puts a
		// size-specific row ahead of a size-less one, so the first row is the most specific.
		// Example: with active rows for size 5 and for no size, asking for size 5 returns the
		// first and asking for size 7 returns the size-less one; inactive rows never match.
		return BillingSql.first("select " + TABLE_FIELDS + " from SUPPLIERPRODUCT where SUPPLIER_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null)"
				+ " and ACTIVE = 'Y' order by SIZEDEFINITION_ID nulls last", rs -> {
					SupplierProduct sp = new SupplierProduct();
					readDataIntoObject(rs, sp, 1);
					return sp;
				}, supplierID, productID, sizeDefinitionID);
	}

	/** The supplier's active supplier product for the product size (or the product), or null. */
	public SupplierProduct getSupplierProductForSuppProdSize(long supplierID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return forProductSize(supplierID, productID, sizeDefinitionID);
	}

	/** Like getSupplierProductForSuppProdSize, with the purchase price in force today. */
	public SupplierProduct getSupplierProductForPurchasing(long supplierID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		SupplierProduct sp = forProductSize(supplierID, productID, sizeDefinitionID);
		if (sp != null) {
			// Today is the date in the JVM's default time zone, converted to java.sql.Date.
			sp.setActualPrice(pdSupplierProductPrice.getActualPrice(sp.getID(), Date.valueOf(LocalDate.now())));
		}
		return sp;
	}

	/** The supplier product with the price in force on the date, or null. */
	public PersistentObject getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeDefinitionID, Date date) throws ServerArchipelException {
		SupplierProduct sp = forProductSize(supplierID, productID, sizeDefinitionID);
		if (sp != null) {
			// Same as the purchasing lookup, but with the price in force on the caller's date, so
			// past or future prices can be read.
			sp.setActualPrice(pdSupplierProductPrice.getActualPrice(sp.getID(), date));
		}
		return sp;
	}

	/** The suppliers of the supplier products the criteria select, by name. */
	public ArrayList<Supplier> getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Supplier> suppliers = new ArrayList<>();
		for (SupplierProduct sp : getCollection(sc)) {
			// Suppliers keep the order of their first supplier product, which is by supplier
			// product ID. Rows without a supplier are skipped, and duplicates are dropped with
			// List.contains, so two Supplier objects count as one only when Supplier.equals says
			// so.
			if (sp.getSupplier() != null && !suppliers.contains(sp.getSupplier())) {
				suppliers.add(sp.getSupplier());
			}
		}
		return suppliers;
	}

	/** The preferred (first active) supplier product of the product for the web, or null. */
	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException {
		// Only active rows count, and the lowest SUPPLIERPRODUCT_ID wins when a product has
		// several.
		return BillingSql.first("select " + TABLE_FIELDS + " from SUPPLIERPRODUCT where PRODUCT_ID = ? and ACTIVE = 'Y' order by SUPPLIERPRODUCT_ID", rs -> {
			SupplierProduct sp = new SupplierProduct();
			readDataIntoObject(rs, sp, 1);
			return sp;
		}, productID);
	}

	/** The active supplier product of the supplier with the code and size code (a blank size code matches any), or -1. */
	public long getSupplierProductIDForCodes(long supplierID, String supplierProductCode, String supplierSizeCode) throws ServerArchipelException {
		// A null or empty size code matches any size code; a size code of spaces is not empty and
		// is matched literally.
		if (supplierSizeCode == null || supplierSizeCode.isEmpty()) {
			// min picks the lowest ID when several active rows share the code, and coalesce turns
			// no match into -1. Example: IDs 12 and 40 match, result 12; nothing matches, result
			// -1.
			return BillingSql.longValue("select coalesce(min(SUPPLIERPRODUCT_ID), -1) from SUPPLIERPRODUCT where SUPPLIER_ID = ? and SUPPLIERPRODUCTCODE = ? and ACTIVE = 'Y'",
					supplierID, supplierProductCode);
		}
		return BillingSql.longValue("select coalesce(min(SUPPLIERPRODUCT_ID), -1) from SUPPLIERPRODUCT where SUPPLIER_ID = ? and SUPPLIERPRODUCTCODE = ?"
				+ " and SUPPLIERSIZECODE = ? and ACTIVE = 'Y'", supplierID, supplierProductCode, supplierSizeCode);
	}

	/** Sets the purchase price of the supplier product from the start date (the price of that date is replaced). */
	public void savePurchasePrice(long supplierProductID, double price, Date startDate) throws ServerArchipelException {
		int updated = BillingSql.update("update SUPPLIERPRODUCTPRICE set PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ? and STARTDATE = ?", price,
				PDRowSupport.sysUserID(), PDRowSupport.now(), supplierProductID, startDate);
		// No row updated means no price starts on that exact date yet, so a row with a fresh ID is
		// inserted; a price on an existing start date is overwritten, never duplicated.
		if (updated == 0) {
			BillingSql.update("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
					getTableNextID("SUPPLIERPRODUCTPRICE"), supplierProductID, price, startDate, PDRowSupport.sysUserID(), PDRowSupport.now());
		}
	}
}
