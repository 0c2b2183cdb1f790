/*
 * Persistent record holding one ranking string. It can be built from an id alone or from an id and
 * the ranking together.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerRanking extends PersistentObject {

	public CustomerRanking() {
		this(-1);
	}

	public CustomerRanking(long id) {
		super(id);
	}

	private String ranking;

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public CustomerRanking(long id, String ranking) {
		super(id);
		this.ranking = ranking;
	}
}
