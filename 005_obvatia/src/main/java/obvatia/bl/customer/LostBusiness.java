/*
 * A persistent record of lost business: two long dates, the activity, the lost reason, the
 * competitor, and four boolean options, among them marking wearers inactive and cancelling work
 * orders. Its accessors only return fields, and each field reads 0, null or false until assigned.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;
import obvatia.bl.contract.Competitor;

public class LostBusiness extends PersistentObject {

	public LostBusiness() {
		this(-1);
	}

	public LostBusiness(long id) {
		super(id);
	}

	/**
	 * Both dates are longs rather than Date objects, and this class fixes no unit for them.
	 */
	private long lineActiveDate;
	private long lflagStartDate;
	private Activity activity;
	private GainLostReason lostReason;
	private Competitor competitor;
	private boolean markAllWearersAsInactive;
	private boolean cancelWorkOrders;
	private boolean lostCompleteCustomer;
	private boolean dontUpdInactiveDate;

	public long getLineActiveDate() {
		return lineActiveDate;
	}

	public long getLflagStartDate() {
		return lflagStartDate;
	}

	public Activity getActivity() {
		return activity;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public Competitor getCompetitor() {
		return competitor;
	}

	public boolean isMarkAllWearersAsInactive() {
		return markAllWearersAsInactive;
	}

	public boolean isCancelWorkOrders() {
		return cancelWorkOrders;
	}

	public boolean isLostCompleteCustomer() {
		return lostCompleteCustomer;
	}

	public boolean isDontUpdInactiveDate() {
		return dontUpdInactiveDate;
	}
}
