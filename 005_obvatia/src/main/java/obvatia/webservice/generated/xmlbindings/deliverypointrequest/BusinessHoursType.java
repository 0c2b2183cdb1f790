/*
 * Holds one day's opening window: a day number with start and end times, stored as given with no
 * check that start precedes end or that the day lies in range.
 */
package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.Date;

/**
 * Business hours of a delivery point on one day (1 = Monday ... 7 = Sunday).
 */
public class BusinessHoursType {

	private Integer businessHoursDay;
	private Date startTime;
	private Date endTime;

	public Integer getBusinessHoursDay() {
		return businessHoursDay;
	}

	public void setBusinessHoursDay(Integer value) {
		this.businessHoursDay = value;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date value) {
		this.startTime = value;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date value) {
		this.endTime = value;
	}
}
