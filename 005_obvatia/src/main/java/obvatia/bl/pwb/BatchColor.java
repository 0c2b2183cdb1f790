/*
 * Holds a batch colour record over PersistentObject's id: a number, a description and a screen
 * colour string, each stored and returned as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchColor extends PersistentObject {

    private int batchColorNumber;
    private String description;
    /**
     * Kept as a String with no format check.
     */
    private String screenColor;

    public BatchColor() {
        this(-1);
    }

    public BatchColor(long id) {
        super(id);
    }

    public int getBatchColorNumber() {
        return batchColorNumber;
    }

    public void setBatchColorNumber(int batchColorNumber) {
        this.batchColorNumber = batchColorNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScreenColor() {
        return screenColor;
    }

    public void setScreenColor(String screenColor) {
        this.screenColor = screenColor;
    }
}
