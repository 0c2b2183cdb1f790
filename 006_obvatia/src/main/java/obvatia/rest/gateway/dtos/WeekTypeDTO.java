package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class WeekTypeDTO {

    private ArrayList<Object> weekDays;
    private int weekNumber;

    public ArrayList<Object> getWeekDays() {

        return weekDays;
    } //method closure

    public void setWeekDays(final ArrayList<Object> weekDays) {

        this.weekDays = weekDays;
    } //method closure

    public int getWeekNumber() {

        return weekNumber;
    } //method closure

    public void setWeekNumber(final int weekNumber) {

        this.weekNumber = weekNumber;
    } //method closure
}//class closure
