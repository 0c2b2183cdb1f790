/*
 * Joins a CustomerProcessList to a BatchJobContent. This lets one process list cover several batch
 * job contents and, through them, their BatchJob. Neither side keeps a list of details, so the
 * links run only from the detail outward.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CustomerProcessListDetail extends PersistentObject {

	private BatchJobContent batchJobContent;
	private CustomerProcessList customerProcessList;

	public CustomerProcessListDetail() {
		this(-1);
	}

	public CustomerProcessListDetail(long id) {
		super(id);
	}

	public BatchJobContent getBatchJobContent() {
		return batchJobContent;
	}

	public void setBatchJobContent(BatchJobContent batchJobContent) {
		this.batchJobContent = batchJobContent;
	}

	public CustomerProcessList getCustomerProcessList() {
		return customerProcessList;
	}

	public void setCustomerProcessList(CustomerProcessList customerProcessList) {
		this.customerProcessList = customerProcessList;
	}
}
