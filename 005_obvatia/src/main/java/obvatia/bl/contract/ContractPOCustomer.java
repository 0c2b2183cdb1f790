package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class ContractPOCustomer extends PersistentObject {

	public ContractPOCustomer() {
		this(-1);
	}

	public ContractPOCustomer(long id) {
		super(id);
	}

	private ContractCustomer contractCustomer;
	private Date startDateContractPOCustomer;
	private Date endDateContractPOCustomer;
	private Date startDate;
	private String purchaseOrderNumber;
	private Date expirationDate;
	private double invoicedAmount;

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

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setInvoicedAmount(double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}
}
