/*
 * Reads one row into read-only fields: a customer, a product and a size, with their codes, a week
 * count, an fmID and a flag delay. Only the ResultSet constructor fills these fields.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DTOUniqueItemForAutoReplacementFlag extends PersistentObject {

	private int calcWeeks;
	private long customerID;
	private String customerName;
	private long customerNumber;
	private int flagDelay;
	private long fmID;
	private String productCode;
	private long productID;
	private String sizeCode;
	private long sizeID;

	public DTOUniqueItemForAutoReplacementFlag() {
		this(-1);
	}

	public DTOUniqueItemForAutoReplacementFlag(long id) {
		super(id);
	}

	public int getCalcWeeks() {
		return calcWeeks;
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

	public int getFlagDelay() {
		return flagDelay;
	}

	public long getFmID() {
		return fmID;
	}

	public String getProductCode() {
		return productCode;
	}

	public long getProductID() {
		return productID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public long getSizeID() {
		return sizeID;
	}

	/**
	 * Reads a row of customer ID, number and name, product and size IDs, calculation weeks, product and size codes, finishing method ID and flag delay.
	 */
	public DTOUniqueItemForAutoReplacementFlag(ResultSet rs) throws SQLException {
		// this() sets the PersistentObject id to -1, so instances read from the database carry no
		// row id. Unlike the other row readers here, column 1 feeds only customerID.
		this();
		customerID = rs.getLong(1);
		customerNumber = rs.getLong(2);
		customerName = rs.getString(3);
		productID = rs.getLong(4);
		sizeID = rs.getLong(5);
		// calcWeeks and flagDelay come through getInt, so a SQL NULL in column 6 or 10 reads as 0
		// and cannot be told apart from a stored zero.
		calcWeeks = rs.getInt(6);
		productCode = rs.getString(7);
		sizeCode = rs.getString(8);
		fmID = rs.getLong(9);
		flagDelay = rs.getInt(10);
	}
}
