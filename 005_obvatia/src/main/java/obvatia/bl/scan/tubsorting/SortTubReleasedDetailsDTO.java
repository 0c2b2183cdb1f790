/*
 * Carries a tub number, a release time as java.sql.Timestamp, an item count, a weight and a remark
 * text as plain fields with getters and setters.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class SortTubReleasedDetailsDTO extends PersistentObject {

	private int tubNumber;
	/**
	 * releaseDate is a Timestamp, so it keeps the time of day as well; it and remark stay null
	 * until set.
	 */
	private Timestamp releaseDate;
	private int numberOfItems;
	private double weight;
	private String remark;

	public SortTubReleasedDetailsDTO() {
		this(-1);
	}

	public SortTubReleasedDetailsDTO(long id) {
		super(id);
	}

	public int getTubNumber() {
		return tubNumber;
	}

	public void setTubNumber(int tubNumber) {
		this.tubNumber = tubNumber;
	}

	public Timestamp getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Timestamp releaseDate) {
		this.releaseDate = releaseDate;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
