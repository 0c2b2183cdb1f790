package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;

public class UniqueItemFlag extends PersistentObjectDesc implements IPOChild {

	private char dbFlag;
	private String code;
	private short flagType;
	private String freeText;
	private Date startDate;
	private TreatmentType treatmentType;
	private long uniqueItemID;
	private boolean forLostAndFound;
	private boolean autoFlag;
	private String autoNotSelectableFlag;
	private ArrayList<DescriptionObject> allDescriptions;

	public UniqueItemFlag() {
		this(-1);
	}

	public UniqueItemFlag(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public short getFlagType() {
		return flagType;
	}

	public void setFlagType(short flagType) {
		this.flagType = flagType;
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

	public void setAutoFlag(boolean autoFlag) {
		this.autoFlag = autoFlag;
	}

	public void setAutoNotSelectableFlag(String autoNotSelectableFlag) {
		this.autoNotSelectableFlag = autoNotSelectableFlag;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}
}
