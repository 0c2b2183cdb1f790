/*
 * Groups day entries under a month number; the day list is kept as the given ArrayList reference
 * and is null until set.
 */
package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class MonthTypeDTO {

    private ArrayList<MonthDayTypeDTO> monthDays;
    private int monthNumber;

    public ArrayList<MonthDayTypeDTO> getMonthDays() {

        return monthDays;
    } //method closure

    /**
     * Takes ArrayList rather than List, so callers must pass that class or a subclass of it.
     */
    public void setMonthDays(final ArrayList<MonthDayTypeDTO> monthDays) {

        this.monthDays = monthDays;
    } //method closure

    public int getMonthNumber() {

        return monthNumber;
    } //method closure

    public void setMonthNumber(final int monthNumber) {

        this.monthNumber = monthNumber;
    } //method closure
}//class closure
