/*
 * Carries a truck code and description for a container, which Container stores through
 * setContainerTruckLoadDetailsDTO.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ContainerTruckLoadDetailsDTO extends PersistentObject {

	private String truckCode;
	private String truckDescription;

	public ContainerTruckLoadDetailsDTO() {
		// Passes -1 as the id.
		this(-1);
	}

	public ContainerTruckLoadDetailsDTO(long id) {
		super(id);
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public void setTruckDescription(String truckDescription) {
		this.truckDescription = truckDescription;
	}
}
