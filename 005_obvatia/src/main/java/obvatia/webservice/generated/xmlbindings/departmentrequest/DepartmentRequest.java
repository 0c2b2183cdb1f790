package obvatia.webservice.generated.xmlbindings.departmentrequest;

import java.util.List;

public class DepartmentRequest {

	private List department;

	public List getDepartment() {
		return department;
	}
}
