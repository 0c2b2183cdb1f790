/*
 * A persistent object with only an id and no fields of its own.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class OutOfCircHistExtraInfo extends PersistentObject {

	public OutOfCircHistExtraInfo() {
		this(-1);
	}

	public OutOfCircHistExtraInfo(long id) {
		super(id);
	}
}
