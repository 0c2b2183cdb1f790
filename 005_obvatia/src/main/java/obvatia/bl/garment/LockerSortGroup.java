/*
 * Describes a locker sort group as a PersistentObject bean with an active flag, a description and
 * an int group number.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LockerSortGroup extends PersistentObject {

    private boolean active;
    private String description;
    /**
     * An int with no uniqueness or range check here, so a new group starts at 0 and inactive.
     */
    private int lockerSortGroupNumber;

    public LockerSortGroup() {
        this(-1);
    }

    public LockerSortGroup(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLockerSortGroupNumber() {
        return lockerSortGroupNumber;
    }

    public void setLockerSortGroupNumber(int lockerSortGroupNumber) {
        this.lockerSortGroupNumber = lockerSortGroupNumber;
    }
}
