/*
 * Carries only the ID inherited from PersistentObject; the no-argument constructor sets it to -1.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class MultiReadScanBatchResponseDTO extends PersistentObject {

	public MultiReadScanBatchResponseDTO() {
		this(-1);
	}

	public MultiReadScanBatchResponseDTO(long id) {
		super(id);
	}
}
