/*
 * Persistent link recording that one unique item was placed in one bundle, together with the
 * moment of that bundle scan. The Timestamp keeps the time of day, unlike the Date fields of
 * UniqueBundle. Setting the item or bundle here changes neither the bundle's item list nor the
 * item's bundle reference.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class UniqueBundleItemLink extends PersistentObject {

	private Timestamp bundleScanDate;
	private UniqueItem uniqueItem;
	private UniqueBundle uniqueBundle;

	public UniqueBundleItemLink() {
		this(-1);
	}

	public UniqueBundleItemLink(long id) {
		super(id);
	}

	public Timestamp getBundleScanDate() {
		return bundleScanDate;
	}

	public void setBundleScanDate(Timestamp bundleScanDate) {
		this.bundleScanDate = bundleScanDate;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}
}
