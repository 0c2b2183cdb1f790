/*
 * A set of on/off switches that choose which filters apply when work order lines are selected,
 * plus a separate load flag. Every flag starts false. Each setter returns this object, so several
 * switches can be set in one chained expression.
 */
package obvatia.bl.issueworkordersinbatch;

import java.io.Serializable;

public class DTOWorkOrderLineSelectionFilter implements Serializable {

	/**
	 * Each flag is independent. Nothing here makes one filter imply or exclude another.
	 */
	private boolean manageByBUFilter;
	private boolean productFilter;
	private boolean productGroupFilter;
	private boolean sizeFilter;
	private boolean fmFilter;
	private boolean customerFilter;
	private boolean gradeFilter;
	private boolean deliveryPointFilter;
	private boolean departmentFilter;
	private boolean wearerFilter;
	/**
	 * Set and read the same way as the filter flags, but kept apart from them. This class gives it
	 * no further meaning.
	 */
	private boolean load;

	public boolean isManageByBUFilter() {
		return manageByBUFilter;
	}

	/**
	 * Returns this so that calls chain. For example, new
	 * DTOWorkOrderLineSelectionFilter().setProductFilter(true).setSizeFilter(true) leaves product
	 * and size on and the other nine flags false.
	 */
	public DTOWorkOrderLineSelectionFilter setManageByBUFilter(boolean manageByBUFilter) {
		this.manageByBUFilter = manageByBUFilter;
		return this;
	}

	public boolean isProductFilter() {
		return productFilter;
	}

	/**
	 * Follows the same chaining pattern as every setter in the class. The return value can be
	 * ignored when only a single flag is being set.
	 */
	public DTOWorkOrderLineSelectionFilter setProductFilter(boolean productFilter) {
		this.productFilter = productFilter;
		return this;
	}

	public boolean isProductGroupFilter() {
		return productGroupFilter;
	}

	public DTOWorkOrderLineSelectionFilter setProductGroupFilter(boolean productGroupFilter) {
		this.productGroupFilter = productGroupFilter;
		return this;
	}

	public boolean isSizeFilter() {
		return sizeFilter;
	}

	public DTOWorkOrderLineSelectionFilter setSizeFilter(boolean sizeFilter) {
		this.sizeFilter = sizeFilter;
		return this;
	}

	public boolean isFmFilter() {
		return fmFilter;
	}

	public DTOWorkOrderLineSelectionFilter setFmFilter(boolean fmFilter) {
		this.fmFilter = fmFilter;
		return this;
	}

	public boolean isCustomerFilter() {
		return customerFilter;
	}

	public DTOWorkOrderLineSelectionFilter setCustomerFilter(boolean customerFilter) {
		this.customerFilter = customerFilter;
		return this;
	}

	public boolean isGradeFilter() {
		return gradeFilter;
	}

	public DTOWorkOrderLineSelectionFilter setGradeFilter(boolean gradeFilter) {
		this.gradeFilter = gradeFilter;
		return this;
	}

	public boolean isDeliveryPointFilter() {
		return deliveryPointFilter;
	}

	public DTOWorkOrderLineSelectionFilter setDeliveryPointFilter(boolean deliveryPointFilter) {
		this.deliveryPointFilter = deliveryPointFilter;
		return this;
	}

	public boolean isDepartmentFilter() {
		return departmentFilter;
	}

	public DTOWorkOrderLineSelectionFilter setDepartmentFilter(boolean departmentFilter) {
		this.departmentFilter = departmentFilter;
		return this;
	}

	public boolean isWearerFilter() {
		return wearerFilter;
	}

	public DTOWorkOrderLineSelectionFilter setWearerFilter(boolean wearerFilter) {
		this.wearerFilter = wearerFilter;
		return this;
	}

	public boolean isLoad() {
		return load;
	}

	public DTOWorkOrderLineSelectionFilter setLoad(boolean load) {
		this.load = load;
		return this;
	}
}
