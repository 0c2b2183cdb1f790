/*
 * Read-only holder that links a finishing method, a product, a size definition and a sterilization
 * run, with getters and no setters.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class OrLabelsPerWorkstation extends PersistentObject {

	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition size;
	/**
	 * Typed as the base PersistentObject, so callers must cast it to reach anything beyond what
	 * PersistentObject offers.
	 */
	private PersistentObject sterilizationRun;

	public OrLabelsPerWorkstation() {
		this(-1);
	}

	public OrLabelsPerWorkstation(long id) {
		super(id);
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public PersistentObject getSterilizationRun() {
		return sterilizationRun;
	}
}
