/*
 * Describes one calendar day of the service day scheme by its year, month, day of month, week, day
 * of week and visit status.
 */
package obvatia.rest.gateway.dtos;

public class CustomerServiceDaysDateDTO {

    private int dayMonth;
    private int dayWeek;
    private int month;
    /**
     * A plain int; nothing in this class limits it to the VISIT_STATUS codes 1 to 8 of
     * CustomerServiceDayRequestDTO.
     */
    private int visitStatus;
    /**
     * The week is a long, while the other date parts are ints.
     */
    private long week;
    private int year;

    /**
     * The only constructor takes all six values, so the class has no no-argument constructor. Its
     * arguments come in the order year, month, dayMonth, week, dayWeek, visitStatus, which differs
     * from the field order, so positional calls must follow this order.
     */
    public CustomerServiceDaysDateDTO(final int year, final int month, final int dayMonth, final long week, final int dayWeek, final int visitStatus) {

        this.year = year;
        this.month = month;
        this.dayMonth = dayMonth;
        this.week = week;
        this.dayWeek = dayWeek;
        this.visitStatus = visitStatus;
    } //method closure

    public int getDayMonth() {

        return dayMonth;
    } //method closure

    public void setDayMonth(final int dayMonth) {

        this.dayMonth = dayMonth;
    } //method closure

    public int getDayWeek() {

        return dayWeek;
    } //method closure

    public void setDayWeek(final int dayWeek) {

        this.dayWeek = dayWeek;
    } //method closure

    public int getMonth() {

        return month;
    } //method closure

    public void setMonth(final int month) {

        this.month = month;
    } //method closure

    public int getVisitStatus() {

        return visitStatus;
    } //method closure

    public void setVisitStatus(final int visitStatus) {

        this.visitStatus = visitStatus;
    } //method closure

    public long getWeek() {

        return week;
    } //method closure

    public void setWeek(final long week) {

        this.week = week;
    } //method closure

    public int getYear() {

        return year;
    } //method closure

    public void setYear(final int year) {

        this.year = year;
    } //method closure
}//class closure
