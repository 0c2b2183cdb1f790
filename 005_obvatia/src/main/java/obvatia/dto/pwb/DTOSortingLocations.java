package obvatia.dto.pwb;

import java.io.Serializable;

public class DTOSortingLocations implements Serializable {

    private String positionCode;
    private String rowCode;
    private long sortingStationLocationID;

    public String getPositionCode() {
        return positionCode;
    }

    public String getRowCode() {
        return rowCode;
    }

    public long getSortingStationLocationID() {
        return sortingStationLocationID;
    }
}
