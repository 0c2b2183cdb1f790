/*
 * Names an alternative product for one pack contents entry. As an IPOChild, it also carries a
 * one-character dbFlag through the interface's getter and setter.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;

public class PackContentsAlternative extends PersistentObject implements IPOChild {

	/**
	 * A primitive char, so it holds the zero character until setDbFlag stores a value. The class
	 * attaches no meaning to any flag value.
	 */
	private char dbFlag;
	private PackContents packContents;
	private Product alternativeProduct;

	public PackContentsAlternative() {
		this(-1);
	}

	public PackContentsAlternative(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public PackContents getPackContents() {
		return packContents;
	}

	public void setPackContents(PackContents packContents) {
		this.packContents = packContents;
	}

	public Product getAlternativeProduct() {
		return alternativeProduct;
	}

	public void setAlternativeProduct(Product alternativeProduct) {
		this.alternativeProduct = alternativeProduct;
	}
}
