package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BundleSortBox extends PersistentObject {

	private UNKNOWN allBundleSortBoxContents;
	private UNKNOWN numberOfItems;

	public BundleSortBox() {
		this(-1);
	}

	public BundleSortBox(long id) {
		super(id);
	}

	public UNKNOWN getAllBundleSortBoxContents() {
		return allBundleSortBoxContents;
	}

	public UNKNOWN getNumberOfItems() {
		return numberOfItems;
	}
}
