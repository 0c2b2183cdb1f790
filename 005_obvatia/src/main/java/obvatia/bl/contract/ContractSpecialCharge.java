package obvatia.bl.contract;

import obvatia.bl.PersistentObjectDesc;
import java.sql.Date;

public class ContractSpecialCharge extends PersistentObjectDesc {

	public ContractSpecialCharge() {
		this(-1);
	}

	public ContractSpecialCharge(long id) {
		super(id);
	}

	private String code;
	private long contractID;
	private boolean fixedAmount;
	private boolean hasMinim;
	private boolean hasMaxim;
	private String contractCode;
	private String contractDesc;
	private double newAmount;
	private double oldAmount;
	private double newPercentage;
	private double oldPercentage;
	private double minimumAmount;
	private double maximumAmount;
	private boolean enableBillAssure;
	private int frequency;
	private Date startDate;
	private boolean existAvailableCustomers;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public void setHasMinim(boolean hasMinim) {
		this.hasMinim = hasMinim;
	}

	public void setHasMaxim(boolean hasMaxim) {
		this.hasMaxim = hasMaxim;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setContractDesc(String contractDesc) {
		this.contractDesc = contractDesc;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}

	public void setOldAmount(double oldAmount) {
		this.oldAmount = oldAmount;
	}

	public void setNewPercentage(double newPercentage) {
		this.newPercentage = newPercentage;
	}

	public void setOldPercentage(double oldPercentage) {
		this.oldPercentage = oldPercentage;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public boolean isEnableBillAssure() {
		return enableBillAssure;
	}

	public void setEnableBillAssure(boolean enableBillAssure) {
		this.enableBillAssure = enableBillAssure;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setExistAvailableCustomers(boolean existAvailableCustomers) {
		this.existAvailableCustomers = existAvailableCustomers;
	}
}
