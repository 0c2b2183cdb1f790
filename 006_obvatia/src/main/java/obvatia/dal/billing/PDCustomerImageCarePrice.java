/*
 * Maps CUSTOMERIMAGECAREPRICE rows to CustomerImageCarePrice objects and back for the generic
 * persistence base class. That class runs the SQL set up in the constructor and calls loadInfo,
 * create and store with prepared statements. Reads go through readDataIntoObject and writes
 * through createOrStore, and both walk the columns in TABLE_FIELDS order, so that string, the SQL
 * texts and those two methods must change together. Two queries return the prices of one customer,
 * product and size combination: all of them, or the one in force on a date.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerImageCarePrice extends PersistenceDelegate<CustomerImageCarePrice> {

	/**
	 * Every SQL text is built around TABLE_FIELDS. CREATE needs one placeholder per listed column
	 * (11). STORE sets the same columns without the ID, whose placeholder comes last.
	 */
	public PDCustomerImageCarePrice() {
		TABLE_FIELDS = "CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CUSTOMERIMAGECAREPRICE";
		TABLENAME_ID = "CUSTOMERIMAGECAREPRICE_ID";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ?";
		CREATE = "insert into CUSTOMERIMAGECAREPRICE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update CUSTOMERIMAGECAREPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERIMAGECAREPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerImageCarePrice po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403, the same code
			// store raises when its update touches no row.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID the object already carries, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The loadAll flag makes no difference here; both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerImageCarePrice po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerImageCarePrice po, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull, checked right after each ID read, decides
		// between a null reference and a stub object holding only the ID.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		po.setPrice(rs.getDouble(idx++));
		po.setStartDate(rs.getDate(idx++));
		po.setCreationUserID(rs.getLong(idx++));
		po.setCreationTimestamp(rs.getTimestamp(idx++));
		po.setRatificationStartDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read (idx + 10), so a caller can go on reading
		// any columns that follow.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is fetched and set on the object before the insert runs, so the caller
			// sees it through po as well as through the return value.
			id = getTableNextID(Transaction.getConnection(), "CUSTOMERIMAGECAREPRICE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A null customer, product or size is written as NULL; readDataIntoObject turns NULL back
		// into a null reference.
		if (po.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomer().getID());
		}
		if (po.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProduct().getID());
		}
		if (po.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSizeDefinition().getID());
		}
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDate(idx++, po.getStartDate());
		stmt.setLong(idx++, po.getCreationUserID());
		stmt.setTimestamp(idx++, po.getCreationTimestamp());
		stmt.setDate(idx++, po.getRatificationStartDate());
		// The row records the user passed in and the current time, not the values held by po,
		// which keeps its old ones until it is reloaded.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		// Only store checks the row count: zero rows means the ID no longer exists, raised as code
		// 1403. Create returns the new ID; store discards the 0 returned.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "customer":
			return "CUSTOMER_ID";
		case "product":
			return "PRODUCT_ID";
		case "sizeDefinition":
			return "SIZEDEFINITION_ID";
		case "price":
			return "PRICE";
		case "startDate":
			return "STARTDATE";
		case "creationUserID":
			return "CREATIONUSER_ID";
		case "creationTimestamp":
			return "CREATIONTIMESTAMP";
		case "ratificationStartDate":
			return "RATIFICATIONSTARTDATE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return all image care prices of the customer's product and size, newest start date first */
	public ArrayList<GenericPrice> getAllCustomerImageCarePrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		ArrayList<GenericPrice> prices = new ArrayList<>();
		// addAll copies the typed rows into an ArrayList of GenericPrice, so they can be returned
		// as the wider element type. The product and size definition of plpc must be set, since
		// their IDs are bound.
		prices.addAll(BillingSql.list("select " + TABLE_FIELDS + " from CUSTOMERIMAGECAREPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? order by STARTDATE desc", rs -> {
					CustomerImageCarePrice price = new CustomerImageCarePrice(rs.getLong(1));
					readDataIntoObject(rs, price, 2);
					return price;
				}, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID()));
		return prices;
	}

	/** @return the price in force on the date (latest start date on or before it), or null */
	public CustomerImageCarePrice getCurrentCustomerImageCarePrice(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		// With start dates S1 < S2 < S3 and a date between S2 and S3, the STARTDATE filter drops
		// S3 and the descending order puts S2 first, which first returns; a date before S1 gives
		// null.
		return BillingSql.first("select " + TABLE_FIELDS + " from CUSTOMERIMAGECAREPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
					CustomerImageCarePrice price = new CustomerImageCarePrice(rs.getLong(1));
					readDataIntoObject(rs, price, 2);
					return price;
				}, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), date);
	}
}
