package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.List;

public class BudgetProtection extends PersistentObject {

	public BudgetProtection() {
		this(-1);
	}

	public BudgetProtection(long id) {
		super(id);
	}

	private List priceComponentList;

	public List getPriceComponentList() {
		return priceComponentList;
	}
}
