/*
 * Holds the three string codes (area, row and location) that name a place in a stockroom, with the
 * id kept by PersistentObject; the no-arg constructor uses -1 as that id.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

public class DTOStockroomLocation extends PersistentObject {

    /**
     * All three codes start null and are set independently of one another.
     */
    private String areaCode;
    private String locationCode;
    private String rowCode;

    public DTOStockroomLocation() {
        this(-1);
    }

    public DTOStockroomLocation(long id) {
        super(id);
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }
}
