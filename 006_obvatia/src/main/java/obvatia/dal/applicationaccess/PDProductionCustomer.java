/*
 * Maps production customers to rows of PRODUCTIONCUSTOMER, and looks them up by distribution point
 * and by internal customer number. The constructor fills the inherited CREATE, STORE, LOAD and
 * REMOVE texts, and loadInfo, create and store bind values in the order those texts declare. read
 * and bind share one column order, DISTRIBUTIONPOINT_ID through TIMESTAMP. create binds the new ID
 * in front of these columns at position 1, and store binds it after the last value for its where
 * clause. readID turns a missing reference into -1 when reading, and setID writes it back as SQL
 * NULL.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ProductionCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DistributionPointInfoDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The production customer of a distribution point (linen): the internal customer number the production uses
 * for it, and how its goods are loaded and stickered.
 */
@Repository
public class PDProductionCustomer extends PersistenceDelegate<ProductionCustomer> {

	/**
	 * Column 1 must stay the ID, and the other columns must stay in the order read consumes them
	 * from column 2 on.
	 */
	private static final String SELECT = "select PRODUCTIONCUSTOMER_ID, DISTRIBUTIONPOINT_ID, INTERNALCUSTOMERNUMBER, DIRECTLOAD, PRINTUBSTICKER, BUSINESSUNIT_ID, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from PRODUCTIONCUSTOMER";

	public PDProductionCustomer() {
		// There are ten placeholders: create binds the ID to the first, and bind fills positions 2
		// to 10 with the nine other values.
		CREATE = "insert into PRODUCTIONCUSTOMER (PRODUCTIONCUSTOMER_ID, DISTRIBUTIONPOINT_ID, INTERNALCUSTOMERNUMBER, DIRECTLOAD, PRINTUBSTICKER, BUSINESSUNIT_ID, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		// The ID placeholder comes tenth, which is the index bind returns after nine values
		// starting at 1.
		STORE = "update PRODUCTIONCUSTOMER set DISTRIBUTIONPOINT_ID = ?, INTERNALCUSTOMERNUMBER = ?, DIRECTLOAD = ?, PRINTUBSTICKER = ?, BUSINESSUNIT_ID = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTIONCUSTOMER_ID = ?";
		LOAD = SELECT + " where PRODUCTIONCUSTOMER_ID = ?";
		REMOVE = "delete from PRODUCTIONCUSTOMER where PRODUCTIONCUSTOMER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductionCustomer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException rather than leaving the object with only its
			// ID.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// The result set and the passed-in statement both go to DbUtils.close, also when the
			// not-found exception is thrown.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, ProductionCustomer obj) throws SQLException {
		// Column 1 is skipped because the caller has already given the object its ID.
		int index = 2;
		// readID advances index, so index - 1 reads the same column again. A NULL (read as -1) or
		// an ID of 0 gives no distribution point, while 42 gives a DistributionPointInfoDTO with
		// ID 42.
		obj.setDistributionPoint(readID(rs, index++) > 0 ? new DistributionPointInfoDTO(rs.getLong(index - 1)) : null);
		obj.setInternalCustomerNumber(rs.getLong(index++));
		// Only the exact string "Y" is true; "N", NULL or any other text reads as false.
		obj.setDirectLoad("Y".equals(rs.getString(index++)));
		obj.setPrintUBSticker("Y".equals(rs.getString(index++)));
		obj.setBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setCreationUserID(rs.getLong(index++));
		obj.setCreationTimestamp(rs.getTimestamp(index++));
		obj.setSystemUserID(rs.getLong(index++));
		// The last column uses index without incrementing it.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * getLong yields 0 for SQL NULL, so wasNull is checked to tell a missing reference (-1) apart
	 * from a stored 0.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Zero and negative IDs, including the -1 that bind passes for a null reference, are
		// written as SQL NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(ProductionCustomer obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ProductionCustomer obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert runs, so the object holds it even if
		// executeUpdate then throws.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTIONCUSTOMER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductionCustomer obj, long sysUserID) throws Exception {
		// bind returns the next free index (10 here), which is the where clause's ID placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// An update that hits no row, such as one for a deleted ID, fails with the same not-found
		// exception as loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the index after the last value bound: starting from 2 it binds positions 2 to 10 and
	 * returns 11, and starting from 1 it returns 10. The creation user and creation timestamp come
	 * from the object, while the system user is the passed sysUserID.
	 */
	private static int bind(PreparedStatement stmt, ProductionCustomer obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getDistributionPoint() == null ? -1 : obj.getDistributionPoint().getID());
		stmt.setLong(index++, obj.getInternalCustomerNumber());
		stmt.setString(index++, obj.isDirectLoad() ? "Y" : "N");
		stmt.setString(index++, obj.isPrintUBSticker() ? "Y" : "N");
		setID(stmt, index++, obj.getBusinessUnit() == null ? -1 : obj.getBusinessUnit().getID());
		stmt.setLong(index++, obj.getCreationUserID());
		stmt.setTimestamp(index++, obj.getCreationTimestamp());
		stmt.setLong(index++, sysUserID);
		// The row timestamp is always the current time at binding, whatever the object holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The production customer of the distribution point, null when it has none.
	 */
	public ProductionCustomer getProductionCustomerDetailsForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// The ID from column 1 goes to the constructor, and read fills in the rest.
		return SqlRunner.first(SELECT + " where DISTRIBUTIONPOINT_ID = ?", rs -> {
			ProductionCustomer customer = new ProductionCustomer(rs.getLong(1));
			read(rs, customer);
			return customer;
		}, distributionPointID);
	}

