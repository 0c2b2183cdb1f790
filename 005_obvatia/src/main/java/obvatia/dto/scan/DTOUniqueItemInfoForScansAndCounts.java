/*
 * Holds the route, route date, customer, delivery point, distribution point and department values
 * for one item, together with a free-text message and a flag about an active stop. Only the route
 * id and date, customer id, delivery point id and message can be read back; the other fields can
 * only be set.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOUniqueItemInfoForScansAndCounts extends PersistentObject {

	private long customerId;
	private long deliveryPointId;
	/**
	 * routeDate is a java.sql.Date, a day with no time part.
	 */
	private Date routeDate;
	private long routeId;
	private String customerName;
	private long customerNumber;
	private long departmentId;
	/**
	 * existsActiveStopInRsc is false until its setter runs.
	 */
	private boolean existsActiveStopInRsc;
	private String message;
	private String routeDescription;
	/**
	 * routeNumber is an int while the ids around it are long, so a caller copying a long route
	 * number must narrow it.
	 */
	private int routeNumber;
	private long distributionPointId;

	public DTOUniqueItemInfoForScansAndCounts() {
		this(-1);
	}

	public DTOUniqueItemInfoForScansAndCounts(long id) {
		super(id);
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getDeliveryPointId() {
		return deliveryPointId;
	}

	public void setDeliveryPointId(long deliveryPointId) {
		this.deliveryPointId = deliveryPointId;
	}

	public Date getRouteDate() {
		return routeDate;
	}

	public void setRouteDate(Date routeDate) {
		this.routeDate = routeDate;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDepartmentId(long departmentId) {
		this.departmentId = departmentId;
	}

	public void setExistsActiveStopInRsc(boolean existsActiveStopInRsc) {
		this.existsActiveStopInRsc = existsActiveStopInRsc;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getMessage() {
		return message;
	}

	public void setDistributionPointId(long distributionPointId) {
		this.distributionPointId = distributionPointId;
	}
}
