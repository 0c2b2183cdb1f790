/*
 * Stores a date and an optional time as separate numeric parts with plain accessors; no part is
 * range-checked and nothing combines them into a date value.
 */
package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

/**
 * Date and time of a request field: year, month and day are required, the time parts are optional.
 */
public class DateTimeStampType {

	/**
	 * Primitive ints, so an unset year, month or day reads as 0, not null.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Boxed, so null marks a time part that was not given; unboxing one without a null check
	 * throws NullPointerException.
	 */
	private Integer hours;
	private Integer minutes;
	private Integer seconds;
	private Integer milliseconds;

	public int getYear() {
		return year;
	}

	public void setYear(int value) {
		this.year = value;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int value) {
		this.month = value;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int value) {
		this.day = value;
	}

	public Integer getHours() {
		return hours;
	}

	public void setHours(Integer value) {
		this.hours = value;
	}

	public Integer getMinutes() {
		return minutes;
	}

	public void setMinutes(Integer value) {
		this.minutes = value;
	}

	public Integer getSeconds() {
		return seconds;
	}

	public void setSeconds(Integer value) {
		this.seconds = value;
	}

	public Integer getMilliseconds() {
		return milliseconds;
	}

	public void setMilliseconds(Integer value) {
		this.milliseconds = value;
	}
}
