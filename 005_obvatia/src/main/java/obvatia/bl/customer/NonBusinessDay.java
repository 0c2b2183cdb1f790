/*
 * One non-business date, linked to a department, a customer, a plant and a stockroom, with an int
 * close status, a number of days to move and a moved date. It implements IPOChild and carries a
 * char dbFlag that this class only stores and returns.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.plant.Plant;
import obvatia.bl.garment.StockRoom;

public class NonBusinessDay extends PersistentObject implements IPOChild {

	public NonBusinessDay() {
		this(-1);
	}

	public NonBusinessDay(long id) {
		super(id);
	}

	/**
	 * A java.sql.Date that is null until setNonBusinessDay runs.
	 */
	private Date nonBusinessDay;
	private Department department;
	private Customer customer;
	private Plant plant;
	private int closeStatus;
	/**
	 * Stored as given, with no range check; nothing in this class applies it to nonBusinessDay to
	 * produce movedDate.
	 */
	private int moveDays;
	private StockRoom stockroom;
	/**
	 * An int kept apart from nonBusinessDay and not derived from it, so the two can disagree.
	 */
	private int year;
	private char dbFlag;
	private Date movedDate;

	public Date getNonBusinessDay() {
		return nonBusinessDay;
	}

	public void setNonBusinessDay(Date nonBusinessDay) {
		this.nonBusinessDay = nonBusinessDay;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getCloseStatus() {
		return closeStatus;
	}

	public void setCloseStatus(int closeStatus) {
		this.closeStatus = closeStatus;
	}

	public int getMoveDays() {
		return moveDays;
	}

	public void setMoveDays(int moveDays) {
		this.moveDays = moveDays;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public int getYear() {
		return year;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Date getMovedDate() {
		return movedDate;
	}
}
