/*
 * Carries one primary ID text and a weight as plain fields; the ID is null and the weight 0.0
 * until set, and the id comes from PersistentObject.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubContentUniqueItemInfoDTO extends PersistentObject {

	private String primaryID;
	private double weight;

	public SortTubContentUniqueItemInfoDTO() {
		this(-1);
	}

	public SortTubContentUniqueItemInfoDTO(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
