/*
 * One scanned count for a product, size and finishing method combination, plus a codeUniquely
 * flag; it has the same shape as MultiReadExchangeCartSoilInscans with that one extra field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class MultiReadExchangeCartCleanReturn extends PersistentObject {

	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * An int count; a new instance reads 0 until setScanned is called, and the setter stores the
	 * value as given with no check against negative numbers.
	 */
	private int scanned;
	private SizeDefinition sizeDefinition;
	/**
	 * A primitive boolean, so it reads false unless set.
	 */
	private boolean codeUniquely;

	public MultiReadExchangeCartCleanReturn() {
		this(-1);
	}

	public MultiReadExchangeCartCleanReturn(long id) {
		super(id);
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setScanned(int scanned) {
		this.scanned = scanned;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public int getScanned() {
		return scanned;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}
}
