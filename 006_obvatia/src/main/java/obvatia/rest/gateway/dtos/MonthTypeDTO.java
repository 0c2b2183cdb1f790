package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class MonthTypeDTO {

    private ArrayList<Object> monthDays;
    private int monthNumber;

    public ArrayList<Object> getMonthDays() {

        return monthDays;
    } //method closure

    public void setMonthDays(final ArrayList<Object> monthDays) {

        this.monthDays = monthDays;
    } //method closure

    public int getMonthNumber() {

        return monthNumber;
    } //method closure

    public void setMonthNumber(final int monthNumber) {

        this.monthNumber = monthNumber;
    } //method closure
}//class closure
