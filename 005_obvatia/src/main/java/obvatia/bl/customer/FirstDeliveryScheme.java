/*
 * Persistent scheme, identified by a code and an integer basis, that owns an ordered list of
 * FirstDeliverySchemeSplit entries.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.util.List;

public class FirstDeliveryScheme extends PersistentObject {

	public FirstDeliveryScheme() {
		this(-1);
	}

	public FirstDeliveryScheme(long id) {
		super(id);
	}

	/**
	 * Starts as an empty ArrayList and has no setter; callers add or remove splits through the
	 * live list the getter returns.
	 */
	private List<FirstDeliverySchemeSplit> allDeliverySplits = new ArrayList<>();
	private String code;
	private int basis;

	public List<FirstDeliverySchemeSplit> getAllDeliverySplits() {
		return allDeliverySplits;
	}

	public String getCode() {
		return code;
	}

	public int getBasis() {
		return basis;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setBasis(int basis) {
		this.basis = basis;
	}
}
