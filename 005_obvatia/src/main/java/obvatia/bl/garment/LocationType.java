/*
 * Describes a location type as a PersistentObjectDesc subclass with a code, a factory description
 * and a picking-location flag, all set and read through plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class LocationType extends PersistentObjectDesc {

    private String code;
    private String factoryDescription;
    /**
     * Starts false from either constructor and changes only through setPickingLocation.
     */
    private boolean pickingLocation;

    public LocationType() {
        this(-1);
    }

    public LocationType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isPickingLocation() {
        return pickingLocation;
    }

    public void setPickingLocation(boolean pickingLocation) {
        this.pickingLocation = pickingLocation;
    }
}
