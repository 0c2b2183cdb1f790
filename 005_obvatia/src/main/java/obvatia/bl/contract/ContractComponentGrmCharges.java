package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentGrmCharges extends PersistentObject {

	public ContractComponentGrmCharges() {
		this(-1);
	}

	public ContractComponentGrmCharges(long id) {
		super(id);
	}

	private ContractComponentBgProtection budgetProtectionComponent;
	private int garmentRentSpecification;
	private boolean merchandiseBuyoutCharge;

	public ContractComponentBgProtection getBudgetProtectionComponent() {
		return budgetProtectionComponent;
	}

	public void setBudgetProtectionComponent(ContractComponentBgProtection budgetProtectionComponent) {
		this.budgetProtectionComponent = budgetProtectionComponent;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}
}
