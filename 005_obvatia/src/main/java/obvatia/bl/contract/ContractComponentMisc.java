/*
 * Persistent object with two boolean options, soil count and internet ordering, both false until
 * set. The getters come before the setters, and each only reads or writes its field.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentMisc extends PersistentObject {

	public ContractComponentMisc() {
		this(-1);
	}

	public ContractComponentMisc(long id) {
		super(id);
	}

	private boolean soilCount;
	private boolean internetOrdering;

	public boolean isSoilCount() {
		return soilCount;
	}

	public boolean isInternetOrdering() {
		return internetOrdering;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}
}
