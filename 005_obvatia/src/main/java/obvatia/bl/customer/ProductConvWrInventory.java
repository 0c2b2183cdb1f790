package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.dto.garment.DTOWearer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.SizeDefinition;

public class ProductConvWrInventory extends PersistentObject {

	public ProductConvWrInventory() {
		this(-1);
	}

	public ProductConvWrInventory(long id) {
		super(id);
	}

	private boolean foundMultipleFM;
	private DTOWearer dtoWearerInfo;
	private SizeDefinition destinationWiSizeDefinition;
	private EmblemTemplate destinationWiEmblemTemplate;

	public boolean isFoundMultipleFM() {
		return foundMultipleFM;
	}

	public DTOWearer getDtoWearerInfo() {
		return dtoWearerInfo;
	}

	public SizeDefinition getDestinationWiSizeDefinition() {
		return destinationWiSizeDefinition;
	}

	public EmblemTemplate getDestinationWiEmblemTemplate() {
		return destinationWiEmblemTemplate;
	}
}
