package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DTOUniqueItemSeasonFlag extends PersistentObject {

	private String seasonCode;
	private long seasonID;
	private String seasonTypeDescr;
	private Date startDateForUniqueItemFlagEndSeason;
	private Date startDateForUniqueItemFlagStartSeason;
	private long stayID;
	private long uniqueItemID;

	public DTOUniqueItemSeasonFlag() {
		this(-1);
	}

	public DTOUniqueItemSeasonFlag(long id) {
		super(id);
	}

	public String getSeasonCode() {
		return seasonCode;
	}

	public long getSeasonID() {
		return seasonID;
	}

	public String getSeasonTypeDescr() {
		return seasonTypeDescr;
	}

	public Date getStartDateForUniqueItemFlagEndSeason() {
		return startDateForUniqueItemFlagEndSeason;
	}

	public Date getStartDateForUniqueItemFlagStartSeason() {
		return startDateForUniqueItemFlagStartSeason;
	}

	public long getStayID() {
		return stayID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	/**
	 * Reads a row of unique item ID, season ID and code, stay ID, the start dates of the start and end of season flags and the season type description.
	 */
	public DTOUniqueItemSeasonFlag(ResultSet rs) throws SQLException {
		// Column 1 sets both the object ID and uniqueItemID.
		this(rs.getLong(1));
		uniqueItemID = rs.getLong(1);
		seasonID = rs.getLong(2);
		seasonCode = rs.getString(3);
		stayID = rs.getLong(4);
		// Column 5 is the start-of-season flag date and column 6 the end-of-season one. getDate
		// returns null for SQL NULL.
		startDateForUniqueItemFlagStartSeason = rs.getDate(5);
		startDateForUniqueItemFlagEndSeason = rs.getDate(6);
		seasonTypeDescr = rs.getString(7);
	}
}
