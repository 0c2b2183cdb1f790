/*
 * Turns the conditions of a SelectionCriteria into typed fields. Each field is looked up by its
 * own name as a string key, converted and stored, and the stay list is taken as passed. value()
 * fetches a condition's raw value and longValue() turns it into a long: a missing or non-numeric
 * value becomes -1, and a missing flag becomes false. After construction the object is only read
 * through getters.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.RagReason;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class RagInBatchSelectionDTO extends PersistentObject {

	/**
	 * Every long and int selection field, ids and min/max numbers alike, ends up -1 when its
	 * condition is absent, null or not a Number.
	 */
	private long customerRelatedID;
	private long customerStockRelatedID;
	private Flag flag;
	private int flagType;
	/**
	 * Holds the very ArrayList passed to the constructor, so later changes to that list show
	 * through getIncludedStayList.
	 */
	private List<Stay> includedStayList;
	private long locationID;
	private long maxCustomerNo;
	private Date maxDate;
	private long maxDepartmentNo;
	private Date maxFlagDate;
	private Date maxLastScannedDate;
	private String maxProductCode;
	private String maxQualityGradeCode;
	private String maxSizeCode;
	private long maxWearerEmpNo;
	private long maxWearerNo;
	private long minCustomerNo;
	private Date minDate;
	private long minDepartmentNo;
	private Date minFlagDate;
	private Date minLastScannedDate;
	private String minProductCode;
	private String minQualityGradeCode;
	private String minSizeCode;
	private long minWearerEmpNo;
	private long minWearerNo;
	private int poolType;
	private RagReason ragReason;
	private int stockType;
	private boolean includeAssigned;
	private boolean includeReturned;
	private boolean ragNonPoolItems;
	private boolean ragNonUnique;
	private boolean ragPoolItems;
	private boolean ragStockItems;
	private boolean ragUnique;

	public RagInBatchSelectionDTO() {
		this(-1);
	}

	public RagInBatchSelectionDTO(long id) {
		super(id);
	}

	public long getCustomerRelatedID() {
		return customerRelatedID;
	}

	public long getCustomerStockRelatedID() {
		return customerStockRelatedID;
	}

	public Flag getFlag() {
		return flag;
	}

	public int getFlagType() {
		return flagType;
	}

	public List<Stay> getIncludedStayList() {
		return includedStayList;
	}

	public long getLocationID() {
		return locationID;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public long getMaxDepartmentNo() {
		return maxDepartmentNo;
	}

	public Date getMaxFlagDate() {
		return maxFlagDate;
	}

	public Date getMaxLastScannedDate() {
		return maxLastScannedDate;
	}

	public String getMaxProductCode() {
		return maxProductCode;
	}

	public String getMaxQualityGradeCode() {
		return maxQualityGradeCode;
	}

	public String getMaxSizeCode() {
		return maxSizeCode;
	}

	public long getMaxWearerEmpNo() {
		return maxWearerEmpNo;
	}

	public long getMaxWearerNo() {
		return maxWearerNo;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	public Date getMinDate() {
		return minDate;
	}

	public long getMinDepartmentNo() {
		return minDepartmentNo;
	}

	public Date getMinFlagDate() {
		return minFlagDate;
	}

	public Date getMinLastScannedDate() {
		return minLastScannedDate;
	}

	public String getMinProductCode() {
		return minProductCode;
	}

	public String getMinQualityGradeCode() {
		return minQualityGradeCode;
	}

	public String getMinSizeCode() {
		return minSizeCode;
	}

	public long getMinWearerEmpNo() {
		return minWearerEmpNo;
	}

	public long getMinWearerNo() {
		return minWearerNo;
	}

	public int getPoolType() {
		return poolType;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public int getStockType() {
		return stockType;
	}

	public boolean isIncludeAssigned() {
		return includeAssigned;
	}

	public boolean isIncludeReturned() {
		return includeReturned;
	}

	public boolean isRagNonPoolItems() {
		return ragNonPoolItems;
	}

	public boolean isRagNonUnique() {
		return ragNonUnique;
	}

	public boolean isRagPoolItems() {
		return ragPoolItems;
	}

	public boolean isRagStockItems() {
		return ragStockItems;
	}

	public boolean isRagUnique() {
		return ragUnique;
	}

	/**
	 * The selection made in the rag in batch dialog: each value is the one of the condition named
	 * like the field, and the stays are those the items may be in.
	 */
	public RagInBatchSelectionDTO(SelectionCriteria sc, ArrayList<Stay> stays) {
		// this() first gives PersistentObject the id -1; the selection itself never sets an id.
		this();
		// Each string key must equal the field name that the criteria were built with. A mismatch
		// still compiles and silently yields -1, null or false.
		this.customerRelatedID = longValue(sc, "customerRelatedID");
		this.customerStockRelatedID = longValue(sc, "customerStockRelatedID");
		this.flag = (Flag) value(sc, "flag");
		// The int fields narrow the long. A condition holding 3 gives 3, an absent one gives -1,
		// and a value beyond the int range keeps only its low 32 bits.
		this.flagType = (int) longValue(sc, "flagType");
		this.includedStayList = stays;
		this.locationID = longValue(sc, "locationID");
		this.maxCustomerNo = longValue(sc, "maxCustomerNo");
		// Object casts let null through, so a missing date or code stays null. A condition holding
		// another type throws ClassCastException, for example a java.util.Date that is not a
		// java.sql.Date.
		this.maxDate = (Date) value(sc, "maxDate");
		this.maxDepartmentNo = longValue(sc, "maxDepartmentNo");
		this.maxFlagDate = (Date) value(sc, "maxFlagDate");
		this.maxLastScannedDate = (Date) value(sc, "maxLastScannedDate");
		this.maxProductCode = (String) value(sc, "maxProductCode");
		this.maxQualityGradeCode = (String) value(sc, "maxQualityGradeCode");
		this.maxSizeCode = (String) value(sc, "maxSizeCode");
		this.maxWearerEmpNo = longValue(sc, "maxWearerEmpNo");
		this.maxWearerNo = longValue(sc, "maxWearerNo");
		this.minCustomerNo = longValue(sc, "minCustomerNo");
		this.minDate = (Date) value(sc, "minDate");
		this.minDepartmentNo = longValue(sc, "minDepartmentNo");
		this.minFlagDate = (Date) value(sc, "minFlagDate");
		this.minLastScannedDate = (Date) value(sc, "minLastScannedDate");
		this.minProductCode = (String) value(sc, "minProductCode");
		this.minQualityGradeCode = (String) value(sc, "minQualityGradeCode");
		this.minSizeCode = (String) value(sc, "minSizeCode");
		this.minWearerEmpNo = longValue(sc, "minWearerEmpNo");
		this.minWearerNo = longValue(sc, "minWearerNo");
		this.poolType = (int) longValue(sc, "poolType");
		this.ragReason = (RagReason) value(sc, "ragReason");
		this.stockType = (int) longValue(sc, "stockType");
		// Boolean.TRUE.equals is true only for a Boolean true value. A missing condition, a null
		// value or the String "true" all give false.
		this.includeAssigned = Boolean.TRUE.equals(value(sc, "includeAssigned"));
		this.includeReturned = Boolean.TRUE.equals(value(sc, "includeReturned"));
		this.ragNonPoolItems = Boolean.TRUE.equals(value(sc, "ragNonPoolItems"));
		this.ragNonUnique = Boolean.TRUE.equals(value(sc, "ragNonUnique"));
		this.ragPoolItems = Boolean.TRUE.equals(value(sc, "ragPoolItems"));
		this.ragStockItems = Boolean.TRUE.equals(value(sc, "ragStockItems"));
		this.ragUnique = Boolean.TRUE.equals(value(sc, "ragUnique"));
	}

	/**
	 * Returns null both when no condition exists for the field and when the condition's value is
	 * null, so callers cannot tell the two cases apart.
	 */
	private static Object value(SelectionCriteria sc, String field) {
		SelectionCriteria.ConditionObject condition = sc.getConditionForField(field);
		return condition == null ? null : condition.getValue();
	}

	private static long longValue(SelectionCriteria sc, String field) {
		Object value = value(sc, field);
		// Any Number is accepted and truncated by longValue: an Integer 42 gives 42, and a Double
		// 7.9 gives 7. Anything else, null included, gives -1.
		return value instanceof Number ? ((Number) value).longValue() : -1;
	}
}
