/*
 * Maps customer weight prices to and from CUSTOMERWEIGHTPRICE for the generic PersistenceDelegate
 * machinery. Writes go through create or store and then the shared bind, and reads go through
 * loadInfo and readDataIntoObject, all in the column order of TABLE_FIELDS. A row links to a
 * weighing category per customer, which may be NULL, and stores its soil flag as Y or N.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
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
public class PDCustomerWeightPrice extends PersistenceDelegate<CustomerWeightPrice> {

	public PDCustomerWeightPrice() {
		TABLE_FIELDS = "CUSTOMERWEIGHTPRICE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SOIL, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?";
		// getParams(10) matches the ten columns, with the ID bound first by create and the rest by
		// bind.
		CREATE = "insert into CUSTOMERWEIGHTPRICE (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update CUSTOMERWEIGHTPRICE set WEIGHINGCATEGPERCUSTOMER_ID = ?, SOIL = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWEIGHTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWEIGHTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID) throws Exception {
		// Placeholders 1 to 9 are filled by bind, which returns 10 for the where-clause ID; if no
		// row is updated, an SQLException follows.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the index after the last bound column so callers can append the ID; a null category
	 * is bound as SQL NULL, and sysUserID and the current time fill the audit columns.
	 */
	private int bind(PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getWeighingCategoryPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWeighingCategoryPerCustomer().getID());
		}
		// Soil is stored as the text Y or N, and readDataIntoObject reverses this.
		stmt.setString(idx++, obj.isSoil() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWeightPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starting at 2 skips the ID column that LOAD selects first.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerWeightPrice obj, int idx) throws SQLException {
		long weighingCategoryPerCustomerID = rs.getLong(idx++);
		// A NULL category reads as 0 from getLong, so wasNull is checked to keep it null.
		obj.setWeighingCategoryPerCustomer(rs.wasNull() ? null : new WeighingCategoryPerCustomer(weighingCategoryPerCustomerID));
		// Any value other than an exact Y, including NULL, reads as false.
		obj.setSoil("Y".equals(rs.getString(idx++)));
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
