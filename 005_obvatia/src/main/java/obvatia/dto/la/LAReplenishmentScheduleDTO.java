/*
 * Holds one customer's replenishment schedule: an identifier, code, description and type, then for
 * each of the seven weekdays a flag, an int delivery-day value and a long deadline. The data is
 * spread over 21 per-day fields, each with its own setter, rather than arrays. Code filling the
 * schedule must call the matching setters for every day it needs; unset days stay false and 0. The
 * fields are read only through Jackson's field access.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAReplenishmentScheduleDTO implements Serializable {

    private long replenishmentScheduleId;
    private long customerId;
    private String code;
    private String description;
    /**
     * replenishmentType is a plain int, and its allowed values are not defined here.
     */
    private int replenishmentType;
    /**
     * Each weekday has a boolean and a matching DeliveryDay int. The int is kept even when the
     * flag is false, and nothing clears or checks it.
     */
    private boolean monday;
    private int mondayDeliveryDay;
    private boolean tuesday;
    private int tuesdayDeliveryDay;
    private boolean wednesday;
    private int wednesdayDeliveryDay;
    private boolean thursday;
    private int thursdayDeliveryDay;
    private boolean friday;
    private int fridayDeliveryDay;
    private boolean saturday;
    private int saturdayDeliveryDay;
    private boolean sunday;
    private int sundayDeliveryDay;

    /**
     * The deadlines follow the same Monday-to-Sunday order and are independent of the weekday
     * flags; whoever sets them fixes their unit.
     */
    private long mondayDeadline;
    private long tuesdayDeadline;
    private long wednesdayDeadline;
    private long thursdayDeadline;
    private long fridayDeadline;
    private long saturdayDeadline;
    private long sundayDeadline;
    public void setReplenishmentScheduleId(long replenishmentScheduleId) {
        this.replenishmentScheduleId = replenishmentScheduleId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReplenishmentType(int replenishmentType) {
        this.replenishmentType = replenishmentType;
    }

    /**
     * setMonday sets only the flag; that day's delivery day and deadline each need their own
     * setter call.
     */
    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public void setMondayDeliveryDay(int mondayDeliveryDay) {
        this.mondayDeliveryDay = mondayDeliveryDay;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public void setTuesdayDeliveryDay(int tuesdayDeliveryDay) {
        this.tuesdayDeliveryDay = tuesdayDeliveryDay;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public void setWednesdayDeliveryDay(int wednesdayDeliveryDay) {
        this.wednesdayDeliveryDay = wednesdayDeliveryDay;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public void setThursdayDeliveryDay(int thursdayDeliveryDay) {
        this.thursdayDeliveryDay = thursdayDeliveryDay;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public void setFridayDeliveryDay(int fridayDeliveryDay) {
        this.fridayDeliveryDay = fridayDeliveryDay;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public void setSaturdayDeliveryDay(int saturdayDeliveryDay) {
        this.saturdayDeliveryDay = saturdayDeliveryDay;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public void setSundayDeliveryDay(int sundayDeliveryDay) {
        this.sundayDeliveryDay = sundayDeliveryDay;
    }

    public void setMondayDeadline(long mondayDeadline) {
        this.mondayDeadline = mondayDeadline;
    }

    public void setTuesdayDeadline(long tuesdayDeadline) {
        this.tuesdayDeadline = tuesdayDeadline;
    }

    public void setWednesdayDeadline(long wednesdayDeadline) {
        this.wednesdayDeadline = wednesdayDeadline;
    }

    public void setThursdayDeadline(long thursdayDeadline) {
        this.thursdayDeadline = thursdayDeadline;
    }

    public void setFridayDeadline(long fridayDeadline) {
        this.fridayDeadline = fridayDeadline;
    }

    public void setSaturdayDeadline(long saturdayDeadline) {
        this.saturdayDeadline = saturdayDeadline;
    }

    public void setSundayDeadline(long sundayDeadline) {
        this.sundayDeadline = sundayDeadline;
    }
}
