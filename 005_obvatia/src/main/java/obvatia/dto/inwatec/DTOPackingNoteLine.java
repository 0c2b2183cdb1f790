/*
 * Describes one packing-note line with an identifier fixed at construction and product, size,
 * description and quantity values set afterward.
 */
package obvatia.dto.inwatec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOPackingNoteLine implements Serializable {

    private String productCode;
    private String sizeCode;
    private String fmDesc;
    private int bundleQty;
    private int expectedStacks;

    /**
     * id has no setter: only the constructor sets it and getId reads it back. The other fields
     * have setters but no getters, so only Jackson's field access can read them.
     */
    private long id;
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setFmDesc(String fmDesc) {
        this.fmDesc = fmDesc;
    }

    public void setBundleQty(int bundleQty) {
        this.bundleQty = bundleQty;
    }

    public void setExpectedStacks(int expectedStacks) {
        this.expectedStacks = expectedStacks;
    }

    public long getId() {
        return id;
    }

    /**
     * This is the only constructor, so every instance must be given an id when it is created.
     */
    public DTOPackingNoteLine(long id) {
        this.id = id;
    }
}
