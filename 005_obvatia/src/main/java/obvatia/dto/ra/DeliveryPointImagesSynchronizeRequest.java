/*
 * Extends RAGeneralRequestDTO with route control IDs and the IDs of current delivery point images.
 * Jackson fills the fields, and code reads them only through getters.
 */
package obvatia.dto.ra;

import java.util.List;
import obvatia.dto.ra.request.RAGeneralRequestDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryPointImagesSynchronizeRequest extends RAGeneralRequestDTO implements Serializable {

	/**
	 * Both lists stay null when the JSON leaves them out, so readers must check before iterating.
	 */
	private List<Long> routeControlIDs;
	private List<Long> currentDeliveryPointImageIDs;

	public List<Long> getRouteControlIDs() {
		return routeControlIDs;
	}

	public List<Long> getCurrentDeliveryPointImageIDs() {
		return currentDeliveryPointImageIDs;
	}
}
