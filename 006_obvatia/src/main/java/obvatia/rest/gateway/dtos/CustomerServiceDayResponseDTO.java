/*
 * Returns a service day scheme for one year as a list of months, a list of weeks and the year
 * number.
 */
package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class CustomerServiceDayResponseDTO {

    /**
     * Declared as ArrayList of Object, so the element type is not fixed here and readers must cast
     * what they take out.
     */
    private ArrayList<Object> months;
    private ArrayList<Object> weeks;
    private int yearNumber;

    public ArrayList<Object> getMonths() {

        return months;
    } //method closure

    public void setMonths(final ArrayList<Object> months) {

        this.months = months;
    } //method closure

    public ArrayList<Object> getWeeks() {

        return weeks;
    } //method closure

    public void setWeeks(final ArrayList<Object> weeks) {

        this.weeks = weeks;
    } //method closure

    public int getYearNumber() {

        return yearNumber;
    } //method closure

    public void setYearNumber(final int yearNumber) {

        this.yearNumber = yearNumber;
    } //method closure
}//class closure
