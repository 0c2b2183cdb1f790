package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * The HF reader set up for a workstation.
 */
public class HFReaderConfiguration extends PersistentObject {

	public HFReaderConfiguration() {
		this(-1);
	}

	public HFReaderConfiguration(long id) {
		super(id);
	}
}
