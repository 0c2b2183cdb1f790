package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class UhfConcentratorConfigurationResponseDTO extends PersistentObject {

	public UhfConcentratorConfigurationResponseDTO() {
		this(-1);
	}

	public UhfConcentratorConfigurationResponseDTO(long id) {
		super(id);
	}
}
