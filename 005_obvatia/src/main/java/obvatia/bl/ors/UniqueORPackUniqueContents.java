/*
 * Holds one reference to a unique OR pack contents object. It is typed as PersistentObject, so the
 * setter accepts any persistent subtype.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class UniqueORPackUniqueContents extends PersistentObject {

	private PersistentObject uniqueORPackContents;

	public UniqueORPackUniqueContents() {
		this(-1);
	}

	public UniqueORPackUniqueContents(long id) {
		super(id);
	}

	public PersistentObject getUniqueORPackContents() {
		return uniqueORPackContents;
	}

	public void setUniqueORPackContents(PersistentObject uniqueORPackContents) {
		this.uniqueORPackContents = uniqueORPackContents;
	}
}
