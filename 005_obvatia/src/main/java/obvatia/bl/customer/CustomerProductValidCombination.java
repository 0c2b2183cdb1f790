/*
 * Persistent record of one allowed pairing of size and finishing method, with active and inactive
 * dates, compared by value through equals and hashCode.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.util.Objects;

public class CustomerProductValidCombination extends PersistentObject {

	public CustomerProductValidCombination() {
		this(-1);
	}

	public CustomerProductValidCombination(long id) {
		super(id);
	}

	private long sizeDefinitionID;
	private long finishingMethodID;
	private Date dateActive;
	private Date dateInactive;

	/**
	 * A size or finishing method ID of -1 stands for all ("*").
	 */
	public CustomerProductValidCombination(long id, long sizeDefinitionID, long finishingMethodID, Date dateActive,
			Date dateInactive) {
		super(id);
		this.sizeDefinitionID = sizeDefinitionID;
		this.finishingMethodID = finishingMethodID;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CustomerProductValidCombination)) {
			return false;
		}
		CustomerProductValidCombination o = (CustomerProductValidCombination) obj;
		// Two combinations are equal only when the id, both component IDs and both dates match.
		// Objects.equals lets a null date match a null date, so two records with no inactive date
		// still compare equal.
		return getID() == o.getID() && sizeDefinitionID == o.sizeDefinitionID && finishingMethodID == o.finishingMethodID
				&& Objects.equals(dateActive, o.dateActive) && Objects.equals(dateInactive, o.dateInactive);
	}

	@Override
	public int hashCode() {
		// Hashes the same five values that equals compares, which keeps equal objects in the same
		// bucket when used in hash sets and maps.
		return Objects.hash(getID(), sizeDefinitionID, finishingMethodID, dateActive, dateInactive);
	}
}
