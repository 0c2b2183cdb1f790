/*
 * Persistent link from an entity ID to a Characteristic, a Dialogs entry and a FlexObject that
 * holds an untyped value with an int datatype. It is a plain bean: each reference is stored and
 * returned as given, with no checks, and the no-argument constructor passes ID -1 to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;

public class DialogFlexFields extends PersistentObject {

	private long entityID;
	private Characteristic characteristic;
	private Dialogs dialog;
	private FlexObject flexObject;

	public DialogFlexFields() {
		this(-1);
	}

	public DialogFlexFields(long id) {
		super(id);
	}

	public long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public void setFlexObject(FlexObject flexObject) {
		this.flexObject = flexObject;
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public FlexObject getFlexObject() {
		return flexObject;
	}
}
