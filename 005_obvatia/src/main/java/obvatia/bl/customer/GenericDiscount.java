package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;

public class GenericDiscount extends PersistentObject implements IPOChild {

	public GenericDiscount() {
		this(-1);
	}

	public GenericDiscount(long id) {
		super(id);
	}

	private double discount;
	private char dbFlag;
	private Date startDate;
	private int priority;

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
