/*
 * Describes one standard delivery line: how much of a product line of a distribution point is
 * delivered under a standard delivery and a delivery scheme. It may be limited to a season and
 * runs between an active date and an inactive date. isActive and hasOverLap test that period with
 * null dates as open ends. The stop lookups scan the temporary delivery stops for one kind, and
 * getFirstStopDate ranks those kinds. getDeliveryRentWeeksInRange combines hasOverLap with the
 * season's containsWeek, and equalsOnUniqueIndex compares lines by the ids of their links and
 * their active date.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.AmountPerDay;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;
import obvatia.util.ABSDateUtils;
import java.util.Calendar;

public class StandardDeliveryLine extends PersistentObject implements IPOChild {

	private char dbFlag;

	public StandardDeliveryLine() {
		this(-1);
	}

	public StandardDeliveryLine(long id) {
		super(id);
	}

	/**
	 * Null means no season limit in getDeliveryRentWeeksInRange, and it counts as id -1 in
	 * equalsOnUniqueIndex.
	 */
	private Season season;
	private Date dateActive;
	/**
	 * Amounts per day and their details are separate lists with no link kept between them here;
	 * either may be null.
	 */
	private List<AmountPerDay> allAmounts;
	private Date dateInactive;
	private StandardDelivery standardDelivery;
	private CustomerDeliverySchemePerWeek deliveryScheme;
	private ProductListPerDistributionPoint productListPerDistrPoint;
	/**
	 * Null until addRelatedLine first runs or setAllRelatedLines is called.
	 */
	private List<StandardDeliveryLine> allRelatedLines;
	/**
	 * Kept apart from productListPerCustomer; setting one does not update the other, so callers
	 * must keep them in step.
	 */
	private long productListPerCustomerID;
	private String location;
	private String remarkForPackingInstructions;
	private int fixedRentQuantity;
	private int qtyFreeOfCharge;
	private int freeQtyFrequency;
	private boolean averageBasedStandard;
	private boolean renewal;
	private Date renewalStartDate;
	private Date renewalEndDate;
	/**
	 * Held as an id only, not as a reference to the other line.
	 */
	private long renewalStandardDeliveryLineID;
	private int invFreqNo;
	private boolean renewalDone;
	private int sdlDetailsQty;
	private boolean recalculateStdDeliveryQty;
	private boolean recalculateMinStockQty;
	/**
	 * Boxed Integers, so null means no value is set and differs from 0.
	 */
	private Integer minStockQty;
	private Integer maxStockQty;
	private ProductListPerCustomer productListPerCustomer;
	private WEBUser webUser;
	private int qtyFirstDelivery;
	private List<TemporaryDeliveryStop> temporaryDeliveryStops;
	private List<TemporaryRentStop> temporaryRentStops;
	private List<StandardDeliveryAmntDetails> allAmountsDetails;
	private String phaseInProductCode;
	private Date prodConversionStartDate;
	private String phaseOutProductCode;
	private int changeFlags;
	/**
	 * A separate int, not derived from dateActive; setDateActive leaves it unchanged.
	 */
	private int dateActiveWeek;
	/**
	 * A raw list whose element type this class does not fix.
	 */
	private ArrayList allDeliveryWeeksPerYear;
	private boolean showRent;

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public List<AmountPerDay> getAllAmounts() {
		return allAmounts;
	}

	public void setAllAmounts(List<AmountPerDay> allAmounts) {
		this.allAmounts = allAmounts;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public StandardDelivery getStandardDelivery() {
		return standardDelivery;
	}

	public void setStandardDelivery(StandardDelivery standardDelivery) {
		this.standardDelivery = standardDelivery;
	}

	public CustomerDeliverySchemePerWeek getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(CustomerDeliverySchemePerWeek deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public ProductListPerDistributionPoint getProductListPerDistrPoint() {
		return productListPerDistrPoint;
	}

	public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint) {
		this.productListPerDistrPoint = productListPerDistrPoint;
	}

	public List<StandardDeliveryLine> getAllRelatedLines() {
		return allRelatedLines;
	}

	public void setAllRelatedLines(List<StandardDeliveryLine> allRelatedLines) {
		this.allRelatedLines = allRelatedLines;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public int getFixedRentQuantity() {
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(int fixedRentQuantity) {
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public int getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public boolean isAverageBasedStandard() {
		return averageBasedStandard;
	}

	public void setAverageBasedStandard(boolean averageBasedStandard) {
		this.averageBasedStandard = averageBasedStandard;
	}

	public boolean isRenewal() {
		return renewal;
	}

	public void setRenewal(boolean renewal) {
		this.renewal = renewal;
	}

	public Date getRenewalStartDate() {
		return renewalStartDate;
	}

	public void setRenewalStartDate(Date renewalStartDate) {
		this.renewalStartDate = renewalStartDate;
	}

	public Date getRenewalEndDate() {
		return renewalEndDate;
	}

	public void setRenewalEndDate(Date renewalEndDate) {
		this.renewalEndDate = renewalEndDate;
	}

	public long getRenewalStandardDeliveryLineID() {
		return renewalStandardDeliveryLineID;
	}

	public void setRenewalStandardDeliveryLineID(long renewalStandardDeliveryLineID) {
		this.renewalStandardDeliveryLineID = renewalStandardDeliveryLineID;
	}

	public void setInvFreqNo(int invFreqNo) {
		this.invFreqNo = invFreqNo;
	}

	public void setRenewalDone(boolean renewalDone) {
		this.renewalDone = renewalDone;
	}

	public void setSdlDetailsQty(int sdlDetailsQty) {
		this.sdlDetailsQty = sdlDetailsQty;
	}

	public boolean isRecalculateStdDeliveryQty() {
		return recalculateStdDeliveryQty;
	}

	public void setRecalculateStdDeliveryQty(boolean recalculateStdDeliveryQty) {
		this.recalculateStdDeliveryQty = recalculateStdDeliveryQty;
	}

	public boolean isRecalculateMinStockQty() {
		return recalculateMinStockQty;
	}

	public void setRecalculateMinStockQty(boolean recalculateMinStockQty) {
		this.recalculateMinStockQty = recalculateMinStockQty;
	}

	public Integer getMinStockQty() {
		return minStockQty;
	}

	public void setMinStockQty(Integer minStockQty) {
		this.minStockQty = minStockQty;
	}

	public Integer getMaxStockQty() {
		return maxStockQty;
	}

	public void setMaxStockQty(Integer maxStockQty) {
		this.maxStockQty = maxStockQty;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setQtyFirstDelivery(int qtyFirstDelivery) {
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public List<TemporaryDeliveryStop> getTemporaryDeliveryStops() {
		return temporaryDeliveryStops;
	}

	public void setTemporaryDeliveryStops(List<TemporaryDeliveryStop> temporaryDeliveryStops) {
		this.temporaryDeliveryStops = temporaryDeliveryStops;
	}

	public List<TemporaryRentStop> getTemporaryRentStops() {
		return temporaryRentStops;
	}

	public void setTemporaryRentStops(List<TemporaryRentStop> temporaryRentStops) {
		this.temporaryRentStops = temporaryRentStops;
	}

	public List<StandardDeliveryAmntDetails> getAllAmountsDetails() {
		return allAmountsDetails;
	}

	public void setAllAmountsDetails(List<StandardDeliveryAmntDetails> allAmountsDetails) {
		this.allAmountsDetails = allAmountsDetails;
	}

	public void setPhaseInProductCode(String phaseInProductCode) {
		this.phaseInProductCode = phaseInProductCode;
	}

	public void setProdConversionStartDate(Date prodConversionStartDate) {
		this.prodConversionStartDate = prodConversionStartDate;
	}

	public void setPhaseOutProductCode(String phaseOutProductCode) {
		this.phaseOutProductCode = phaseOutProductCode;
	}

	public int getChangeFlags() {
		return changeFlags;
	}

	public void setChangeFlags(int changeFlags) {
		this.changeFlags = changeFlags;
	}

	public int getDateActiveWeek() {
		return dateActiveWeek;
	}

	public void setDateActiveWeek(int dateActiveWeek) {
		this.dateActiveWeek = dateActiveWeek;
	}

	public ArrayList getAllDeliveryWeeksPerYear() {
		return allDeliveryWeeksPerYear;
	}

	public void setAllDeliveryWeeksPerYear(ArrayList allDeliveryWeeksPerYear) {
		this.allDeliveryWeeksPerYear = allDeliveryWeeksPerYear;
	}

	public void setShowRent(boolean showRent) {
		this.showRent = showRent;
	}

	/**
	 * @return true when the line is active on the date (both dates included)
	 */
	public boolean isActive(Date date) {
		// A null date is never active, unlike hasOverLap, where null bounds count as open.
		if (date == null) {
			return false;
		}
		// A null active date means no start and a null inactive date means no end. Both
		// comparisons use the full milliseconds of each Date, not just the day.
		return (dateActive == null || !dateActive.after(date)) && (dateInactive == null || !dateInactive.before(date));
	}

	/**
	 * @return true when the active period of the line overlaps the period from..to (both included)
	 */
	public boolean hasOverLap(Date from, Date to) {
		// Two periods overlap when each starts no later than the other ends. A null from, to,
		// dateActive or dateInactive removes that bound, so hasOverLap(null, null) is always true.
		// A line active from the Wednesday to the Friday of a week overlaps that week's
		// Monday..Sunday but not the next week's.
		return (to == null || dateActive == null || !dateActive.after(to))
				&& (from == null || dateInactive == null || !dateInactive.before(from));
	}

	/**
	 * Kind 0 selects week stops, 1 year-week stops and any other value date stops. The first stop
	 * in list order that is of that kind and applies to the date is returned; a missing list or
	 * date gives null.
	 */
	private TemporaryDeliveryStop findStop(Date date, int kind) {
		if (temporaryDeliveryStops == null || date == null) {
			return null;
		}
		for (TemporaryDeliveryStop stop : temporaryDeliveryStops) {
			boolean ofKind = kind == 0 ? stop.isWeekStop() : kind == 1 ? stop.isYearWeekStop() : stop.isDateStop();
			if (ofKind && stop.appliesTo(date)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * @return the stop for weeks of every year that applies to the date, or null
	 */
	public TemporaryDeliveryStop getWeekStop(Date date) {
		return findStop(date, 0);
	}

	/**
	 * @return the stop for weeks of one year that applies to the date, or null
	 */
	public TemporaryDeliveryStop getYearWeekStop(Date date) {
		return findStop(date, 1);
	}

	/**
	 * @return the stop between two dates that applies to the date, or null
	 */
	public TemporaryDeliveryStop getDateStop(Date date) {
		return findStop(date, 2);
	}

	public boolean hasWeekStop(Date date) {
		return getWeekStop(date) != null;
	}

	public boolean hasYearWeekStop(Date date) {
		return getYearWeekStop(date) != null;
	}

	public boolean hasDateStop(Date date) {
		return getDateStop(date) != null;
	}

	/**
	 * @return the first day of the temporary stop that applies to the date (a date stop before a
	 *         year-week stop before a week stop), or null when none applies
	 */
	public Date getFirstStopDate(Date date) {
		// A date stop returns its own start date directly, without the week arithmetic below.
		TemporaryDeliveryStop stop = getDateStop(date);
		if (stop != null) {
			return stop.getTemporaryStopStartDate();
		}
		stop = getYearWeekStop(date);
		if (stop == null) {
			stop = getWeekStop(date);
		}
		if (stop == null) {
			return null;
		}
		// A year-week stop supplies its own year. A week stop repeats every year, so its year
		// comes from the year that ABSDateUtils assigns to the week of the date.
		int year = stop.isYearWeekStop() ? stop.getTemporaryStopYear() : ABSDateUtils.getYearNumberOfWeek(date);
		// a range over the turn of the year started in the year before
		if (stop.getTemporaryStopStartWeek() > ABSDateUtils.getWeekNumber(date)) {
			// Take a stop running from week 50 to week 2, checked on a date in week 1: start week
			// 50 > 1, so the year drops by one and the result is the Monday of week 50 of the
			// previous year. A year-week stop's own year is lowered the same way.
			year--;
		}
		// The result is the Monday of the stop's start week in the chosen year.
		return ABSDateUtils.getDateFromYearWeekDay(year, stop.getTemporaryStopStartWeek(), Calendar.MONDAY);
	}

	/**
	 * Two lines are the same on the unique index when they have the same product line of the
	 * distribution point, standard delivery, delivery scheme, season and active date.
	 */
	public boolean equalsOnUniqueIndex(StandardDeliveryLine other) {
		if (other == null) {
			return false;
		}
		// Compares each link by id, with a missing link counting as -1, so two lines that both
		// lack a season match on that part. Dates match when both are null or compareTo finds them
		// equal to the millisecond. This is separate from equals and hashCode, which the class
		// does not override.
		return idOf(productListPerDistrPoint) == idOf(other.productListPerDistrPoint)
				&& idOf(standardDelivery) == idOf(other.standardDelivery) && idOf(deliveryScheme) == idOf(other.deliveryScheme)
				&& idOf(season) == idOf(other.season)
				&& (dateActive == null ? other.dateActive == null : other.dateActive != null && dateActive.compareTo(other.dateActive) == 0);
	}

	private static long idOf(obvatia.bl.PersistentObject po) {
		// Gives -1 for a missing link, so two missing links compare as equal.
		return po == null ? -1 : po.getID();
	}

	public void addRelatedLine(StandardDeliveryLine line) {
		// Creates the list on first use; null or duplicate lines are added without any check.
		if (allRelatedLines == null) {
			allRelatedLines = new ArrayList<>();
		}
		allRelatedLines.add(line);
	}

	/**
	 * @return the amount details of the day
	 */
	public ArrayList<StandardDeliveryAmntDetails> getAllAmountsDetails(int dayID) {
		// Returns a new list on each call, in the order of allAmountsDetails, and empty when
		// nothing matches or the details list is null. Entries must not be null, since a null one
		// throws NullPointerException.
		ArrayList<StandardDeliveryAmntDetails> result = new ArrayList<>();
		if (allAmountsDetails != null) {
			for (StandardDeliveryAmntDetails details : allAmountsDetails) {
				if (details.getDayID() == dayID) {
					result.add(details);
				}
			}
		}
		return result;
	}

	/**
	 * @return the weeks of the year from startWeek to endWeek in which rent is charged for the
	 *         line, as year * 100 + week: the line is active in the week and, with a season, the
	 *         season holds the week
	 */
	public List<Integer> getDeliveryRentWeeksInRange(int year, int startWeek, int endWeek) {
		List<Integer> weeks = new ArrayList<>();
		// Gives an empty list when startWeek is greater than endWeek; each week costs two date
		// lookups.
		for (int week = startWeek; week <= endWeek; week++) {
			// The week counts when the line's active period overlaps the Monday..Sunday span that
			// ABSDateUtils returns for it, so a line active on a single day of the week still
			// counts.
			Date monday = ABSDateUtils.getDateFromYearWeekDay(year, week, Calendar.MONDAY);
			Date sunday = ABSDateUtils.getDateFromYearWeekDay(year, week, Calendar.SUNDAY);
			if (!hasOverLap(monday, sunday)) {
				continue;
			}
			// The season test uses only the week number, not the year; without a season, every
			// overlapping week counts.
			if (season != null && !season.containsWeek(week)) {
				continue;
			}
			// Encodes year and week in one int, so week 7 gives year * 100 + 7 and the values sort
			// by year, then week. Weeks are added in ascending order.
			weeks.add(year * 100 + week);
		}
		return weeks;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
