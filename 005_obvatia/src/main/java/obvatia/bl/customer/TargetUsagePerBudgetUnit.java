package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class TargetUsagePerBudgetUnit extends PersistentObject {

	public TargetUsagePerBudgetUnit() {
		this(-1);
	}

	public TargetUsagePerBudgetUnit(long id) {
		super(id);
	}

	private Department department;
	private Double targetUsage;

	public Department getDepartment() {
		return department;
	}

	public Double getTargetUsage() {
		return targetUsage;
	}
}
