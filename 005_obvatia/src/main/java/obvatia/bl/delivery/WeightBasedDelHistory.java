/*
 * Carries only an id, handed to PersistentObject; the no-argument constructor passes -1.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class WeightBasedDelHistory extends PersistentObject {

	public WeightBasedDelHistory() {
		this(-1);
	}

	public WeightBasedDelHistory(long id) {
		super(id);
	}
}
