/*
 * Extends Flag with the date a flag starts on a unique item, a free text, a treatment type, the id
 * of that item, and the dbFlag char that IPOChild requires.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;

/**
 * A flag put on a unique item, from its start date, with a free text.
 */
public class UniqueItemFlag extends Flag implements IPOChild {

	private char dbFlag;
	private String freeText;
	private Date startDate;
	private TreatmentType treatmentType;
	/**
	 * A plain id, so it is 0 until set.
	 */
	private long uniqueItemID;
	private boolean forLostAndFound;

	public UniqueItemFlag() {
		this(-1);
	}

	public UniqueItemFlag(long id) {
		super(id);
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public boolean isForLostAndFound() {
		return forLostAndFound;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Copies only the ID, code and flag type from the given Flag. treatmentType stays null,
	 * uniqueItemID stays 0, forLostAndFound stays false and dbFlag stays the zero char. A null
	 * flag throws NullPointerException at flag.getID().
	 */
	public UniqueItemFlag(Flag flag, Date startDate, String freeText) {
		this(flag.getID());
		setCode(flag.getCode());
		setFlagType(flag.getFlagType());
		this.startDate = startDate;
		this.freeText = freeText;
	}
}
