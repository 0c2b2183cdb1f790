package obvatia.rest.gateway.dtos;

public class WeekDayTypeDTO {

    /**
     * Both values are plain ints with no range check. An unset one reads as 0.
     */
    private int dayNumber;
    private int visitStatus;

    public int getDayNumber() {

        return dayNumber;
    } //method closure

    public void setDayNumber(final int dayNumber) {

        this.dayNumber = dayNumber;
    } //method closure

    public int getVisitStatus() {

        return visitStatus;
    } //method closure

    public void setVisitStatus(final int visitStatus) {

        this.visitStatus = visitStatus;
    } //method closure
}//class closure
