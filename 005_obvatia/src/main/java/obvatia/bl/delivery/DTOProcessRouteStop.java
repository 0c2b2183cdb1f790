/*
 * Holds settings for processing a route stop: the processing BusinessUnit, its RouteControl,
 * production dates, String bounds on packing department codes, an int restriction setting and four
 * boolean switches. The same fields reappear in DTOProcessStandardDelivery, and an instance of
 * this class is nested in DTOProcessCustomerTransactionally.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class DTOProcessRouteStop extends PersistentObject {

	/**
	 * The packing department bounds are Strings, so min and max are null until set, and no
	 * ordering between them is checked.
	 */
	private String maxPackingDepartmentCode;
	private String minPackingDepartmentCode;
	/**
	 * pnProductionDateCalc and productionDate are independent fields; neither setter updates the
	 * other, so a caller that needs both must set both.
	 */
	private Date pnProductionDateCalc;
	/**
	 * The BusinessUnit reference is kept as passed, and null is accepted.
	 */
	private BusinessUnit processBU;
	private Date productionDate;
	private RouteControl routeControl;
	/**
	 * An int setting stored as given; its values are not defined in this class, and an unset
	 * instance reports 0.
	 */
	private int ssRestrictGeneratePN;
	private boolean filterForInternalBU;
	private boolean fromExchangeCart;
	/**
	 * Each of the four switches starts false until its setter is called.
	 */
	private boolean skipDepartments;
	private boolean splitByReference;

	public DTOProcessRouteStop() {
		this(-1);
	}

	public DTOProcessRouteStop(long id) {
		super(id);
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

	public Date getPnProductionDateCalc() {
		return pnProductionDateCalc;
	}

	public void setPnProductionDateCalc(Date pnProductionDateCalc) {
		this.pnProductionDateCalc = pnProductionDateCalc;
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

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public int getSsRestrictGeneratePN() {
		return ssRestrictGeneratePN;
	}

	public void setSsRestrictGeneratePN(int ssRestrictGeneratePN) {
		this.ssRestrictGeneratePN = ssRestrictGeneratePN;
	}

	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}

	public boolean isFromExchangeCart() {
		return fromExchangeCart;
	}

	public void setFromExchangeCart(boolean fromExchangeCart) {
		this.fromExchangeCart = fromExchangeCart;
	}

	public boolean isSkipDepartments() {
		return skipDepartments;
	}

	public void setSkipDepartments(boolean skipDepartments) {
		this.skipDepartments = skipDepartments;
	}

	public boolean isSplitByReference() {
		return splitByReference;
	}

	public void setSplitByReference(boolean splitByReference) {
		this.splitByReference = splitByReference;
	}
}
