/*
 * Maps CUSTOMERRENTPRICE rows to CustomerRentPrice objects for the PersistenceDelegate base, with
 * the SQL texts set in the constructor. bind is shared by create and store and writes the fourteen
 * columns after the id in TABLE_FIELDS order. Those columns are the optional product line, the
 * rent terms, the optional size billing group, the price and its dates, and a caller-and-clock
 * stamp. create puts the new id first, and store puts it last for the where clause.
 * readDataIntoObject reads the same order back, turning NULL references into null.
 * copyCustomerRentPrice duplicates the price rows of one product line under another.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerRentPrice extends PersistenceDelegate<CustomerRentPrice> {

	public PDCustomerRentPrice() {
		TABLE_FIELDS = "CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER, MAXINVENTORY, CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		// Fifteen placeholders for the fifteen TABLE_FIELDS columns; bind supplies the fourteen
		// after the id.
		CREATE = "insert into CUSTOMERRENTPRICE (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update CUSTOMERRENTPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, CHANGESPERWEEK = ?, TYPEOFRENT = ?, INVOICEFREQUENCYNUMBER = ?, MAXINVENTORY = ?, CONTRACTCOEFFICIENT = ?, SIZEBILLINGGROUP_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRentPrice obj, long sysUserID) throws Exception {
		// The new id is set on obj before the insert, so obj keeps it even when executeUpdate
		// fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRENTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRentPrice obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 14 and returns 15, the id placeholder in STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of 0 means no row with this id, and it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerRentPrice obj, long sysUserID, int idx) throws SQLException {
		// Without a product line, PRODUCTLISTPERCUSTOMER_ID is written as NULL.
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		stmt.setInt(idx++, obj.getChangesPerWeek());
		stmt.setInt(idx++, obj.getTypeOfRent());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		stmt.setLong(idx++, obj.getMaxInventory());
		// getCoefficient fills the CONTRACTCOEFFICIENT column, and readDataIntoObject reads that
		// column back into setCoefficient.
		stmt.setDouble(idx++, obj.getCoefficient());
		// The size billing group is optional, and a missing one is written as NULL rather than as
		// id 0.
		if (obj.getSizeBillingGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeBillingGroup().getID());
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// SYSTEMUSER_ID and TIMESTAMP come from sysUserID and the clock, not from obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRentPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the id, so the fields are read from column 2 on.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerRentPrice obj, int idx) throws SQLException {
		long productListPerCustomerID = rs.getLong(idx++);
		// wasNull reports on the getLong just before it, so each id read and its wasNull check
		// must stay adjacent; NULL gives null.
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setTypeOfRent(rs.getInt(idx++));
		obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
		obj.setMaxInventory(rs.getLong(idx++));
		obj.setCoefficient(rs.getDouble(idx++));
		long sizeBillingGroupID = rs.getLong(idx++);
		// The same pattern applies for the size billing group: a NULL column sets null instead of
		// a group with id 0.
		obj.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(sizeBillingGroupID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Copies all rent prices of one customer product line to another.
	 */
	public void copyCustomerRentPrice(long fromPlpcID, long toPlpcID) throws ServerArchipelException {
		// Eight columns are named for copying: price, start date and the six rent terms. Creation,
		// ratification and last-writer columns are not among them.
		PricePDSupport.copyRows("CUSTOMERRENTPRICE", "PRODUCTLISTPERCUSTOMER_ID", "PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER, MAXINVENTORY, CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID", fromPlpcID, toPlpcID);
	}
}