	public void removeProductionCustomerPerDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// Removes every row of the distribution point, whether there are none, one or several.
		SqlRunner.update("delete from PRODUCTIONCUSTOMER where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/**
	 * Takes the internal customer number and the loading and sticker settings of the distribution
	 * point.
	 */
	public void storeProductionCustomerDetailsPerDistributionPoint(DistributionPoint distributionPoint) throws ServerArchipelException {
		// Only the customer number, the two flags and the audit columns change; the business unit
		// and the creation columns stay as they are. Every row of the distribution point is
		// updated, and the system user comes from getSysUserID here.
		SqlRunner.update("update PRODUCTIONCUSTOMER set INTERNALCUSTOMERNUMBER = ?, DIRECTLOAD = ?, PRINTUBSTICKER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where DISTRIBUTIONPOINT_ID = ?", distributionPoint.getInternalCustomerNo(), distributionPoint.isDirectLoad() ? "Y" : "N",
				distributionPoint.isPrintUBSticker() ? "Y" : "N", getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), distributionPoint.getID());
	}

	/**
	 * The distribution point (with its number, department and customer numbers) that has the
	 * internal customer number, null when there is none.
	 */
	public DistributionPoint getDistributionPointForInternalCustomerNo(long internalCustomerNumber) throws ServerArchipelException {
		// The joins are inner joins, so a production customer whose distribution point, department
		// or customer row is missing is not found.
		return SqlRunner.first("select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER "
				+ "from PRODUCTIONCUSTOMER P join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "where P.INTERNALCUSTOMERNUMBER = ?", rs -> {
					// Only IDs and numbers are filled in on the distribution point, the department
					// and the customer.
					DistributionPoint point = new DistributionPoint(rs.getLong(1));
					point.setDistributionPointNumber(rs.getLong(2));
					Department department = new Department(rs.getLong(3));
					department.setNumber(rs.getLong(4));
					Customer customer = new Customer(rs.getLong(5));
					customer.setNumber(rs.getLong(6));
					department.setCustomer(customer);
					point.setDepartment(department);
					return point;
				}, internalCustomerNumber);
	}

}
