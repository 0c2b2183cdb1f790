package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RagReason;

import java.sql.Date;
import java.util.List;

public class RagInBatchSelectionDTO extends PersistentObject {

	private long customerRelatedID;
	private long customerStockRelatedID;
	private Flag flag;
	private int flagType;
	private List includedStayList;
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

	public List getIncludedStayList() {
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
}
