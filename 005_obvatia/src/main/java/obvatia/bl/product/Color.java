/*
 * A described colour record with a code, an int setting for residential services and an emblem
 * switch.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class Color extends PersistentObjectDesc {

    private String code;
    /**
     * An int, not a boolean, so it can hold more than two values; there is no range check here.
     */
    private int useForResidentialServices;
    private boolean usedForEmblem;

    public Color() {
        this(-1);
    }

    public Color(long id) {
        super(id);
    }

    /**
     * this(id) must come first; then the code is stored and the description is passed to the
     * inherited addDescription.
     */
    public Color(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getUseForResidentialServices() {
        return useForResidentialServices;
    }

    public void setUseForResidentialServices(int useForResidentialServices) {
        this.useForResidentialServices = useForResidentialServices;
    }

    public boolean isUsedForEmblem() {
        return usedForEmblem;
    }

    public void setUsedForEmblem(boolean usedForEmblem) {
        this.usedForEmblem = usedForEmblem;
    }
}
