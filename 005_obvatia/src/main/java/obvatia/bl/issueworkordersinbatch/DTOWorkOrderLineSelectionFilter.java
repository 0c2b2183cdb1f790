package obvatia.bl.issueworkordersinbatch;

import java.io.Serializable;

public class DTOWorkOrderLineSelectionFilter implements Serializable {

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
	private boolean load;

	public boolean isManageByBUFilter() {
		return manageByBUFilter;
	}

	public void setManageByBUFilter(boolean manageByBUFilter) {
		this.manageByBUFilter = manageByBUFilter;
	}

	public boolean isProductFilter() {
		return productFilter;
	}

	public boolean isProductGroupFilter() {
		return productGroupFilter;
	}

	public boolean isSizeFilter() {
		return sizeFilter;
	}

	public boolean isFmFilter() {
		return fmFilter;
	}

	public boolean isCustomerFilter() {
		return customerFilter;
	}

	public boolean isGradeFilter() {
		return gradeFilter;
	}

	public boolean isDeliveryPointFilter() {
		return deliveryPointFilter;
	}

	public boolean isDepartmentFilter() {
		return departmentFilter;
	}

	public boolean isWearerFilter() {
		return wearerFilter;
	}

	public boolean isLoad() {
		return load;
	}
}
