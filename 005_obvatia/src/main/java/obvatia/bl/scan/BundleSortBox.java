package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

public class BundleSortBox extends PersistentObject {

	private ArrayList<BundleSortBoxContents> allBundleSortBoxContents = new ArrayList<>();
	private int numberOfItems;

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
}
