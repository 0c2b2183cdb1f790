/*
 * Stores dated insurance prices of a customer's product line in PLPCINSURANCEPRICE and finds the
 * price in force for invoicing. The constructor supplies the SQL strings the PersistenceDelegate
 * base runs, and loadInfo, create and store use readDataIntoObject and createOrStore, which follow
 * TABLE_FIELDS order. The finders share read, which selects from the table under alias P so
 * callers can join other tables. A price holds from its start date until a later start date for
 * the same product line takes over, which is how findPLPCInsurancePriceForInvoiceLines picks one.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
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
public class PDPLPCInsurancePrice extends PersistenceDelegate<PLPCInsurancePrice> {

	public PDPLPCInsurancePrice() {
		TABLE_FIELDS = "PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PLPCINSURANCEPRICE";
		TABLENAME_ID = "PLPCINSURANCEPRICE_ID";
		LOAD = "select " + TABLE_FIELDS + " from PLPCINSURANCEPRICE where PLPCINSURANCEPRICE_ID = ?";
		CREATE = "insert into PLPCINSURANCEPRICE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update PLPCINSURANCEPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCINSURANCEPRICE_ID = ?";
		REMOVE = "delete from PLPCINSURANCEPRICE where PLPCINSURANCEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCINSURANCEPRICE where PLPCINSURANCEPRICE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCInsurancePrice po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID becomes an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCInsurancePrice po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same eight columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, PLPCInsurancePrice po, int idx) throws SQLException {
		// wasNull is checked right after getLong, so a NULL product line reads as null and not as
		// an ID of 0.
		long productListPerCustomerID = rs.getLong(idx++);
		po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		po.setPrice(rs.getDouble(idx++));
		po.setStartDate(rs.getDate(idx++));
		po.setCreationUserID(rs.getLong(idx++));
		po.setCreationTimestamp(rs.getTimestamp(idx++));
		po.setRatificationStartDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2 this reads eight columns and returns 10.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, PLPCInsurancePrice po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create binds the new ID at parameter 1 and the fields at 2 to 9; store binds the fields
		// at 1 to 8 and the ID at 9.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "PLPCINSURANCEPRICE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProductListPerCustomer().getID());
		}
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDate(idx++, po.getStartDate());
		// Creation user and timestamp are copied from po on every save, so a store keeps what the
		// object holds; only SYSTEMUSER_ID and TIMESTAMP take the caller's user and the clock.
		stmt.setLong(idx++, po.getCreationUserID());
		stmt.setTimestamp(idx++, po.getCreationTimestamp());
		stmt.setDate(idx++, po.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row fails with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names, the ID, user and timestamp among them, map to null.
		switch (property) {
		case "productListPerCustomer":
			return "PRODUCTLISTPERCUSTOMER_ID";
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
	public long create(PreparedStatement stmt, PLPCInsurancePrice po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PLPCInsurancePrice po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private ArrayList<PLPCInsurancePrice> read(String where, Object... params) throws ServerArchipelException {
		// getTableFields is given the alias P, which every where text uses, letting the
		// invoice-line finder join PRODUCTLISTPERCUSTOMER as C; column 1 is the ID and the rest
		// are read from column 2.
		return BillingSql.list("select " + getTableFields("P") + " from PLPCINSURANCEPRICE P " + where, rs -> {
			PLPCInsurancePrice price = new PLPCInsurancePrice(rs.getLong(1));
			readDataIntoObject(rs, price, 2);
			return price;
		}, params);
	}

	/** @return all insurance prices of the customer product line, newest start date first */
	public ArrayList<PLPCInsurancePrice> getAllPLPCInsurancePrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		return read("where P.PRODUCTLISTPERCUSTOMER_ID = ? order by P.STARTDATE desc", plpc.getID());
	}

	public boolean isPlpcInsurancePriceDefined(long plpcID) throws ServerArchipelException {
		// True when any price row exists for the product line, whatever its start date.
		return BillingSql.exists("select 1 from PLPCINSURANCEPRICE where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
	}

	/** @return the insurance price of the customer's product line in force on the date, or null */
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date)
			throws ServerArchipelException {
		// Finds prices of the customer line matching product, size and finishing method that
		// started on or before the date, newest first. With start dates D1 before D2, a date
		// between them gives D1's price, and a date on or after D2 gives D2's.
		ArrayList<PLPCInsurancePrice> prices = read("join PRODUCTLISTPERCUSTOMER C on C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID "
				+ "where C.CUSTOMER_ID = ? and C.PRODUCT_ID = ? and C.SIZEDEFINITION_ID = ? and C.FINISHINGMETHOD_ID = ? and P.STARTDATE <= ? "
				+ "order by P.STARTDATE desc", customerID, productID, sizeDefinitionID, finishingMethodID, date);
		// Only the first row is used; an empty list, for example a date before every start date,
		// gives null.
		return prices.isEmpty() ? null : prices.get(0);
	}
}
