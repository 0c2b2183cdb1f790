/*
 * Reads a unique item's id, primary ID and type from one JDBC row into read-only fields, keyed as
 * a PersistentObject by that same id.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DTOUniqueItemForMBYO extends PersistentObject {

	private String primaryID;
	private long uniqueItemID;
	private int uniqueItemType;

	public DTOUniqueItemForMBYO() {
		this(-1);
	}

	public DTOUniqueItemForMBYO(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public int getUniqueItemType() {
		return uniqueItemType;
	}

	/**
	 * Reads a row of unique item ID, primary ID and pool item type.
	 */
	public DTOUniqueItemForMBYO(ResultSet rs) throws SQLException {
		// Column 1 supplies both the PersistentObject id and uniqueItemID. Column 3 goes through
		// getInt, so a NULL there becomes 0.
		this(rs.getLong(1));
		uniqueItemID = rs.getLong(1);
		primaryID = rs.getString(2);
		uniqueItemType = rs.getInt(3);
	}
}
