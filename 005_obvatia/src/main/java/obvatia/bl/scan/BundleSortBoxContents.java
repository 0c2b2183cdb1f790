/*
 * Wraps one UniqueItem as an entry in a BundleSortBox contents list; the item is null until
 * setUniqueitem is called.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BundleSortBoxContents extends PersistentObject {

	private UniqueItem uniqueitem;

	public BundleSortBoxContents() {
		this(-1);
	}

	public BundleSortBoxContents(long id) {
		super(id);
	}

	public UniqueItem getUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(UniqueItem uniqueitem) {
		this.uniqueitem = uniqueitem;
	}
}
