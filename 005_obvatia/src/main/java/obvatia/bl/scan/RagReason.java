/*
 * Describes one rag reason as a stored record with a description from PersistentObjectDesc. It
 * holds a code, a sub type, a list of per business unit entries and a set of boolean rules such as
 * reissue, residual value charging and lost item handling. The class only stores and returns these
 * values, and any behaviour they drive is applied by code that reads them.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.RagReasonIlSubType;

import java.util.List;

public class RagReason extends PersistentObjectDesc {

	/**
	 * Null until setBusinessUnits is called. The setter keeps the caller's list object itself, so
	 * later changes to that list show through the getter.
	 */
	private List<BusinessUnitPerRagReason> businessUnits;
	/**
	 * An int, not a boolean like the flags below, and the class puts no range on it.
	 */
	private int chargeResidualInsurance;
	private String code;
	private RagReasonIlSubType ragReasonIlSubType;
	/**
	 * Each boolean flag is false on a new instance until its setter runs.
	 */
	private boolean active;
	private boolean allowReIssue;
	private boolean bypassCustomerInsurance;
	private boolean chargeResidualValue;
	private boolean defaultReasonUndoReceivePO;
	private boolean filterByBU;
	private boolean orContentsItems;
	private boolean processLostItems;

	public RagReason() {
		this(-1);
	}

	public RagReason(long id) {
		super(id);
	}

	public List<BusinessUnitPerRagReason> getBusinessUnits() {
		return businessUnits;
	}

	public void setBusinessUnits(List<BusinessUnitPerRagReason> businessUnits) {
		this.businessUnits = businessUnits;
	}

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public RagReasonIlSubType getRagReasonIlSubType() {
		return ragReasonIlSubType;
	}

	public void setRagReasonIlSubType(RagReasonIlSubType ragReasonIlSubType) {
		this.ragReasonIlSubType = ragReasonIlSubType;
	}


	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAllowReIssue() {
		return allowReIssue;
	}

	public void setAllowReIssue(boolean allowReIssue) {
		this.allowReIssue = allowReIssue;
	}

	public boolean isBypassCustomerInsurance() {
		return bypassCustomerInsurance;
	}

	public void setBypassCustomerInsurance(boolean bypassCustomerInsurance) {
		this.bypassCustomerInsurance = bypassCustomerInsurance;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isDefaultReasonUndoReceivePO() {
		return defaultReasonUndoReceivePO;
	}

	public void setDefaultReasonUndoReceivePO(boolean defaultReasonUndoReceivePO) {
		this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
	}

	public boolean isFilterByBU() {
		return filterByBU;
	}

	public void setFilterByBU(boolean filterByBU) {
		this.filterByBU = filterByBU;
	}

	public boolean isOrContentsItems() {
		return orContentsItems;
	}

	public void setOrContentsItems(boolean orContentsItems) {
		this.orContentsItems = orContentsItems;
	}

	public boolean isProcessLostItems() {
		return processLostItems;
	}

	public void setProcessLostItems(boolean processLostItems) {
		this.processLostItems = processLostItems;
	}

}
