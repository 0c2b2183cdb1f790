/*
 * Holds the settings of one product at one distribution point, such as rental, free-of-charge,
 * contract and planning figures, and answers date-based questions from two of its lists. isCounted
 * checks the per-day amounts in allAmounts against the weekday of a date. The per-date
 * free-of-charge query picks the most recently dated adjustment that has started and not yet
 * expired. The week and month variants call that query on a series of Mondays and sum the results,
 * so all three depend on the list passed to setAllFreeOfChargeAdjustmentsPerWeeks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.AmountPerDay;
import java.util.ArrayList;
import obvatia.bl.product.FinishingMethod;
import java.util.List;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSDateUtils;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.sql.Date;

public class ProductListPerDistributionPoint extends PersistentObject {

	/**
	 * Delegates to the id constructor with -1, so both ways of building the object go through
	 * PersistentObject's constructor.
	 */
	public ProductListPerDistributionPoint() {
		this(-1);
	}

	public ProductListPerDistributionPoint(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private DistributionPoint distributionPoint;
	private int adjustCircInventory;
	private short countSequence;
	private int holydayUsageFactor;
	private int orderingMethod;
	private int rentalQuantity;
	/**
	 * Starts as an empty list, so every free-of-charge query returns 0 until adjustments are set.
	 */
	private List<FreeOfChargeAdjustment> allFreeOfChargeAdjustments = new ArrayList<>();
	/**
	 * Starts null, so isCounted returns false until a list is set.
	 */
	private List<AmountPerDay> allAmounts;
	private int freeQtyFrequency;
	private int freeQtyPeriod;
	private int billingPercentage;
	private int deliveryPercentage;
	/**
	 * The getter returns this list itself, so elements added through it are kept here.
	 */
	private List allRentalQuantitiesAdjustment = new ArrayList<>();
	private List allOnSiteInventories = new ArrayList<>();
	private int onSiteQuantity;
	private int freeOfChargeQuantity;
	private int contractPeriod;
	private int prolongationPeriod;
	private int cancelAdvancePeriod;
	private int delQtyPrevYear;
	private int prevYear;
	private int plannedDelQtyCurrentYear;
	private int freeQtyFrequencyFromCustomerActivities;
	/**
	 * Starts null and is only replaced through the setter.
	 */
	private List<AmountPerDay> allMaxOrderQty;
	private PlantDepartment plantDepartment;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getAdjustCircInventory() {
		return adjustCircInventory;
	}

	public void setAdjustCircInventory(int adjustCircInventory) {
		this.adjustCircInventory = adjustCircInventory;
	}

	public short getCountSequence() {
		return countSequence;
	}

	public void setCountSequence(short countSequence) {
		this.countSequence = countSequence;
	}

	public int getHolydayUsageFactor() {
		return holydayUsageFactor;
	}

	public void setHolydayUsageFactor(int holydayUsageFactor) {
		this.holydayUsageFactor = holydayUsageFactor;
	}

	public int getOrderingMethod() {
		return orderingMethod;
	}

	public void setOrderingMethod(int orderingMethod) {
		this.orderingMethod = orderingMethod;
	}

	public int getRentalQuantity() {
		return rentalQuantity;
	}

	public void setRentalQuantity(int rentalQuantity) {
		this.rentalQuantity = rentalQuantity;
	}

	/**
	 * Returns the live list, so adding to it changes what the free-of-charge queries see.
	 */
	public List<FreeOfChargeAdjustment> getAllFreeOfChargeAdjustments() {
		return allFreeOfChargeAdjustments;
	}

	public List<AmountPerDay> getAllAmounts() {
		return allAmounts;
	}

	public void setAllAmounts(List<AmountPerDay> allAmounts) {
		this.allAmounts = allAmounts;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getFreeQtyPeriod() {
		return freeQtyPeriod;
	}

	public int getBillingPercentage() {
		return billingPercentage;
	}

	public void setBillingPercentage(int billingPercentage) {
		this.billingPercentage = billingPercentage;
	}

	public int getDeliveryPercentage() {
		return deliveryPercentage;
	}

	public void setDeliveryPercentage(int deliveryPercentage) {
		this.deliveryPercentage = deliveryPercentage;
	}

	public List getAllRentalQuantitiesAdjustment() {
		return allRentalQuantitiesAdjustment;
	}

	public List getAllOnSiteInventories() {
		return allOnSiteInventories;
	}

	public void setOnSiteQuantity(int onSiteQuantity) {
		this.onSiteQuantity = onSiteQuantity;
	}

	public void setFreeOfChargeQuantity(int freeOfChargeQuantity) {
		this.freeOfChargeQuantity = freeOfChargeQuantity;
	}

	public void setContractPeriod(int contractPeriod) {
		this.contractPeriod = contractPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod) {
		this.prolongationPeriod = prolongationPeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod) {
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public void setDelQtyPrevYear(int delQtyPrevYear) {
		this.delQtyPrevYear = delQtyPrevYear;
	}

	public void setPrevYear(int prevYear) {
		this.prevYear = prevYear;
	}

	public int getPlannedDelQtyCurrentYear() {
		return plannedDelQtyCurrentYear;
	}

	public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear) {
		this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
	}

	public void setFreeQtyFrequencyFromCustomerActivities(int freeQtyFrequencyFromCustomerActivities) {
		this.freeQtyFrequencyFromCustomerActivities = freeQtyFrequencyFromCustomerActivities;
	}

	public List<AmountPerDay> getAllMaxOrderQty() {
		return allMaxOrderQty;
	}

	public void setAllMaxOrderQty(List<AmountPerDay> allMaxOrderQty) {
		this.allMaxOrderQty = allMaxOrderQty;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	/**
	 * @return true when an amount is counted on the date's day of the week
	 */
	public boolean isCounted(Date date) {
		// A missing date or an unset amount list counts as not counted, without an exception.
		if (date == null || allAmounts == null) {
			return false;
		}
		// The day number from ABSDateUtils is compared with AmountPerDay.getDayNumber, so both
		// must use the same numbering of weekdays.
		int day = ABSDateUtils.getABSDayOfWeek(date);
		for (Object o : allAmounts) {
			AmountPerDay amount = (AmountPerDay) o;
			// Null entries are skipped, and only a positive amount counts. For example, an entry
			// for the date's weekday with amount 0 still leads to false.
			if (amount != null && amount.getDayNumber() == day && amount.getAmount() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the free-of-charge quantity in force on the date: that of the latest adjustment made
	 *         on or before the date and not expired, 0 when there is none
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(Date date) {
		FreeOfChargeAdjustment latest = null;
		if (date != null && allFreeOfChargeAdjustments != null) {
			for (FreeOfChargeAdjustment foca : allFreeOfChargeAdjustments) {
				// Skips an adjustment that has no date, starts after the date, or expired before
				// it. Because after and before are strict, an adjustment dated on the date, or
				// expiring on it, is still in force. A null expiration date means the adjustment
				// never expires.
				if (foca.getAdjustmentDate() == null || foca.getAdjustmentDate().after(date)
						|| (foca.getExpirationDate() != null && foca.getExpirationDate().before(date))) {
					continue;
				}
				// Strict after means that when two adjustments share the latest date, the one
				// earlier in the list wins.
				if (latest == null || foca.getAdjustmentDate().after(latest.getAdjustmentDate())) {
					latest = foca;
				}
			}
		}
		return latest == null ? 0 : latest.getQuantity();
	}

	/**
	 * @return the free-of-charge quantities in force on the Mondays of the weeks from the week of the
	 *         year on, summed over the number of weeks
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(int year, int week, int numberOfWeeks) {
		int total = 0;
		// Starts from the Monday of the given year and week. A numberOfWeeks of zero or less skips
		// the loop and returns 0.
		Date monday = ABSDateUtils.getDateFromYearWeekDay(year, week, Calendar.MONDAY);
		for (int i = 0; i < numberOfWeeks; i++) {
			// Each step moves 7 days forward. For example, with 3 weeks from week 10, suppose 5 is
			// in force and an adjustment to 8 falls on the Tuesday of week 11. The Mondays then
			// give 5 + 5 + 8 = 18.
			total += getAllFreeOfChargeAdjustmentsPerWeeks(ABSDateUtils.getDatePlusDays(monday, 7 * i));
		}
		return total;
	}

	/**
	 * @return the free-of-charge quantities in force on the Mondays of the date's month, summed
	 */
	public int getAllFreeOfChargeAdjustmentsPerMonth(Date date) {
		if (date == null) {
			return 0;
		}
		// Moves to the first Monday of the date's month, whatever day of the month the date is.
		// For a month starting on a Wednesday, that Monday is the 6th.
		LocalDate day = date.toLocalDate().with(TemporalAdjusters.firstInMonth(java.time.DayOfWeek.MONDAY));
		int month = day.getMonthValue();
		int total = 0;
		// Stops at the first Monday that falls in the next month, so the result sums four or five
		// weekly values depending on how many Mondays the month has.
		while (day.getMonthValue() == month) {
			// Converts back to java.sql.Date, because the per-date query takes that type.
			total += getAllFreeOfChargeAdjustmentsPerWeeks(Date.valueOf(day));
			day = day.plusWeeks(1);
		}
		return total;
	}

	/**
	 * Sets the free-of-charge adjustments the per-week quantities are computed from.
	 */
	public void setAllFreeOfChargeAdjustmentsPerWeeks(List<FreeOfChargeAdjustment> allFreeOfChargeAdjustments) {
		// Replaces the list that every free-of-charge query reads. Passing null makes them all
		// return 0.
		this.allFreeOfChargeAdjustments = allFreeOfChargeAdjustments;
	}

	public int getContractPeriod() {
		return contractPeriod;
	}

	public int getProlongationPeriod() {
		return prolongationPeriod;
	}

	public int getCancelAdvancePeriod() {
		return cancelAdvancePeriod;
	}

	public int getDelQtyPrevYear() {
		return delQtyPrevYear;
	}

	public int getPrevYear() {
		return prevYear;
	}
}
