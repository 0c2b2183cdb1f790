/*
 * Describes a delivery scheme: code, frequency, week offset, default and active flags, the days it
 * covers and its route stops. It also keeps inherited descriptions and a description in the user's
 * language.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.RouteStop;

public class DeliveryScheme extends PersistentObjectDesc {

	public DeliveryScheme() {
		this(-1);
	}

	public DeliveryScheme(long id) {
		super(id);
	}

	private int frequency;
	private String code;
	/**
	 * Named with a trailing underscore because default is a Java keyword; isDefault and setDefault
	 * use the plain name.
	 */
	private boolean default_;
	private int offsetWeek;
	private String descriptionUserLang;
	private List<RouteStop> allRoutes;
	private ArrayList<Day> allDays;
	private boolean active;

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefault() {
		return default_;
	}

	public void setDefault(boolean default_) {
		this.default_ = default_;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}

	public List<RouteStop> getAllRoutes() {
		return allRoutes;
	}

	public void setAllRoutes(List<RouteStop> allRoutes) {
		this.allRoutes = allRoutes;
	}

	public ArrayList<Day> getAllDays() {
		return allDays;
	}

	/** Keeps the list itself when it is an ArrayList, else a copy of it. */
	public void setAllDays(List<Day> allDays) {
		// An ArrayList, or null, is kept as the same object, so the caller's later changes show
		// here. Any other List is copied; a list from Arrays.asList, for example, is not a
		// java.util.ArrayList and so gets copied.
		this.allDays = allDays == null || allDays instanceof ArrayList ? (ArrayList<Day>) allDays : new ArrayList<>(allDays);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Sets only the ID, code, frequency and week offset; the flags stay false and the lists stay
	 * null.
	 */
	public DeliveryScheme(long id, String code, int frequency, int offsetWeek) {
		super(id);
		this.code = code;
		this.frequency = frequency;
		this.offsetWeek = offsetWeek;
	}
}
