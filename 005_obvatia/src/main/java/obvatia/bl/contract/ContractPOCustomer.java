/*
 * Contract purchase order narrowed to one ContractCustomer, with its own start and end dates kept
 * apart from anything the ContractPurchaseOrder base holds. Nothing here checks that the range is
 * ordered or lies inside the customer's contract dates. The date setters keep the caller's mutable
 * java.sql.Date object.
 */
package obvatia.bl.contract;

import java.sql.Date;

public class ContractPOCustomer extends ContractPurchaseOrder {

	public ContractPOCustomer() {
		this(-1);
	}

	public ContractPOCustomer(long id) {
		super(id);
	}

	private ContractCustomer contractCustomer;
	private Date startDateContractPOCustomer;
	private Date endDateContractPOCustomer;

	public ContractCustomer getContractCustomer() {
		return contractCustomer;
	}

	public void setContractCustomer(ContractCustomer contractCustomer) {
		this.contractCustomer = contractCustomer;
	}

	public Date getStartDateContractPOCustomer() {
		return startDateContractPOCustomer;
	}

	public void setStartDateContractPOCustomer(Date startDateContractPOCustomer) {
		this.startDateContractPOCustomer = startDateContractPOCustomer;
	}

	public Date getEndDateContractPOCustomer() {
		return endDateContractPOCustomer;
	}

	public void setEndDateContractPOCustomer(Date endDateContractPOCustomer) {
		this.endDateContractPOCustomer = endDateContractPOCustomer;
	}
}
