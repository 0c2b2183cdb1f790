/*
 * Turns departments into the XML answer of a department request, one Department record per list
 * item.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.customer.Department;

import java.util.List;

/**
 * The answer to a department request: the departments (with retrieve) or their IDs.
 */
public final class ProcessDepartment {

	private ProcessDepartment() {
	}

	public static String convertToXML(List<?> data, boolean retrieveMode) {
		// Outside retrieve mode the lambda writes no elements, so each record holds only what
		// records itself puts in; a department without a customer gets a null CustomerNumber.
		return new ResponseXML("DepartmentResponse").<Department>records(data, "Department", (xml, dep) -> {
			if (retrieveMode) {
				xml.element("CustomerNumber", dep.getCustomer() == null ? null : dep.getCustomer().getNumber()).element("DepartmentNumber", dep.getNumber())
						.element("Description", dep.getDescription()).element("Active", dep.isActive());
			}
		}).toString();
	}
}
