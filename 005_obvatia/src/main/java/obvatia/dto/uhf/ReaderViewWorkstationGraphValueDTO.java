package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

public class ReaderViewWorkstationGraphValueDTO extends PersistentObject {

	private int quantity;
	private int workStationID;

	public ReaderViewWorkstationGraphValueDTO() {
		this(-1);
	}

	public ReaderViewWorkstationGraphValueDTO(long id) {
		super(id);
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setWorkStationID(int workStationID) {
		this.workStationID = workStationID;
	}
}
