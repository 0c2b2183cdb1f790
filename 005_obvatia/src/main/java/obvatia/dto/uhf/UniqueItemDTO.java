/*
 * Describes one unique item by its ID code, with flags for whether it exists and whether the code
 * matched a primary or secondary ID, plus a user ID and a timestamp; ScannedItemsDTO collects
 * these per batch.
 */
package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class UniqueItemDTO extends PersistentObject {

	private String idCode;
	/**
	 * Has a getter but no setter in this class, so it keeps its default false unless changed from
	 * elsewhere.
	 */
	private boolean containerTag;
	private boolean existsUniqueItem;
	private boolean hasMatchInPrimaryId;
	private boolean hasMatchInSecondaryId;
	private long systemUserId;
	/**
	 * A java.sql.Timestamp, so the value can keep fractions of a second down to nanoseconds.
	 */
	private Timestamp timestampObj;

	public UniqueItemDTO() {
		// -1 is handed to PersistentObject as the ID.
		this(-1);
	}

	public UniqueItemDTO(long id) {
		super(id);
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setExistsUniqueItem(boolean existsUniqueItem) {
		this.existsUniqueItem = existsUniqueItem;
	}

	public void setHasMatchInPrimaryId(boolean hasMatchInPrimaryId) {
		this.hasMatchInPrimaryId = hasMatchInPrimaryId;
	}

	public void setHasMatchInSecondaryId(boolean hasMatchInSecondaryId) {
		this.hasMatchInSecondaryId = hasMatchInSecondaryId;
	}

	public void setSystemUserId(long systemUserId) {
		this.systemUserId = systemUserId;
	}

	public void setTimestampObj(Timestamp timestampObj) {
		this.timestampObj = timestampObj;
	}

	public Timestamp getTimestampObj() {
		return timestampObj;
	}
}
