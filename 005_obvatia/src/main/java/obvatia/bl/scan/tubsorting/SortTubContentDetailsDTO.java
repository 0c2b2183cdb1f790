/*
 * Carries an item count and a weight as plain fields, both 0 until set, built on PersistentObject
 * so it has an id like the stored objects.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubContentDetailsDTO extends PersistentObject {

	private int numberOfItems;
	private double weight;

	public SortTubContentDetailsDTO() {
		this(-1);
	}

	public SortTubContentDetailsDTO(long id) {
		super(id);
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
