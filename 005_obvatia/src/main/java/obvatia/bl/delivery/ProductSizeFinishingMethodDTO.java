package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ProductSizeFinishingMethodDTO extends PersistentObject {

	public ProductSizeFinishingMethodDTO() {
		this(-1);
	}

	public ProductSizeFinishingMethodDTO(long id) {
		super(id);
	}
}
