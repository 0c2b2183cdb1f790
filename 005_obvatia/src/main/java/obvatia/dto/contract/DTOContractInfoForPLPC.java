/*
 * Holds a contract code and its start and end dates beside the PersistentObject id, each read and
 * written through a plain getter and setter.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOContractInfoForPLPC extends PersistentObject {

	/**
	 * Passes -1 to the id constructor, so both constructors end in super(id).
	 */
	public DTOContractInfoForPLPC() {
		this(-1);
	}

	public DTOContractInfoForPLPC(long id) {
		super(id);
	}

	private String contractCode;
	private Date contractStartDate;
	private Date contractEndDate;

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public Date getContractStartDate() {
		return contractStartDate;
	}

	public void setContractStartDate(Date contractStartDate) {
		this.contractStartDate = contractStartDate;
	}

	public Date getContractEndDate() {
		return contractEndDate;
	}

	public void setContractEndDate(Date contractEndDate) {
		this.contractEndDate = contractEndDate;
	}
}
