/*
 * Maps one JDBC row that links a unique item to its customer into read-only fields. Only the
 * ResultSet constructor fills them; the other two constructors leave every field at its default.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DTOUniqueItemCustomer extends PersistentObject {

	private long customerID;
	private String customerName;
	private long customerNumber;
	private String primaryID;
	private long uniqueItemID;

	public DTOUniqueItemCustomer() {
		this(-1);
	}

	public DTOUniqueItemCustomer(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	/**
	 * Reads a row of unique item ID, primary ID, customer number, name and customer ID.
	 */
	public DTOUniqueItemCustomer(ResultSet rs) throws SQLException {
		// Column 1 is read twice, once as the PersistentObject id and once as uniqueItemID, so the
		// two always hold the same value. A SQL NULL in column 3 or 5 becomes 0, because getLong
		// returns a primitive.
		this(rs.getLong(1));
		uniqueItemID = rs.getLong(1);
		primaryID = rs.getString(2);
		customerNumber = rs.getLong(3);
		customerName = rs.getString(4);
		customerID = rs.getLong(5);
	}
}
