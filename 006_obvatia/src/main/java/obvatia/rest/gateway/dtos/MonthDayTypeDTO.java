/*
 * Holds three int values for one day of a month, all primitives that read 0 until set; nothing
 * checks their ranges.
 */
package obvatia.rest.gateway.dtos;

public class MonthDayTypeDTO {

    private int dayOfMonth;
    /**
     * Plain int with no range check; the values it may take are not defined here.
     */
    private int visitStatus;
    private int weekNumber;

    public int getDayOfMonth() {

        return dayOfMonth;
    } //method closure

    public void setDayOfMonth(final int dayOfMonth) {

        this.dayOfMonth = dayOfMonth;
    } //method closure

    public int getVisitStatus() {

        return visitStatus;
    } //method closure

    public void setVisitStatus(final int visitStatus) {

        this.visitStatus = visitStatus;
    } //method closure

    public int getWeekNumber() {

        return weekNumber;
    } //method closure

    public void setWeekNumber(final int weekNumber) {

        this.weekNumber = weekNumber;
    } //method closure
}//class closure
