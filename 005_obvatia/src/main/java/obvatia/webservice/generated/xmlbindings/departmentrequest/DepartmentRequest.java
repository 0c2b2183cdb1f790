/*
 * Holds the departments of one request in a list created empty on first access, so the getter
 * never returns null.
 */
package obvatia.webservice.generated.xmlbindings.departmentrequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Department web-service request: the departments to process.
 */
public class DepartmentRequest {

	private List<DepartmentType> department;

	public List<DepartmentType> getDepartment() {
		if (department == null) {
			department = new ArrayList<>();
		}
		return department;
	}
}
