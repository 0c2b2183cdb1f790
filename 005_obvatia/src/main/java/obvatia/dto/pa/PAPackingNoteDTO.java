/*
 * One packing note, carrying its identity, date, route, customer and stop values, the employees
 * involved, a deadline and its list of lines. Setters fill it. Getters exist only for id, note
 * number, parked-by employee, status, customer and stop. Jackson writes every field from the
 * private fields.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PAPackingNoteDTO implements Serializable {

    private long id;
    private long noteNumber;
    /**
     * Kept as a long rather than a Date, like packingDeadLine below, so Jackson writes both as
     * plain numbers.
     */
    private long packingNoteDate;
    private String packingNoteDayType;
    /**
     * parkedByEmployeeId is a numeric id, while packingEmployee below is a String, so the two
     * employee fields hold different kinds of value.
     */
    private long parkedByEmployeeId;
    private String remark;
    private long routeNumber;
    private String routeDescription;
    private String status;
    private long customerID;
    private String customerName;
    /**
     * Stored as given; nothing here checks its range.
     */
    private int ssPaDayToShow;
    private long stopID;
    private long routeControlId;
    private boolean lastPNforStop;
    private String packingEmployee;

    private long packingDeadLine;
    /**
     * Starts as null, not an empty list, so readers must allow for a note whose lines were never
     * set. The setter stores the caller's list reference as given.
     */
    private List<PAPackingNoteLineDTO> packingNoteLineList;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setPackingNoteDate(long packingNoteDate) {
        this.packingNoteDate = packingNoteDate;
    }

    public void setPackingNoteDayType(String packingNoteDayType) {
        this.packingNoteDayType = packingNoteDayType;
    }

    public long getParkedByEmployeeId() {
        return parkedByEmployeeId;
    }

    public void setParkedByEmployeeId(long parkedByEmployeeId) {
        this.parkedByEmployeeId = parkedByEmployeeId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setSsPaDayToShow(int ssPaDayToShow) {
        this.ssPaDayToShow = ssPaDayToShow;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setRouteControlId(long routeControlId) {
        this.routeControlId = routeControlId;
    }

    public void setLastPNforStop(boolean lastPNforStop) {
        this.lastPNforStop = lastPNforStop;
    }

    public void setPackingEmployee(String packingEmployee) {
        this.packingEmployee = packingEmployee;
    }

    public void setPackingDeadLine(long packingDeadLine) {
        this.packingDeadLine = packingDeadLine;
    }

    public void setPackingNoteLineList(List<PAPackingNoteLineDTO> packingNoteLineList) {
        this.packingNoteLineList = packingNoteLineList;
    }
}
