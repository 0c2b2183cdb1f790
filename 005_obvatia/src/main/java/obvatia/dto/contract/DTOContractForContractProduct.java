/*
 * Carries contract settings for a contract product. Its flags cover soil count, invoice splitting
 * per activity, internet ordering, automatic sales and merchandise buyout charge. Its ints hold
 * pool-item loss charging, unique pool days loss charging and customer relation. Every field is
 * set-only, and instances made through the no-argument constructor pass -1 as the ID to
 * PersistentObject.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractForContractProduct extends PersistentObject {

	public DTOContractForContractProduct() {
		this(-1);
	}

	public DTOContractForContractProduct(long id) {
		super(id);
	}

	/**
	 * Unset flags stay false and unset ints stay 0, so a fresh instance has every option off.
	 */
	private boolean soilCount;
	private int chargeLossForPoolItems;
	private boolean splitInvoicesPerActivity;
	private int chargeLossForUniquePoolDays;
	private boolean internetOrdering;
	private int customerRelated;
	private boolean allowAutomaticSales;
	private boolean merchandiseBuyoutCharge;

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}
}
