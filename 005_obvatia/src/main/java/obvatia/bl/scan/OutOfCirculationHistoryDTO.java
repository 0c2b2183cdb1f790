package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class OutOfCirculationHistoryDTO extends PersistentObject {

	private String costCenterCode;
	private String costCenterDesc;

	public OutOfCirculationHistoryDTO() {
		this(-1);
	}

	public OutOfCirculationHistoryDTO(long id) {
		super(id);
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public void setCostCenterDesc(String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}
}
