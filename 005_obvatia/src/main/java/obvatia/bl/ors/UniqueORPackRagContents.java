/*
 * Links a ragged item to a unique OR pack contents object through plain getters and setters.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;

public class UniqueORPackRagContents extends PersistentObject {

	private RaggedItem raggedItem;
	/**
	 * Typed as PersistentObject, so the setter accepts any persistent subtype and callers must
	 * cast it to use anything more.
	 */
	private PersistentObject uniqueORPackContents;

	public UniqueORPackRagContents() {
		this(-1);
	}

	public UniqueORPackRagContents(long id) {
		super(id);
	}

	public void setRaggedItem(RaggedItem raggedItem) {
		this.raggedItem = raggedItem;
	}

	public void setUniqueORPackContents(PersistentObject uniqueORPackContents) {
		this.uniqueORPackContents = uniqueORPackContents;
	}

	public RaggedItem getRaggedItem() {
		return raggedItem;
	}

	public PersistentObject getUniqueORPackContents() {
		return uniqueORPackContents;
	}
}
