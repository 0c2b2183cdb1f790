package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Distribution point web-service request: the distribution points to process.
 */
public class DistributionPointRequest {

	private List<DistributionPointType> distributionPoint;

	public List<DistributionPointType> getDistributionPoint() {
		if (distributionPoint == null) {
			distributionPoint = new ArrayList<>();
		}
		return distributionPoint;
	}
}
