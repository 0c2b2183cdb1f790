/*
 * Pairs a check percentage, a flag and a treatment type with an inclusive range of wash counts.
 * The only method with logic, isValidForNumberOfWashes, tests a given count against the stored
 * from and to bounds. The setters do no checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

public class TreatmentCheckSchemeDetail extends PersistentObject {

	/**
	 * An int with no range check, so values below 0 or above 100 are stored as given.
	 */
	private int checkPercentage;
	private Flag flag;
	private TreatmentType treatmentType;
	private int fromNumberOfWashes;
	private int toNumberOfWashes;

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

	public int getFromNumberOfWashes() {
		return fromNumberOfWashes;
	}

	public void setFromNumberOfWashes(int fromNumberOfWashes) {
		this.fromNumberOfWashes = fromNumberOfWashes;
	}

	public int getToNumberOfWashes() {
		return toNumberOfWashes;
	}

	public void setToNumberOfWashes(int toNumberOfWashes) {
		this.toNumberOfWashes = toNumberOfWashes;
	}

	/**
	 * @return true when the number of washes lies in this detail's range, both ends included
	 */
	public boolean isValidForNumberOfWashes(int numberOfWashes) {
		// For example, with from 5 and to 10, the counts 5 and 10 pass while 4 and 11 fail. If
		// from exceeds to, every count fails. Both bounds start at 0, so a fresh object accepts
		// only 0.
		return numberOfWashes >= fromNumberOfWashes && numberOfWashes <= toNumberOfWashes;
	}

	public void setCheckPercentage(int checkPercentage) {
		this.checkPercentage = checkPercentage;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}
}
