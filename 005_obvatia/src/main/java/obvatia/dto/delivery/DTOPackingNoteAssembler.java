package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOPackingNoteAssembler extends PersistentObject {

	public DTOPackingNoteAssembler() {
		this(-1);
	}

	public DTOPackingNoteAssembler(long id) {
		super(id);
	}
}
