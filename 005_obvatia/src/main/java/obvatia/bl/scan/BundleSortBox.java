/*
 * Models a sort box for one customer, product and size. It holds a list of BundleSortBoxContents,
 * each naming one UniqueItem, and keeps a separate item count. References start null, the list
 * starts empty and the count starts at 0.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class BundleSortBox extends PersistentObject {

	/**
	 * Starts as an empty list rather than null, so the contents of a new box can be iterated at
	 * once. The getter returns the live list, so changes made through it alter the box, and the
	 * setter replaces the list outright.
	 */
	private ArrayList<BundleSortBoxContents> allBundleSortBoxContents = new ArrayList<>();
	/**
	 * Set independently of the contents list and never recomputed from it. A box with three
	 * entries in its list can still report any count.
	 */
	private int numberOfItems;
	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;

	public BundleSortBox() {
		this(-1);
	}

	public BundleSortBox(long id) {
		super(id);
	}

	public ArrayList<BundleSortBoxContents> getAllBundleSortBoxContents() {
		return allBundleSortBoxContents;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setAllBundleSortBoxContents(ArrayList<BundleSortBoxContents> allBundleSortBoxContents) {
		this.allBundleSortBoxContents = allBundleSortBoxContents;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}
}
