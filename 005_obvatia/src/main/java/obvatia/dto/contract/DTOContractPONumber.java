package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractPONumber extends PersistentObject {

	public DTOContractPONumber() {
		this(-1);
	}

	public DTOContractPONumber(long id) {
		super(id);
	}

	private double remainedValue;

	public double getRemainedValue() {
		return remainedValue;
	}
}
