package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MasterAccount extends PersistentObject {

	public MasterAccount() {
		this(-1);
	}

	public MasterAccount(long id) {
		super(id);
	}

	private long number;
	private String name;
	private int contractUsage;
	private boolean restrictOnMAProducts;
	private boolean inheritMAPriceList;
	private int masterAccountRelation;

	public void setNumber(long number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContractUsage(int contractUsage) {
		this.contractUsage = contractUsage;
	}

	public void setRestrictOnMAProducts(boolean restrictOnMAProducts) {
		this.restrictOnMAProducts = restrictOnMAProducts;
	}

	public boolean isInheritMAPriceList() {
		return inheritMAPriceList;
	}

	public int getMasterAccountRelation() {
		return masterAccountRelation;
	}
}
