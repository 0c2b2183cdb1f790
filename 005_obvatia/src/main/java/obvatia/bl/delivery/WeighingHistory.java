/*
 * Stores one weighing record: a soil weight and a clean weight on a weighing date, tied through
 * link objects to a customer, a department, a distribution point and a weighing category, and to
 * two business units, one for invoicing and one for processing. The date is also held split into
 * year, week and day number fields. These are set independently of weighingDate, so nothing here
 * keeps them in step. Every field has a getter and a setter, and no method computes anything.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;

import java.sql.Date;

public class WeighingHistory extends PersistentObject {

	/**
	 * Soil and clean weights are separate doubles; no method adds, subtracts or compares them.
	 */
	private double soilWeight;
	/**
	 * A java.sql.Date, so it holds the day only, and it is null until set.
	 */
	private Date weighingDate;
	private double cleanWeight;
	private CustomerLink customerLink;
	/**
	 * dayNumber, week and year are ints that read 0 until set, so an unfilled record reports day 0
	 * of week 0 of year 0.
	 */
	private int dayNumber;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	/**
	 * Two separate business unit references; setting one never changes the other, so invoicing and
	 * processing may name different units.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private BusinessUnit processBusinessUnit;
	private int week;
	private WeighingCategoryLink weighingCategoryLink;
	private int year;

	public WeighingHistory() {
		this(-1);
	}

	public WeighingHistory(long id) {
		super(id);
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public void setCleanWeight(double cleanWeight) {
		this.cleanWeight = cleanWeight;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setWeighingCategoryLink(WeighingCategoryLink weighingCategoryLink) {
		this.weighingCategoryLink = weighingCategoryLink;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public double getCleanWeight() {
		return cleanWeight;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public int getWeek() {
		return week;
	}

	public WeighingCategoryLink getWeighingCategoryLink() {
		return weighingCategoryLink;
	}

	public int getYear() {
		return year;
	}
}
