/*
 * Serializable row for a sorting station location: the numeric location id plus its row and
 * position codes, both kept as Strings.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

public class DTOSortingLocations implements Serializable {

    private String positionCode;
    private String rowCode;
    private long sortingStationLocationID;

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

    public long getSortingStationLocationID() {
        return sortingStationLocationID;
    }

    public void setSortingStationLocationID(long sortingStationLocationID) {
        this.sortingStationLocationID = sortingStationLocationID;
    }
}
