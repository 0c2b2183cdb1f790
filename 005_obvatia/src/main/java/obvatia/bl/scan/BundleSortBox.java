package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.util.List;

public class BundleSortBox extends PersistentObject {

	private List<BundleSortBoxContents> allBundleSortBoxContents;
	private int numberOfItems;

	public BundleSortBox() {
		this(-1);
	}

	public BundleSortBox(long id) {
		super(id);
	}

	public List<BundleSortBoxContents> getAllBundleSortBoxContents() {
		return allBundleSortBoxContents;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}
}
