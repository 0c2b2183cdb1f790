package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.DescriptionObject;
import java.util.List;
import java.util.Objects;

public class Day extends PersistentObjectDesc {

	public Day() {
		this(-1);
	}

	public Day(long id) {
		super(id);
	}

	/**
	 * Not read by dayNumberOf: a plain Day in a day list is matched on its ID, not on this number.
	 */
	private byte dayNumber;
	private boolean activeCustomerDeliveryDay;
	private ArrayList<RouteStop> routeStops;

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public boolean isActiveCustomerDeliveryDay() {
		return activeCustomerDeliveryDay;
	}

	public ArrayList<RouteStop> getRouteStops() {
		return routeStops;
	}

	public void setRouteStops(ArrayList<RouteStop> routeStops) {
		this.routeStops = routeStops;
	}

	private ArrayList<DescriptionObject> allCodes;

	/**
	 * Adds the code in a language; one already held for the same language is replaced.
	 */
	public void addCode(DescriptionObject code) {
		if (allCodes == null) {
			allCodes = new ArrayList<>();
		}
		for (int i = 0; i < allCodes.size(); i++) {
			// A null code matches nothing and is appended at the end.
			if (code != null && Objects.equals(allCodes.get(i).getLanguage(), code.getLanguage())) {
				allCodes.set(i, code);
				return;
			}
		}
		allCodes.add(code);
	}

	/**
	 * @return the code in the language, or null
	 */
	public DescriptionObject getCode(Language language) {
		if (allCodes != null) {
			for (DescriptionObject code : allCodes) {
				// Null entries are skipped; a null language matches a code whose language is null
				// too.
				if (code != null && Objects.equals(code.getLanguage(), language)) {
					return code;
				}
			}
		}
		return null;
	}

	/**
	 * The day number (1 Monday ... 7 Sunday) of a day list entry: a DeliveryDay carries it, a Day is
	 * identified by it.
	 */
	private static int dayNumberOf(Object day) {
		if (day instanceof DeliveryDay) {
			return ((DeliveryDay) day).getDayNumber();
		}
		// Any entry that is neither a DeliveryDay nor a Day throws ClassCastException here, as the
		// lists are raw.
		return (int) ((Day) day).getID();
	}

	/**
	 * @return true when one of the delivery days falls on the day of the week (1 Monday ... 7 Sunday)
	 */
	public static boolean containsDay(List<DeliveryDay> deliveryDays, int dayOfWeek) {
		if (deliveryDays != null) {
			for (DeliveryDay day : deliveryDays) {
				if (day != null && day.getDayNumber() == dayOfWeek) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the first delivery day on or after the day of the week, going round the week; the day
	 *         itself when there are no delivery days
	 */
	public static int getNextDeliveryDay(int dayOfWeek, List deliveryDays) {
		if (deliveryDays == null || deliveryDays.isEmpty()) {
			return dayOfWeek;
		}
		for (int i = 0; i < 7; i++) {
			// Counts forward and wraps after 7: for day 6 the days tried are 6, 7, 1, 2, 3, 4, 5.
			int day = (dayOfWeek - 1 + i) % 7 + 1;
			for (Object d : deliveryDays) {
				if (d != null && dayNumberOf(d) == day) {
					return day;
				}
			}
		}
		// With dayOfWeek in 1 to 7 the loop tries every day, so this is reached only when no
		// entry's number lies in 1 to 7.
		return dayOfWeek;
	}

	/**
	 * @return the last delivery day on or before the day of the week, going round the week; the day
	 *         itself when there are no delivery days
	 */
	public static int getPreviousDeliveryDay(int dayOfWeek, List deliveryDays) {
		if (deliveryDays == null || deliveryDays.isEmpty()) {
			return dayOfWeek;
		}
		for (int i = 0; i < 7; i++) {
			// Adding 7 keeps the remainder from going negative, as Java's % keeps the sign of the
			// left side: for day 2 the days tried are 2, 1, 7, 6, 5, 4, 3.
			int day = ((dayOfWeek - 1 - i) % 7 + 7) % 7 + 1;
			for (Object d : deliveryDays) {
				if (d != null && dayNumberOf(d) == day) {
					return day;
				}
			}
		}
		return dayOfWeek;
	}

	/**
	 * Replaces the descriptions by the one text in the language.
	 */
	public void setAllDescriptions(Language language, String description) {
		java.util.ArrayList<obvatia.bl.DescriptionObject> descriptions = new java.util.ArrayList<>();
		descriptions.add(new obvatia.bl.DescriptionObject('X', language, description));
		setAllDescriptions(descriptions);
	}

	public void setActiveCustomerDeliveryDay(boolean activeCustomerDeliveryDay) {
		this.activeCustomerDeliveryDay = activeCustomerDeliveryDay;
	}

	/**
	 * Equal to a Day or to an amount of a day (AmountPerDay, whose ID is its day's) with the same ID, as
	 * the AmountPerDay is to a Day.
	 */
	@Override
	public boolean equals(Object obj) {
		// Only AmountPerDay is passed over to its own equals; any other object goes to the
		// inherited equals.
		return obj instanceof AmountPerDay ? obj.equals(this) : super.equals(obj);
	}
}
