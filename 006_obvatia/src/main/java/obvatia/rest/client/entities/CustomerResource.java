package obvatia.rest.client.entities;

import obvatia.bl.customer.Customer;

/**
 * Client-side data holder for a Customer as the smart search lists it; the type is the origin of the row (0 when not shown).
 */
public class CustomerResource extends PersistentResource<Customer> implements SmartSearchResource {

	private long number;
	private String name;
	private String shortName;
	private String city;
	/**
	 * ownedContainer and customerRelated are ints, not booleans, so keep whatever values are
	 * filled in.
	 */
	private int ownedContainer;
	private int customerRelated;
	private long debtorID;
	private long masterAccountID;
	/**
	 * type is one of the SmartSearchOrigin values 1 to 4, or 0 when the row has no origin.
	 */
	private int type;

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getOwnedContainer() {
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer) {
		this.ownedContainer = ownedContainer;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public long getDebtorID() {
		return debtorID;
	}

	public void setDebtorID(long debtorID) {
		this.debtorID = debtorID;
	}

	public long getMasterAccountID() {
		return masterAccountID;
	}

	public void setMasterAccountID(long masterAccountID) {
		this.masterAccountID = masterAccountID;
	}

	public int getType() {
		return type;
	}

	/**
	 * Required by SmartSearchResource so a search can tag the row with its origin.
	 */
	@Override
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Where a smart search row comes from; the type orders the groups of the default list.
	 */
	public enum SmartSearchOrigin {
		/**
		 * These numbers are what getType returns and what orders the groups, so changing them
		 * changes the list order.
		 */
		RECENT_CUSTOMERS(1),
		ROUTE_CUSTOMERS(2),
		FILTERED_CUSTOMERS(3),
		CURRENT_CUSTOMER(4);

		private final int type;

		SmartSearchOrigin(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
}
