/*
 * Price-list variant of PriceDiscountListPerCustomer that adds a GeneralPriceList reference, a
 * price index code, a price update lock date, a price coefficient and an inherit flag, all with
 * plain accessors.
 */
package obvatia.bl.customer;

import java.sql.Date;

public class PriceListPerCustomer extends PriceDiscountListPerCustomer {

	public PriceListPerCustomer() {
		this(-1);
	}

	public PriceListPerCustomer(long id) {
		super(id);
	}

	private GeneralPriceList generalPriceList;
	private String priceIndexCode;
	private Date priceUpdateLockDate;
	/**
	 * A double that defaults to 0.0; no method in this class applies it to any price.
	 */
	private double priceCoefficient;
	private boolean inheritMAPriceList;

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public double getPriceCoefficient() {
		return priceCoefficient;
	}

	public void setPriceCoefficient(double priceCoefficient) {
		this.priceCoefficient = priceCoefficient;
	}

	public void setInheritMAPriceList(boolean inheritMAPriceList) {
		this.inheritMAPriceList = inheritMAPriceList;
	}

	/**
	 * Fills only the inherited fields. generalPriceList, priceIndexCode and priceUpdateLockDate
	 * stay null, priceCoefficient stays 0.0 and inheritMAPriceList stays false until their setters
	 * run.
	 */
	public PriceListPerCustomer(long id, short priceType, short priority, Date dateActive, Date dateInactive, Customer customer) {
		super(id, priceType, priority, dateActive, dateInactive, customer);
	}
}
