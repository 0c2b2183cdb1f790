/*
 * Represents one location used within a sort session, joining the session to a sorting station
 * location. It holds the location's row and position codes, a sort string, an item count and a
 * status, and its fields are only stored and returned.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocation extends PersistentObject {

    /**
     * A plain int counter with no bound. This class never increments it, so it changes only
     * through setItemsInLocation.
     */
    private int itemsInLocation;
    private LTXSortSession ltxSortSession;
    private LTXSortingStationLocation ltxSortingStationLocation;
    private String positionCode;
    private String rowCode;
    /**
     * Held as text, so if locations are ordered by it the order is by characters: for example,
     * "10" sorts before "9".
     */
    private String sortString;
    private int status;

    public LTXSortSessionLocation() {
        this(-1);
    }

    public LTXSortSessionLocation(long id) {
        super(id);
    }

    public int getItemsInLocation() {
        return itemsInLocation;
    }

    public void setItemsInLocation(int itemsInLocation) {
        this.itemsInLocation = itemsInLocation;
    }

    public LTXSortSession getLtxSortSession() {
        return ltxSortSession;
    }

    public void setLtxSortSession(LTXSortSession ltxSortSession) {
        this.ltxSortSession = ltxSortSession;
    }

    public LTXSortingStationLocation getLtxSortingStationLocation() {
        return ltxSortingStationLocation;
    }

    public void setLtxSortingStationLocation(LTXSortingStationLocation ltxSortingStationLocation) {
        this.ltxSortingStationLocation = ltxSortingStationLocation;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
