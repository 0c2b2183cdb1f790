/*
 * Links a wearer function, a product and an emblem template under one id, together with two int
 * counts, as setter-only data that leaves the object through Jackson's field access or Java
 * serialization.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StandardInventoryDTO implements Serializable {

    private long id;
    private long wearerFunctionID;
    private long productID;
    /**
     * A plain long, so a template id that was never set reads as 0 rather than null.
     */
    private long emblemTemplateID;
    private int putInUse;
    private int changesPerWeek;

    public void setId(long id) {
        this.id = id;
    }

    public void setWearerFunctionID(long wearerFunctionID) {
        this.wearerFunctionID = wearerFunctionID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setEmblemTemplateID(long emblemTemplateID) {
        this.emblemTemplateID = emblemTemplateID;
    }

    public void setPutInUse(int putInUse) {
        this.putInUse = putInUse;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }
}
