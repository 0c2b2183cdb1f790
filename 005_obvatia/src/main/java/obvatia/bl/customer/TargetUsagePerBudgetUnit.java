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
	private String targetUsage;

	public Department getDepartment() {
		return department;
	}

	public String getTargetUsage() {
		return targetUsage;
	}
}
