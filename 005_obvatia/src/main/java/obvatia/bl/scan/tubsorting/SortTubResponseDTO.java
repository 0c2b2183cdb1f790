package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubResponseDTO extends PersistentObject {

	public SortTubResponseDTO() {
		this(-1);
	}

	public SortTubResponseDTO(long id) {
		super(id);
	}
}
