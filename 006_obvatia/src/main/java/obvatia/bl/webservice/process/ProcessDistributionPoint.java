package obvatia.bl.webservice.process;

import obvatia.bl.customer.DistributionPoint;

import java.util.List;

/**
 * The answer to a distribution point request: the distribution points (with retrieve) or their IDs.
 */
public final class ProcessDistributionPoint {

	private ProcessDistributionPoint() {
	}

	public static String convertToXML(List<?> data, boolean retrieveMode) {
		// The fields are added only with retrieve, and they carry the department number rather
		// than a customer number.
		return new ResponseXML("DistributionPointResponse").<DistributionPoint>records(data, "DistributionPoint", (xml, dp) -> {
			if (retrieveMode) {
				xml.element("DepartmentNumber", dp.getDepartment() == null ? null : dp.getDepartment().getNumber())
						.element("DistributionPointNumber", dp.getDistributionPointNumber()).element("Description", dp.getDescription())
						.element("Active", dp.isActive());
			}
		}).toString();
	}
}
