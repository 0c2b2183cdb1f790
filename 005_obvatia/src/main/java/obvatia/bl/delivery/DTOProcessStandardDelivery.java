/*
 * Bundles the context for processing one standard delivery: the StandardDelivery and
 * ProductListPerCustomer being handled, and the Route, RouteStop, Stop and RouteControl it belongs
 * to. It also carries the processing BusinessUnit, dates, remarks, department bounds and a set of
 * flags. Many fields share names and types with DTOProcessRouteStop and
 * DTOProcessCustomerTransactionally, so values can be copied across field by field. Every field is
 * plain storage behind a getter and setter; no value is derived, validated or given a default
 * beyond Java's own.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class DTOProcessStandardDelivery extends PersistentObject {

	/**
	 * The bulk packing note attached to this delivery; null when none has been set.
	 */
	private PackingNote bulkPackingNote;
	/**
	 * An int type code whose values are not defined in this class; a fresh instance reports 0.
	 */
	private int deliveriesType;
	private Date deliveryDate;
	/**
	 * dnRemark and pnRemark are separate String remarks, each null until set.
	 */
	private String dnRemark;
	/**
	 * A raw ArrayList, so the element type is not enforced: reads return Object and callers must
	 * cast each element, and a wrong element type only fails at that cast. The setter stores the
	 * list by reference, not a copy.
	 */
	private ArrayList helperDates;
	private String maxPackingDepartmentCode;
	private String minPackingDepartmentCode;
	/**
	 * Typed as java.sql.Time, a time of day, despite the word Date in its name.
	 */
	private Time packDeadlineDate;
	private ProductListPerCustomer plpc;
	private String pnRemark;
	private BusinessUnit processBU;
	private Date productionDate;
	/**
	 * A free-text reference held beside the splitByReference flag; the class does not link the
	 * two.
	 */
	private String reference;
	private Route route;
	private RouteControl routeControl;
	private RouteStop routeStop;
	/**
	 * The same int restriction setting as in DTOProcessRouteStop; 0 when unset.
	 */
	private int ssRestrictGeneratePN;
	private StandardDelivery stdDelivery;
	private Stop stop;
	private boolean filterForInternalBU;
	/**
	 * firstDeliveryOfWeek and lastDeliveryOfWeek are independent flags, and nothing here stops
	 * both from being true at once.
	 */
	private boolean firstDeliveryOfWeek;
	private boolean fromExchangeCart;
	/**
	 * Starts false like the other flags; the same flag on DTOProcessCustomerTransactionally is not
	 * read from automatically and must be copied over by the caller.
	 */
	private boolean includeHolidayUsageFactor;
	private boolean lastDeliveryOfWeek;
	private boolean splitByReference;
	private boolean stdDelOnly;

	/**
	 * Delegates to the id constructor with -1.
	 */
	public DTOProcessStandardDelivery() {
		this(-1);
	}

	public DTOProcessStandardDelivery(long id) {
		super(id);
	}

	public PackingNote getBulkPackingNote() {
		return bulkPackingNote;
	}

	public void setBulkPackingNote(PackingNote bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}

	public int getDeliveriesType() {
		return deliveriesType;
	}

	public void setDeliveriesType(int deliveriesType) {
		this.deliveriesType = deliveriesType;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDnRemark() {
		return dnRemark;
	}

	public void setDnRemark(String dnRemark) {
		this.dnRemark = dnRemark;
	}

	public ArrayList getHelperDates() {
		return helperDates;
	}

	public void setHelperDates(ArrayList helperDates) {
		this.helperDates = helperDates;
	}

	public String getMaxPackingDepartmentCode() {
		return maxPackingDepartmentCode;
	}

	public void setMaxPackingDepartmentCode(String maxPackingDepartmentCode) {
		this.maxPackingDepartmentCode = maxPackingDepartmentCode;
	}

	public String getMinPackingDepartmentCode() {
		return minPackingDepartmentCode;
	}

	public void setMinPackingDepartmentCode(String minPackingDepartmentCode) {
		this.minPackingDepartmentCode = minPackingDepartmentCode;
	}

	public Time getPackDeadlineDate() {
		return packDeadlineDate;
	}

	public void setPackDeadlineDate(Time packDeadlineDate) {
		this.packDeadlineDate = packDeadlineDate;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public String getPnRemark() {
		return pnRemark;
	}

	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public int getSsRestrictGeneratePN() {
		return ssRestrictGeneratePN;
	}

	public void setSsRestrictGeneratePN(int ssRestrictGeneratePN) {
		this.ssRestrictGeneratePN = ssRestrictGeneratePN;
	}

	public StandardDelivery getStdDelivery() {
		return stdDelivery;
	}

	public void setStdDelivery(StandardDelivery stdDelivery) {
		this.stdDelivery = stdDelivery;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}

	public boolean isFirstDeliveryOfWeek() {
		return firstDeliveryOfWeek;
	}

	public void setFirstDeliveryOfWeek(boolean firstDeliveryOfWeek) {
		this.firstDeliveryOfWeek = firstDeliveryOfWeek;
	}

	public boolean isFromExchangeCart() {
		return fromExchangeCart;
	}

	public void setFromExchangeCart(boolean fromExchangeCart) {
		this.fromExchangeCart = fromExchangeCart;
	}

	public boolean isIncludeHolidayUsageFactor() {
		return includeHolidayUsageFactor;
	}

	public void setIncludeHolidayUsageFactor(boolean includeHolidayUsageFactor) {
		this.includeHolidayUsageFactor = includeHolidayUsageFactor;
	}

	public boolean isLastDeliveryOfWeek() {
		return lastDeliveryOfWeek;
	}

	public void setLastDeliveryOfWeek(boolean lastDeliveryOfWeek) {
		this.lastDeliveryOfWeek = lastDeliveryOfWeek;
	}

	public boolean isSplitByReference() {
		return splitByReference;
	}

	public void setSplitByReference(boolean splitByReference) {
		this.splitByReference = splitByReference;
	}

	public boolean isStdDelOnly() {
		return stdDelOnly;
	}

	public void setStdDelOnly(boolean stdDelOnly) {
		this.stdDelOnly = stdDelOnly;
	}
}
