/*
 * Maps ProductConversionSize objects to PRODUCTCONVERSIONSIZE rows. Each row pairs a source size
 * with a destination size and a destination finishing method under one product conversion. The
 * constructor sets the inherited SQL strings, and create, store and loadInfo share bind and
 * readDataIntoObject, which follow the column order of TABLE_FIELDS. Reads go through the private
 * select helper on the current Transaction connection. storeAll and removeAll treat the rows as
 * children of one product conversion, and storeAll acts on each object's DB flag.
 * getSizeToConvertTo picks a target size, falling back from a per-wearer-inventory choice to the
 * size pair and then to the unchanged size.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * As the IPDPOChild of product conversions, every row belongs to one PRODUCTCONVERSION_ID, which
 * storeAll writes onto each object it inserts or updates.
 */
@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> implements IPDPOChild<ProductConversionSize> {

	public PDProductConversionSize() {
		// Column order here is the bind and read order: the ID first, then the six columns that
		// bind writes and readDataIntoObject reads. Adding a column means changing TABLE_FIELDS,
		// STORE, the getParams count, bind and readDataIntoObject together.
		TABLE_FIELDS = "PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID, DESTINATIONFINMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		CREATE = "insert into PRODUCTCONVERSIONSIZE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		// STORE lists the same six columns in bind order with the ID last, so bind fills
		// parameters 1 to 6 and store puts the ID at 7.
		STORE = "update PRODUCTCONVERSIONSIZE set PRODUCTCONVERSION_ID = ?, SOURCESIZEDEFINITION_ID = ?, DESTINATIONSIZEDEFINITION_ID = ?, DESTINATIONFINMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONSIZE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		// The for update clause keeps the row locked until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception {
		// The new ID is set on obj before the insert runs, so the caller's object carries its key
		// once this returns.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONSIZE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// Parameter 1 holds the ID and bind fills 2 to 7, matching the seven placeholders of
		// CREATE.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID no longer exists. This is raised as an SQLException with
		// vendor code 1403, the code this class uses for every no-row case.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the six non-key columns starting at idx and returns the next free index: from 1 it
	 * fills 1..6 and returns 7, from 2 it fills 2..7. A missing reference becomes SQL NULL, the
	 * finishing method ID is always bound as a plain long, and the timestamp is the current time
	 * rather than the object's.
	 */
	private int bind(PreparedStatement stmt, ProductConversionSize obj, long sysUserID, int idx) throws SQLException {
		if (obj.getProductConversion() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductConversion().getID());
		}
		if (obj.getSourceSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSourceSizeDefinition().getID());
		}
		if (obj.getDestinationSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDestinationSizeDefinition().getID());
		}
		stmt.setLong(idx++, obj.getDestinationFinishingMethodID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversionSize obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already held by obj, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductConversionSize obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull decides between null and a stub object that
		// carries only the ID.
		long productConversionID = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
		long sourceSizeDefinitionID = rs.getLong(idx++);
		obj.setSourceSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sourceSizeDefinitionID));
		long destinationSizeDefinitionID = rs.getLong(idx++);
		obj.setDestinationSizeDefinition(rs.wasNull() ? null : new SizeDefinition(destinationSizeDefinitionID));
		// This column is read with getLong alone, so a NULL arrives as 0.
		obj.setDestinationFinishingMethodID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTCONVERSIONSIZE_ID.
	 */
	private ProductConversionSize readRow(ResultSet rs) throws SQLException {
		ProductConversionSize obj = new ProductConversionSize(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Selects all columns with the given where text and binds the ids as parameters 1..n in order,
	 * so the text needs exactly ids.length placeholders. If the exception handler returns instead
	 * of throwing, the rows read before the failure are returned.
	 */
	private List<ProductConversionSize> select(String where, long... ids) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductConversionSize> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PRODUCTCONVERSIONSIZE where " + where);
			for (int i = 0; i < ids.length; i++) {
				stmt.setLong(i + 1, ids[i]);
			}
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

	/**
	 * The size pair of the product conversion for the source size, or null.
	 */
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeDefinitionID) throws ServerArchipelException {
		// Nothing orders the rows, so when several match, the first row the database returns is
		// used.
		List<ProductConversionSize> sizes = select("PRODUCTCONVERSION_ID = ? and SOURCESIZEDEFINITION_ID = ?", productConversionID, sourceSizeDefinitionID);
		return sizes.isEmpty() ? null : sizes.get(0);
	}

	/**
	 * The size a wearer inventory of the size is converted to: the size chosen for the wearer
	 * inventory itself, else the size pair of the conversion, else the same size.
	 */
	public long getSizeToConvertTo(long productConversionID, long sizeDefinitionID, long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows whose wearer-inventory destination is NULL are excluded in SQL, so they fall
			// through to the size pair instead of returning 0.
			stmt = con.prepareStatement("select DESTINATIONWISIZEDEFINITION_ID from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ? and WEARERINVENTORY_ID = ? "
					+ " and DESTINATIONWISIZEDEFINITION_ID is not null");
			stmt.setLong(1, productConversionID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This line is also reached after a handled failure. Example with size 12: if there is no
		// wearer choice and a pair 12 to 14 exists, the result is 14. If there is no pair, or the
		// pair has no destination, the result is 12.
		ProductConversionSize size = getProductConversionSize(productConversionID, sizeDefinitionID);
		return size != null && size.getDestinationSizeDefinition() != null ? size.getDestinationSizeDefinition().getID() : sizeDefinitionID;
	}

	/**
	 * Loads the size pairs of each of the product conversions into it.
	 */
	public void loadInfoForAllProdConversionSizes(Map<Long, ProductConversion> productConversions) throws ServerArchipelException {
		// Runs one query per conversion, and an empty map runs none. Each conversion's list is
		// replaced by rows sorted by source size.
		for (ProductConversion conversion : productConversions.values()) {
			conversion.setAllProductConversionSizes(select("PRODUCTCONVERSION_ID = ? order by SOURCESIZEDEFINITION_ID", conversion.getID()));
		}
	}

	// ---------------------------------------------------------------- children of a product conversion

	@Override
	public List<ProductConversionSize> loadAll(long productConversionID) throws ServerArchipelException {
		// The child list is sorted by row ID.
		return select("PRODUCTCONVERSION_ID = ? order by PRODUCTCONVERSIONSIZE_ID", productConversionID);
	}

	@Override
	public void storeAll(long productConversionID, List<ProductConversionSize> objectList) throws ServerArchipelException {
		// Delegates with onlyInfo false, so rows go through the full create and store paths.
		storeAll(productConversionID, objectList, false);
	}

	/**
	 * Creates ('I'), stores ('U') or removes ('D') each row by its DB flag, under the product
	 * conversion.
	 */
	@Override
	public void storeAll(long productConversionID, List<ProductConversionSize> objectList, boolean onlyInfo) throws ServerArchipelException {
		// A null list returns at once. An empty list also writes nothing.
		if (objectList == null) {
			return;
		}
		for (ProductConversionSize obj : objectList) {
			switch (obj.getDbFlag()) {
			case 'I':
				// Inserted and updated rows are pointed at the given parent before writing, so the
				// ID passed in wins over whatever conversion the object held.
				obj.setProductConversion(new ProductConversion(productConversionID));
				obj.setID(onlyInfo ? createInfo(obj) : create(obj));
				break;
			case 'U':
				obj.setProductConversion(new ProductConversion(productConversionID));
				if (onlyInfo) {
					storeInfo(obj);
				} else {
					store(obj);
				}
				break;
			case 'D':
				// Deletion uses only the row ID. The parent is not checked.
				remove(obj.getID());
				break;
			// Any other flag leaves the row untouched.
			default:
				break;
			}
		}
	}

	@Override
	public void remove(ProductConversionSize po) throws ServerArchipelException {
		remove(po.getID());
	}

	@Override
	public void removeAll(long productConversionID) throws ServerArchipelException {
		// Delegates with throwNoDataFound false, so deleting zero rows is not an error.
		removeAll(productConversionID, false);
	}

	@Override
	public void removeAll(long productConversionID, boolean throwNoDataFound) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSION_ID = ?");
			stmt.setLong(1, productConversionID);
			// With throwNoDataFound set, an empty delete is reported with vendor code 1403, like
			// the other no-row cases.
			if (stmt.executeUpdate() == 0 && throwNoDataFound) {
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
