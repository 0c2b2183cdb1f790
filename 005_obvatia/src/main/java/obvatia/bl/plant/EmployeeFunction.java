package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class EmployeeFunction extends PersistentObject {

	public EmployeeFunction() {
		this(-1);
	}

	public EmployeeFunction(long id) {
		super(id);
	}
}
