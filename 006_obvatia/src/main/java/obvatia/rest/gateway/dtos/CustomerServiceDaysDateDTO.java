package obvatia.rest.gateway.dtos;

public class CustomerServiceDaysDateDTO {

    private int dayMonth;
    private int dayWeek;
    private long month;
    private int visitStatus;
    private int week;
    private int year;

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

    public long getMonth() {

        return month;
    } //method closure

    public void setMonth(final long month) {

        this.month = month;
    } //method closure

    public int getVisitStatus() {

        return visitStatus;
    } //method closure

    public void setVisitStatus(final int visitStatus) {

        this.visitStatus = visitStatus;
    } //method closure

    public int getWeek() {

        return week;
    } //method closure

    public void setWeek(final int week) {

        this.week = week;
    } //method closure

    public int getYear() {

        return year;
    } //method closure

    public void setYear(final int year) {

        this.year = year;
    } //method closure
}//class closure
