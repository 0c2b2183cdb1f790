package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.util.List;

public class DistributionPointRequest {

	private List distributionPoint;

	public List getDistributionPoint() {
		return distributionPoint;
	}
}
