package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

public class TreatmentCheckSchemeDetail extends PersistentObject {

	private int checkPercentage;
	private Flag flag;
	private TreatmentType treatmentType;

	public TreatmentCheckSchemeDetail() {
		this(-1);
	}

	public TreatmentCheckSchemeDetail(long id) {
		super(id);
	}

	public int getCheckPercentage() {
		return checkPercentage;
	}

	public Flag getFlag() {
		return flag;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}
}
