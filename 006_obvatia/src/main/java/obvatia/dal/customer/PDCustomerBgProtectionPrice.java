/*
 * Stores budget protection prices of customers in CUSTOMERBGPROTECTIONPRICE. Each row holds a
 * customer, an optional product and size, a price component, and a price with its start date,
 * creation data and ratification start date. The constructor sets the SQL texts. create and store
 * both write through bind, and loadInfo and readRow both read through readDataIntoObject, so all
 * four follow the column order of TABLE_FIELDS. Lists come from getCollection, built from
 * SelectionCriteria. The two exists checks run plain select 1 queries on the connection of the
 * current Transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerBgProtectionPrice extends PersistenceDelegate<CustomerBgProtectionPrice> {

	public PDCustomerBgProtectionPrice() {
		// TABLE_FIELDS sets the order that bind and readDataIntoObject walk: the id is column 1
		// and the eleven others follow. getParams is given 12, the column count, so a new column
		// means changing that count, STORE, bind and readDataIntoObject together.
		TABLE_FIELDS = "CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERBGPROTECTIONPRICE where CUSTOMERBGPROTECTIONPRICE_ID = ?";
		CREATE = "insert into CUSTOMERBGPROTECTIONPRICE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CUSTOMERBGPROTECTIONPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICECOMPONENT = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBGPROTECTIONPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERBGPROTECTIONPRICE where CUSTOMERBGPROTECTIONPRICE_ID = ?";
		// The for update clause locks the selected row in the database until the enclosing
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBGPROTECTIONPRICE where CUSTOMERBGPROTECTIONPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBgProtectionPrice obj, long sysUserID) throws Exception {
		// The id comes from getTableNextID and is set on obj before the insert runs, so obj keeps
		// the new id even if executeUpdate then fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBGPROTECTIONPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 12; its returned index is not needed here because the id was
		// the only extra parameter.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBgProtectionPrice obj, long sysUserID) throws Exception {
		// bind fills the SET parameters 1 to 11 and returns 12, the where placeholder for the id.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row has this id, nothing is updated, and this is reported as an SQLException
		// with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eleven non-id columns starting at idx and returns the next free index. The same
	 * code therefore serves the insert, where the id comes first, and the update, where it comes
	 * last. SYSTEMUSER_ID and TIMESTAMP come from sysUserID and the current time, not from obj.
	 */
	private int bind(PreparedStatement stmt, CustomerBgProtectionPrice obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		// A missing product or size is written as SQL NULL; readDataIntoObject turns NULL back
		// into a null reference.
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
		stmt.setInt(idx++, obj.getPriceComponent());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		// Every write stamps the row with the current time; the timestamp held by obj is not
		// changed here.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBgProtectionPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by obj, so reading starts at column 2. A missing row
			// raises the same SQLException with code 1403 as store.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBgProtectionPrice obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after it to tell a
		// missing product from id 0. The Product built here is given only the id;
		// getCollectionExtended loads the rest.
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		obj.setPriceComponent(rs.getInt(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The returned index is one past TIMESTAMP, which is 13 when reading starts at 2.
		return idx;
	}

	/**
	 * Reads one full row whose first column is CUSTOMERBGPROTECTIONPRICE_ID.
	 */
	private CustomerBgProtectionPrice readRow(ResultSet rs) throws SQLException {
		// The id is read from column 1 first, and readDataIntoObject continues at column 2,
		// matching a select of TABLE_FIELDS.
		CustomerBgProtectionPrice obj = new CustomerBgProtectionPrice(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	public ArrayList<CustomerBgProtectionPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerBgProtectionPrice> result = new ArrayList<>();
		try {
			// A null sqlWhere adds no where clause, so every row of the table is returned. Either
			// way, the rows come newest STARTDATE first.
			String sqlWhere = getSQLWhere(sc);
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CUSTOMERBGPROTECTIONPRICE"
					+ (sqlWhere != null ? " where " + sqlWhere : "") + " order by STARTDATE desc");
			if (sqlWhere != null) {
				// Bind variables are set only when a where clause exists, so criteria without
				// conditions add no parameters.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; if that returns, the rows read so
			// far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The customer's budget protection prices selected by the criteria, each with its product
	 * and size loaded.
	 */
	public List<CustomerBgProtectionPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
		List<CustomerBgProtectionPrice> prices = getCollection(sc);
		// Each price triggers two further genericLoadInfo calls, one for its product and one for
		// its size, so N prices cost 2N loads after the list query.
		for (CustomerBgProtectionPrice price : prices) {
			genericLoadInfo(price.getProduct());
			genericLoadInfo(price.getSizeDefinition());
		}
		return prices;
	}

	/**
	 * The customer's budget protection prices for the product and size of the customer product
	 * line; typeToRetrieve is the price component, 0 for all components.
	 */
	public ArrayList<CustomerBgProtectionPrice> getAllCustomerBgProtectionPrices(ProductListPerCustomer plpc, int typeToRetrieve) throws ServerArchipelException {
		// plpc must carry a product and a size definition, because both ids are read without a
		// null check. With typeToRetrieve 0 the query has three conditions; any other value, for
		// example 2, adds PRICECOMPONENT = 2 as a fourth.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, plpc.getCustomerID(), 9);
		sc.addCondition("PRODUCT_ID", 1, plpc.getProduct().getID(), 9);
		sc.addCondition("SIZEDEFINITION_ID", 1, plpc.getSizeDefinition().getID(), 9);
		if (typeToRetrieve != 0) {
			sc.addCondition("PRICECOMPONENT", 1, typeToRetrieve, 9);
		}
		return getCollection(sc);
	}

	/**
	 * True when the customer has any budget protection price.
	 */
	public boolean isCustomerBgProtectionDefined(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// rs.next() is true as soon as one matching row exists; no column data is needed.
			stmt = con.prepareStatement("select 1 from CUSTOMERBGPROTECTIONPRICE where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when handle returns after a failure, and the caller then cannot
		// tell the failure from a customer without prices.
		return false;
	}

	/**
	 * True when the customer has a budget protection price for the product and size.
	 */
	public boolean isCustomerBgProtectionPriceDefined(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from CUSTOMERBGPROTECTIONPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
