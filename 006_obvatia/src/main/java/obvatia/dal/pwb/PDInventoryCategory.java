/*
 * Stores a customer's inventory categories, each with a code, an invoice-to value and a
 * use-for-invoicing option, through the base PersistenceDelegate. The constructor builds the
 * statements, and create, store and readDataIntoObject follow the column order of TABLE_FIELDS.
 * getAllUsedForOptionSelected shows which of the three options the customer's other categories
 * already take.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInventoryCategory extends PersistenceDelegate<InventoryCategory> {

	public PDInventoryCategory() {
		// Seven columns, in the order create binds and readDataIntoObject reads them.
		TABLE_FIELDS = "INVENTORYCATEGORY_ID, CATEGORYCODE, CLIENTCATEGORYINVENTORYINVOICETO, CUSTOMER_ID, USEFORINVOICING, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVENTORYCATEGORY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ?";
		STORE = "update INVENTORYCATEGORY set CATEGORYCODE = ?, CLIENTCATEGORYINVENTORYINVOICETO = ?, CUSTOMER_ID = ?, USEFORINVOICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVENTORYCATEGORY_ID = ?";
		REMOVE = "delete from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ?";
		TABLENAME = "INVENTORYCATEGORY";
	}

	@Override
	public long create(PreparedStatement stmt, InventoryCategory obj, long sysUserID) throws Exception {
		// The ID is set on obj first, so obj and the returned value agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "INVENTORYCATEGORY"));
		BillingSql.bind(stmt, obj.getID(), obj.getCategoryCode(), obj.getClientCategoryInventoryInvoiceTo(), obj.getCustomerID(), obj.getUseForInvoicing(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, InventoryCategory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCategoryCode(), obj.getClientCategoryInventoryInvoiceTo(), obj.getCustomerID(), obj.getUseForInvoicing(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the category ID is gone; vendor code 1403 is raised as for a failed
		// load.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InventoryCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InventoryCategory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCategoryCode(rs.getString(idx++));
		// The invoice-to column is read as a double and the option as an int.
		obj.setClientCategoryInventoryInvoiceTo(rs.getDouble(idx++));
		obj.setCustomerID(rs.getLong(idx++));
		obj.setUseForInvoicing(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Per use-for-invoicing option (0, 1, 2) whether another inventory category of the customer
	 * already uses it.
	 */
	public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException {
		// One slot per option 0, 1 and 2, all false until an option is found in use.
		Boolean[] used = { false, false, false };
		// Leaves out the category itself, so its own option does not count as taken while it is
		// edited.
		List<Integer> options = BillingSql.list("select distinct USEFORINVOICING from INVENTORYCATEGORY where CUSTOMER_ID = ? and INVENTORYCATEGORY_ID <> ?",
				rs -> rs.getInt(1), customerID, inventoryCategoryID);
		for (Integer option : options) {
			// Values outside 0 to 2 are ignored. If other categories use 0 and 2, the result is
			// {true, false, true}.
			if (option >= 0 && option < used.length) {
				used[option] = true;
			}
		}
		return used;
	}
}
