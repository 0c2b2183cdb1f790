/*
 * Holds one int value for a unique-item check; the value is 0 until setValue is called.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CheckUniqueItemValue extends PersistentObject {

	private int value;

	public CheckUniqueItemValue() {
		this(-1);
	}

	public CheckUniqueItemValue(long id) {
		super(id);
	}

	public void setValue(int value) {
		this.value = value;
	}
}
