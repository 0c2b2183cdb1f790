/*
 * Built in one step from seventeen constructor arguments, the id plus sixteen fields, and read
 * after that through one getter per field. There are no setters, so every value is fixed when the
 * object is constructed.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * An item in a stock room location as listed for stock correction.
 */
public class DTOUniqueItemInfoForCorrection extends PersistentObject {

	/**
	 * Field order mirrors the constructor's parameter order. Several neighbouring parameters share
	 * a type, such as the three ints, productCode and productDescription, and the id and code
	 * pairs, so swapped arguments still compile and show up only as wrong values.
	 */
	private String primaryID;
	/**
	 * lastOnStockDate is a java.sql.Date, which keeps only the day. lastStockInventoryScan, by
	 * contrast, is a Timestamp that also keeps the time of day.
	 */
	private Date lastOnStockDate;
	private int daysInStockPrevious;
	private int daysInCircPrevIssue;
	private int washesTotal;
	/**
	 * scanned and outOfService are primitives, so they are always true or false. A nullable source
	 * value has to be resolved before construction.
	 */
	private boolean scanned;
	private String secondaryID;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeDefinitionID;
	private String sizeCode;
	private long qualityGradeID;
	private String qualityGradeCode;
	private Timestamp lastStockInventoryScan;
	private boolean outOfService;

	/**
	 * Assigns each argument to the field of the same name without any checks. Strings and dates
	 * may be null and are stored as passed.
	 */
	public DTOUniqueItemInfoForCorrection(long id, String primaryID, Date lastOnStockDate, int daysInStockPrevious, int daysInCircPrevIssue, int washesTotal, boolean scanned, String secondaryID, long productID, String productCode, String productDescription, long sizeDefinitionID, String sizeCode, long qualityGradeID, String qualityGradeCode, Timestamp lastStockInventoryScan, boolean outOfService) {
		super(id);
		this.primaryID = primaryID;
		this.lastOnStockDate = lastOnStockDate;
		this.daysInStockPrevious = daysInStockPrevious;
		this.daysInCircPrevIssue = daysInCircPrevIssue;
		this.washesTotal = washesTotal;
		this.scanned = scanned;
		this.secondaryID = secondaryID;
		this.productID = productID;
		this.productCode = productCode;
		this.productDescription = productDescription;
		this.sizeDefinitionID = sizeDefinitionID;
		this.sizeCode = sizeCode;
		this.qualityGradeID = qualityGradeID;
		this.qualityGradeCode = qualityGradeCode;
		this.lastStockInventoryScan = lastStockInventoryScan;
		this.outOfService = outOfService;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public Date getLastOnStockDate() {
		return lastOnStockDate;
	}

	public int getDaysInStockPrevious() {
		return daysInStockPrevious;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public boolean isScanned() {
		return scanned;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public long getProductID() {
		return productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public Timestamp getLastStockInventoryScan() {
		return lastStockInventoryScan;
	}

	public boolean isOutOfService() {
		return outOfService;
	}
}
