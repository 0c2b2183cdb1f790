/*
 * Bundles a batch, a list of ID codes, string parameters, a UHF reader configuration id and two
 * flags into one PersistentObject. The shown code only reads these values: the ID list starts
 * empty and every other field starts at its Java default.
 */
package obvatia.dto.multiread;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiReadDTO extends PersistentObject {

	private Batch batch;
	/**
	 * A raw List, so element types are not checked at compile time. It starts as an empty
	 * ArrayList rather than null.
	 */
	private List idcodes = new ArrayList<>();
	private Map<String, String> params;
	private long uhfReaderConfigurationID;
	private boolean container;
	private boolean virtualBundles;

	public MultiReadDTO() {
		this(-1);
	}

	public MultiReadDTO(long id) {
		super(id);
	}

	public Batch getBatch() {
		return batch;
	}

	public List getIdcodes() {
		return idcodes;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isVirtualBundles() {
		return virtualBundles;
	}
}
