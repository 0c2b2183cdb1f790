/*
 * Persistent slot of a sorting station, given as a numeric row and position plus matching text
 * codes. The owning station is held only by its numeric ID, not as an object.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStationLocation extends PersistentObject {

    private int position;
    private int row;
    /**
     * Holds the station's ID, not an LTXSortingStation, so no station object is reachable from
     * here; it reads 0 until set.
     */
    private long ltxSortingStationID;
    /**
     * rowCode and positionCode are set independently of row and position; nothing here keeps the
     * numeric and text forms in step.
     */
    private String rowCode;
    private String positionCode;

    public LTXSortingStationLocation() {
        this(-1);
    }

    public LTXSortingStationLocation(long id) {
        super(id);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public long getLtxSortingStationID() {
        return ltxSortingStationID;
    }

    public void setLtxSortingStationID(long ltxSortingStationID) {
        this.ltxSortingStationID = ltxSortingStationID;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }
}
