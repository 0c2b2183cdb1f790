/*
 * Stores one position as three ints: box number, row number and position. No range is checked, so
 * negative or zero values are accepted and unset fields read as 0.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class WorkstationBoxPosition extends PersistentObject {

    private int boxNumber;
    private int position;
    private int rowNumber;

    /**
     * Passes -1 through the id constructor like the other entities here.
     */
    public WorkstationBoxPosition() {
        this(-1);
    }

    public WorkstationBoxPosition(long id) {
        super(id);
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }
}
