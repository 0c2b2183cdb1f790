/*
 * Wraps one UniqueItem as a missing unique item, holding the reference as set.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

public class DTOMissingUniqueItem extends PersistentObject {

	private UniqueItem uniqueItem;

	public DTOMissingUniqueItem() {
		this(-1);
	}

	public DTOMissingUniqueItem(long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
