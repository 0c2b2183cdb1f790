/*
 * Holds one row of department stock status for web use. The row carries department and
 * distribution point IDs, numbers and descriptions, occupancy, a status code with its text, and
 * ordering deadlines. It also carries skip and bulk-delivery flags, the web user and a stock count
 * schedule. The class keeps values only as given and derives none of them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Time;

public class DepartmentStockForWeb extends PersistentObject {

	public DepartmentStockForWeb() {
		this(-1);
	}

	public DepartmentStockForWeb(long id) {
		super(id);
	}

	private long departmentID;
	private long distributionPointID;
	private long departmentNumber;
	private String departmentDescription;
	/**
	 * An int here, while Department keeps its occupancy as a short.
	 */
	private int occupancy;
	private long distributionNumber;
	private String distributionDescription;
	/**
	 * The status is an int kept apart from statusDescription, and setting one does not change the
	 * other.
	 */
	private int status;
	/**
	 * The extended deadline is a java.sql.Time while orderingDeadlineTime is a String, and neither
	 * is converted to the other here.
	 */
	private Time orderingExtendedDeadlineTime;
	private boolean skipped;
	private boolean bulkDeliveriesDept;
	/**
	 * The user ID and the login name are stored separately, with no check that they name the same
	 * web user.
	 */
	private long webUserId;
	private String webUserLoginName;
	private String statusDescription;
	private long stockCountScheduleId;
	private String orderingDeadlineTime;

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setOccupancy(int occupancy) {
		this.occupancy = occupancy;
	}

	public void setDistributionNumber(long distributionNumber) {
		this.distributionNumber = distributionNumber;
	}

	public void setDistributionDescription(String distributionDescription) {
		this.distributionDescription = distributionDescription;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setOrderingExtendedDeadlineTime(Time orderingExtendedDeadlineTime) {
		this.orderingExtendedDeadlineTime = orderingExtendedDeadlineTime;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public void setBulkDeliveriesDept(boolean bulkDeliveriesDept) {
		this.bulkDeliveriesDept = bulkDeliveriesDept;
	}

	public void setWebUserId(long webUserId) {
		this.webUserId = webUserId;
	}

	public void setWebUserLoginName(String webUserLoginName) {
		this.webUserLoginName = webUserLoginName;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public void setStockCountScheduleId(long stockCountScheduleId) {
		this.stockCountScheduleId = stockCountScheduleId;
	}

	public void setOrderingDeadlineTime(String orderingDeadlineTime) {
		this.orderingDeadlineTime = orderingDeadlineTime;
	}
}
