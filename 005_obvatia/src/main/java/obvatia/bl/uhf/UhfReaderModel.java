/*
 * A persistent object with no fields beyond its inherited ID.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderModel extends PersistentObject {

	public UhfReaderModel() {
		this(-1);
	}

	public UhfReaderModel(long id) {
		super(id);
	}
}
