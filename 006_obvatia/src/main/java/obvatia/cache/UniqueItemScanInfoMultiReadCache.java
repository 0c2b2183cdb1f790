package obvatia.cache;

import obvatia.bl.scan.UniqueItemScanInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The scan info of the unique items read in the multi reads of one session, by ID code, so that
 * an item read again is not looked up again.
 */
public class UniqueItemScanInfoMultiReadCache extends ConcurrentHashMap<String, UniqueItemScanInfo> {

	/**
	 * Needed because ConcurrentHashMap is Serializable; the map rejects null keys and values.
	 */
	private static final long serialVersionUID = 1L;
}
