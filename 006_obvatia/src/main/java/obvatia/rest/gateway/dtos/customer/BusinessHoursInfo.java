package obvatia.rest.gateway.dtos.customer;

/**
 * Opening hours of a delivery point on one day; times as HH:MM:SS text, an open end as 99:99:99.
 */
public class BusinessHoursInfo {

    private int dayNumber;
    private String startTime;
    private String endTime;

    /**
     * Declaring this constructor removes the implicit no-argument one. With no setters, all three
     * values are set only here. Nothing checks the strings against the time format.
     */
    public BusinessHoursInfo(final int dayNumber, final String startTime, final String endTime) {

        this.dayNumber = dayNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    } //method closure

    public int getDayNumber() {

        return dayNumber;
    } //method closure

    public String getStartTime() {

        return startTime;
    } //method closure

    public String getEndTime() {

        return endTime;
    } //method closure
}//class closure
