/*
 * Contract product variant that stores a custom code and description, two identifying numbers, two
 * sales employees, a commission flag, a purchase order and line, gain and loss reasons with
 * competitors, a remark and a compliancy rule. Each member reads or writes one field with no
 * checks or derived values, so whatever a caller sets is read back unchanged. Object references
 * start as null and numeric fields as 0 until set.
 */
package obvatia.bl.contract;

import obvatia.bl.plant.Employee;
import obvatia.bl.customer.GainLostReason;


public class ContractProductMiscellaneous extends ContractProduct {

	public ContractProductMiscellaneous() {
		this(-1);
	}

	public ContractProductMiscellaneous(long id) {
		super(id);
	}

	private String customCode;
	private String customDescription;
	/**
	 * Held as a long, so it is 0 until set and keeps no leading zeros; the same holds for
	 * nanNumber.
	 */
	private long eanNumber;
	private long nanNumber;
	/**
	 * salesEmployee and salesEmployee2 are separate references; either may be null and nothing
	 * here keeps them distinct.
	 */
	private Employee salesEmployee;
	/**
	 * A plain flag, false until set; it is not derived from the sales employees.
	 */
	private boolean commissionPayable;
	private Employee salesEmployee2;
	/**
	 * The order and its line are set independently; the line also holds its own order reference,
	 * which these setters neither read nor update.
	 */
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	/**
	 * Gain and loss each pair a GainLostReason with a Competitor; all four are independent and may
	 * be null, so a gain and a loss can both be recorded at once.
	 */
	private GainLostReason gainReason;
	private Competitor gainCompetitor;
	private GainLostReason lostReason;
	private Competitor lostCompetitor;
	private String remark;
	/**
	 * An int that is 0 until set; the class puts no range on it.
	 */
	private int compliancyRule;

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public long getEanNumber() {
		return eanNumber;
	}

	public void setEanNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public long getNanNumber() {
		return nanNumber;
	}

	public void setNanNumber(long nanNumber) {
		this.nanNumber = nanNumber;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public boolean isCommissionPayable() {
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable) {
		this.commissionPayable = commissionPayable;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public Competitor getGainCompetitor() {
		return gainCompetitor;
	}

	public void setGainCompetitor(Competitor gainCompetitor) {
		this.gainCompetitor = gainCompetitor;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public Competitor getLostCompetitor() {
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor) {
		this.lostCompetitor = lostCompetitor;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}
}
