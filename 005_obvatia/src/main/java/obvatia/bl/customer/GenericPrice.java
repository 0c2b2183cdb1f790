package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;

public class GenericPrice extends PersistentObject implements IPOChild {

	public GenericPrice() {
		this(-1);
	}

	public GenericPrice(long id) {
		super(id);
	}

	private double price;
	private Date startDate;
	private int priority;
	private char dbFlag;
	private GeneralPriceList generalPriceList;
	private Date endDate;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the price less the discount amount; null when there is no price
	 */
	public static Double calculateNetPrice(GenericPrice price, GenericDiscount discount) {
		if (price == null) {
			return null;
		}
		return price.getPrice() - (discount == null ? 0 : discount.getDiscount());
	}
}
