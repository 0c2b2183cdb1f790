package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

public class FilterOptionsMonitorSelectionDTO extends PersistentObject {

	public FilterOptionsMonitorSelectionDTO() {
		this(-1);
	}

	public FilterOptionsMonitorSelectionDTO(long id) {
		super(id);
	}
}
