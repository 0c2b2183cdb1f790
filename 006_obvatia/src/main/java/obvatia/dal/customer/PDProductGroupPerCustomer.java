/*
 * Maps ProductGroupPerCustomer objects to PRODUCTGROUPPERCUSTOMER rows. Each row links a customer
 * to a product group with an active flag and an optional custom code and description. create,
 * store and loadInfo use the SQL strings set in the constructor and share bind and
 * readDataIntoObject, which must follow the column order of TABLE_FIELDS. The other methods run
 * their own SQL on the current Transaction connection: an existence check for a pair, an insert
 * that adds a missing pair derived from a customer product line, a check that the customer's
 * default invoice business unit handles the product group's activity, and a bulk deactivation per
 * customer, optionally limited to one activity.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> {

	public PDProductGroupPerCustomer() {
		// Column order is the ID, then the seven columns that bind writes and readDataIntoObject
		// reads. create fills parameter 1 plus 2..8 to match the eight placeholders, while store
		// fills 1..7 and puts the ID at 8.
		TABLE_FIELDS = "PRODUCTGROUPPERCUSTOMER_ID, CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE, CUSTOMCODE, CUSTOMDESCRITPION, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUPPERCUSTOMER_ID = ?";
		CREATE = "insert into PRODUCTGROUPPERCUSTOMER (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update PRODUCTGROUPPERCUSTOMER set CUSTOMER_ID = ?, PRODUCTGROUP_ID = ?, ACTIVE = ?, CUSTOMCODE = ?, CUSTOMDESCRITPION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUPPERCUSTOMER_ID = ?";
		REMOVE = "delete from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUPPERCUSTOMER_ID = ?";
		// The for update clause keeps the row locked until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUPPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception {
		// The ID is set on obj before the insert, so the caller sees it on return.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTGROUPPERCUSTOMER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row is reported with vendor code 1403, the code this class uses for a missing
		// row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds seven columns starting at idx and returns the next index. Missing customer or group
	 * references become NULL, and the timestamp is always the current time.
	 */
	private int bind(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID, int idx) throws SQLException {
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getProductGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductGroup().getID());
		}
		// The boolean is stored as the text 'Y' or 'N', and readDataIntoObject reads it back the
		// same way.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroupPerCustomer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductGroupPerCustomer obj, int idx) throws SQLException {
		long customerID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull decides between null and a stub that carries only
		// the ID.
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long productGroupID = rs.getLong(idx++);
		obj.setProductGroup(rs.wasNull() ? null : new ProductGroup(productGroupID));
		// Any value but 'Y', NULL included, reads as inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCustomCode(rs.getString(idx++));
		obj.setCustomDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public boolean existsProductGroupPerCustomer(long productGroupID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUP_ID = ? and CUSTOMER_ID = ?");
			stmt.setLong(1, productGroupID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// Only the presence of a row matters, so duplicates for the pair still give true. If
			// the handler returns after a failure, the method gives false.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Gives the customer of the product line the product group of its product when the customer
	 * does not have it yet.
	 */
	public void createProductGroupForDestinationPLPC(ProductListPerCustomer plpc, long sysUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The not exists subquery skips the insert when the customer already has the product's
			// group, so repeated calls add at most one row. A missing product or customer inserts
			// nothing and raises no error. The ID comes from a database sequence instead of
			// getTableNextID as in create, and the custom code and description columns are left
			// out of the insert.
			stmt = con.prepareStatement("insert into PRODUCTGROUPPERCUSTOMER (PRODUCTGROUPPERCUSTOMER_ID, CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
					+ " select SEQ_PRODUCTGROUPPERCUSTOMER.nextval, C.CUSTOMER_ID, P.PRODUCTGROUP_ID, 'Y', ?, ? from PRODUCT P, CUSTOMER C "
					+ " where P.PRODUCT_ID = ? and C.CUSTOMER_ID = ? and not exists (select 1 from PRODUCTGROUPPERCUSTOMER PGC "
					+ " where PGC.CUSTOMER_ID = C.CUSTOMER_ID and PGC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID)");
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// plpc must carry a product, or this dereference fails before the statement runs.
			stmt.setLong(3, plpc.getProduct().getID());
			stmt.setLong(4, plpc.getCustomerID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the default invoice business unit of the customer of the product line handles
	 * the activity of the product's product group.
	 */
	public boolean doesBusinessUnitActivityExists(ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// All joins are inner equality joins, so a customer without a default invoice business
			// unit, or a product group without an activity, gives false.
			stmt = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES BUA, CUSTOMER C, PRODUCT P, PRODUCTGROUP PG "
					+ " where C.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
					+ " and BUA.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID and BUA.ACTIVITY_ID = PG.ACTIVITY_ID");
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Makes the customer's product groups of the activity (all of them when activity is null)
	 * inactive.
	 */
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Activity activity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The activity clause and its placeholder are added together, so parameter 4 is bound
			// only when the clause is present.
			stmt = con.prepareStatement("update PRODUCTGROUPPERCUSTOMER set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? "
					+ (activity != null ? " and PRODUCTGROUP_ID in (select PRODUCTGROUP_ID from PRODUCTGROUP where ACTIVITY_ID = ?)" : ""));
			// The audit user comes from the inherited getSysUserID, not from a caller argument.
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, customer.getID());
			if (activity != null) {
				stmt.setLong(4, activity.getID());
			}
			int rows = stmt.executeUpdate();
			// The listener is optional. The row count includes rows that were already inactive,
			// because the update does not filter on ACTIVE.
			if (proxyPL != null) {
				proxyPL.setMessage("Product groups of customer " + customer.getNumber() + " made inactive: " + rows);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
