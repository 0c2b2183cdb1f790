/*
 * Dated price for a contract that implements IPOPrice and stores its price type and label layout
 * type as plain int codes. The price is a double, so an amount such as 0.1 is held as a binary
 * approximation and sums can drift by tiny fractions. Nothing here rounds or validates the price,
 * the date or the codes.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import java.sql.Date;

public class ContractPrice extends PersistentObject implements IPOPrice {

	private int labelLayoutType;
	private int priceType;

	public ContractPrice() {
		this(-1);
	}

	public ContractPrice(long id) {
		super(id);
	}

	private Contract contract;
	private Date startDate;
	private double price;

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Contract getContract() {
		return contract;
	}

	public int getLabelLayoutType() {
		return labelLayoutType;
	}

	public void setLabelLayoutType(int labelLayoutType) {
		this.labelLayoutType = labelLayoutType;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
}
