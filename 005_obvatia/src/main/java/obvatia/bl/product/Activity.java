/*
 * An activity record with an active switch, a code and a list of long descriptions, kept alongside
 * what its described superclass holds.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

public class Activity extends PersistentObjectDesc {

    private boolean active;
    private String code;
    /**
     * The getter and setter pass the same list instance through, so a caller that changes the
     * returned list changes this object; it stays null until set.
     */
    private ArrayList<DescriptionObject> longDescriptions;

    public Activity() {
        this(-1);
    }

    public Activity(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<DescriptionObject> getLongDescriptions() {
        return longDescriptions;
    }

    public void setLongDescriptions(ArrayList<DescriptionObject> longDescriptions) {
        this.longDescriptions = longDescriptions;
    }
}
