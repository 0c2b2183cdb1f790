package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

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
}
