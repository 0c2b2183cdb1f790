/*
 * Records two counts side by side for one exchange cart and one article (product, size definition
 * and finishing method): a calculated scanned-in figure and a counted-in figure. Both are plain
 * ints set independently, so comparing them is left to callers.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ExchangeCartCycle extends PersistentObject {

	/**
	 * Neither count is derived from the other. For example, 12 calculated against 10 counted are
	 * stored as 12 and 10, with no difference field.
	 */
	private int calculatedScannedIn;
	private int countedIn;
	private ExchangeCart exchangeCart;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;

	/**
	 * Passes ID -1 to the one-argument constructor, which hands it to PersistentObject.
	 */
	public ExchangeCartCycle() {
		this(-1);
	}

	public ExchangeCartCycle(long id) {
		super(id);
	}

	public int getCalculatedScannedIn() {
		return calculatedScannedIn;
	}

	public int getCountedIn() {
		return countedIn;
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setCalculatedScannedIn(int calculatedScannedIn) {
		this.calculatedScannedIn = calculatedScannedIn;
	}

	public void setCountedIn(int countedIn) {
		this.countedIn = countedIn;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
