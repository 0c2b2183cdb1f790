package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class TagFilterListDTO extends PersistentObject {

	public TagFilterListDTO() {
		this(-1);
	}

	public TagFilterListDTO(long id) {
		super(id);
	}
}
