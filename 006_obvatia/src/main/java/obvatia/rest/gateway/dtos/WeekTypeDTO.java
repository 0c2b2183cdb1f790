/*
 * Holds a week number and its days as WeekDayTypeDTO entries.
 */
package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class WeekTypeDTO {

    private ArrayList<WeekDayTypeDTO> weekDays;
    private int weekNumber;

    public ArrayList<WeekDayTypeDTO> getWeekDays() {

        return weekDays;
    } //method closure

    /**
     * Accepts only ArrayList, so any other List must first be copied into one; the reference is
     * stored as is.
     */
    public void setWeekDays(final ArrayList<WeekDayTypeDTO> weekDays) {

        this.weekDays = weekDays;
    } //method closure

    public int getWeekNumber() {

        return weekNumber;
    } //method closure

    public void setWeekNumber(final int weekNumber) {

        this.weekNumber = weekNumber;
    } //method closure
}//class closure
