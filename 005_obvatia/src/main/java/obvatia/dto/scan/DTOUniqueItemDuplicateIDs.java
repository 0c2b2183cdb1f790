/*
 * Pairs a raw List, held in uiList and readable and writable, with a single PersistentObject that
 * can only be set. The list is stored exactly as passed, not copied.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.util.List;

public class DTOUniqueItemDuplicateIDs extends PersistentObject {

	private List uiList;
	private PersistentObject obj;

	public DTOUniqueItemDuplicateIDs() {
		this(-1);
	}

	public DTOUniqueItemDuplicateIDs(long id) {
		super(id);
	}

	public List getUiList() {
		return uiList;
	}

	public void setUiList(List uiList) {
		this.uiList = uiList;
	}

	public void setObj(PersistentObject obj) {
		this.obj = obj;
	}
}
