/*
 * Gathers what one customer pass needs in a single object: the Customer, its Stop and RouteStop,
 * normal and bulk delivery dates, a pack deadline, department and distribution point bounds, and
 * four flags. It also nests a DTOProcessRouteStop, so route-stop settings travel with it instead
 * of being repeated as fields. Callers populate it through setters, and any field not set stays
 * null, 0 or false.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.sql.Time;

public class DTOProcessCustomerTransactionally extends PersistentObject {

	private Date bulkDeliveryDate;
	private Customer customer;
	/**
	 * Two separate dates are kept; setting deliveryDate does not touch bulkDeliveryDate, so code
	 * reading the bulk date sees null unless that date was set on its own.
	 */
	private Date deliveryDate;
	/**
	 * The nested holder is stored by reference, so changes made to it after setDtoProcessRouteStop
	 * show through this object as well.
	 */
	private DTOProcessRouteStop dtoProcessRouteStop;
	/**
	 * These department bounds are longs named Code, unlike the String packing department codes in
	 * DTOProcessRouteStop; min and max are not compared with each other.
	 */
	private long maxDepartmentCode;
	private long maxDistributionPointNo;
	private long minDepartmentCode;
	private long minDistributionPointNo;
	/**
	 * Despite the name, the value is a java.sql.Time, which holds a time of day only.
	 */
	private Time packDeadlineDate;
	private RouteStop routeStop;
	private Stop stop;
	private boolean checkDeliveryPoint;
	private boolean includeHolidayUsageFactor;
	private boolean stdDelOnly;
	private boolean truckPosSort;

	public DTOProcessCustomerTransactionally() {
		this(-1);
	}

	public DTOProcessCustomerTransactionally(long id) {
		super(id);
	}

	public Date getBulkDeliveryDate() {
		return bulkDeliveryDate;
	}

	public void setBulkDeliveryDate(Date bulkDeliveryDate) {
		this.bulkDeliveryDate = bulkDeliveryDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DTOProcessRouteStop getDtoProcessRouteStop() {
		return dtoProcessRouteStop;
	}

	public void setDtoProcessRouteStop(DTOProcessRouteStop dtoProcessRouteStop) {
		this.dtoProcessRouteStop = dtoProcessRouteStop;
	}

	public long getMaxDepartmentCode() {
		return maxDepartmentCode;
	}

	public void setMaxDepartmentCode(long maxDepartmentCode) {
		this.maxDepartmentCode = maxDepartmentCode;
	}

	public long getMaxDistributionPointNo() {
		return maxDistributionPointNo;
	}

	public void setMaxDistributionPointNo(long maxDistributionPointNo) {
		this.maxDistributionPointNo = maxDistributionPointNo;
	}

	public long getMinDepartmentCode() {
		return minDepartmentCode;
	}

	public void setMinDepartmentCode(long minDepartmentCode) {
		this.minDepartmentCode = minDepartmentCode;
	}

	public long getMinDistributionPointNo() {
		return minDistributionPointNo;
	}

	public void setMinDistributionPointNo(long minDistributionPointNo) {
		this.minDistributionPointNo = minDistributionPointNo;
	}

	public Time getPackDeadlineDate() {
		return packDeadlineDate;
	}

	public void setPackDeadlineDate(Time packDeadlineDate) {
		this.packDeadlineDate = packDeadlineDate;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public boolean isCheckDeliveryPoint() {
		return checkDeliveryPoint;
	}

	public void setCheckDeliveryPoint(boolean checkDeliveryPoint) {
		this.checkDeliveryPoint = checkDeliveryPoint;
	}

	public boolean isIncludeHolidayUsageFactor() {
		return includeHolidayUsageFactor;
	}

	public void setIncludeHolidayUsageFactor(boolean includeHolidayUsageFactor) {
		this.includeHolidayUsageFactor = includeHolidayUsageFactor;
	}

	public boolean isStdDelOnly() {
		return stdDelOnly;
	}

	public void setStdDelOnly(boolean stdDelOnly) {
		this.stdDelOnly = stdDelOnly;
	}

	public boolean isTruckPosSort() {
		return truckPosSort;
	}

	public void setTruckPosSort(boolean truckPosSort) {
		this.truckPosSort = truckPosSort;
	}
}
