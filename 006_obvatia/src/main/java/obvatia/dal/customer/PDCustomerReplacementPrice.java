/*
 * Maps CUSTOMERREPLACEMENTPRICE rows to CustomerReplacementPrice objects for the
 * PersistenceDelegate base, whose SQL texts the constructor sets. A row belongs to a customer and
 * may point to a product, a size definition and a size billing group, each written as its id or
 * NULL. bind writes the eleven columns after the id for both create and store and stamps the
 * caller and the current time. create puts the new id first, and store puts it last for the where
 * clause. readDataIntoObject reads the same order back, turning a NULL reference into null.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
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
public class PDCustomerReplacementPrice extends PersistenceDelegate<CustomerReplacementPrice> {

	public PDCustomerReplacementPrice() {
		TABLE_FIELDS = "CUSTOMERREPLACEMENTPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ?";
		// Twelve placeholders for the twelve columns; bind supplies the eleven after the id.
		CREATE = "insert into CUSTOMERREPLACEMENTPRICE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CUSTOMERREPLACEMENTPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SIZEBILLINGGROUP_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERREPLACEMENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID) throws Exception {
		// obj is given the new id before the insert runs, so it holds that id even if
		// executeUpdate fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERREPLACEMENTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 11 and returns 12, the id placeholder of STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the id is absent, and it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID, int idx) throws SQLException {
		// The customer id is always bound as a number, while the three references after it may
		// each be NULL.
		stmt.setLong(idx++, obj.getCustomerID());
		// Each optional reference is written as NULL when absent, which keeps getID from being
		// called on null.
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
		// The last-writer columns take the sysUserID argument and the current time, and obj's own
		// values are left as they were.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReplacementPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the id, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerReplacementPrice obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		long productID = rs.getLong(idx++);
		// Each wasNull checks the getLong just before it, so the reads and checks must stay in
		// pairs; a NULL column gives null rather than an object with id 0.
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long sizeBillingGroupID = rs.getLong(idx++);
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
}
