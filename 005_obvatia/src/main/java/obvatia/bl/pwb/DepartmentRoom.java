/*
 * Describes one room of a department as a persistent child record: its number, sequence and sort
 * order, whether it is active, its distribution point and a one-character dbFlag. Each is set and
 * read through plain accessors with no checks.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

public class DepartmentRoom extends PersistentObject implements IPOChild {

    /**
     * The only field given an explicit start value: a new room holds 'X' here rather than the char
     * default, and the setter accepts any char.
     */
    private char dbFlag = 'X';
    private boolean active;
    private Department department;
    private DistributionPoint distributionPoint;
    private String roomNumber;
    /**
     * A short, so values outside -32768 to 32767 do not fit. Casting a larger int down wraps
     * around: for example, (short) 40000 becomes -25536.
     */
    private short sequenceNumber;
    private String sortOrder;

    public DepartmentRoom() {
        this(-1);
    }

    public DepartmentRoom(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
