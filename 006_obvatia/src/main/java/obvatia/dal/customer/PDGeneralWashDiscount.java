/*
 * Maps GeneralWashDiscount objects to rows of the GENERALWASHDISCOUNT table and back. The
 * constructor sets the inherited SQL strings. create, store and loadInfo fill or read statements
 * prepared from them. bind and readDataIntoObject share one order for the eleven non-key columns:
 * four references to a discount list, product, size and finishing method, then the discount, dates
 * and audit data.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralWashDiscount extends PersistenceDelegate<GeneralWashDiscount> {

	/**
	 * TABLE_FIELDS sets the positions: the ID at 1, then the eleven columns in the order bind
	 * writes and readDataIntoObject reads.
	 */
	public PDGeneralWashDiscount() {
		TABLE_FIELDS = "GENERALWASHDISCOUNT_ID, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISCOUNT, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		// The count 12 passed to getParams must equal the number of columns in TABLE_FIELDS.
		CREATE = "insert into GENERALWASHDISCOUNT (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		// The eleven SET columns take placeholders 1 to 11, and the ID is placeholder 12.
		STORE = "update GENERALWASHDISCOUNT set GENERALDISCOUNTLIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DISCOUNT = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALWASHDISCOUNT_ID = ?";
		REMOVE = "delete from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		// Selects the two audit columns that every write overwrites and locks the row until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception {
		// The key is obtained before binding and stored on obj, so the object reflects the
		// inserted row.
		long id = getTableNextID(Transaction.getConnection(), "GENERALWASHDISCOUNT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// After the ID at placeholder 1, bind fills 2 to 12.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception {
		// bind returns 12 after filling 1 to 11, which is exactly the WHERE position of the ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows is turned into an SQLException with vendor code 1403, the same signal
		// loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the eleven non-key columns from idx and returns the following index. Each of the four
	 * references becomes NUMERIC SQL NULL when absent.
	 */
	private int bind(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID, int idx) throws SQLException {
		// This table's list column is GENERALDISCOUNTLIST_ID, so the discount list is bound here,
		// not a price list.
		if (obj.getGeneralDiscountList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralDiscountList().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		stmt.setDouble(idx++, obj.getDiscount());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// The audit columns take the caller's sysUserID and the current time, ignoring obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralWashDiscount obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at 2 because obj already has the ID from column 1.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralWashDiscount obj, int idx) throws SQLException {
		// Each getLong is followed by wasNull, since a NULL key reads as 0. NULL yields a null
		// reference and any other value a new ID-only object.
		long generalDiscountListID = rs.getLong(idx++);
		obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(generalDiscountListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setDiscount(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
