/*
 * Groups a customer, department and distribution point with an int that selects the text shown on
 * a button, as a PersistentObject. The three references are fixed at construction, and only the
 * button-text value has a setter.
 */
package obvatia.dto.multiread;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

public class VariableServiceShortcutDetails extends PersistentObject {

	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private int textToShowOnBtn;

	public VariableServiceShortcutDetails() {
		this(-1);
	}

	public VariableServiceShortcutDetails(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public Department getDepartment() {
		return department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setTextToShowOnBtn(int textToShowOnBtn) {
		this.textToShowOnBtn = textToShowOnBtn;
	}

	public int getTextToShowOnBtn() {
		return textToShowOnBtn;
	}

	/**
	 * Chains through this(), so the id is set to -1 before the three references are stored.
	 * Nothing here checks any of them for null.
	 */
	public VariableServiceShortcutDetails(Customer customer, Department department, DistributionPoint distributionPoint) {
		this();
		this.customer = customer;
		this.department = department;
		this.distributionPoint = distributionPoint;
	}
}
