package obvatia.rest.client.entities;

/**
 * A product the client may add to a packing note; the type tells where it was found (1 recent, 2 product list per distribution point, 3 product list per customer).
 */
public class PackingNoteProductResponse {

	/**
	 * Not a PersistentResource, so it carries no ID or update info; the nested resources carry
	 * their own.
	 */
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	private FinishingMethodResource finishingMethod;
	/**
	 * type is 1, 2 or 3 as the class lists; 0 means it was never set.
	 */
	private int type;
	/**
	 * bundleQty defaults to 0 when unset.
	 */
	private int bundleQty;

	public ProductResource getProduct() {
		return product;
	}

	public void setProduct(ProductResource product) {
		this.product = product;
	}

	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethodResource getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethodResource finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getBundleQty() {
		return bundleQty;
	}

	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}
}
