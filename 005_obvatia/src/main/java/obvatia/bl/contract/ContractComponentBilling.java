/*
 * Persistent object holding three billing options: splitting invoices per activity, charging loss
 * for pool items, and a chargeLossForUniquePoolDays count. Values are stored as given; the day
 * count is an unchecked int starting at 0, and the booleans start false.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentBilling extends PersistentObject {

	private boolean splitInvoicesPerActivity;
	private boolean chargeLossForPoolItems;
	private int chargeLossForUniquePoolDays;

	public ContractComponentBilling() {
		this(-1);
	}

	public ContractComponentBilling(long id) {
		super(id);
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public boolean isChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(boolean chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays() {
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}
}
