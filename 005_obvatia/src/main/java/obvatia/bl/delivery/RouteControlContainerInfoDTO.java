/*
 * Carries only the inherited object ID; the no-argument constructor passes -1 to the id
 * constructor.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class RouteControlContainerInfoDTO extends PersistentObject {

	public RouteControlContainerInfoDTO() {
		this(-1);
	}

	public RouteControlContainerInfoDTO(long id) {
		super(id);
	}
}
