/*
 * Persists the per-wearer-inventory choices of a product conversion in PRODUCTCONVWRINVENTORY: for
 * each wearer inventory line, an optional destination size definition and emblem template. Single
 * rows go through the inherited create, store and loadInfo hooks, which share bind and
 * readDataIntoObject for the columns after the ID. The rows of one conversion are loaded, saved by
 * DB flag or deleted as its children. The two loadAllIncludingWearerDetails methods build grid
 * rows from wearer inventories joined to their wearers, then merge in any destination already
 * stored for the conversion through getUnique.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConvWrInventory extends PersistenceDelegate<ProductConvWrInventory> implements IPDPOChild<ProductConvWrInventory> {

	/**
	 * All statements list the columns in TABLE_FIELDS order, and bind and readDataIntoObject
	 * depend on that order.
	 */
	public PDProductConvWrInventory() {
		TABLE_FIELDS = "PRODUCTCONVWRINVENTORY_ID, PRODUCTCONVERSION_ID, WEARERINVENTORY_ID, DESTINATIONWISIZEDEFINITION_ID, DESTINATIONWIEMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
		CREATE = "insert into PRODUCTCONVWRINVENTORY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update PRODUCTCONVWRINVENTORY set PRODUCTCONVERSION_ID = ?, WEARERINVENTORY_ID = ?, DESTINATIONWISIZEDEFINITION_ID = ?, DESTINATIONWIEMBLEMTEMPLATE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVWRINVENTORY_ID = ?";
		REMOVE = "delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception {
		// The new ID goes in placeholder 1, so bind starts at 2 and fills the remaining six
		// columns.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVWRINVENTORY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception {
		// In STORE the ID is the last placeholder: bind fills 1 to 6 and returns 7, which then
		// takes the ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the six columns after the ID starting at idx and returns the next free index; a
	 * missing destination size definition or emblem template is written as NULL. For example, idx
	 * 2 yields 8.
	 */
	private int bind(PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getProductConversionID());
		stmt.setLong(idx++, obj.getWearerInventoryID());
		if (obj.getDestinationWiSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDestinationWiSizeDefinition().getID());
		}
		if (obj.getDestinationWiEmblemTemplate() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDestinationWiEmblemTemplate().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConvWrInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starts at column 2 because column 1 is the ID the caller already set.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the six columns after the ID starting at idx and returns the next index. getLong gives
	 * 0 for NULL, so wasNull is checked right after each destination read to tell a missing
	 * destination from an ID of 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ProductConvWrInventory obj, int idx) throws SQLException {
		obj.setProductConversionID(rs.getLong(idx++));
		obj.setWearerInventoryID(rs.getLong(idx++));
		long destinationWiSizeDefinitionID = rs.getLong(idx++);
		obj.setDestinationWiSizeDefinition(rs.wasNull() ? null : new SizeDefinition(destinationWiSizeDefinitionID));
		long destinationWiEmblemTemplateID = rs.getLong(idx++);
		obj.setDestinationWiEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(destinationWiEmblemTemplateID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTCONVWRINVENTORY_ID.
	 */
	private ProductConvWrInventory readRow(ResultSet rs) throws SQLException {
		ProductConvWrInventory obj = new ProductConvWrInventory(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The wearer inventory row of the product conversion, or null.
	 */
	public ProductConvWrInventory getUnique(long productConversionID, long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// If more than one row matches the pair, only the first one returned is used.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ? and WEARERINVENTORY_ID = ?");
			stmt.setLong(1, productConversionID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Removes the wearer inventory rows of the product conversion.
	 */
	@Override
	public void removeAll(long productConversionID, boolean logNoDataFound) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ?");
			stmt.setLong(1, productConversionID);
			// Deleting nothing is an error only when logNoDataFound is set; the one-argument
			// removeAll passes false, so a conversion without rows is accepted there.
			if (stmt.executeUpdate() == 0 && logNoDataFound) {
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The stored wearer inventory rows of the product conversion, with the wearer of each.
	 */
	public List<ProductConvWrInventory> loadAllIncludingWearerDetails(ProductConversion productConversion) throws ServerArchipelException {
		// The conversion ID is passed twice: first as the ID set on each row, then as the only
		// bound value, for the PCWI filter. Only wearer inventories already linked to the
		// conversion are returned.
		return loadWearerInventories("select WI.WEARERINVENTORY_ID, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME, W.REMARK, W.DATEACTIVE, W.DATEINACTIVE, "
					+ " (select count(distinct WI2.FINISHINGMETHOD_ID) from WEARERINVENTORY WI2 where WI2.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and WI2.PRODUCT_ID = WI.PRODUCT_ID) "
					+ " from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
					+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID " + " join PRODUCTCONVWRINVENTORY PCWI on PCWI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID where PCWI.PRODUCTCONVERSION_ID = ? "
				+ " order by W.WEARERNUMBER", productConversion.getID(), productConversion.getID());
	}

	/**
	 * The wearer inventories of the product running on the start date (of the customer when
	 * customerSelection is 1) with their wearers, each with the destination stored for it in the
	 * product conversion.
	 */
	public ArrayList<ProductConvWrInventory> loadAllIncludingWearerDetails(long productConversionID, int customerSelection, long customerID, long productID, Date startDate) throws ServerArchipelException {
		// The ninth column counts the distinct finishing methods that the same wearer employment
		// has for the same product; loadWearerInventories turns a count above 1 into the
		// multiple-finishing-method flag.
		String sql = "select WI.WEARERINVENTORY_ID, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME, W.REMARK, W.DATEACTIVE, W.DATEINACTIVE, "
					+ " (select count(distinct WI2.FINISHINGMETHOD_ID) from WEARERINVENTORY WI2 where WI2.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and WI2.PRODUCT_ID = WI.PRODUCT_ID) "
					+ " from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
					+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID " + " where WI.PRODUCT_ID = ? and WI.DATEACTIVE <= ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?) "
				+ (customerSelection == 1 ? " and W.CUSTOMER_ID = ? " : "") + " order by W.WEARERNUMBER";
		// Bound values must follow the placeholders in order: product, the start date twice for
		// the active-from and inactive-from checks, and the customer only when its clause was
		// added. With customerSelection 1 that is four values, otherwise three.
		return customerSelection == 1
				? loadWearerInventories(sql, productConversionID, productID, startDate, startDate, customerID)
				: loadWearerInventories(sql, productConversionID, productID, startDate, startDate);
	}

	/**
	 * Runs sql with values bound to placeholders 1, 2, and so on in order, and builds one unsaved
	 * row per result, tagged with productConversionID. Columns 1 to 9 must follow the layout of
	 * the two queries above.
	 */
	private ArrayList<ProductConvWrInventory> loadWearerInventories(String sql, long productConversionID, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConvWrInventory> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				long wearerInventoryID = rs.getLong(1);
				// The DTOWearer constructor takes the columns in a different order from the
				// select: wearer ID, remark, date inactive, wearer number, full name, search name,
				// date active.
				DTOWearer wearer = new DTOWearer(rs.getLong(2), rs.getString(6), rs.getDate(8), rs.getLong(3), rs.getString(4), rs.getString(5), rs.getDate(7));
				ProductConvWrInventory row = new ProductConvWrInventory();
				row.setProductConversionID(productConversionID);
				row.setWearerInventoryID(wearerInventoryID);
				row.setDtoWearerInfo(wearer);
				// More than one finishing method for the product on this employment sets the flag;
				// a count of 1 does not.
				row.setFoundMultipleFM(rs.getInt(9) > 1);
				result.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The stored destination lookups run after the result set and statement are closed, one
		// getUnique query per row. A conversion ID of 0 or below means nothing is stored yet, so
		// rows keep no ID and no destinations.
		for (ProductConvWrInventory row : result) {
			ProductConvWrInventory stored = productConversionID > 0 ? getUnique(productConversionID, row.getWearerInventoryID()) : null;
			if (stored != null) {
				// Copying the stored ID ties the grid row to its existing record.
				row.setID(stored.getID());
				row.setDestinationWiSizeDefinition(stored.getDestinationWiSizeDefinition());
				row.setDestinationWiEmblemTemplate(stored.getDestinationWiEmblemTemplate());
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- children of a product conversion

	@Override
	public List<ProductConvWrInventory> loadAll(long productConversionID) throws ServerArchipelException {
		return selectByConversion(productConversionID);
	}

	@Override
	public void storeAll(long productConversionID, List<ProductConvWrInventory> objectList) throws ServerArchipelException {
		storeAll(productConversionID, objectList, false);
	}

	/**
	 * Creates ('I'), stores ('U') or removes ('D') each row by its DB flag, under the product
	 * conversion.
	 */
	@Override
	public void storeAll(long productConversionID, List<ProductConvWrInventory> objectList, boolean onlyInfo) throws ServerArchipelException {
		// A null list does nothing, and rows with any flag other than I, U or D are left
		// untouched.
		if (objectList == null) {
			return;
		}
		for (ProductConvWrInventory obj : objectList) {
			switch (obj.getDbFlag()) {
			case 'I':
				// The parent ID is set on new and changed rows so that the bound
				// PRODUCTCONVERSION_ID matches the conversion being saved.
				obj.setProductConversionID(productConversionID);
				obj.setID(onlyInfo ? createInfo(obj) : create(obj));
				break;
			case 'U':
				obj.setProductConversionID(productConversionID);
				if (onlyInfo) {
					storeInfo(obj);
				} else {
					store(obj);
				}
				break;
			case 'D':
				// Deletion uses only the row ID, so the parent is not set here.
				remove(obj.getID());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void remove(ProductConvWrInventory po) throws ServerArchipelException {
		remove(po.getID());
	}

	@Override
	public void removeAll(long productConversionID) throws ServerArchipelException {
		removeAll(productConversionID, false);
	}

	private List<ProductConvWrInventory> selectByConversion(long productConversionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductConvWrInventory> result = new ArrayList<>();
		try {
			// Ordered by ID so the rows come back in a stable order.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ? order by PRODUCTCONVWRINVENTORY_ID");
			stmt.setLong(1, productConversionID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
